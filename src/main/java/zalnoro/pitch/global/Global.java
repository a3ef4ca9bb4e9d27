/*
 * Holds constants and mutable static state shared across the app: the frame sizes and rates the
 * pitch detector reads, file paths under external storage, the shared recorder and recording flag,
 * and values the detector writes for the UI, such as pitchInHertz and noteName. The fragments
 * write baseFreq and colorCounter, which the detector and the views then read.
 */
package zalnoro.pitch.global;

import android.media.AudioRecord;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import zalnoro.pitch.ui.CanvasView;

public class Global {
    /**
     * Yin's window length; half of it, 256, is both the lag range and the step between frames.
     */
    public static final int bufferSize             = 512;
    public static final int lowestNote             = 24;
    public static final int highestNote            = 84;
    public static final double frameSize    = 2;
    /**
     * Equal to the recorder rate in PitchGraphFragment, so a lag of tau samples maps to 22050 /
     * tau Hz.
     */
    public static final float sampleRate           = 22050.0f;
    public static final double frameRate         = 22050.0;
    private static       String  storagePath        = Environment.getExternalStorageDirectory().getPath();
    public final static String  filePath             = storagePath + "/8k16bitMono.pcm";


    public final static String  tempFile             = storagePath + "/temp.pcm";
    public final static String  backgroundFile       = storagePath + "/backgroundFile.dat";



    public final static int      pitch_history_length  = 10;

    /**
     * 1024 elements of 2 bytes each, so the recorder buffer is 2048 bytes, which fits 16-bit PCM.
     */
    public static final int BufferElements2Rec = 1024;
    public static final int BytesPerElement = 2;
    public static boolean   isRecording              = false;
    public static AudioRecord recorder               = null;
    public static boolean   isProcessed              = true;

    public static Handler uiHandler                  = new Handler();
    public static CanvasView canvasView              = null;
    public static boolean   finishDrawing            = true;

    /**
     * The reference for note 69 in Yin.detectedNote; the seekbar sets it to 420 plus its progress.
     */
    public static int baseFreq=440;
    public static double energythr=15;

    public static String noteName = "";
    /**
     * Only ever incremented; readers take it modulo colors.length, so a counter of 7 picks index
     * 2.
     */
    public static int colorCounter = 0;
    public static double pitchInHertz = 0;
    public static double delta = 0;

    public static View pitchGraphView = null;


    public static String[]   colors                  = { "#99CC00", "#AA66CC", "#FFBB33", "#FF4444", "#000000" };

    /**
     * Indexed by semitone modulo 12, counted from lowestNote.
     */
    public static final String[] noteToNameSharp = {
            "C","C#","D","D#","E","F","F#","G","G#","A","A#","B"
    };


    public static final String[] noteToNameFlat = {
            "C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B"
    };
}

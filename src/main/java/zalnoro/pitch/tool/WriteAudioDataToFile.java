/*
 * Records audio block by block, runs Yin pitch detection on each block on a worker thread, and
 * feeds the results to the shared canvas view. writeAudioDataToFile reads samples from the shared
 * recorder and waits for the previous analysis thread. It then overwrites the temp file with the
 * block as little-endian bytes and starts a thread that passes the file to Yin.processStream. Yin
 * reports back through handler, which sends the note number, frequency and name to
 * Global.canvasView when the pitch validates, or zeros otherwise.
 */
package zalnoro.pitch.tool;

import android.media.AudioRecord;

import java.io.FileOutputStream;
import java.io.IOException;

import zalnoro.pitch.algorithm.Yin;
import zalnoro.pitch.global.Global;

//Writing the audio recorder data to a temp file


public class WriteAudioDataToFile {
    /**
     * These statics copy Global values once, when the class initializes; the recording loop reads
     * Global.isRecording itself rather than this copy.
     */
    static boolean isRecording = Global.isRecording;
    static int BufferElements2Rec = Global.BufferElements2Rec; // samples read per pass
    static AudioRecord recorder = Global.recorder;
    static String tempFile =Global.tempFile;

    static int BytesPerElement = Global.BytesPerElement; // 2 bytes in 16bit format
    /**
     * Shared sample buffer sized at class initialization; each pass reads into it, and short2byte
     * clears it after conversion.
     */
    static short[] sData = new short[BufferElements2Rec];
    static short test = 0;
    static short temp = -1;

    public static Yin.DetectedPitchHandler handler = new Yin.DetectedPitchHandler() {
        @Override
        public void handleDetectedPitch(float time, float pitch) {

            // Validity and the displayed values come from Yin's static getters, not from the
            // callback's time and pitch arguments.
            boolean isValidated = validatePitch(Yin.get_pitch());
            double noteNum = Yin.getNoteNumber();

            if(isValidated) {
                Global.canvasView.passInPitch(noteNum);
                Global.canvasView.passInFreq(Yin.get_pitch());
                Global.canvasView.setPitchName(Yin.getNoteName());
            } else {
                // passInPitch stores only numbers above Global.lowestNote, so this 0.0 clears the
                // frequency and name but adds a history point only if that bound is negative.
                Global.canvasView.passInPitch(0.0);
                Global.canvasView.passInFreq(0.0);
                Global.canvasView.setPitchName("");
            }

        }
    };

    /**
     * Runs until Global.isRecording turns false. Each pass reads 1024 samples, waits for the last
     * analysis to end, writes them to the temp file and starts a thread to analyse that file.
     */
    public static void writeAudioDataToFile() {

        FileOutputStream tempos = null;
        Thread analysis = null;

        while(Global.isRecording) {
            recorder.read(sData,0, BufferElements2Rec);
            test = sData[0];

            try {
                // Waiting for the previous analysis keeps that thread from reading the temp file
                // while it is truncated and rewritten below.
                if (analysis != null) analysis.join();

                tempos = new FileOutputStream(tempFile, false);


                byte bData[] = short2byte(sData);

                // With two bytes per sample this length equals bData's size; for example, 1024
                // samples give 2048 bytes.
                tempos.write(bData, 0, BufferElements2Rec * BytesPerElement);
                tempos.flush();
                tempos.close();

                    //Processing on the thread
                    analysis = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                   processFile();
                                }
                            }
                    );
                    analysis.start();

                // Yin.get_pitch may still hold the result of an earlier block, because the
                // analysis thread for this block has only just started.
                if (Global.finishDrawing && validatePitch(Yin.get_pitch())) {
                    Global.finishDrawing = false;

                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {

                                    Global.uiHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Global.canvasView.invalidate();
                                                }
                                            }
                                    );
                                }
                            }
                    ).start();

                    Global.finishDrawing = true;
                }

            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }



        }

        // Each pass closes its own stream; this only matters when the last write failed.
        try {
            if (tempos != null) {
                tempos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }



    }
    /**
     * Packs each sample as two bytes, low byte first; for -2 (0xFFFE) the mask gives 0xFE and the
     * arithmetic shift gives 0xFF.
     */
    private static byte[] short2byte(short[] sData) {


        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        //converting to 16 bit PCM Sound array, assuming the sData is already a 16bit pcm sound array
        for (int i = 0; i < shortArrsize; i++) {
            //little endian
            bytes[i * 2] = (byte) (sData[i] & 0xff);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            // Zeroing the source while copying leaves sData cleared for the next recorder read.
            sData[i] = 0;
        }

        return bytes;

    }


    private static void processFile() {
        try {
            Yin.processStream(tempFile,handler);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Rejects a pitch of exactly -1, or a current Yin note number below Global.lowestNote; the
     * note check reads Yin, not the argument.
     */
    public static boolean validatePitch(float pitch) {
        if(pitch == -1 || Yin.getNoteNumber()<Global.lowestNote) return false;
        return true;
    }


}

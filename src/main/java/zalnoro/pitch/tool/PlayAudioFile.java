/*
 * Holds a 22050 Hz sample rate, a 16-bit PCM encoding constant and a static input stream.
 */
package zalnoro.pitch.tool;

import android.media.AudioFormat;

import java.io.FileInputStream;

public class PlayAudioFile {

    private static final int RECORDER_SAMPLERATE = 22050;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static FileInputStream in = null;


}

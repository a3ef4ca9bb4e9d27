package zalnoro.pitch;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Stand-in for the microphone under Robolectric, not part of the app: AudioRecord reads get raw
 * 16-bit signed little-endian mono 22050 Hz PCM in real time, then silence once it has played.
 */
public class FileMicrophone implements ShadowAudioRecord.AudioRecordSource {

    private final ShortBuffer samples;

    public FileMicrophone(byte[] pcm) {
        samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    }

    public synchronized boolean finished() {
        return !samples.hasRemaining();
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (this) {
            int n = Math.min(sizeInShorts, samples.remaining());
            samples.get(audioData, offsetInShorts, n);
            Arrays.fill(audioData, offsetInShorts + n, offsetInShorts + sizeInShorts, (short) 0);
        }
        try {
            Thread.sleep(sizeInShorts * 1000L / 22050);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}

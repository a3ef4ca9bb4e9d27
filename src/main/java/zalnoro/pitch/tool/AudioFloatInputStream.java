package zalnoro.pitch.tool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the format that WriteAudioDataToFile writes, 16-bit signed little-endian mono PCM, as
 * floats in [-1, 1).
 */
public class AudioFloatInputStream {

    private final InputStream in;

    private AudioFloatInputStream(InputStream in) {
        this.in = in;
    }

    public static AudioFloatInputStream getInputStream(InputStream in) {
        return new AudioFloatInputStream(in);
    }

    /**
     * Fills up to length values from offset and returns how many it read, or -1 at the end of the
     * stream.
     */
    public int read(float[] buffer, int offset, int length) throws IOException {
        byte[] bytes = new byte[length * 2];
        int count = 0;
        int n;
        while (count < bytes.length && (n = in.read(bytes, count, bytes.length - count)) != -1) {
            count += n;
        }
        int samples = count / 2;
        for (int i = 0; i < samples; i++) {
            buffer[offset + i] = (short) ((bytes[i * 2] & 0xff) | (bytes[i * 2 + 1] << 8)) / 32768f;
        }
        return samples == 0 ? -1 : samples;
    }
}

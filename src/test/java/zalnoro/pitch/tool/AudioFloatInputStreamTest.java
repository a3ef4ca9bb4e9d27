/*
 * Checks the conversion of little-endian 16-bit samples to floats, and the −1 returned at the end
 * of input.
 */
package zalnoro.pitch.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;

public class AudioFloatInputStreamTest {

    @Test
    public void readsSignedLittleEndianSamplesUntilTheEnd() throws Exception {
        AudioFloatInputStream in = AudioFloatInputStream.getInputStream(
                new ByteArrayInputStream(new byte[] {0x00, (byte) 0x80, (byte) 0xff, 0x7f, 0x00, 0x40, 0x01}));
        float[] buffer = new float[4];
        // Seven bytes hold three whole samples plus one stray byte. They map to −1, 32767/32768
        // and 0.5 from offset 1, leaving buffer[0] at 0.
        assertEquals(3, in.read(buffer, 1, 3));
        assertArrayEquals(new float[] {0, -1, 32767 / 32768f, 0.5f}, buffer, 0);
        // The stray byte makes no whole sample, so the read returns −1.
        assertEquals(-1, in.read(buffer, 0, 4));
    }
}

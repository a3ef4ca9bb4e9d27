/*
 * Writes raw PCM to a temporary file and collects every pitch that Yin.processFile passes to its
 * callback, one per window.
 */
package zalnoro.pitch.algorithm;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalnoro.pitch.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class YinTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Float> pitches(byte[] pcm) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), pcm);
        List<Float> pitches = new ArrayList<>();
        Yin.processFile(file.getPath(), (time, pitch) -> pitches.add(pitch));
        return pitches;
    }

    @Test
    public void processFileReportsEachWindowsPitch() throws Exception {
        // 11008 samples: the first window at 512, then one for each 256 more.
        List<Float> tone = pitches(Arrays.copyOf(MainActivityTest.sine(440, 1), 11008 * 2));
        // (11008 − 512) / 256 = 41 further windows, plus the first, gives 42.
        assertEquals(42, tone.size());
        for (float pitch : tone) assertEquals(440, pitch, 1);
        assertEquals("A", Yin.getNoteName());

        // 4096 zero bytes are 2048 silent samples; every window in them must report −1.
        for (float pitch : pitches(new byte[4096])) assertEquals(-1, pitch, 0);
    }
}

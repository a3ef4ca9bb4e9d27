package zalnoro.pitch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import zalnoro.pitch.global.Global;

/**
 * The start, with Robolectric as the app's host; not part of the app. `mvn -B test -Dtest=RunPitch
 * -Dtone=FILE` runs MainActivity with FileMicrophone playing FILE, raw 16-bit mono 22050 Hz PCM,
 * prints the note name and the frequency and delta text as they change, and saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunPitch {

    @Test
    public void run() throws Exception {
        MainActivity activity = launch();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        String[] shown = {""};
        play(Files.readAllBytes(Paths.get(System.getProperty("tone"))), () -> {
            String now = Global.canvasView.getPitchName() + text(activity, R.id.current_freq_textview)
                    + text(activity, R.id.delta_freq_textview);
            if (!now.equals(shown[0])) System.out.println(shown[0] = now);
            screen.draw(new Canvas(bitmap));
        });
        Global.isRecording = false;
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts MainActivity on silence and lets it lay out, so the graph is sized before a tone. */
    public static MainActivity launch() {
        new File(Global.tempFile).getParentFile().mkdirs();
        ShadowAudioRecord.setSource(new FileMicrophone(new byte[0]));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    /**
     * Plays pcm in real time, running the main looper as a phone does. tick runs every 100 ms
     * while pcm plays, before the silence after it reaches the screen.
     */
    public static void play(byte[] pcm, Runnable tick) throws InterruptedException {
        FileMicrophone microphone = new FileMicrophone(pcm);
        ShadowAudioRecord.setSource(microphone);
        while (true) {
            Thread.sleep(100);
            if (microphone.finished()) return;
            idle();
            tick.run();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

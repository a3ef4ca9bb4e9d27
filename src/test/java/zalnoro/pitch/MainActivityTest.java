/*
 * Robolectric tests of MainActivity. RunPitch.launch starts the activity on silence, and play
 * feeds a sine from sine through FileMicrophone in real time. The tests check the note, frequency,
 * start/stop, temp-file handling, timer lifecycle, reference seek bar, colour saving and pinch
 * zoom. State lives in static Global fields shared across tests, so each test resets what it
 * changes.
 */
package zalnoro.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalnoro.pitch.RunPitch.launch;
import static zalnoro.pitch.RunPitch.play;
import static zalnoro.pitch.RunPitch.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import zalnoro.pitch.global.Global;
import zalnoro.pitch.tool.WriteAudioDataToFile;
import zalnoro.pitch.ui.CanvasView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Raw 16-bit little-endian mono PCM at 22050 Hz. */
    public static byte[] sine(double hz, double seconds) {
        // There are seconds × 22050 samples at two bytes each, so 1 s gives 22050 samples and
        // 44100 bytes.
        byte[] pcm = new byte[(int) (seconds * 22050) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // An amplitude of 16000 stays inside the short range, so no sample wraps.
            short s = (short) (16000 * Math.sin(2 * Math.PI * hz * i / 22050));
            // The low byte is written first, which makes the sample little-endian, as
            // FileMicrophone reads it.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private String noteName;

    private void listen(byte[] pcm) throws InterruptedException {
        noteName = null;
        // The tick runs every 100 ms, so noteName holds the last name shown before the trailing
        // silence reaches the screen.
        play(pcm, () -> noteName = Global.canvasView.getPitchName());
    }

    @After
    public void stopRecording() throws InterruptedException {
        // Stops the recording loop and restores the 440 Hz reference that seekBarSetsTheReference
        // changes. The pause gives the loop time to end before the next test.
        Global.isRecording = false;
        Global.baseFreq = 440;
        Thread.sleep(200);
    }

    @Test
    public void toneShowsItsNoteAndFrequency() throws Exception {
        MainActivity activity = launch();
        listen(sine(440, 1));
        // With a 440 Hz reference, a 440 Hz tone is A with zero delta.
        assertEquals("A", noteName);
        double hz = Double.parseDouble(text(activity, R.id.current_freq_textview).replace("Hz", ""));
        assertEquals(440, hz, 1);
        assertEquals(" 0.00", text(activity, R.id.delta_freq_textview));
    }

    @Test
    public void silenceShowsNoNote() throws Exception {
        launch();
        // 22050 bytes is 11025 zero samples, half a second of silence.
        listen(new byte[22050]);
        assertEquals("", noteName);
    }

    @Test
    public void startStopButtonStopsAndRestartsRecording() throws Exception {
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.kick);
        listen(sine(440, 0.5));
        button.performClick();
        assertFalse(Global.isRecording);
        assertEquals("Start", text(activity, R.id.kick));
        Thread.sleep(100);
        // A 0.05 s source is 1102 samples, which a real-time reader would use up in about 50 ms.
        // Still having samples after 300 ms shows the microphone is not read while stopped.
        FileMicrophone microphone = new FileMicrophone(sine(494, 0.05));
        ShadowAudioRecord.setSource(microphone);
        Thread.sleep(300);
        assertFalse(microphone.finished());

        button.performClick();
        assertTrue(Global.isRecording);
        assertEquals("Stop", text(activity, R.id.kick));
        listen(sine(494, 0.5));
        // 494 Hz lies nearest B, about 493.9 Hz when A is 440.
        assertEquals("B", noteName);
    }

    @Test
    public void eachBlockIsAnalysedWholeAndItsFileClosed() throws Exception {
        launch();
        // Stops the activity's own loop, so the direct writeAudioDataToFile call below is the only
        // reader.
        Global.isRecording = false;
        Thread.sleep(100);
        // A microphone with no real-time wait, so each pass writes while the last is analysed.
        ShortBuffer tone = ByteBuffer.wrap(sine(440, 5)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                tone.get(data, offset, size);
                // Ends recording once exactly 100 blocks of size samples have been read.
                if (tone.position() == 100 * size) Global.isRecording = false;
                return size;
            }
        });
        int before = Global.canvasView.getPitch_history_pos();
        Global.isRecording = true;
        WriteAudioDataToFile.writeAudioDataToFile();
        Thread.sleep(200);
        String temp = new File(Global.tempFile).getCanonicalPath();
        // Each open descriptor in /proc/self/fd is resolved; none may point at the temp file, so
        // it must be closed after analysis.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(temp.equals(fd.getCanonicalPath()));
        }
        // Three windows a block; the first is checked against the note of the silence before it.
        assertEquals(before + 3 * 100 - 1, Global.canvasView.getPitch_history_pos());
    }

    @Test
    public void leavingTheScreenStopsItsTimerAndRecording() throws Exception {
        // A baseline of threads named "Timer-", the default java.util.Timer naming, so timers left
        // by other tests don't count.
        int timers = timerThreads();
        ShadowAudioRecord.setSource(new FileMicrophone(new byte[0]));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup starts exactly one timer; pause, stop and destroy must end it within 100 ms.
        assertEquals(timers + 1, timerThreads());
        controller.pause().stop().destroy();
        Thread.sleep(100);
        assertEquals(timers, timerThreads());
        assertFalse(Global.isRecording);
    }

    private static int timerThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) n++;
        }
        return n;
    }

    @Test
    public void seekBarSetsTheReference() throws Exception {
        MainActivity activity = launch();
        ((SeekBar) activity.findViewById(R.id.base_freq_seekbar)).setProgress(0);
        // Progress 0 maps to a 420 Hz reference.
        assertEquals(420, Global.baseFreq);
        assertEquals(" 420Hz", text(activity, R.id.base_freq_textview));
        listen(sine(440, 1));
        // Against A = 420 Hz, 440 Hz is 1200·log2(440/420) ≈ 80 cents sharp, so the nearest note
        // is A#.
        assertEquals("A#", noteName);
    }

    @Test
    public void settingsCycleSaveAndRestoreTheColour() throws Exception {
        File saved = new File(Global.backgroundFile);
        saved.delete();
        MainActivity activity = launch();
        // Cleared after launch, which may have restored a value.
        Global.colorCounter = 0;
        shadowOf(activity).clickMenuItem(0);
        RunPitch.idle();
        View settings = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();

        // A touch at x = 50 must leave the counter at 0 and write no file. A touch at x = 150
        // advances it to 1 and saves "1".
        settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        assertEquals(0, Global.colorCounter);
        assertFalse(saved.exists());

        settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0));
        assertEquals(1, Global.colorCounter);
        assertEquals(Color.parseColor(Global.colors[1]), ((ColorDrawable) settings.getBackground()).getColor());
        assertEquals("1", new String(Files.readAllBytes(saved.toPath())));

        // What Activity.onBackPressed does on a phone; Robolectric's shadow of it only finishes.
        activity.getFragmentManager().popBackStackImmediate();
        // The pop detaches the settings view from the screen.
        assertNull(settings.getParent());

        Global.colorCounter = 0;
        // The relaunch reads the saved file back into the counter.
        launch();
        assertEquals(1, Global.colorCounter);
        // Deletes the file and clears the counter so later tests start from 0.
        saved.delete();
        Global.colorCounter = 0;
    }

    @Test
    public void pinchZoomChangesHowMuchHistoryIsDrawn() {
        launch();
        CanvasView graph = Global.canvasView;
        int slots = graph.getPitch_history().length;
        // Every history slot gets the same value, so each slot yields a drawn point.
        for (int i = 0; i < slots; i++) graph.passInPitch(69);
        // onDraw links its first point to the last one of the draw before, so one draw primes it.
        linesDrawn(graph);

        // Spreading the fingers from 200 to 2000 narrows the view to slots/8 points. Pinching back
        // to 200 widens it to slots/2. Each count is one fewer segment than points.
        pinch(graph, 200, 2000);
        assertEquals(slots / 8 - 1, linesDrawn(graph));
        pinch(graph, 2000, 200);
        assertEquals(slots / 2 - 1, linesDrawn(graph));
    }

    /** Two fingers moving from span from to span to, in steps, along the graph's height. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, fingers, from, 1));
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, from, 2));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 10 ms apart, step the span linearly from from to to.
            view.dispatchTouchEvent(event(t + step * 10, MotionEvent.ACTION_MOVE, fingers, from + (to - from) * step / 10, 2));
        }
        view.dispatchTouchEvent(event(t + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, to, 2));
        view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_UP, fingers, to, 1));
    }

    private static MotionEvent event(long time, int action, MotionEvent.PointerProperties[] fingers, float span, int count) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[1].x = 100;
        at[0].y = 10;
        // Both fingers share x = 100, so the span is purely vertical, along the graph's height.
        at[1].y = 10 + span;
        // Only the first count entries of fingers and at are used, so the down and up events carry
        // one finger.
        return MotionEvent.obtain(time - 10, time, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Trace segments drawn, less the grid's ten lines. */
    private static int linesDrawn(View view) {
        int[] lines = {0};
        // A Canvas that only counts drawLine calls and draws nothing.
        view.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });
        return lines[0] - 10;
    }
}

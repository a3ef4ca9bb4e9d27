/*
 * Drives the live pitch screen. It inflates the layout, publishes the root and canvas views
 * through Global, and opens one AudioRecord kept in Global.recorder for later views to reuse.
 * Starting recording sets Global.isRecording, keeps the screen on and spawns a thread running
 * WriteAudioDataToFile; stopping clears the flag and stops both the Yin loop and the recorder. The
 * displayed values come from Global.pitchInHertz and Global.delta, which are written elsewhere,
 * through a Timer task that posts to a Handler. The seekbar moves Global.baseFreq, which shifts
 * the note numbers used to filter the display.
 */
package zalnoro.pitch.pitch;

import android.app.Fragment;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import zalnoro.pitch.R;
import zalnoro.pitch.algorithm.Yin;
import zalnoro.pitch.global.Global;
import zalnoro.pitch.tool.WriteAudioDataToFile;

/**
 * Shows live pitch readings. Recording starts as soon as the view is created, and a timer
 * refreshes the frequency text every 400 ms. Both stop when the view is destroyed.
 */
public class PitchGraphFragment extends Fragment {

    private Thread recordingThread   = null;
    private Timer timer              = null;
    /**
     * Created with the fragment, so freqRunnable runs on this Handler's looper instead of the
     * Timer's background thread.
     */
    final Handler freqHandler        = new Handler();


    /**
     * Matches Global.sampleRate, which Yin uses to turn lags into Hz.
     */
    private final static int RECORDER_SAMPLERATE   = 22050;
    private final static int RECORDER_CHANNELS     = AudioFormat.CHANNEL_IN_MONO;
    private final static int RECORDER_AUDIO_ENCODING   = AudioFormat.ENCODING_PCM_16BIT;
    Button mKick;

    TextView baseFreqTextView	=	null;




    View rootView    =   null;

    /**
     * Toggles on the shared Global.isRecording flag, then relabels the button with the action it
     * will perform next.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Global.isRecording) {
                stopRecording();
                ((TextView) v).setText("Start");
            } else {
                startRecording();
                ((TextView) v).setText("Stop");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflator.inflate(R.layout.fragment_pitch_graph, container, false);



        Global.pitchGraphView = rootView;
        Global.canvasView = rootView.findViewById(R.id.canvasView1);
        mKick = rootView.findViewById(R.id.kick);
        mKick.setOnClickListener(btnClick);





        SeekBar pitchBar = rootView.findViewById(R.id.base_freq_seekbar);
        pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Looked up on every change, so the label and Global.baseFreq update together and
                // immediately.
                baseFreqTextView =	rootView.findViewById(R.id.base_freq_textview);
                baseFreqTextView.setText(" "+(420 + progress) + "Hz");
                // A progress of 20 gives 440 Hz; the range starts at 420 Hz when progress is 0.
                Global.baseFreq	= 420 + progress ;
            }
        });

        // Uses the colour chosen in SettingsFragment, wrapped by the modulo.
        rootView.setBackgroundColor(Color.parseColor(Global.colors[Global.colorCounter % Global.colors.length]));

        timer = new Timer();
        TimerTask freqTask = new TimerTask(){
            @Override
            public void run() {
                UpdateFreq();
            }};
        // Runs with no delay and then every 400 ms until onDestroyView cancels the timer.
        timer.schedule(freqTask, 0, 400);


        // Created only once and kept in Global, so recreating the view reuses the same recorder.
        if (Global.recorder == null) {
            Global.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING, Global.BufferElements2Rec * Global.BytesPerElement);
        }
        // Needs the recorder above and an attached activity, because it sets a window flag.
        startRecording();

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled first so that no new refresh runnables are posted once the view is gone.
        timer.cancel();
        stopRecording();
    }


    private void enableButton(int _id, boolean _isEnable) {
        rootView.findViewById(_id).setEnabled(_isEnable);
    }

    private void stopRecording() {
        if (null != Global.recorder) {
            // Clears the shared flag, ends the Yin loop after its current frame, and then stops
            // the recorder.
            Global.isRecording = false;
            Yin.stop();
            Global.recorder.stop();

        }


        // Runs even when no recorder exists, undoing the keep-screen-on flag set by
        // startRecording.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


    }

    private void startRecording(){

        Global.recorder.startRecording();


        Global.isRecording = true;



        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new thread is created on each start, so the capture work runs off the calling thread.
        recordingThread = new Thread() {
            @Override
            public void run() {
                WriteAudioDataToFile.writeAudioDataToFile();
            }};
        recordingThread.start();

    }

    final Runnable freqRunnable = new Runnable(){
        public void run() {
            if(Global.isRecording)
                if (Global.canvasView != null)
                    if (Yin.detectedNote((float) Global.pitchInHertz) > Global.lowestNote) {
                        TextView freq_text = Global.pitchGraphView.findViewById(R.id.current_freq_textview);
                        freq_text.setText(" " + String.format("%.2f", Global.pitchInHertz) + "Hz");
                        TextView delta_text = Global.pitchGraphView.findViewById(R.id.delta_freq_textview);
                        delta_text.setText(" " + String.format("%.2f", Global.delta));
                    }
        }
    };

    public void UpdateFreq() {
        // Called from the Timer thread and only posts, so all view work happens in freqRunnable.
        freqHandler.post(freqRunnable);
    }




}

/*
 * Shows the settings screen in the current theme colour and cycles that colour on taps. Each
 * qualifying tap advances Global.colorCounter, repaints the background from Global.colors, and
 * writes the counter as text to Global.backgroundFile. PitchGraphFragment reads the same counter
 * when it builds its view.
 */
package zalnoro.pitch.pitch;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import zalnoro.pitch.R;
import zalnoro.pitch.global.Global;

public class SettingsFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflator.inflate(R.layout.fragment_settings, container, false);

        rootView.setBackgroundColor(Color.parseColor(Global.colors[Global.colorCounter % Global.colors.length]));

        rootView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                String backgroundColor;
                // Only a press at an x of 100 pixels or more counts; moves, releases and presses
                // nearer the left edge do nothing.
                if ((event.getX() >= 100) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    Global.colorCounter++;
                    // A counter of 5 wraps back to index 0, the first colour.
                    backgroundColor = Global.colors[Global.colorCounter % Global.colors.length];

                   rootView.setBackgroundColor(Color.parseColor(backgroundColor));

                    try {
                        // Overwrites the file with the counter as decimal text; on
                        // FileNotFoundException the trace is printed and the colour change still
                        // stands.
                        PrintWriter out = new PrintWriter(Global.backgroundFile);
                        out.print(Global.colorCounter);
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returns true for every event, so the root view consumes all the touches it
                // receives.
                return true;
            }
        });

        return rootView;
    }
}

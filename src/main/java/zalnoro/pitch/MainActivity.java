/*
 * Restores a saved background colour index, then shows the pitch graph, and puts a settings screen
 * over it from the menu. Any file present is read as a text integer into Global.colorCounter
 * before any fragment is added. The graph fragment is added only on a fresh start, and each menu
 * selection adds a settings fragment on the back stack so Back removes it.
 */
package zalnoro.pitch;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import zalnoro.pitch.global.Global;
import zalnoro.pitch.pitch.PitchGraphFragment;
import zalnoro.pitch.pitch.SettingsFragment;

/**
 * Launcher. Restores the saved background colour, shows the pitch screen, and opens the settings
 * screen over it from the options menu; Back returns.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File background = new File(Global.backgroundFile);
        if (background.exists()) {
            try (Scanner in = new Scanner(background)) {
                Global.colorCounter = in.nextInt();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // After recreation the fragment manager restores the graph fragment itself; adding another
        // here would stack a second graph over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PitchGraphFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only one item is added, so every selection opens settings.
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingsFragment()).addToBackStack(null).commit();
        return true;
    }
}

/*
 * Creating an instance starts a Timer that runs UpdateFreqTask at once and then every second.
 */
package zalnoro.pitch.tool;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateFreq {

    Timer timer;

    public UpdateFreq() {
        timer = new Timer();
        timer.schedule(new UpdateFreqTask(), 0, 1*1000);
    }

    class UpdateFreqTask extends TimerTask {
        public void run() {


        }
    }
}

/*
 * Counts whole seconds since start() and passes them to the subclass through onTick once a second.
 * Each tick hops from the Timer thread onto the Handler's thread before onTick is called.
 */
package xyz.alvotia.vorona.drone;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FlightTimer extends Timer {
    private long mStartTime;

    /**
     * The no-arg Handler binds to the Looper of the thread constructing this timer, so onTick runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    public void start() {
        mStartTime = System.currentTimeMillis();

        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        long millis = System.currentTimeMillis() - mStartTime;
                        // Integer division truncates, so 2999 ms gives 2. The first tick is
                        // scheduled with no delay and normally reports 0.
                        long seconds = (millis / 1000);

                        onTick(seconds);
                    }
                });
            }
        };

        schedule(t, 0, 1000);
    }

    public abstract void onTick(long seconds);
}

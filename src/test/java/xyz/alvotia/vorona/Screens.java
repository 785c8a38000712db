/*
 * Tracks the activity controllers a test builds and, as a JUnit rule, records which threads are
 * alive before the test runs. After the test, settle runs the work that the app's new Thread-N
 * threads posted. The screens then close, newest first, and settle runs a second time to catch
 * work that the closing started.
 */
package xyz.alvotia.vorona;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The screens that one test opens. After the test it waits for the app's background threads that
 * the test started, runs what they posted to the main looper and closes the screens still open, so
 * that nothing of one test reaches the looper or the screens of the next.
 */
public class Screens extends ExternalResource {
    /**
     * Every controller built through open, kept in opening order; after closes them in reverse.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Threads alive at test start. settle counts only threads outside this set as the app's, so
     * before must have run before settle is called.
     */
    private Set<Thread> before;

    public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        return controller;
    }

    @Override
    protected void before() {
        before = Thread.getAllStackTraces().keySet();
    }

    @Override
    protected void after() {
        settle();
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        settle();
    }

    /**
     * Waits until the plain threads (Thread-N) that the app started in this test have ended, running
     * the main looper meanwhile, then runs what they posted. Timers and task pools are not waited for.
     */
    public void settle() {
        // Repeats until a full pass finds no new live Thread-N. getAllStackTraces lists only live
        // threads, so a thread already waited for drops out of the next pass, while one started
        // meanwhile is caught by it.
        for (boolean waited = true; waited; ) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    // Joins in 10 ms slices, up to 3000 of them (about 30 s), idling the main
                    // looper between slices so a thread waiting on main-thread work can go on.
                    for (int i = 0; i < 3000 && thread.isAlive(); i++) {
                        try {
                            thread.join(10);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    assertFalse(thread + " still runs", thread.isAlive());
                    waited = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Keeps a running flag beside the connect button's progress ring. Callers on any thread flip the
 * flag at once, and the ring is changed later on the UI thread through runOnUiThread.
 */
package manager;

import android.app.Activity;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Shows the connect button's progress ring while a connection is being made. start and stop may be
 * called from any thread; the button is changed on the UI thread.
 */
public class FabProgressHelper {
    private final FabButton button;
    private final Activity activity;
    /**
     * volatile so that isRunning on any thread sees the latest start or stop. The flag changes
     * before the posted UI change runs, so it can read true briefly before the ring appears.
     */
    private volatile boolean running;

    public FabProgressHelper(FabButton button, Activity activity) {
        this.button = button;
        this.activity = activity;
    }

    public void start() {
        running = true;
        activity.runOnUiThread(() -> button.showProgress(true));
    }

    public void stop() {
        running = false;
        activity.runOnUiThread(() -> button.showProgress(false));
    }

    public boolean isRunning() {
        return running;
    }
}

package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Waits delay seconds off the main thread, then runs the action on the main thread unless the
 * task was cancelled meanwhile.
 */
public class AsyncStepTask extends AsyncTask<Void, Void, Void> {
    public final Runnable action;
    public final long delay;

    public AsyncStepTask(Runnable action, long delay) {
        this.action = action;
        this.delay = delay;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Thread.sleep(delay * 1000L);
        } catch (InterruptedException e) {
            DebugHelper.log("AsyncStepTask interrupted");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            action.run();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

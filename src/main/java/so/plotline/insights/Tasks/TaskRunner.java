package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

public class TaskRunner {
    // Runs tasks one at a time, in the order they come: callers rely on it (a device id stored before init
    // reads it, an event's count read and written before the next)
    public static void execute(AsyncTask<Void, ?, ?> task) {
        try {
            task.execute();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

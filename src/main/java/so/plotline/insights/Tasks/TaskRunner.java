package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

public class TaskRunner {
    // Runs tasks in parallel, so a delayed step task does not hold back the others
    public static void execute(AsyncTask<Void, ?, ?> task) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

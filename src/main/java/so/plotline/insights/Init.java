package so.plotline.insights;

import android.content.Context;

import so.plotline.insights.Tasks.InitTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Starts SDK initialization: InitTask loads the config (cached, or from /sdk/init), applies it
 * and runs the init callbacks.
 */
public class Init {
    public static void init(Context context, String apiKey, String userId) {
        TaskRunner.execute(new InitTask(context, apiKey, userId));
    }
}

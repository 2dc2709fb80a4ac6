/*
 * Deletes one file on AsyncTask's background thread. A false result from File.delete, as for a
 * missing file, is only logged, and the exception from a null path is caught and logged.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.io.File;

import so.plotline.insights.Helpers.DebugHelper;

public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
    public final String filePath;

    public DeleteFileTask(String filePath) {
        this.filePath = filePath;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            if (!new File(filePath).delete()) {
                DebugHelper.log("Could not delete file " + filePath);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}

/*
 * Returns the latest cached init response, or null when the database is unavailable or empty, or
 * when the read fails.
 */
package so.plotline.insights.Database;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class ResponseCache {
    public static CachedResponse getCached() {
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                return db.initDataDao().getLatest();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}

/*
 * Saves an init reply in the background and passes its data on. The reply's data object replaces
 * the cached response in init_data. When that object is empty and an older body was sent along,
 * the older body is used and stored again instead. The callback receives the resulting data on the
 * worker thread even when saving fails. getCachedInitData reads the latest cached body so it can
 * serve as that older body.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;

public class InitDataStore extends AsyncTask<Void, Void, Void> {
    public final String oldResponseBody;
    public final JSONObject jsonResponse;
    public final JsonCallback callback;

    public InitDataStore(String oldResponseBody, JSONObject jsonResponse, JsonCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.jsonResponse = jsonResponse;
        this.callback = callback;
    }

    public static CachedInitData getCachedInitData() {
        CachedResponse cached = ResponseCache.getCached();
        if (cached == null) {
            return null;
        }
        CachedInitData cachedInitData = new CachedInitData();
        cachedInitData.oldResponseBody = cached.body;
        return cachedInitData;
    }

    @Override
    public Void doInBackground(Void... voids) {
        JSONObject initData = jsonResponse.optJSONObject("data");
        try {
            // An empty reply means the cached response sent as oldResponseBody is still current
            if (initData.length() == 0 && oldResponseBody != null) {
                initData = new JSONObject(oldResponseBody);
            }
            UserDatabase db = Plotline.getInstance().getDb();
            if (db != null) {
                CachedResponse response = new CachedResponse();
                response.body = initData.toString();
                // The ttl is stored only when the body contains one; otherwise the column stays
                // null.
                response.ttlMillis = initData.has("ttl") ? initData.getLong("ttl") : null;
                response.savedAt = System.currentTimeMillis();
                // Deleting first leaves a single row, so getLatest returns this save.
                db.initDataDao().deleteAll();
                db.initDataDao().insert(response);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        callback.onResult(initData);
        return null;
    }
}

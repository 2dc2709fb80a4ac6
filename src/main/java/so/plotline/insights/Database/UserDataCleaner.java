/*
 * Clears stored user data: the feature flags in preferences reset to an empty JSON object and
 * every Room table is emptied. saveFeatureFlags writes a flag map as one JSON string under the
 * same key.
 */
package so.plotline.insights.Database;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

public class UserDataCleaner {
    public static final String FEATURE_FLAGS_KEY = "featureFlags";

    public static void clear(Context context) {
        KeyValueStore.putString(context, FEATURE_FLAGS_KEY, new JSONObject().toString());
        UserDatabase db = Plotline.getInstance().getDb();
        if (db != null) {
            db.clearAllTables();
        }
    }

    public static void saveFeatureFlags(Context context, Map<String, Object> flags) {
        KeyValueStore.putString(context, FEATURE_FLAGS_KEY, new JSONObject(flags).toString());
    }
}

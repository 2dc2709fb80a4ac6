package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Answers flag queries from the flags FeatureFlagsSyncTask saved (enabled flags only, name to
 * FeatureFlag.toString()).
 */
public class FeatureFlagStore {
    public final Context context;

    public FeatureFlagStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static JSONObject getSavedFlag(String name) {
        try {
            FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
            JSONObject flags = new JSONObject(KeyValueStore.getString(store != null ? store.context : null, UserDataCleaner.FEATURE_FLAGS_KEY, "{}"));
            if (name != null && flags.has(name)) {
                return new JSONObject(flags.getString(name));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    public static Boolean isEnabled(String name) {
        JSONObject flag = getSavedFlag(name);
        return flag != null && flag.optBoolean("enabled", false);
    }

    public static String getFlag(String name) {
        JSONObject flag = getSavedFlag(name);
        return flag != null && flag.has("variant") ? flag.optString("variant") : null;
    }

    public static String getPayload(String name) {
        JSONObject flag = getSavedFlag(name);
        return flag != null && flag.has("payload") ? flag.optString("payload") : null;
    }
}

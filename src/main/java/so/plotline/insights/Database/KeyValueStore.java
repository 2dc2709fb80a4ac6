/*
 * Thin wrapper over a private SharedPreferences file, reached through getPreferences. When the
 * caller passes no context, it falls back to the application context saved by initialize. If
 * neither context exists, reads return the default and writes do nothing. It also keeps a bounded
 * list of received notification ids, stored as one JSON array string; reading and appending that
 * list are synchronized on the class.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;

public class KeyValueStore {
    public static final String PREFS_NAME = "plotline_store";
    public static final String RECEIVED_NOTIFICATION_IDS = "receivedNotificationIds";
    public static final int MAX_RECEIVED_NOTIFICATION_IDS = 100;

    public static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static SharedPreferences getPreferences(Context context) {
        // Any context is reduced to its application context, so the same preference file is used
        // whichever component calls.
        Context prefsContext = context != null ? context.getApplicationContext() : appContext;
        if (prefsContext == null) {
            return null;
        }
        return prefsContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null) {
            return defaultValue;
        }
        return preferences.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // apply writes asynchronously, so a failed write is not reported to the caller.
            preferences.edit().putString(key, value).apply();
        }
    }

    public static synchronized List<String> getReceivedNotificationIds(Context context) {
        List<String> notificationIds = new ArrayList<>();
        try {
            // Stored text that cannot be parsed is logged and gives an empty list; a missing key
            // parses "[]".
            JSONArray idsArray = new JSONArray(getString(context, RECEIVED_NOTIFICATION_IDS, "[]"));
            for (int i = 0; i < idsArray.length(); i++) {
                notificationIds.add(idsArray.getString(i));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return notificationIds;
    }

    public static synchronized void addReceivedNotificationId(Context context, String notificationId) {
        List<String> notificationIds = getReceivedNotificationIds(context);
        notificationIds.add(notificationId);
        // The oldest ids are dropped from the front: with 100 stored, adding one removes the
        // first, leaving 100. Duplicate ids are not filtered.
        while (notificationIds.size() > MAX_RECEIVED_NOTIFICATION_IDS) {
            notificationIds.remove(0);
        }
        putString(context, RECEIVED_NOTIFICATION_IDS, new JSONArray(notificationIds).toString());
    }
}

/*
 * Persists the crash-analytics switch in the key-value store and installs the crash handler. It
 * installs right away when the switch is turned on, or on later launches from the provider's
 * onCreate, which the platform runs before Application.onCreate. The provider serves no data:
 * queries and type lookups return null, and writes return null or zero.
 */
package so.plotline.insights.Crash;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Helpers.DebugHelper;

/**
 * Installs the crash handler at app start, before Application.onCreate, when the last init
 * response enabled crash analytics.
 */
public class PlotlineCrashInitProvider extends ContentProvider {
    public static final String CRASH_ANALYTICS_KEY = "shouldEnableCrashAnalytics";

    public static void setCrashAnalyticsEnabled(Context context, boolean enabled) {
        // The flag is stored as the text "true" or "false" so onCreate can read it back with
        // parseBoolean.
        KeyValueStore.putString(context, CRASH_ANALYTICS_KEY, String.valueOf(enabled));
        // Turning the switch off only records false; a handler already installed stays until the
        // next launch skips it.
        if (enabled) {
            CrashHandler.install(context);
        }
    }

    @Override
    public boolean onCreate() {
        try {
            Context context = getContext();
            // A missing key defaults to "false", so a fresh install starts without the handler.
            if (context != null && Boolean.parseBoolean(KeyValueStore.getString(context, CRASH_ANALYTICS_KEY, "false"))) {
                CrashHandler.install(context);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Returning true reports the provider as loaded even when installing failed.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

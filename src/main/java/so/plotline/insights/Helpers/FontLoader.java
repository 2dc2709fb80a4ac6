/*
 * Loads typefaces for font requests off the main thread and caches them for the process. loadFont
 * keys each request by family, URL and weight. A cache hit answers at once, directly when already
 * on the main thread and otherwise posted to it. On a miss, a single background thread builds the
 * typeface and posts the result to the main looper. createTypeface downloads a URL font once into
 * an app directory, or looks up a family by name, then applies the weight.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.FontRequest;

public class FontLoader {
    private static final Map<String, Typeface> typefaces = new ConcurrentHashMap<>();
    /**
     * There is one worker thread, so queued requests run in order. A repeat request for a key
     * finds the earlier result in the cache.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface FontCallback {
        void onFontLoaded(Typeface typeface);
    }

    // Calls back once on the main thread, with null when the font cannot be loaded
    public static void loadFont(Context context, FontRequest fontRequest, FontCallback callback) {
        // The application context keeps the background task from holding onto an activity.
        Context appContext = context.getApplicationContext();
        // For family "Inter", no URL and weight 700 the key is "Inter|null|700".
        String key = fontRequest.fontFamily + "|" + fontRequest.fontURL + "|" + fontRequest.fontWeight;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Typeface cached = typefaces.get(key);
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callback.onFontLoaded(cached);
            } else {
                mainHandler.post(() -> callback.onFontLoaded(cached));
            }
            return;
        }
        executor.execute(() -> {
            // Checked again on the worker, because a task queued earlier may have loaded the same
            // key since the first check.
            Typeface typeface = typefaces.get(key);
            if (typeface == null) {
                try {
                    typeface = createTypeface(appContext, fontRequest);
                    // A null or failed result is not cached, so the next request for the key tries
                    // again.
                    if (typeface != null) {
                        typefaces.put(key, typeface);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            Typeface result = typeface;
            mainHandler.post(() -> callback.onFontLoaded(result));
        });
    }

    private static Typeface createTypeface(Context context, FontRequest fontRequest) throws Exception {
        Typeface typeface = null;
        if (fontRequest.fontURL != null && !fontRequest.fontURL.isEmpty()) {
            String path = DimensionUtils.fileInDir(context, "plotlineFonts", fontRequest.fontURL);
            // With no file path there is nothing to load, so the request yields null.
            if (path == null) {
                return null;
            }
            File file = new File(path);
            if (!file.exists()) {
                // The download goes to a ".part" file that is renamed only after downloadFile
                // returns. The exists check above therefore only sees files whose download call
                // completed.
                File partial = new File(path + ".part");
                ResourceLoader.downloadFile(fontRequest.fontURL, partial.getAbsolutePath());
                if (!partial.renameTo(file)) {
                    return null;
                }
            }
            typeface = Typeface.createFromFile(file);
        } else if (fontRequest.fontFamily != null && !fontRequest.fontFamily.isEmpty()) {
            // With no URL, the family name is resolved as a system font in normal style.
            typeface = Typeface.create(fontRequest.fontFamily, Typeface.NORMAL);
        }
        if (typeface != null && fontRequest.fontWeight != null && fontRequest.fontWeight > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and up the exact weight is applied, capped at 1000 and non-italic, so
                // 1200 becomes 1000. Below that, 600 or more becomes bold and lighter weights are
                // left as loaded.
                typeface = Typeface.create(typeface, Math.min(fontRequest.fontWeight, 1000), false);
            } else if (fontRequest.fontWeight >= 600) {
                typeface = Typeface.create(typeface, Typeface.BOLD);
            }
        }
        return typeface;
    }
}

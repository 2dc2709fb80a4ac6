/*
 * Loads Lottie compositions from URLs and keeps them in a process-wide cache keyed by URL.
 * preloadAnimation warms the cache without a view. The static load applies a cached composition to
 * a view, or on a miss fetches it, caches it and applies it. Both call back after success and
 * after failure. Failures are not cached, so a later call fetches again.
 */
package so.plotline.insights.Helpers;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import so.plotline.insights.FlowViews.LottieLoadCallback;

public class LottieLoader {
    private static LottieLoader instance;

    /**
     * A concurrent map lets getComposition read without locking while fetch listeners add entries.
     */
    private final Map<String, LottieComposition> compositions = new ConcurrentHashMap<>();

    public static synchronized LottieLoader getInstance() {
        if (instance == null) {
            instance = new LottieLoader();
        }
        return instance;
    }

    public LottieComposition getComposition(String url) {
        return compositions.get(url);
    }

    // Calls back on failure too, so the resource chain goes on
    public void preloadAnimation(Context context, String url, LottieLoadCallback callback) {
        // A cache hit calls back right away, on the caller's thread.
        if (compositions.containsKey(url)) {
            callback.onLoaded();
            return;
        }
        // A task that completes while the listener is added notifies it twice: call back once
        AtomicBoolean calledBack = new AtomicBoolean();
        LottieCompositionFactory.fromUrl(context, url)
                .addListener(composition -> {
                    compositions.put(url, composition);
                    if (calledBack.compareAndSet(false, true)) callback.onLoaded();
                })
                .addFailureListener(error -> {
                    DebugHelper.log("Failed to load Lottie animation " + url + ": " + error);
                    if (calledBack.compareAndSet(false, true)) callback.onLoaded();
                });
    }

    public static void load(Context context, LottieAnimationView view, String url) {
        load(context, view, url, null);
    }

    // Calls back on failure too, so a story slide still runs its timer
    public static void load(Context context, LottieAnimationView view, String url, LottieLoadCallback callback) {
        // The static overloads share the singleton's cache with preloadAnimation, so a preloaded
        // URL is applied without a fetch.
        LottieComposition cached = getInstance().getComposition(url);
        if (cached != null) {
            // A cached composition is applied synchronously, before load returns.
            view.setComposition(cached);
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }
        LottieCompositionFactory.fromUrl(context, url)
                .addListener(composition -> {
                    // Cached first, so later loads and preloads of this URL skip the network.
                    getInstance().compositions.put(url, composition);
                    view.setComposition(composition);
                    if (callback != null) {
                        callback.onLoaded();
                    }
                })
                .addFailureListener(error -> {
                    DebugHelper.log("Failed to load Lottie animation " + url + ": " + error);
                    if (callback != null) {
                        callback.onLoaded();
                    }
                });
    }
}

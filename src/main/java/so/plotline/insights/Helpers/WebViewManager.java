/*
 * A singleton that remembers the current web view and its activity through weak references, plus
 * an active flag. attach records both and sets active; when no activity is passed, one is looked
 * up from the web view's context. setActive(false) clears both references.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import so.plotline.insights.Track;

public class WebViewManager {
    private static WebViewManager instance;

    /**
     * These start as empty references rather than null, so callers can call get() and check for
     * null without a field check.
     */
    public WeakReference<WebView> webViewRef = new WeakReference<>(null);
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public boolean active = false;

    public static synchronized WebViewManager getInstance() {
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    public void attach(WebView webView, Activity activity) {
        webViewRef = new WeakReference<>(webView);
        activityRef = new WeakReference<>(activity != null ? activity : Track.findActivity(webView.getContext()));
        active = true;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Turning active on keeps the current references. Only deactivating clears them.
        if (!active) {
            webViewRef = new WeakReference<>(null);
            activityRef = new WeakReference<>(null);
        }
    }
}

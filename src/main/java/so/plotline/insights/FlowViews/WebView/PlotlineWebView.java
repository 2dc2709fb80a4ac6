/*
 * Hosts a flow step's web content in a WebView and carries clicks from its page back to the flow.
 * The constructor turns on JavaScript, DOM storage and media autoplay, loads either inline HTML or
 * a URL, and exposes a JsBridge to the page under the name "Plotline". The page calls the bridge's
 * onClick, which adds the current step id and forwards the click through dispatchAction to
 * whichever ActionListener is set. FullScreenChromeClient moves HTML5 full-screen video into an
 * immersive dialog and restores the activity's UI flags and orientation afterwards. Teardown
 * happens once, in release, which is called directly or posted after the view is detached from a
 * window, unless the view is marked preloaded.
 */
package so.plotline.insights.FlowViews.WebView;

import android.os.Handler;
import android.os.Looper;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class PlotlineWebView extends WebView {
    public ActionListener actionListener;
    public Activity activity;
    public FullScreenChromeClient chromeClient;

    /**
     * When true, onDetachedFromWindow skips release, so the WebView and its loaded page stay alive
     * after being removed from a parent.
     */
    public boolean preloaded = false;
    /**
     * Set by the first release call, so later release calls and later detaches do nothing.
     */
    public boolean released = false;

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, StepLayout layout) {
        super(context);
        // FullScreenChromeClient uses this activity for window UI flags, requested orientation and
        // the full-screen dialog.
        this.activity = Track.findActivity(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Lets embedded media start without a tap; the setter is called only on devices where the
        // SDK check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        chromeClient = new FullScreenChromeClient();
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setWebChromeClient(chromeClient);
        // Content counts as inline HTML only when it contains both "<html>" and "</html>". For
        // example, "<html><body>Hi</body></html>" is loaded against the configured base URL so
        // relative references resolve, while a plain URL string goes to loadUrl.
        if (layout.value.contains("<html>") && layout.value.contains("</html>")) {
            this.loadDataWithBaseURL(layout.webViewSettings.baseUrl, layout.value, "text/html", "UTF-8", null);
        } else {
            this.loadUrl(layout.value);
        }

        // Remote inspection is a process-wide static switch; it is turned on only when debug mode
        // is on, and nothing here turns it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Plotline.getInstance().getShouldEnableDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Every click the page reports is routed through dispatchAction, so a listener set after
        // construction still receives it.
        this.addJavascriptInterface(new JsBridge(context, new WebActionListener() {
            @Override
            public void onAction(String stepUuid, String clickType, String value, String customId, String targetElementId, boolean willCloseModal, boolean willNavigate) {
                dispatchAction(stepUuid, clickType, value, customId, targetElementId, willCloseModal, willNavigate);
            }
        }), "Plotline");
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setPreloaded(boolean preloaded) {
        this.preloaded = preloaded;
    }

    /**
     * Stops loading, pauses, blanks the page, detaches from the parent, removes the bridge and
     * destroys the WebView, in that order. Any exception is logged and the view stays marked
     * released.
     */
    public void release() {
        if (released) return;
        released = true;

        try {
            stopLoading();
            onPause();
            // Replaces the loaded page so its scripts and media no longer run while the view is
            // torn down.
            loadUrl("about:blank");

            // The view is removed from its parent before destroy so the hierarchy holds no
            // destroyed view; the cast expects the parent, when there is one, to be a ViewGroup.
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) parent.removeView(this);

            removeJavascriptInterface("Plotline");
            destroy();
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            // Release is scheduled only for a view that is neither preloaded nor already released.
            if (preloaded) return;
            if (released) return;

            // released after the detach pass: removing this view from its parent during it breaks the parent's detach
            new Handler(Looper.getMainLooper()).post(this::release);
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    /**
     * Takes boxed Booleans, into which the bridge's primitive booleans autobox; with no listener
     * set, the action is dropped.
     */
    public void dispatchAction(String stepUuid, String clickType, String value, String customId, String targetElementId, Boolean willCloseModal, Boolean willNavigate) {
        if (actionListener != null) {
            actionListener.onAction(stepUuid, clickType, value, customId, targetElementId, willCloseModal, willNavigate);
        }
    }

    public class JsBridge {
        public Context context;
        public WebActionListener listener;

        public JsBridge(Context context, WebActionListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @JavascriptInterface
        public void onClick(String clickType, String value, String customId, String targetElementId, boolean willCloseModal, boolean willNavigate) {
            try {
                if (listener != null) {
                    listener.onAction(PlotlineFlowController.getCurrentStepId(), clickType, value, customId, targetElementId, willCloseModal, willNavigate);
                }
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }
    }

    public interface WebActionListener {
        void onAction(String stepUuid, String clickType, String value, String customId, String targetElementId, boolean willCloseModal, boolean willNavigate);
    }

    // Web Chrome Client to support HTML5 video view
    public class FullScreenChromeClient extends WebChromeClient {
        public View customView;
        public CustomViewCallback customViewCallback;
        /**
         * The activity's orientation request and system UI flags, captured when full screen starts
         * and written back by onHideCustomView.
         */
        public int savedOrientation = 0;
        public int savedUiVisibility = 0;
        public AlertDialog dialog;

        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // A show request while a custom view is already up hides the current view and
                // returns without showing the new one.
                if (customView != null) {
                    onHideCustomView();
                    return;
                }

                customView = view;
                savedUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                savedOrientation = activity.getRequestedOrientation();
                customViewCallback = callback;

                // A non-cancelable dialog ignores back presses and outside taps, so in this code
                // the dialog is closed only by onHideCustomView.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenDialogStyle);
                builder.setCancelable(false);
                dialog = builder.create();
                ((FrameLayout) dialog.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                dialog.show();

                // Applied to the dialog's root view after show, hiding the status and navigation
                // bars while the video plays.
                dialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                // Lets the user rotate freely during playback; the saved orientation is restored
                // on hide.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }

        @Override
        public void onHideCustomView() {
            try {
                // The saved UI flags and orientation are restored even when no dialog is open.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                activity.setRequestedOrientation(savedOrientation);
                // Tells WebView that the full-screen view is gone, so the page leaves full-screen
                // mode.
                customViewCallback.onCustomViewHidden();
                customView = null;
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A new ARGB_8888 bitmap starts with every pixel zero, so this 10x10 poster is fully
            // transparent before a video plays.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }
}

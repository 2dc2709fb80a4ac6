/*
 * Provides the on-screen lookups: finding a view by id, tag or visible text, reporting an
 * element's screen position, listing visible identifiable views as JSON, and capturing the
 * activity window as a bitmap. A lazily created singleton holds one ElementHelper, one
 * ScreenshotHelper and a position callback bound to findView. The helpers post their work through
 * a shared main-looper Handler, so they can be called from any thread. They answer their callbacks
 * on the main thread, with null or an empty result when the lookup throws.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.ElementsCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;

public class PlotlineInternal {
    public static PlotlineInternal instance;
    /**
     * Handler on the main looper; view lookups, drawing and the PixelCopy result are all run
     * through it on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ElementHelper elementHelper = new ElementHelper();
    public final ScreenshotHelper screenshotHelper = new ScreenshotHelper();
    /**
     * Method reference, so callers holding the PlotlineViewPositionCallback interface get
     * findView's id, then tag, then label lookup order.
     */
    public final PlotlineViewPositionCallback viewPositionCallback = PlotlineInternal::findView;

    /**
     * synchronized keeps two threads from each creating an instance on first access.
     */
    public static synchronized PlotlineInternal getInstance() {
        if (instance == null) {
            instance = new PlotlineInternal();
        }
        return instance;
    }

    public ElementHelper getElementHelper() {
        return elementHelper;
    }

    public ScreenshotHelper getScreenshotHelper() {
        return screenshotHelper;
    }

    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    // The topmost dialog fragment of the resumed activity that is showing its dialog
    public static DialogFragment getActiveDialogFragment() {
        List<Fragment> fragments = Plotline.getInstance().getCurrentFragments();
        if (fragments == null) {
            return null;
        }
        // Walks from the end of the list so later fragments are checked first; a DialogFragment
        // whose dialog is null or not showing is skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                    return dialogFragment;
                }
            }
        }
        return null;
    }

    /**
     * Tries id, then tag, then text; each later lookup runs only when the earlier ones found
     * nothing, and null or empty arguments are skipped. The search covers only the activity's
     * content view, and returns null when that view is absent.
     */
    public static View findView(Activity activity, String elementId, String elementTag, String elementLabel) {
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return null;
        }
        View found = null;
        if (elementId != null && !elementId.isEmpty()) {
            found = PlotlineUtils.findElementById(activity, root, elementId);
        }
        if (found == null && elementTag != null && !elementTag.isEmpty()) {
            found = root.findViewWithTag(elementTag);
        }
        if (found == null && elementLabel != null && !elementLabel.isEmpty()) {
            ArrayList<View> matches = new ArrayList<>();
            // Matches visible text or content description; when several views match, the first in
            // the list is taken.
            root.findViewsWithText(matches, elementLabel, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!matches.isEmpty()) {
                found = matches.get(0);
            }
        }
        return found;
    }

    public static class ElementHelper {
        // Reports the element's position on the main thread, or null when it is missing or not on screen
        public void getViewPosition(Activity activity, String fragmentId, String elementId,
                                    ClientElementSelector selector, PlotlineViewPositionCompleteListener listener) {
            mainHandler.post(() -> {
                ViewPosition position = null;
                try {
                    View view = PlotlineFlowController.findElementInActivity(activity, fragmentId, elementId, selector);
                    // A view that exists but is hidden, or has no part inside the visible window,
                    // reports null just like a missing one.
                    if (view != null && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                        position = new ViewPosition(view);
                    }
                } catch (Exception e) {
                    // The error is logged and the listener still receives null, so a caller
                    // waiting on it gets an answer.
                    DebugHelper.logException(e);
                }
                listener.onViewReady(position);
            });
        }

        // Collects every visible view that has an identifier, with its bounds on screen
        public void getAllElements(Activity activity, ElementsCallback callback) {
            mainHandler.post(() -> {
                JSONArray elements = new JSONArray();
                try {
                    collectElements(activity.findViewById(android.R.id.content), elements);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                callback.onElements(elements);
            });
        }

        /**
         * Depth-first walk; a view that is not shown returns before recursing, so its whole
         * subtree is skipped. Each entry holds elementId, the screen x and y, and the view's width
         * and height in pixels.
         */
        public void collectElements(View view, JSONArray elements) throws Exception {
            if (view == null || !view.isShown()) {
                return;
            }
            String identifier = PlotlineUtils.getElementIdentifier(view);
            if (identifier != null) {
                int[] location = new int[2];
                // Location is absolute on screen, not relative to the content view.
                view.getLocationOnScreen(location);
                JSONObject element = new JSONObject();
                element.put("elementId", identifier);
                element.put("x", location[0]);
                element.put("y", location[1]);
                element.put("width", view.getWidth());
                element.put("height", view.getHeight());
                elements.put(element);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectElements(group.getChildAt(i), elements);
                }
            }
        }
    }

    public interface ScreenshotCallback {
        void onScreenshot(Bitmap bitmap);
    }

    public static class ScreenshotHelper {
        // Captures the activity window at full size on the main thread; null when it cannot be captured
        public void onScreenshot(Activity activity, ScreenshotCallback callback) {
            mainHandler.post(() -> {
                try {
                    // Uses the decor view's root so the bitmap covers the whole window rather than
                    // only the content view.
                    View root = activity.getWindow().getDecorView().getRootView();
                    // Before the first layout the size is zero, and createBitmap rejects a zero
                    // size, so null is reported instead.
                    if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                        callback.onScreenshot(null);
                        return;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    // From API 26, PixelCopy copies the window surface and answers later on
                    // mainHandler; older versions draw the hierarchy into the bitmap
                    // synchronously.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PixelCopy.request(activity.getWindow(), bitmap, result -> {
                            if (result == PixelCopy.SUCCESS) {
                                callback.onScreenshot(bitmap);
                            } else {
                                // On failure the unused bitmap is recycled before reporting null,
                                // freeing its pixel memory at once.
                                bitmap.recycle();
                                callback.onScreenshot(null);
                            }
                        }, mainHandler);
                    } else {
                        root.draw(new Canvas(bitmap));
                        callback.onScreenshot(bitmap);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    // An exception during capture also answers with null.
                    callback.onScreenshot(null);
                }
            });
        }
    }
}

/*
 * Takes the element list captured from a page and writes the screenshot to a PNG in the cache
 * directory on a new thread. It then uploads the image and registers the page with the stored
 * image path, its size, orientation and elements. The page id and orientation are read on the
 * calling thread before the work starts. The modal dialog is shown again on the UI thread after
 * registering, after a failure, or at once when there is no screenshot.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Network.APIHelper;

/**
 * Receives the elements of the captured page, uploads the page screenshot and registers the page
 * with its elements, then shows the test user's floating button again.
 */
public class ElementsCallback {
    public final Activity activity;
    public final ModalDialog modalDialog;
    public final Bitmap screenshot;

    public ElementsCallback(Activity activity, ModalDialog modalDialog, Bitmap screenshot) {
        this.activity = activity;
        this.modalDialog = modalDialog;
        this.screenshot = screenshot;
    }

    public void onElements(JSONArray elements) {
        if (screenshot == null) {
            DebugHelper.log("Page capture failed: no screenshot");
            showModal();
            return;
        }
        // Reading these before the thread starts ties the page id and orientation to the moment of
        // capture rather than to when the upload finishes.
        final String clientPageId = Plotline.getInstance().getCurrentPage();
        final String pageOrientation = PlotlineUtils.getOrientationName();
        final int pageWidth = screenshot.getWidth();
        final int pageHeight = screenshot.getHeight();
        new Thread(() -> {
            try {
                // The millisecond timestamp in the name keeps successive captures from writing to
                // the same file.
                File imageFile = new File(activity.getCacheDir(), "plotline_page_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(imageFile);
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                APIHelper.uploadPageImage(clientPageId, imageFile.getAbsolutePath(), data -> {
                    // The upload url without its signature query is where the image is stored
                    String imagePath = data.optString("url").split("\\?")[0];
                    APIHelper.registerPage(imagePath, clientPageId, pageHeight, pageWidth, elements, pageOrientation);
                    showModal();
                });
            } catch (Exception e) {
                DebugHelper.logException(e);
                showModal();
            }
        }).start();
    }

    public final void showModal() {
        activity.runOnUiThread(() -> {
            // Skipping a finishing activity avoids showing a dialog on a closing window, and the
            // isShowing check prevents a second show.
            if (!activity.isFinishing() && !modalDialog.isShowing()) {
                modalDialog.show();
            }
        });
    }
}

/*
 * Shows a small floating bar near the bottom of an activity with a capture button, an exit button
 * and a toggle between them. One dialog is kept in a static instance tied to its activity.
 * getInstance replaces it when asked for a different activity, dismissing the old one if it is
 * showing. The toggle flips the static exitMode flag and swaps which button is visible. Exit calls
 * setIsTestUser(false) on Plotline and APIHelper.removePageCaptureUser, then dismisses.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class ModalDialog extends Dialog {
    public static ModalDialog instance;
    /**
     * Static, so it outlives any one dialog. The toggle flips it and the exit button resets it to
     * false.
     */
    public static boolean exitMode = false;

    public final Activity activity;
    public View captureButton;
    public TextView exitButton;
    public TextView toggleButton;

    public ModalDialog(Activity activity) {
        super(activity, R.style.plotline_pip_transparent);
        this.activity = activity;
        setContentView(R.layout.plotline_floating_button);
        // Not cancelable, so the back key and outside touches do not dismiss the bar. Only the
        // exit button does.
        setCancelable(false);

        captureButton = findViewById(R.id.plotlinefloatingbutton_capture);
        exitButton = findViewById(R.id.plotlinefloatingbutton_exit);
        toggleButton = findViewById(R.id.plotlinefloatingbutton_toggle);

        toggleButton.setOnClickListener(v -> {
            exitMode = !exitMode;
            if (exitMode) {
                showExitOption();
            } else {
                showCaptureOption();
            }
        });
        exitButton.setOnClickListener(v -> {
            exitMode = false;
            Plotline.getInstance().setIsTestUser(false);
            APIHelper.removePageCaptureUser();
            dismiss();
        });

        Window window = getWindow();
        if (window != null) {
            // NOT_FOCUSABLE keeps key focus with the activity. NOT_TOUCH_MODAL passes touches
            // outside the bar through to the app underneath.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Cleared so the screen behind the bar is not darkened.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // With bottom gravity, y raises the bar 48 dp above the bottom edge.
            params.y = DimensionUtils.dpToPx(48);
            window.setAttributes(params);
        }
    }

    public static boolean isExitMode() {
        return exitMode;
    }

    public static ModalDialog getInstance(Activity activity) {
        // Activities are compared by identity, so the same activity always gets the same dialog
        // back.
        if (instance == null || instance.activity != activity) {
            if (instance != null && instance.isShowing()) {
                // Dismissing can throw, for example when the old activity's window is gone. The
                // error is logged and the replacement is built anyway.
                try {
                    instance.dismiss();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            instance = new ModalDialog(activity);
        }
        return instance;
    }

    public void showExitOption() {
        captureButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.VISIBLE);
        // While the exit button shows, the toggle offers to go back to capture.
        toggleButton.setText("Back");
    }

    public void showCaptureOption() {
        exitButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        // While the capture button shows, the toggle leads to the exit option.
        toggleButton.setText("Exit");
    }
}

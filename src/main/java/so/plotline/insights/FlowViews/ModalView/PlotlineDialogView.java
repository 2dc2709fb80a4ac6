/*
 * Shows one flow step as a modal dialog. newInstance creates the dialog, stores the step and
 * action listener, applies the step's cancel setting, builds the content view, and places it in
 * the inflated container with the step's background color and corner radius. When the content
 * holds a WebView, its on-screen bounds are recorded after layout, and touches that land inside
 * them are redirected to it. Cancelling the dialog reports the step id to the listener.
 * newInstance returns null when the content cannot be built, so callers must check before showing
 * it.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.R;

public class PlotlineDialogView extends Dialog {

    public PlotlineDialogView(@NonNull Context context) {
        super(context, R.style.plotline_dialog_transparent);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout must become the content here, because attachContent later finds the
        // container by id inside it.
        View view = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(view);
        // The lambda reads the step and actionListener fields when the cancel happens, so it
        // reports the values that newInstance sets after construction.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(step.stepId, null, null, null, null, false, true);
            }
        });
    }

    public static PlotlineDialogView newInstance(Activity activity, FlowStep step, PlotlineFlowController.ActionListener actionListener) {
        DebugHelper.log("[PL_TRACE] PlotlineDialogView.newInstance start stepId=" + FlowStep.getStepId(step));
        PlotlineDialogView dialogView = new PlotlineDialogView(activity);
        dialogView.setStep(step);
        dialogView.setActionListener(actionListener);

        // A cancelBehavior of -1 turns off cancelling by back press or outside touch, so this
        // listener is not reached that way.
        if (step != null && step.cancelBehavior.equals(-1)) {
            dialogView.setCancelable(false);
        }

        View contentView;
        try {
            // Any Throwable from the builder is logged and handled like a null result: newInstance
            // returns null.
            contentView = FlowViewBuilder.buildContentView(activity, step, actionListener);
        } catch (Throwable e) {
            DebugHelper.log("[PL_TRACE] FlowViewBuilder.buildContentView() THREW "
                    + e.getClass().getName() + ": " + e.getMessage() + " (likely R8-stripped class)");
            DebugHelper.logException(e);
            return null;
        }
        if (contentView == null) {
            DebugHelper.log("[PL_TRACE] FlowViewBuilder.buildContentView() returned NULL -> modal cannot be built stepId=" + FlowStep.getStepId(step));
            return null;
        }
        DebugHelper.log("[PL_TRACE] PlotlineDialogView.newInstance built contentView OK stepId=" + FlowStep.getStepId(step));
        dialogView.attachContent(contentView);
        return dialogView;
    }


    public FlowStep step;
    public PlotlineFlowController.ActionListener actionListener;

    // Attach content to the dialog
    public void attachContent(View contentView) {
        LinearLayout layout = findViewById(R.id.ll_dialog_layout);

        if (step != null) {
            if (ColorHelper.isValidColor(step.layout.styles.bgColor)) {
                layout.setBackgroundColor(Color.parseColor(step.layout.styles.bgColor));
            }

            // A non-zero radius replaces the flat background set above with a rounded shape of the
            // same color. Without a valid color, neither background is applied.
            if (step.layout.styles.borderRadius != 0 && ColorHelper.isValidColor(step.layout.styles.bgColor)) {
                float radius = DimensionUtils.dpToPx(step.layout.styles.borderRadius);
                // The eight values are an x and a y radius for each of the four corners, so every
                // corner rounds equally.
                float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
                RoundRectShape shape = new RoundRectShape(radii, null, null);
                ShapeDrawable drawable = new ShapeDrawable(shape);
                drawable.getPaint().setColor(Color.parseColor(step.layout.styles.bgColor));
                layout.setBackground(drawable);
            }
            layout.addView(contentView);
            webView = findWebView(contentView);
            // Record the WebView's on-screen bounds so touches inside it can be forwarded to it
            if (webView != null) {
                // Posting defers the measurement until after layout, when the WebView's position
                // and size are known.
                webView.post(() -> {
                    try {
                        int[] loc = new int[2];
                        webView.getLocationOnScreen(loc);
                        webViewBounds = new RectF(loc[0], loc[1], loc[0] + webView.getWidth(), loc[1] + webView.getHeight());
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            }
        } else {
            // Without a step there is nothing to style, so the dialog closes itself.
            dismissSafely();
        }
    }

    public WebView webView;
    public RectF webViewBounds;

    /**
     * Searches depth-first in child order. It returns the view itself if it is a WebView,
     * otherwise the first WebView found, or null when there is none.
     */
    public static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                WebView found = findWebView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public void setStep(FlowStep step) {
        this.step = step;
    }

    public void setActionListener(PlotlineFlowController.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // If the bounds have not been recorded yet, this check throws. The exception is logged
            // and the event takes the normal dispatch path below.
            if (webView != null && webViewBounds.contains(ev.getRawX(), ev.getRawY())) {
                // Raw coordinates are screen-based, and subtracting the recorded origin makes them
                // WebView-local. Example: a WebView at (40, 300) and a touch at (100, 350) gives
                // (60, 50). The event is changed in place and is not passed to the dialog
                // afterwards.
                ev.setLocation(ev.getRawX() - webViewBounds.left, ev.getRawY() - webViewBounds.top);
                return webView.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Wraps dismiss so that any exception it throws is logged instead of propagating to the
     * caller.
     */
    public void dismissSafely() {
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

}

/*
 * Places a Material badge on an anchor view for a flow step. The constructor builds the drawable
 * from the step layout: an all-digit value becomes its number, the colors are optional, alignX and
 * alignY choose the corner, and the offsets are in dp. showView attaches the badge and dismiss
 * detaches it, with an attached flag answering isViewShowing. Actions are forwarded to the flow's
 * action listener when one is set.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.OptIn;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.badge.ExperimentalBadgeUtils;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.R;

// Holds a Material badge (a count when the layout value is a number, otherwise a dot) on the anchor view
@OptIn(markerClass = ExperimentalBadgeUtils.class)
public class Holder implements PlotlineFlowController.PlotlineView {
    public final View anchorView;
    public final FlowStep flowStep;
    public final ActionListener actionListener;
    public final BadgeDrawable badge;
    public boolean attached = false;

    public Holder(Activity activity, View anchorView, FlowStep flowStep, ActionListener actionListener) {
        if (anchorView == null) {
            // A missing anchor fails at construction, so no badge without a view reaches the
            // controller.
            throw new IllegalArgumentException("Badge anchor view not found");
        }
        this.anchorView = anchorView;
        this.flowStep = flowStep;
        this.actionListener = actionListener;

        StepLayout layout = flowStep.layout;
        // The badge takes its default styling from the plotline_modal theme wrapped around the
        // activity.
        badge = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));
        // Example: " 12 " trims to "12" and shows 12; "9+" or "new" fail the match, so no number
        // is set.
        if (layout.value.trim().matches("\\d+")) {
            badge.setNumber(Integer.parseInt(layout.value.trim()));
        }
        // Colors that fail ColorHelper's check are skipped, which keeps the theme's defaults and
        // keeps invalid text away from parseColor.
        if (ColorHelper.isValidColor(layout.styles.bgColor)) {
            badge.setBackgroundColor(Color.parseColor(layout.styles.bgColor));
        }
        if (ColorHelper.isValidColor(layout.styles.fontColor)) {
            badge.setBadgeTextColor(Color.parseColor(layout.styles.fontColor));
        }
        // Example: alignX START with alignY BOTTOM gives BOTTOM_START; any other values, including
        // null, fall to END and TOP, so the default corner is TOP_END.
        boolean start = "START".equals(layout.alignX);
        boolean bottom = "BOTTOM".equals(layout.alignY);
        badge.setBadgeGravity(bottom ? (start ? BadgeDrawable.BOTTOM_START : BadgeDrawable.BOTTOM_END)
                : (start ? BadgeDrawable.TOP_START : BadgeDrawable.TOP_END));
        // The layout gives offsets in dp, and they are converted to pixels here.
        badge.setHorizontalOffset(DimensionUtils.dpToPx(layout.offsetX));
        badge.setVerticalOffset(DimensionUtils.dpToPx(layout.offsetY));
    }

    @Override
    public void showView() {
        BadgeUtils.attachBadgeDrawable(badge, anchorView);
        // The flag is set only after attaching, so isViewShowing stays false if attaching throws.
        attached = true;
    }

    @Override
    public void dismiss() {
        try {
            BadgeUtils.detachBadgeDrawable(badge, anchorView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // The flag is cleared even when detaching fails, so the controller treats the badge as
        // gone.
        attached = false;
    }

    @Override
    public boolean isViewShowing() {
        return attached;
    }

    @Override
    public void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                         Boolean endRender, Boolean dismissData) {
        if (actionListener != null) {
            actionListener.onAction(stepId, actionValue, action, targetValue, platform, endRender, dismissData);
        }
    }
}

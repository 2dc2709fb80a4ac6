/*
 * Takes the measured position of a flow step's target element, builds the matching on-screen step
 * view, and reports that view to a ViewReadyListener along with the step's audio player and
 * haptics. If the position is missing, or the margin filter hides the element, the backdrop is
 * removed and null is reported. The offset element rect also decides the rest: it is stored as the
 * controller's last anchor, truncated into a coachmark cutout, or passed to the tooltip builder.
 * The step type picks the view: a coachmark over the window's decor view, a badge Holder wrapped
 * around the client's own view, or a TooltipView for tooltip, banner and spotlight steps. If
 * building a view throws, null is reported instead.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.BadgeView.Holder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkBuilder;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.HapticsListener;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.FlowViews.TooltipViews.TooltipView;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.PlotlineFlowController.PlotlineView;
import so.plotline.insights.PlotlineFlowController.StepListener;
import so.plotline.insights.PlotlineFlowController.ViewReadyListener;

/**
 * Each instance serves one flow step, and every field is set once in the constructor.
 */
public class ElementViewReadyListener implements PlotlineViewPositionCompleteListener {
    /**
     * Receives the built view, or null on each bail path; audioPlayer and haptics are handed to it
     * unchanged with every call.
     */
    public final ViewReadyListener viewReadyListener;
    public final HapticsListener haptics;
    public final StepAudioPlayer audioPlayer;
    public final FlowStep flowStep;
    public final Activity hostActivity;
    /**
     * May be null; it is only used to end the step when the margin filter hides the element.
     */
    public final StepListener stepListener;
    /**
     * Passed into each built view's builder or wrapper.
     */
    public final ActionListener actionListener;

    public ElementViewReadyListener(FlowStep flowStep, ViewReadyListener viewReadyListener, StepAudioPlayer audioPlayer, HapticsListener haptics, Activity activity, StepListener stepListener, ActionListener actionListener) {
        this.flowStep = flowStep;
        this.viewReadyListener = viewReadyListener;
        this.audioPlayer = audioPlayer;
        this.haptics = haptics;
        this.hostActivity = activity;
        this.stepListener = stepListener;
        this.actionListener = actionListener;
    }

    /**
     * Called with the element's measured position, or null when the element was not found. Each
     * bail path and each built view ends in exactly one viewReadyListener.onViewReady call;
     * unhandled step types are only logged.
     */
    @Override
    public void onViewReady(ViewPosition viewPosition) {
        // Read once, so every log line and debug event below carries the same flow id.
        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
        // Null position: unlike the margin-filter path, onStepEnd is not called here; the debug
        // event and the analytics event both record stepId and flowId.
        if (viewPosition == null) {
            DebugHelper.log("[PL_TRACE] element-type BAIL: viewPosition NULL (element not visible) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
            Map<String, String> debugParams = MapBuilder.of(
                    "stepId", FlowStep.getStepId(flowStep),
                    "flowId", flowId
            );
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, debugParams);
            DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE, new LinkedHashMap<>(MapBuilder.of(
                    "stepId", FlowStep.getStepId(flowStep),
                    "flowId", flowId
            )));
            // The backdrop is cleared before null is reported, so none is left behind when no step
            // view follows.
            PlotlineFlowController.removeBackdrop();
            viewReadyListener.onViewReady(null, audioPlayer, haptics);
            return;
        }
        //this is for elements view position
        final RectF elementDimension = viewPosition.getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);

        // Anchor rect used for the margin check and for centering the view
        final RectF anchorRect = viewPosition.getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
        // Both rects come from getRect with the step's layout offsets, so the margin filter is
        // tested against the offset rect and not the raw element bounds.
        if (!DimensionUtils.isWithinMargins(hostActivity, anchorRect, flowStep.marginFilter)) {
            DebugHelper.log("[PL_TRACE] element-type BAIL: element hidden by margin filter stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
            // Here the step is ended before the listener hears null, so step-end handling runs
            // first; stepListener may be null.
            if (stepListener != null) {
                stepListener.onStepEnd(flowStep.stepId);
            }
            PlotlineFlowController.removeBackdrop();
            viewReadyListener.onViewReady(null, audioPlayer, haptics);
            Map<String, String> debugParams = MapBuilder.of(
                    "stepId", FlowStep.getStepId(flowStep),
                    "flowId", flowId
            );
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER, debugParams);
            return;
        }

        // If either rect is null, control goes to the else branch at the end, which reports null
        // and sends PL_E_NULL_ANCHOR_RECTS.
        if (elementDimension != null && anchorRect != null) {
            // Remember where the anchor is
            PlotlineFlowController.getInstance().lastAnchorRect = anchorRect;

            // Because the removal is posted with a 50 ms delay, it runs after this method returns,
            // so the backdrop is still present while the step view below is built and handed on.
            if (flowStep.hasBackdrop && PlotlineFlowController.backdropView != null) {
                // Remove the backdrop shortly afterwards
                PlotlineFlowController.mainHandler.postDelayed(() -> PlotlineFlowController.removeBackdrop(), 50);
            }

            DebugHelper.log("[PL_TRACE] element-type building view stepType=" + flowStep.stepType + " stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
            // String switch on the step type: labels must match exactly, case included, so any
            // other value reaches default.
            switch (flowStep.stepType) {
                case "COACHMARK":
                    DebugHelper.log("[PL_TRACE] COACHMARK constructing view stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    CoachmarkBuilder coachmarkBuilder;
                    ViewGroup decorView;
                    ViewGroup.LayoutParams params;
                    CoachmarkView coachmarkView;
                    try {
                        // The float rect is truncated to ints for the coachmark, e.g. left 10.7
                        // becomes 10; the radius is half the anchor width run through pxToDp and
                        // cast to int, so a 200 px wide anchor gives pxToDp(100).
                        coachmarkBuilder = CoachmarkBuilder.forRect(new Rect((int) elementDimension.left, (int) elementDimension.top, (int) elementDimension.right, (int) elementDimension.bottom), "", "")
                                .setRadius((int) DimensionUtils.pxToDp((anchorRect.right - anchorRect.left) / 2))
                                .setStep(flowStep, hostActivity)
                                .setActionListener(actionListener);
                        Window window = hostActivity.getWindow();
                        decorView = (ViewGroup) window.getDecorView();
                        // Full-window params are handed to CoachmarkPlotlineView below together
                        // with decorView.
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        // The content container is found on the decor view by the platform id
                        // android.R.id.content and passed to the coachmark alongside it.
                        ViewGroup contentContainer = decorView.findViewById(android.R.id.content);
                        coachmarkView = new CoachmarkView(hostActivity, decorView, contentContainer, coachmarkBuilder, new CoachmarkListener(this));
                    } catch (Throwable t) {
                        DebugHelper.log("[PL_TRACE] COACHMARK view construction THREW " + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                        DebugHelper.logException(t);
                        // Throwable is caught, so errors as well as exceptions during building
                        // become a null report and end the method; the backdrop is not removed on
                        // this path.
                        viewReadyListener.onViewReady(null, audioPlayer, haptics);
                        return;
                    }
                    DebugHelper.log("[PL_TRACE] COACHMARK view built OK, calling onReady stepId=" + FlowStep.getStepId(flowStep));
                    // Created outside the try, so a failure in this constructor or in the listener
                    // call is not caught here.
                    PlotlineView plotlineView = new CoachmarkPlotlineView(this, decorView, coachmarkView, params);
                    viewReadyListener.onViewReady(plotlineView, audioPlayer, haptics);
                    break;
                case "BADGE":

                    DebugHelper.log("[PL_TRACE] BADGE case stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId + " legacyMaterial=" + Plotline.getInstance().getShouldUseLegacyMaterial());
                    // With legacy material no badge view is built
                    if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        // The badge wraps the client's own view, fetched through the registered
                        // position callback by client id, tag and label, together with the step
                        // and action listener.
                        try {
                            View childView = PlotlineInternal.getInstance().getViewPositionCallback().getView(hostActivity, flowStep.clientElementId, flowStep.elementTag, flowStep.elementLabel);
                            Holder holderView = new Holder(hostActivity, childView, flowStep, actionListener);
                            DebugHelper.log("[PL_TRACE] BADGE view built OK, calling onReady stepId=" + FlowStep.getStepId(flowStep));
                            viewReadyListener.onViewReady(holderView, audioPlayer, haptics);
                        } catch (Throwable t) {
                            DebugHelper.log("[PL_TRACE] BADGE view construction THREW " + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                            DebugHelper.logException(t);
                            viewReadyListener.onViewReady(null, audioPlayer, haptics);
                        }
                    } else {
                        DebugHelper.log("[PL_TRACE] BADGE BAIL: legacy material enabled, no view constructed stepId=" + FlowStep.getStepId(flowStep));
                        // With legacy material the listener gets null, so no badge is shown for
                        // this step.
                        viewReadyListener.onViewReady(null, audioPlayer, haptics);
                    }
                    break;
                case "TOOLTIP":
                case "BANNER":
                // All three step types share one TooltipView builder, which is given both the
                // element rect and the anchor rect.
                case "SPOTLIGHT":
                    TooltipView tooltipView;
                    try {
                        tooltipView = new TooltipView.Builder(hostActivity)
                                .setStep(flowStep)
                                .setElementRect(elementDimension)
                                .setAnchorRect(anchorRect)
                                .setActionListener(actionListener)
                                .build();
                    } catch (Throwable t) {
                        DebugHelper.log("[PL_TRACE] " + flowStep.stepType + " view construction THREW " + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                        DebugHelper.logException(t);
                        viewReadyListener.onViewReady(null, audioPlayer, haptics);
                        // break instead of return: the failure is already reported, and nothing
                        // follows the switch, so the method ends.
                        break;
                    }

                    // Attach the anchor view for tooltips without a backdrop
                    if (flowStep.attachAnchorView && !flowStep.hasBackdrop) {
                        // The client view is fetched through the position callback; if it returns
                        // null the tooltip is still reported, just without an anchor view.
                        PlotlineViewPositionCallback plotlineViewPositionCallback = PlotlineInternal.getInstance().getViewPositionCallback();
                        View childView = plotlineViewPositionCallback.getView(hostActivity, flowStep.clientElementId, flowStep.elementTag, flowStep.elementLabel);
                        if (childView != null) {
                            tooltipView.setAnchorView(childView);
                        }
                    }
                    DebugHelper.log("[PL_TRACE] " + flowStep.stepType + " tooltip view built OK, calling onReady stepId=" + FlowStep.getStepId(flowStep));
                    viewReadyListener.onViewReady(tooltipView, audioPlayer, haptics);
                    break;
                // Any other stepType is only logged; neither a view nor null reaches
                // viewReadyListener.
                default:
                    DebugHelper.log("[PL_TRACE] element-type UNHANDLED stepType=" + flowStep.stepType + " stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    break;
            }
        } else {
            // Order here is remove backdrop, report null, then send the debug event.
            DebugHelper.log("[PL_TRACE] element-type BAIL: null anchor rects stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
            PlotlineFlowController.removeBackdrop();
            viewReadyListener.onViewReady(null, audioPlayer, haptics);
            Map<String, String> debugParams = MapBuilder.of(
                    "stepId", FlowStep.getStepId(flowStep),
                    "flowId", flowId
            );
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, debugParams);
        }
    }
}

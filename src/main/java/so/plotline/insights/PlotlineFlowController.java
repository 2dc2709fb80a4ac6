/*
 * Coordinates showing one campaign step at a time on an Android activity, and a tester overlay for
 * capturing screens. showFlow claims a single-campaign slot (studyShown), then loads the step's
 * resources on a background task that reports to FlowStartCallback. createViewListener builds one
 * ActionListener, audio player and haptics helper for a step, marks the step current, and either
 * resolves an anchor element first or goes straight to showPageTypeFlows. showPageTypeFlows wraps
 * the built view in a PlotlineView and hands it to the caller's ViewReadyListener. User actions
 * come back through that ActionListener, which dismisses the current view, runs the action's
 * effect, frees the slot and records the click. Per-step state lives on the singleton, and a
 * backdrop is tracked in static fields with a three-second auto-hide timer.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.BottomSheetViews.PlotlineBottomSheetView;
import so.plotline.insights.FlowViews.ModalView.PlotlineDialogView;
import so.plotline.insights.FlowViews.HapticsListener;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlinePictureInPictureView;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.StepAudioPlayer;
import so.plotline.insights.FlowViews.StepDialog;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ListenerRegistry;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.RevealManager;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticConfig;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Modal.ModalLoader;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.AsyncStepTask;
import so.plotline.insights.Tasks.TaskRunner;

public class PlotlineFlowController {
    /**
     * Lazily created by getInstance on first call; the static helpers reach the per-step state
     * (current step, view, pending task) through it rather than through a passed reference.
     */
    public static PlotlineFlowController instance;
    /**
     * Bound to the main looper, so the delayed backdrop removal posted by showBackdrop runs on the
     * UI thread, where removeView has to happen.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The backdrop view and its parent are set together by showBackdrop and cleared together by
     * removeBackdrop or clearBackdrop; removal is only attempted when both are non-null.
     */
    public static View backdropView;
    public static ViewGroup backdropParent;
    /**
     * Pending auto-hide task, kept so that a newer backdrop or an early removal can cancel it with
     * removeCallbacks before it fires.
     */
    public static Runnable hideRunnable = null;
    /**
     * Read by the action listener, which dismisses it when an accepted action has endRender true.
     */
    public PlotlineView currentView = null;
    /**
     * Cancelled, if set, by the action listener on every accepted action, before the view is
     * dismissed.
     */
    public AsyncStepTask pendingTask = null;
    /**
     * Set by createViewListener; getCurrentStepId reads its stepId so the action listener can
     * ignore actions from a step that is no longer current.
     */
    public FlowStep currentFlowStep = null;
    /**
     * Reset to null by showFlow each time a new step starts.
     */
    public RectF lastAnchorRect = null;
    public float touchOffsetX = 0;
    public float touchOffsetY = 0;
    /**
     * Loader dialog set by setModalLoader and released by dismissModalLoader.
     */
    public ModalLoader plotlineLoader = null;
    /**
     * Also serves as a flag: while it is still null, attachFocusListener shows the floating button
     * immediately instead of waiting for a focus change.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener onWindowFocusListener;
    
    /**
     * Show backdrop with auto-hide after 3 seconds
     */
    public static void showBackdrop(View backdrop, ViewGroup parent) {
        // Cancel any existing hide timer
        clearBackdrop();
        
        // The earlier clearBackdrop call cancelled the previous timer and dropped the previous
        // references without detaching that view; from here only the new backdrop is tracked for
        // removal.
        backdropView = backdrop;
        backdropParent = parent;

        // Auto-hide after 3 seconds
        hideRunnable = () -> removeBackdrop();
        // 3000 ms. If removeBackdrop runs first it cancels this post, so the removal happens at
        // most once per backdrop.
        mainHandler.postDelayed(hideRunnable, 3000);
    }
    
    /**
     * Remove backdrop
     */
    public static void removeBackdrop() {
        // Cancelling first keeps a queued auto-hide from running after a manual removal; when
        // called from the timer itself this just drops its own reference.
        if (hideRunnable != null) {
            mainHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        
        if (backdropView != null && backdropParent != null) {
            // A failure to detach is logged, and the references are still cleared below either
            // way.
            try {
                backdropParent.removeView(backdropView);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        // Cleared unconditionally, so a second call finds nothing and does nothing.
        backdropView = null;
        backdropParent = null;
    }
    
    /**
     * Clear without removing the backdrop view from its parent
     */
    public static void clearBackdrop() {
        // Same timer cancellation as removeBackdrop, but the view stays attached to its parent;
        // showBackdrop calls this before tracking a new backdrop.
        if (hideRunnable != null) {
            mainHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        backdropView = null;
        backdropParent = null;
    }

    public static PlotlineFlowController getInstance() {
        // Created on the first call and reused afterwards; no method in this class resets it.
        if (instance == null) {
            instance = new PlotlineFlowController();
        }
        return instance;
    }

    public static String getCurrentStepId() {
        // Returns "" rather than null when no step is current or the step has no id, so the action
        // listener can compare an incoming stepId against it with equals directly.
        String stepId = "";
        String currentFlowStepId = PlotlineFlowController.getInstance().currentFlowStep != null ? PlotlineFlowController.getInstance().currentFlowStep.stepId :null;
        if (currentFlowStepId != null) {
            stepId = currentFlowStepId;
        }
        return stepId;
    }

    /**
     * Strips the "a:" prefix from the given value.
     *
     * @param value The value that may contain the "a:" prefix
     * @return The value with the "a:" prefix removed (if present), or "" for null
     */
    public static String stripLegacyPrefix(String value) {
        // Null maps to "" so the result can go straight onto a TextView. Example: "a:Checkout"
        // becomes "Checkout"; "Checkout" and "ab:x" come back unchanged, since only the exact
        // two-character prefix is stripped.
        if (value == null) return "";
        if (value.startsWith("a:")) {
            return value.substring(2);
        }
        return value;
    }

    public static void enableTestUserIfCaptured(String distinctId) {
        try {
            // The capture-users JSON maps distinct ids to flags; only a present entry whose value
            // is true turns on test mode for this device.
            JSONObject pageCaptureUsers = Plotline.getInstance().getPageCaptureUsers();
            if (pageCaptureUsers != null
                    && pageCaptureUsers.has(distinctId)
                    && (boolean) pageCaptureUsers.get(distinctId)) {
                Plotline.getInstance().setIsTestUser(true);
                // Enables the tester overlay on the currently resumed activity straight away.
                attachFocusListener(Plotline.getInstance().getResumedActivity());
            }
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Receives the built view with its audio and haptics helpers; the failure paths in this class
     * pass a null view, some of them with null helpers as well.
     */
    public interface ViewReadyListener {
        void onViewReady(PlotlineView view, StepAudioPlayer audioPlayer, HapticsListener hapticsListener);
    }

    /**
     * Common wrapper over each kind of step view, so a caller can show, dismiss and query any of
     * them the same way and forward actions to the step's ActionListener.
     */
    public interface PlotlineView {
        void showView();
        void dismiss();
        boolean isViewShowing();
        void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                      Boolean endRender, Boolean dismissData);
    }

    /**
     * Callback for a step's call-to-action; endRender and dismissData may be null and are then
     * treated as true and false.
     */
    public interface ActionListener {
        void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                      Boolean endRender, Boolean dismissData);
    }

    /**
     * Rebuilds the tester controls on each call: the modal comes from ModalDialog.getInstance, is
     * shown if hidden, and is switched to the exit or capture option.
     */
    public static void showPlotlineFloatingButton(Activity activity) {
        try {
            boolean testUserExitPlotline = ModalDialog.isExitMode();
            final ModalDialog testerModal = ModalDialog.getInstance(activity);
            if (!testerModal.isShowing()) {
                testerModal.show();
            }
            // Exit mode is read before the modal is fetched and decides which single option it
            // offers.
            if (testUserExitPlotline) {
                testerModal.showExitOption();
            } else {
                testerModal.showCaptureOption();
            }
            
            // Set up click listener after the dialog is created
            testerModal.captureButton.setOnClickListener(view -> {
                if (testerModal.isShowing()) {
                    testerModal.dismiss();
                }
                // The task first takes a screenshot, and only in the screenshot callback collects
                // the activity's elements; ElementsCallback gets the activity, the modal and the
                // overlay bitmap, so each stage starts only after the previous one has delivered.
                // The second argument is 1.
                TaskRunner.execute(new AsyncStepTask(() -> PlotlineInternal.getInstance().getScreenshotHelper()
                        .onScreenshot(activity, plotlineOverlayBitmap -> PlotlineInternal.getInstance()
                                .getElementHelper().getAllElements(activity,
                                        new ElementsCallback(activity, testerModal, plotlineOverlayBitmap))), 1));
            });

            // Set up dynamic screen name display
            final TextView screenNameView = testerModal.findViewById(R.id.plotlinefloatingbutton_screen_name);
            // Seeds the label with the current page; the listener below keeps it in step with
            // later page changes, both passed through stripLegacyPrefix.
            screenNameView.setText(stripLegacyPrefix(Plotline.getInstance().getCurrentPage()));

            Plotline.getInstance().setCurrentPageListener(currentPage -> {
                screenNameView.setText(stripLegacyPrefix(currentPage));
            });

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does nothing unless test mode is on. The first call (listener still null) shows the floating
     * button at once; on API 18 and up it then installs a focus listener on the content view that
     * re-shows the button on each window focus change while test mode is on.
     */
    public static void attachFocusListener(Activity activity) {
        if (Plotline.getInstance().getIsTestUser()) {
            ListenerRegistry.getInstance().reset();
            if (onWindowFocusListener == null) {
                showPlotlineFloatingButton(activity);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The field is overwritten with a fresh listener on every call, which from then on
                // also skips the immediate show above.
                onWindowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (Plotline.getInstance().getIsTestUser()) {
                            showFloatingButton(activity);
                        }
                    }
                };
                // android.R.id.content is the activity's content frame; the listener hangs on its
                // tree observer, so it follows that window's focus.
                View contentView = activity.findViewById(android.R.id.content);
                contentView.getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusListener);
            }

        }
    }

    /**
     * Thin alias used by the focus listener; it rebuilds the tester controls through
     * showPlotlineFloatingButton.
     */
    public static void showFloatingButton(Activity activity) {
        showPlotlineFloatingButton(activity);
    }

    /**
     * Finds the on-screen view for a step's anchor element, or returns null. fragmentId must be
     * non-null, since equals is called on it, and "" means no fragment scoping.
     */
    public static View findElementInActivity(Activity activity, String fragmentId, String elementId,
                                             ClientElementSelector clientElementSelector) {
        DebugHelper.log("Finding Element Id: " + elementId + "with FragmentId: " + fragmentId + "in function getElementInActivity");
        View clientContentRootView = null;
        View elementView = null;
        Boolean inDialogFragment = false;
        if (activity != null) {
            // Fragment scoping is used only for native apps with a named fragment; other
            // frameworks, or an empty fragment id, go to the whole-content search in the else
            // branch.
            if (!fragmentId.equals("") && Plotline.getInstance().getFramework().equals("NATIVE")) {
                try {
                    for (Fragment f : PlotlineUtils.getVisibleFragments()) {
                        // A NavHostFragment is swapped for its primary navigation child, so a
                        // fragmentId naming the destination fragment matches; naming
                        // "NavHostFragment" itself keeps the host.
                        if (f instanceof NavHostFragment && !fragmentId.equals("NavHostFragment")) {
                            f = ((NavHostFragment) f).getChildFragmentManager().getPrimaryNavigationFragment();
                        }
                        if (f != null) {
                            // Matching is by simple class name, so several visible fragments of
                            // the same class are tried in list order until one contains the
                            // element.
                            if (f.getClass().getSimpleName().equals(fragmentId)) {
                                if (f.isVisible()) {
                                    if (f.getView() != null) {
                                        clientContentRootView = f.getView();
                                        elementView = PlotlineUtils.findElementBySelectorOrId(activity, clientContentRootView,
                                                elementId, clientElementSelector);
                                        if (elementView != null) {
                                            DebugHelper.log("Found element in fragment: " + fragmentId);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Visible fragments take priority; the active dialog fragment is searched only
                    // when none of them held the element, and a lookup there is flagged so the
                    // overlap check below is skipped.
                    if (elementView == null) {
                        DialogFragment dialogFragment = PlotlineInternal.getActiveDialogFragment();
                        if (dialogFragment != null) {
                            if (dialogFragment.getClass().getSimpleName().equals(fragmentId)) {
                                clientContentRootView = dialogFragment.getView();
                                elementView = PlotlineUtils.findElementBySelectorOrId(activity, clientContentRootView,
                                        elementId, clientElementSelector);
                                inDialogFragment = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                DialogFragment dialogFragment = PlotlineInternal.getActiveDialogFragment();
                // The whole content frame is searched when fragment exclusion is disabled, when no
                // dialog fragment with content is active, or when the step has a valid selector;
                // otherwise, with such a dialog showing, the result stays null.
                if (Plotline.getInstance().getShouldDisableFragmentExclusion() ||
                        ((!PlotlineUtils.hasNonEmptyContent(dialogFragment)) || ClientElementSelector.isValid(clientElementSelector))) {
                    clientContentRootView = activity.findViewById(android.R.id.content);
                    elementView = PlotlineUtils.findElementBySelectorOrId(activity, clientContentRootView,
                            elementId, clientElementSelector);
                }
            }

            // An element found outside a dialog fragment is dropped when overlap detection is on
            // and isFragmentOverlapping reports it against the fragment rects captured at this
            // moment.
            if (elementView != null && inDialogFragment == false &&
                    Plotline.getInstance().getShouldDetectOverlappingFragments() &&
                    PlotlineUtils.isFragmentOverlapping(elementView, fragmentId, PlotlineUtils.captureFragmentRects())) {
              return null;
            }
        }
        return elementView;
    }

    /**
     * Wires one step to its view: builds the audio player, haptics and ActionListener shared by
     * every view kind, marks the step current, then chooses how to build the view. Each failure
     * path shown here calls the ViewReadyListener with a null view.
     */
    public static void createViewListener(Activity activity, FlowStep flowStep, StepListener stepListener, ViewReadyListener plotlineViewListenerReady) {
        final StepAudioPlayer plotlineAudioPlayer = new StepAudioPlayer(activity, flowStep);
        final HapticsListener plotlineHapticsListener = new HapticsListener(activity, flowStep);
        ActionListener plotlineActionListener = new ActionListener() {
            @Override
            public void onAction(String stepId, String actionValue, String action, String targetValue, String platform,
                                 Boolean endRender, Boolean dismissData) {
                // Example: a tap that passes (null, null) is handled as endRender=true,
                // dismissData=false, so the view closes, audio and haptics stop, and the flags
                // recorded below are those values.
                endRender = endRender == null ? true : endRender;
                dismissData = dismissData == null ? false : dismissData;

                String currentFlowStepId = PlotlineFlowController.getCurrentStepId();
                // Actions for a step that is no longer current are ignored, unless the step is
                // persistent, in which case they are handled even after another step became
                // current.
                if (!stepId.equals(currentFlowStepId) && !flowStep.persistent) {
                    return;
                }

                // Any queued task is cancelled on every accepted action, including one that keeps
                // the view on screen.
                if (PlotlineFlowController.getInstance().pendingTask != null) {
                    PlotlineFlowController.getInstance().pendingTask.cancel(true);
                }

                // The view is closed only when endRender holds; dismissData alone keeps it on
                // screen but still stops audio and haptics below.
                if (PlotlineFlowController.getInstance().currentView != null && endRender) {
                    try {
                        PlotlineFlowController.getInstance().currentView.dismiss();
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }

                }

                if ((dismissData || endRender) && plotlineAudioPlayer.isPlaying) {
                    plotlineAudioPlayer.stop();
                }

                if (dismissData || endRender) {
                    plotlineHapticsListener.cancel();
                }

                // Captured before the effects run and used by saveFlowAction at the end.
                String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                String flowStepId = flowStep.stepId;
                String journeyId = Plotline.getInstance().getFlowStore().journeyId;
                // Only the REWARD effect fills this, with its raw target JSON.
                String actionProperties = null;
                // The *Temp copies hold the effective action; they differ from the arguments only
                // when a dismissal without an action falls back to the step's dismissAction.
                String targetValueTemp = targetValue;
                String platformTemp = platform;
                String actionTemp = action;
                Boolean endRenderTemp = endRender;
                Boolean dismissDataTemp = dismissData;
                // Example: a close that sends action=null, dismissData=true takes effect, target,
                // platform and flags from flowStep.dismissAction, with requireDismiss defaulting
                // to true and isDismissed to false. The click record below is still keyed on the
                // original null action, so none is saved for it.
                if (action == null && dismissData){
                    actionValue = flowStep.dismissAction.action;
                    actionTemp = flowStep.dismissAction.effect;
                    targetValueTemp = flowStep.dismissAction.target;
                    platformTemp = flowStep.dismissAction.platform;
                    endRenderTemp = flowStep.dismissAction.requireDismiss != null ? flowStep.dismissAction.requireDismiss : true;
                    dismissDataTemp = flowStep.dismissAction.isDismissed != null ? flowStep.dismissAction.isDismissed : false;
                }
                if (actionTemp != null) {
                    DebugHelper.log("[PL_TRACE] onAction effect=" + actionTemp + " stepId=" + flowStep.stepId + " stepType=" + flowStep.stepType);
                    // Dispatches on the effective action; a value that matches no case runs no
                    // effect and goes straight to the shared bookkeeping after the switch.
                    switch (actionTemp) {
                        // Ends the step first, then falls into REDIRECT to open the target.
                        case "REDIRECTANDEND":
                            DebugHelper.log("[PL_TRACE] onAction REDIRECTANDEND stepId=" + flowStep.stepId);
                            if (stepListener != null) {
                                stepListener.onStepEnd(flowStep.stepId);
                            }
                            // falls through to the redirect
                        case "REDIRECT":
                            DebugHelper.log("[PL_TRACE] onAction REDIRECT target=" + targetValueTemp + " platform=" + platformTemp + " stepId=" + flowStep.stepId);
                            // Only ANDROID-platform targets are opened; a registered redirect-URL
                            // listener takes the URL in place of the default intent.
                            if (targetValueTemp != null && platformTemp.equals("ANDROID")) {
                                try {
                                    if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                        Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(targetValueTemp);
                                    } else {
                                        // Without a listener the URL is opened with ACTION_VIEW so
                                        // the system picks the handler; a failure to start it is
                                        // logged by the catch below.
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(targetValueTemp));
                                        activity.startActivity(i);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REWARD":
                            DebugHelper.log("[PL_TRACE] onAction REWARD target=" + targetValueTemp + " platform=" + platformTemp + " stepId=" + flowStep.stepId);
                            if (targetValueTemp != null && platformTemp.equals("ANDROID")) {
                                // The reveal runs before the target is parsed, so it happens even
                                // when the JSON is invalid; rewardId is then read with optString,
                                // which gives "" when the key is absent.
                                RevealManager.getInstance().reveal(flowStep.rewardConfig);
                                try {
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    flowStep.rewardId = targetJson.optString("rewardId");
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                                // The raw target is passed on as the action properties of the
                                // saved click.
                                actionProperties = targetValueTemp;
                            }
                            break;
                        case "COPY_TEXT":
                            DebugHelper.log("[PL_TRACE] onAction COPY_TEXT target=" + targetValueTemp + " stepId=" + flowStep.stepId);
                            if (targetValueTemp != null) {
                                try {
                                    // Expects copyText and copyToast keys. A missing copyText
                                    // aborts before anything is copied; a missing copyToast throws
                                    // after the clip is set, so the text is copied without a
                                    // toast.
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", targetJson.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(activity, targetJson.getString("copyToast"),
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "TRACK_EVENT":
                            DebugHelper.log("[PL_TRACE] onAction TRACK_EVENT target=" + targetValueTemp + " stepId=" + flowStep.stepId);
                            if (targetValueTemp != null) {
                                try {
                                    // eventName is required and its absence aborts the track;
                                    // properties is optional and defaults to an empty object.
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    String event = targetJson.getString("eventName");
                                    JSONObject properties = new JSONObject();
                                    if (targetJson.has("properties")) {
                                        properties = targetJson.getJSONObject("properties");
                                    }
                                    Plotline.track(event, properties);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        // Same pattern as REDIRECTANDEND: ends the step, then falls into CALLBACK.
                        case "CALLBACKANDEND":
                            DebugHelper.log("[PL_TRACE] onAction CALLBACKANDEND stepId=" + flowStep.stepId);
                            if (stepListener != null) {
                                stepListener.onStepEnd(flowStep.stepId);
                            }
                            // falls through to the callback
                        case "CALLBACK":
                            DebugHelper.log("[PL_TRACE] onAction CALLBACK target=" + targetValueTemp + " platform=" + platformTemp + " stepId=" + flowStep.stepId);
                            if (targetValueTemp != null && platformTemp.equals("ANDROID")) {
                                try {
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    // Flattens the target JSON into string pairs for the app's
                                    // redirect listener; with no listener registered this effect
                                    // does nothing. Android's getString turns non-string values
                                    // into their string form.
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> data = new HashMap<>();
                                        Iterator<String> keys = targetJson.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = targetJson.getString(key);
                                            data.put(key, value);
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(data);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "IDENTIFY_USER":
                            DebugHelper.log("[PL_TRACE] onAction IDENTIFY_USER target=" + targetValueTemp + " stepId=" + flowStep.stepId);
                            if (targetValueTemp != null) {
                                try {
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    // The parsed target object is passed to identify as is.
                                    Plotline.identify(targetJson);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "SKIP":
                            DebugHelper.log("[PL_TRACE] onAction SKIP target=" + targetValueTemp + " stepId=" + flowStep.stepId);
                            // A null or empty target means no skip destination, so the listener is
                            // not told.
                            if (targetValueTemp != null && !targetValueTemp.equals("")) {
                                if (stepListener != null) {
                                    stepListener.onStepSkip(flowStep.stepId, targetValueTemp);
                                }
                            }
                            break;
                        case "END":
                            DebugHelper.log("[PL_TRACE] onAction END stepId=" + flowStep.stepId);
                            if (stepListener != null) {
                                stepListener.onStepEnd(flowStep.stepId);
                            }
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            DebugHelper.log("[PL_TRACE] onAction REQUEST_PUSH_PERMISSION stepId=" + flowStep.stepId);
                            // The target is only checked for null here; its content is not read.
                            if (targetValueTemp != null) {
                                try {
                                    PlotlinePush.requestPushPermission(activity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REDIRECT_TO_SETTINGS":
                            DebugHelper.log("[PL_TRACE] onAction REDIRECT_TO_SETTINGS stepId=" + flowStep.stepId);
                            if (targetValueTemp != null) {
                                try {
                                    PlotlinePush.redirectToSettings(activity);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "LAUNCH_CAMPAIGN":
                            DebugHelper.log("[PL_TRACE] onAction LAUNCH_CAMPAIGN target=" + targetValueTemp + " stepId=" + flowStep.stepId);
                            // Launches another flow by id, passing userRewardId as a property when
                            // given. An empty flowId, or a flow the store does not have, launches
                            // nothing.
                            if (targetValueTemp != null) {
                                try {
                                    JSONObject targetJson = new JSONObject(targetValueTemp);
                                    String launchFlowId = targetJson.getString("flowId");
                                    String userRewardId = null;
                                    if (targetJson.has("userRewardId")) {
                                        userRewardId = targetJson.getString("userRewardId");
                                    }
                                    if (!launchFlowId.isEmpty()) {
                                        FlowModel launchFlowModel = Plotline.getInstance().getFlowStore().getFlow(launchFlowId);
                                        JSONObject properties = new JSONObject();
                                        if (userRewardId != null) {
                                            properties.put("userRewardId", userRewardId);
                                        }
                                        if (launchFlowModel != null) {
                                            // Launched on the currently resumed activity rather
                                            // than on the activity this listener was created with.
                                            Track.triggerCampaign(Arrays.asList(launchFlowModel), null, null, properties, Plotline.getInstance().getResumedActivity(), true);
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "DISMISS_REWARDS_PAGE_POP":
                            DebugHelper.log("[PL_TRACE] onAction DISMISS_REWARDS_PAGE_POP stepId=" + flowStep.stepId);
                            // Returns right after closing the page, skipping the studyShown reset
                            // and the saved click below.
                            FlowActivity.dismissActivity();
                            return;
                        case "HAPTIC":
                            DebugHelper.log("[PL_TRACE] onAction HAPTIC stepId=" + flowStep.stepId);
                            try {
                                // The haptic is performed by a fresh HapticsListener built from
                                // the target config, and the early return skips the studyShown
                                // reset and click recording.
                                JSONObject hapticConfig = new JSONObject(targetValueTemp);
                                HapticConfig config = new HapticConfig(hapticConfig);
                                HapticsListener listener = new HapticsListener(activity, config);
                                listener.perform();
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                            return;
                    }
                }

                // Frees the single-campaign slot that showFlow claims, so a later showFlow can
                // proceed; persistent steps never clear it here.
                if (!flowStep.persistent && (endRenderTemp || dismissDataTemp)) {
                    Plotline.getInstance().setStudyShown(false);
                }

                // Keyed on the original action argument, not the effective one. The completion
                // flag is true only for END, REDIRECTANDEND and CALLBACKANDEND.
                if (action != null) {
                    APIHelper.saveFlowAction(flowId, flowStepId, flowStep, journeyId, "click", actionValue,
                            action.equals("END") || action.equals("REDIRECTANDEND") ||
                                    action.equals("CALLBACKANDEND"),
                            actionProperties, flowStep.rewardConfig, flowStep.rewardId, action, targetValueTemp, null);
                    // move on to the flow's next step, if one is queued
                    if (!flowStep.persistent && endRenderTemp) {
                        // Runs only after the click is saved, and only when the effective
                        // endRender holds.
                        Plotline.getInstance().getFlowStore().handleTrigger(activity, null, false);
                    }
                }
            }
        };

        // Set before the view is built, so the stepId check in onAction already matches this step
        // once its view exists.
        PlotlineFlowController.getInstance().currentFlowStep = flowStep;

        DebugHelper.log("[PL_TRACE] getPlotlineViewListener ENTER stepId=" + flowStep.stepId + " stepType=" + flowStep.stepType + " isElementType=" + FlowStep.TYPES_ELEMENT.contains(flowStep.stepType));
        // Element-type steps anchor to a view and take this path only when the current page is one
        // of their trigger events; ElementViewReadyListener then builds the view against the
        // resolved position.
        if (FlowStep.TYPES_ELEMENT.contains(flowStep.stepType)
                && flowStep.triggerEvents != null
                && flowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
            DebugHelper.log("[PL_TRACE] element-type path: resolving view position for stepId=" + flowStep.stepId + " stepType=" + flowStep.stepType);
            PlotlineInternal.getInstance().getElementHelper().getViewPosition(activity,
                    flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector,
                    new ElementViewReadyListener(flowStep, plotlineViewListenerReady, plotlineAudioPlayer, plotlineHapticsListener, activity, stepListener, plotlineActionListener));

        } else if (flowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(flowStep.clientElementSelector)) {
            DebugHelper.log("[PL_TRACE] page-type path (no criteria element) -> showPageTypeFlows stepType=" + flowStep.stepType + " stepId=" + flowStep.stepId);
            
            // Page-type step with neither an element id nor a valid selector is shown directly.
            // clientElementId must be non-null for the check above, since isEmpty is called on it.
            showPageTypeFlows(flowStep, activity, plotlineActionListener, plotlineViewListenerReady,
                    plotlineAudioPlayer, plotlineHapticsListener);
            
        } else {
            DebugHelper.log("[PL_TRACE] page-type path WITH criteria element: resolving position stepType=" + flowStep.stepType + " stepId=" + flowStep.stepId);
            // Page-type step with a criteria element: the element must be found and within the
            // margins before the page view is built, but the view itself is not positioned against
            // it.
            PlotlineInternal.getInstance().getElementHelper().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId,
                    flowStep.clientElementSelector,
                    new PlotlineViewPositionCompleteListener() {
                        @Override
                        public void onViewReady(ViewPosition criteriaElementPosition) {
                            String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                            // Element not found: the backdrop is removed, the caller is told there
                            // is no view, and the miss is reported to both debug events and
                            // analytics.
                            if (criteriaElementPosition == null) {
                                DebugHelper.log("[PL_TRACE] page-type criteria BAIL: criteriaElementPosition NULL stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                                // Dismiss backdrop if active
                                removeBackdrop();

                                plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE,
                                        MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                                "flowId",  flowId)
                                );
                                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_ELEMENT_NOT_VISIBLE,
                                        new LinkedHashMap<>(MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                                "flowId",  flowId)));
                                return;
                            }

                            // Element bounds shifted by the step's layout offsets.
                            final RectF criteriaElementRect = criteriaElementPosition
                                    .getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);
                            final RectF topElementRect = criteriaElementPosition
                                    .getRect(flowStep.layout.offsetX, flowStep.layout.offsetY);

                            // An element outside the step's margin filter also ends the step
                            // through the StepListener, unlike the not-found case, before the view
                            // is reported missing.
                            if (!DimensionUtils.isWithinMargins(activity, criteriaElementRect, flowStep.marginFilter)) {
                                DebugHelper.log("[PL_TRACE] page-type criteria BAIL: criteria element hidden by margin filter stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                                if (stepListener != null) {
                                    stepListener.onStepEnd(flowStep.stepId);
                                }
                                removeBackdrop();

                                plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,
                                        MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                                "flowId",  flowId)
                                );
                                return;
                            }

                            // With both rects present the page view is built through the same path
                            // as a step with no criteria element.
                            if (topElementRect != null && criteriaElementRect != null) {
                                DebugHelper.log("[PL_TRACE] page-type criteria element OK -> showPageTypeFlows stepType=" + flowStep.stepType + " stepId=" + FlowStep.getStepId(flowStep));
                                showPageTypeFlows(flowStep, activity, plotlineActionListener, plotlineViewListenerReady,
                                        plotlineAudioPlayer, plotlineHapticsListener);
                            } else {
                                // Null rects take the same bail-out as a missing element, reported
                                // as PL_E_NULL_ANCHOR_RECTS and without the analytics event.
                                DebugHelper.log("[PL_TRACE] page-type criteria BAIL: null anchor rects stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                                // Dismiss backdrop if active
                                removeBackdrop();

                                plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS,
                                        MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                                "flowId",  flowId)
                                );
                            }
                        }
                    });
        }
    }

    /**
     * Builds the page view for the step type and passes it to the ViewReadyListener wrapped as a
     * PlotlineView; nothing is shown until the caller calls showView. A factory that throws yields
     * onViewReady(null, audio, haptics); one that returns null yields onViewReady(null, null,
     * null) plus a debug event.
     */
    public static void showPageTypeFlows(FlowStep flowStep, Activity activity, ActionListener actionListener, ViewReadyListener plotlineViewListenerReady,
                                       StepAudioPlayer plotlineAudioPlayer, HapticsListener plotlineHapticsListener) {
        // Dismiss any backdrop before showing content
        removeBackdrop();

        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
        DebugHelper.log("[PL_TRACE] showPageTypeFlows stepType=" + flowStep.stepType + " flowId=" + flowId);

        // FULLPAGECONTENT and FULLPAGEMODAL share the full-page dialog.
        switch (flowStep.stepType) {
            case "FULLPAGECONTENT":
            case "FULLPAGEMODAL":
                FullPageDialogView dialog;
                try {
                    // Throwable rather than Exception is caught, so errors such as a class failing
                    // to load also end in the null-view callback instead of propagating.
                    dialog = FullPageDialogView.newInstance(activity, flowStep, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] " + flowStep.stepType + " FullPageDialog.newInstance() THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                    return;
                }
                if (dialog == null) {
                    DebugHelper.log("[PL_TRACE] " + flowStep.stepType + " fullPageView is NULL (view could not be built) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    plotlineViewListenerReady.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL,
                            MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                    "flowId",  flowId)
                    );
                    return;
                }
                DebugHelper.log("[PL_TRACE] " + flowStep.stepType + " fullPageView built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);

                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        dialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isViewShowing() {
                        return dialog != null && dialog.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue,
                                         String platform, Boolean endRender, Boolean dismissData) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            case "ACTIVITY":
                Intent intent;
                try {
                    // FlowActivity receives the step and listener through static setters, set here
                    // before showView starts it; a later ACTIVITY step overwrites them.
                    intent = new Intent(activity, FlowActivity.class);
                    FlowActivity.setFlowStepAndActionListener(flowStep, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] ACTIVITY FlowActivity Intent construction THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                    return;
                }
                DebugHelper.log("[PL_TRACE] ACTIVITY FlowActivity intent built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);

                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        // Starting the activity also frees the single-campaign slot at once, so
                        // showFlow accepts another step while this activity is open.
                        activity.startActivity(intent);
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        // Dismiss and isShowing go through FlowActivity's static methods rather
                        // than through a held reference.
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public boolean isViewShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue,
                                         String platform, Boolean endRender, Boolean dismissData) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            case "PIPVIDEO":
                PlotlinePictureInPictureView pictureInPictureView;
                try {
                    pictureInPictureView = PlotlinePictureInPictureView.newInstance(activity,
                            actionListener, flowStep);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] PIP_VIDEO PlotlinePictureInPictureView.newInstance() THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                    return;
                }
                if (pictureInPictureView == null) {
                    DebugHelper.log("[PL_TRACE] PIP_VIDEO view is NULL (view could not be built) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    plotlineViewListenerReady.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL,
                            MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                    "flowId",  flowId)
                    );
                    return;
                }
                DebugHelper.log("[PL_TRACE] PIP_VIDEO view built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);

                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        pictureInPictureView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pictureInPictureView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isViewShowing() {
                        return pictureInPictureView != null && pictureInPictureView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue,
                                         String platform, Boolean endRender, Boolean dismissData) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            case "MODAL":
                // Starts as null because a throwing factory is only logged here; it then reaches
                // the null check below and, unlike the other types, also sends the factory-null
                // debug event.
                PlotlineDialogView plotlineDialogView = null;
                try {
                    plotlineDialogView = PlotlineDialogView.newInstance(activity, flowStep, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] MODAL PlotlineDialogView.newInstance() THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                }
                if (plotlineDialogView == null) {
                    DebugHelper.log("[PL_TRACE] MODAL dialogView is NULL (view could not be built) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    plotlineViewListenerReady.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL,
                            MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                    "flowId",  flowId)
                    );
                    return;
                }
                DebugHelper.log("[PL_TRACE] MODAL dialogView built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId
                        + " class=" + plotlineDialogView.getClass().getName());

                final PlotlineDialogView finalPlotlineDialogView = plotlineDialogView;
                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        // Unlike the other wrappers, showing the modal is guarded, so a failure in
                        // show is logged instead of reaching the caller.
                        try {
                            DebugHelper.log("[PL_TRACE] MODAL dialogView.show() calling for stepId=" + FlowStep.getStepId(flowStep));
                            finalPlotlineDialogView.show();
                            DebugHelper.log("[PL_TRACE] MODAL dialogView.show() returned OK for stepId=" + FlowStep.getStepId(flowStep));
                        } catch (Throwable t) {
                            DebugHelper.log("[PL_TRACE] MODAL dialogView.show() THREW "
                                    + t.getClass().getName() + ": " + t.getMessage()
                                    + " (likely R8-stripped class)");
                            DebugHelper.logException(t);
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            finalPlotlineDialogView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isViewShowing() {
                        return finalPlotlineDialogView != null && finalPlotlineDialogView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue,
                                         String platform, Boolean endRender, Boolean dismissData) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            case "BOTTOMSHEET":
                PlotlineBottomSheetView sheet;
                try {
                    sheet = PlotlineBottomSheetView.newInstance(activity, flowStep, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] BOTTOMSHEET PlotlineBottomSheetView.newInstance() THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                    return;
                }
                if (sheet == null) {
                    DebugHelper.log("[PL_TRACE] BOTTOMSHEET sheetView is NULL (view could not be built) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    plotlineViewListenerReady.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL,
                            MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                    "flowId",  flowId)
                    );
                    return;
                }
                DebugHelper.log("[PL_TRACE] BOTTOMSHEET sheetView built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);

                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        sheet.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            sheet.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isViewShowing() {
                        return sheet != null && sheet.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue,
                                         String platform, Boolean endRender, Boolean dismissData) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            case "FLOATER":
                StepDialog floatingButton;
                try {
                    // Floaters are built by StepDialog.create, with the same throw and null
                    // handling as the other types.
                    floatingButton = StepDialog.create(activity, flowStep, actionListener);
                } catch (Throwable t) {
                    DebugHelper.log("[PL_TRACE] FLOATER PlotlineFloater.newInstance() THREW "
                            + t.getClass().getName() + ": " + t.getMessage() + " (likely R8-stripped class)");
                    DebugHelper.logException(t);
                    plotlineViewListenerReady.onViewReady(null, plotlineAudioPlayer, plotlineHapticsListener);
                    return;
                }
                if (floatingButton == null) {
                    DebugHelper.log("[PL_TRACE] FLOATER floatingButton is NULL (view could not be built) stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);
                    plotlineViewListenerReady.onViewReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL,
                            MapBuilder.of("stepId", FlowStep.getStepId(flowStep),
                                    "flowId",  flowId)
                    );
                    return;
                }
                DebugHelper.log("[PL_TRACE] FLOATER floatingButton built OK stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId);

                plotlineViewListenerReady.onViewReady(new PlotlineView() {
                    @Override
                    public void showView() {
                        floatingButton.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            floatingButton.dismiss();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public boolean isViewShowing() {
                        // floatingButton is non-null here, since the null case already returned
                        // above.
                        return floatingButton.isShowing();
                    }


                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue, String platform
                            , Boolean endRender, Boolean dismissData) {
                        if (actionListener!= null) {
                            actionListener.onAction(stepId, actionValue, action, targetValue, platform,
                                    endRender, dismissData);
                        }
                    }
                }, plotlineAudioPlayer, plotlineHapticsListener);
                break;
            // An unrecognised type only logs; the ViewReadyListener is not called.
            default:
                DebugHelper.log("[PL_TRACE] showPageTypeFlows UNHANDLED stepType=" + flowStep.stepType + " stepId=" + FlowStep.getStepId(flowStep) + " flowId=" + flowId + " (no view built, falls through)");
                break;
        }
    }

    /**
     * Shows the given Step unless a campaign is already considered active. The Step's
     * resources are loaded on an AsyncStepTask before it is displayed.
     *
     * @param activity                The Activity on which to initialize the Step. This should generally be the
     *                                current resumed activity.
     * @param stepListener            The StepListener to attach
     */
    public static void showFlow(Activity activity, final FlowStep flowStep, StepListener stepListener) {
        DebugHelper.log("[PL_TRACE] showFlow ENTER stepId=" + flowStep.stepId + " stepType=" + flowStep.stepType + " studyShown=" + Plotline.getInstance().getStudyShown());

        // studyShown works as a one-campaign-at-a-time lock: set here, cleared by onAction when a
        // non-persistent step ends or is dismissed, or when an ACTIVITY step starts. A call in
        // between reports PL_E_ACTIVE_CAMPAIGN_SHOWING and returns.
        if (Plotline.getInstance().getStudyShown()) {
            // Do not show two campaigns on the same screen
            DebugHelper.log("[PL_TRACE] showFlow BAIL: studyShown already true (a campaign is considered active)");
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, null);
            return;
        }

        // Claimed before the asynchronous load starts, so a second call that arrives while
        // resources are loading is also turned away.
        Plotline.getInstance().setStudyShown(true);

        // Cleared so the new step does not see the previous step's anchor rect.
        PlotlineFlowController.getInstance().lastAnchorRect = null;

        // Resource loading runs on a TaskRunner task that gets flowStep.delay as its second
        // argument; FlowStartCallback carries the same activity, step and listener on to the next
        // stage.
        TaskRunner.execute(new AsyncStepTask(() ->
                ResourceLoader.loadStepResources(
                        activity, flowStep, new FlowStartCallback(
                                activity, flowStep, stepListener)),
                flowStep.delay));
    }

    // ==================== Public API ====================

    public interface StepListener {
        /**
         * Called when the Step is displayed.
         *
         * @param flowStepId The ID of the Step
         */
        void onStepShown(String flowStepId);

        /**
         * Called when the Step ends - usually when a call to action is clicked or dismissed.
         *
         * @param flowStepId The ID of the Step
         */
        void onStepEnd(String flowStepId);

        /**
         * Called when a Step uses the skip call to action.
         *
         * @param flowStepId        The ID of the Step
         * @param skipToId          The skip target of the action
         */
        void onStepSkip(String flowStepId, String skipToId);
    }

    /**
     * Replaces any previous loader reference without dismissing it.
     */
    public void setModalLoader(ModalLoader plotlineLoader) {
        this.plotlineLoader = plotlineLoader;
    }

    public void dismissModalLoader() {
        // If dismiss throws, the catch skips the null assignment, so the reference is kept for a
        // later call.
        try {
            if (plotlineLoader != null) {
                plotlineLoader.dismiss();
            }
            plotlineLoader = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public interface StepCompleteListener {
        void onStepComplete(String flowStepId);
    }
}

/*
 * Hosts a server-configured widget inside a vertical LinearLayout. renderView loads the data for
 * elementId on a background task, then shows one of three results: an empty state, a single widget
 * (a flow step or a story group), or several widgets as a horizontally scrolling strip. Step
 * resources are loaded first, and views are then built on the main thread, added with an optional
 * height animation, and sized in dp for widgetListener. The ids on screen are kept so that a
 * refresh timer or a global widget-ready callback reloads only when fresh data differs. A
 * preloaded minimum height and an optional loader hold space while loading.
 */
package so.plotline.insights;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.WidgetLoadTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.Stories.StoriesWidgetView;
import so.plotline.insights.FlowViews.WidgetReloadCallback;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieLoader;
import so.plotline.insights.Helpers.ListenerRegistry;
import so.plotline.insights.Helpers.MapBuilder;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.RenderListener;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.GridSettings;
import so.plotline.insights.Models.RenderConfig;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Models.WidgetData;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * PlotlineWidget is a custom view that can be used to render Plotline widgets.
 */
public class PlotlineWidget extends LinearLayout {
    /**
     * Receives onWidgetReady(widthDp, heightDp). A report of (0, 0) means nothing is shown, and
     * during a height animation it is called once per frame and once more with the final size.
     */
    public PlotlineWidgetListener widgetListener;
    /**
     * Key for loading widget data, for the shared animate, preloaded-height and scale-factor maps,
     * for the group show keys and for the scroll strip tag. When null, renderView tries the
     * resource entry name of this view's id.
     */
    public String elementId = null;
    /**
     * Most recently built content view. loadView, showWidgetWithHeader and loadGroupedView replace
     * it, and reportDimensions re-measures it.
     */
    public View widgetView;
    /**
     * Taken from the loaded widget, or from the first widget of a group. Its animate, animateOnce
     * and animationType fields drive addWithHeightAnimation, and a null value means no entry
     * animation.
     */
    public RenderConfig renderConfig;
    /**
     * The constructors hand it a WeakReference to renderListener so that a render request made
     * elsewhere can reach renderView.
     */
    public ListenerRegistry callbackRegistry = ListenerRegistry.getInstance();
    /**
     * Analytics payload of the last single widget loaded, sent with its show action and with
     * clicks handled by loadView and the story header.
     */
    public JSONObject analyticsData;
    /**
     * Static, so it is shared by every instance for the life of the process. Keys are widgetId +
     * "_" + stepId for steps (widget "w1", step "s2" gives "w1_s2") and the bare elementId for
     * story groups and widget groups, so each "show" action is saved once per key.
     */
    public static final HashSet<String> loggedShowKeys = new HashSet<>();

    /**
     * Created lazily on the main looper only when some refresh is enabled. While it is null,
     * runRefreshLoop does nothing, and onDetachedFromWindow sets it back to null.
     */
    public Handler refreshHandler = null;
    /**
     * The one pending refresh check. runRefreshLoop removes it before posting a new one, so
     * repeated calls do not stack timers.
     */
    public Runnable refreshRunnable = null;

    // Widget, step and story ids on screen, compared to detect widget changes
    public List<String> shownWidgetIds = new ArrayList<>();
    /**
     * For a group, the whole set is compared with the fresh set of step ids; for a single widget,
     * it must equal a one-element set.
     */
    public Set<String> shownStepIds = new HashSet<>();
    /**
     * Story ids of the shown story group, compared with fresh data by checkForWidgetChange.
     */
    public Set<String> storyIds = new HashSet<>();
    /**
     * Payload of the shown single widget, read by the loadView click handler when a click happens,
     * not when the view is built.
     */
    public String loaderPayload;

    /**
     * When set, refreshWidget calls it instead of reload, which leaves the reload to the host.
     */
    public WidgetReloadCallback reloadCallback = null;
    /**
     * Static and concurrent, shared across instances. It records element ids whose height
     * animation has finished, and with animateOnce set, an id found here keeps the animation from
     * playing again, even in a new instance with the same id.
     */
    public static ConcurrentHashMap<String, Boolean> animatedWidgetIds = new ConcurrentHashMap<>();

    /**
     * Lottie loader shown inside the preloaded height. resetPreloadedHeight removes it and sets
     * this field back to null.
     */
    public LottieAnimationView loaderView;

    // Cached height for grouped widget layouts: the smallest widget height
    // times the grouped scale factor.
    public double groupedBaseHeight = 0;
    // Scroll position of the grouped widget strip, kept across reloads.
    public int savedScrollX = 0;

    public interface RenderCallback {
        void onRender();
    }

    /**
     * Kept as a field because the registry is only given a WeakReference to it; a listener with no
     * other strong reference could be collected. A request runs the full render path,
     * renderView(true).
     */
    public RenderListener renderListener = new RenderListener() {
        @Override
        public void requestRender() {
            renderView();
        }
    };

    /**
     * Constructor to create a PlotlineWidget view in XML.
     *
     * @param context The context of the view.
     * @param attrs   The XML attributes of the view.
     */
    public PlotlineWidget(Context context, @Nullable AttributeSet attrs) {
        // The view is inflated from XML with no elementId, so renderView falls back to the
        // resource entry name of the android:id given in the attributes.
        super(context, attrs);

        // The view fills the width and wraps its height. addWithHeightAnimation later reads these
        // params and restores their height after animating.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        // Registration failures are only logged, so construction completes even if the registry or
        // the SDK instance throws.
        try {
            callbackRegistry.register(new WeakReference<RenderListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Constructor to create a PlotlineWidget view programmatically.
     *
     * @param context   The context of the view.
     * @param elementId The element id of the widget.
     */
    public PlotlineWidget(Context context, String elementId) {
        // The view is tagged with the element id before rendering, so the first renderView already
        // has an id to load.
        super(context);
        setTag(elementId);
        this.elementId = elementId;

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            callbackRegistry.register(new WeakReference<RenderListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Constructor to create a PlotlineWidget view programmatically.
     *
     * @param context             The context of the view.
     * @param elementId           The element id of the widget.
     * @param widgetReadyListener The listener to be called when the widget is ready.
     */
    public PlotlineWidget(Context context, String elementId, PlotlineWidgetListener widgetReadyListener) {
        // The listener is set before renderView, so the first size report, whether (0, 0) or a
        // real size, reaches it.
        super(context);
        setTag(elementId);
        this.elementId = elementId;
        this.widgetListener = widgetReadyListener;

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);
        renderView();
        try {
            callbackRegistry.register(new WeakReference<RenderListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Unlike the other constructors, this one does not call renderView, so nothing loads until
     * setElementId supplies an id.
     */
    public PlotlineWidget(Context context) {
        super(context);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plotline_view_layout, this, true);

        try {
            callbackRegistry.register(new WeakReference<RenderListener>(renderListener));
            registerCallback();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Static and independent of any instance: the database is initialized with the given context,
     * then ClearWidgetDataTask runs on TaskRunner with an empty JSONArray. Exceptions are logged,
     * not thrown.
     */
    public static void clearWidgetData(Context context) {
        try {
            Plotline.getInstance().initializeDb(context);
            TaskRunner.execute(new ClearWidgetDataTask(new JSONArray()));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Check whether the entry animation is skipped for this widget: either animation is off
     * for it, or it has already played and should only play once.
     *
     * @return true if the animation should be skipped, false otherwise.
     */
    public final boolean shouldSkipEntryAnimation() {
        // Animation counts as on only when the shared map holds Boolean.TRUE for this id; a
        // missing key or a false or null value turns it off. For example, with the map true,
        // animateOnce true and the id already in animatedWidgetIds, this returns true. Because
        // setPreloadedHeight and resetPreloadedHeight act only when this is true, the preloaded
        // height is used only when no entry animation will run.
        boolean shouldAnimate = Plotline.getInstance().getShouldAnimateMap().containsKey(elementId) && Boolean.TRUE.equals(Plotline.getInstance().getShouldAnimateMap().get(elementId));
        if (!shouldAnimate || ((renderConfig == null || renderConfig.animateOnce) && animatedWidgetIds.containsKey(elementId))) {
            return true;
        }
        return false;
    }

    /**
     * Load the widget with the given data.
     */
    public final void loadWidget(Boolean shouldPreloadHeight, WidgetData widget) {
        // A widget counts as empty when it is null, or when it has no flow step and its story
        // group is disabled; both cases go to the empty state and, with refresh on, keep polling.
        if (widget == null || (widget.flowStep == null && !widget.storyGroup.enabled)) {
            showEmptyState();
            return;
        }
        // On the first render, renderView has already applied the preloaded height with an empty
        // loader URL, so no loader is shown. Only a reload reaches the call below, which passes
        // this widget's loaderUrl and so can show a loader.
        if (!shouldPreloadHeight) {
            // The view is being reloaded; apply the preloaded height again.
            setPreloadedHeight(widget.loaderUrl);
        }

        DebugHelper.log("Loading widget for " + elementId + " with widgetId " + widget.widgetId);
        // These fields are saved before resources load because the click and show handlers, and
        // addWithHeightAnimation, read them later from callbacks.
        analyticsData = widget.analyticsData;
        loaderPayload = widget.payload;
        renderConfig = widget.renderConfig;

        // Types other than DEFAULT and STORIES fall through without building a view or calling the
        // listener.
        switch (widget.type) {
            case "DEFAULT":
                final FlowStep flowStep = widget.flowStep;
                // The ids are recorded before resources load, so a refresh check that runs during
                // loading already compares against this widget.
                shownWidgetIds.add(widget.widgetId);
                if (widget.flowStep != null) {
                    shownStepIds.add(widget.flowStep.stepId);
                }

                ResourceLoader.loadStepResources(this.getContext(), flowStep, new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onResourcesLoaded() {
                        // loadView posts its work to the main thread, while the preloaded height
                        // is reset straight away in this callback.
                        loadView(flowStep, widget.height);
                        resetPreloadedHeight();
                        // With monitored attributes, an AttributeMonitor is registered. Its
                        // callback stores any value that is new or differs from
                        // flowStep.attributeValues and rebuilds the view once if anything changed.
                        // For example, stored {points:"10"} and changed {points:"12"} give an
                        // update and a loadView, while an identical map does nothing.
                        if (flowStep.monitoredAttributes.size() > 0) {
                            // Start monitoring for changed values
                            AttributeMonitor.register(new AttributeMonitor(flowStep.monitoredAttributes, (changedValues) -> {
                                boolean viewLoaded = false;
                                for (String key : changedValues.keySet()) {
                                    String currentValue = flowStep.attributeValues.containsKey(key) ? flowStep.attributeValues.get(key) : null;
                                    if (currentValue == null || !currentValue.equals(changedValues.get(key))) {
                                        viewLoaded = true;
                                        flowStep.attributeValues.put(key, changedValues.get(key));
                                    }
                                }
                                if (viewLoaded) {
                                    loadView(flowStep, widget.height);
                                }
                            }));
                        }

                        // The show action is saved once per widgetId_stepId for the whole process,
                        // so rebuilds and refreshes of the same step do not save it again.
                        if (!loggedShowKeys.contains(widget.widgetId + "_" + flowStep.stepId)) {
                            APIHelper.saveFlowAction(widget.widgetId, flowStep.stepId, flowStep, widget.payload, "show",
                                    "", false, null, null, null, analyticsData);
                            loggedShowKeys.add(widget.widgetId + "_" + flowStep.stepId);
                        }
                    }

                    @Override
                    public void onResourcesFailed(String errorMessage) {
                        DebugHelper.log("Failed to load widget resources: " + errorMessage);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, MapBuilder.of(new String[]{"stepId", flowStep.stepId, "flowId", elementId}));
                        if (flowStep != null) {
                            DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(MapBuilder.of(new String[]{"stepId", flowStep.stepId, "flowId", elementId})));
                        }

                        // Clearing the ids makes the next change check treat unchanged data as
                        // new: shownWidgetIds [] is not [widgetId], so a refresh tick retries the
                        // load.
                        clearPendingState();
                        resetPreloadedHeight();
                        if (widgetListener != null) {
                            // A report of (0, 0) tells the host that nothing is shown.
                            widgetListener.onWidgetReady(0, 0);
                        }
                        // The failure is recorded against this step id through
                        // WidgetLoadTask.markStepFailed.
                        WidgetLoadTask.markStepFailed(flowStep.stepId);
                    }
                });

                // The per-widget autoRefresh and refreshInterval (in milliseconds) schedule
                // intervalFunction on the main-looper handler, which is created here when missing.
                if (widget.autoRefresh) {
                    if (refreshHandler == null) {
                        refreshHandler = new Handler(Looper.getMainLooper());
                    }
                    runRefreshLoop(widget.refreshInterval);
                }
                break;
            case "STORIES":
                // With the legacy material flag set, the story group is not rendered and the
                // listener is not called.
                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    return;
                }
                // The story ids are recorded now so a later checkForWidgetChange can compare sets.
                storyIds = PlotlineUtils.getStoryIds(widget.storyGroup.stories);
                // The header style is wrapped in a synthetic WIDGET FlowStep whose stepId is
                // "PL_STORY_HEADER_" plus elementId, so its resources load through the same step
                // loader. If that load fails, the stories are shown without the header.
                if (widget.storyGroup.settings.headerStyles != null) {
                    final FlowStep headerStep = new FlowStep();
                    headerStep.stepType = "WIDGET";
                    headerStep.layout = widget.storyGroup.settings.headerStyles;
                    headerStep.stepId = "PL_STORY_HEADER_" + elementId;
                    ResourceLoader.loadStepResources(this.getContext(), headerStep, new ResourceLoader.ResourceLoaderListener() {
                        @Override
                        public void onResourcesLoaded() {
                            // The group show action is logged before the view is built, under the
                            // elementId key.
                            logStoryGroupShown();
                            showWidgetWithHeader(widget, headerStep);
                        }

                        @Override
                        public void onResourcesFailed(String errorMessage) {
                            DebugHelper.log("Failed to load widget resources: " + errorMessage);
                            DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, MapBuilder.of(new String[]{"stepId", headerStep.stepId, "flowId", elementId}));
                            if (headerStep != null) {
                                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(MapBuilder.of(new String[]{"stepId", headerStep.stepId, "flowId", elementId})));
                            }
                            logStoryGroupShown();
                            showWidget(widget);
                        }
                    });
                } else {
                    logStoryGroupShown();
                    showWidget(widget);
                }
                break;
        }
    }

    /**
     * Load multiple widgets which will be rendered as a single widget.
     *
     * @param widgets The list of widgets to be rendered.
     */
    public final void loadWidgetGroup(List<WidgetData> widgets) {
        // The first widget's render config governs the whole group. The list must be non-empty,
        // and every entry needs a non-null flowStep because each one is read below; renderView
        // calls this only for lists of two or more.
        renderConfig = widgets.get(0).renderConfig;
        List<FlowStep> flowSteps = new ArrayList<>();
        for (WidgetData widget : widgets) {
            shownWidgetIds.add(widget.widgetId);
            shownStepIds.add(widget.flowStep.stepId);
            flowSteps.add(widget.flowStep);
        }

        // One callback covers the whole list, so a single failing step fails the group and nothing
        // from it is shown.
        ResourceLoader.loadFlowStepsResources(this.getContext(), flowSteps, new ResourceLoader.ResourceLoaderListener() {
            @Override
            public void onResourcesLoaded() {
                // loadGroupedView posts the build to the main thread, and the group show action is
                // logged once per elementId, shared with story groups.
                loadGroupedView(flowSteps, widgets);
                resetPreloadedHeight();
                logWidgetGroupShown();
            }

            @Override
            public void onResourcesFailed(String errorMessage) {
                DebugHelper.log("Failed to load widget resources: " + errorMessage);
                // The whole id set is sent as one string, for example "[s1, s2]", in the stepId
                // slot.
                DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, MapBuilder.of(new String[]{"stepId", shownStepIds.toString(), "flowId", elementId}));
                DebugHelper.trackAnalytics(AnalyticsCode.PL_E_RESOURCE_LOADING_FAILED, new LinkedHashMap<>(MapBuilder.of(new String[]{"stepId", shownStepIds.toString(), "flowId", elementId})));

                clearPendingState();
                resetPreloadedHeight();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        });

        // Groups follow the global dynamic-refresh flag and interval rather than a per-widget
        // autoRefresh.
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    /**
     * Clears the ids, drops the preloaded height and reports (0, 0). With the global refresh flag
     * on, the loop keeps going: an empty result counts as a change, so each tick reloads, reaches
     * this method again and reschedules.
     */
    public final void showEmptyState() {
        DebugHelper.log("No widget configured for " + elementId);
        clearPendingState();
        resetPreloadedHeight();
        if (widgetListener != null) {
            widgetListener.onWidgetReady(0, 0);
        }
        if (Plotline.getInstance().getShouldRefreshDynamicWidgets()) {
            if (refreshHandler == null) {
                refreshHandler = new Handler(Looper.getMainLooper());
            }
            runRefreshLoop(Plotline.getInstance().getDynamicWidgetRefreshIntervalInMilliseconds());
        }
    }

    /**
     * Uses "STORY_GROUP" in the widget id slot and the bare elementId as the logged key, which is
     * shared with logWidgetGroupShown, so whichever runs first for an id is the only one saved.
     */
    public final void logStoryGroupShown() {
        if (!loggedShowKeys.contains(elementId)) {
            APIHelper.saveFlowAction("STORY_GROUP", elementId, null, null, "show",
                    "", false, null, null, null, null);
            loggedShowKeys.add(elementId);
        }
    }

    /**
     * Same as logStoryGroupShown but tagged "WIDGET_GROUP"; it shares the elementId key with story
     * groups.
     */
    public final void logWidgetGroupShown() {
        if (!loggedShowKeys.contains(elementId)) {
            APIHelper.saveFlowAction("WIDGET_GROUP", elementId, null, null, "show",
                    "", false, null, null, null, null);
            loggedShowKeys.add(elementId);
        }
    }

    public final void showWidget(WidgetData widget) {
        showWidgetWithHeader(widget, null);
    }

    public final void showWidgetWithHeader(WidgetData widget, FlowStep header) {
        // Posted to the main looper because this is reached from resource loader callbacks and it
        // builds and attaches views.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            resetPreloadedHeight();
            if (header != null) {
                // The header and the stories are stacked in a vertical container that fills the
                // width and wraps its height.
                LinearLayout layout = new LinearLayout(this.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Button clicks in the header run the same action dispatch as the other content
                // views, then save a click under the header's step id.
                View headerView = FlowViewBuilder.buildContentView(this.getContext(), header, (stepId, buttonText, action, target, platform, isReward, isEnd) -> {
                    String actionProperties = null;
                    if (action != null) {
                        switch (action) {
                            // A reward only passes its target on as actionProperties for the saved
                            // click, and only when the platform is ANDROID; nothing else happens
                            // here.
                            case "REWARD":
                                if (target != null && platform.equals("ANDROID")) {
                                    actionProperties = target;
                                }
                                break;
                            // The target is parsed as a JSON object and passed to
                            // Plotline.identify; a parse error is logged and the click is still
                            // saved below.
                            case "IDENTIFY_USER":
                                if (target != null) {
                                    try {
                                        Plotline.identify(new JSONObject(target));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // Opens the target URI with ACTION_VIEW from the activity found for
                            // this context. A missing activity or an unhandled URI ends in the
                            // logged catch.
                            case "REDIRECT":
                                if (target != null && platform.equals("ANDROID")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(target));
                                        Track.findActivity(this.getContext()).startActivity(intent);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // The target must be JSON with both copyText and copyToast, because
                            // getString throws on a missing key and then nothing is copied. For
                            // example {"copyText":"SAVE10","copyToast":"Copied"} puts SAVE10 on
                            // the clipboard and shows "Copied".
                            case "COPY_TEXT":
                                if (target != null) {
                                    try {
                                        JSONObject data = new JSONObject(target);
                                        Activity activity = Track.findActivity(this.getContext());
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // The target has to be non-null, but its content is not read.
                            case "REQUEST_PUSH_PERMISSION":
                                if (target != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(Track.findActivity(this.getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // eventName is required; properties is optional and defaults to an
                            // empty object, so {"eventName":"opened"} tracks "opened" with no
                            // properties.
                            case "TRACK_EVENT":
                                if (target != null) {
                                    try {
                                        JSONObject data = new JSONObject(target);
                                        String eventName = data.getString("eventName");
                                        JSONObject eventProperties = new JSONObject();
                                        if (data.has("properties")) eventProperties = data.getJSONObject("properties");
                                        Plotline.track(eventName, eventProperties);
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // Runs only on ANDROID and only when a redirect listener is set. Each
                            // JSON value is read with getString, so a number such as 5 arrives as
                            // "5".
                            case "CALLBACK":
                                if (target != null && platform.equals("ANDROID")) {
                                    try {
                                        JSONObject data = new JSONObject(target);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            Iterator<String> it = data.keys();
                                            while (it.hasNext()) {
                                                String key = it.next();
                                                map.put(key, data.getString(key));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                            // Like the push permission case, it needs a non-null target but does
                            // not read it.
                            case "REDIRECT_TO_SETTINGS":
                                if (target != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(Track.findActivity(this.getContext()));
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                }
                                break;
                        }
                    }
                    // Every non-null action is saved as a click, including ones matched by no case
                    // above. The end flag is true only for END and REDIRECTANDEND.
                    if (action != null) {
                        APIHelper.saveFlowAction(widget.widgetId, header.stepId, header, widget.payload, "click", buttonText,
                                action.equals("END") || action.equals("REDIRECTANDEND"), actionProperties, action, target, analyticsData);
                    }
                });
                // A null header view is skipped, and the stories are still added beneath it.
                if (headerView != null) layout.addView(headerView);
                layout.addView(new StoriesWidgetView(this.getContext(), widget));
                widgetView = layout;
            } else {
                widgetView = new StoriesWidgetView(this.getContext(), widget);
            }
            if (widgetView == null) {
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }
            // Removes the loader and any earlier content before the new view goes in.
            this.removeAllViews();
            // The stories view is attached only when the widget id equals this element id;
            // otherwise the ids are cleared and (0, 0) is reported.
            if (widget.widgetId != null && this.elementId != null && widget.widgetId.equals(this.elementId)) {
                boolean isAnimated = addWithHeightAnimation(widgetView, widget.height);

                // The padding array is read as top, right, bottom, left in dp; for example [8, 16,
                // 8, 16] gives 16 dp on the sides.
                int top = DimensionUtils.dpToPx(widget.storyGroup.settings.padding[0]);
                int right = DimensionUtils.dpToPx(widget.storyGroup.settings.padding[1]);
                int bottom = DimensionUtils.dpToPx(widget.storyGroup.settings.padding[2]);
                int left = DimensionUtils.dpToPx(widget.storyGroup.settings.padding[3]);

                widgetView.setPadding(left, top, right, bottom);
                // When animated, addWithHeightAnimation reports sizes itself; otherwise the size
                // is reported once, after the first layout pass.
                if (!isAnimated) {
                    // Rather than calling the listener right away, wait till sizing is available.
                    widgetView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The listener is removed before measuring so the size is
                                    // reported only once.
                                    widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widgetView.getLayoutParams();
                                    // The cast holds because children of this LinearLayout carry
                                    // LinearLayout.LayoutParams, a MarginLayoutParams subclass.
                                    // Margins are added so the host reserves the full footprint.
                                    int width = widgetView.getWidth() + params.leftMargin + params.rightMargin;
                                    int height = widgetView.getHeight() + params.topMargin + params.bottomMargin;
                                    // The int cast truncates: 301 px at density 2 is 150.5 dp,
                                    // which is reported as 150.
                                    int widthInDp = (int) DimensionUtils.pxToDp(width);
                                    int heightInDp = (int) DimensionUtils.pxToDp(height);

                                    DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                                    }
                                }
                            }
                    );
                }
            } else {
                clearPendingState();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        });
    }


    /**
     * Returns true when an animation has started and the child will be added only after it ends,
     * and false when the child was added at once. It animates only with a render config that has
     * animate on, a positive height, and either no earlier run for this element id or animateOnce
     * off.
     */
    public final boolean addWithHeightAnimation(final View child, double height) {
        try {
            boolean playAnimation = (renderConfig != null && renderConfig.animate && (height > 0)) && (!animatedWidgetIds.containsKey(elementId) || !renderConfig.animateOnce);

            if (playAnimation) {
                // Save the current height so we can restore it later
                ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
                // The height before collapsing is kept, WRAP_CONTENT unless changed since
                // construction, and restored once the child is in place.
                final int originalHeight = layoutParams != null ? layoutParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;

                // Convert target height from DP to PX
                final int targetHeight = DimensionUtils.dpToPx((float) height);

                // Set initial height to 0
                ViewGroup.LayoutParams params = this.getLayoutParams();
                if (params != null) {
                    // The view collapses to zero height before the animation starts so it grows
                    // from nothing.
                    params.height = 0;
                    this.setLayoutParams(params);
                }

                // The height steps from 0 to the target over 300 ms.
                ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
                animator.setDuration(300);

                // Each frame sets the height and reports the current size, so the host gets many
                // interim sizes and can grow its container along with this view.
                animator.addUpdateListener(animation -> {
                    int animatedHeight = (int) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = this.getLayoutParams();
                    if (lp != null) {
                        lp.height = animatedHeight;
                        this.setLayoutParams(lp);
                    }

                    if (widgetListener != null) {
                        int width = this.getWidth();
                        int widthInDp = (int) DimensionUtils.pxToDp(width);
                        int heightInDp = (int) DimensionUtils.pxToDp(animatedHeight);

                        DebugHelper.log("Transition Height: " + widthInDp + " " + heightInDp);
                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Recording the id here is what stops later loads from animating when
                        // animateOnce is set.
                        animatedWidgetIds.put(elementId, true);
                        // The child is measured at exactly this view's width with an unbounded
                        // height, giving its natural height before it is attached.
                        int widthSpec = MeasureSpec.makeMeasureSpec(PlotlineWidget.this.getWidth(), MeasureSpec.EXACTLY);
                        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                        child.measure(widthSpec, heightSpec);
                        int finalWidth = child.getMeasuredWidth();
                        int finalHeight = child.getMeasuredHeight();

                        // Account for margins if any
                        ViewGroup.LayoutParams childParams = child.getLayoutParams();
                        if (childParams instanceof MarginLayoutParams) {
                            MarginLayoutParams margins = (MarginLayoutParams) childParams;
                            finalWidth += margins.leftMargin + margins.rightMargin;
                            finalHeight += margins.topMargin + margins.bottomMargin;
                        }

                        int widthInDp = (int) DimensionUtils.pxToDp(finalWidth);
                        int heightInDp = (int) DimensionUtils.pxToDp(finalHeight);

                        DebugHelper.log("Transition Height Final:" + widthInDp + ", " + heightInDp);
                        if (widgetListener != null) {
                            widgetListener.onWidgetReady(widthInDp, heightInDp);
                        }

                        // Attaching and restoring the height are posted to run after the animation
                        // callback. With EXPAND_AND_FADE the child starts invisible and fades in
                        // over 200 ms.
                        post(() -> {
                            if (PlotlineWidget.this.renderConfig.animationType.equals("EXPAND_AND_FADE")) {
                                child.setAlpha(0f);
                            }
                            PlotlineWidget.this.addView(child);
                            if (PlotlineWidget.this.renderConfig.animationType.equals("EXPAND_AND_FADE")) {
                                child.animate().alpha(1f).setDuration(200).start();
                            }
                            ViewGroup.LayoutParams lp = PlotlineWidget.this.getLayoutParams();
                            if (lp != null) {
                                lp.height = originalHeight;
                                PlotlineWidget.this.setLayoutParams(lp);
                            }
                        });
                    }
                });

                animator.start();
                return true;
            } else {
                this.addView(child);
            }
        } catch (Exception e) {
            this.addView(child);
            DebugHelper.logException(e);
        }
        return false;
    }

    /**
     * Build a grid view of the widgets.
     *
     * @param context       The context used to build the views.
     * @param styleSettings The styles of the grid.
     * @param flowSteps     The steps to show, one per cell.
     * @param grid          The grid layout settings.
     * @param widgets       The WidgetData paired with each step (same index)
     * @return the grid view
     */
    public final View buildGridView(Context context, StyleSettings styleSettings, List<FlowStep> flowSteps, GridSettings grid, List<WidgetData> widgets) {
        // The base height is cached in groupedBaseHeight and reused until a detected change resets
        // it to 0. On a fresh pass it is the smallest widget height times the per-element scale
        // factor, 0.85 by default; heights 200, 160 and 180 give 160 × 0.85 = 136 dp. An empty
        // list leaves it at 0.
        double baseHeight = 0;
        if (groupedBaseHeight > 0) {
            baseHeight = groupedBaseHeight;
        } else {
            // First render: take the smallest widget height and apply the grouped scale factor.
            double minIndividual = Double.POSITIVE_INFINITY;
            for (WidgetData wd : widgets) {
                minIndividual = Math.min(minIndividual, wd.height);
            }
            if (minIndividual != Double.POSITIVE_INFINITY) {
                // The per-element scale factor comes from the shared SDK map; a missing entry
                // falls back to the default below.
                Double groupedScaleFactor = Plotline.getInstance().getGroupedWidgetScaleFactors().get(elementId);
                if (groupedScaleFactor == null) groupedScaleFactor = 0.85;
                groupedBaseHeight = minIndividual * groupedScaleFactor;
                baseHeight = groupedBaseHeight;
            }
        }

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Zero columns makes the method return null, and the caller reports (0, 0).
        if (grid.columns == 0) {
            return null;
        }

        int n = flowSteps.size();
        int stepIndex = 0;
        int n_column = grid.columns;
        // Rows are the step count divided by columns, rounded up: 5 steps in 2 columns give 3
        // rows, and the last row holds one cell. loadGroupedView sets columns to the step count,
        // so it gets one row.
        int n_rows = (int) Math.ceil((double) n / (double) n_column);

        for (int i = 0; i < n_rows; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            for (int j = 0; j < n_column; j++) {
                if (stepIndex < n) {
                    final FlowStep flowStep = flowSteps.get(stepIndex);
                    // Steps and widgets are paired by index, so widgets must hold at least as many
                    // entries as flowSteps.
                    final WidgetData widget = widgets.get(stepIndex);

                    // Each cell runs the same action dispatch as single widgets, but uses the
                    // context argument and this cell's widget id, payload and analytics data for
                    // the saved click.
                    View view = FlowViewBuilder.buildContentView(context, flowStep, (stepId, buttonText, action, target, platform, isReward, isEnd) -> {
                        String actionProperties = null;
                        if (action != null) {
                            switch (action) {
                                // As in the other dispatches, a reward only becomes
                                // actionProperties on ANDROID.
                                case "REWARD":
                                    if (target != null && platform.equals("ANDROID")) {
                                        actionProperties = target;
                                    }
                                    break;
                                case "IDENTIFY_USER":
                                    if (target != null) {
                                        try {
                                            Plotline.identify(new JSONObject(target));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REDIRECT":
                                    if (target != null && platform.equals("ANDROID")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(target));
                                            Track.findActivity(context).startActivity(intent);
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                // copyText and copyToast are both required, or the JSON error is
                                // logged and nothing is copied.
                                case "COPY_TEXT":
                                    if (target != null) {
                                        try {
                                            JSONObject data = new JSONObject(target);
                                            Activity activity = Track.findActivity(context);
                                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));
                                            clipboard.setPrimaryClip(clip);
                                            Toast.makeText(activity, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REQUEST_PUSH_PERMISSION":
                                    if (target != null) {
                                        try {
                                            PlotlinePush.requestPushPermission(Track.findActivity(context));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "TRACK_EVENT":
                                    if (target != null) {
                                        try {
                                            JSONObject data = new JSONObject(target);
                                            String eventName = data.getString("eventName");
                                            JSONObject eventProperties = new JSONObject();
                                            if (data.has("properties")) eventProperties = data.getJSONObject("properties");
                                            Plotline.track(eventName, eventProperties);
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                // String coercion by getString applies here too, and the callback
                                // is skipped without a redirect listener.
                                case "CALLBACK":
                                    if (target != null && platform.equals("ANDROID")) {
                                        try {
                                            JSONObject data = new JSONObject(target);
                                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                                HashMap<String, String> map = new HashMap<String, String>();
                                                Iterator<String> it = data.keys();
                                                while (it.hasNext()) {
                                                    String key = it.next();
                                                    map.put(key, data.getString(key));
                                                }
                                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                            }
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                                case "REDIRECT_TO_SETTINGS":
                                    if (target != null) {
                                        try {
                                            PlotlinePush.redirectToSettings(Track.findActivity(context));
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    }
                                    break;
                            }
                        }
                        // The saved click names this cell's step, not the group, and its end flag
                        // is true only for END and REDIRECTANDEND.
                        if (action != null) {
                            APIHelper.saveFlowAction(widget.widgetId, flowStep.stepId, flowStep, widget.payload, "click", buttonText,
                                    action.equals("END") || action.equals("REDIRECTANDEND"), actionProperties, action, target, widget.analyticsData);
                        }
                    });
                    // The index moves on before the null check, and one null cell makes the whole
                    // grid return null; cells built earlier have already logged their show action.
                    stepIndex++;
                    if (view == null) {
                        return null;
                    }

                    // Show actions are saved while the grid is being built, before it is attached,
                    // once per widgetId_stepId.
                    String loggedShowKey = widget.widgetId + "_" + flowStep.stepId;
                    if (!loggedShowKeys.contains(loggedShowKey)) {
                        APIHelper.saveFlowAction(widget.widgetId, flowStep.stepId, flowStep, widget.payload, "show",
                                "", false, null, null, null, widget.analyticsData);
                        loggedShowKeys.add(loggedShowKey);
                    }

                    // Each cell is baseHeight × widthRatio dp wide and baseHeight dp tall, with
                    // weight 1; for example 136 dp × 1.5 gives a 204 dp wide cell.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            DimensionUtils.dpToPx((float) baseHeight * (float) flowStep.widthRatio), DimensionUtils.dpToPx((float) baseHeight), 1);

                    // The view's first child fills its frame layout
                    if (view instanceof ViewGroup
                            && ((ViewGroup) view).getChildCount() > 0) {
                        ((ViewGroup) view).getChildAt(0).setLayoutParams(
                                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }

                    // Margin indices 1 and 3 are the step's right and left margins. Only the first
                    // column keeps its left margin and only the last keeps its right; with 3
                    // columns and 10 dp spacing, the left margins are margin[3], 10, 10 and the
                    // right margins are 0, 0, margin[1].
                    int right = DimensionUtils.dpToPx(flowStep.layout.margin[1]);
                    int left = DimensionUtils.dpToPx(flowStep.layout.margin[3]);
                    if (j != 0) {
                        left = DimensionUtils.dpToPx(grid.columnSpacing);
                    }
                    if (j != n_column - 1) {
                        right = 0;
                    }

                    // Row spacing is added above every row except the first, and the bottom margin
                    // is always 0.
                    int top = 0;
                    if (i != 0) {
                        top = DimensionUtils.dpToPx(grid.rowSpacing);
                    }
                    layoutParams.setMargins(left, top, right, 0);
                    view.setLayoutParams(layoutParams);
                    row.addView(view);
                }
            }
            parent.addView(row);
        }
        // A background is applied only when bgColor is a valid color string; otherwise the grid
        // stays transparent.
        if (ColorHelper.isValidColor(styleSettings.bgColor)) {
            parent.setBackgroundColor(Color.parseColor(styleSettings.bgColor));
        }

        // The grid is sized with a clamped width of 0 and a clamped height of baseHeight.
        FlowViewBuilder.applySize(parent, FlowViewBuilder.clampWidth(context, 0f), FlowViewBuilder.clampHeight(context, (float) baseHeight));

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        // Tagged so the scroll position can be saved and restored.
        scrollView.setTag("PL_SwipeStripScrollView_" + elementId);
        scrollView.setHorizontalScrollBarEnabled(false);
        // The strip is exactly the base height in px and fills the width, and the grid inside
        // scrolls sideways when wider.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx((float) baseHeight)));
        scrollView.addView(parent);

        return scrollView;
    }

    /**
     * The offset is kept only when the content is wider than the strip; otherwise, or on error, 0
     * is stored so restore does nothing. It must run before removeAllViews, because the strip is
     * found by its tag.
     */
    public final void saveScrollPosition() {
        try {
            HorizontalScrollView sv = (HorizontalScrollView) findViewWithTag("PL_SwipeStripScrollView_" + elementId);
            if (sv != null && sv.getChildAt(0) != null && sv.getChildAt(0).getWidth() > sv.getWidth()) {
                savedScrollX = sv.getScrollX();
            } else {
                savedScrollX = 0;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            savedScrollX = 0;
        }
    }

    /**
     * Does nothing when no offset is saved or the strip is not found. The scroll is posted so
     * widths are measured, and the target is clamped to content width minus strip width: saved 900
     * with 1200 px of content in a 400 px strip scrolls to 800 and stores 800.
     */
    public final void restoreScrollPosition() {
        if (savedScrollX <= 0) return;
        final HorizontalScrollView sv = (HorizontalScrollView) findViewWithTag("PL_SwipeStripScrollView_" + elementId);
        if (sv == null) return;
        sv.post(() -> {
            try {
                View container = sv.getChildAt(0);
                if (container != null) {
                    int maxX = Math.max(0, container.getWidth() - sv.getWidth());
                    int target = Math.min(Math.max(savedScrollX, 0), maxX);
                    sv.scrollTo(target, 0);
                    savedScrollX = target;
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Called when a load returns a single widget, so a later group starts from the left.
     */
    public final void resetScrollPosition() {
        savedScrollX = 0;
    }

    /**
     * Set a callback that is used instead of the default reload when the widget refreshes.
     */
    public void setWidgetReloadCallback(WidgetReloadCallback callback) {
        // Stores the host's reload hook for refreshWidget.
        this.reloadCallback = callback;
    }

    /**
     * Re-measures the current content at its present width with an unbounded height, adds its
     * margins and reports the size only when both dp values are positive; errors are logged.
     */
    public void reportDimensions() {
        if (widgetListener != null && widgetView != null) {
            widgetView.post(() -> {
                try {
                    MarginLayoutParams params = (MarginLayoutParams) widgetView.getLayoutParams();
                    int widthSpec = MeasureSpec.makeMeasureSpec(widgetView.getWidth(), MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    widgetView.measure(widthSpec, heightSpec);

                    int width = widgetView.getMeasuredWidth() + params.leftMargin + params.rightMargin;
                    int height = widgetView.getMeasuredHeight() + params.topMargin + params.bottomMargin;

                    int widthInDp = (int) DimensionUtils.pxToDp(width);
                    int heightInDp = (int) DimensionUtils.pxToDp(height);

                    if (widthInDp > 0 && heightInDp > 0) {
                        DebugHelper.log("Plotline Widget re-measure:" + widthInDp + ", " + heightInDp);
                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }

    /**
     * The global callback captures only a WeakReference, so it holds no strong reference to this
     * view. When it fires and fresh data differs, the cached group height is cleared before
     * refreshing.
     */
    public void registerCallback() {
        try {
            WeakReference<PlotlineWidget> weakWidget = new WeakReference<>(this);
            Plotline.getInstance().registerWidgetReadyCallback(() -> {
                PlotlineWidget widget = weakWidget.get();
                if (widget != null) {
                    widget.checkForWidgetChange((didWidgetChange) -> {
                        if (didWidgetChange) {
                            widget.groupedBaseHeight = 0; // reset so next group render recalculates base height from fresh data
                            widget.refreshWidget();
                        }
                    });
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Set the PlotlineWidgetListener for the widget.
     *
     * @param widgetListener The listener to be called when the widget is ready.
     */
    public void setPlotlineWidgetListener(PlotlineWidgetListener widgetListener) {
        // Replaces the size listener; earlier reports are not replayed.
        this.widgetListener = widgetListener;
    }

    /**
     * Set the element id of the widget that will be loaded.
     *
     * @param elementId The element id of the widget.
     */
    public void setElementId(String elementId) {
        // Retags the view and runs the full render path, which clears current views and applies
        // the preloaded height without a loader.
        DebugHelper.log("setElementId called for " + elementId);
        this.elementId = elementId;
        setTag(elementId);
        renderView();
    }

    /**
     * A reload keeps the current content until the load task returns, and views are removed only
     * then.
     */
    public void reload() {
        renderView(false);
    }

    /**
     * Uses the host's reload hook when one is set, otherwise this view's own reload.
     */
    public void refreshWidget() {
        if (reloadCallback != null) {
            reloadCallback.onReload();
        } else {
            reload();
        }
    }

    /**
     * Empties every id and the payload. Afterwards any non-empty data compares as changed, which
     * is how failed and rejected loads get retried by the refresh check.
     */
    public void clearPendingState() {
        try {
            shownWidgetIds.clear();
            shownStepIds.clear();
            storyIds.clear();
            loaderPayload = null;
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * On a change, the cached group height is reset and the widget refreshes without rescheduling
     * here; the reload path schedules again when refresh applies. With no change, the same
     * interval is scheduled again.
     */
    public void intervalFunction(final int refreshIntervalMillis) {
        checkForWidgetChange((didWidgetChange) -> {
            try {
                if (didWidgetChange) {
                    groupedBaseHeight = 0;
                    refreshWidget();
                } else {
                    runRefreshLoop(refreshIntervalMillis);
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * With no handler, for example after detach, nothing is scheduled. The previous runnable is
     * removed first, so only the newest interval stays pending.
     */
    public void runRefreshLoop(final int refreshIntervalMillis) {
        if (refreshHandler == null) {
            return;
        }
        try {
            if (refreshRunnable != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshRunnable = () -> intervalFunction(refreshIntervalMillis);
            refreshHandler.postDelayed(refreshRunnable, refreshIntervalMillis);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops every pending message on this handler, including the refresh check. Nulling it
        // stops runRefreshLoop until a later load creates a new handler.
        super.onDetachedFromWindow();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
    }

    /**
     * Acts only when the entry animation is skipped, because the animation sets the height itself,
     * and only for a positive preloaded height stored for this id. 120 dp at density 2.75 gives a
     * 330 px minimum height.
     */
    public void setPreloadedHeight(String loaderUrl) {
        try {
            if (!shouldSkipEntryAnimation()) return;
            if (!Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) return;
            Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
            if (preloadedHeight == null) return;
            if (preloadedHeight > 0) {
                DebugHelper.log("[Preloaded Height] Setting preloaded height " + preloadedHeight);
                setMinimumHeight(DimensionUtils.dpToPx(preloadedHeight.floatValue()));
            } else {
                return;
            }

            // The loader is added only for a non-empty URL, and renderView passes "", so a loader
            // appears only on reloads through loadWidget.
            if (loaderUrl != null && !loaderUrl.isEmpty()) {
                loaderView = new LottieAnimationView(this.getContext());
                loaderView.setRepeatCount(LottieDrawable.INFINITE);
                LottieLoader.load(getContext(), loaderView, loaderUrl);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(preloadedHeight.floatValue()));
                params.gravity = Gravity.CENTER;
                // The loader fills the width at the preloaded height and is cropped to fit.
                loaderView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loaderView.setLayoutParams(params);
                loaderView.playAnimation();
                addView(loaderView);
            }

            // On Flutter, report the loader's size once it is laid out
            if (loaderView != null && Plotline.getInstance().getFramework().equals("FLUTTER")) {
                loaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The loader may already have been removed by resetPreloadedHeight before
                        // its first layout, so the field is checked again.
                        if (loaderView != null) {
                            loaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) loaderView.getLayoutParams();
                            int width = loaderView.getWidth() + params.leftMargin + params.rightMargin;
                            int height = loaderView.getHeight() + params.topMargin + params.bottomMargin;

                            int widthInDp = (int) DimensionUtils.pxToDp(width);
                            int heightInDp = (int) DimensionUtils.pxToDp(height);

                            DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);
                            if (widgetListener != null) {
                                widgetListener.onWidgetReady(widthInDp, heightInDp);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Mirrors setPreloadedHeight: the minimum height is cleared only under the same skip condition
     * and positive stored height, while any loader is removed either way.
     */
    public void resetPreloadedHeight() {
        try {
            if (!shouldSkipEntryAnimation()) return;
            if (Plotline.getInstance().getPreloadedHeights().containsKey(elementId)) {
                Double preloadedHeight = Plotline.getInstance().getPreloadedHeights().get(elementId);
                if (preloadedHeight != null && preloadedHeight > 0) {
                    DebugHelper.log("[Preloaded Height] Resetting preloaded height " + preloadedHeight);
                    setMinimumHeight(0);
                }
            }
            if (loaderView != null) {
                removeView(loaderView);
                loaderView = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void renderView() {
        renderView(true);
    }

    public void renderView(Boolean shouldPreloadHeight) {
        // Total RAM is recorded again on every render.
        Plotline.getInstance().setTotalRamInMB(this.getContext());

        DebugHelper.log("renderView called for " + elementId);
        // For a view without a matching id resource, getResourceEntryName throws
        // NotFoundException. It is logged, elementId stays null and nothing is loaded below.
        if (elementId == null) {
            try {
                // Attempt to get the widget id from the resource name
                this.elementId = this.getResources().getResourceEntryName(this.getId());
            } catch (Resources.NotFoundException e) {
                DebugHelper.logException(e);
            }
        }

        // Nothing renders until the database is ready or the SDK is initialized; the view keeps
        // its current children until a later render call.
        if (PlotlineUtils.isDbReady() || Plotline.getInstance().getInitialized()) {
            // The full path clears views at once and reserves the preloaded height without a
            // loader.
            if (shouldPreloadHeight) {
                this.removeAllViews();
                // Set the preloaded height right away
                setPreloadedHeight("");
            }
            if (elementId != null) {
                // Test users see a placeholder label with the element id instead of loaded
                // content, and its size is reported after layout.
                if (Plotline.getInstance().getIsTestUser()) {
                    if (!shouldPreloadHeight) {
                        this.removeAllViews();
                    }
                    resetPreloadedHeight();
                    TextView textView = new TextView(this.getContext());
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    textView.setPadding(0, DimensionUtils.dpToPx(20), 0, DimensionUtils.dpToPx(20));
                    textView.setText("Plotline Widget: " + elementId);
                    textView.setGravity(Gravity.CENTER);
                    textView.setBackgroundColor(Color.parseColor("#e8e6f7"));
                    textView.setTextColor(Color.parseColor("#6255ff"));
                    this.addView(textView);
                    // Rather than calling the listener right away, wait till sizing is available.
                    textView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    MarginLayoutParams params = (MarginLayoutParams) textView.getLayoutParams();
                                    int width = textView.getWidth() + params.leftMargin + params.rightMargin;
                                    int height = textView.getHeight() + params.topMargin + params.bottomMargin;
                                    int widthInDp = (int) DimensionUtils.pxToDp(width);
                                    int heightInDp = (int) DimensionUtils.pxToDp(height);

                                    DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                                    }
                                }
                            }
                    );
                } else {
                    // The load task hands back the widget list in the callback. The scroll
                    // position is saved before views are removed, the ids are cleared, and then
                    // the list size picks the empty, single or group path.
                    TaskRunner.execute(new WidgetLoadTask(this.getContext(), elementId,
                            (widgets) -> {
                                // Keep the strip's scroll position across a grouped reload.
                                if (widgets.size() > 1) {
                                    saveScrollPosition();
                                } else {
                                    resetScrollPosition();
                                }
                                // Remove all views if it is a widget refresh
                                if (!shouldPreloadHeight) {
                                    this.removeAllViews();
                                }
                                clearPendingState();
                                if (widgets.isEmpty()) {
                                    showEmptyState();
                                } else if (widgets.size() == 1) {
                                    loadWidget(shouldPreloadHeight, widgets.get(0));
                                } else {
                                    loadWidgetGroup(widgets);
                                }
                            })
                    );
                }
            }
        }
    }

    /**
     * Loads fresh data and reports through the listener whether it differs from what is shown. An
     * empty result counts as a change. For groups, only the step id sets are compared, so order
     * does not matter: shown {a, b} against fresh {b, a} is unchanged, while {a, c} is changed.
     */
    public void checkForWidgetChange(PlotlineWidgetChangeListener listener) {
        TaskRunner.execute(new WidgetLoadTask(this.getContext(), elementId,
                (widgets) -> {
                    if (widgets.isEmpty()) {
                        if (listener != null) {
                            listener.didWidgetChange(true);
                        }
                    } else if (widgets.size() > 1) {
                        Set<String> newStepIds = new HashSet<>();
                        for (WidgetData widget : widgets) {
                            if (widget.flowStep != null) {
                                newStepIds.add(widget.flowStep.stepId);
                            }
                        }
                        if (listener != null) {
                            listener.didWidgetChange(!shownStepIds.equals(newStepIds));
                        }
                    } else {
                        WidgetData widget = widgets.get(0);
                        // Mirrors the empty test in loadWidget, so a widget that would show the
                        // empty state always counts as changed.
                        if (widget == null || (widget.flowStep == null && !widget.storyGroup.enabled)) {
                            if (listener != null) {
                                listener.didWidgetChange(true);
                            }
                            return;
                        }

                        switch (widget.type) {
                            case "DEFAULT":
                                if (listener != null) {
                                    // Both lists must match exactly, so going from a group [w1,
                                    // w2] to the single w1 counts as changed; List.equals compares
                                    // contents across list types.
                                    boolean didWidgetIdChange = !shownWidgetIds.equals(Collections.singletonList(widget.widgetId));
                                    boolean didStepIdChange = widget.flowStep != null && !shownStepIds.equals(Collections.singleton(widget.flowStep.stepId));
                                    listener.didWidgetChange(didWidgetIdChange || didStepIdChange);
                                }
                                break;
                            case "STORIES":
                                // In this case the listener is not called, so intervalFunction
                                // does not schedule another tick. The same holds for types other
                                // than DEFAULT and STORIES.
                                if (Plotline.getInstance().getShouldUseLegacyMaterial()) {
                                    return;
                                }
                                final Set<String> newStoryIds = PlotlineUtils.getStoryIds(widget.storyGroup.stories);
                                // Story ids are compared as sets, and a null listener just skips
                                // the report.
                                if (storyIds.equals(newStoryIds) || listener == null) {
                                    if (listener != null) {
                                        listener.didWidgetChange(false);
                                    }
                                } else {
                                    listener.didWidgetChange(true);
                                }
                                break;
                        }
                    }
                })
        );
    }

    /**
     * Builds one step's content on the main thread. The click handler reads shownWidgetIds,
     * loaderPayload and analyticsData when the click happens, so it reports whatever widget this
     * view shows at that moment.
     */
    public void loadView(FlowStep flowStep, double baseWidgetHeight) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            widgetView = FlowViewBuilder.buildContentView(this.getContext(), flowStep, (stepId, buttonText, action, target, platform, isReward, isEnd) -> {
                String actionProperties = null;
                if (action != null) {
                    switch (action) {
                        case "REWARD":
                            if (target != null && platform.equals("ANDROID")) {
                                actionProperties = target;
                            }
                            break;
                        case "IDENTIFY_USER":
                            if (target != null) {
                                try {
                                    Plotline.identify(new JSONObject(target));
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REDIRECT":
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(target));
                                    Track.findActivity(this.getContext()).startActivity(intent);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "COPY_TEXT":
                            if (target != null) {
                                try {
                                    JSONObject data = new JSONObject(target);
                                    Activity activity = Track.findActivity(this.getContext());
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("Plotline", data.getString("copyText"));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(activity, data.getString("copyToast"), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REQUEST_PUSH_PERMISSION":
                            if (target != null) {
                                try {
                                    PlotlinePush.requestPushPermission(Track.findActivity(this.getContext()));
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "TRACK_EVENT":
                            if (target != null) {
                                try {
                                    JSONObject data = new JSONObject(target);
                                    String eventName = data.getString("eventName");
                                    JSONObject eventProperties = new JSONObject();
                                    if (data.has("properties")) eventProperties = data.getJSONObject("properties");
                                    Plotline.track(eventName, eventProperties);
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "CALLBACK":
                            if (target != null && platform.equals("ANDROID")) {
                                try {
                                    JSONObject data = new JSONObject(target);
                                    if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        Iterator<String> it = data.keys();
                                        while (it.hasNext()) {
                                            String key = it.next();
                                            map.put(key, data.getString(key));
                                        }
                                        Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                                    }
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                        case "REDIRECT_TO_SETTINGS":
                            if (target != null) {
                                try {
                                    PlotlinePush.redirectToSettings(Track.findActivity(this.getContext()));
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            }
                            break;
                    }
                }
                if (action != null) {
                    // The first shown widget id is used, or "" when the ids were cleared after a
                    // failed or rejected load.
                    String widgetId = shownWidgetIds.isEmpty() ? "" : shownWidgetIds.get(0);
                    APIHelper.saveFlowAction(widgetId, flowStep.stepId, flowStep, loaderPayload, "click", buttonText,
                        action.equals("END") || action.equals("REDIRECTANDEND"), actionProperties, action, target, analyticsData);
                }
            });
            // A null build reports (0, 0) without removing the earlier content, because
            // removeAllViews has not run yet.
            if (widgetView == null) {
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                return;
            }
            this.removeAllViews();
            // Proceed only if correct view is inflated.
            if (flowStep != null && flowStep.clientElementId != null && this.elementId != null && flowStep.clientElementId.equals(this.elementId)) {
                // An animated add reports sizes each frame, and the layout listener below is only
                // needed when the view is added directly.
                boolean isAnimated = addWithHeightAnimation(widgetView, baseWidgetHeight);
                if (!isAnimated) {
                    // Rather than calling the listener right away, wait till sizing is available.
                    widgetView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    MarginLayoutParams params = (MarginLayoutParams) widgetView.getLayoutParams();
                                    int width = widgetView.getWidth() + params.leftMargin + params.rightMargin;
                                    int height = widgetView.getHeight() + params.topMargin + params.bottomMargin;
                                    int widthInDp = (int) DimensionUtils.pxToDp(width);
                                    int heightInDp = (int) DimensionUtils.pxToDp(height);

                                    DebugHelper.log("Plotline Widget Final:" + widthInDp + ", " + heightInDp);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                                    }
                                }
                            }
                    );
                }
            } else {
                clearPendingState();
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
            }
        });
    }

    /**
     * Lays the group out as one row with a column per step, 10 dp spacing and the first step's
     * styles. buildGridView must run before addWithHeightAnimation, because it fills
     * groupedBaseHeight, the animation target.
     */
    public void loadGroupedView(final List<FlowStep> flowSteps, final List<WidgetData> widgets) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                GridSettings grid = new GridSettings();
                grid.rows = 1;
                grid.columns = flowSteps.size();
                grid.columnSpacing = 10;
                grid.rowSpacing = 10;
                widgetView = buildGridView(this.getContext(), flowSteps.get(0).layout.styles, flowSteps, grid, widgets);
                if (widgetView == null) {
                    if (widgetListener != null) {
                        widgetListener.onWidgetReady(0, 0);
                    }
                    return;
                }
                this.removeAllViews();
                boolean isAnimated = addWithHeightAnimation(widgetView, groupedBaseHeight);
                if (!isAnimated) {
                    widgetView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    MarginLayoutParams params = (MarginLayoutParams) widgetView.getLayoutParams();
                                    int width = widgetView.getWidth() + params.leftMargin + params.rightMargin;
                                    int height = widgetView.getHeight() + params.topMargin + params.bottomMargin;
                                    int widthInDp = (int) DimensionUtils.pxToDp(width);
                                    int heightInDp = (int) DimensionUtils.pxToDp(height);

                                    DebugHelper.log("Plotline Widget Final:" + widthInDp + ", " + heightInDp);
                                    if (widgetListener != null) {
                                        widgetListener.onWidgetReady(widthInDp, heightInDp);
                                    }
                                    // The scroll position is restored after layout, once the strip
                                    // and its content have widths to clamp against.
                                    restoreScrollPosition();
                                }
                            }
                    );
                }

            } catch (Exception e) {
                // Any failure reports (0, 0) and then restores scroll, clears the ids and drops
                // the preloaded height, so the next refresh check retries the load.
                DebugHelper.logException(e);
                if (widgetListener != null) {
                    widgetListener.onWidgetReady(0, 0);
                }
                restoreScrollPosition();
                clearPendingState();
                resetPreloadedHeight();
            }
        });
    }
}

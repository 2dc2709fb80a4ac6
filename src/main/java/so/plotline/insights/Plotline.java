/*
 * Holds the SDK's shared configuration and runtime state on one lazily created instance, and
 * exposes the static entry points that host apps call. Static methods reach that state through
 * getInstance, so calling any of them creates the instance if it does not exist yet. init returns
 * at once and does its setup on a new thread: it caches the application context, applies any
 * queued endpoint, adopts or registers an activity callback, sets the user id, clears the logout
 * flag, and then hands off to Init.init. Events sent through sendEventData go straight to the host
 * listener when one is set; otherwise they are stored under "pendingEvents" and replayed by
 * flushPendingEvents when setPlotlineEventsListener is called. getStudyShown treats "a campaign is
 * showing" and "SDK disabled" alike, so both block new page-screen handling.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.CachedWidget;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Database.UserDataCleaner;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.WebViewManager;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.ComposeCoordinates;
import so.plotline.insights.Models.DeviceInfo;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowQueue;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Fields are public and mutable, and other code reads and writes them both directly and through
 * the accessors below, so a setter is not the only way a value can change.
 */
public class Plotline {
    /**
     * Assigned on the first getInstance call and returned by every call after that.
     */
    public static Plotline instance;

    /**
     * Set back to false by both logout variants; registerWidgetReadyCallback only queues callbacks
     * while this is false.
     */
    public Boolean initialized = false;
    public Boolean featureFlagsLoaded = false;
    /**
     * Read through getStudyShown, which ORs it with shouldDisablePlotline, so disabling the SDK
     * also makes a campaign look active.
     */
    public Boolean studyShown = false;

    /**
     * Writes into the shared instance, creating it first if no call has done so yet.
     */
    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        Plotline.getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    public static void setShouldPassthroughBackClicked(boolean shouldPassthroughBackClicked) {
        Plotline.getInstance().shouldPassthroughBackClicked = shouldPassthroughBackClicked;
    }

    /**
     * The flag is stored as the string "true" or "false" on a background task; any exception is
     * swallowed, so a failed write leaves the previously stored value in place.
     */
    public static void setShouldScaleFontSize(final Context context, final boolean shouldScaleFontSize) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    KeyValueStore.putString(context.getApplicationContext(), "shouldScaleFontSize", String.valueOf(shouldScaleFontSize));
                } catch (Exception e) {}
                return null;
            }
        });
    }

    /**
     * Reads the persisted string back; with no resolvable context, a missing key or any exception
     * the answer is false, and parseBoolean returns true only for "true" in any letter case.
     */
    public static boolean getShouldScaleFontSize() {
        try {
            Context context = Plotline.getInstance().resolveContext();
            if (context == null) {
                return false;
            }
            // The "false" default means that until setShouldScaleFontSize has stored a value, font
            // scaling reads as off.
            return Boolean.parseBoolean(KeyValueStore.getString(context, "shouldScaleFontSize", "false"));
        } catch (Exception e) {
            return false;
        }
    }

    public String apiKey = "";
    /**
     * Replaced by setEndpoint, which the init thread calls when a four-argument init queued an
     * endpoint in pendingEndpoint.
     */
    public String endpoint = "https://api.insights.example";
    public Boolean pendingFlag = false;
    public Boolean shouldDisablePlotline = false;
    public Boolean shouldDetectOverlappingFragments = false;
    /**
     * setDisabledStepTypes only adds to this set and never removes; enableAllCampaignTypes is the
     * only path shown here that empties it.
     */
    public Set<String> disabledStepTypes = new HashSet<>();

    public Boolean registerAttributesEvents = true;
    public Boolean shouldEnableFlows = true;
    public Boolean shouldEnableDebug = true;
    public Boolean shouldEnableDebugEvents = false;
    /**
     * Used as a concurrent set: setEnabledAnalyticsCodes stores every code with the value true,
     * and getEnabledAnalyticsCodes hands out only the keys.
     */
    public ConcurrentHashMap<String, Boolean> enabledAnalyticsCodes = new ConcurrentHashMap<>();

    public Boolean shouldEnableImageFail = true;
    public Boolean shouldEnableSmoothBackdropTransition = true;

    public long searchIntervalMillis = 1000L;

    public long scrollIntervalMillis = 500L;

    /**
     * Stays -1 until setTotalRamInMB gets memory stats back, so -1 means the total is unknown.
     */
    public long totalRamInMB = -1;

    public IdentityManager identityManager = new IdentityManager();
    public DeviceInfo defaultAttributes = new DeviceInfo();
    public String sLocale = "en";
    public Set<String> events = new HashSet<>();
    public Set<String> attributes = new HashSet<>();
    public HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
    public String metricEventsType = "NONE";
    public int eventTimestampsLimit = 50;
    public Set<String> metricEvents = new HashSet<>();
    public Set<String> realtimeAttributes = new HashSet<>();

    /**
     * A limit of 0 means no limit: incrementSessionCount then leaves sessionCount untouched and
     * hasExceededFlowsLimit always answers false.
     */
    public int sessionLimit = 0;
    public int sessionCount = 0;
    public Set<String> storedEvents = new HashSet<>();
    public Set<String> storedAttributes = new HashSet<>();

    public Context appContext;
    public UserDatabase db;

    public ActivityCallback activityCallback;
    public StudyStore studyStore = new StudyStore();
    public FlowQueue flowStore = new FlowQueue();
    public JourneyStore journeyStore = new JourneyStore();
    /**
     * Null until setFeatureFlagStore is called; the static flag lookups below go to
     * FeatureFlagStore directly and do not read this field.
     */
    public FeatureFlagStore featureFlagStore;

    /**
     * registerInitCallback stops adding once 15 callbacks are held; clearCallBacks swaps in a
     * fresh list.
     */
    public List<InitCallback> initCallbacks = new ArrayList<>();
    /**
     * setOnFeatureFlagsLoadedListener adds to this list on the main thread and only while it holds
     * fewer than 15 listeners.
     */
    public List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    /**
     * Filled only while initialized is false; registerWidgetReadyCallback ignores callbacks that
     * arrive after that.
     */
    public List<PlotlineWidget.RenderCallback> widgetsReadyCallbacks = new ArrayList<>();

    /**
     * Bounded FIFO buffer: addPreInitEvent drops the oldest entry once preInitEventsLimit entries
     * are held.
     */
    public List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    public JSONObject preInitAttributes = new JSONObject();
    /**
     * Cap for preInitEvents; at 100 stored events, each new one evicts index 0.
     */
    public final int preInitEventsLimit = 100;

    public List<AttributeMonitor> attributeMonitors = new ArrayList<>();

    public ColorHelper colorScheme = new ColorHelper();
    /**
     * -1 until setStudyLandscapeWidth stores a pixel width.
     */
    public int studyLandscapeWidth = -1;

    public Boolean isTestUser = false;
    public String testUserToken = "";
    /**
     * When set through trackPage it always carries the "a:" prefix; the compose coordinate methods
     * use it as half of their map key.
     */
    public String currentPage = "";

    // Default Native -> specifies which framework integrated Plotline
    public String framework = "NATIVE";

    /**
     * When set, called synchronously from setCurrentPage with each new page name.
     */
    public PlotlineFlowController.StepCompleteListener currentPageListener = null;

    // Compose Views
    public Map<Pair<String, String>, ComposeCoordinates> composeCoordinates = new HashMap<>();
    /**
     * addComposeWidget adds ids here; being a set, adding the same id twice keeps one entry.
     */
    public Set<String> composeWidgets = new HashSet<>();

    public EventsBatchUploader eventsBatchUploader;

    // Widgets
    public List<CachedWidget> widgetsData = new ArrayList<>();
    public ClearWidgetDataTask.WidgetsDataListener widgetsDataListener = null;

    // PageCaptureUsers
    public JSONObject pageCaptureUsers = null;

    //video analytics
    public int minVideoAnalyticsDuration = 0;

    //Decision Task
    public DecisionTask decisionTask;

    /**
     * When null, sendEventData persists events instead of delivering them, and flushPendingEvents
     * does nothing.
     */
    public PlotlineEventsListener plotlineEventListener = null;

    public PlotlineRedirectListener redirectListener = null;

    public PlotlineRedirectUrlListener redirectUrlListener = null;


    // Disable BackPressedListener
    public boolean shouldDisableBackPressedListener = false;

    /**
     * Defaults to true; the static setter and getShouldPassthroughBackClicked are the only
     * accessors shown.
     */
    public boolean shouldPassthroughBackClicked = true;

    // disable checks for flows, widgets, etc. on the same time
    public boolean shouldAllowConcurrentTriggers = false;

    public boolean shouldCheckAccessibilityNodeInfo = true;

    public boolean shouldDisableFragmentExclusion = false;

    public boolean shouldDisableReflectionForLegacyCheck = false;

    public boolean shouldRegisterActivityEvents = true;

    public int dynamicWidgetRefreshIntervalMs = 1000;

    public boolean shouldRefreshDynamicWidgets = true;

    /**
     * The concurrent maps below are only created and exposed through getters here; they are filled
     * by other code, possibly from several threads.
     */
    public ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Boolean> shouldAnimateMap = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, Double> groupedWidgetScaleFactors = new ConcurrentHashMap<>();

    public boolean shouldPreserveWidgetHeightOnRebuild = false;

    public boolean shouldReportWidgetDimensionsOnImageLoad = true;

    // Endpoint passed to init(context, apiKey, identifier, endpoint), applied on the init thread
    public static String pendingEndpoint = null;

    // ActivityCallback registered by registerApplication, picked up by init
    public static ActivityCallback pendingActivityCallback = null;

    /**
     * Public, so instances other than the shared one can be built, but the static entry points
     * that touch instance state all go through getInstance.
     */
    public Plotline() {}

    // Static method to return the single instance of the class
    public static synchronized Plotline getInstance() {
        // The method is synchronized, so two threads racing on the first call cannot each create
        // and install a separate instance.
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * The deviceId write is queued on a background task while init is called right away; nothing
     * here waits for the write before init's thread starts.
     */
    public static void initAnonymousUser(final Context context, final String apiKey, final String deviceId) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // An empty deviceId skips the write and keeps whatever id was stored before; a
                    // null one throws inside the try and is only logged.
                    if (!deviceId.isEmpty()) {
                        KeyValueStore.putString(context, "deviceId", deviceId);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
        init(context, apiKey);
    }

    /**
     * Passes an empty deviceId, so no id is written and any stored one is kept.
     */
    public static void initAnonymousUser(final Context context, final String apiKey) {
        initAnonymousUser(context, apiKey, "");
    }

    /**
     * Uses an empty identifier, which is passed on unchanged to setUserId on the init thread.
     */
    public static void init(Context context, String apiKey) {
        init(context, apiKey,"");
    }

    /**
     * Stored as the string "true" or "false" under "didLogout"; wasLoggedOut reads it back and
     * treats only the exact string "true" as logged out.
     */
    public final void saveDidLogout(final Context context, final boolean didLogout) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    KeyValueStore.putString(context, "didLogout", String.valueOf(didLogout));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
                return null;
            }
        });
    }

    /**
     * Returns immediately: every step below runs on a new thread, so callers cannot assume setup,
     * user id or the Init.init hand-off have happened when this call returns.
     */
    public static void init(Context context, String apiKey, String identifier) {
        new Thread(() -> {
            // Initialize the key-value store with the application context
            if (context != null) {
                // The key-value store is set up first because the steps that follow, such as
                // saveDidLogout, write through it.
                KeyValueStore.initialize(context.getApplicationContext());
                Plotline.getInstance().appContext = context.getApplicationContext();
                // Fills totalRamInMB from the platform memory stats; it stays -1 if none come
                // back.
                Plotline.getInstance().setTotalRamInMB(context);
            }
            // Apply the endpoint queued by init(context, apiKey, identifier, endpoint)
            if (pendingEndpoint != null) {
                // The queued endpoint is applied and then cleared, so a later init without an
                // endpoint keeps the current one rather than reapplying it.
                Plotline.getInstance().setEndpoint(pendingEndpoint);
                pendingEndpoint = null;
            }
            // Apply the ActivityCallback registered by registerApplication, else create one
            if (pendingActivityCallback != null && Plotline.getInstance().activityCallback == null) {
                Plotline.getInstance().activityCallback = pendingActivityCallback;
                pendingActivityCallback = null;
            } else if (context != null && context.getApplicationContext() != null && Plotline.getInstance().activityCallback == null) {
                Plotline.getInstance().activityCallback = new ActivityCallback();
                // The cast assumes the application context is an Application; if it were not, the
                // cast would throw on the init thread.
                Application application = (Application) context.getApplicationContext();
                final Activity activity = Track.findActivity(context);
                if (activity != null && Plotline.getInstance().activityCallback != null) {
                    try {
                        // Posted to the main looper so the activity callbacks run on the main
                        // thread instead of this background init thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // The activity started before the callbacks were registered: count it as started, once
                                if (Plotline.getInstance().activityCallback.startedActivityCount == 0) {
                                    Plotline.getInstance().activityCallback.onActivityStarted(activity);
                                }
                                // Replays the resume for an activity that was already in front
                                // before the callbacks existed, so the callback knows the current
                                // activity without waiting for the next transition.
                                Plotline.getInstance().activityCallback.handleActivityResume(activity);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        });
                    } catch (NullPointerException e) {
                        DebugHelper.logException(e);
                    }
                }
                if (Plotline.getInstance().activityCallback != null) {
                    // Registering both lifecycle and component callbacks lets later activity
                    // transitions and component events reach the same callback object.
                    application.registerActivityLifecycleCallbacks(Plotline.getInstance().activityCallback);
                    application.registerComponentCallbacks(Plotline.getInstance().activityCallback);
                }
            }
            // Runs even when context is null; an empty identifier is passed as is, and the user id
            // actually used is read back from the identity manager below.
            Plotline.getInstance().getIdentityManager().setUserId(context, identifier);
            // reseting logout flag if set to true
            Plotline.getInstance().saveDidLogout(context, false);
            if (context != null && apiKey != null) {
                // Hands off the id held by the identity manager rather than the raw identifier, so
                // whatever setUserId stored is what Init.init receives.
                Init.init(context, apiKey, Plotline.getInstance().getIdentityManager().getUserId());
            }
        }).start();
    }

    /**
     * Only queues the endpoint in a static field; the init thread applies it and then sets the
     * field back to null.
     */
    public static void init(Context context, String apiKey, String identifier, String endpoint) {
        // Always queue the endpoint, let init() decide when to apply it
        pendingEndpoint = endpoint;
        init(context, apiKey, identifier);
    }

    /**
     * Null event names are dropped silently in every track overload; a non-null name is passed on
     * as given.
     */
    public static void track(String eventName) {
        if (eventName != null) {
            Track.track(eventName);
        }
    }

    public static void track(String eventName, Context context) {
        if (eventName != null) {
            // The cast picks the overload of Track.track that takes properties and a context, with
            // no properties.
            Track.track(eventName, (JSONObject) null, context);
        }
    }

    public static void track(String eventName, JSONObject properties) {
        if (eventName != null) {
            Track.track(eventName, properties);
        }
    }

    public static void track(String eventName, JSONObject properties, Context context) {
        if (eventName != null) {
            Track.track(eventName, properties, context);
        }
    }

    /**
     * A null attribute object is ignored; anything else is forwarded to Identify.identify.
     */
    public static void identify(JSONObject attributes) {
        if (attributes != null) {
            Identify.identify(attributes);
        }
    }

    /**
     * Shows a fixed set of mock questions in a bottom sheet; if no activity can be found from the
     * context it returns without showing anything.
     */
    public static void showMockStudy(Context context) {
        // sample cards for testing
        List<Question> questions = Question.getMockQuestions();
        Activity studyActivity = Track.findActivity(context);
        if (studyActivity == null) return;

        BottomSheetDialog bottomSheetDialog = StudyDialog.create(studyActivity, "mockStudy",
                questions, true, "Thanks for your input", false, "", 0);
        bottomSheetDialog.show();
    }

    /**
     * Changes the locale in memory only, unlike the context overload, which also persists it;
     * setsLocale also reports the new locale through identify.
     */
    @Deprecated(forRemoval = true)
    public static void setLocale(final String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
        }
    }

    /**
     * The in-memory locale changes at once, while the write under "locale" happens on a background
     * task, so a crash in between keeps the old stored value.
     */
    public static void setLocale(final Context context, final String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
            // persist the locale
            TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        KeyValueStore.putString(context, "locale", locale);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        }
    }

    public static void setColor(JSONObject color) {
        if (color != null) {
            Plotline.getInstance().colorScheme.setColors(color);
        }
    }

    /**
     * Passes a null activity, which is handed on to the new element search task.
     */
    public static void trackPage(String pageName) {
        if (pageName != null) {
            Plotline.trackPage(pageName, (Activity) null);
        }
    }

    /**
     * Example: "Checkout" becomes "a:Checkout", while "a:Checkout" stays as is, so both spellings
     * record the same page name.
     */
    public static void trackPage(String pageName, Activity activity) {
        if (pageName != null) {
            // prepend a: if not already there
            if (!pageName.startsWith("a:")) {
                pageName = "a:" + pageName;
            }
            // The current page is set before the page event is tracked, so code that reads
            // getCurrentPage while the event is handled sees the new page, and currentPageListener
            // fires first.
            Plotline.getInstance().setCurrentPage(pageName);
            track(pageName);
            // Stops the previous page's search task so only the task for the newest page keeps
            // running.
            if (Plotline.getInstance().elementSearchTask != null) {
                Plotline.getInstance().elementSearchTask.stop();
            }
            Plotline.getInstance().elementSearchTask = new ElementSearchTask(pageName);
            Plotline.getInstance().elementSearchTask.start(activity);

            // While a campaign is shown, send the pending screen event once the page is
            // not one of the current step's screens.
            try {
                // getStudyShown is also true while the SDK is disabled, so this block runs in that
                // state too.
                if (Plotline.getInstance().getStudyShown()) {
                    final String screenName = pageName;
                    // Posted to the main thread, where the current flow step is read.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            FlowStep currentStep = PlotlineFlowController.getInstance().currentFlowStep;
                            // Example: a step whose screenNames are ["a:Cart"] and whose
                            // targetScreen is set, with a new page "a:Home", fires the pending
                            // screen event; a step with an empty targetScreen never does.
                            if (currentStep != null && !currentStep.targetScreen.isEmpty() && currentStep.screenNames != null && !currentStep.screenNames.contains(screenName)) {
                                ActivityCallback.sendScreenEvent();
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    });
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public static void setFramework(String framework) {
        if (framework != null) {
            Plotline.getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Registers the callback with the Application at once and keeps it in pendingActivityCallback
     * for the next init thread to adopt; calling this again replaces the kept reference with a
     * newer callback.
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            pendingActivityCallback = new ActivityCallback();
            application.registerActivityLifecycleCallbacks(pendingActivityCallback);
            application.registerComponentCallbacks(pendingActivityCallback);
        }
    }

    /**
     * Also true while the SDK is disabled, because getStudyShown ORs in shouldDisablePlotline.
     */
    public static boolean isPlotlineVisible() {
        return Plotline.getInstance().getStudyShown();
    }

    public static void debug(boolean enable) {
        Plotline.getInstance().setShouldEnableDebug(enable);
    }

    /**
     * A null WebView deactivates the manager; a non-null one is attached without an activity.
     */
    public static void setWebView(WebView webView) {
        if (webView != null) {
            WebViewManager.getInstance().attach(webView, null);
        } else {
            WebViewManager.getInstance().setActive(false);
        }
    }

    /**
     * A null WebView is ignored here, whereas the one-argument overload deactivates the manager on
     * null.
     */
    public static void setWebView(WebView webView, Activity activity) {
        if (webView != null) {
            WebViewManager.getInstance().attach(webView, activity);
        }
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener listener) {
        // The listener is stored before the flush, because flushPendingEvents returns early while
        // no listener is set.
        Plotline.getInstance().plotlineEventListener = listener;
        // Flush any events that were queued before the listener was registered
        Plotline.getInstance().flushPendingEvents();
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener listener) {
        Plotline.getInstance().redirectListener = listener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener listener) {
        Plotline.getInstance().redirectUrlListener = listener;
    }

    /**
     * Unlike logout(context), this records didLogout as true and leaves the user identity and user
     * data in place; the resumed activity, which may be null, is the context used for the write.
     */
    @Deprecated(forRemoval = true)
    public static void logout() {
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.stopUploader();
        DecisionTask.stop();
        // Fire pending screen events
        ActivityCallback.sendScreenEvent();

        // clear widget events and data
        TaskRunner.execute(new ClearWidgetDataTask(new JSONArray()));

        Activity currentActivity = Plotline.getInstance().getResumedActivity();
        Plotline.getInstance().saveDidLogout(currentActivity, true);
    }
    /**
     * Stops uploading and decisions, fires the pending screen event and clears widget data, then
     * clears the user identity and user data on a background task; it does not write didLogout.
     */
    public static void logout(final Context context) {
        try {
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.stopUploader();
            DecisionTask.stop();
            // Fire pending screen events
            ActivityCallback.sendScreenEvent();

            // clear widget events and data
            TaskRunner.execute(new ClearWidgetDataTask(new JSONArray()));

            TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Plotline.getInstance().getIdentityManager().clearUser(context);
                        UserDataCleaner.clear(context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The value is stored before the branch, so a null argument is kept and the unboxing then
     * throws, which the catch only logs.
     */
    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            Plotline.getInstance().shouldDisablePlotline = shouldDisablePlotline;
            // Disabling fires any pending screen event and stops the element search task before
            // the "Plotline Disabled" event is tracked.
            if (shouldDisablePlotline) {
                // Fire pending screen events
                ActivityCallback.sendScreenEvent();
                if (Plotline.getInstance().getElementSearchTask() != null)
                    Plotline.getInstance().getElementSearchTask().stop();
                PlotlineUtils.trackEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                PlotlineUtils.trackEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Step types add to those already disabled; the tracked event, with the list under
     * "stepTypes", is only sent on API 19 or above.
     */
    public static void setDisabledStepTypes(String[] stepTypes) {
        if (stepTypes != null) {
            try {
                for (String stepType : stepTypes) {
                    Plotline.getInstance().disabledStepTypes.add(stepType);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    PlotlineUtils.trackEvent("Plotline Disabled", new JSONObject().put("stepTypes", new JSONArray(stepTypes)), new JSONObject());
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Returns the live set, so changes by the caller affect which step types are disabled.
     */
    public static Set<String> getDisabledStepTypes() {
        return Plotline.getInstance().disabledStepTypes;
    }

    /**
     * Clears every disabled step type and tracks one event with "allStepTypes" set to true.
     */
    public static void enableAllCampaignTypes() {
        try {
            Plotline.getInstance().disabledStepTypes.clear();
            PlotlineUtils.trackEvent("Plotline Enabled", new JSONObject().put("allStepTypes", true), new JSONObject());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Does nothing when no trackPage call has created a search task yet.
     */
    public static void notifyScroll() {
        if (Plotline.getInstance().elementSearchTask != null) {
            Plotline.getInstance().elementSearchTask.onScroll();
        }
    }

    public static void showStory(Context context, String storyID, String fallbackSlideID) {
        StoriesAdapter.openStory(context, storyID, fallbackSlideID);
    }

    public static void clearWidgetData(Context context) {
        PlotlineWidget.clearWidgetData(context);
    }

    public static void setShouldDetectOverlappingFragments(boolean shouldDetect) {
        Plotline.getInstance().shouldDetectOverlappingFragments = shouldDetect;
    }

    /**
     * The three flag lookups forward to static FeatureFlagStore methods and do not read the
     * featureFlagStore field.
     */
    public static Boolean isFeatureEnabled(String feature) {
        return FeatureFlagStore.isEnabled(feature);
    }

    public static String getFeatureFlag(String feature) {
        return FeatureFlagStore.getFlag(feature);
    }

    public static String getFeatureFlagPayload(String feature) {
        return FeatureFlagStore.getPayload(feature);
    }

    /**
     * The check and the add both run on the main thread; if flags are already loaded the listener
     * fires at once, otherwise it is queued while fewer than 15 are waiting, and later ones are
     * dropped without notice.
     */
    public static void setOnFeatureFlagsLoadedListener(FeatureFlagsLoadedListener listener) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener == null) return;
                if (Plotline.getInstance().getIsFeatureFlagsLoaded()) {
                    listener.onLoaded();
                } else if (Plotline.getInstance().featureFlagsLoadedListeners.size() < 15) {
                    Plotline.getInstance().featureFlagsLoadedListeners.add(listener);
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Cached app context, else the resumed activity's; null if neither is available.
    public final Context resolveContext() {
        // The cached application context is preferred; without it the resumed activity's
        // application context is used, and null comes back if neither can be had.
        if (appContext != null) return appContext;
        try {
            Activity resumed = getResumedActivity();
            return resumed == null ? null : resumed.getApplicationContext();
        } catch (Exception e) {
            return null;
        }
    }

    // Persists an event while the listener isn't registered, capped and oldest-evicted.
    public final synchronized void queuePendingEvent(String eventName, JSONObject properties) {
        // Synchronized with flushPendingEvents, so the read-modify-write of the stored array
        // cannot interleave with a flush or with another enqueue.
        try {
            Context context = resolveContext();
            if (context == null || eventName == null) return;
            String raw = KeyValueStore.getString(context, "pendingEvents", "[]");
            JSONArray array;
            // If the stored string does not parse, the queue starts over from an empty array and
            // the old contents are lost.
            try { array = new JSONArray(raw); } catch (Exception parse) { array = new JSONArray(); }

            JSONObject wrapper = new JSONObject();
            wrapper.put("name", eventName);
            // Null properties are stored as JSON null, which the flush turns back into a null
            // properties argument.
            wrapper.put("props", properties == null ? JSONObject.NULL : properties);
            wrapper.put("ts", System.currentTimeMillis());
            array.put(wrapper);

            // Keeps only the newest 20 entries: with 20 already stored, adding one gives 21 and
            // one pass drops index 0, leaving 20.
            while (array.length() > 20) {
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < array.length(); i++) trimmed.put(array.get(i));
                array = trimmed;
            }
            KeyValueStore.putString(context, "pendingEvents", array.toString());
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    // Drains queued events to the now-registered listener, then clears the queue.
    public final synchronized void flushPendingEvents() {
        try {
            if (plotlineEventListener == null) return;
            Context context = resolveContext();
            if (context == null) return;
            String raw = KeyValueStore.getString(context, "pendingEvents", "[]");
            JSONArray array;
            try { array = new JSONArray(raw); } catch (Exception parse) { array = new JSONArray(); }

            for (int i = 0; i < array.length(); i++) {
                // Each entry is delivered in its own try, so a listener that throws on one event
                // does not stop the rest.
                try {
                    JSONObject wrapper = array.optJSONObject(i);
                    if (wrapper == null) continue;
                    // Entries without a name read as null and are skipped.
                    String name = wrapper.optString("name", null);
                    Object propsObj = wrapper.opt("props");
                    JSONObject props = (propsObj instanceof JSONObject) ? (JSONObject) propsObj : null;
                    if (name != null) plotlineEventListener.onEvent(name, props);
                } catch (Exception ignored) {
                }
            }
            // The queue is reset even when some entries were skipped or failed, so those events
            // are not retried.
            KeyValueStore.putString(context, "pendingEvents", "[]");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public boolean getShouldDisableBackPressedListener() {
        return this.shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked() {
        return this.shouldPassthroughBackClicked;
    }

    public boolean getShouldCheckAccessibilityNodeInfo() {
        return this.shouldCheckAccessibilityNodeInfo;
    }

    public boolean getShouldDisableFragmentExclusion() {
        return this.shouldDisableFragmentExclusion;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String sApiKey) {
        this.apiKey = sApiKey;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * When no memory stats come back, totalRamInMB keeps its previous value, which is -1 if it was
     * never set.
     */
    public void setTotalRamInMB(Context context) {
        PlotlineUtils.MemoryStats result = PlotlineUtils.getMemoryStats(context);
        if (result != null) {
            this.totalRamInMB = result.totalMb;
        }
    }

    public long getTotalRamInMB() {
        return this.totalRamInMB;
    }

    public void setEndpoint(String sEndpoint) {
        this.endpoint = sEndpoint;
    }

    public DeviceInfo getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return sLocale;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    /**
     * Besides storing the locale, sends it as a "locale" attribute through identify; a JSON error
     * is ignored, and the stored locale is still changed.
     */
    public void setsLocale(String sLocale) {
        this.sLocale = sLocale;
        try {
            identify(new JSONObject().put("locale", sLocale));
        } catch (JSONException e) {}
    }

    public Set<String> getEvents() {
        return events;
    }

    /**
     * This and the set setters below ignore null and keep the previous set; a non-null set is kept
     * by reference, so later changes the caller makes to it show through here.
     */
    public void setEvents(Set<String> sEvents) {
        if (sEvents != null) {
            this.events = sEvents;
        }
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    public void setsMetricEvents(Set<String> sMetricEvents) {
        if (sMetricEvents != null) {
            this.metricEvents = sMetricEvents;
        }
    }

    public Set<String> getRealtimeAttributes() {
        return realtimeAttributes;
    }

    public void setsRealtimeAttributes(Set<String> sRealtimeAttributes) {
        if (sRealtimeAttributes != null) {
            this.realtimeAttributes = sRealtimeAttributes;
        }
    }

    public void setSessionLimit(int sessionLimit) {
        this.sessionLimit = sessionLimit;
    }

    /**
     * Counts only while a limit is set; with sessionLimit 0 the count stays where it is.
     */
    public void incrementSessionCount() {
        try {
            if (sessionLimit != 0) {
                sessionCount += 1;
                DebugHelper.log("Incremented Session Count:" + sessionCount);
            }
        } catch (Exception e) {

        }
    }

    public void setShouldCheckAccessibilityNodeInfo(boolean shouldCheckAccessibilityNodeInfo) {
        this.shouldCheckAccessibilityNodeInfo = shouldCheckAccessibilityNodeInfo;
    }

    public void setShouldDisableFragmentExclusion(boolean shouldDisableFragmentExclusion) {
        this.shouldDisableFragmentExclusion = shouldDisableFragmentExclusion;
    }

    public void resetSessionCount() {
        this.sessionCount = 0;
    }

    /**
     * Example: limit 3 with count 2 answers false and with count 3 answers true; a limit of 0
     * always answers false.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (sessionLimit == 0)
                return false;
            if (sessionCount >= sessionLimit)
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public Set<String> getStoredEvents() {
        return storedEvents;
    }

    public void setStoredEvents(Set<String> storedEvents) {
        if (storedEvents != null) {
            this.storedEvents = storedEvents;
        }
    }

    public Set<String> getStoredAttributes() {
        return storedAttributes;
    }

    public void setStoredAttributes(Set<String> storedAttributes) {
        if (storedAttributes != null) {
            this.storedAttributes = storedAttributes;
        }
    }

    public String getMetricEventsType() {
        return metricEventsType;
    }

    public void setsMetricEventsType(String sMetricEventsType) {
        if (sMetricEventsType != null) {
            this.metricEventsType = sMetricEventsType;
        }
    }

    public int getEventTimestampsLimit() {
        return eventTimestampsLimit;
    }

    public void setEventTimestampsLimit(int eventTimestampsLimit) {
        this.eventTimestampsLimit = eventTimestampsLimit;
    }

    public void setShouldEnableDebug(boolean should) {
        this.shouldEnableDebug = should;
    }

    public boolean getShouldEnableDebug() {
        return this.shouldEnableDebug;
    }

    public void setShouldEnableDebugEvents(boolean should) {
        this.shouldEnableDebugEvents = should;
    }

    public boolean getShouldEnableImageFail() {
        return shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean should) {
        this.shouldEnableImageFail = should;
    }

    public boolean getShouldEnableDebugEvents() {
        return this.shouldEnableDebugEvents;
    }

    /**
     * Clears and then refills, so a reader on another thread may briefly see an empty or partial
     * set of codes; null input keeps the current codes.
     */
    public void setEnabledAnalyticsCodes(Set<String> should) {
        if (should != null) {
            this.enabledAnalyticsCodes.clear();
            for (String item: should) {
                this.enabledAnalyticsCodes.put(item, true);
            }
        }
    }

    public Set<String> getEnabledAnalyticsCodes() {
        // The key set is a live view of the map, so later changes made by setEnabledAnalyticsCodes
        // show through in it.
        return ((AbstractMap<String, Boolean>) this.enabledAnalyticsCodes).keySet();
    }

    public void setShouldEnableSmoothBackdropTransition(boolean should) {
        this.shouldEnableSmoothBackdropTransition = should;
    }

    public boolean getShouldEnableSmoothBackdropTransition() {
        return this.shouldEnableSmoothBackdropTransition;
    }

    public long getSearchIntervalMillis() {
        return this.searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long intervalMillis) {
        this.searchIntervalMillis = intervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Set<String> sAttributes) {
        if (sAttributes != null) {
            this.attributes = sAttributes;
        }
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap) {
        if (compositeCodeEventsMap != null) {
            this.compositeCodeEventsMap = compositeCodeEventsMap;
        }
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowQueue getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public void setFeatureFlagStore(FeatureFlagStore storedFeatureFlags) {
        this.featureFlagStore = storedFeatureFlags;
    }

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    public ElementSearchTask elementSearchTask;

    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    public void setPageCaptureUsers(JSONObject pageCaptureUsers) {
        this.pageCaptureUsers = pageCaptureUsers;
    }

    public int getMinVideoAnalyticsDuration() {
        return this.minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int seconds) {
        this.minVideoAnalyticsDuration = seconds;
    }

    public IdentityManager getIdentityManager() {
        return this.identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }

    public ConcurrentHashMap<String, Boolean> getShouldAnimateMap() {
        return shouldAnimateMap;
    }

    public ConcurrentHashMap<String, Double> getGroupedWidgetScaleFactors() {
        return groupedWidgetScaleFactors;
    }

    /**
     * Synchronized and guarded by the null check, so only the first call builds the database and
     * later calls return at once.
     */
    synchronized public void initializeDb(Context context) {
        if (this.db != null) return;

        // Version 1 to 2 adds the timestamps column to events and creates widget_data keyed by
        // clientElementId.
        Migration migration = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };

        // Version 2 to 3 creates init_data with an autoincrement id.
        Migration migration2 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
            }
        };

        // Version 3 to 4 creates storyview keyed by storyId and adds a properties column to
        // events.
        Migration migration3 = new Migration(3, 4) {

            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                supportSQLiteDatabase.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };

        // Version 4 to 5 adds the ttl and lastInitTime columns to init_data.
        Migration migration4 = new Migration(4, 5) {

            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                supportSQLiteDatabase.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
            }
        };

        // Version 5 to 6 creates stored_events with an autoincrement eventId.
        Migration migration5 = new Migration(5, 6) {

            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
            }
        };

        // Version 6 to 7 creates feature_flags keyed by featureFlagId.
        Migration migration6 = new Migration(6, 7) {

            @Override
            public void migrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
            }
        };

        // The migrations form one chain from version 1 to 7, so an existing file at any of those
        // versions can be upgraded step by step under the database name "event-db-4".
        this.db = Room.databaseBuilder(context.getApplicationContext(),
                UserDatabase.class, "event-db-4").addMigrations(migration, migration2, migration3, migration4, migration5, migration6).build();
    }

    public UserDatabase getDb() {
        return this.db;
    }

    public Boolean getInitialized() {
        return initialized;
    }

    public void setInitialized(Boolean isInitialized) {
        this.initialized = isInitialized;
    }

    public Boolean getIsFeatureFlagsLoaded() {
        return featureFlagsLoaded;
    }

    public void setIsFeatureFlagsLoaded(Boolean isLoaded) {
        this.featureFlagsLoaded = isLoaded;
    }

    /**
     * Null when there is no activity callback or it has no current activity.
     */
    public Activity getResumedActivity() {
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getCurrentActivity();
        }

        return null;
    }

    /**
     * Returns null rather than an empty list when no activity is current.
     */
    public List<Fragment> getCurrentFragments() {
        if (activityCallback != null && activityCallback.getCurrentActivity() != null) {
            return activityCallback.getFragments();
        }

        return null;
    }

    public Boolean getStudyShown() {
        // True while a campaign is showing or while the SDK is disabled.
        return studyShown || shouldDisablePlotline;
    }

    public Boolean getShouldDisablePlotline() {return shouldDisablePlotline;}

    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    /**
     * Logs only when the value changes; the stored value is replaced in either case.
     */
    public void setStudyShown(Boolean isStudyShown) {
        // Log only actual value changes.
        if (this.studyShown != isStudyShown) {
            // Stack frame 3 is logged as the caller, or "?" when the stack is shorter than that.
            DebugHelper.log("[PL_TRACE] setStudyShown " + this.studyShown + " -> " + isStudyShown
                    + " (true = SDK considers a campaign active and blocks new triggers; stuck-true = wedged)"
                    + " caller=" + (Thread.currentThread().getStackTrace().length > 3 ? Thread.currentThread().getStackTrace()[3].toString() : "?"));
        }
        this.studyShown = isStudyShown;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return registerAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegister) {
        this.registerAttributesEvents = shouldRegister;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public Boolean getShouldAllowConcurrentTriggers() {
        return shouldAllowConcurrentTriggers;
    }

    public void setShouldAllowConcurrentTriggers(Boolean shouldAllowConcurrentTriggers) {
        this.shouldAllowConcurrentTriggers = shouldAllowConcurrentTriggers;
    }

    /**
     * True only when the reflection check is enabled and MaterialTextView cannot be loaded; with
     * the check disabled the answer is always false, and each enabled call repeats the class
     * lookup.
     */
    public Boolean getShouldUseLegacyMaterial() {
        if (!shouldDisableReflectionForLegacyCheck) {
            boolean result = true;
            try {
                Class.forName("com.google.android.material.textview.MaterialTextView");
            } catch (ClassNotFoundException e) {
                result = false;
                DebugHelper.log("MaterialTextView is disabled");
            }
            return !result;
        }
        return false;
    }

    public void setShouldDisableReflectionForLegacyCheck(Boolean shouldDisable) {
        this.shouldDisableReflectionForLegacyCheck = shouldDisable;
    }

    /**
     * Keeps at most 15 callbacks; later ones are dropped without notice.
     */
    public void registerInitCallback(InitCallback callback) {
        try {
            if (initCallbacks.size() < 15) {
                initCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
 public List<InitCallback> getInitCallbacks() {
        return initCallbacks;
    }

    /**
     * Swaps in a new list instead of clearing it, so a list a caller got earlier from
     * getInitCallbacks keeps its old contents.
     */
    public void clearCallBacks() {
        this.initCallbacks = new ArrayList<>();
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return featureFlagsLoadedListeners;
    }

    public void clearFeatureFlagsLoadedListeners() {
        try {
            this.featureFlagsLoadedListeners.clear();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Callbacks are queued only before initialization; once initialized is true they are ignored
     * and nothing here calls them.
     */
    public void registerWidgetReadyCallback(PlotlineWidget.RenderCallback callback) {
        try {
            if (!initialized) {
                widgetsReadyCallbacks.add(callback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<PlotlineWidget.RenderCallback> getWidgetsReadyCallbacks() {
        return widgetsReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        this.widgetsReadyCallbacks = new ArrayList<>();
    }

    /**
     * Example: with 100 events held, adding one removes index 0 first, so the count stays at 100
     * and the oldest event is lost.
     */
    public void addPreInitEvent(String eventName, JSONObject props) {
        try {
            Pair<String, JSONObject> newEvent = new Pair<>(eventName, props);
            if (preInitEvents.size() >= preInitEventsLimit) {
                preInitEvents.remove(0);
            }
            preInitEvents.add(newEvent);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public List<Pair<String,JSONObject>> getPreInitEvents() {
        // Returns a copy, so the caller can iterate it while new events are added to the buffer.
        return new ArrayList<>(preInitEvents);
    }

    public void clearPreInitEvents() {
        this.preInitEvents = new ArrayList<>();
    }

    public void addPreInitAttributes(JSONObject newAttributes) {
        // Merges into the accumulated attributes; the object is replaced by the merge result
        // rather than changed in place.
        this.preInitAttributes = PlotlineUtils.mergeJsonObjects(this.preInitAttributes, newAttributes);
    }

    public JSONObject getPreInitAttributes() {
        return this.preInitAttributes;
    }

    public void clearPreInitAttributes() {
        this.preInitAttributes = new JSONObject();
    }

    public List<AttributeMonitor> getAttributeMonitors() {
        return this.attributeMonitors;
    }

    public Map<Pair<String, String>, ComposeCoordinates> getComposeCoordinates() {
        return this.composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return this.composeWidgets;
    }

    public static void addComposeCoordinates(String widgetId, RectF coordinates) {
        // Uses an empty tab id.
        addComposeCoordinates(widgetId, "", coordinates);
    }

    /**
     * Keyed by the current page and the widget id, so the same widget on two pages gets two
     * entries, and a repeat on the same page overwrites the entry with a new timestamp; nothing is
     * stored while the SDK is disabled.
     */
    public static void addComposeCoordinates(String widgetId, String tabId, RectF coordinates) {
        try {
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(
                        new Pair<>(Plotline.getInstance().getCurrentPage(), widgetId),
                        new ComposeCoordinates(tabId, coordinates, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void removeComposeCoordinates(String widgetId) {
        // The key uses the page that is current now, so removal only finds the entry if the page
        // has not changed since it was added.
        Plotline.getInstance().getComposeCoordinates().remove(
                new Pair<>(Plotline.getInstance().getCurrentPage(), widgetId));
    }

    /**
     * Added even while the SDK is disabled, unlike addComposeCoordinates.
     */
    public static void addComposeWidget(String widgetId) {
        Plotline.getInstance().getComposeWidgets().add(widgetId);
    }

    /**
     * Logs every call, not only changes, and then stores the new value.
     */
    public void setIsTestUser(Boolean value) {
        // Log the transition of the test user flag.
        DebugHelper.log("[PL_TRACE] setIsTestUser " + this.isTestUser + " -> " + value
                + " (draft/test campaigns only render for test users)");
        this.isTestUser = value;
    }

    public void setTestUserToken(String token) {
        this.testUserToken = token;
    }

    public String getTestUserToken() {
        return testUserToken;
    }


    public Boolean getIsTestUser() {
        return isTestUser;
    }

    /**
     * Maps the flag to the header values "yes" and "no".
     */
    public String getIsTestUserHeader() {
        return isTestUser ? "yes" : "no";
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * Notifies currentPageListener synchronously on the caller's thread, after the new page is
     * stored.
     */
    public void setCurrentPage(String page) {
        this.currentPage = page;
        if (currentPageListener != null) {
            currentPageListener.onStepComplete(page);
        }
    }

    public void setCurrentPageListener(PlotlineFlowController.StepCompleteListener pageListener) {
        currentPageListener = pageListener;
    }

    public String getFramework() {
        return framework;
    }

    public void setPlotlineFramework(String framework) {
        this.framework = framework;
    }

    public void setEventsBatchUploader(EventsBatchUploader batchUploader) {
        this.eventsBatchUploader = batchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return this.eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public DecisionTask getDecisionTask() {
        return decisionTask;
    }

    public void setStudyLandscapeWidth(int widthPx) {
        this.studyLandscapeWidth = widthPx;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public List<CachedWidget> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<CachedWidget> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public ClearWidgetDataTask.WidgetsDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(ClearWidgetDataTask.WidgetsDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    /**
     * The app build value is stored as the app version code.
     */
    public void setDefaultAttributes(String appVersion, String androidVersion, String appBuild, String deviceModel, String deviceManufacturer) {
        getDefaultAttributes().setAppVersion(appVersion);
        getDefaultAttributes().setAndroidVersion(androidVersion);
        getDefaultAttributes().setAppVersionCode(appBuild);
        getDefaultAttributes().setDeviceModel(deviceModel);
        getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
    }

    /**
     * Only the exact stored string "true" counts as logged out; a missing key or any error reads
     * as false.
     */
    public boolean wasLoggedOut(Context context) {
        try {
            String loggedOut = KeyValueStore.getString(context, "didLogout", "false");
            if (loggedOut.equals("true"))
                return true;
            return false;
        } catch (Exception e) {
            DebugHelper.logException(e);
            return false;
        }
    }

    /**
     * Caches the application context first, so queuePendingEvent can resolve a context even when
     * init has not run yet.
     */
    public void sendEventData(String eventName, JSONObject props, Context context) {
        // Capture context so later pre-init calls can resolve it from cached state
        if (context != null) {
            try {
                appContext = context.getApplicationContext();
            } catch (Exception ignored) {
            }
        }
        // With a listener set, the event is delivered at once on the calling thread; otherwise it
        // goes into the persisted queue that flushPendingEvents replays.
        if (plotlineEventListener != null) {
            plotlineEventListener.onEvent(eventName, props);
        } else {
            queuePendingEvent(eventName, props);
        }
    }

    public void setShouldRegisterActivityEvents(boolean value) {
        shouldRegisterActivityEvents = value;
    }

    public boolean getShouldRegisterActivityEvents() {
        return shouldRegisterActivityEvents;
    }

    /**
     * These listener getters read through getInstance rather than this, so on any other instance
     * they still return the shared instance's listeners.
     */
    public PlotlineEventsListener getPlotlineEventListener() {
        return Plotline.getInstance().plotlineEventListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return Plotline.getInstance().redirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return Plotline.getInstance().redirectUrlListener;
    }

    /**
     * Returns the cached application context cast to Application, or null when none has been
     * cached.
     */
    public Application getApplicationContext() {
        return (Application) appContext;
    }

    public int getDynamicWidgetRefreshIntervalInMilliseconds() {
        return dynamicWidgetRefreshIntervalMs;
    }

    /**
     * Stores the interval in milliseconds as given; no range is enforced here.
     */
    public void setDynamicWidgetRefreshIntervalInMilliseconds(int dynamicWidgetRefreshIntervalInMilliseconds) {
        this.dynamicWidgetRefreshIntervalMs = dynamicWidgetRefreshIntervalInMilliseconds;
    }

    public boolean getShouldRefreshDynamicWidgets() {
        return shouldRefreshDynamicWidgets;
    }

    public void setShouldRefreshDynamicWidgets(boolean shouldRefreshDynamicWidgets) {
        this.shouldRefreshDynamicWidgets = shouldRefreshDynamicWidgets;
    }
    public boolean getShouldPreserveWidgetHeightOnRebuild() {
        return shouldPreserveWidgetHeightOnRebuild;
    }

    /**
     * Only stored here; the flag is read through getShouldPreserveWidgetHeightOnRebuild.
     */
    public void setShouldPreserveWidgetHeightOnRebuild(boolean shouldPreserve) {
        this.shouldPreserveWidgetHeightOnRebuild = shouldPreserve;
    }
    public boolean getShouldReportWidgetDimensionsOnImageLoad() {
        return shouldReportWidgetDimensionsOnImageLoad;
    }

    /**
     * Defaults to true; only stored here and read through
     * getShouldReportWidgetDimensionsOnImageLoad.
     */
    public void setShouldReportWidgetDimensionsOnImageLoad(boolean shouldReport) {
        this.shouldReportWidgetDimensionsOnImageLoad = shouldReport;
    }

}

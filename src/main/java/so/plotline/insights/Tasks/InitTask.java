/*
 * Builds the SDK's runtime state from an init configuration, using a cached response that is still
 * within its time-to-live and otherwise asking APIHelper for one. The constructor runs on the
 * calling thread: it makes sure the database is ready, records app and device details in
 * KeyValueStore, tracks an update event when the stored version code has risen, and installs a
 * FeatureFlagStore. doInBackground puts the API key and default attributes on the Plotline
 * singleton, then passes the cached or fetched JSON to handleInitResponse. That method copies each
 * setting onto the singleton, marks it initialized, and then flushes init callbacks and queued
 * pre-init events and attributes.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Database.CachedResponse;
import so.plotline.insights.Database.ClearWidgetDataTask;
import so.plotline.insights.Database.FeatureFlagsSyncTask;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.Database.ResponseCache;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.SessionReplay.ViewType;

/**
 * Initializes the SDK: loads the cached init response (or fetches a fresh one)
 * and applies its configuration.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {
    /**
     * Holds the application context, not the one passed in, so the task keeps no reference to a
     * shorter-lived caller context; the constructor body itself uses the passed context.
     */
    public Context context;
    public String apiKey;
    public String userId;

    /**
     * These start as empty strings, so if the constructor's try block throws part-way,
     * doInBackground still hands setDefaultAttributes non-null values for anything not yet read.
     */
    public String appVersion = "";
    public String sdkVersion = "";
    public String appVersionCode = "";
    public String deviceModel = "";
    public String manufacturer = "";

    @SuppressLint("HardwareIds")
    public InitTask(Context context, String apiKey, String userId) {
        // Assigned before the try block, so the context is set even when any later setup step
        // throws.
        this.context = context.getApplicationContext();
        try {
            // The database is set up before any of the store writes and reads below, and only when
            // PlotlineUtils reports it is not ready.
            if (!PlotlineUtils.isDbReady()) {
                Plotline.getInstance().initializeDb(context);
            }
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0/* flags */).versionName;
            sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
            KeyValueStore.putString(context, "apiKey", apiKey);
            KeyValueStore.putString(context, "endpoint", Plotline.getInstance().getEndpoint());
            KeyValueStore.putString(context, "appVersion", appVersion);
            deviceModel = Build.MODEL;
            manufacturer = Build.MANUFACTURER;
            appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            // An empty stored value means no earlier run saved a version code, so the update check
            // is skipped; a stored value that is not numeric makes Integer.valueOf throw, which
            // jumps to the catch and skips the rest of the block, including the FeatureFlagStore
            // setup.
            String oldVersionCode = KeyValueStore.getString(context, "appVersionCode", "");
            if (!oldVersionCode.isEmpty()) {
                int oldCode = Integer.valueOf(oldVersionCode);
                int currentCode = Integer.valueOf(appVersionCode);
                // Only a strict increase from a non-zero stored code counts as an update: stored
                // "41" with current 42 tracks the event with oldVersion "41" (kept as a string)
                // and currentVersion 42, while the same code or a lower one tracks nothing.
                if (oldCode != 0 && currentCode > oldCode) {
                    JSONObject eventProperties = new JSONObject();
                    eventProperties.put("oldVersion", oldVersionCode);
                    eventProperties.put("currentVersion", currentCode);
                    Plotline.track("Default: App Updated", eventProperties);
                }
            }
            // The current code is written after the comparison, so the next launch compares
            // against this version rather than the older one.
            KeyValueStore.putString(context, "appVersionCode", appVersionCode);
            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(this.context));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        // Assigned after the catch, so the key and user id are kept even if the setup above threw.
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    public Void doInBackground(Void... params) {
        // Runs on the AsyncTask worker thread; the API key and default attributes are applied
        // before any response is handled, so they are in place whichever path supplies the
        // configuration.
        Plotline mInstance = Plotline.getInstance();
        mInstance.setApiKey(apiKey);
        mInstance.setDefaultAttributes(appVersion, sdkVersion, appVersionCode, deviceModel, manufacturer);
        JSONObject cachedData = null;
        // The cache is only read when the database is ready; otherwise cachedData stays null and
        // the network path is taken.
        if (PlotlineUtils.isDbReady()) {
            cachedData = loadCachedResponse();
        }
        if (cachedData != null) {
            handleInitResponse(cachedData);
        } else {
            // The callback checks database readiness again before handling the response, and then
            // runs the same handleInitResponse used for cached data.
            APIHelper.initialize(cb -> {
                if (!PlotlineUtils.isDbReady()) {
                    Plotline.getInstance().initializeDb(context);
                }
                handleInitResponse(cb);
            });
        }
        return null;
    }

    /**
     * Returns null when there is no cache entry, when either timing field is null, when the entry
     * has expired, or when the body cannot be parsed; any exception is logged and also yields
     * null. With savedAt 1000 and ttlMillis 500, a now of 1600 gives elapsed 600 and null, while a
     * now of exactly 1500 gives elapsed 500, which is not greater than the TTL, so the cached body
     * is used.
     */
    public final JSONObject loadCachedResponse() {
        try {
            CachedResponse cached = ResponseCache.getCached();
            if (cached == null) {
                return null;
            }
            Long ttlMillis = cached.ttlMillis;
            Long savedAt = cached.savedAt;
            if (ttlMillis == null || savedAt == null) {
                return null;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - savedAt;
            if (elapsed > ttlMillis) {
                return null;
            }
            return new JSONObject(cached.body);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    /**
     * The keys events, attributes, studies and compositeCodeEvents are read with getJSONArray,
     * which throws when one is missing; control then goes to the outer catch, and no later step of
     * this method runs. Every other key is optional, and each is applied only when present unless
     * read with a default below.
     */
    public final void handleInitResponse(JSONObject cb) {
        JSONArray eventsArray = new JSONArray();
        JSONArray attributesArray = new JSONArray();
        JSONArray studiesArray = new JSONArray();
        List<JSONObject> compositeCodeEvents = new ArrayList<>();
        // Groups composite code events by codeEventName: two entries named "checkout" end up in
        // one list, in the order they appear in the array.
        HashMap<String, ArrayList<JSONObject>> compositeCodeEventsMap = new HashMap<>();
        try {
            eventsArray = cb.getJSONArray("events");
            attributesArray = cb.getJSONArray("attributes");
            studiesArray = cb.getJSONArray("studies");
            JSONArray compositeCodeEventsArray = cb.getJSONArray("compositeCodeEvents");
            compositeCodeEvents = PlotlineUtils.arrayToJsonObjectList(compositeCodeEventsArray);
            for (JSONObject event : compositeCodeEvents) {
                String codeEventName = event.getString("codeEventName");
                if (!compositeCodeEventsMap.containsKey(codeEventName)) {
                    compositeCodeEventsMap.put(codeEventName, new ArrayList<JSONObject>());
                }
                List<JSONObject> events = compositeCodeEventsMap.get(codeEventName);
                events.add(event);
            }
            if (cb.has("shouldRegisterAttributesEvents")) {
                boolean shouldRegisterAttributesEvents = cb.getBoolean("shouldRegisterAttributesEvents");
                Plotline.getInstance().setShouldRegisterAttributesEvents(shouldRegisterAttributesEvents);
            }
            if (cb.has("shouldEnableFlows")) {
                boolean shouldEnableFlows = cb.getBoolean("shouldEnableFlows");
                Plotline.getInstance().setShouldEnableFlows(shouldEnableFlows);
            }
            if (cb.has("searchIntervalMillis")) {
                long searchInterval = cb.getLong("searchIntervalMillis");
                Plotline.getInstance().setSearchIntervalMillis(searchInterval);
            }
            if (cb.has("scrollIntervalMillis")) {
                long scrollInterval = cb.getLong("scrollIntervalMillis");
                Plotline.getInstance().setScrollIntervalMillis(scrollInterval);
            }
            if (cb.has("productColors")) {
                JSONObject colors = cb.getJSONObject("productColors");
                Plotline.setColor(colors);
            }
            if (cb.has("studyLandscapeWidth")) {
                int width = cb.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(width);
            }
            if (cb.has("journeys")) {
                JSONArray journeysArray = cb.getJSONArray("journeys");
                // The journey store is cleared before the new data is added, so a response
                // replaces earlier journeys rather than merging with them.
                Plotline.getInstance().getJourneyStore().clear();
                Plotline.getInstance().getJourneyStore().addData(journeysArray);
                int interval = 10;
                if (cb.has("decisionTaskInterval")) {
                    interval = cb.getInt("decisionTaskInterval");
                }
                // The decision task is created only once; on a later response the existing task
                // keeps its interval even if decisionTaskInterval has changed, and 10 is used only
                // when the key is absent.
                if (Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionTask(interval));
                }
            }
            // This trace reads the singleton's flags before flows and the later settings are
            // applied, so it shows the state from before this response.
            DebugHelper.log("[PL_TRACE] INIT response: flows=" + (cb.has("flows") ? cb.getJSONArray("flows").length() : 0)
                    + " isTestUser=" + Plotline.getInstance().getIsTestUser()
                    + " shouldDisablePlotline=" + Plotline.getInstance().getShouldDisablePlotline()
                    + " studyShownAtInit=" + Plotline.getInstance().getStudyShown()
                    + " metricEventsType=" + Plotline.getInstance().getMetricEventsType());
            if (cb.has("flows")) {
                JSONArray flowsArray = cb.getJSONArray("flows");
                // Flows are cleared first so the store reflects only this response's flows.
                Plotline.getInstance().getFlowStore().clearFlows();
                Plotline.getInstance().getFlowStore().addFlows(flowsArray);
                DebugHelper.log("[PL_TRACE] INIT after addData: registeredFlowIds="
                        + Plotline.getInstance().getFlowStore().flowsById.keySet()
                        + " triggerEventKeys=" + Plotline.getInstance().getFlowStore().triggerToFlowIds.keySet());
            }
            if (cb.has("pageCaptureUsers")) {
                try {
                    JSONObject pageCaptureUsers = cb.getJSONObject("pageCaptureUsers");
                    Plotline.getInstance().setPageCaptureUsers(pageCaptureUsers);
                    // enableTestUserIfCaptured is posted to the main looper rather than called on
                    // this thread; the inner try keeps a failure here from skipping the rest of
                    // the configuration.
                    new Handler(Looper.getMainLooper()).post(() -> PlotlineFlowController.enableTestUserIfCaptured(userId));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            if (cb.has("eventTimestampsLimit")) {
                // Since the key is known to exist, the fallback of 50 applies only when its value
                // cannot be read as a number.
                int limit = cb.optInt("eventTimestampsLimit", 50);
                Plotline.getInstance().setEventTimestampsLimit(limit);
            }
            if (cb.has("metricEventsType")) {
                String metricEventsType = cb.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(metricEventsType);
                // The batch uploader is created only for ALL or SELECTED, with defaults of 100
                // events per batch and 30 for the wait time, and only if none exists yet, so later
                // responses do not resize an existing uploader.
                if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED")) {
                    int maxEventsBatch = cb.has("maxEventsBatch") ? cb.getInt("maxEventsBatch") : 100;
                    int maxEventsWaitTime = cb.has("maxEventsWaitTime") ? cb.getInt("maxEventsWaitTime") : 30;
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }
                    // Only SELECTED also sets the stored event and attribute name sets;
                    // optJSONArray returns null when a key is absent.
                    if (metricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = cb.optJSONArray("storedEvents");
                        JSONArray storedAttributes = cb.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(PlotlineUtils.arrayToStringSet(storedEvents));
                        Plotline.getInstance().setStoredAttributes(PlotlineUtils.arrayToStringSet(storedAttributes));
                    }
                }
            }
            if (cb.has("metricEvents")) {
                JSONArray metricEventsArray = cb.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(PlotlineUtils.arrayToStringSet(metricEventsArray));
            }
            if (cb.has("realtimeAttributes")) {
                JSONArray realtimeAttrsArray = cb.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setsRealtimeAttributes(PlotlineUtils.arrayToStringSet(realtimeAttrsArray));
            }
            if (cb.has("sessionLimit")) {
                // A present but non-numeric sessionLimit becomes 0.
                int sessionLimit = cb.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionLimit);
            }
            if (cb.has("minVideoAnalyticsDuration")) {
                int min = cb.getInt("minVideoAnalyticsDuration");
                Plotline.getInstance().setMinVideoAnalyticsDuration(min);
            }
            if (cb.has("widgets")) {
                JSONArray widgetsArray = cb.getJSONArray("widgets");
                boolean shouldReloadWidgets = cb.optBoolean("shouldReloadWidgets", false);
                // Clearing widget data is handed to TaskRunner rather than done inline;
                // shouldReloadWidgets defaults to false.
                TaskRunner.execute(new ClearWidgetDataTask(widgetsArray, shouldReloadWidgets));
            }
            if (cb.has("shouldDetectOverlappingFragments")) {
                boolean shouldDetect = cb.optBoolean("shouldDetectOverlappingFragments", false);
                Plotline.setShouldDetectOverlappingFragments(shouldDetect);
            }
            if (cb.has("shouldRefreshDynamicWidgets")) {
                boolean shouldRefresh = cb.optBoolean("shouldRefreshDynamicWidgets", true);
                Plotline.getInstance().setShouldRefreshDynamicWidgets(shouldRefresh);
            }
            if (cb.has("shouldPreserveWidgetHeightOnRebuild")) {
                boolean shouldPreserve = cb.optBoolean("shouldPreserveWidgetHeightOnRebuild", false);
                Plotline.getInstance().setShouldPreserveWidgetHeightOnRebuild(shouldPreserve);
            }
            if (cb.has("shouldReportWidgetDimensionsOnImageLoad")) {
                boolean shouldReport = cb.optBoolean("shouldReportWidgetDimensionsOnImageLoad", true);
                Plotline.getInstance().setShouldReportWidgetDimensionsOnImageLoad(shouldReport);
            }
            if (cb.has("dynamicWidgetRefreshIntervalInMilliseconds")) {
                int interval = cb.optInt("dynamicWidgetRefreshIntervalInMilliseconds", 1000);
                Plotline.getInstance().setDynamicWidgetRefreshIntervalInMilliseconds(interval);
            }
            if (cb.has("groupedWidgetScaleFactors")) {
                // The scale-factor map is emptied before refilling, so keys absent from this
                // response are dropped; a value that is not numeric makes getDouble throw into the
                // outer catch.
                Plotline.getInstance().getGroupedWidgetScaleFactors().clear();
                JSONObject factors = cb.getJSONObject("groupedWidgetScaleFactors");
                Iterator<String> keys = factors.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Plotline.getInstance().getGroupedWidgetScaleFactors().put(key, factors.getDouble(key));
                }
            }
            if (cb.has("shouldAllowConcurrentTriggers")) {
                boolean allow = cb.optBoolean("shouldAllowConcurrentTriggers", false);
                Plotline.getInstance().setShouldAllowConcurrentTriggers(allow);
            }
            // Unlike most settings above, this one is applied even when the key is absent, so a
            // response without it sets activity events back to true.
            boolean shouldRegisterActivityEvents = cb.optBoolean( "shouldRegisterActivityEvents", true);
            Plotline.getInstance().setShouldRegisterActivityEvents(shouldRegisterActivityEvents);
            if (cb.has("shouldDisableReflectionForLegacyCheck")) {
                boolean shouldDisable = cb.optBoolean("shouldDisableReflectionForLegacyCheck", false);
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(shouldDisable);
            }
            if (cb.has("featureFlags")) {
                JSONArray flags = cb.getJSONArray("featureFlags");
                // Feature flag syncing is handed to TaskRunner with this task's application
                // context.
                TaskRunner.execute(new FeatureFlagsSyncTask(context, flags));
            }
            if (cb.has("sessionRecording")) {
                try {
                    JSONObject srConfig = cb.getJSONObject("sessionRecording");
                    boolean enabled = srConfig.optBoolean("enabled", false);
                    String sessionId = srConfig.optString("sessionId", "");
                    // Recording starts only when enabled is true and sessionId is non-empty;
                    // missing values default to an 1800 second maximum duration, a 1000 ms
                    // screenshot interval and Wi-Fi only.
                    if (enabled && !sessionId.isEmpty()) {
                        SessionRecorder.RecordingConfig config = new SessionRecorder.RecordingConfig();
                        config.enabled = true;
                        config.sessionIdPrefix = sessionId;
                        config.maxDurationSeconds = srConfig.optLong("maxSessionDuration", 1800L);
                        config.frameIntervalMs = srConfig.optInt("screenshotInterval", 1000);
                        config.wifiOnly = srConfig.optBoolean("wifiOnly", true);
                        if (srConfig.has("autoMaskedViews")) {
                            JSONArray maskedViews = srConfig.getJSONArray("autoMaskedViews");
                            config.maskedViewTypes = new java.util.HashSet<>();
                            for (int i = 0; i < maskedViews.length(); i++) {
                                // Names are upper-cased with Locale.ROOT before lookup, so
                                // "button" matches a ViewType constant named BUTTON; names that
                                // match no constant are skipped without failing the recording
                                // setup.
                                String typeStr = maskedViews.getString(i).toUpperCase(Locale.ROOT);
                                try {
                                    config.maskedViewTypes.add(ViewType.valueOf(typeStr));
                                } catch (IllegalArgumentException ignored) {
                                }
                            }
                        }
                        if (srConfig.has("excludedPages")) {
                            JSONArray excludedPages = srConfig.getJSONArray("excludedPages");
                            config.excludedPages = new ArrayList<>();
                            for (int i = 0; i < excludedPages.length(); i++) {
                                config.excludedPages.add(excludedPages.getString(i));
                            }
                        }
                        SessionRecorder.getInstance().startRecording(config);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            if (cb.has("enabledAnalyticsCodes")) {
                JSONArray codes = cb.optJSONArray("enabledAnalyticsCodes");
                if (codes != null) {
                    Plotline.getInstance().setEnabledAnalyticsCodes(PlotlineUtils.arrayToStringSet(codes));
                }
            }
            // The core event, attribute, composite event and study data are applied after all
            // optional settings, and setInitialized follows them, so the SDK is marked ready only
            // once these are loaded.
            Plotline.getInstance().setEvents(PlotlineUtils.arrayToStringSet(eventsArray));
            Plotline.getInstance().setAttributes(PlotlineUtils.arrayToStringSet(attributesArray));
            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEventsMap);
            Plotline.getInstance().getStudyStore().clear();
            Plotline.getInstance().getStudyStore().addData(studiesArray);
            Plotline.getInstance().setInitialized(true);
            // An empty identify and the App Open event are sent right after the SDK is marked
            // initialized.
            Plotline.identify(new JSONObject());
            Plotline.track("Default: App Open");
            Log.d("Plotline", "Plotline SDK successfully initialized");

            // Server-supplied events are tracked in order; a JSONException at one element ends the
            // loop there, leaving the earlier events tracked.
            if (cb.has("serverEvents")) {
                try {
                    JSONArray serverEvents = cb.getJSONArray("serverEvents");
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject evt = serverEvents.getJSONObject(i);
                        Plotline.track(evt.getString("eventName"), evt.getJSONObject("properties"));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            // Each listed URL is prefetched through DimensionUtils with no callback; a failure
            // stops further prefetching but not the steps below.
            if (cb.has("res")) {
                try {
                    JSONArray resources = cb.getJSONArray("res");
                    for (int i = 0; i < resources.length(); i++) {
                        String url = resources.getString(i);
                        DimensionUtils.prefetchImageResource(url, context, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }

            // Each callback runs in its own try so one throwing does not stop the rest; the list
            // is cleared afterwards so callbacks run only once.
            List<InitCallback> callbacks = Plotline.getInstance().getInitCallbacks();
            for (final InitCallback initCallback : callbacks) {
                try {
                    initCallback.onInitialized();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            Plotline.getInstance().clearCallBacks();

            // Events tracked before init are replayed in their original order after the callbacks,
            // then the queue is cleared.
            List<Pair<String, JSONObject>> events = Plotline.getInstance().getPreInitEvents();
            for (Pair<String, JSONObject> event : events) {
                Plotline.track(event.first, event.second);
            }
            Plotline.getInstance().clearPreInitEvents();

            // Attributes queued before init are sent in a single identify call, and only when at
            // least one was queued.
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }
            Plotline.getInstance().getIdentityManager().loadIdentity(context);

            // The WebView preload and the flags below use defaults whenever their keys are absent,
            // so each response resets them rather than keeping earlier values.
            if (cb.optBoolean("shouldInitializeWebView", true))
                PlotlineUtils.preloadWebView(context);

            boolean shouldCheckAccessibilityNodeInfo = cb.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);

            boolean shouldDisableFragmentExclusion = cb.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);

            boolean shouldEnableDebugEvents = cb.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            boolean shouldEnableImageFail = cb.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFail);

            boolean shouldEnableSmoothBackdropTransition = cb.optBoolean("shouldEnableSmoothBackdropTransition", true);
            Plotline.getInstance().setShouldEnableSmoothBackdropTransition(shouldEnableSmoothBackdropTransition);

            boolean shouldEnableCrashAnalytics = cb.optBoolean("shouldEnableCrashAnalytics", false);
            PlotlineCrashInitProvider.setCrashAnalyticsEnabled(context, shouldEnableCrashAnalytics);
            // Pending crash uploads run only on KitKat or newer, after the crash-analytics setting
            // has been stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CrashHandler.uploadPendingCrashes(context);
            }

            boolean shouldScaleFontSize = cb.optBoolean("shouldScaleFontSize", false);
            Plotline.setShouldScaleFontSize(context, shouldScaleFontSize);

        } catch (Exception e) {
            // Any exception reaching here skips every later step; thrown before setInitialized, it
            // leaves the SDK uninitialized and the queued pre-init events and callbacks untouched.
            DebugHelper.logException(e);
            // a config that cannot be read fails the init callbacks (after a success they are cleared)
            PlotlineUtils.notifyInitFailure(e.toString());
        }
    }
}

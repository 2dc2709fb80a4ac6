/*
 * Sends the SDK's HTTP requests. Each static method builds a JSON body, adds the header map from
 * buildHeaders and enqueues a Retrofit call on one of the two Retrofit instances from
 * RetrofitProvider. Responses are either ignored, turned into a follow-up flow for the flow store,
 * or passed to one of the callback interfaces declared at the bottom. Several methods also track
 * an analytics event right after enqueueing, so the event does not wait on the request's outcome.
 * Methods that need attribute values first run an AttributeTask and build the body in its
 * completion lambda, while uploadToS3 writes raw bytes over HttpURLConnection on one shared worker
 * thread.
 */
package so.plotline.insights.Network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.CachedInitData;
import so.plotline.insights.Database.InitDataStore;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Static-only helper with no instance state; the only shared field is the single-thread executor
 * at the bottom, which uploadToS3 uses.
 */
public class APIHelper {

    /**
     * Writes to the Android error log with the API label in front, e.g. logError("Init API",
     * "timeout") logs "Error in Init API: timeout".
     */
    public static void logError(String api, String errorString) {
        Log.e("Plotline", "Error in " + api + ": "+ errorString);
    }

    /**
     * Builds the header map sent with every request. The context is optional: with one, an empty
     * in-memory api key or app version falls back to the value saved in KeyValueStore, and with
     * null the in-memory value is sent as is, possibly empty. The ref-id, timezone and the two RAM
     * headers are left out when their value is not available; all other headers are put on every
     * call.
     */
    public static Map<String, String> buildHeaders(Context context) {
        final Map<String, String> headers = new HashMap<String, String>();

        final Plotline plotlineInstance = Plotline.getInstance();

        String apiKey = plotlineInstance.getApiKey();
        // The stored key is read only when the in-memory one is empty, so a key set at runtime
        // always wins over the saved one.
        if(apiKey.isEmpty() && context != null) {
            apiKey = KeyValueStore.getString(context, "apiKey", "");
        }
        headers.put("api-key", apiKey);

        String refId = plotlineInstance.getIdentityManager().getRefId();
        // Without a reference id the header is left out entirely rather than sent as an empty
        // string.
        if(!refId.isEmpty()){
            headers.put("ref-id", refId);
        }

        String deviceId = plotlineInstance.getIdentityManager().getDeviceId();
        headers.put("device-id", deviceId);

        // A failing timezone lookup is ignored, so header building never aborts the request; the
        // timezone header is then simply missing.
        try {
            headers.put("timezone", TimeZone.getDefault().getID());
        }
        catch (Exception e){
            //swallow
        }

        headers.put("locale", Plotline.getInstance().getsLocale());

        headers.put("sdk", plotlineInstance.getDefaultAttributes().getSdkVersion());
        headers.put("platform", plotlineInstance.getDefaultAttributes().getPlatform());

        String appVersion = plotlineInstance.getDefaultAttributes().getAppVersion();
        if(appVersion.isEmpty() && context != null) {
            appVersion = KeyValueStore.getString(context, "appVersion", "");
        }
        headers.put("app-version", appVersion);

        String isTestUser = plotlineInstance.getIsTestUserHeader();
        headers.put("test-user", isTestUser);

        // Numeric screen values are sent as strings, e.g. a density of 2.75 becomes "2.75" and the
        // tablet flag becomes "true" or "false".
        headers.put("screen-height-dp", String.valueOf(DimensionUtils.getScreenHeightDp()));
        headers.put("screen-width-dp", String.valueOf(DimensionUtils.getScreenWidthDp()));
        headers.put("screen-orientation", PlotlineUtils.getOrientationName());
        headers.put("is-tablet", String.valueOf(PlotlineUtils.isLargeScreen()));
        headers.put("screen-density", String.valueOf(PlotlineUtils.getScreenDensity()));

        headers.put("androidVersion", Plotline.getInstance().getDefaultAttributes().getAndroidVersion());

        // Memory figures are read through the currently resumed activity; when no stats come back,
        // both RAM headers are skipped together rather than one of them sent alone.
        PlotlineUtils.MemoryStats memoryInfo = PlotlineUtils.getMemoryStats(Plotline.getInstance().getResumedActivity());
        if (memoryInfo != null) {
            headers.put("availableRam", String.valueOf(memoryInfo.availableMb));
            headers.put("totalRam", String.valueOf(memoryInfo.totalMb));
        }

        return headers;
    }

    /**
     * Calls the init endpoint on the secondary Retrofit instance. When a cached init response
     * exists, it goes into the body as oldResponseBody. On success the parsed reply, that same old
     * body and the caller's callback are handed to an InitDataStore task. Every failure path that
     * has an error message goes to notifyInitFailure instead.
     */
    public static void initialize(JsonCallback callback) {
        SdkApi sdkApi = RetrofitProvider.getSecondaryRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();

        // The cache is read only once the database is ready; before that, the request goes out
        // with the empty body {}.
        CachedInitData cachedInitData = PlotlineUtils.isDbReady() ? InitDataStore.getCachedInitData() : null;
        String oldResponseBody = cachedInitData != null ? cachedInitData.oldResponseBody : null;
        if(oldResponseBody != null)
            try {
                jsonBody.put("oldResponseBody", oldResponseBody);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

        DebugHelper.log("[PL_TRACE] APIHelper.init request userId="
                + plotlineInstance.getIdentityManager().getRefId()
                + " deviceId=" + plotlineInstance.getIdentityManager().getDeviceId()
                + " hasCachedInitData=" + (oldResponseBody != null));

        // Passing null means the headers use only in-memory values, with no fallback to stored
        // ones.
        Call<ResponseBody> call = sdkApi.initSdk(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Retrofit leaves body() null for non-2xx statuses. The error body, if any, is
                    // read and reported as an init failure. A null body without an error body
                    // signals nothing, and the callback is not called on that path.
                    if (response.body() == null) {
                        DebugHelper.log("[PL_TRACE] APIHelper.init onResponse EARLY-RETURN null body"
                                + ", code=" + response.code()
                                + " hasErrorBody=" + (response.errorBody() != null));
                        if (response.errorBody() != null) {
                            String error = response.errorBody().string();
                            logError("Init API", error);
                            PlotlineUtils.notifyInitFailure(error);
                        }
                    } else {
                        String responseStr = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseStr);
                        DebugHelper.log("[PL_TRACE] APIHelper.init onResponse SUCCESS code=" + response.code()
                                + " topLevelKeys=" + jsonResponse.length());
                        // Parsing happens on the Retrofit callback thread. The parsed object goes
                        // to InitDataStore through TaskRunner, together with the old body that was
                        // sent.
                        TaskRunner.execute(new InitDataStore(oldResponseBody, jsonResponse, callback));
                    }
                } catch (IOException | JSONException e) {
                    DebugHelper.log("[PL_TRACE] APIHelper.init onResponse THREW " + e.getClass().getName()
                            + ": " + e.getMessage());
                    logError("Init API", e.toString());
                    DebugHelper.logException(e);
                    PlotlineUtils.notifyInitFailure(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                DebugHelper.log("[PL_TRACE] APIHelper.init onFailure " + (t != null ? t.toString() : "null throwable"));
                // A null throwable is only traced; no init failure is reported in that case.
                if(t != null) {
                    logError("Init API", t.toString());
                    PlotlineUtils.notifyInitFailure(t.toString());
                }
            }
        });
    }

    /**
     * Registers an event definition on the primary Retrofit instance and ignores the outcome.
     * Optional arguments are added only when non-null, e.g. registerEvent("Buy", null,
     * "MainActivity", null) sends just eventName and activityName.
     */
    public static void registerEvent(String eventName, List<String> eventPropertyKeys, String activityName, List<String> androidIds) {
        DebugHelper.log("[PL_TRACE] APIHelper.registerEvent eventName=" + eventName);
        // This is the primary Retrofit instance; only initialize, uploadPageImage, registerPage
        // and updatePushPermission use the secondary one.
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("eventName", eventName);

            // The lists are copied element by element into JSONArrays. An empty list still sends
            // an empty array; only null leaves the key out.
            if(eventPropertyKeys != null) {
                JSONArray eventPropertyKeysArray = new JSONArray();

                for (String key : eventPropertyKeys) {
                    eventPropertyKeysArray.put(key);
                }

                jsonBody.put("propertyKeys", eventPropertyKeysArray);
            }

            if(activityName != null) {
                jsonBody.put("activityName", activityName);
            }

            if(androidIds != null) {
                JSONArray androidIdsArray = new JSONArray();

                for (String id : androidIds) {
                    androidIdsArray.put(id);
                }
                jsonBody.put("androidIds", androidIdsArray);
            }

        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.registerEvent(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Sends attributes wrapped as {"attributes": [...]} and ignores the result. A null array
     * leaves the key out, because JSONObject.put with a null value removes the key.
     */
    public static void sendAttributes(JSONArray attributes) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("attributes", attributes);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.registerAttribute(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Posts one study answer and ignores the result. The timestamp is the device's wall-clock time
     * in milliseconds at the moment the body is built, not when the answer was given.
     */
    public static void submitStudyAnswer(String studyId, String questionId, JSONArray answer, Boolean isCompleted) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("studyId", studyId);
            jsonBody.put("questionId", questionId);
            jsonBody.put("answer", answer);
            jsonBody.put("isCompleted", isCompleted);
            jsonBody.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.saveResponse(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Asks the secondary instance for a page image upload URL and passes the test-user token as an
     * extra call argument. The response goes to a ScreenshotUploadCallback built from the image
     * path and the caller's callback.
     */
    public static void uploadPageImage(String clientPageId, String imgFile, JsonCallback callback) {

        SdkApi sdkApi = RetrofitProvider.getSecondaryRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("clientPageId", clientPageId);
            jsonBody.put("operation", "putObject");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.getPageUploadUrl(buildHeaders(null), plotlineInstance.getTestUserToken(), jsonBody.toString());
        call.enqueue(new ScreenshotUploadCallback(imgFile, callback));
    }

    /**
     * Registers a captured page with its image path, pixel size, element list and orientation.
     * Only a failed request is logged, at debug level; the response is not read.
     */
    public static void registerPage(String imgPath, String clientPageId, int pageHeight, int pageWidth, JSONArray pageElements, String pageOrientation) {

        SdkApi sdkApi = RetrofitProvider.getSecondaryRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("clientPageId", clientPageId);
            jsonBody.put("pageImage", imgPath);
            jsonBody.put("pageHeight", pageHeight);
            jsonBody.put("pageWidth", pageWidth);
            jsonBody.put("pageElements", pageElements);
            jsonBody.put("pageOrientation", pageOrientation);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.registerPage(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("Plotline", "Error in Page Register" + t.toString());
            }
        });
    }

    /**
     * Asks the server which of the locally eligible campaigns to show. It first collects the union
     * of attribute keys and a merged event-attribute map across all campaigns, so a single
     * AttributeTask fetches every needed value. The task's completion lambda then sorts campaign
     * ids by type into the body and sends it, with the response going to a
     * TriggerCampaignCallback.
     */
    public static void triggerCampaign(List<Campaign> eligibleCampaigns, String triggerEvent, JSONObject properties, JsonCallback callback) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        Set<String> flattenedAttributeKeys = new HashSet<>();
        Map<String, Set<String>> flattenedEventAttributes = new HashMap<>();
        // A key shared by several campaigns is fetched once: campaigns needing {plan, city} and
        // {plan} give the key set {plan, city}.
        for(Campaign eligibleCampaign : eligibleCampaigns){
            flattenedAttributeKeys.addAll(eligibleCampaign.attributeKeys);
            PlotlineUtils.mergeStringSetMaps(flattenedEventAttributes, PlotlineUtils.parseEventAttributes(eligibleCampaign.attributes));
        }

        // When concurrent triggers are not allowed, the study-shown flag is raised now, before the
        // asynchronous attribute lookup, so it is already set while this request is pending.
        if(!Plotline.getInstance().getShouldAllowConcurrentTriggers()){
            DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign blocking concurrent triggers -> setStudyShown(true)");
            Plotline.getInstance().setStudyShown(true);
        }
        // The key list is copied from the HashSet, so its order follows the set and not the order
        // of the campaigns.
        TaskRunner.execute(new AttributeTask(new ArrayList<>(flattenedAttributeKeys), flattenedEventAttributes, (userAttributes, eventAttributes) -> {
            JSONObject jsonBody = new JSONObject();

            JSONArray flowIdsArray = new JSONArray();
            JSONArray journeyFlowIdsArray = new JSONArray();
            JSONArray studyIdsArray = new JSONArray();
            JSONArray journeyIdsArray = new JSONArray();

            JSONObject userAttributesObject = new JSONObject();
            try{
                for(Campaign eligibleCampaign : eligibleCampaigns){
                    // Campaign types other than STUDY, FLOW and JOURNEY are skipped without
                    // notice. FLOW campaigns are cast to FlowModel. Those with a journeyId go into
                    // journeyFlowIds as {journeyId, flowId} objects; the rest go into flowIds as
                    // plain ids.
                    switch (eligibleCampaign.campaignType){
                        case "STUDY":
                            studyIdsArray.put(eligibleCampaign.id);
                            break;
                        case "FLOW":
                            FlowModel flowModel = (FlowModel) eligibleCampaign;

                            if(flowModel.journeyId != null){
                                JSONObject currentFlow = new JSONObject();
                                currentFlow.put("journeyId", flowModel.journeyId);
                                currentFlow.put("flowId", flowModel.id);
                                journeyFlowIdsArray.put(currentFlow);
                            }
                            else {
                                flowIdsArray.put(flowModel.id);
                            }
                            break;
                        case "JOURNEY":
                            journeyIdsArray.put(eligibleCampaign.id);
                            break;
                    }
                }

                // A repeated attribute key overwrites the earlier value, so the last AttributeData
                // with that key is sent.
                for (AttributeData attr : userAttributes){
                    userAttributesObject.put(attr.key, attr.value);
                }

                // The event attribute map is wrapped with JSONObject's map constructor instead of
                // being copied key by key.
                JSONObject eventAttributesObject = new JSONObject(eventAttributes);

                jsonBody.put("flowIds", flowIdsArray);
                jsonBody.put("studyIds", studyIdsArray);
                jsonBody.put("journeyIds", journeyIdsArray);
                jsonBody.put("journeyFlowIds", journeyFlowIdsArray);
                jsonBody.put("triggerEvent", triggerEvent);
                // A null properties argument is sent as an empty object, so the properties key is
                // always present.
                if(properties != null)
                    jsonBody.put("properties", properties);
                else
                    jsonBody.put("properties", new JSONObject());
                jsonBody.put("userAttributes", userAttributesObject);
                jsonBody.put("eventAttributes", eventAttributesObject);
            }catch (JSONException e) {
                DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign body build THREW "
                        + e.getClass().getName() + ": " + e.getMessage());
                DebugHelper.logException(e);
            }

            DebugHelper.log("[PL_TRACE] APIHelper.triggerCampaign request triggerEvent=" + triggerEvent
                    + " flowIds=" + flowIdsArray.length()
                    + " journeyFlowIds=" + journeyFlowIdsArray.length()
                    + " studyIds=" + studyIdsArray.length()
                    + " journeyIds=" + journeyIdsArray.length());

            // The headers are built here, after the attribute lookup finishes, so they reflect
            // state at send time rather than when triggerCampaign was called.
            Call<ResponseBody> call = sdkApi.triggerCampaign(buildHeaders(null), jsonBody.toString());

            call.enqueue(new TriggerCampaignCallback(callback));
        }));
    }

    /**
     * Overload without reward ids or labels. Because properties is null, the tracked event takes
     * its labels from the stored flow model, if one exists.
     */
    public static void saveFlowAction(String flowId, String stepId, FlowStep flowStep,
                                      String journeyId, String actionType, String action,
                                      Boolean isCompleted, String actionProperties, String effect,
                                      String target) {
        saveFlowAction(flowId, stepId, flowStep, journeyId, actionType, action, isCompleted, actionProperties, null, null, effect, target, null);
    }

    /**
     * Overload that passes labels through as the properties argument, so they replace the flow
     * model's labels on the tracked event.
     */
    public static void saveFlowAction(String flowId, String stepId, FlowStep flowStep,
                                      String journeyId, String actionType, String action,
                                      Boolean isCompleted, String actionProperties, String effect,
                                      String target, JSONObject labels) {
        saveFlowAction(flowId, stepId, flowStep, journeyId, actionType, action, isCompleted, actionProperties, null, null, effect, target, labels);
    }

    /**
     * Records an impression or action on a flow step in two independent parts. It enqueues the
     * save request, whose reply may carry a next flow that is added to the flow store, and it then
     * tracks an analytics event at once. A show action tracks the Flow Shown event with load
     * timings; any other action tracks Flow Action with the action id.
     */
    public static void saveFlowAction(String flowId, String stepId, FlowStep flowStep,
                                      String journeyId, String actionType, String action,
                                      Boolean isCompleted, String actionProperties,
                                      String userRewardId, String rewardId,
                                      String effect,
                                      String target,
                                      JSONObject properties) {
        DebugHelper.log("[PL_TRACE] APIHelper.saveFlowAction entry actionType="
                + actionType + " flowId=" + flowId + " stepId=" + stepId);
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        Long apiTime = null;
        Long loadTime = null;
        try {
            // Load timings are looked up only for show actions. The first value of the pair is the
            // API time and the second the load time. Any lookup error leaves both null, so neither
            // key is sent.
            if(actionType != null && actionType.equals("show")){
                Pair<Long, Long> flowMetaData = PlotlineUtils.getCampaignLoadTimes(flowId);
                if(flowMetaData != null){
                    apiTime = flowMetaData.first;
                    loadTime = flowMetaData.second;
                }
            }
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("flowId", flowId);
            jsonBody.put("stepId", stepId);
            jsonBody.put("actionType", actionType);
            jsonBody.put("action", action);
            jsonBody.put("isCompleted", isCompleted);
            // Optional strings are added only when non-empty, so a null reward id and an empty one
            // produce the same body.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                jsonBody.put("actionProperties", actionProperties);
            }
            if (userRewardId != null && !userRewardId.isEmpty()) {
                jsonBody.put("userRewardId", userRewardId);
            }
            if (rewardId != null && !rewardId.isEmpty()) {
                jsonBody.put("rewardId", rewardId);
            }
            if (journeyId != null && !journeyId.isEmpty()) {
                jsonBody.put("journeyId", journeyId);
            }
            if(apiTime != null){
                jsonBody.put("apiTime", apiTime);
            }
            if(loadTime != null){
                jsonBody.put("loadTime", loadTime);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.saveFlowAction(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body means an error status, and nothing more is done. If the reply lacks
                // data.nextFlow, getJSONObject throws and the exception is only logged, so no flow
                // is added.
                if (response.body() == null)
                    return;
                try {
                    String responseStr = response.body().string();
                    JSONObject responseObj = new JSONObject(responseStr);
                    JSONObject data = responseObj.getJSONObject("data");
                    JSONObject nextFlow = data.getJSONObject("nextFlow");
                    JSONArray flowJsonArray = new JSONArray();
                    // addFlows takes an array, so the single next flow is wrapped in a one-element
                    // array.
                    flowJsonArray.put(nextFlow);
                    Plotline.getInstance().getFlowStore().addFlows(flowJsonArray);
                } catch (Exception e){
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // This event block runs after the request is enqueued, so an exception here only drops the
        // analytics event and never the save request.
        try {
            // Labels are looked up in the flow store's flowsById map only when no explicit
            // properties were given; explicit properties replace them further down.
            JSONObject campaignProperties = null;
            if(properties == null) {
                FlowModel flowModel = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                if (flowModel != null) {
                    campaignProperties = flowModel.labels;
                }
            }

            String eventName = "Plotline Flow Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", flowId);
            eventProperties.put("stepId", stepId);

            if (effect != null){
                eventProperties.put("effect", effect);
            }
            if (target != null){
                eventProperties.put("target", target);
            }

            // The standardised step id is added only when a step is given and its value is
            // non-empty.
            if (flowStep != null && !flowStep.standardisedStepId.isEmpty()) {
                eventProperties.put("standardisedStepId", flowStep.standardisedStepId);
            }

            // Any actionType other than exactly "show" becomes a Flow Action event, e.g. "click"
            // or "dismiss".
            if(!actionType.equals("show")){
                eventName = "Plotline Flow Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);

                if (rewardId != null && !rewardId.isEmpty()) {
                    eventProperties.put("rewardId", rewardId);
                }
            }
            else {
                if(apiTime != null){
                    eventProperties.put("apiTime", apiTime);
                }
                if(loadTime != null){
                    eventProperties.put("loadTime", loadTime);
                }
            }

            // actionProperties is parsed as a JSON object, and each key is copied into the event
            // as a string, overwriting any same-named key set above. For example, {"rating":5}
            // adds rating "5". A parse failure falls into the catch below, and no event is
            // tracked.
            if (actionProperties != null && !actionProperties.isEmpty()) {
                JSONObject meta = new JSONObject(actionProperties);
                Iterator<String> keysItr = meta.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    eventProperties.put(key, meta.getString(key));
                }
            }

            // Explicit properties take priority over the flow model's labels found earlier.
            if(properties != null) {
                campaignProperties = properties;
            }

            PlotlineUtils.trackEvent(eventName, eventProperties, campaignProperties);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reports a control-group assignment for a widget. It saves a show action with the widget id
     * as both flow id and step id and an empty action. As in saveFlowAction, a next flow in the
     * reply is added to the flow store. It then tracks the Control Group Assigned event, tagged
     * with the flow's labels when the flow is known.
     */
    public static void trackControlGroup(String widgetId) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("flowId", widgetId);
            jsonBody.put("stepId", widgetId);
            jsonBody.put("actionType", "show");
            jsonBody.put("action", "");
            jsonBody.put("isCompleted", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.saveFlowAction(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null)
                    return;
                try {
                    String responseStr = response.body().string();
                    JSONObject responseObj = new JSONObject(responseStr);
                    JSONObject data = responseObj.getJSONObject("data");
                    JSONObject nextFlow = data.getJSONObject("nextFlow");
                    JSONArray flowJsonArray = new JSONArray();
                    flowJsonArray.put(nextFlow);
                    Plotline.getInstance().getFlowStore().addFlows(flowJsonArray);
                } catch (Exception e){
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        try {
            JSONObject campaignProperties = null;
            // When the widget id has no entry in flowsById, the event is tracked with null
            // campaign properties.
            FlowModel flowModel = Plotline.getInstance().getFlowStore().flowsById.get(widgetId);
            if (flowModel != null) {
                campaignProperties = flowModel.labels;
            }

            String eventName = "Plotline Control Group Assigned";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("flowId", widgetId);

            PlotlineUtils.trackEvent(eventName, eventProperties, campaignProperties);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Saves a story slide action through the same endpoint as flow actions, sending story and
     * slide ids instead of flow and step ids. It tracks Story Shown for "show" and Story Action
     * for any other type. No campaign labels are attached, and the reply is ignored.
     */
    public static void saveStoryAction(String storyId, String slideId, String actionType, String action, Boolean isCompleted) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("storyId", storyId);
            jsonBody.put("slideId", slideId);
            jsonBody.put("actionType", actionType);
            jsonBody.put("action", action);
            jsonBody.put("isCompleted", isCompleted);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.saveFlowAction(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        try {
            JSONObject campaignProperties = null;

            String eventName = "Plotline Story Shown";
            JSONObject eventProperties = new JSONObject();
            eventProperties.put("storyId", storyId);
            eventProperties.put("slideId", slideId);

            if(!actionType.equals("show")){
                eventName = "Plotline Story Action";
                eventProperties.put("actionType", actionType);
                eventProperties.put("actionId", action);
            }

            PlotlineUtils.trackEvent(eventName, eventProperties, campaignProperties);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Uploads a batch of queued events as {"eventsData": [...]}. Success depends on the reply's
     * status field: only the exact string "success" counts, and a missing field defaults to
     * "error". With a null callback the outcome is ignored.
     */
    public static void trackEvents(JSONArray eventDataList, UploadCallback callback){
        DebugHelper.log("[PL_TRACE] APIHelper.trackEvent count=" + (eventDataList != null ? eventDataList.length() : 0));
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("eventsData", eventDataList);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.trackEvent(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (callback == null){
                    return;
                }
                // A reply without a body makes the body read throw. That exception is caught and
                // reported through onFailure, like an unparsable reply.
                try {
                    String resp = response.body().string();
                    JSONObject responseObj = new JSONObject(resp);
                    String status = responseObj.optString("status", "error");
                    if(status.equals("success")){
                        callback.onSuccess(responseObj);
                    }
                    else{
                        callback.onFailure();
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(callback != null){
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Registers a push token only when it differs from the last stored token or when the stored
     * user is not the current one. It initialises the identity manager from the given context and
     * restores the endpoint from KeyValueStore. When no endpoint was ever stored, it returns
     * without sending anything. The last user id is stored per platform under "lastKnownUserId"
     * plus the platform, e.g. "lastKnownUserIdfcm".
     */
    public static void registerPushToken(Context context, String token, String platform){
        final Plotline plotlineInstance = Plotline.getInstance();
        plotlineInstance.getIdentityManager().initialize(context);
        String endpoint = KeyValueStore.getString(context, "endpoint", "");
        String lastKnownUserId = KeyValueStore.getString(context, "lastKnownUserId" + platform, "");

        if(endpoint.isEmpty()){
            return;
        }
        // The stored endpoint is applied before the Retrofit instance is fetched below, so the
        // request goes to that endpoint.
        Plotline.getInstance().setEndpoint(endpoint);

        String lastToken = "";
        // Platforms other than huawei and fcm keep lastToken empty, so any non-empty token counts
        // as changed for them.
        switch (platform) {
            case "huawei": {
                lastToken = KeyValueStore.getString(context, "huaweiToken", "");
                break;
            }
            case "fcm": {
                lastToken = KeyValueStore.getString(context, "fcmToken", "");
            }
        }

        // Either condition is enough: the same token still registers again when isCurrentUser
        // rejects the stored user id.
        if(!lastToken.equals(token) || !plotlineInstance.getIdentityManager().isCurrentUser(lastKnownUserId)){
            SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("token", token);
                jsonBody.put("platform", platform);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            // The context is passed here so an empty in-memory api key or app version falls back
            // to the saved value.
            Call<ResponseBody> call = sdkApi.registerPushToken(buildHeaders(context), jsonBody.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The token and user id are saved, and the Push Token Registered event is
                    // tracked, only for a 2xx reply. After a failure the stored values are
                    // unchanged, so the next call sends the token again.
                    if (response.isSuccessful()){
                        switch (platform) {
                            case "huawei": {
                                KeyValueStore.putString(context, "huaweiToken", token);
                                break;
                            }
                            case "fcm": {
                                KeyValueStore.putString(context, "fcmToken", token);
                            }
                        }
                        JSONObject eventProperties = new JSONObject();
                        try {
                            eventProperties.put("platform", platform);
                            eventProperties.put("token", token);
                        } catch (JSONException e) {
                        }
                        Plotline.track("Default: Push Token Registered", eventProperties);
                        KeyValueStore.putString(context, "lastKnownUserId" + platform, plotlineInstance.getIdentityManager().getUserId());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Reports the notification permission state to the secondary instance and ignores the result.
     */
    public static void updatePushPermission(Boolean granted){
        SdkApi sdkApi = RetrofitProvider.getSecondaryRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("granted", granted);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.savePushPermission(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Overload for notification events that have no action value.
     */
    public static void trackPushNotification(Context context, String notificationId, String campaignId, String actionType){
        trackPushNotification(context, notificationId, campaignId, actionType, null);
    }

    /**
     * Records a step in a push notification's lifecycle. Both a stored endpoint and a stored app
     * version are required; without either, nothing is sent or tracked. A next flow in the reply
     * is added to the flow store. The event name depends on actionType: "received" gives Received,
     * "click" gives Clicked with the action type and any action, and any other value keeps Shown.
     */
    public static void trackPushNotification(Context context, String notificationId, String campaignId, String actionType, String action){
        Plotline.getInstance().getIdentityManager().initialize(context);
        String endpoint = KeyValueStore.getString(context, "endpoint", "");
        String appVersion = KeyValueStore.getString(context, "appVersion", "");

        if(endpoint.isEmpty() || appVersion.isEmpty()) {
            return;
        }
        // The endpoint is set before the Retrofit instance is created, as in registerPushToken.
        Plotline.getInstance().setEndpoint(endpoint);

        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("campaignId", campaignId);
            jsonBody.put("notificationId", notificationId);
            jsonBody.put("actionType", actionType);
            if(action != null) {
                jsonBody.put("action", action);
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.savePushAction(buildHeaders(context), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null)
                        return;
                    String responseStr = response.body().string();
                    JSONObject responseObj = new JSONObject(responseStr);
                    JSONObject data = responseObj.getJSONObject("data");
                    JSONObject nextFlow = data.getJSONObject("nextFlow");
                    JSONArray flowJsonArray = new JSONArray();
                    flowJsonArray.put(nextFlow);
                    Plotline.getInstance().getFlowStore().addFlows(flowJsonArray);
                } catch (Exception e){
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });

        // This tracking runs right after enqueueing, whatever the request's outcome; a null
        // actionType throws here and only skips the event.
        try {
            String eventName = "Plotline Push Notification Shown";

            JSONObject eventProperties = new JSONObject();
            eventProperties.put("campaignId", campaignId);
            eventProperties.put("notificationId", notificationId);

            if(actionType.equals("received")){
                eventName = "Plotline Push Notification Received";
            }
            else if(actionType.equals("click")){
                eventName = "Plotline Push Notification Clicked";
                eventProperties.put("actionType", actionType);
                if(action != null){
                    eventProperties.put("action", action);
                }
            }

            // Uses the context-aware tracking variant with no campaign labels.
            PlotlineUtils.trackEventWithContext(eventName, eventProperties, null, context);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Sends an empty JSON object to remove the current user from page capture. Only errors are
     * logged: the error body text when there is one, otherwise the exception or throwable.
     */
    public static void removePageCaptureUser(){
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        final Plotline plotlineInstance = Plotline.getInstance();

        JSONObject jsonBody = new JSONObject();

        Call<ResponseBody> call = sdkApi.removePageCaptureUser(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if(response.body() == null && response.errorBody() != null){
                        logError("Remove Page Capture User API", response.errorBody().string());
                    }
                } catch (Exception e) {
                    logError("Remove Page Capture User API", e.toString());
                    DebugHelper.logException(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if(t != null) {
                    logError("Remove Page Capture User API", t.toString());
                }
            }
        });
    }

    /**
     * Sends the changed flags only when there is at least one. The Feature Flags Updated event is
     * tracked with the given properties in every case, including an empty array.
     */
    public static void updateFeatureFlags(JSONArray updatedFlags, JSONObject eventProperties){
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);

        if (updatedFlags.length() > 0) {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("updatedFlags", updatedFlags);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            Call<ResponseBody> call = sdkApi.saveFeatureFlagAction(buildHeaders(null), jsonBody.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
        }

        try {
            JSONObject campaignProperties = null;
            PlotlineUtils.trackEvent("Plotline Feature Flags Updated", eventProperties, campaignProperties);
        }
        catch (Exception e) {
            DebugHelper.logException(e);
        }

    }

    /**
     * Resolves one flow step on the server with the attribute values it needs. Like
     * triggerCampaign, it gathers the step's attribute keys and event attributes, then builds the
     * body in the AttributeTask callback. The reply goes to a ResolveWidgetCallback. A null
     * flowStep still sends a request, with no attributes and no stepId.
     */
    public static void fetchFlowStep(FlowStep flowStep, String flowId, FlowFetchCallback callback) {
        Set<String> flattenedAttributeKeys = new HashSet<>();
        Map<String, Set<String>> flattenedEventAttributes = new HashMap<>();
        if(flowStep != null) {
            flattenedAttributeKeys.addAll(flowStep.attributeKeys);
            PlotlineUtils.mergeStringSetMaps(flattenedEventAttributes, PlotlineUtils.parseEventAttributes(flowStep.attributes));
        }

        // The headers and the request are built inside the completion lambda, once the attribute
        // values are known.
        TaskRunner.execute(new AttributeTask(new ArrayList<>(flattenedAttributeKeys), flattenedEventAttributes, (userAttributesData, eventAttributesData) -> {
            try {
                JSONObject userAttributesObject = new JSONObject();
                for (AttributeData attr : userAttributesData) {
                    userAttributesObject.put(attr.key, attr.value);
                }

                JSONObject eventAttributesObject = new JSONObject(eventAttributesData);

                JSONObject jsonBody = new JSONObject();
                if(flowStep != null) {
                    jsonBody.put("stepId", flowStep.stepId);
                }
                jsonBody.put("flowId", flowId);
                jsonBody.put("userAttributes", userAttributesObject);
                jsonBody.put("eventAttributes", eventAttributesObject);
                jsonBody.put("properties", new JSONObject());

                SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);
                Call<ResponseBody> call = sdkApi.resolveWidget(buildHeaders(null), jsonBody.toString());
                call.enqueue(new ResolveWidgetCallback(callback));
            } catch (JSONException e) {
                DebugHelper.logException(e);
                callback.onResult(null, false);
            }
        }));
    }

    /**
     * Uploads one chunk of recorded session events. The callback gets the data object when the
     * reply has one, the whole reply otherwise, and null for an error status, an unreadable reply
     * or a network failure.
     */
    public static void uploadSessionChunk(String sessionId, int chunkIndex, JSONArray events, String currentUrl, JsonCallback callback) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("sessionId", sessionId);
            jsonBody.put("chunkIndex", chunkIndex);
            jsonBody.put("events", events);
            jsonBody.put("currentUrl", currentUrl);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }

        Call<ResponseBody> call = sdkApi.uploadSessionChunk(buildHeaders(null), jsonBody.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Session Chunk API", response.errorBody().string());
                        }
                        callback.onResult(null);
                        return;
                    }
                    String respStr = response.body().string();
                    JSONObject respJson = new JSONObject(respStr);
                    // For example, {"data":{"ok":1}} passes {"ok":1}, while {"ok":1} without a
                    // data wrapper is passed whole.
                    if (respJson.has("data")) {
                        callback.onResult(respJson.getJSONObject("data"));
                    } else {
                        callback.onResult(respJson);
                    }
                } catch (Exception e) {
                    logError("Session Chunk API", e.toString());
                    DebugHelper.logException(e);
                    callback.onResult(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    logError("Session Chunk API", t.toString());
                }
                callback.onResult(null);
            }
        });
    }

    /**
     * Asks for an upload location for a session chunk, passing the session id and chunk index as
     * call arguments instead of a JSON body. The callback gets uploadUrl and s3Key from data, and
     * either is null when missing. It gets (null, null) for a null body, a reply without data, a
     * parse error or a network failure.
     */
    public static void requestChunkUpload(String sessionId, int chunkIndex, UploadUrlCallback callback) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);
        Call<ResponseBody> call = sdkApi.getSessionUploadUrl(buildHeaders(null), sessionId, chunkIndex);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        callback.onResult(null, null);
                        return;
                    }
                    String respStr = response.body().string();
                    JSONObject respJson = new JSONObject(respStr);
                    if (respJson.has("data")) {
                        JSONObject data = respJson.getJSONObject("data");
                        String uploadUrl = data.optString("uploadUrl", null);
                        String s3Key = data.optString("s3Key", null);
                        callback.onResult(uploadUrl, s3Key);
                    } else {
                        callback.onResult(null, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    callback.onResult(null, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onResult(null, null);
            }
        });
    }

    // ── Crash reporting ──────────────────────────────────────────────────────

    public static void requestCrashUpload(Context context, String crashId, CrashUploadCallback callback) {
        // Same shape as requestChunkUpload but keyed by crash id, and it also checks isSuccessful.
        // The context lets the headers fall back to the stored api key and app version.
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);
        Call<ResponseBody> call = sdkApi.getCrashUploadUrl(buildHeaders(context), crashId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String respStr = response.body().string();
                        JSONObject respJson = new JSONObject(respStr);
                        if (respJson.has("data")) {
                            JSONObject data = respJson.getJSONObject("data");
                            String uploadUrl = data.optString("uploadUrl", null);
                            String s3Key = data.optString("s3Key", null);
                            callback.onResult(uploadUrl, s3Key);
                        } else {
                            callback.onResult(null, null);
                        }
                    } else {
                        callback.onResult(null, null);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                    callback.onResult(null, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onResult(null, null);
            }
        });
    }

    /**
     * Posts the crash payload as is and reports only whether the HTTP status was 2xx. A network
     * failure reports false, and a null callback is allowed.
     */
    public static void submitPayload(Context context, JSONObject payload, PayloadCallback callback) {
        SdkApi sdkApi = RetrofitProvider.getRetrofit().create(SdkApi.class);
        Call<ResponseBody> call = sdkApi.reportCrash(buildHeaders(context), payload.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (callback != null) callback.onResult(response.isSuccessful());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) callback.onResult(false);
            }
        });
    }

    /**
     * Writes raw bytes with an HTTP PUT to a presigned URL on the shared single-thread executor,
     * so uploads run one at a time in submission order. Connect and read timeouts are 30 seconds
     * each. A 2xx status counts as success, and the callback runs on the executor thread.
     */
    public static void uploadToS3(String presignedUrl, byte[] data, String contentType, UploadResultCallback callback) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(presignedUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Content-Length is taken from the array length, so the full payload size is
                // declared before writing.
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();

                // The status is read once the body has been written. For example, 204 counts as
                // success and 403 does not.
                int statusCode = conn.getResponseCode();
                boolean success = statusCode >= 200 && statusCode < 300;

                if (!success) {
                    try {
                        InputStream errStream = conn.getErrorStream();
                        if (errStream != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(errStream));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                            reader.close();
                            DebugHelper.log("[APIHelper] S3 upload failed with code " + statusCode
                                    + ": " + sb.toString().substring(0, Math.min(500, sb.length())));
                        } else {
                            DebugHelper.log("[APIHelper] S3 upload failed with code " + statusCode);
                        }
                    } catch (Exception ignored) {
                        DebugHelper.log("[APIHelper] S3 upload failed with code " + statusCode);
                    }
                }
                callback.onResult(success);
            } catch (Exception e) {
                DebugHelper.log("[APIHelper] S3 upload exception: " + e.getMessage());
                DebugHelper.logException(e);
                callback.onResult(false);
            } finally {
                // The connection is released on every path, including after an exception.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Outcome of uploadToS3: true only for a 2xx status, false for other statuses and for
     * exceptions.
     */
    public interface UploadResultCallback {
        void onResult(boolean success);
    }

    /**
     * Result of requestChunkUpload: both values are null on any failure, and either can be null
     * alone when missing from the reply.
     */
    public interface UploadUrlCallback {
        void onResult(String uploadUrl, String s3Key);
    }

    /**
     * Same shape as UploadUrlCallback, used by requestCrashUpload.
     */
    public interface CrashUploadCallback {
        void onResult(String uploadUrl, String s3Key);
    }

    /**
     * Result of submitPayload: true for a 2xx status, false for other statuses or a network
     * failure.
     */
    public interface PayloadCallback {
        void onResult(boolean success);
    }

    /**
     * Result of fetchFlowStep; the JSON error path in this class passes (null, false).
     */
    public interface FlowFetchCallback {
        void onResult(JSONObject step, boolean aborted);
    }

    /**
     * One worker thread shared by all uploadToS3 calls and created when the class loads, so
     * uploads never run in parallel.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}

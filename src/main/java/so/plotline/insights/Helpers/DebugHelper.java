/*
 * Debug logging and event reporting for the SDK. log and both logException overloads write to
 * Logcat under the tag "Plotline" only when debug mode is on. trackEvent builds a JSON event on a
 * background HandlerThread that is started on first use. If the event's name is in the metric
 * events list, it is sent at once through APIHelper; otherwise it is queued in EventsBatchUploader
 * when the metric events type is "ALL", and dropped in any other case. sendDebugEvent and
 * trackAnalytics build on trackEvent, gated by the debug-event and enabled-analytics settings, and
 * trackAnalytics also removes duplicates through sentEventKeys for the life of the process.
 */
package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class DebugHelper {
    /**
     * Runs event work on handlerThread's looper; both are created by startEventThread and replaced
     * if the thread has died.
     */
    public static Handler handler;
    public static HandlerThread handlerThread;
    /**
     * Keys of analytics events already sent; no entry is ever removed here, so each key is tracked
     * at most once per process.
     */
    public static final ConcurrentHashMap<String, Boolean> sentEventKeys = new ConcurrentHashMap<>();

    /**
     * Synchronized so that callers racing on first use create a single thread and handler.
     */
    public static synchronized void startEventThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("DebugEventThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    // Key used to send an analytics event only once per flow, step, study and reason
    public static String buildEventKey(AnalyticsCode eventCode, Map<String, String> properties) {
        // With code name E and properties {flowId=f1, reason=r}, the loop yields "E:f1:::r".
        // Missing or null values become empty segments, so the fixed field order is part of the
        // key.
        StringBuilder keyBuilder = new StringBuilder(eventCode.name());
        String[] keys = {"flowId", "stepId", "studyId", "reason"};

        for (String key : keys) {
            String value = (properties != null && properties.get(key) != null) ? properties.get(key) : "";
            keyBuilder.append(":").append(value);
        }
        return keyBuilder.toString();
    }

    public static boolean markFirstOccurrence(String key) {
        // putIfAbsent is atomic, so when two threads race on the same key exactly one of them gets
        // true.
        return sentEventKeys.putIfAbsent(key, true) == null;
    }

    public static void log(String message) {
        boolean shouldLog = Plotline.getInstance().getShouldEnableDebug();

        if (shouldLog) {
            Log.d("Plotline", System.currentTimeMillis() + ", " + message);
        }
    }

    /**
     * The Exception and Throwable overloads print the same full stack trace; the language picks
     * the Exception overload for callers that pass an Exception.
     */
    public static void logException(Exception e) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            Log.d("Plotline", System.currentTimeMillis() + ", " + sStackTrace);
        }
    }

    public static void logException(Throwable e) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();

            Log.d("Plotline", System.currentTimeMillis() + ", " + sStackTrace);
        }
    }

    public static void trackEvent(String eventName, String category, Map<String, ?> data) {
        startEventThread();
        // Everything below runs on the event thread, so the caller returns before the event is
        // built or sent; failures there are only logged.
        handler.post(() -> {
            try {
                JSONArray events = new JSONArray();
                JSONObject property = new JSONObject();
                JSONObject event = new JSONObject().put("eventName", eventName);
                property.put("category", category);
                // Null values are skipped, so a key mapped to null does not appear in the
                // properties object.
                if (data != null && !data.isEmpty()) {
                    for (String key : data.keySet()) {
                        Object value = data.get(key);
                        if (value != null) {
                            property.put(key, value);
                        }
                    }
                }
                event.put("properties", property);
                // Names in the metric events list are sent at once as a one-element array; any
                // other event goes to the batch uploader only when the type is "ALL" and is
                // dropped otherwise.
                if (Plotline.getInstance().getMetricEvents().contains(eventName)) {
                    events.put(event);
                    APIHelper.trackEvents(events, null);
                } else if (Plotline.getInstance().getMetricEventsType().equals("ALL")) {
                    EventPayload payload = new EventPayload(event);
                    EventsBatchUploader.submitEvent(payload);
                }
            } catch (Exception e) {
                logException(e);
            }
        });
    }

    public static void sendDebugEvent(DebugCode code, Map<String, String> properties) {
        try {
            if (Plotline.getInstance().getShouldEnableDebugEvents()) {
                trackEvent("Plotline Debug Event", code.name(), properties);
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public static boolean isAnalyticsEnabled(AnalyticsCode eventCode) {
        try {
            // Any failure while reading the enabled codes is treated as disabled.
            return Plotline.getInstance().getEnabledAnalyticsCodes().contains(eventCode.name());
        } catch (Exception ex) {
            return false;
        }
    }

    public static void trackAnalytics(AnalyticsCode eventCode, Map<String, Object> properties) {
        try {
            if (isAnalyticsEnabled(eventCode)) {
                // Values are turned into strings only to build the dedupe key; trackEvent still
                // receives the original properties.
                Map<String, String> filters = new HashMap<>();

                if (properties != null) {
                    for (String key : properties.keySet()) {
                        Object value = properties.get(key);
                        if (value != null) {
                            filters.put(key, value.toString());
                        }
                    }
                }

                String eventKey = buildEventKey(eventCode, filters);
                // Only the first event for a given code, flow, step, study and reason is tracked;
                // other properties do not affect the key.
                if (markFirstOccurrence(eventKey)) {
                    trackEvent("Plotline Analytics Event", eventCode.name(), properties);
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }
}

/*
 * Factories fill the data map for the viewport, screenshot and custom event types. toJson places
 * that map under "data", next to type and timestamp.
 */
package so.plotline.insights.SessionReplay;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One session replay event, sent in the "events" array of a session chunk as
 * {"type", "timestamp", "data"}.
 */
public class SessionEvent {
    public final String type;
    public final long timestamp;
    /**
     * LinkedHashMap keeps keys in insertion order, and Android's JSONObject keeps that order too.
     * So toJson writes fields in the order the factories put them, which the session test's string
     * match relies on.
     */
    public final Map<String, Object> data = new LinkedHashMap<>();

    public SessionEvent(String type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public static SessionEvent createViewportEvent(String pageName, int width, int height, long timestamp) {
        SessionEvent event = new SessionEvent("viewport", timestamp);
        event.data.put("pageName", pageName);
        event.data.put("width", width);
        event.data.put("height", height);
        return event;
    }

    public static SessionEvent createScreenshotEvent(String s3Key, int width, int height, String format, int sizeBytes, long timestamp) {
        SessionEvent event = new SessionEvent("screenshot", timestamp);
        event.data.put("s3Key", s3Key);
        event.data.put("width", width);
        event.data.put("height", height);
        event.data.put("format", format);
        // The byte count is stored under "size", not "sizeBytes".
        event.data.put("size", sizeBytes);
        return event;
    }

    public static SessionEvent createCustomEvent(String name, Map<String, String> params, long timestamp) {
        SessionEvent event = new SessionEvent("custom", timestamp);
        event.data.put("name", name);
        // Params become a nested JSON object, so a chunk shows {"name":...,"params":{...}} rather
        // than a flat string.
        event.data.put("params", new JSONObject(params));
        return event;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("timestamp", timestamp);
        json.put("data", new JSONObject(data));
        return json;
    }
}

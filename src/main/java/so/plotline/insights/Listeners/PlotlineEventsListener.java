/*
 * A callback receiving an event name with its properties as a JSON object.
 */
package so.plotline.insights.Listeners;

import org.json.JSONObject;

public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}

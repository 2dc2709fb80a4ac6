/*
 * Stores user attributes and reports them. Before SDK initialization the attributes are parked as
 * pre-init attributes. Otherwise an empty object is filled with device and app defaults, names not
 * yet known to Plotline are registered, and each value is upserted into the attributes table. Then
 * exactly one reporting path runs. If any key is a realtime attribute, "$identify" is uploaded
 * immediately. Otherwise a batched "$identify" goes through EventsBatchUploader by metric events
 * type: "ALL" sends everything, and "SELECTED" sends only stored attribute names.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Network.UploadCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventsBatchUploader;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Task which saves attributes into the local db and uploads them.
 */
public class AttributesUploadTask extends AsyncTask<Void, Void, Void> {
    public final JSONObject attributes;

    public AttributesUploadTask(JSONObject attributes) {

        // Long values are stripped before the object is kept; the monitor receives the constructor
        // argument.
        this.attributes = PlotlineUtils.removeLongValues(attributes);
        AttributeMonitor.recordAttributes(attributes);
    }

    @Override
    public Void doInBackground(Void... params) {
        if (!Plotline.getInstance().getInitialized()) {
            // Returns before any upload; the queued attributes are left for Plotline to handle
            // after init.
            Plotline.getInstance().addPreInitAttributes(this.attributes);
            return null;
        }

        Plotline plotline = Plotline.getInstance();

        // Fill in default attributes when no attributes were given
        if (attributes != null && attributes.length() == 0) {
            try {
                attributes.put("os", plotline.getDefaultAttributes().getPlatform());
                attributes.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                attributes.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                attributes.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                attributes.put("locale", plotline.getsLocale());
                attributes.put("userId", plotline.getIdentityManager().getUserId());
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }

        // First check which attributes are new
        JSONArray newAttributes = new JSONArray();
        // Collects the keys Plotline does not know yet, so their names can be registered.
        for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
            String attribute = it.next();
            if (!plotline.getAttributes().contains(attribute)) {
                newAttributes.put(attribute);
            }
        }

        // Send new attrs if necessary
        if (plotline.shouldRegisterAttributesEvents() && newAttributes.length() > 0) {
            APIHelper.sendAttributes(newAttributes);
        }

        // Without a database, nothing is stored or reported as an event.
        if (plotline.getDb() == null) return null;

        // Upsert attributes into DB, then upload them
        try {
            AttributesDao attributesDao = plotline.getDb().getAttributesDao();

            for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                String attribute = it.next();
                // Upserts by name, storing each value as a string via getJsonValueAsString. A
                // value that fails conversion is logged, and only that attribute is skipped.
                AttributeData savedAttribute = attributesDao.findAttribute(attribute);
                if (savedAttribute == null) {
                    try {
                        AttributeData firstSavedAttribute = new AttributeData();
                        firstSavedAttribute.key = attribute;
                        firstSavedAttribute.value = PlotlineUtils.getJsonValueAsString(attributes, attribute);
                        attributesDao.insertAttribute(firstSavedAttribute);
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                    }
                } else {
                    try {
                        attributesDao.updateAttribute(attribute, PlotlineUtils.getJsonValueAsString(attributes, attribute));
                    } catch (JSONException e) {
                        DebugHelper.logException(e);
                    }
                }
            }

            String metricEventsType = Plotline.getInstance().getMetricEventsType();
            /**
             * If any attribute exists in realtimeAttributes set, send them as $identify event
             */
            Set<String> realtimeAttributes = Plotline.getInstance().getRealtimeAttributes();
            boolean isRealtimeAttr = false;
            // One realtime key is enough. For {"plan":..,"city":..} with "city" realtime, the
            // whole object is sent.
            if(realtimeAttributes != null && !realtimeAttributes.isEmpty()) {
                for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String attribute = it.next();
                    isRealtimeAttr = realtimeAttributes.contains(attribute);
                    if(isRealtimeAttr) break;
                }
            }
            if(isRealtimeAttr) {
                JSONArray eventsArray = new JSONArray();
                JSONObject eventJson = new JSONObject()
                        .put("eventName", "$identify")
                        .put("properties", attributes);
                eventsArray.put(eventJson);
                // Sent straight through APIHelper.trackEvents, not the batch queue. A reply
                // listing updatedWidgets starts a ClearWidgetDataTask, which merges them into the
                // stored widgets and reruns render callbacks.
                APIHelper.trackEvents(eventsArray, new UploadCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            // Expects the widgets under data.updatedWidgets in the reply; any
                            // other shape throws and is logged.
                            JSONArray updatedWidgetsJSON = data.getJSONObject("data").optJSONArray("updatedWidgets");
                            if (updatedWidgetsJSON != null && updatedWidgetsJSON.length() > 0) {
                                TaskRunner.execute(new ClearWidgetDataTask(updatedWidgetsJSON, true, true));
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                // Returns so the metric-type paths below do not send the same attributes a second
                // time.
                return null;
            }
            else if (metricEventsType.equals("ALL")) {
                /**
                 * Attributes should be sent as $identify event
                 */
                DebugHelper.log("Uploading Attributes" + attributes);
                // "ALL" queues every attribute, with original value types, as one batched event.
                EventsBatchUploader.submitEvent(new EventPayload("$identify", attributes));
            }
            else if (metricEventsType.equals("SELECTED")) {
                // An empty stored-attribute set means no key can qualify, so nothing is sent.
                if(Plotline.getInstance().getStoredAttributes().isEmpty()) {
                    //If no attributes are added to be sent for $identify event, do not do anything.
                    return null;
                }

                /**
                 * Attributes which are stored attributes will be sent as $identify event
                 */
                JSONObject props = new JSONObject();
                for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
                    String attribute = it.next();
                    if (Plotline.getInstance().getStoredAttributes().contains(attribute)) {
                        // Unlike the "ALL" path, values here are converted to strings.
                        props.put(attribute,PlotlineUtils.getJsonValueAsString(attributes, attribute));
                    }
                }
                // When none of the keys are stored attributes, no event is queued.
                if(props.length() > 0) {
                    EventsBatchUploader.submitEvent(new EventPayload("$identify", props));
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return null;
    }
}

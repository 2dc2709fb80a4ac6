/*
 * Parses one widget description from JSON into public fields, each keeping its default when its
 * key is absent. Nested objects go to the FlowStep, WidgetContent, RenderConfig and EventCondition
 * parsers; flowStep is the only field left null when its key is missing. Keys are read in field
 * order inside one try, so an exception, such as a wrong type under a nested key, is logged and
 * leaves every later field at its default.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetData {
    // Also the element id of the PlotlineWidget that shows it: cached widgets are grouped by it
    public String widgetId = "";
    public String type = "DEFAULT";
    public FlowStep flowStep;
    public WidgetContent storyGroup = new WidgetContent();
    public RenderConfig renderConfig = new RenderConfig();
    public double height = 0;
    public String loaderUrl = "";
    public JSONObject analyticsData = new JSONObject();
    public String payload = "";
    public boolean autoRefresh = false;
    public int refreshInterval = 1000;
    public boolean isTargetGroup = true;
    public String variant = "";
    public boolean showOnce = false;
    public long expiryTime = Long.MAX_VALUE;
    public List<EventCondition> conditions = new ArrayList<>();

    public WidgetData(JSONObject widget) {
        try {
            this.widgetId = widget.optString("widgetId", "");
            this.type = widget.optString("type", "DEFAULT");
            if (widget.has("flowStep") && !widget.isNull("flowStep"))
                this.flowStep = new FlowStep(widget.getJSONObject("flowStep"));
            if (widget.has("storyGroup") && !widget.isNull("storyGroup"))
                this.storyGroup = new WidgetContent(widget.getJSONObject("storyGroup"));
            if (widget.has("renderConfig") && !widget.isNull("renderConfig"))
                this.renderConfig = new RenderConfig(widget.getJSONObject("renderConfig"));
            // A missing or non-numeric height gives 0.
            this.height = widget.optDouble("height", 0);
            this.loaderUrl = widget.optString("loaderUrl", "");
            if (widget.has("analyticsData") && !widget.isNull("analyticsData"))
                this.analyticsData = widget.getJSONObject("analyticsData");
            this.payload = widget.optString("payload", "");
            this.autoRefresh = widget.optBoolean("autoRefresh", false);
            this.refreshInterval = widget.optInt("refreshInterval", 1000);
            // A missing isTargetGroup reads as true, so only an explicit false clears it.
            this.isTargetGroup = widget.optBoolean("isTargetGroup", true);
            this.variant = widget.optString("variant", "");
            this.showOnce = widget.optBoolean("showOnce", false);
            this.expiryTime = widget.optLong("expiryTime", Long.MAX_VALUE);
            // The JSON key is "userFilter", not "conditions". A value that is not an array throws,
            // is logged, and leaves conditions empty.
            if (widget.has("userFilter") && !widget.isNull("userFilter"))
                this.conditions = EventCondition.fromJsonArray(widget.getJSONArray("userFilter"));
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

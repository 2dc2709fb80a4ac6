package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CanvasElement {
    public StepLayout layout;
    // Position and size over the base view, in percent of its width and height
    public float x = 0.0f, y = 0.0f, width = 0.0f, height = 0.0f;

    public CanvasElement(JSONObject element) {
        try {
            if (element.has("layout") && !element.isNull("layout"))
                this.layout = new StepLayout(element.getJSONObject("layout"));
            this.x = (float) element.optDouble("x", 0);
            this.y = (float) element.optDouble("y", 0);
            this.width = (float) element.optDouble("width", 0);
            this.height = (float) element.optDouble("height", 0);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

/*
 * Reads one story slide from JSON: its type, media URL, background, display duration in ms
 * defaulting to 5000, overlay flag, optional layout and canvas elements.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Slide {
    public String id = "";
    public String slideType = "IMAGE";
    public String url = "";
    public String backgroundColor = "";
    public long duration = 5000;
    public boolean showOverlay = true;
    public StepLayout layout;
    public List<CanvasElement> canvasElements = new ArrayList<>();

    public Slide(JSONObject slide) {
        try {
            this.id = slide.optString("id", "");
            this.slideType = slide.optString("slideType", "IMAGE");
            this.url = slide.optString("url", "");
            this.backgroundColor = slide.optString("backgroundColor", "");
            this.duration = slide.optLong("duration", 5000);
            this.showOverlay = slide.optBoolean("showOverlay", true);
            if (slide.has("layout") && !slide.isNull("layout"))
                this.layout = new StepLayout(slide.getJSONObject("layout"));
            JSONArray elements = slide.optJSONArray("canvasElements");
            if (elements != null) {
                // A non-object entry throws out of the loop to the outer catch, so elements
                // already added stay and the remaining ones are dropped.
                for (int i = 0; i < elements.length(); i++) {
                    canvasElements.add(new CanvasElement(elements.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public String getStoryUrl() {
        return url;
    }

    public boolean isLottieEnabled() {
        // Decides Lottie by the URL suffix alone, case-sensitively: "anim.lottie" or "anim.json"
        // gives true, "anim.JSON" gives false.
        return url != null && (url.endsWith(".lottie") || url.endsWith(".json"));
    }
}

/*
 * Builds a tree of layout nodes from JSON. Each node reads its geometry, alignment and text
 * values, recurses into its "layouts" children, and attaches optional setting objects for video,
 * styles, carousel, grid, timer, cards, animation and canvas elements. A node is usable only when
 * valid is true. An invalid child or an invalid style makes its parent invalid as well, so one bad
 * leaf rejects every ancestor up to the root. Setting objects missing from the JSON keep their
 * default-constructed instances rather than becoming null.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Helpers.DebugHelper;

public class StepLayout {

    /**
     * False until the JSON constructor finishes successfully; the no-argument constructor leaves
     * it false.
     */
    public Boolean valid = false;
    public Integer offsetX = 0, offsetY = 0;
    public float[] margin = new float[4], padding = new float[4];
    public Float width = 0.0f, height = 0.0f;
    public Integer landscapeWidth = 400;
    public String alignX = "", alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";

    /**
     * The two spellings of distribution that the class names. distribution defaults to
     * UNEQUAL_TEXT when the key is absent.
     */
    public static String EQUAL_TEXT = "EQUAL";
    public static String UNEQUAL_TEXT = "UNEQUAL";

    public String distribution = UNEQUAL_TEXT;
    public StyleSettings styles = new StyleSettings();
    public Integer layoutWeight = 1;
    public Boolean setExplicitWidth = false;
    public List<StepLayout> children = new ArrayList<>();

    public ButtonAction onAction = new ButtonAction();

    public VideoSettings videoSettings = new VideoSettings();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public FloaterSettings floaterSettings = new FloaterSettings();
    public LottieSettings lottieSettings = new LottieSettings();
    public LayoutState rewardSettings = new LayoutState();
    public WebViewSettings webViewSettings = new WebViewSettings();
    public TimerConfig timerSettings = new TimerConfig();

    public CardContent cardWithLabelSettings = new CardContent();
    public CardStyle cardWithLabelContainerSettings = new CardStyle();

    public AnimationSettings animationSettings = new AnimationSettings();

    public boolean preloadWebview = false;

    // Canvas container children
    public List<CanvasElement> canvasElements = new ArrayList<>();

    public PlotlineWebView preloadedWebView;

    public StepLayout(JSONObject layout) {
         try {
             // optInt yields 0 for absent offsets, and optDouble below yields NaN for an absent
             // width or height, so these fields do not keep their declared defaults.
             this.offsetX = layout.optInt("offsetX");
             this.offsetY = layout.optInt("offsetY");

             JSONArray margins = layout.optJSONArray("margin");
             // Each of the first four JSON entries fills a slot by index, and missing slots stay
             // 0. An array with more than four entries throws, and the outer catch marks the node
             // invalid.
             this.margin = new float[4];
             if (margins != null) {
                 for (int i = 0; i < margins.length(); i++) {
                     this.margin[i] = (float)margins.optDouble(i);
                 }
             }

             JSONArray paddings = layout.optJSONArray("padding");
             this.padding = new float[4];
             if (paddings != null) {
                 for (int i = 0; i < paddings.length(); i++) {
                     this.padding[i] = (float)paddings.optDouble(i);
                 }
             }

             this.width = (float)layout.optDouble("width");
             this.height = (float)layout.optDouble("height");

             if (layout.has("landscapeWidth"))
                this.landscapeWidth = layout.optInt("landscapeWidth");
             this.alignX = layout.optString("alignX");
             this.alignY = layout.optString("alignY");

             this.layoutDirection = layout.optString("layoutDirection");
             this.value = layout.optString("value");
             this.layoutType = layout.optString("layoutType");

             // An absent layoutWeight becomes 0 here, replacing the field's initial 1.
             this.layoutWeight = layout.optInt("layoutWeight");

             this.setExplicitWidth = layout.optBoolean("setExplicitWidth", false);

             JSONArray children = layout.optJSONArray("layouts");
             // A malformed onAction object is ignored and the default ButtonAction is kept,
             // without invalidating the node.
             if (layout.has("onAction")) {
                 try {
                     this.onAction = new ButtonAction(layout.getJSONObject("onAction"));
                 } catch (JSONException ignored) { }
             }

             // Each child is parsed recursively. The first invalid child makes this node invalid
             // and returns at once, leaving styles and all later settings at their defaults.
             this.children.clear();
             if (children != null) {
                 for (int i = 0; i < children.length(); i++) {
                     StepLayout childLayout = new StepLayout(children.getJSONObject(i));
                     if (!childLayout.valid) {
                         valid = false;
                         return;
                     }
                     this.children.add(childLayout);
                 }
             }

             if (layout.has("videoSettings"))
                this.videoSettings = new VideoSettings(layout.getJSONObject("videoSettings"));

             if (layout.has("styles")) {
                 this.styles = new StyleSettings(layout.getJSONObject("styles"));
             } else {
                 this.styles.valid = true;       // no styles given, the default ones are used
             }
             // A style object that failed to parse rejects the node the same way an invalid child
             // does.
             if (!this.styles.valid) {
                 valid = false;
                 return;
             }

             if (layout.has("carouselSettings"))
                this.carouselSettings = new CarouselSettings(layout.getJSONObject("carouselSettings"));

            if (layout.has("gridSettings"))
                this.gridSettings = new GridSettings(layout.getJSONObject("gridSettings"));

             if (layout.has("floaterSettings"))
                this.floaterSettings = new FloaterSettings(layout.getJSONObject("floaterSettings"));

             if (layout.has("rewardSettings"))
                 this.rewardSettings = new LayoutState(layout.getJSONObject("rewardSettings"));

             if (layout.has("webViewSettings")) {
                 this.webViewSettings = new WebViewSettings(layout.getJSONObject("webViewSettings"));
             }

             if (layout.has("distribution"))
                this.distribution = layout.optString("distribution");

            // These settings are built only when the key holds a non-null value. has alone would
            // accept a JSON null, and getJSONObject would then throw.
            if (layout.has("lottieSettings") && !layout.isNull("lottieSettings")) {
                this.lottieSettings = new LottieSettings(layout.getJSONObject("lottieSettings"));
            }

            if (layout.has("timerSettings") && !layout.isNull("timerSettings")) {
                this.timerSettings = new TimerConfig(layout.getJSONObject("timerSettings"));
            }

            if (layout.has("cardWithLabelSettings") && !layout.isNull("cardWithLabelSettings")) {
                this.cardWithLabelSettings = new CardContent(layout.getJSONObject("cardWithLabelSettings"));
            }
            if (layout.has("cardWithLabelContainerSettings") && !layout.isNull("cardWithLabelContainerSettings")) {
                this.cardWithLabelContainerSettings = new CardStyle(layout.getJSONObject("cardWithLabelContainerSettings"));
            }
            if (layout.has("animationSettings") && !layout.isNull("animationSettings")) {
                this.animationSettings = new AnimationSettings(layout.getJSONObject("animationSettings"));
            }

            this.preloadWebview = layout.optBoolean("preloadWebview", false);

            // valid is set before canvas elements are parsed, but a throw while reading them still
            // reaches the catch and resets it to false.
            this.valid = true;

            // Parse canvas container children when present
            if (layout.has("canvasElements") && !layout.isNull("canvasElements")) {
                JSONArray arr = layout.optJSONArray("canvasElements");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        canvasElements.add(new CanvasElement(arr.getJSONObject(i)));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception above lands here, including one from a malformed nested object; fields
            // assigned before the failure keep their values.
            this.valid = false;
             DebugHelper.logException(e);
        }
    }

    /**
     * Leaves every field at its declared default, with valid false.
     */
    public StepLayout() {
    }
}

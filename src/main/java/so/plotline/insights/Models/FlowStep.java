/*
 * Parses one step of a flow from its JSON object into public fields that callers read directly,
 * with a default for every key that is missing. Nested objects are handed to StepLayout,
 * ClientElementSelector, ButtonAction and HapticConfig. After all fields are read, the constructor
 * searches the layout tree to set requestPushPermission, then sets valid from the layout's own
 * validity or the external-content flag. Any exception along the way is logged and leaves valid
 * false. The no-argument constructor gives an invalid step with the field defaults.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;

public class FlowStep {
    /**
     * Fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> TYPES_ELEMENT = Arrays.asList("COACHMARK", "BADGE", "TOOLTIP", "BANNER", "SPOTLIGHT");

    /**
     * Starts false and is set only at the end of the JSON constructor, so a default-constructed
     * step or one whose parsing threw stays invalid.
     */
    public boolean valid = false;
    public String stepId = "";
    public String stepType = "";
    public StepLayout layout = new StepLayout();
    public String flowId = "";
    public String standardisedStepId = "";

    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Left null, not empty, when the key is absent or JSON null, unlike triggerEvents which
     * defaults to an empty list; readers must check for null.
     */
    public List<String> screenNames;
    public String targetScreen = "";

    public String clientElementId = "";
    public String clientFragmentId = "";
    public ClientElementSelector clientElementSelector;
    public String elementTag = "";
    public String elementLabel = "";
    /**
     * Null unless the JSON has a marginFilter array; otherwise always exactly four floats.
     */
    public float[] marginFilter;
    public boolean hasBackdrop = false;
    public boolean attachAnchorView = false;

    public boolean persistent = false;
    public ButtonAction dismissAction = new ButtonAction();
    public String rewardConfig = "";
    public String rewardId = "";
    public int delay = 0;
    public int timeout = 0;
    public boolean requestPushPermission = false;
    public Integer cancelBehavior = 0;

    public boolean showCloseButton = false;
    public String closeButtonColor = "";
    public float closeButtonSize = 24.0f, closeButtonPadding = 4.0f;

    public Map<String, String> attributeValues = new HashMap<>();
    public List<String> monitoredAttributes = new ArrayList<>();
    public List<String> attributeKeys = new ArrayList<>();
    public JSONObject attributes = new JSONObject();
    public boolean hasExternalContent = false;

    public String audioSource = "";
    public boolean audioDisabled = false, loopAudio = false;
    public boolean isAudioCorrupted = true;
    public HapticConfig hapticConfig;

    public double widthRatio = 1.0;
    public boolean allowsMultiple = false, showAlways = false, preload = false;

    public FlowStep() {
    }

    public FlowStep(JSONObject step) {
        try {
            this.stepId = step.optString("stepId", "");
            this.stepType = step.optString("stepType", "");
            // The has/isNull check keeps the default empty StepLayout when layout is missing or
            // null, so this.layout is never null when hasEffect runs below.
            if (step.has("layout") && !step.isNull("layout"))
                this.layout = new StepLayout(step.getJSONObject("layout"));
            this.flowId = step.optString("flowId", "");
            this.standardisedStepId = step.optString("standardisedStepId", "");

            if (step.has("triggerEvents"))
                this.triggerEvents = PlotlineUtils.arrayToStringList(step.optJSONArray("triggerEvents"));
            if (step.has("screenNames") && !step.isNull("screenNames"))
                this.screenNames = PlotlineUtils.arrayToStringList(step.optJSONArray("screenNames"));
            this.targetScreen = step.optString("targetScreen", "");

            this.clientElementId = step.optString("clientElementId", "");
            this.clientFragmentId = step.optString("clientFragmentId", "");
            if (step.has("clientElementSelector") && !step.isNull("clientElementSelector"))
                this.clientElementSelector = new ClientElementSelector(step.getJSONObject("clientElementSelector"));
            this.elementTag = step.optString("elementTag", "");
            this.elementLabel = step.optString("elementLabel", "");
            // optJSONArray returns null when the key is missing or not an array, which leaves
            // marginFilter null.
            JSONArray margins = step.optJSONArray("marginFilter");
            if (margins != null) {
                this.marginFilter = new float[4];
                // Copies at most four entries: shorter arrays leave the rest at 0 and longer ones
                // are cut. Example: [8, 16] gives {8, 16, 0, 0}, and a non-numeric entry becomes
                // NaN from optDouble.
                for (int i = 0; i < margins.length() && i < 4; i++) {
                    this.marginFilter[i] = (float) margins.optDouble(i);
                }
            }
            this.hasBackdrop = step.optBoolean("hasBackdrop", false);
            this.attachAnchorView = step.optBoolean("attachAnchorView", false);

            this.persistent = step.optBoolean("persistent", false);
            if (step.has("dismissAction") && !step.isNull("dismissAction"))
                this.dismissAction = new ButtonAction(step.getJSONObject("dismissAction"));
            this.rewardConfig = step.optString("rewardConfig", "");
            this.delay = step.optInt("delay", 0);
            this.timeout = step.optInt("timeout", 0);
            // optInt returns a primitive that is boxed into the Integer field, so cancelBehavior
            // is not null after this constructor.
            this.cancelBehavior = step.optInt("cancelBehavior", 0);

            this.showCloseButton = step.optBoolean("showCloseButton", false);
            this.closeButtonColor = step.optString("closeButtonColor", "");
            this.closeButtonSize = (float) step.optDouble("closeButtonSize", 24.0);
            this.closeButtonPadding = (float) step.optDouble("closeButtonPadding", 4.0);

            if (step.has("attributeKeys"))
                this.attributeKeys = PlotlineUtils.arrayToStringList(step.optJSONArray("attributeKeys"));
            if (step.has("attributes") && !step.isNull("attributes"))
                this.attributes = step.getJSONObject("attributes");
            this.hasExternalContent = step.optBoolean("hasExternalContent", false);

            this.audioSource = step.optString("audioSource", "");
            this.audioDisabled = step.optBoolean("audioDisabled", false);
            this.loopAudio = step.optBoolean("loopAudio", false);
            if (step.has("hapticConfig") && !step.isNull("hapticConfig"))
                this.hapticConfig = new HapticConfig(step.getJSONObject("hapticConfig"));

            this.widthRatio = step.optDouble("widthRatio", 1.0);
            this.allowsMultiple = step.optBoolean("allowsMultiple", false);
            this.showAlways = step.optBoolean("showAlways", false);
            this.preload = step.optBoolean("preload", false);

            // Must run after layout is parsed, because it walks the finished layout tree looking
            // for a REQUEST_PUSH_PERMISSION action effect.
            this.requestPushPermission = hasEffect(this.layout, "REQUEST_PUSH_PERMISSION");
            // Computed last so that any exception above skips it and the catch sets valid false; a
            // step counts as valid if its layout is valid or if it carries external content even
            // with an invalid layout.
            this.valid = this.layout.valid || this.hasExternalContent;
        } catch (Exception e) {
            this.valid = false;
            DebugHelper.logException(e);
        }
    }

    /**
     * Null-safe accessor: returns null for a null step instead of throwing.
     */
    public static String getStepId(FlowStep step) {
        return step == null ? null : step.stepId;
    }

    /**
     * Depth-first search of the layout tree: checks this node's onAction.effect, then recurses
     * into each child, returning true at the first match. effect is on the left of equals, so a
     * null effect on a node simply does not match.
     */
    private static boolean hasEffect(StepLayout layout, String effect) {
        if (effect.equals(layout.onAction.effect)) {
            return true;
        }
        for (StepLayout child : layout.children) {
            if (hasEffect(child, effect)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Builds a flow campaign: the JSON goes to the Campaign constructor with "FLOW" and "flowId", then
 * the flow's own optional keys are copied, each field staying null when its key is absent.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FlowModel extends Campaign {
    public String flowType;
    public String clientElementId;
    public ClientElementSelector clientElementSelector;
    public String journeyId;

    public FlowModel(JSONObject flow) {
        super("FLOW", "flowId", flow);
        // A read that throws is logged and leaves the fields after it unset.
        try {
            if (flow.has("flowType"))
                this.flowType = flow.getString("flowType");
            if (flow.has("clientElementId"))
                this.clientElementId = flow.getString("clientElementId");
            // These two keys also skip an explicit JSON null.
            if (flow.has("clientElementSelector") && !flow.isNull("clientElementSelector"))
                this.clientElementSelector = new ClientElementSelector(flow.getJSONObject("clientElementSelector"));
            if (flow.has("journeyId") && !flow.isNull("journeyId"))
                this.journeyId = flow.getString("journeyId");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Tasks.TaskRunner;

public abstract class Campaign {
    public String id;
    public String campaignType;
    public List<String> triggerEvents;
    public List<EventCondition> userFilter;
    public List<String> attributeKeys = new ArrayList<>();
    public JSONObject attributes = new JSONObject();
    public boolean shouldIgnoreFreqCap = false;
    public List<String> dismissEvents = new ArrayList<>();
    public ModalConfig modalConfig;
    public JSONObject labels;

    public Campaign(String campaignType, String idKey, JSONObject campaign) {
        this.campaignType = campaignType;
        try {
            if (campaign.has(idKey))
                this.id = campaign.getString(idKey);
            if (campaign.has("triggerEvents"))
                this.triggerEvents = PlotlineUtils.arrayToStringList(campaign.getJSONArray("triggerEvents"));
            if (campaign.has("userFilter"))
                this.userFilter = EventCondition.fromJsonArray(campaign.getJSONArray("userFilter"));
            if (campaign.has("attributeKeys"))
                this.attributeKeys = PlotlineUtils.arrayToStringList(campaign.optJSONArray("attributeKeys"));
            if (campaign.has("attributes") && !campaign.isNull("attributes"))
                this.attributes = campaign.getJSONObject("attributes");
            this.shouldIgnoreFreqCap = campaign.optBoolean("shouldIgnoreFreqCap", false);
            if (campaign.has("dismissEvents"))
                this.dismissEvents = PlotlineUtils.arrayToStringList(campaign.optJSONArray("dismissEvents"));
            if (campaign.has("modalConfig") && !campaign.isNull("modalConfig"))
                this.modalConfig = new ModalConfig(campaign.getJSONObject("modalConfig"));
            if (campaign.has("labels") && !campaign.isNull("labels"))
                this.labels = campaign.getJSONObject("labels");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback callback) {
        TaskRunner.execute(new EligibilityTask(campaigns, callback));
    }
}

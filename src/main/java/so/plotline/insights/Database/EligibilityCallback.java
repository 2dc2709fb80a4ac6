/*
 * Receives the campaigns split into those eligible and those not.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

public interface EligibilityCallback {
    void onEligibilityResult(List<Campaign> eligibleCampaigns, List<Campaign> ineligibleCampaigns);
}

/*
 * Holds the resource id of the small notification icon.
 */
package so.plotline.insights.Models;

public class PlotlineNotificationConfig {
    public int smallIcon;

    public PlotlineNotificationConfig(int smallIcon) {
        this.smallIcon = smallIcon;
    }
}

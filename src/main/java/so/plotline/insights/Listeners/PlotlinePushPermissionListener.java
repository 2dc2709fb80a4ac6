/*
 * A callback reporting, as one boolean, whether push permission was granted.
 */
package so.plotline.insights.Listeners;

public interface PlotlinePushPermissionListener {
    void onPermission(boolean granted);
}

/*
 * A callback receiving one redirect URL string for the app to handle.
 */
package so.plotline.insights.Listeners;

public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}

/*
 * Callback interface whose single method, onLoaded, takes no arguments.
 */
package so.plotline.insights.FlowViews;

public interface LottieLoadCallback {
    void onLoaded();
}

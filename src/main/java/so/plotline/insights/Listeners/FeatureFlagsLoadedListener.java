/*
 * Declares a single no-argument onLoaded callback for feature flags loading.
 */
package so.plotline.insights.Listeners;

public interface FeatureFlagsLoadedListener {
    void onLoaded();
}

/*
 * A two-outcome callback: onInitialized on success, onFailure with an error message.
 */
package so.plotline.insights.Listeners;

public interface InitCallback {
    void onInitialized();

    void onFailure(String errorMessage);
}

/*
 * Declares one no-argument callback, onReload, for implementers to receive.
 */
package so.plotline.insights.FlowViews;

public interface WidgetReloadCallback {
    void onReload();
}

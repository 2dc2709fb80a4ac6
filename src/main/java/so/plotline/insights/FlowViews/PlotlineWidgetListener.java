/*
 * Callback receiving a widget's width and height in dp.
 */
package so.plotline.insights.FlowViews;

public interface PlotlineWidgetListener {
    void onWidgetReady(int widthDp, int heightDp);
}

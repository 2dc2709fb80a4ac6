/*
 * A callback reporting through one boolean whether a widget changed.
 */
package so.plotline.insights.Listeners;

public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean changed);
}

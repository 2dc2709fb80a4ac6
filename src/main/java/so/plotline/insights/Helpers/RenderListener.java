/*
 * A single-method callback that ListenerRegistry.reset invokes so a widget renders again.
 */
package so.plotline.insights.Helpers;

public interface RenderListener {
    void requestRender();
}

/*
 * A callback that hands redirect data over as a HashMap of strings.
 */
package so.plotline.insights.Listeners;

import java.util.HashMap;

public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> data);
}

/*
 * Receives how far a video was watched, as a string.
 */
package so.plotline.insights.FlowViews.Stories;

public interface VideoDepthListener {
    void onVideoWatched(String depth);
}

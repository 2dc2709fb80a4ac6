/*
 * Reports a prepared video's path and size, or the failure.
 */
package so.plotline.insights.FlowViews.Stories;

public interface StoryVideoCallback {
    void onVideoReady(String videoPath, int videoHeight, int videoWidth);

    void onVideoFailed(Exception e);
}

/*
 * Callbacks a story slide uses to drive its surrounding dialog: moving between slides and stories,
 * pausing or resuming progress, closing, and reporting actions.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.View;

public interface StoryDialogListener {
    void fadeOut(View view);

    void nextSlide();

    void previousSlide();

    void nextStory();

    void previousStory();

    void pauseProgress();

    void resumeProgress();

    void closeStory();

    void onSlideLoaded();

    void triggerCurrentButton();

    void onCanvasAction(String stepId, String buttonText, String actionType, String redirectLink, String data);
}

/*
 * Turns touches on a story slide into story commands sent through the fragment's dialog listener.
 * A GestureDetector classifies taps, long presses and flings; onTouch feeds it every event and
 * also handles finger release to end a long-press pause. A tap on the right half goes to the next
 * slide and on the left half to the previous one. Horizontal flings change the story, a downward
 * fling closes it and an upward one triggers the current button.
 */
package so.plotline.insights.FlowViews.Stories;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class StoryTouchListener implements View.OnTouchListener {

    public final StoryFragment fragment;
    public final String slideType;

    public GestureDetector gestureDetector;

    public StoryTouchListener(
            StoryFragment fragment,
            String slideType
    ) {
        this.fragment = fragment;
        this.slideType = slideType;

        // The detector takes the fragment's context at construction, so the listener must be built
        // once the fragment is attached.
        gestureDetector = new GestureDetector(fragment.getContext(), new GestureListener());
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets the detector go on to report taps, long
            // presses and flings for the same gesture.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            fragment.isLongPressed = true;
            if (slideType != null && slideType.equals("VIDEO")) {
                fragment.videoView.pause();
            }
            if (fragment.dialogListener != null) {
                fragment.dialogListener.pauseProgress();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handleGesture(e);
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final float distanceX = e2.getX() - e1.getX();
            final float distanceY = e2.getY() - e1.getY();
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            } else {
                if (Math.abs(distanceY) > 100 && Math.abs(velocityY) > 100) {
                    if (distanceY > 0)
                        onSwipeDown();
                    else
                        onSwipeUp();
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every event, so the detector sees each gesture in full.
        gestureDetector.onTouchEvent(event);
        // Progress is resumed before the video is played; a release without a long press changes
        // nothing here.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (fragment.isLongPressed) {
                if (fragment.dialogListener != null) {
                    fragment.dialogListener.resumeProgress();
                }
                if (slideType != null && slideType.equals("VIDEO")) {
                    fragment.videoView.play();
                }
                fragment.isLongPressed = false;
            }
        }
        return true;
    }

    private void onSwipeLeft() {
        nextStory();
    }

    private void onSwipeRight() {
        previousStory();
    }

    private void onSwipeDown() {
        closeStory();
    }

    private void onSwipeUp() {
        triggerCurrentButton();
    }

    public final void nextStory() {
        if (fragment.dialogListener != null) {
            fragment.dialogListener.nextStory();
        }
    }

    public final void previousStory() {
        if (fragment.dialogListener != null) {
            fragment.dialogListener.previousStory();
        }
    }

    public final void closeStory() {
        if (fragment.dialogListener != null) {
            fragment.dialogListener.closeStory();
        }
    }

    public final void triggerCurrentButton() {
        if (fragment.dialogListener != null) {
            fragment.dialogListener.triggerCurrentButton();
        }
    }

    /**
     * The width comes from the view that matches the slide type; for any other type it stays 0, so
     * any tap with x > 0 goes forward. Example: width 1080 and x=300 gives 300 < 540, the previous
     * slide; x=540 also goes back.
     */
    public final void handleGesture(MotionEvent e) {
        float containerWidth = 0;

        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (slideType != null && slideType.equals("IMAGE")) {
                containerWidth = fragment.imageView.getWidth();
            } else if (slideType != null && slideType.equals("LOTTIE")) {
                containerWidth = fragment.lottieView.getWidth();
            } else if (slideType != null && slideType.equals("VIDEO")) {
                containerWidth = fragment.videoContainer.getWidth();
            }

            if (e.getX() > containerWidth / 2) {
                if (fragment.dialogListener != null) {
                    fragment.dialogListener.nextSlide();
                }
            } else {
                if (fragment.dialogListener != null) {
                    fragment.dialogListener.previousSlide();
                }
            }
        }
    }

}

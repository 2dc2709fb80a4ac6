/*
 * Shows a flow step as a small floating, draggable dialog over an activity, built from the step
 * layout's first two children: a primary image or Lottie view and a secondary view that toggles
 * how much is shown. create checks the step with canShow before constructing. The constructor
 * converts margins to pixels and computes the left and right docking offsets, after which
 * buildLayout positions the window and adds the views and setupGestures wires taps. Dragging moves
 * the window, releasing snaps it to the nearer screen edge, and the visibility state decides how
 * far animateToVisibility slides the content off that edge. The window x and y offsets are
 * computed as distances from the screen centre.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.ButtonAction;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.R;

public class StepDialog extends Dialog implements View.OnTouchListener {
    public Activity activity;

    public ActionListener actionListener;
    public GestureDetector gestureDetector;

    public FrameLayout container;

    public StepLayout stepLayout;

    /**
     * All values are pixels. leftWidth and rightWidth are the window widths when docked at each
     * side: the first child's width plus its horizontal margins plus the layout's start or end
     * margin. leftX and rightX are the window offsets that put that outer edge against the screen
     * side, and lastTouchX and lastTouchY hold the previous raw touch point during a drag.
     */
    public int screenWidth,
            screenHeight,
            leftWidth,
            rightWidth,
            dialogHeight,
            leftX,
            rightX,
            lastTouchX,
            lastTouchY,
            topOffset,
            endMargin,
            bottomOffset,
            startMargin;

    /**
     * This side decides the slide direction and which way the secondary view faces.
     */
    public boolean isRightSide = true;
    public View secondaryView;
    public Boolean isAnimating = false;

    /**
     * FULLY_VISIBLE shows the content; PARTIALLY_VISIBLE and FULLY_HIDDEN both slide it a full
     * container width off the docked edge, and PARTIALLY_VISIBLE_HIDDEN slides it two thirds of
     * that width.
     */
    public enum Visibility {
        FULLY_VISIBLE,
        PARTIALLY_VISIBLE,
        FULLY_HIDDEN,
        PARTIALLY_VISIBLE_HIDDEN;

        public static Visibility[] all(){
            return new Visibility[]{FULLY_VISIBLE, PARTIALLY_VISIBLE, FULLY_HIDDEN, PARTIALLY_VISIBLE_HIDDEN};
        }
    }

    public Visibility visibility = Visibility.FULLY_VISIBLE;
    public FlowStep flowStep;

    // Static factory method to create the dialog when it can be shown
    public static StepDialog create(@NonNull Activity activity, FlowStep flowStep, ActionListener actionListener) {
        // Returns null when canShow fails, so callers have to check before showing.
        if (canShow(activity, flowStep)) {
            return new StepDialog(activity, flowStep, actionListener);
        }
        return null;
    }


    // Function to check if we can show the pip dialog
    public static boolean canShow(Activity appActivity, FlowStep flowStep) {
        // Check that the step and the activity are present
        if (flowStep == null || appActivity == null) {
            return false;
        }

        // Check if the flowStep is valid
        if (!flowStep.valid || !flowStep.layout.valid) {
            return false;
        }

        // Check if the flowStep has 2 children
        if (flowStep.layout.children.size() < 2) {
            // The constructor and buildLayout index children 0 and 1 directly; this check keeps
            // those reads in range.
            return false;
        }

        // Check if the layer type is IMAGE or LOTTIE for both layers
        if (!(flowStep.layout.children.get(0).layoutType.equals("IMAGE") || flowStep.layout.children.get(0).layoutType.equals("LOTTIE")) || !(flowStep.layout.children.get(1).layoutType.equals("IMAGE") || flowStep.layout.children.get(1).layoutType.equals("LOTTIE"))) {
            return false;
        }

        // Reject when both height and width of the first child are 0.0
        return (flowStep.layout.children.get(0).width != 0.0f || flowStep.layout.children.get(0).height != 0.0f);
    }

    public StepDialog(@NonNull Activity activity, FlowStep flowStep, ActionListener actionListener) {
        super(activity, R.style.plotline_pip_transparent);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // NOT_FOCUSABLE keeps key focus with the activity and lets touches outside the small
        // window pass through to it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        this.activity = activity;
        this.stepLayout = flowStep.layout;
        this.flowStep = flowStep;

        this.screenHeight = DimensionUtils.getScreenHeight();
        this.screenWidth = DimensionUtils.getScreenWidth();

        // The margin array is read as [0] top, [1] end, [2] bottom and [3] start, as the fields
        // assign them, converted from dp to pixels.
        topOffset = DimensionUtils.dpToPx(flowStep.layout.margin[0]);
        endMargin = DimensionUtils.dpToPx(flowStep.layout.margin[1]);
        bottomOffset = DimensionUtils.dpToPx(flowStep.layout.margin[2]);
        startMargin = DimensionUtils.dpToPx(flowStep.layout.margin[3]);

        int childRightMargin = DimensionUtils.dpToPx(stepLayout.children.get(0).margin[1]);
        int childLeftMargin = DimensionUtils.dpToPx(stepLayout.children.get(0).margin[3]);

        // The window height comes from the first child; the width is set later from leftWidth or
        // rightWidth.
        dialogHeight = DimensionUtils.dpToPx(stepLayout.children.get(0).height);

        try {
            // In fullscreen landscape the window may extend past the screen decorations, and on
            // API 30 and later the decor view asks for a stable, full-screen layout; any failure
            // is logged and construction continues.
            if (PlotlineUtils.isFullscreenLandscape(activity)) {
                // Let the dialog extend beyond the screen decorations
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        // Example at density 2: a first child 80 dp wide, a start margin of 16 dp and child
        // margins of 4 dp each give leftWidth = 160 + 32 + 8 + 8 = 208 px.
        leftWidth = DimensionUtils.dpToPx(stepLayout.children.get(0).width) + startMargin + childLeftMargin + childRightMargin;
        rightWidth = DimensionUtils.dpToPx(stepLayout.children.get(0).width) + endMargin + childLeftMargin + childRightMargin;

        // On a 1080 px screen with leftWidth 208, leftX = -(1080 - 208) / 2 = -436, which puts the
        // window's left edge at pixel 0; rightX mirrors this on the right.
        leftX = -(screenWidth - leftWidth) / 2;
        rightX = (screenWidth - rightWidth) / 2;

        this.actionListener = actionListener;


        // This has to run after every size is computed, because buildLayout reads them to place
        // the window.
        this.initialize();
    }

    public void initialize() {
        buildLayout();
        setupGestures();
    }

    /**
     * Sets gravity and mirroring for both views from visibility and side, then animates the
     * container's translationX over 150 ms. A 200 px container docked right slides 200 px for
     * PARTIALLY_VISIBLE and about 133 px for PARTIALLY_VISIBLE_HIDDEN.
     */
    public void animateToVisibility() {
        float targetTranslationX;
        float secondaryScaleX;
        int primaryGravity, secondaryGravity;
        switch (visibility) {
            case PARTIALLY_VISIBLE:
            case FULLY_HIDDEN:
                if (isRightSide) {
                    targetTranslationX = container.getWidth();
                    // In the sliding states the secondary view is flipped relative to its fully
                    // visible orientation, so it faces the opposite way on each side.
                    secondaryScaleX = -1f;
                    secondaryGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.START;
                } else {
                    targetTranslationX = -1 * container.getWidth();
                    secondaryScaleX = 1f;
                    secondaryGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.END;
                }
                break;
            case PARTIALLY_VISIBLE_HIDDEN:
                if (isRightSide) {
                    targetTranslationX = container.getWidth() / 1.5f;
                    secondaryScaleX = -1f;
                    secondaryGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.START;
                } else {
                    targetTranslationX = -1 * container.getWidth() / 1.5f;
                    secondaryScaleX = 1f;
                    secondaryGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.END;
                }
                break;
            case FULLY_VISIBLE:
            default:
                targetTranslationX = 0;
                if (isRightSide) {
                    secondaryScaleX = 1f;
                    secondaryGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.START;
                } else {
                    secondaryScaleX = -1f;
                    secondaryGravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    primaryGravity = Gravity.END;
                }
                break;
        }

        // This relies on secondaryView existing; buildLayout calls this only after adding it to
        // container, so its params are FrameLayout params.
        FrameLayout.LayoutParams secondaryParams = (FrameLayout.LayoutParams) secondaryView.getLayoutParams();

        // Mirror the secondary view horizontally depending on side and visibility
        secondaryView.setScaleX(secondaryScaleX);

        // Invalidate the view to ensure changes are applied
        secondaryView.setLayoutParams(secondaryParams);

        // Without a primary child, the gravity and slide steps are skipped.
        if (container.getChildCount() == 0) {
            return;
        }

        View primaryView = container.getChildAt(0);
        FrameLayout.LayoutParams primaryParams = (FrameLayout.LayoutParams) primaryView.getLayoutParams();

        // Both views pin to the same horizontal edge, START when docked right and END when docked
        // left, so the secondary view stays on the side that remains on screen while the container
        // slides.
        primaryParams.gravity = primaryGravity;
        secondaryParams.gravity = secondaryGravity;

        primaryView.setLayoutParams(primaryParams);
        secondaryView.setLayoutParams(secondaryParams);

        // translationX is relative to the container's laid-out position, so a target of 0 restores
        // full visibility whatever earlier slides did.
        ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationX", targetTranslationX);
        animator.setDuration(150);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // isAnimating is written only by this listener and covers the 150 ms slide.
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }


    /**
     * Chooses the edge by comparing the release point's raw X with half the screen width and
     * animates the window's x offset from startX to that edge over 250 ms. The slide runs only
     * after the snap ends, so isRightSide is already updated.
     */
    public void snapToSide(int startX, int finalRawX) {
        int targetX;

        // Determine the closest edge (left or right)
        if (finalRawX >= screenWidth / 2) {
            targetX = rightX;
            isRightSide = true;
        } else {
            targetX = leftX;
            isRightSide = false;
        }

        // Animate the movement to the closest edge
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "dialogX", startX, targetX);
        // The update listener writes each animated value through setDialogX, moving the window
        // frame by frame.
        animator.addUpdateListener(animation -> setDialogX((int) animation.getAnimatedValue()));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reapplies gravity, mirroring and slide for the side just chosen.
                animateToVisibility();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(250);
        animator.start();
    }

    public boolean onTouch(View v, MotionEvent event) {

        // The gesture detector sees every event first, so taps fire the step action even when
        // dragging is disabled.
        gestureDetector.onTouchEvent(event);

        // With drag disabled the event is still consumed, and no move or snap happens.
        if (stepLayout.floaterSettings.dragDisabled) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The snap starts from the window's current x; the raw X is made non-negative
                // before the midpoint test.
                snapToSide(getWindow().getAttributes().x, Math.abs((int) event.getRawX()));
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves by the change since the previous event rather than since ACTION_DOWN,
                // which is why the stored point is refreshed after each applied move.
                int dx = (int) event.getRawX() - lastTouchX;
                int dy = (int) event.getRawY() - lastTouchY;

                if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                    // Update the layout parameters to move the dialog
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.x += dx;
                    layoutParams.y += dy;
                    getWindow().setAttributes(layoutParams);

                    // Update last touch coordinates
                    lastTouchX = (int) event.getRawX();
                    lastTouchY = (int) event.getRawY();
                }
                break;
        }
        return true; // Consume the touch event
    }

    /**
     * Each call rewrites the window attributes and so repositions the dialog; this is also the
     * target of the snap animation.
     */
    public void setDialogX(int x) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = x;
        getWindow().setAttributes(layoutParams);
    }

    public final void setupGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (stepLayout.children.size() == 0) {
                    return true;
                }
                // A tap on the primary view runs the first child's onAction, and a null
                // requireDismiss or isDismissed defaults to true.
                ButtonAction action = stepLayout.children.get(0).onAction;

                if (actionListener != null) {
                    actionListener.onAction(
                            flowStep.stepId,
                            action.action,
                            action.effect,
                            action.target,
                            action.platform,
                            action.requireDismiss != null ? action.requireDismiss : true,
                            action.isDismissed != null ? action.isDismissed : true);
                }
                return true;
            }

        });
    }

    public final void buildLayout() {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(gradient);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);


        container = new FrameLayout(getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.setLayoutParams(containerParams);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The x and y set below are the offsets from the screen centre computed in the
        // constructor.
        params.gravity = Gravity.NO_GRAVITY;

        int dialogWidth;
        // Any alignX other than START docks right, and the window animation style enters from the
        // matching side.
        if (flowStep.layout.alignX.equals("START")) {
            dialogWidth = leftWidth;
            params.x = leftX;
            isRightSide = false;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            dialogWidth = rightWidth;
            params.x = rightX;
            isRightSide = true;
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        // On a 2000 px screen with a 300 px dialog and a bottomOffset of 40, y = (2000 - 300) / 2
        // - 40 = 810, leaving the window 40 px above the bottom edge; any alignY other than BOTTOM
        // anchors to the top plus topOffset.
        if (flowStep.layout.alignY.equals("BOTTOM")) {
            params.y = (screenHeight - dialogHeight) / 2 - bottomOffset;
        } else {
            params.y = -(screenHeight - dialogHeight) / 2 + topOffset;
        }


        // Apply the updated layout parameters
        getWindow().setAttributes(params);
        // The width depends on the side because only that side's outer margin is included.
        getWindow().setLayout(dialogWidth, dialogHeight);

        // If this check or the null check below returns early, setContentView is never reached and
        // no slide is set up.
        if (stepLayout.children.size() < 2) {
            return;
        }

        View primaryView = FlowViewBuilder.buildLayout(getContext(), stepLayout.children.get(0), flowStep, actionListener, false);
        if (primaryView == null) {
            return;
        }
        // Only the primary view receives drag and tap handling through onTouch.
        primaryView.setOnTouchListener(this);
        container.addView(primaryView);

        // Set Secondary View
        secondaryView = FlowViewBuilder.buildLayout(getContext(), stepLayout.children.get(1), flowStep, actionListener, false);
        container.addView(secondaryView);


        // The close icon overlays the top end corner and asks the listener to end rendering with
        // no action values.
        if (stepLayout.floaterSettings.showCloseIcon) {
            // Add an icon to close the dialog
            ImageView closeIcon = new ImageView(getContext());
            DimensionUtils.loadImage(stepLayout.floaterSettings.closeIconUrl, getContext(), closeIcon);

            FrameLayout.LayoutParams closeIconParams = new FrameLayout.LayoutParams(DimensionUtils.dpToPx(stepLayout.floaterSettings.closeIconWidth), DimensionUtils.dpToPx(stepLayout.floaterSettings.closeIconHeight));
            closeIconParams.gravity = Gravity.END | Gravity.TOP; // Position the icon at the top end
            closeIcon.setLayoutParams(closeIconParams);

            container.addView(closeIcon);

            closeIcon.setOnClickListener(v -> {
                if (actionListener != null) {
                    // Trigger the appropriate action
                    actionListener.onAction(
                            flowStep.stepId, // stepId
                            null, // actionValue
                            null, // action
                            null, // targetValue
                            null, // platform
                            true, // endRender
                            true // dismissData
                    );
                }
            });
        }


        // The container becomes the content only after all children are added. Clicking the
        // secondary view then toggles between FULLY_VISIBLE and PARTIALLY_VISIBLE, and other
        // states ignore the click.
        setContentView(container);
        secondaryView.setOnClickListener(v -> {
            if (visibility == Visibility.PARTIALLY_VISIBLE) {
                visibility = Visibility.FULLY_VISIBLE;
                animateToVisibility();
            } else if (visibility == Visibility.FULLY_VISIBLE) {
                visibility = Visibility.PARTIALLY_VISIBLE;
                animateToVisibility();
            }
        });
        // The starting state is FULLY_VISIBLE, whose target translation of 0 does not depend on
        // the container's measured width.
        animateToVisibility();
    }
}

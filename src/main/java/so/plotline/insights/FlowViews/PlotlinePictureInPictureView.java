/*
 * Shows a flow step's video in a transparent dialog that floats as a small window over the
 * activity, with optional expand/minimise and close icons. newInstance builds the step's content
 * and returns null unless it contains a FlowVideoView, so the constructor is reached with a video
 * present. The expanded flag is the state the toggle icon flips; applyState reads it and the video
 * settings to resize the window, swap the toggle image and tell the video view its mode.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.R;

// A small floating video window over the app that expands to full screen and back
public class PlotlinePictureInPictureView extends Dialog {
    public final FlowStep step;
    public final ActionListener actionListener;
    public final FlowVideoView videoView;
    public final VideoSettings videoSettings;
    public final FrameLayout root;
    public ImageView toggleIcon;
    /**
     * Starts minimised; only the toggle icon flips it.
     */
    public boolean expanded = false;

    public static PlotlinePictureInPictureView newInstance(Activity activity, ActionListener actionListener, FlowStep step) {
        View contentView = FlowViewBuilder.buildContentView(activity, step, actionListener);
        FlowVideoView videoView = FlowViewBuilder.findVideoView(contentView);
        if (videoView == null) {
            DebugHelper.log("[PL_TRACE] PlotlinePictureInPictureView has no video stepId=" + FlowStep.getStepId(step));
            return null;
        }
        return new PlotlinePictureInPictureView(activity, actionListener, step, contentView, videoView);
    }

    public PlotlinePictureInPictureView(Activity activity, ActionListener actionListener, FlowStep step, View contentView, FlowVideoView videoView) {
        super(activity, R.style.plotline_pip_transparent);
        this.step = step;
        this.actionListener = actionListener;
        this.videoView = videoView;
        this.videoSettings = videoView.stepLayout.videoSettings;

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not focusable and not touch-modal, so touches outside the small window and key input
        // keep reaching the activity behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Back does not dismiss it; the close icon instead reports an action to the listener.
        setCancelable(false);

        root = new FrameLayout(activity);
        root.addView(contentView, DimensionUtils.frameParams(contentView, Gravity.CENTER));

        int iconSize = DimensionUtils.dpToPx(videoSettings.minPipIconSize);
        int iconMargin = DimensionUtils.dpToPx(videoSettings.pipIconMargin);
        // The toggle icon is added only when both images exist, since it alternates between them.
        if (!videoSettings.expandUrl.isEmpty() && !videoSettings.minimizeUrl.isEmpty()) {
            toggleIcon = DimensionUtils.createIconView(activity, videoSettings.expandUrl, iconSize,
                    Gravity.TOP | Gravity.START, iconMargin, 0, 0, iconMargin);
            toggleIcon.setOnClickListener(v -> {
                expanded = !expanded;
                applyState();
            });
            root.addView(toggleIcon);
        }
        if (videoSettings.showCloseButton) {
            ImageView closeIcon = DimensionUtils.createIconView(activity, videoSettings.closeButtonUrl, iconSize,
                    Gravity.TOP | Gravity.END, iconMargin, iconMargin, 0, 0);
            if (closeIcon != null) {
                closeIcon.setOnClickListener(v -> {
                    if (actionListener != null) {
                        // The close icon removes nothing itself; it reports the step with no
                        // button or action values and with endRender and dismissData true.
                        actionListener.onAction(step.stepId, null, null, null, null, true, true);
                    }
                });
                root.addView(closeIcon);
            }
        }
        setContentView(root);
        // Applied once here so the window opens at its minimised size and position.
        applyState();
    }

    // Minimised: pipWidth wide at the configured corner; expanded: the whole screen on black
    public void applyState() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (expanded) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            root.setBackgroundColor(Color.BLACK);
        } else {
            boolean start = "START".equals(videoSettings.position);
            // The margin array is read with index 0 as the top offset, 1 as the offset from the
            // end and 3 as the offset from the start; index 2 is not read, and a null array means
            // no margin.
            float[] margin = videoSettings.margin != null ? videoSettings.margin : new float[4];
            params.width = DimensionUtils.dpToPx(videoSettings.pipWidth);
            // Height keeps the video's aspect ratio: a 480 px pipWidth and a 1920 x 1080 video
            // give 480 * 1080 / 1920 = 270 px. With no video width the height wraps the content.
            params.height = videoSettings.videoWidth > 0
                    ? params.width * videoSettings.videoHeight / videoSettings.videoWidth
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | (start ? Gravity.START : Gravity.END);
            // x is measured from the screen edge named by the gravity, so END uses the right-hand
            // margin.
            params.x = DimensionUtils.dpToPx(start ? margin[3] : margin[1]);
            params.y = DimensionUtils.dpToPx(margin[0]);
            root.setBackgroundColor(Color.TRANSPARENT);
        }
        getWindow().setAttributes(params);
        if (toggleIcon != null) {
            // The icon shows the next action: minimise while expanded, expand otherwise.
            DimensionUtils.loadImage(expanded ? videoSettings.minimizeUrl : videoSettings.expandUrl, getContext(), toggleIcon);
        }
        // Runs on every switch and on the first call from the constructor, passing the step's
        // border size along with the mode.
        videoView.setExpanded(expanded, step.layout.styles.borderSize);
    }
}

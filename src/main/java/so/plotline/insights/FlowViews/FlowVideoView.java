/*
 * Builds the video player frame for a flow step: a StoryVideoView with optional play/pause and
 * mute/unmute icons, a Lottie loading indicator and an optional background overlay. initViews runs
 * once from the constructor, creating the icons first so the video view and click handlers can use
 * them, then adding children in an order that sets their stacking. Player callbacks hide the
 * loader when playback is ready and, on the first rendered frame, apply the repeat and
 * default-mute settings. setExpanded later moves and resizes the mute icons for PIPVIDEO steps as
 * the picture-in-picture view grows or shrinks.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.FlowViews.Stories.VideoDepthListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieLoader;
import so.plotline.insights.PlotlineFlowController.ActionListener;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;

public class FlowVideoView extends FrameLayout {

    public Context context;
    public StoryVideoView videoView;
    public ImageView playButton, pauseButton, muteButton, unmuteButton;
    public StepLayout stepLayout;
    public View backgroundView;
    public FlowStep flowStep;
    /**
     * Vertical offset in pixels that lifts the mute icons clear of the empty band when a PIP video
     * is expanded. It is first set in initViews and can only grow in setExpanded.
     */
    public int extraHeight = 0;
    public Boolean expanded = false;
    public VideoDepthListener depthCallback;
    public ActionListener actionListener;
    public LottieAnimationView lottieView;

    public FlowVideoView(@NonNull Context context, StepLayout stepLayout, View backgroundView, FlowStep step, VideoDepthListener videoDepthCallback, ActionListener actionListener) {
        super(context);
        this.context = context;
        this.stepLayout = stepLayout;
        this.backgroundView = backgroundView;
        this.flowStep = step;
        this.depthCallback = videoDepthCallback;
        this.actionListener = actionListener;

        initViews();
    }

    /**
     * Does nothing unless there is a background view and the step is PIPVIDEO. Expanded uses
     * maxPipIconSize with extraHeight added to the bottom margin; collapsed uses minPipIconSize
     * with the border added to both margins.
     */
    public void setExpanded(boolean isExpanded, int borderWidth) {
        expanded = isExpanded;
        if (backgroundView != null && flowStep.stepType.equals("PIPVIDEO")) {
            if (expanded) {
                backgroundView.setVisibility(View.VISIBLE);

                // A background that does not fill the screen height may raise extraHeight.
                // Math.max keeps the larger value, so the offset never shrinks.
                if (backgroundView.getHeight() != DimensionUtils.getScreenHeight()) {
                    extraHeight = Math.max(extraHeight, backgroundView.getHeight());
                }

                if (muteButton != null && unmuteButton != null) {
                    // The resize is posted on the icon's queue, so it runs after the work already
                    // pending for that view.
                    muteButton.post(() -> {
                        int pipIconSize = DimensionUtils.dpToPx(stepLayout.videoSettings.maxPipIconSize);
                        DimensionUtils.updateIconLayout(muteButton, pipIconSize, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin) + extraHeight, 0);
                        DimensionUtils.updateIconLayout(unmuteButton, pipIconSize, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin) + extraHeight, 0);
                    });
                }
            } else {
                backgroundView.setVisibility(View.INVISIBLE);

                if (muteButton != null && unmuteButton != null) {
                    muteButton.post(() -> {
                        int pipIconSize = DimensionUtils.dpToPx(stepLayout.videoSettings.minPipIconSize);
                        // The border width is doubled and added to the dp margin before
                        // conversion. For example, a margin of 8 and a border of 2 give 12dp.
                        DimensionUtils.updateIconLayout(muteButton, pipIconSize, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin + 2*borderWidth), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin + 2*borderWidth), 0);
                        DimensionUtils.updateIconLayout(unmuteButton, pipIconSize, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin + 2*borderWidth), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin + 2*borderWidth), 0);
                    });
                }
            }

            this.invalidate();
            this.requestLayout();
        }
    }

    public void initViews() {
        LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutparams.gravity = Gravity.CENTER;

        // Play and pause icons are a fixed 40dp.
        int playerIconHeight = DimensionUtils.dpToPx(40);

        // Vertical space left above and below the video when it is scaled to the screen width
        if (stepLayout.videoSettings.videoHeight != 0) {
            // Half the screen height left over once the video is scaled to the screen width.
            // Multiplying before the integer division keeps precision. For example, a 1080x2340
            // screen and a 720x1280 video give 1280*1080/720 = 1920, then 2340-1920 = 420, halved
            // to 210.
            extraHeight = DimensionUtils.getScreenHeight() - (stepLayout.videoSettings.videoHeight * DimensionUtils.getScreenWidth())/stepLayout.videoSettings.videoWidth;
            extraHeight /= 2;
        }

        // Play
        playButton = DimensionUtils.createIconView(context,
                stepLayout.videoSettings.playButtonUrl,
                playerIconHeight,
                Gravity.CENTER, 0, 0, 0, 0);
        // createIconView can return null, so every icon is null-checked before use.
        if (playButton != null) {
            // Tapping play starts playback and hides both centre icons.
            playButton.setOnClickListener(v -> {
                if (!videoView.isPlaying()) {
                    videoView.play();
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.GONE);
                }
            });
        }

        // Pause
        pauseButton = DimensionUtils.createIconView(context,
                stepLayout.videoSettings.pauseButtonUrl,
                playerIconHeight,
                Gravity.CENTER, 0, 0, 0, 0);
        if (pauseButton != null) {
            // Pause starts hidden and is only shown by a tap on the frame while the video is
            // playing.
            pauseButton.setVisibility(View.GONE);
            pauseButton.setOnClickListener(v -> {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        }

        int muteIconSize = DimensionUtils.dpToPx(playerIconHeight);
        final List<String> popupStyles = Arrays.asList("BOTTOMSHEET", "MODAL", "PIPVIDEO", "FULLPAGECONTENT");

        // For these step types the icon size comes from minPipIconSize, which setExpanded also
        // uses for the collapsed state.
        if (popupStyles.contains(this.flowStep.stepType)) {
            muteIconSize = DimensionUtils.dpToPx(stepLayout.videoSettings.minPipIconSize);
        }

        // Mute
        muteButton = DimensionUtils.createIconView(context,
                stepLayout.videoSettings.unmuteUrl,
                muteIconSize,
                Gravity.BOTTOM | Gravity.RIGHT, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), 0);
        // Tapping mutes the player and swaps in unmuteButton. Both icons start INVISIBLE until the
        // first rendered frame picks one from defaultMute.
        if (muteButton != null) {
            muteButton.setVisibility(View.INVISIBLE);
            muteButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    // The listener is told of the mute before the player is muted.
                    actionListener.onAction(flowStep.stepId, "MUTE", "MUTE", null, "ANDROID", false, false);
                }

                videoView.mute();
                muteButton.setVisibility(View.INVISIBLE);
                unmuteButton.setVisibility(View.VISIBLE);
            });
        }

        // Unmute
        unmuteButton = DimensionUtils.createIconView(context,
                stepLayout.videoSettings.muteUrl,
                muteIconSize,
                Gravity.BOTTOM | Gravity.RIGHT, 0, DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), DimensionUtils.dpToPx(stepLayout.videoSettings.pipIconMargin), 0);
        if (unmuteButton != null) {
            unmuteButton.setVisibility(View.INVISIBLE);
            unmuteButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    // Unmute is reported to the listener the same way, before the player changes.
                    actionListener.onAction(flowStep.stepId, "UNMUTE", "UNMUTE", null, "ANDROID", false, false);
                }

                videoView.unmute();
                muteButton.setVisibility(View.VISIBLE);
                unmuteButton.setVisibility(View.GONE);
            });
        }

        // The third argument is true only when both layout width and height are -1. The fourth
        // argument marks PIPVIDEO steps.
        videoView = new StoryVideoView(
                context,
                null,
                stepLayout.width.floatValue() == -1.0F && stepLayout.height.floatValue() == -1.0F,
                flowStep.stepType.equals("PIPVIDEO"), depthCallback, stepLayout.videoSettings, null
        );
        videoView.trackStep(flowStep.stepId);
        videoView.setHeightVideo(stepLayout.videoSettings.videoHeight);
        videoView.setWidthVideo(stepLayout.videoSettings.videoWidth);
        videoView.setLayoutParams(layoutparams);

        // HLS URLs are streamed as they are. Any other URL is mapped through getVideoFilePath and
        // played from a local file.
        String videoFullUrl = VideoSettings.resolveVideoUrl(stepLayout);
        if(VideoSettings.isHlsUrl(videoFullUrl)) {
            videoView.setVideoURI(Uri.parse(videoFullUrl));
        } else {
            String videoPath = DimensionUtils.getVideoFilePath(context, videoFullUrl);
            if (videoFullUrl != null) {
                videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
            }
        }

        // setClipToOutline needs API 21, so the video is clipped to its outline only from Lollipop
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setClipToOutline(true);
        }

        // Without autoplay the play icon is the only way to start, so it is shown.
        if (stepLayout.videoSettings.autoplay) {
            videoView.play();
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Children are drawn in the order they are added. The video is added first, and the
        // loader, background and icons stack above it.
        addView(videoView);
        
        // An empty loadingLottie means no loader view, and the buffering callbacks then have
        // nothing to toggle.
        if (!stepLayout.videoSettings.loadingLottie.isEmpty()) {
            lottieView = new LottieAnimationView(getContext());
            lottieView.setRepeatCount(LottieDrawable.INFINITE);
            LottieLoader.load(context, lottieView, stepLayout.videoSettings.loadingLottie);
            // The loader is a loaderSize-dp square centred over the video.
            LayoutParams loaderParams = new LayoutParams(DimensionUtils.dpToPx(stepLayout.videoSettings.loaderSize), DimensionUtils.dpToPx(stepLayout.videoSettings.loaderSize));
            loaderParams.gravity = Gravity.CENTER;
            lottieView.setLayoutParams(loaderParams);
            lottieView.playAnimation();
            addView(lottieView);
        }

        // In background mode no play or pause icons or tap handler are added. The overlay stays
        // hidden until the first frame for non-PIP steps, or until setExpanded for PIP steps.
        if (stepLayout.videoSettings.isBackground) {
            if (backgroundView != null) {
                addView(backgroundView);
            }
            if (backgroundView != null) {
                backgroundView.setVisibility(View.INVISIBLE);
            }

            // Mute icons are only attached for the popup step types, and only when showMuteButton
            // is set.
            if (stepLayout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && popupStyles.contains(flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }
        } else {
            if (playButton != null && pauseButton != null) {
                addView(playButton);
                addView(pauseButton);
            }

            if (stepLayout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && popupStyles.contains(flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }

            // A tap does nothing while either centre icon is showing. Otherwise a paused video
            // shows play, and a playing video shows pause for 2000 ms before hiding it again.
            this.setOnClickListener(v -> {
                if (playButton != null && pauseButton != null) {
                    if (playButton.getVisibility() != View.VISIBLE && pauseButton.getVisibility() != View.VISIBLE) {

                        if (!videoView.isPlaying()) {
                            playButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.GONE);
                            playButton.bringToFront();
                        } else {
                            pauseButton.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.GONE);
                            pauseButton.bringToFront();
                            this.postDelayed(() -> pauseButton.setVisibility(View.GONE), 2000);
                        }
                    }
                }
            });
        }

        // Both listeners are attached only on API 17 and above. On older versions the first-frame
        // setup below never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setVideoStatusListener(new StoryVideoView.VideoStatusListener() {
                @Override
                public void onBuffering() {
                    if (lottieView != null) {
                        lottieView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReady() {
                    if (lottieView != null) {
                        lottieView.setVisibility(View.GONE);
                    }
                }
            });

            videoView.setOnPlayerListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    DebugHelper.log("[HLS] First Frame Rendered");

                    try {
                        // The listener removes itself so this setup runs only for the first frame.
                        videoView.getExoPlayer().removeListener(this);

                        // Non-PIP background videos reveal their overlay here; PIP steps leave it
                        // to setExpanded.
                        if (backgroundView != null && (stepLayout.videoSettings.isBackground && !flowStep.stepType.equals("PIPVIDEO"))) {
                            backgroundView.setVisibility(VISIBLE);
                        }

                        if (playButton != null) {
                            playButton.setVisibility(View.GONE);
                        }

                        if (stepLayout.videoSettings.repeat) {
                            videoView.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                        }

                        // defaultMute sets both the player state and the visible icon. A muted
                        // start shows unmuteButton and hides muteButton.
                        if (stepLayout.videoSettings.defaultMute) {
                            videoView.mute();
                        } else {
                            videoView.unmute();
                        }

                        if (muteButton != null && unmuteButton != null) {
                            if (stepLayout.videoSettings.defaultMute) {
                                muteButton.setVisibility(GONE);
                                unmuteButton.setVisibility(VISIBLE);
                            } else {
                                muteButton.setVisibility(VISIBLE);
                                unmuteButton.setVisibility(GONE);
                            }
                        }

                    } catch (Exception e) {
                        // Any exception is logged and swallowed, which skips the remaining setup
                        // steps for this frame.
                        DebugHelper.logException(e);
                    }
                }
            });
        }
    }
}

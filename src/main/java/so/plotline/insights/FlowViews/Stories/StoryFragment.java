/*
 * Shows one story slide as an image, a Lottie animation or a video, chosen by the slide's type
 * string, and reports load, buffering and failure events to a StoryDialogListener. newInstance
 * puts the slide's strings in the arguments and keeps the Slide and depth callback as fields.
 * onCreateView reads storySettings to set up the loader, inflates one of two layouts and starts
 * the content load; it also wraps the layout in an OverlayView when the slide has canvas elements.
 * Canvas elements are added only once markReady has run. If their resources finish first, the work
 * waits in pendingAction until markReady. Touches go to StoryTouchListener, which reads this
 * fragment's public views, listener and isLongPressed directly.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.Overlay.OverlayView;
import so.plotline.insights.FlowViews.StoryVideoView;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieLoader;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.PlotlineFlowController;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;

public class StoryFragment extends Fragment implements StoryVideoCallback {

    /**
     * Set by StoryTouchListener on a long press and cleared on release or cancel, after progress
     * and video have been resumed.
     */
    public Boolean isLongPressed = false;
    /**
     * Starts as a default instance so onCreateView can read loaderUrl and loaderSize even when
     * setStorySettings is never called.
     */
    public StorySettings storySettings = new StorySettings();
    public Slide slide;

    public ImageView imageView;
    public LottieAnimationView loaderView;
    public LottieAnimationView lottieView;
    public FrameLayout videoContainer;
    public StoryVideoView videoView;

    public StoryDialogListener dialogListener;
    public VideoDepthListener videoDepthCallback;

    public OverlayView overlayView;

    /**
     * isReady turns true once the content has loaded or its load has failed; pendingAction holds
     * at most one deferred addCanvasElements call until then.
     */
    public boolean isReady = false;
    public Runnable pendingAction;

    /**
     * Only strings go into the arguments; the Slide and the depth callback are kept directly on
     * the instance, which is why later code checks slide for null.
     */
    public static StoryFragment newInstance(
            Slide slide,
            VideoDepthListener videoDepthCallback
    ) {
        StoryFragment storyFragment = new StoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("story_url", slide.getStoryUrl());
        bundle.putString("slide_type", slide.slideType);
        bundle.putString("slide_background_color", slide.backgroundColor);
        bundle.putString("slide_id", slide.id);
        storyFragment.setArguments(bundle);
        storyFragment.videoDepthCallback = videoDepthCallback;
        storyFragment.slide = slide;
        return storyFragment;
    }

    public void setStorySettings(StorySettings storySettings) {
        this.storySettings = storySettings;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String storyUrl = getArguments().getString("story_url");
        final String slideType = getArguments().getString("slide_type");
        final String slideBackgroundColor = getArguments().getString("slide_background_color");
        final String slideId = getArguments().getString("slide_id");

        View flowLayout;

        // Inflate layout
        if (slideType != null && (slideType.equals("IMAGE") || slideType.equals("LOTTIE"))) {
            flowLayout = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        } else {
            flowLayout = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);
        }

        // Set background color (if valid)
        if (ColorHelper.isValidColor(slideBackgroundColor)) {
            flowLayout.setBackgroundColor(Color.parseColor(slideBackgroundColor));
        }

        // Set loader
        loaderView = flowLayout.findViewById(R.id.story_loader);
        // With an empty loaderUrl the layout's loader view is left as inflated; otherwise it loops
        // the given animation at loaderSize dp, centred.
        if (!storySettings.loaderUrl.isEmpty()) {
            loaderView.setRepeatCount(LottieDrawable.INFINITE);
            LottieLoader.load(getContext(), loaderView, storySettings.loaderUrl);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DimensionUtils.dpToPx(storySettings.loaderSize),
                    DimensionUtils.dpToPx(storySettings.loaderSize)
            );
            params.gravity = Gravity.CENTER;
            loaderView.setLayoutParams(params);
            loaderView.playAnimation();
        }

        // Set content
        if (slideType != null && slideType.equals("LOTTIE")) {
            lottieView = flowLayout.findViewById(R.id.story_lottie);
            // A disabled or missing Lottie leaves the animation view in its layout state and goes
            // straight to the ready path below.
            if (slide != null && slide.isLottieEnabled()) {
                lottieView.setVisibility(View.VISIBLE);
                lottieView.setRepeatCount(LottieDrawable.INFINITE);
                LottieLoader.load(getContext(), lottieView, storyUrl, () -> {
                    try {
                        // On lottie load, or its failure, as for an image
                        loaderView.setVisibility(View.GONE);
                        if (dialogListener != null) {
                            dialogListener.onSlideLoaded();
                        }
                        markReady();
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                });
            } else {
                // Nothing to load: the slide runs its timer as a failed image does
                loaderView.setVisibility(View.GONE);
                if (dialogListener != null) {
                    dialogListener.onSlideLoaded();
                }
                markReady();
            }
        } else if (slideType != null && slideType.equals("IMAGE")) {
            imageView = flowLayout.findViewById(R.id.story_image);
            // The image starts fully transparent so that onResourceReady can fade it in over 300
            // ms.
            imageView.setAlpha(0f);

            Glide
                    .with(this)
                    .load(storyUrl)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                loaderView.setVisibility(View.GONE);
                                if (dialogListener != null) {
                                    dialogListener.onSlideLoaded();
                                }
                                markReady();
                            } catch (Exception ex) {
                                DebugHelper.logException(ex);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                if (dialogListener != null) {
                                    dialogListener.onSlideLoaded();
                                }
                                loaderView.setVisibility(View.GONE);
                                imageView.animate().alpha(1f).setDuration(300).start();
                                markReady();
                            } catch (Exception ex) {
                                DebugHelper.logException(ex);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        } else if (slideType != null && slideType.equals("VIDEO")) {
            // The video view is built in code here, but it joins videoContainer only in
            // onVideoReady.
            videoContainer = flowLayout.findViewById(R.id.media_container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            params.gravity = Gravity.CENTER;
            videoView = new StoryVideoView(
                    getContext(),
                    null,
                    false,
                    false,
                    videoDepthCallback,
                    null,
                    storySettings
            );
            videoView.trackSlide(slideId);
            videoView.setLayoutParams(params);

            // Buffering pauses the story progress and shows the loader; ready resumes progress and
            // hides the loader.
            videoView.setVideoStatusListener(new StoryVideoView.VideoStatusListener() {
                @Override
                public void onBuffering() {
                    try {
                        if (dialogListener != null) {
                            dialogListener.pauseProgress();
                        }
                        loaderView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        DebugHelper.logException(ex);
                    }
                }

                @Override
                public void onReady() {
                    try {
                        if (dialogListener != null) {
                            dialogListener.resumeProgress();
                        }
                        loaderView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }
            });

            try {
                // The download task is given this fragment as its StoryVideoCallback; an exception
                // thrown while starting it is only logged.
                TaskRunner.execute(new ResourceLoader.VideoDownloadTask(getContext(), storyUrl, this));
            } catch (Exception ex) {
                DebugHelper.logException(ex);
            }
        }

        // Set touch listener
        flowLayout.setOnTouchListener(new StoryTouchListener(this, slideType));

        // Set and prepare canvas elements
        if (slide != null && slide.canvasElements != null && !slide.canvasElements.isEmpty()) {
            // If wrap returns null, the code falls through and returns the plain layout, and no
            // canvas elements are shown.
            overlayView = OverlayView.wrap(flowLayout);

            if (overlayView != null) {
                // This FlowStep only carries the slide id as stepId for the overlay and the
                // resource loader.
                FlowStep step = new FlowStep();
                step.stepId = slide.id;
                overlayView.setFlowStep(step);

                // Only the first five action arguments are forwarded; requireDismiss and
                // isDismissed are dropped.
                overlayView.setActionListener(new PlotlineFlowController.ActionListener() {
                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                        if (dialogListener != null) {
                            dialogListener.onCanvasAction(stepId, action, effect, target, platform);
                        }
                    }
                });

                // Success and failure end the same way, so elements are still placed after a
                // resource failure, which is logged first.
                ResourceLoader.loadSlideResources(getContext(), slide, step, new ResourceLoader.ResourceLoaderListener() {
                    @Override
                    public void onResourcesLoaded() {
                        // If the content is already ready, the elements are added at once;
                        // otherwise markReady will run the stored action.
                        if (isReady) {
                            addCanvasElements();
                            return;
                        }
                        pendingAction = () -> addCanvasElements();
                    }

                    @Override
                    public void onResourcesFailed(String reason) {
                        DebugHelper.log("Failed to load canvasElements resources for slide " + slide.id + ": " + reason);
                        if (isReady) {
                            addCanvasElements();
                            return;
                        }
                        pendingAction = () -> addCanvasElements();
                    }
                });

                // The overlay, not the inflated layout, becomes this fragment's root view.
                return overlayView;
            }
        }

        // Return created view
        return flowLayout;
    }

    public void setDialogListener(StoryDialogListener storyDialogListener) {
        this.dialogListener = storyDialogListener;
    }

    @Override
    public void onVideoReady(String url, int videoHeight, int videoWidth) {
        try {
            if (url != null && !url.isEmpty()) {
                loaderView.setVisibility(View.GONE);
                videoView.setHeightVideo(videoHeight);
                videoView.setWidthVideo(videoWidth);

                // if video is valid, show it
                if (dialogListener != null) {
                    dialogListener.onSlideLoaded();
                }
                // HLS URLs are passed as a network URI; any other value is treated as a local file
                // path from the download.
                if(VideoSettings.isHlsUrl(url)) {
                    videoView.setVideoURI(Uri.parse(url));
                } else {
                    videoView.setVideoURI(Uri.fromFile(new File(url)));
                }
            }

            videoContainer.addView(videoView);
            videoView.play();
            markReady();

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onVideoFailed(Exception e) {
        try {
            if (dialogListener != null) {
                dialogListener.nextSlide();
            }
            DebugHelper.log(e.getMessage());
        } catch (Exception ex) {
            DebugHelper.logException(ex);
        }
    }

    @Override
    public void onDestroyView() {
        // Lottie slides loop forever, so their animation is stopped when the view goes away.
        super.onDestroyView();

        if (lottieView != null) {
            lottieView.cancelAnimation();
        }
    }

    /**
     * The flag is set before the pending action runs, and the action is cleared after it. Example:
     * resources arrive first and store pendingAction; when the image later loads, markReady adds
     * the elements once. Later calls find no action.
     */
    public final void markReady() {
        isReady = true;
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Posting to the overlay defers the additions to the view's message queue. Each call adds
     * every element again.
     */
    public final void addCanvasElements() {
        if (overlayView == null || slide == null || slide.canvasElements == null) return;

        overlayView.post(() -> {
            for (CanvasElement element : slide.canvasElements) {
                overlayView.addElement(element);
            }
        });
    }


}

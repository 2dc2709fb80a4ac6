/*
 * Plays a list of story groups in a full-screen dialog, where each group is a series of slides
 * shown in a ViewPager2 with swiping turned off, so code drives all navigation. A Handler polls
 * the current slide's progress bar every 100 ms and advances once the bar reaches 100. After the
 * last slide it moves to the next group, and after the last group it dismisses. The shared
 * position is storyPosition (the group index) together with the pager's current item (the slide
 * index). Every move re-renders the progress bars, reports the slide as shown, rebuilds the bottom
 * step view and updates the overlays. A button action runs its effect through performAction,
 * records a click and closes the dialog.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Database.SlideViewEvent;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Models.ButtonAction;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;
import so.plotline.insights.PlotlineFlowController.ActionListener;

/**
 * The pager adapter receives this dialog as its StoryDialogListener, so slide pages can call back
 * into navigation, pause and resume, and button handling.
 */
public class StoryDialog extends Dialog implements StoryDialogListener {
    /**
     * Maps a story id to the index of its last viewed slide, and setupPager resumes at the slide
     * after it. The constructor replaces this empty map with the caller's map.
     */
    public Map<String, Integer> storyViewData = new HashMap<>();
    public List<Story> stories;
    public FrameLayout storyContainer;
    public View stepView;
    /**
     * Index into stories of the group on screen. Only nextStory and previousStory change it, and
     * both keep it within 0 to size-1.
     */
    public int storyPosition;
    public StorySettings storySettings;
    public ViewPager2 viewPager;
    public ImageView thumbnailView;
    public MaterialTextView titleView;
    public ImageView closeButton;

    public LinearLayout progressContainer;
    public View fadingOverlay;
    public View fadingOverlayBottom;

    /**
     * Holds only the animator of the bar started most recently; pause, resume and dismiss act on
     * that one.
     */
    public ObjectAnimator progressAnimator;

    /**
     * Created without a Looper argument, so it posts to the thread that builds the dialog, and the
     * progress poll runs there.
     */
    public Handler handler = new Handler();
    /**
     * Non-null only while a poll is scheduled; stopProgressTimer clears it.
     */
    public Runnable progressRunnable;
    /**
     * The page callback of the group on screen; setupPager replaces it for each group.
     */
    public ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Keys are slide ids. An entry means the slide's bar animation was started once in this
     * dialog, so renderProgressBars restarts it at once when that slide comes back.
     */
    public HashMap<String, Boolean> viewedSlides = new HashMap<>();

    public final StoriesAdapter.StoryDismissListener dismissListener;
    /**
     * Does nothing to pages, so they keep the default slide between positions.
     */
    public final ViewPager2.PageTransformer pageTransformer = (page, position) -> {
        // No transformation needed - let it slide naturally
    };

    /**
     * For COPY_TEXT and CALLBACK the redirectLink holds JSON, for REDIRECT it holds a URL, and for
     * the push effects it only has to be non-null. On every path, including a null or unknown
     * effect, the click is saved and the dialog is dismissed.
     */
    public final void performAction(String buttonText, String effect, String redirectLink, String openLinkWith) {
        Activity activity = Track.findActivity(getContext());

        if (effect != null) {
            switch (effect) {
                case "COPY_TEXT":
                    // copy data to clipboard
                    if (redirectLink != null) {
                        try {
                            // Expects the keys "copyText" and "copyToast". The clip is set before
                            // the toast key is read, so a missing "copyToast" still copies the
                            // text and the JSONException is only logged.
                            JSONObject copyDataJSON = new JSONObject(redirectLink);
                            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("Plotline", copyDataJSON.getString("copyText"));
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(activity, copyDataJSON.getString("copyToast"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }

                    }
                    break;
                case "CALLBACK":
                    // Runs only when openLinkWith is "ANDROID". Each JSON value is flattened with
                    // getString, so {"screen":"home","id":5} becomes {screen=home, id=5}.
                    if (redirectLink != null && openLinkWith.equals("ANDROID")) {
                        try {
                            JSONObject callbackParams = new JSONObject(redirectLink);
                            // With no redirect listener registered, the JSON is parsed but nothing
                            // more happens.
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> callbackParamsHashMap = new HashMap<>();
                                Iterator<String> iter = callbackParams.keys();
                                while (iter.hasNext()) {
                                    String callbackParamsKey = iter.next();
                                    callbackParamsHashMap.put(callbackParamsKey, callbackParams.getString(callbackParamsKey));
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(callbackParamsHashMap);
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REDIRECT":
                    if (redirectLink != null && openLinkWith.equals("ANDROID")) {
                        try {
                            // A registered URL listener takes priority. Otherwise an ACTION_VIEW
                            // intent is started, and a failure such as no app handling the link is
                            // caught and logged.
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(redirectLink);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(redirectLink));
                                if (activity != null) {
                                    activity.startActivity(i);
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REQUEST_PUSH_PERMISSION":
                    if (redirectLink != null) {
                        try {
                            PlotlinePush.requestPushPermission(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                case "REDIRECT_TO_SETTINGS":
                    if (redirectLink != null) {
                        try {
                            PlotlinePush.redirectToSettings(Track.findActivity(getContext()));
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }
                    break;
            }
        }
        // Saved after whichever effect ran; the dismiss that follows also stops the progress poll.
        APIHelper.saveStoryAction(currentStoryGroup().id, currentSlide().id, "click", buttonText, false);
        dismiss();
    }

    /**
     * Rebuilds one bar per slide of the current group. Bars before the pager's current item are
     * full and the rest are empty: with 4 slides and item 2, bars 0 and 1 show 100 and bars 2 and
     * 3 show 0. The running poll is stopped first so only one poll exists afterwards.
     */
    public final void renderProgressBars() {
        progressContainer.removeAllViews();
        stopProgressTimer();
        int slideCount = stories.get(storyPosition).slides.size();
        double barWidth = computeBarWidth(slideCount);
        int barMargin = DimensionUtils.dpToPx(3.f);

        for (int i = 0; i < slideCount; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            int progressColor = Color.parseColor("#ffffff");
            int backgroundColor = Color.parseColor("#898989");
            ColorHelper.setProgressColor(bar, progressColor);
            ColorHelper.setProgressBackgroundColor(bar, backgroundColor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) barWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every bar except the last gets a trailing gap.
            if (i < slideCount - 1) {
                params.setMargins(0, 0, barMargin, 0);
            }
            bar.setLayoutParams(params);
            progressContainer.addView(bar);
            if (i < viewPager.getCurrentItem()) {
                bar.setProgress(100);
            } else {
                bar.setProgress(0);
            }
        }
        // The poll starts now, but the current bar fills only once animateProgress runs. Until
        // onSlideLoaded is called, the bar stays at 0 and the poll keeps waiting.
        startProgressTimer();

        // Start the animation at once for a slide that was viewed before
        if (viewedSlides.containsKey(currentSlide().id)) {
           onSlideLoaded();
        }
    }

    /**
     * Splits the screen width evenly after removing the gaps between bars. If 3 dp comes to 9 px,
     * then 4 slides on a 1080 px screen give (1080 - 27) / 4 = 263.25, which renderProgressBars
     * truncates to 263.
     */
    public final double computeBarWidth(int slideCount) {
        int screenWidthPx = DimensionUtils.getScreenWidth();
        int barMargins = DimensionUtils.dpToPx(3.f);
        return ((double) screenWidthPx - (barMargins * (slideCount - 1))) / (double) slideCount;
    }

    /**
     * Fills the bar from 0 to 100 at a constant rate over slide.duration milliseconds. Reaching
     * 100 is the signal the poll in startProgressTimer watches for before it moves on.
     */
    public final void animateProgress(ProgressBar bar, Slide slide) {
        progressAnimator = ObjectAnimator.ofInt(bar, "progress", 0, 100);
        progressAnimator.setDuration(slide.duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Picks the slide after the last viewed one and wraps to the first. With 5 slides, a stored
     * index of 2 shows slide 3, a stored 4 (the last) shows 0, and no entry (-1) shows 0.
     */
    public final void setupPager() {
        Story story = currentStoryGroup();
        int currentSlideIndex = -1;
        if (storyViewData.containsKey(story.id)) {
            currentSlideIndex = storyViewData.get(story.id);
        }
        int indexToShow = (story.slides.size()-1 > currentSlideIndex) ? currentSlideIndex + 1: 0;
        // The activity found from the context must be a FragmentActivity for this cast to succeed.
        // A new adapter is built for every group that loads.
        final StoryPagerAdapter adapter = new StoryPagerAdapter((FragmentActivity) Track.findActivity(getContext()), stories.get(storyPosition).slides, storySettings,this, story);
        viewPager.setAdapter(adapter);
        
        // On each selection the overlays follow the new slide, and notifyItemChanged makes the
        // selected page rebind. The previous group's callback is dropped first.
        if (pageChangeCallback != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                     @Override
                     public void onPageSelected(int position) {
                         //New slide
                         super.onPageSelected(position);
                         Slide slide = currentSlide();
                         if (slide != null) {
                             setOverlaysVisible(slide.showOverlay);
                         }
                         adapter.notifyItemChanged(position);
                     }
                };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        viewPager.setCurrentItem(indexToShow);

        // Set initial overlay visibility
        Slide initialSlide = currentSlide();
        if (initialSlide != null) {
            setOverlaysVisible(initialSlide.showOverlay);
        }

        // Runs after setCurrentItem so that the bars and the show event use indexToShow as the
        // current item.
        renderProgressBars();
        trackSlideShown();

    }

    /**
     * Wraps the current slide's id and layout in a FlowStep and builds its view. Any action from
     * that view calls triggerCurrentButton and ignores the arguments passed to onAction. If no
     * activity is found it returns before removing the old view, so the previous step stays on
     * screen.
     */
    public final void showStep() {
        Slide currentSlide = stories.get(storyPosition).slides.get(viewPager.getCurrentItem());
        FlowStep step = new FlowStep();
        step.stepId = currentSlide.id;
        step.layout = currentSlide.layout;
        Activity activity = Track.findActivity(getContext());
        if (activity == null) {
            return;
        }
        // Removed first so the container never holds two step views.
        storyContainer.removeView(stepView);
        stepView = FlowViewBuilder.buildContentView(activity, step,
                new ActionListener() {
                    @Override
                    public void onAction(String stepId, String actionValue, String action, String targetValue, String platform, Boolean endRender, Boolean dismissData) {
                        triggerCurrentButton();
                    }
                });
        if (stepView != null) {
            // Sized to its content and anchored at the bottom centre, above the pager.
            stepView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
            storyContainer.addView(stepView);
            PlotlineUtils.animateViewBounce(stepView);
        }
    }

    /**
     * Order matters: setupPager sets the current item that showStep reads to pick the slide.
     */
    public final void loadStory() {
        //Set the title, thumbnail and close button of the story
        loadHeader();
        //Set data into View Pager
        setupPager();
        showStep();
    }

    public final Story currentStoryGroup(){
       return stories.get(storyPosition);
    }


    /**
     * If the pager index is out of range, falls back to the group's first slide; it returns null
     * only when the group has no slides.
     */
    public final Slide currentSlide() {
        try {
            return currentStoryGroup().slides.get(viewPager.getCurrentItem());
        } catch (Exception e){
            DebugHelper.logException(e);
            return currentStoryGroup() != null && currentStoryGroup().slides != null && !currentStoryGroup().slides.isEmpty() ?
                    currentStoryGroup().slides.get(0) : null;
        }
    }

    /**
     * Marks the group completed only on its last slide: with 3 slides, item 2 gives 3 == 2 + 1.
     * The slide index is also stored as a SlideViewEvent through TaskRunner.
     */
    public final void trackSlideShown() {
        String storyId = currentStoryGroup().id;
        boolean completed = currentStoryGroup().slides.size() == viewPager.getCurrentItem() + 1;
        APIHelper.saveStoryAction(storyId,
                currentSlide().id, "show", "" , completed);
        TaskRunner.execute(new SlideViewEvent(storyId, viewPager.getCurrentItem()));
    }

    /**
     * Re-posts itself every 100 ms until the current bar reaches 100, then calls nextSlide once
     * and stops. A missing bar just keeps the poll going. Each call creates a new runnable, which
     * stopProgressTimer can later remove.
     */
    public final void startProgressTimer() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentBar = currentProgressBar();
                if (currentBar != null && currentBar.getProgress() >= 100) {
                    nextSlide();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(progressRunnable);
    }

    public final void stopProgressTimer() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Pager index and child index line up because renderProgressBars adds exactly one bar per
     * slide in slide order.
     */
    public final ProgressBar currentProgressBar() {
        int currentIndex = viewPager.getCurrentItem();
        if (progressContainer != null && currentIndex < progressContainer.getChildCount()) {
            return (ProgressBar) (progressContainer.getChildAt(currentIndex));
        }
        return null;
    }

    /**
     * Changes only alpha, so the view keeps its place in the layout and its visibility flag.
     */
    @Override
    public final void fadeOut(View view) {
        if (view == null) return;

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    public final void fadeIn(View view) {
        if (view == null) return;

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    /**
     * GONE also removes the overlays from layout, not just from view.
     */
    public final void setOverlaysVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (fadingOverlay != null) {
            fadingOverlay.setVisibility(visibility);
        }
        if (fadingOverlayBottom != null) {
            fadingOverlayBottom.setVisibility(visibility);
        }
    }

    /**
     * Jumps without smooth scrolling, then refreshes as goToSlide does. On the last slide it moves
     * to the next group instead.
     */
    @Override
    public void nextSlide() {
        int currentSlide = viewPager.getCurrentItem();
        if (viewPager.getAdapter() != null &&
                currentSlide < viewPager.getAdapter().getItemCount() - 1) {
            viewPager.setCurrentItem(currentSlide + 1, false);
            trackSlideShown();
            renderProgressBars();
            showStep();

            // Update overlay visibility based on current slide's overlayMode
            Slide slide = currentSlide();
            if (slide != null) {
                setOverlaysVisible(slide.showOverlay);
            }
        } else {
            nextStory();
        }
    }

    /**
     * On the first slide it steps back a group, and from the first group it dismisses the dialog.
     */
    @Override
    public void previousSlide() {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, false);
            trackSlideShown();
            renderProgressBars();
            showStep();

            // Update overlay visibility based on current slide's overlayMode
            Slide slide = currentSlide();
            if (slide != null) {
                setOverlaysVisible(slide.showOverlay);
            }
        } else {
            previousStory();
        }
    }

    /**
     * loadStory rebuilds header, pager and step. The new group resumes from storyViewData, so it
     * does not always start at slide 0.
     */
    @Override
    public void nextStory() {
        if (storyPosition < stories.size() - 1) {
            storyPosition++;
            loadStory();
        } else {
            dismiss();
        }
    }

    @Override
    public void previousStory() {
        if (storyPosition > 0) {
            storyPosition--;
            loadStory();
        } else {
            dismiss();
        }
    }

    /**
     * Passes the position straight to ViewPager2, which clamps it to the adapter's range before
     * the refresh reads the current item.
     */
    public void goToSlide(int position) {
        viewPager.setCurrentItem(position, false);
        trackSlideShown();
        renderProgressBars();
        showStep();

        Slide slide = currentSlide();
        if (slide != null) {
            setOverlaysVisible(slide.showOverlay);
        }
    }

    /**
     * The poll is stopped so no slide advances while paused. Below KitKat the animator cannot
     * pause and keeps filling the bar, and if it reaches 100 the poll moves on as soon as resumeProgress
     * restarts it.
     */
    @Override
    public void pauseProgress() {
        // Fade out all UI elements
        fadeOut(titleView);
        fadeOut(thumbnailView);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(stepView);

        // Pause progress animation
        if (progressAnimator != null && progressAnimator.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
        }

        // Stop progress timer
        stopProgressTimer();
    }

    /**
     * startProgressTimer posts a fresh poll; the resumed animator continues from where it was
     * paused.
     */
    @Override
    public void resumeProgress() {
        // Fade in all UI elements
        fadeIn(titleView);
        fadeIn(thumbnailView);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(stepView);

        // Resume progress animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (progressAnimator != null && progressAnimator.isPaused()) {
                progressAnimator.resume();
            }
        }

        // Restart progress timer
        startProgressTimer();
    }

    @Override
     public void closeStory() {
        dismiss();
     }

    /**
     * Marks the current slide as viewed and starts the progress animation on its progress bar.
     */
    @Override
    public void onSlideLoaded() {
        // Recording the id first means a later renderProgressBars for this slide starts its
        // animation straight away.
        viewedSlides.put(currentSlide().id, true);
        animateProgress(currentProgressBar(), currentSlide());
    }

    /**
     * Searches depth first and returns the action of the first BUTTON node in child order, or null
     * when the layout has none.
     */
    public ButtonAction findButton(StepLayout root){
        if (root.layoutType.equals("BUTTON")){
            return root.onAction;
        } else {
            for (StepLayout child : root.children){
                ButtonAction action = findButton(child);
                if (action != null){
                    return action;
                }
            }
        }
        return null;
    }

    @Override
    public void triggerCurrentButton() {
        ButtonAction action = findButton(currentSlide().layout);
        if (action == null){
            return;
        }
        performAction(action.action, action.effect,
                action.target, action.platform);
    }

    /**
     * The action type is passed as the effect and data as openLinkWith.
     */
    @Override
    public void onCanvasAction(String stepId, String buttonText, String actionType, String redirectLink, String data) {
        performAction(buttonText, actionType, redirectLink, data);
    }

    /**
     * The caller's storyViewData map is kept as it is, and setupPager reads it. The flag set here
     * is set back to false in dismiss.
     */
    public StoryDialog(@NonNull Context context, List<Story> stories, int initialStoryIndex,
                       StorySettings settings, Map<String, Integer> storyViewData,
                       StoriesAdapter.StoryDismissListener dismissListener) {
        super(context, R.style.plotline_dialog_fullscreen);

        this.stories = stories;
        this.storyPosition = initialStoryIndex;
        this.storySettings = settings;
        this.storyViewData = storyViewData;
        this.dismissListener = dismissListener;
        Plotline.setShouldDisablePlotline(true);
    }

    /**
     * Views must be looked up before loadStory, which reads them. A failure while loading is
     * logged so the dialog still opens.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plotline_dialog_stories);
        storyContainer = findViewById(R.id.plotline_fl_story);
        viewPager = findViewById(R.id.view_pager_stories);

        // Customizable transition
        viewPager.setPageTransformer(pageTransformer);

        // Disable swiping gestures
        viewPager.setUserInputEnabled(false);

        thumbnailView = findViewById(R.id.story_thumbnail);
        titleView = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);
        progressContainer = findViewById(R.id.progress_container);
        fadingOverlay = findViewById(R.id.fading_overlay);
        fadingOverlayBottom = findViewById(R.id.fading_overlay_bottom);

        try {
            loadStory();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        if (getWindow() != null) {
            // Applied after the content is set, so the dialog fills the whole screen rather than
            // wrapping its content.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);  // Set window layout to match the screen
        }
        Animation slideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        Window window = getWindow();
        window.getDecorView().startAnimation(slideAnim);
        closeButton.setOnClickListener((View v) -> {
            dismiss();

        });



    }

    /**
     * The title is styled through FlowViewBuilder using an empty StepLayout. Glide loads the close
     * image and a circle-cropped thumbnail with the application context, so those requests follow
     * the app's lifetime rather than this dialog's. Any failure is logged and leaves the header
     * partly filled.
     */
    public void loadHeader() {
        try {
            Story story = stories.get(storyPosition);
            //set the title
            FlowViewBuilder.applyTextStyles(titleView.getContext(), new StepLayout(),  storySettings.titleStyle, titleView, story.title, true);
            String imageUrl = story.thumbnailUrl;
            //Load the close button
            Glide.with(
                    closeButton.getContext().getApplicationContext()
            ).load(storySettings.closeButtonImage).into(closeButton);

            Glide.with(
                    thumbnailView.getContext().getApplicationContext()
                    ).load(imageUrl)
                    .transform(new CircleCrop())
                    .into(thumbnailView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * super.dismiss runs first. If it throws, the animator pause, listener call, flag reset and
     * poll stop are all skipped and only the exception is logged.
     */
    @Override
    public void dismiss(){
        try {
            super.dismiss();
            if (progressAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            Plotline.setShouldDisablePlotline(false);
            stopProgressTimer();
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }
}

/*
 * Pages through a story's slides with ViewPager2, creating one StoryFragment per slide position.
 * Each fragment receives the shared story settings and dialog listener, plus a depth listener that
 * saves a videoWatched action for this story and slide through APIHelper. The adapter holds the
 * slides list it was given, so the page count follows that list.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.APIHelper;

public class StoryPagerAdapter extends FragmentStateAdapter {
    public final List<Slide> slides;
    public final StorySettings storySettings;
    public final StoryDialogListener dialogListener;
    public final Story story;

    public StoryPagerAdapter(FragmentActivity activity, List<Slide> slides, StorySettings storySettings,
                             StoryDialogListener dialogListener, Story story) {
        super(activity);
        this.slides = slides;
        this.storySettings = storySettings;
        this.dialogListener = dialogListener;
        this.story = story;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        final Slide slide = slides.get(position);
        // The anonymous listener captures this slide, so depth reports from a fragment are
        // recorded against the slide it was made for.
        StoryFragment fragment = StoryFragment.newInstance(slide, new VideoDepthListener() {
            @Override
            public void onVideoWatched(String depth) {
                APIHelper.saveStoryAction(story.id, slide.id, "videoWatched", depth, false);
            }
        });
        fragment.setStorySettings(storySettings);
        fragment.setDialogListener(dialogListener);
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Page count is read from the held list on each call.
        return slides.size();
    }
}

package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;
import so.plotline.insights.Database.CachedWidget;
import so.plotline.insights.Database.StoryView;
import so.plotline.insights.FlowViews.Stories.StoryDialog;
import so.plotline.insights.FlowViews.Stories.StoryFragment;
import so.plotline.insights.FlowViews.StoryVideoView;
import so.plotline.insights.Models.StorySettings;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    StandInBackend backend;
    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        PlotlineWidget.loggedShowKeys.clear();
        ShadowView.setUseRealViewAnimations(true); // Robolectric's stand-in animation fails on a dialog's decor view
        backend = StandIn.start("widgets.json");
        activity = Robolectric.setupActivity(FragmentActivity.class);
        StandIn.initSdk(backend, activity, "user-s");
        StandIn.videoSize(activity, backend.baseUrl() + "/media/widgets-clip.mp4", 160, 90);
        StandIn.await(() -> WidgetsTest.cached("widgets-stories"));
        // Unpaused, Robolectric moves the clock a frame per frame asked for, so a running progress bar fills at once;
        // paused, the clock moves only as await() and idleFor() move it.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stop() {
        ShadowView.setUseRealViewAnimations(false);
        Plotline.setPlotlineRedirectListener(null);
        backend.stop();
    }

    @Test
    public void storyRowOpensTheTappedStoryWhoseSlidesAdvanceAndReportToTheBackend() throws Exception {
        PlotlineWidget widget = new PlotlineWidget(activity, "widgets-stories");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        await(() -> thumbnails(widget) != null && thumbnails(widget).getChildCount() == 2);
        assertEquals(List.of("Sale", "News"), WidgetsTest.texts(thumbnails(widget)));
        // unseen stories wear the border image
        await(() -> border(widget, 0).getDrawable() != null && border(widget, 1).getDrawable() != null);
        await(() -> find("flowId", "STORY_GROUP", "show") != null);
        assertEquals("widgets-stories", find("flowId", "STORY_GROUP", "show").get("stepId").getAsString());

        thumbnails(widget).getChildAt(0).performClick();
        StoryDialog dialog = awaitDialog();
        awaitShown("a-1");
        assertEquals("Sale", dialog.titleView.getText().toString());
        // the slide's button bounces while the story is open
        await(() -> dialog.stepView != null);
        assertTrue(offsets(dialog.stepView).size() > 1);

        // the image slide's timer (a minute) moves on to the Lottie slide
        await(() -> dialog.progressAnimator != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitShown("a-2");
        assertEquals(2, dialog.progressContainer.getChildCount());

        // a tap on the right half goes on; the last slide of a story leads to the next story
        await(() -> slideView(dialog) != null);
        tap(slideView(dialog), 0.9f);
        awaitShown("b-1");
        assertEquals("News", dialog.titleView.getText().toString());

        // a swipe to the right goes back a story, a swipe up runs the slide's button
        fling(slideView(dialog), 300, 0);
        await(() -> backend.bodies("/sdk/flow/save-action").stream().filter(b -> isShow(b, "a-1")).count() == 2);
        Map<String, String> redirected = new HashMap<>();
        Plotline.setPlotlineRedirectListener(redirected::putAll);
        fling(slideView(dialog), 0, -300);
        await(() -> find("slideId", "a-1", "click") != null);
        assertEquals("Open", find("slideId", "a-1", "click").get("action").getAsString());
        assertEquals("sale", redirected.get("screen"));
        assertFalse(dialog.isShowing());
        // closed, the story's button bounces no more
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, offsets(dialog.stepView).size());

        // seen slides are stored: a new tap on the story resumes after its last seen slide
        await(() -> progress("story-a") != null && progress("story-b") != null);
        assertEquals(0, (int) progress("story-b"));
        // the seen story's row turns to the seen colour ring, without the image it wore
        await(() -> border(widget, 1).getBackground() != null);
        assertEquals(List.of("Sale", "News"), WidgetsTest.texts(thumbnails(widget)));
        assertNull(border(widget, 1).getDrawable());
        assertNotNull(border(widget, 0).getDrawable());
        thumbnails(widget).getChildAt(0).performClick();
        StoryDialog again = awaitDialog();
        assertTrue(again != dialog);
        await(() -> again.viewPager.getCurrentItem() == 1);
    }

    @Test
    public void aVideoWhoseSurfaceGoesLeavesTheCacheOfAnotherVideoInUse() throws Exception {
        StoryVideoView playing = new StoryVideoView(activity, null, false, false, null, null, new StorySettings());
        SimpleCache cache = StoryVideoView.getCache(activity); // the cache playing's HLS video reads through
        StoryVideoView closed = new StoryVideoView(activity, null, false, false, null, null, new StorySettings());
        closed.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        cache.getKeys(); // throws once the cache is released
        assertSame(cache, StoryVideoView.getCache(activity));
    }

    @Test
    public void showStoryOpensTheNamedSlideAndNothingForAnUnknownStory() throws Exception {
        await(() -> !Plotline.getInstance().getWidgetsData().isEmpty());
        // an identify whose reply updates another widget leaves the story group in place
        Plotline.identify(new JSONObject().put("plan", "pro"));
        await(() -> {
            CachedWidget row = WidgetsTest.row("widgets-home"); // null while the table is rewritten
            return row != null && row.widgetsJson.contains("home-step-2");
        });
        // it also updates both strips of a widget group and adds a widget the table did not hold
        String strips = WidgetsTest.row("submit").widgetsJson;
        assertTrue(strips, strips.contains("Strip one for pro") && strips.contains("Strip two for pro") && !strips.contains("Strip one\""));
        assertTrue(WidgetsTest.cached("widgets-pro"));
        Plotline.showStory(activity, "story-none", null);
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        Plotline.showStory(activity, "story-a", "a-2");
        StoryDialog dialog = awaitDialog();
        awaitShown("a-2");
        assertEquals("Sale", dialog.titleView.getText().toString());
        assertEquals(1, dialog.viewPager.getCurrentItem());
        // its animation is missing on the backend: the slide runs its timer all the same
        await(() -> dialog.progressAnimator != null);
    }

    /** StandIn.await, moving the main looper's clock a frame (16 ms) each turn. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /** The view's offsets over half a second of frames: one value for a view at rest. */
    static Set<Float> offsets(View view) {
        Set<Float> offsets = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            offsets.add(view.getTranslationY());
        }
        return offsets;
    }

    StoryDialog awaitDialog() throws InterruptedException {
        Dialog[] latest = new Dialog[1];
        await(() -> (latest[0] = ShadowDialog.getLatestDialog()) instanceof StoryDialog && latest[0].isShowing());
        return (StoryDialog) latest[0];
    }

    void awaitShown(String slideId) throws InterruptedException {
        await(() -> find("slideId", slideId, "show") != null);
    }

    static boolean isShow(JsonObject b, String slideId) {
        return b.has("slideId") && slideId.equals(b.get("slideId").getAsString()) && "show".equals(b.get("actionType").getAsString());
    }

    JsonObject find(String key, String value, String type) {
        for (JsonObject b : backend.bodies("/sdk/flow/save-action")) {
            if (b.has(key) && value.equals(b.get(key).getAsString()) && type.equals(b.get("actionType").getAsString())) return b;
        }
        return null;
    }

    static ImageView border(View widget, int row) {
        return thumbnails(widget).getChildAt(row).findViewById(R.id.story_border);
    }

    static RecyclerView thumbnails(View widget) {
        List<RecyclerView> row = WidgetsTest.views(widget, RecyclerView.class);
        return row.isEmpty() ? null : row.get(0);
    }

    /** The view of the slide on screen (its fragment holds the touch listener). */
    View slideView(StoryDialog dialog) {
        String slideId = dialog.currentSlide().id;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StoryFragment && ((StoryFragment) f).slide.id.equals(slideId) && f.getView() != null) return f.getView();
        }
        return null;
    }

    static Integer progress(String storyId) {
        try {
            List<StoryView> rows = WidgetsTest.DB.submit(
                    () -> Plotline.getInstance().getDb().storyViewDao().getByStoryIds(List.of(storyId))).get();
            return rows.isEmpty() ? null : rows.get(0).lastViewedSlideIndex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void tap(View view, float atWidth) {
        float x = view.getWidth() * atWidth, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void fling(View view, float dx, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}

/*
 * Robolectric tests that drive the SDK's flows through a StandIn backend serving flows.json, and
 * check both what appears on screen and what the SDK posts back. Each test starts the backend and
 * the SDK, builds a host FragmentActivity, and then brings up a flow in one of three ways: by an
 * event, by a tracked page whose anchor view appears, or by passing a FlowStep straight to the
 * controller. It then waits for views and saved actions. walk runs one two-step script for each
 * presentation kind. The helpers below it search the root view tree of every window, read by
 * reflection from the window manager, for texts, clickable images and view classes.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.StandInBackend;
import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowVideoView;
import so.plotline.insights.FlowViews.Overlay.OverlayView;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Models.FlowStep;

/** Flow steps shown in every presentation, and what their buttons do. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsTest {
    /**
     * Order in which the first test walks the kinds; each name also picks the flow id
     * "flow-<kind>", the event "Show <kind>" and the step texts "<kind> step 1" and "<kind> step
     * 2" used in walk.
     */
    static final String[] PRESENTATIONS = {"modal", "sheet", "fullpage", "activity", "pip", "floater",
            "tooltip", "banner", "spotlight", "coachmark", "badge"};
    /**
     * Kinds that are not shown on an event: walk opens page "Flow-<kind>" for them and adds a view
     * tagged "flow-anchor-<kind>" for the element search to find.
     */
    static final List<String> ELEMENT_TYPES = List.of("tooltip", "banner", "spotlight", "coachmark", "badge");

    StandInBackend backend;
    /**
     * The activity the current flow shows over; walk replaces it for each kind, which is why the
     * loop destroys it in finally after every kind.
     */
    ActivityController<FragmentActivity> host;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void eachPresentationWalksItsStepsAndSavesTheActions() throws Exception {
        backend = StandIn.start("flows.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-flows");
        // Robolectric's media player plays only sources it is told about: the modal's downloaded sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DimensionUtils.getAudioFilePath(
                RuntimeEnvironment.getApplication(), backend.baseUrl() + "/media/flow-sound.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registers a 160 by 90 size for the flow video URL with StandIn, in the same way the
        // sound is registered with the media player above, before any step needs it.
        StandIn.videoSize(RuntimeEnvironment.getApplication(), backend.baseUrl() + "/media/flow-video.mp4", 160, 90);
        // One line per failing kind, so a single run reports every broken presentation instead of
        // stopping at the first; comparing with an empty list prints them all in the failure
        // message.
        List<String> failures = new ArrayList<>();
        for (String kind : PRESENTATIONS) {
            try {
                walk(kind);
            } catch (Throwable t) {
                failures.add(kind + ": " + t.getMessage());
            } finally {
                // Runs whether walk passed or failed, so the next kind starts with the previous
                // host torn down.
                host.pause().stop().destroy();
            }
        }
        assertEquals(List.of(), failures);
    }

    @Test
    public void actionsRedirectThroughTheListenerCallBackTheAppAndChainTheNextFlow() throws Exception {
        backend = StandIn.start("flows.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-flows");
        List<String> urls = new ArrayList<>();
        List<Map<String, String>> callbacks = new ArrayList<>();
        // The static listeners are set before the flow is triggered; the test expects the redirect
        // URL to reach this listener and no activity to be started for it.
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        Plotline.setPlotlineRedirectListener(callbacks::add);
        try {
            host = Robolectric.buildActivity(FragmentActivity.class).setup();
            Plotline.track("Show actions");

            // a redirect goes to the app's listener instead of a browser, and the flow moves on
            press(awaitText("Visit"));
            assertEquals(List.of("https://shop.example/sale"), urls);
            assertEquals(null, shadowOf(host.get()).getNextStartedActivity());
            // The "Visit" press is saved as a click on step 1 with action "visit", and the flow
            // then moves on to step 2.
            assertEquals("visit", awaitClick("flow-actions", "flow-actions-1", "visit").get("action").getAsString());

            // a callback hands its data to the app and ends the flow
            press(awaitText("Call app"));
            assertEquals(List.of(Map.of("screen", "offers")), callbacks);
            // isCompleted true on the step-2 click is how the saved action marks the flow as
            // finished.
            assertTrue(awaitClick("flow-actions", "flow-actions-2", "call").get("isCompleted").getAsBoolean());
            await("flow closed", () -> findText("actions step 2") == null);

            // the backend answered the completion with the next flow, which the SDK now shows on its event
            // (a modal with rounded corners and no background colour)
            StandIn.await(() -> Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-chained"));
            Plotline.track("Show chained");
            awaitText("chained step");
            // The campaign trigger request names the flows the SDK holds, and the chained one has
            // to be among them.
            assertTrue(backend.bodies("/sdk/campaign/trigger").stream()
                    .anyMatch(b -> b.get("flowIds").toString().contains("flow-chained")));
        } finally {
            // The listeners are static, so they are cleared in finally so that they do not leak
            // into later tests even when an assertion fails.
            Plotline.setPlotlineRedirectUrlListener(null);
            Plotline.setPlotlineRedirectListener(null);
            host.pause().stop().destroy();
        }
    }

    @Test
    public void aStepShowsOnceItsPreloadedPageHasRedirectedAndFinishedTwice() throws Exception {
        backend = StandIn.start("flows.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-flows");
        try {
            host = Robolectric.buildActivity(FragmentActivity.class).setup();
            // Window count before the flow, so find below searches only the windows the step
            // opens.
            int windows = rootViews().size();
            Plotline.track("Show page");
            // Yields the preloaded WebView of the second child in the layout of step flow-page-1,
            // and only while that step is the active one; otherwise it yields null.
            Supplier<WebView> preloading = () -> {
                FlowStep step = Plotline.getInstance().getFlowStore().peekActiveFlowStep();
                return step != null && step.stepId.equals("flow-page-1") ? step.layout.children.get(1).preloadedWebView : null;
            };
            await("page preloading", () -> preloading.get() != null);
            WebView page = preloading.get();
            // the page redirects: its web view reports the moved page and the new one finished
            shadowOf(page).getWebViewClient().onPageFinished(page, backend.baseUrl() + "/media/moved-page.html");
            shadowOf(page).getWebViewClient().onPageFinished(page, "https://shop.example/page");
            // The step text appears only after both finish callbacks, the one for the moved page
            // and the one for its target.
            awaitText("page step");
            // The shown WebView is the same instance that was preloaded, found in a window opened
            // after the host's.
            assertEquals(page, find(WebView.class, windows));
        } finally {
            host.pause().stop().destroy();
        }
    }

    @Test
    public void aStepWhoseVideoFailsToDownloadIsNotShownAndTheOldestStoredVideoMakesRoom() throws Exception {
        backend = StandIn.start("flows.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-flows");
        // sixteen videos stored before, the oldest first
        File videos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "storyVideos");
        videos.mkdirs();
        // Sixteen empty files, each last modified one minute (60 000 ms) after the one before, so
        // video-0 is the oldest and video-15 the newest.
        for (int i = 0; i < 16; i++) {
            File video = new File(videos, "video-" + i);
            assertTrue(video.createNewFile() && video.setLastModified(1_700_000_000_000L + i * 60_000L));
        }
        try {
            host = Robolectric.buildActivity(FragmentActivity.class).setup();
            Plotline.track("Show lost video");
            // the download makes room first, then fails (the stand-in has no such video): the step is given up
            await("step given up", () -> new File(videos, "video-0").exists() != new File(videos, "video-15").exists()
                    && !Plotline.getInstance().getStudyShown());
            assertEquals(null, findText("lost video step"));
            // No file is left under the failed video's own path.
            assertFalse(new File(DimensionUtils.getVideoFilePath(RuntimeEnvironment.getApplication(),
                    backend.baseUrl() + "/media/lost-video.mp4")).exists());
            // Only the oldest file was removed to make room; video-1 and the newest file remain.
            assertFalse(new File(videos, "video-0").exists());
            assertTrue(new File(videos, "video-1").exists() && new File(videos, "video-15").exists());
        } finally {
            host.pause().stop().destroy();
        }
    }

    @Test
    public void aStepShownWithoutAStepListenerStillPlaysItsSoundAndHaptic() throws Exception {
        backend = StandIn.start("flows.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-flows");
        String sound = backend.baseUrl() + "/media/flow-sound.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DimensionUtils.getAudioFilePath(
                RuntimeEnvironment.getApplication(), sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records every MediaPlayer shadow created from here on, so players.get(0) is the first
        // player the step creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            // The null last argument shows the step with no step listener; the step's JSON carries
            // its own audioSource and a hapticConfig of 120 ms.
            PlotlineFlowController.showFlow(host.get(), new FlowStep(new JSONObject("{\"stepId\": \"solo-1\", \"stepType\": \"MODAL\", "
                    + "\"layout\": {\"layoutType\": \"TEXT\", \"value\": \"solo step\"}, \"audioSource\": \"" + sound + "\", "
                    + "\"hapticConfig\": {\"duration\": 120}}")), null);
            awaitText("solo step");
            assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
            // The vibrator shadow must report the 120 ms from hapticConfig.
            assertEquals(120, shadowOf((Vibrator) host.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        } finally {
            host.pause().stop().destroy();
        }
    }

    @Test
    public void aBadgeNotBuiltUnderLegacyMaterialLeavesTheScreenToTheNextFlow() throws Exception {
        backend = StandIn.start("flows.json");
        // Installed before init so that the SDK runs with getShouldUseLegacyMaterial answering
        // true.
        Plotline.instance = new Plotline() {
            @Override
            public Boolean getShouldUseLegacyMaterial() {
                return true; // as in an app without Material's text views
            }
        };
        // Called directly rather than through StandIn.initSdk, so that the instance set above is
        // the one initialised.
        Plotline.init(RuntimeEnvironment.getApplication(), "test-key", "user-flows", backend.baseUrl());
        StandIn.await(() -> Plotline.getInstance().initialized);
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        try {
            FrameLayout content = new FrameLayout(host.get());
            host.get().setContentView(content);
            Plotline.trackPage("Flow-badge", host.get());
            TextView anchor = new TextView(host.get());
            anchor.setTag("flow-anchor-badge");
            content.addView(anchor, new FrameLayout.LayoutParams(200, 80));
            // Advances the main looper by one element-search interval, so the search runs once the
            // anchor is in place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Plotline.getInstance().getSearchIntervalMillis()));
            // The badge step has become current, yet nothing is visible, so the step was given up
            // instead of shown.
            await("badge step given up", () -> PlotlineFlowController.getInstance().currentFlowStep != null
                    && "flow-badge-1".equals(PlotlineFlowController.getInstance().currentFlowStep.stepId)
                    && !Plotline.isPlotlineVisible());
            // A later flow can still show, so the given-up badge leaves nothing holding the
            // screen.
            Plotline.track("Show modal");
            awaitText("modal step 1");
        } finally {
            host.pause().stop().destroy();
        }
    }

    /** Shows step 1 of the kind's flow, presses its button, sees step 2, finishes the flow. */
    void walk(String kind) throws Exception {
        String flowId = "flow-" + kind;
        // A fresh host for each kind, so windows and started intents from the last kind do not mix
        // in.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = host.get();
        // Windows already open before the flow; the floater search and the final close check
        // measure against this count.
        int windows = rootViews().size();
        if (ELEMENT_TYPES.contains(kind)) {
            // the page opens, then its anchor appears and the element search finds it
            FrameLayout content = new FrameLayout(activity);
            activity.setContentView(content);
            Plotline.trackPage("Flow-" + kind, activity);
            TextView anchor = new TextView(activity);
            anchor.setText("anchor");
            anchor.setTag("flow-anchor-" + kind);
            content.addView(anchor, new FrameLayout.LayoutParams(200, 80));
            // Idles the main looper for one search interval so the element search runs after the
            // anchor has been added.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Plotline.getInstance().getSearchIntervalMillis()));
        } else {
            Plotline.track("Show " + kind);
        }
        // Waits for the saved "show" action of step 1 rather than for a view, which works for
        // every kind, including the badge that has no text.
        awaitShown(flowId, flowId + "-1");
        if (kind.equals("badge")) {
            // a badge has nothing to press: its number shows on the anchor in the configured colours
            View anchor = activity.getWindow().getDecorView().findViewWithTag("flow-anchor-badge");
            await("badge on the anchor", () -> badgeOn(anchor) != null);
            // Number and colours are the ones flows.json sets for this badge.
            assertEquals(3, badgeOn(anchor).getNumber());
            assertEquals(0xFF00AA00, badgeOn(anchor).getBackgroundColor());
            assertEquals(0xFFFFFFFF, badgeOn(anchor).getBadgeTextColor());
            // Returns before any press: the badge flow stays at step 1 and is not finished.
            return;
        }
        // The activity kind starts a FlowActivity that Robolectric does not launch by itself, so
        // the test builds it from the started intent.
        if (kind.equals("activity")) showStartedFlowActivity(activity);
        // The floater step has no text to find, so the test presses the first clickable image in a
        // window opened after the host's.
        if (kind.equals("floater")) {
            press(clickableImage(windows));
        } else {
            TextView title = awaitText(kind + " step 1");
            // Step 1's title colour comes from flows.json; step 2 uses a different colour, checked
            // below.
            assertEquals(0xFF112233, title.getCurrentTextColor());
            // A start window of 0 searches every window, the host's included.
            assertContent(kind + "-1", 0);
            press(awaitText("Next"));
        }
        // Awaited after the press, because the click is saved through the backend rather than at
        // once.
        awaitClick(flowId, flowId + "-1", "next");
        // In the activity kind the test expects step 1's FlowActivity to finish before step 2's
        // FlowActivity is started.
        if (kind.equals("activity")) closeFlowActivity();
        awaitShown(flowId, flowId + "-2");
        if (kind.equals("activity")) showStartedFlowActivity(activity);
        if (kind.equals("floater")) {
            press(clickableImage(windows));
        } else {
            assertEquals(0xFFAA0000, awaitText(kind + " step 2").getCurrentTextColor());
            assertContent(kind + "-2", 0);
            press(awaitText("Finish"));
        }
        JsonObject finish = awaitClick(flowId, flowId + "-2", "finish");
        assertTrue(finish.get("isCompleted").getAsBoolean());
        if (kind.equals("activity")) closeFlowActivity();
        // Closed means step 2's text is gone and the window count is back to what it was before
        // the flow.
        await("flow closed", () -> findText(kind + " step 2") == null && rootViews().size() == windows);
    }

    /**
     * Used only by the activity kind: set by showStartedFlowActivity and torn down by
     * closeFlowActivity.
     */
    ActivityController<FlowActivity> flowActivity;

    /** The media and layouts each step carries besides its text and button (see flows.json). */
    static void assertContent(String step, int fromWindow) {
        // The first ImageView in the searched windows; every step-1 screen is expected to carry a
        // loaded image.
        ImageView image = find(ImageView.class, fromWindow);
        if (step.endsWith("-1")) assertTrue(step + " image", image != null && image.getDrawable() != null);
        // Steps without a case here are checked only for the image and text.
        switch (step) {
            case "modal-2": assertTrue(step + " web view", find(WebView.class, fromWindow) != null);
                // The modal's WebView is also checked for the orientation it restores after full
                // screen.
                assertWebView((PlotlineWebView) find(WebView.class, fromWindow)); break;
            case "sheet-1": assertTrue(step + " lottie", find(LottieAnimationView.class, fromWindow) != null); break;
            case "sheet-2": assertTrue(step + " carousel", find(PlotlineCarousel.class, fromWindow) != null); break;
            case "fullpage-2": assertTrue(step + " canvas", find(OverlayView.class, fromWindow) != null
                    && findText("on canvas") != null); break;
            case "pip-1": assertTrue(step + " video", find(FlowVideoView.class, fromWindow) != null); break;
        }
    }

    /** The modal's web view: its full-screen video gives back the app's orientation. */
    static void assertWebView(PlotlineWebView web) {
        // Starts from portrait, enters full screen with a do-nothing callback and leaves it again,
        // then expects portrait back.
        web.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        web.chromeClient.onShowCustomView(new View(web.activity), () -> { });
        web.chromeClient.onHideCustomView();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.activity.getRequestedOrientation());
    }

    /** A view of this class in the windows from this one on (dialogs, overlays, the FlowActivity). */
    static <T extends View> T find(Class<T> type, int fromWindow) {
        // Root views are listed in the order the window manager added them, so fromWindow skips
        // the windows that were open earlier.
        List<View> roots = rootViews();
        // Math.min turns a start past the end into an empty range: with 2 roots and fromWindow 3,
        // subList(2, 2) is empty and the result is null.
        for (View root : roots.subList(Math.min(fromWindow, roots.size()), roots.size())) {
            T found = find(root, type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Depth-first search that checks the view itself before its children and, unlike findText,
     * does not skip invisible views.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The step's FlowActivity finishes; the test then destroys it as the system would. */
    void closeFlowActivity() {
        // The test expects the FlowActivity to call finish itself; the destroy that follows only
        // completes its lifecycle.
        await("FlowActivity finishing", () -> flowActivity.get().isFinishing());
        flowActivity.pause().stop().destroy();
    }

    void showStartedFlowActivity(FragmentActivity activity) {
        // Reads the intent the host started; the assert fails if that intent is not for
        // FlowActivity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so FlowActivity receives the extras the SDK put there.
        flowActivity = Robolectric.buildActivity(FlowActivity.class, started).setup();
    }

    /** The badge drawn on a view's overlay, if any. */
    static BadgeDrawable badgeOn(View view) {
        try {
            // The badge is attached as a drawable in the view's overlay, which offers no public
            // getter, so the private fields mOverlayViewGroup and mDrawables are read by
            // reflection.
            Object overlay = view.getOverlay();
            Field group = overlay.getClass().getDeclaredField("mOverlayViewGroup");
            group.setAccessible(true);
            Object viewGroup = group.get(overlay);
            Field drawables = viewGroup.getClass().getDeclaredField("mDrawables");
            drawables.setAccessible(true);
            Object list = drawables.get(viewGroup);
            // The drawables list stays null until a drawable is added, which means no badge yet.
            if (list == null) return null;
            for (Object d : (List<?>) list) if (d instanceof BadgeDrawable) return (BadgeDrawable) d;
            return null;
        } catch (ReflectiveOperationException e) {
            // A missing field makes the test fail instead of reading as "no badge".
            throw new AssertionError(e);
        }
    }

    /** StandIn.await, failing with what was awaited and the texts on screen. */
    static void await(String what, java.util.function.BooleanSupplier condition) {
        try {
            StandIn.await(condition);
        } catch (AssertionError | InterruptedException e) {
            List<String> texts = new ArrayList<>();
            for (View root : rootViews()) texts(root, texts);
            throw new AssertionError(what + " not seen; on screen: " + texts);
        }
    }

    static void texts(View view, List<String> out) {
        // Invisible views and everything under them are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    void awaitShown(String flowId, String stepId) {
        // True once the backend has received a "show" action for this flow and step.
        await(stepId + " shown", () -> saved(flowId, stepId, "show") != null);
    }

    JsonObject awaitClick(String flowId, String stepId, String action) {
        // Waits for the click to be saved, then checks the action it was saved with.
        await(stepId + " click saved", () -> saved(flowId, stepId, "click") != null);
        JsonObject click = saved(flowId, stepId, "click");
        assertEquals(action, click.get("action").getAsString());
        return click;
    }

    JsonObject saved(String flowId, String stepId, String actionType) {
        // Searches the recorded save-action bodies and returns the first whose flowId, stepId and
        // actionType all match.
        for (JsonObject body : backend.bodies("/sdk/flow/save-action")) {
            if (flowId.equals(body.get("flowId").getAsString()) && stepId.equals(body.get("stepId").getAsString())
                    && actionType.equals(body.get("actionType").getAsString())) return body;
        }
        return null;
    }

    static void press(View view) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue("not clickable: " + view, view.performClick());
    }

    static TextView awaitText(String text) {
        // The text is looked up again after the wait, because await returns nothing.
        await("'" + text + "'", () -> findText(text) != null);
        return findText(text);
    }

    /** A shown TextView with this text, in any window (activity, dialog, overlay). */
    static TextView findText(String text) {
        for (View root : rootViews()) {
            TextView found = findText(root, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView findText(View view, String text) {
        // Invisible subtrees are skipped, so a step that has been hidden but not yet removed no
        // longer counts as shown.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The floater's image that acts: a clickable ImageView in a window opened after the host's. */
    static ImageView clickableImage(int hostWindows) {
        // Waits until such an image exists and then fetches it again.
        await("floater image", () -> clickableImageOrNull(hostWindows) != null);
        return clickableImageOrNull(hostWindows);
    }

    static ImageView clickableImageOrNull(int hostWindows) {
        List<View> roots = rootViews();
        // Starts at hostWindows, so images in the host's own windows are ignored; Math.min gives
        // an empty range when no new window exists yet.
        for (View root : roots.subList(Math.min(hostWindows, roots.size()), roots.size())) {
            ImageView found = findClickableImage(root);
            if (found != null) return found;
        }
        return null;
    }

    static ImageView findClickableImage(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // hasOnClickListeners tells the floater's pressable image apart from images that only
        // display.
        if (view instanceof ImageView && view.hasOnClickListeners()) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = findClickableImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The root views of every window the window manager holds. */
    @SuppressWarnings("unchecked")
    static List<View> rootViews() {
        try {
            // WindowManagerGlobal is hidden from the public SDK, so it is reached by name, and its
            // mViews field through reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied, so windows opening or closing during a search do not change the list being
            // walked.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

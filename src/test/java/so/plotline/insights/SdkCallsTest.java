package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.fragment.app.FragmentActivity;

import backend.StandInBackend;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.EventAggregate;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Tasks.EventsBatchUploader;

/** The SDK's calls an app makes after start: track, identify, feature flags, callbacks, switches. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    /**
     * Assigned at the start of each test and stopped again in stop().
     */
    StandInBackend backend;
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        backend.stop();
        // Stopped after the backend so the uploader's timed flushes stop too; otherwise a later
        // flush could post this test's batch to the next test's backend.
        EventsBatchUploader.stopUploader();
    }

    /** The events of all /sdk/event/track bodies, by name. */
    List<JsonObject> tracked(String name) {
        List<JsonObject> out = new ArrayList<>();
        // Flattens every recorded track body's eventsData array and keeps the events with that
        // name; bodies [App Open, Purchase] and [Purchase] give two objects for "Purchase".
        for (JsonObject b : backend.bodies("/sdk/event/track")) {
            for (JsonElement e : b.getAsJsonArray("eventsData")) {
                if (e.getAsJsonObject().get("eventName").getAsString().equals(name)) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Reads the SDK's database off the main thread, as Room requires. */
    static <T> T db(Callable<T> read) {
        try {
            // A fresh single-thread executor runs the read, and get() blocks the test until it
            // returns; any failure, including the read's own exception wrapped in
            // ExecutionException, is rethrown unchecked.
            return Executors.newSingleThreadExecutor().submit(read).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    List<String> registeredEvents() {
        List<String> out = new ArrayList<>();
        // Names come back in request order, with repeats kept.
        for (JsonObject b : backend.bodies("/sdk/event/register")) out.add(b.get("eventName").getAsString());
        return out;
    }

    @Test
    public void trackRegistersStoresAndUploadsEventsInABatchWhenTheAppGoesToTheBackground() throws Exception {
        backend = StandIn.start("start.json");
        // Taken before init so the awaited App Open is one from this run, not an older event with
        // an earlier timestamp.
        long t0 = System.currentTimeMillis();
        StandIn.initSdk(backend, app, "user-1");
        // Kept as a controller so the test can later pause and stop it to send the app to the
        // background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // the uploader's first timed flush (5 s after init) sends App Open; the next is 30 s later
        StandIn.await(() -> tracked("Default: App Open").stream().anyMatch(e -> e.get("timestamp").getAsLong() >= t0));
        Plotline.track("Purchase", new JSONObject().put("amount", 5));
        Plotline.track("Purchase", new JSONObject().put("amount", 7));
        Plotline.track("Signup");
        // A null name must neither throw nor add an event, which lets the test go on.
        Plotline.track(null);
        StandIn.await(() -> registeredEvents().contains("Signup"));
        // "Purchase" is already known from start.json, so only the new "Signup" is registered.
        assertFalse(registeredEvents().contains("Purchase"));
        StandIn.await(() -> {
            // Tracking one name twice merges into one aggregate row; after amounts 5 then 7 the
            // row has count 2 and its properties hold the later 7.
            EventAggregate purchase = db(() -> Plotline.getInstance().getDb().eventDao().findByName("Purchase"));
            return purchase != null && purchase.count == 2 && purchase.properties.contains("7");
        });
        EventAggregate purchase = db(() -> Plotline.getInstance().getDb().eventDao().findByName("Purchase"));
        // timestamps holds one comma-separated entry per track call, so two calls split into 2.
        assertTrue(purchase.lastUsed >= purchase.firstUsed && purchase.timestamps.split(",").length == 2);
        // Nothing has been uploaded yet; the batch waits for a flush.
        assertTrue(tracked("Purchase").isEmpty());
        // below Android N the uploader sends nothing, so it keeps the batch
        StandIn.await(() -> stored().contains("Signup"));
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to M, below N, so this flush takes the path that leaves the batch in the
        // table; the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            flushUploader();
            assertTrue(stored().contains("Signup"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        activity.pause().stop();
        // Pause and stop put the app in the background; advancing the main looper 300 ms runs the
        // posted work that flushes the batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        StandIn.await(() -> tracked("Signup").size() == 1);
        JsonArray batch = backend.bodies("/sdk/event/track").stream()
                .filter(b -> b.toString().contains("Signup")).findFirst().get().getAsJsonArray("eventsData");
        // The uploaded batch carries both Purchase events with their own amounts, so the table
        // keeps every event even though the aggregate row merged them.
        assertTrue(batch.toString().contains("\"amount\":5") && batch.toString().contains("\"amount\":7"));
    }

    @Test
    public void eventsStayStoredWhileTheirUploadFails() throws Exception {
        backend = StandIn.start("broken.json"); // event uploads are answered 500
        StandIn.initSdk(backend, app, "user-1");
        Plotline.track("Purchase");
        StandIn.await(() -> stored().contains("Purchase"));
        flushUploader();
        // Copied first because the backend may append requests from its own thread while the
        // stream reads; the request shows an upload was tried, and the next line shows the failed
        // upload left the row stored.
        assertTrue(new ArrayList<>(backend.requests).stream().anyMatch(r -> r.path.equals("/sdk/event/track")));
        assertTrue(stored().contains("Purchase"));
    }

    /** The names of the events waiting in the uploader's table. */
    static List<String> stored() {
        List<String> out = new ArrayList<>();
        // At most 100 rows are read, which is enough for these tests.
        for (EventRecord e : db(() -> Plotline.getInstance().getDb().eventDao().getEvents(100))) out.add(e.eventName);
        return out;
    }

    /** Flushes the batch uploader and waits until its flush is done. */
    static void flushUploader() throws InterruptedException {
        EventsBatchUploader uploader = Plotline.getInstance().getEventsBatchUploader();
        uploader.flush();
        // An empty task submitted after flush(); once it is done, the flush's queued work has run,
        // provided the executor runs its tasks one at a time in order.
        Future<?> flushed = uploader.executor.submit(() -> { });
        StandIn.await(flushed::isDone);
    }

    @Test
    public void identifyRegistersStoresAndUploadsAttributesAndLocale() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Put on screen and awaited with its starting "Basic plan" text before identify, so the
        // later change can only come from the identify reply.
        PlotlineWidget widget = new PlotlineWidget(activity, "plan-banner");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        StandIn.await(() -> WidgetsTest.texts(widget).contains("Basic plan"));
        Map<String, String> heard = new ConcurrentHashMap<>();
        // The monitor watches "plan" and "city" and copies each value it reports into heard.
        AttributeMonitor.register(new AttributeMonitor(Arrays.asList("plan", "city"), heard::putAll));
        // A null attribute object must not throw.
        Plotline.identify(null);
        Plotline.identify(new JSONObject().put("plan", "pro").put("city", "Pune"));
        // Asserted without waiting: the monitor has heard both values by the time identify
        // returns.
        assertEquals("pro", heard.get("plan"));
        assertEquals("Pune", heard.get("city"));
        // "plan" is known; "plan" is a realtime attribute so both go out at once as $identify
        StandIn.await(() -> backend.bodies("/sdk/attribute/register").stream()
                .anyMatch(b -> b.get("attributes").toString().equals("[\"city\"]")));
        StandIn.await(() -> tracked("$identify").stream().anyMatch(e -> e.toString().contains("Pune")));
        StandIn.await(() -> db(() -> Plotline.getInstance().getDb().getAttributesDao().findAttribute("city")) != null);
        assertEquals("pro", db(() -> Plotline.getInstance().getDb().getAttributesDao().findAttribute("plan")).value);
        // the reply's updated widgets reach the widget on screen at its next refresh
        StandIn.await(() -> {
            // Each poll moves the main looper clock 1 s ahead so the widget's timed refresh can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return WidgetsTest.texts(widget).contains("Pro plan");
        });

        // Changing the locale sends an attribute register whose body mentions locale and whose
        // request carries the new "fr" in its locale header.
        Plotline.setLocale(app, "fr");
        StandIn.await(() -> {
            StandInBackend.Request last = backend.requests.get(backend.requests.size() - 1);
            return last.path.equals("/sdk/attribute/register") && last.body.toString().contains("locale");
        });
        assertEquals("fr", backend.requests.get(backend.requests.size() - 1).header("locale"));
    }

    @Test
    public void featureFlagsAnswerFromTheConfigAndChangesAreSaved() throws Exception {
        backend = StandIn.start("start.json");
        // Cleared before the listener is set so an earlier test's instance, whose flags are
        // already loaded, cannot call it at once and spoil the count.
        Plotline.instance = null;
        AtomicInteger loaded = new AtomicInteger();
        Plotline.setOnFeatureFlagsLoadedListener(loaded::incrementAndGet);
        StandIn.initSdk(backend, app, "user-1");
        // Exactly one call once the flags from start.json have arrived.
        StandIn.await(() -> loaded.get() == 1);
        assertTrue(Plotline.isFeatureEnabled("newCheckout"));
        assertEquals("B", Plotline.getFeatureFlag("newCheckout"));
        assertEquals("{\"discount\":10}", Plotline.getFeatureFlagPayload("newCheckout"));
        assertTrue(Plotline.isFeatureEnabled("darkMode"));
        assertEquals("night", Plotline.getFeatureFlagPayload("darkMode"));
        assertFalse(Plotline.isFeatureEnabled("oldMenu"));
        // A disabled flag returns null, as does a null key.
        assertNull(Plotline.getFeatureFlag("oldMenu"));
        assertNull(Plotline.getFeatureFlag(null));
        StandIn.await(() -> backend.bodies("/sdk/feature-flag/save-action").size() == 1);
        // The first load saves all three flags' changes in one request.
        assertEquals(3, backend.bodies("/sdk/feature-flag/save-action").get(0).getAsJsonArray("updatedFlags").size());
        // a listener set once the flags are in is called at once
        Plotline.setOnFeatureFlagsLoadedListener(loaded::incrementAndGet);
        StandIn.await(() -> loaded.get() == 2);
        // the same flags at the next start are no change: nothing more is saved
        StandIn.initSdk(backend, app, "user-1");
        StandIn.await(() -> Plotline.getInstance().featureFlagsLoaded);
        // Checked after the second load: the unchanged flags add no save request, so the count
        // stays 1.
        assertEquals(1, backend.bodies("/sdk/feature-flag/save-action").size());
    }

    @Test
    public void eventsListenerAndRuntimeSwitchesChangeWhatTheSdkDoes() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        List<String> heard = new ArrayList<>();
        // the app hears the SDK's own events
        Plotline.setPlotlineEventsListener((name, props) -> heard.add(name + " " + props));
        // The SDK's own event after its flags load shows the listener is wired.
        StandIn.await(() -> heard.stream().anyMatch(h -> h.startsWith("Plotline Feature Flags Updated")));

        Plotline.setShouldDisablePlotline(true);
        // As the asserts show, isPlotlineVisible reports true after setShouldDisablePlotline(true)
        // and false after false.
        assertTrue(Plotline.isPlotlineVisible());
        Plotline.setShouldDisablePlotline(false);
        assertFalse(Plotline.isPlotlineVisible());
        Plotline.setDisabledStepTypes(new String[]{"MODAL", "TOOLTIP"});
        assertEquals(2, Plotline.getDisabledStepTypes().size());
        Plotline.enableAllCampaignTypes();
        assertTrue(Plotline.getDisabledStepTypes().isEmpty());
        // The flags event plus the four switch calls make at least five; the last four, in call
        // order, are Disabled, Enabled, the step types naming TOOLTIP, then allStepTypes once all
        // types are enabled again.
        StandIn.await(() -> heard.size() >= 5);
        assertTrue(heard.toString(), heard.get(heard.size() - 4).startsWith("Plotline Disabled"));
        assertTrue(heard.get(heard.size() - 3).startsWith("Plotline Enabled"));
        assertTrue(heard.get(heard.size() - 2).contains("TOOLTIP"));
        assertTrue(heard.get(heard.size() - 1).contains("allStepTypes"));

        // stored for the SDK's text, before any activity is up
        Plotline.setShouldScaleFontSize(app, true);
        StandIn.await(Plotline::getShouldScaleFontSize);

        // back press: the SDK adds its handler to a resumed FragmentActivity unless told not to
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The first screen gets the SDK's enabled back handler; after the switch a second screen
        // gets none. The switch is reset so later steps see the default.
        assertTrue(first.get().getOnBackPressedDispatcher().hasEnabledCallbacks());
        Plotline.setShouldDisableBackPressedListener(true);
        ActivityController<FragmentActivity> second = Robolectric.buildActivity(FragmentActivity.class).setup();
        assertFalse(second.get().getOnBackPressedDispatcher().hasEnabledCallbacks());
        Plotline.setShouldDisableBackPressedListener(false);
        // while a campaign is up, the back press closes it and reaches the app only with passthrough;
        // a screen resumed again still has one handler, which the press leaves disabled for a moment
        first.pause().resume();
        Plotline.setShouldDisablePlotline(true);
        Plotline.setShouldPassthroughBackClicked(false);
        // Without passthrough the press is consumed, the activity keeps running and the handler is
        // left disabled; 300 ms of idling lets it come back before the second press.
        first.get().getOnBackPressedDispatcher().onBackPressed();
        assertFalse(first.get().isFinishing());
        assertFalse(first.get().getOnBackPressedDispatcher().hasEnabledCallbacks());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Plotline.setShouldPassthroughBackClicked(true);
        first.get().getOnBackPressedDispatcher().onBackPressed();
        // With passthrough the same press also reaches the app, which finishes the activity; the
        // switch is reset afterwards.
        assertTrue(first.get().isFinishing());
        Plotline.setShouldDisablePlotline(false);

        // a framework other than NATIVE names its own pages: activities are not tracked as pages
        Plotline.setFramework("FLUTTER");
        // Built while the framework is FLUTTER, so no page event is registered for it.
        Robolectric.buildActivity(Activity.class).setup();
        Plotline.setFramework("NATIVE");
        Plotline.track("After Flutter");
        // "After Flutter" is awaited as a marker that the registrations sent before it have
        // reached the backend.
        StandIn.await(() -> registeredEvents().contains("After Flutter"));
        // The FragmentActivity screens built under NATIVE were registered as pages; the plain
        // Activity built under FLUTTER was not.
        assertTrue(registeredEvents().contains("a:androidx.fragment.app.FragmentActivity"));
        assertFalse(registeredEvents().contains("a:android.app.Activity"));
    }

    @Test
    public void setColorPaintsTheSurveysButtons() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        // Sets the survey button colours as hex strings: red for an enabled button's text, green
        // for a disabled one's.
        Plotline.setColor(new JSONObject().put("buttonTextColor", "#FF0000").put("disabledButtonTextColor", "#00FF00"));
        try {
            Plotline.showMockStudy(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
            ArrayList<View> buttons = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, "Next", View.FIND_VIEWS_WITH_TEXT);
            TextView next = (TextView) buttons.get(0);
            // The expected colour follows the button's state: enabled gives Color.RED (#FF0000),
            // disabled Color.GREEN (#00FF00).
            assertEquals(next.isEnabled() ? Color.RED : Color.GREEN, next.getCurrentTextColor());
        } finally {
            // ColorHelper's fields are static, so they are reset to empty here or later tests'
            // dialogs would keep these colours.
            ColorHelper.buttonTextColor = "";
            ColorHelper.disabledButtonTextColor = "";
        }
    }
}

/*
 * Robolectric tests for PlotlineWidget that start a backend from widgets.json, place widgets in a
 * FragmentActivity and check what they render and what they send. Each test inits the SDK, adds a
 * widget to the content view, then polls until its listener reports a size, its views show the
 * expected texts, or the backend has recorded the expected request bodies. The size array is
 * written by the widget listeners and read by the test methods. The static DB executor runs Room
 * lookups so cached() can confirm the widgets are in the database before a widget is built.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import backend.StandInBackend;
import so.plotline.insights.Database.CachedWidget;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Static and single-threaded, so every Room lookup from any test runs off the main thread, one
     * at a time.
     */
    static final ExecutorService DB = Executors.newSingleThreadExecutor();
    StandInBackend backend;
    FragmentActivity activity;
    /**
     * Width at index 0 and height at index 1, as last reported by a widget listener; -1 means
     * nothing was reported yet. JUnit makes a new instance per test, so each test starts at -1.
     */
    final int[] size = {-1, -1};

    @Before
    public void setUp() throws Exception {
        // The set is static and outlives each test instance, so it is emptied to keep one test's
        // entries from carrying into the next.
        PlotlineWidget.loggedShowKeys.clear();
        backend = StandIn.start("widgets.json");
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void widgetShowsItsCardsFromTheInitConfigAndSavesItsActions() throws Exception {
        StandIn.initSdk(backend, activity, "user-w");
        PlotlineWidget widget = show("widgets-home");
        // A positive height means the widget has laid out its content, so the view checks below
        // see the rendered cards.
        StandIn.await(() -> size[1] > 0);

        assertEquals(List.of("Card one", "Card two", "Shop now"), texts(widget));
        List<ImageView> images = views(widget, ImageView.class);
        assertEquals(2, images.size());
        // The image drawable arrives after layout, so the test waits for it before checking the
        // reported width.
        StandIn.await(() -> images.get(0).getDrawable() != null);
        assertTrue(size[0] > 0);
        // Actions reach the backend in the background, so the test polls until the show body is
        // recorded before reading its stepId.
        StandIn.await(() -> action("show", "widgets-home") != null);
        assertEquals("home-step", action("show", "widgets-home").get("stepId").getAsString());

        // find throws an AssertionError if no TextView shows exactly "Shop now", so a missing
        // button fails here rather than at the click.
        find(widget, "Shop now").performClick();
        StandIn.await(() -> action("click", "widgets-home") != null);
        assertEquals("Shop now", action("click", "widgets-home").get("action").getAsString());
        // The match runs on the printed list of every register body, so "Widget Shop" may appear
        // in any field of any of them.
        StandIn.await(() -> backend.bodies("/sdk/event/register").toString().contains("Widget Shop"));
    }

    @Test
    public void widgetResolvesItsContentAndReloadsUntilTheCacheIsCleared() throws Exception {
        StandIn.initSdk(backend, activity, "user-w");
        StandIn.videoSize(activity, backend.baseUrl() + "/media/widgets-clip.mp4", 160, 90);
        PlotlineWidget widget = show("widgets-live");
        StandIn.await(() -> texts(widget).contains("Live offer"));
        List<JsonObject> resolves = backend.bodies("/sdk/content/resolveWidget");
        assertEquals(1, resolves.size());
        assertEquals("widgets-live", resolves.get(0).get("flowId").getAsString());
        assertEquals("live-step", resolves.get(0).get("stepId").getAsString());
        assertNotNull(views(widget, com.airbnb.lottie.LottieAnimationView.class).get(0).getComposition());
        assertEquals(1, views(widget, so.plotline.insights.FlowViews.FlowVideoView.class).size());
        StandIn.await(() -> size[1] > 0);

        // A reload sends a second resolve request, raising the recorded count from 1 to 2.
        widget.reload();
        StandIn.await(() -> backend.bodies("/sdk/content/resolveWidget").size() == 2);
        StandIn.await(() -> texts(widget).contains("Live offer"));

        // After the cache is cleared, the reload sends no request: the count below stays at 2, the
        // widget has no children, and it reports a 0 by 0 size.
        Plotline.clearWidgetData(activity);
        StandIn.await(() -> !cached("widgets-live"));
        widget.reload();
        StandIn.await(() -> size[0] == 0 && size[1] == 0);
        assertEquals(0, widget.getChildCount());
        assertEquals(2, backend.bodies("/sdk/content/resolveWidget").size());
    }

    @Test
    public void widgetNamedByItsLayoutIdShowsAllItsWidgetsSideBySide() throws Exception {
        StandIn.initSdk(backend, activity, "user-w");
        StandIn.await(() -> cached("submit"));
        // The only element id this widget gets is the view id @id/submit, so the "submit" row is
        // awaited first.
        PlotlineWidget widget = new PlotlineWidget(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/submit").build());
        // The listener is set before the widget joins the view tree, so the first size report is
        // not missed.
        widget.setPlotlineWidgetListener((w, h) -> {
            size[0] = w;
            size[1] = h;
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        StandIn.await(() -> size[1] > 0);
        assertEquals(68, size[1]); // the smallest height (80) times the default scale factor 0.85

        assertEquals(List.of("Strip one", "Strip two"), texts(widget));
        StandIn.await(() -> action("show", "WIDGET_GROUP") != null);
        assertEquals("submit", action("show", "WIDGET_GROUP").get("stepId").getAsString());
        // The poll ends only when exactly two save-action bodies carry flowId "submit".
        StandIn.await(() -> backend.bodies("/sdk/flow/save-action").stream().filter(b -> "submit".equals(b.get("flowId").getAsString())).count() == 2);
    }

    @Test
    public void widgetPlacedBeforeInitRendersOnceInitHasCachedItsWidgets() throws Exception {
        Plotline.instance = null; // a fresh SDK, as at app start
        // Built while Plotline.instance is null, so it can only render after the init call below.
        PlotlineWidget widget = new PlotlineWidget(activity, "widgets-home", (w, h) -> size[1] = h);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        // a widget the app drops before init is not held by its ready callback
        WeakReference<PlotlineWidget> dropped = new WeakReference<>(new PlotlineWidget(activity));
        // Up to 50 rounds of gc with a 20 ms pause each, about one second in all; the loop stops
        // as soon as the reference is cleared.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // Fails if anything still holds the dropped widget strongly after those rounds.
        assertNull(dropped.get());
        Plotline.init(activity, "test-key", "user-w", backend.baseUrl());
        StandIn.await(() -> texts(widget).contains("Card one") && size[1] > 0);
    }

    PlotlineWidget show(String elementId) throws Exception {
        StandIn.await(() -> cached(elementId)); // the init config reaches the database in the background
        PlotlineWidget widget = new PlotlineWidget(activity, elementId, (w, h) -> {
            size[0] = w;
            size[1] = h;
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        return widget;
    }

    /** Whether the database caches widgets for the element. */
    static boolean cached(String elementId) {
        return row(elementId) != null;
    }

    /** The database's row for the element (Room refuses queries on the main thread). */
    static CachedWidget row(String elementId) {
        // The lookup is queued on DB and the caller blocks on get, so it returns the row or null.
        // Any failure is rethrown unchecked so the method can be called inside the lambdas given
        // to await.
        Future<CachedWidget> row = DB.submit(
                () -> Plotline.getInstance().getDb().getWidgetsDao().findByElementId(elementId));
        try {
            return row.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first recorded body whose flowId and actionType both match, or null, which is
     * what the await calls poll on. Bodies with no flowId are skipped.
     */
    JsonObject action(String type, String flowId) {
        for (JsonObject b : backend.bodies("/sdk/flow/save-action")) {
            if (b.has("flowId") && flowId.equals(b.get("flowId").getAsString()) && type.equals(b.get("actionType").getAsString())) return b;
        }
        return null;
    }

    /**
     * Texts come in the order views() visits them, the root first and then the children by index,
     * so the expected lists follow layout order.
     */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(root, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    static View find(View root, String text) {
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view shows " + text);
    }

    /**
     * A depth-first walk that checks the root itself before recursing into each child of a
     * ViewGroup. For a TextView root with no children, the result is just that view.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }
}

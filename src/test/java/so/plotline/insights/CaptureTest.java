/*
 * Each test starts the StandIn backend with a config file, inits the SDK, and drives Robolectric
 * activities and the main looper. It then uses StandIn.await to wait for backend requests and
 * uploads. newProcess resets CrashHandler's statics, the breadcrumbs and the default handler
 * before each test, and stop ends any recording and the backend after it. The crash test simulates
 * two app processes, the session test walks the app into the background, and the capture tests
 * press ModalDialog's buttons.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.StandInBackend;
import so.plotline.insights.Crash.BreadcrumbLogger;
import so.plotline.insights.Crash.CrashHandler;
import so.plotline.insights.Crash.PlotlineCrashInitProvider;
import so.plotline.insights.Modal.ModalDialog;
import so.plotline.insights.Tasks.SessionRecorder;

/** Crash capture, session recording and page capture (capture.json enables all three). */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /** The app's own handler, which CrashHandler must hand each crash on to. */
    static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
    /**
     * Crashes arrive on the app-worker thread while the test thread reads, so they are recorded in
     * a synchronized list. newProcess installs this handler as the default.
     */
    static final Thread.UncaughtExceptionHandler APP_HANDLER = (t, e) -> handedOn.add(e);
    /**
     * The JVM's default handler from before this class ran, put back once every test has finished.
     */
    static Thread.UncaughtExceptionHandler original;

    /**
     * Started anew by each test with a config file, and stopped in stop.
     */
    StandInBackend backend;

    /** A screen with a tagged buy button and a card the app marks as sensitive. */
    public static class ShopActivity extends Activity {
        View card;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Shop");
            root.addView(title, new LinearLayout.LayoutParams(200, 40));
            card = new View(this);
            // A plain View, marked only by this tag. The session test expects its rect as the sole
            // mask, so under capture.json neither the title text nor the button is masked.
            card.setTag(R.id.plotline_replay_sensitive, true);
            root.addView(card, new LinearLayout.LayoutParams(120, 60));
            Button buy = new Button(this);
            // This tag becomes the button's elementId in the registered page.
            buy.setTag("buy_button");
            buy.setText("Buy");
            root.addView(buy, new LinearLayout.LayoutParams(150, 50));
            setContentView(root);
        }
    }

    @BeforeClass
    public static void keepHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
    }

    @AfterClass
    public static void restoreHandler() throws Exception {
        // Resets the crash state first, so test classes that run later don't find CrashHandler
        // marked as installed, and then restores the original handler.
        newProcess();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Each test is a new process of the app: CrashHandler's state is gone and the app's handler is the default. */
    @Before
    public void newProcessForEachTest() throws Exception {
        newProcess();
        handedOn.clear();
    }

    static void newProcess() throws Exception {
        // CrashHandler keeps its state in private static fields, so reflection with a null
        // receiver resets them. installed goes back to false, which the second process in the
        // crash test needs for its own install.
        Field installed = CrashHandler.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        // isHandling is cleared so that no crash from an earlier test still counts as being
        // handled.
        Field handling = CrashHandler.class.getDeclaredField("isHandling");
        handling.setAccessible(true);
        ((AtomicBoolean) handling.get(null)).set(false);
        // Without this, the Checkout breadcrumb from before the first crash would also reach the
        // second crash's report, which the crash test's last assertion rules out.
        BreadcrumbLogger.clear();
        Thread.setDefaultUncaughtExceptionHandler(APP_HANDLER);
    }

    @After
    public void stop() {
        SessionRecorder recorder = SessionRecorder.instance;
        // Ends any recording the test left running, giving TEST_END as the reason, before the
        // backend it uploads to is stopped.
        if (recorder != null && recorder.recording) recorder.stopRecording("TEST_END");
        backend.stop();
    }

    @Test
    public void crashesAreWrittenWithBreadcrumbsHandedOnAndUploadedAtTheNextStart() throws Exception {
        backend = StandIn.start("capture.json");
        Application app = RuntimeEnvironment.getApplication();
        StandIn.initSdk(backend, app, "crash-user");
        // The handler is installed after initSdk returns, so the test waits until CrashHandler is
        // the default.
        StandIn.await(() -> Thread.getDefaultUncaughtExceptionHandler() == CrashHandler.INSTANCE);
        // the start's upload pass has looked, so the first crash waits for the next start
        StandIn.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("No pending crashes")));
        // Becomes a breadcrumb that only the first crash's report should carry.
        Plotline.track("Checkout");
        IllegalStateException first = new IllegalStateException("first crash");
        crashOnAppThread(first);

        // the next process: the provider installs the handler at its start, and it crashes before init
        newProcess();
        // Creating the content provider stands for the new process's start. The provider installs
        // the handler before any init, which assertSame then checks.
        Robolectric.setupContentProvider(PlotlineCrashInitProvider.class);
        assertSame(CrashHandler.INSTANCE, Thread.getDefaultUncaughtExceptionHandler());
        IllegalArgumentException second = new IllegalArgumentException("second crash");
        crashOnAppThread(second);
        // Each crash reaches the app's handler exactly once and in order, whether it came after
        // init or before it.
        assertEquals(List.of(first, second), handedOn);
        File dir = new File(app.getFilesDir(), "plotline_crashes");
        // Each crash is written as one .json file under plotline_crashes in the files directory
        // until it is uploaded.
        assertEquals(2, dir.listFiles((d, n) -> n.endsWith(".json")).length);

        // its init uploads both crash files and removes them
        StandIn.initSdk(backend, app, "crash-user");
        StandIn.await(() -> backend.bodies("/sdk/crash/report").size() == 2 && dir.listFiles((d, n) -> n.endsWith(".json")).length == 0);
        for (JsonObject report : backend.bodies("/sdk/crash/report")) {
            // Each report names an uploaded crash file by s3_key; that file's body is parsed so
            // its fields can be compared with the report's.
            String key = report.get("s3_key").getAsString();
            JsonObject crash = JsonParser.parseString(new String(backend.uploads.get(key), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean isFirst = crash.get("message").getAsString().equals("first crash");
            assertEquals(crash.get("crash_id"), report.get("crash_id"));
            assertEquals((isFirst ? first : second).getClass().getName(), report.get("exception_type").getAsString());
            assertEquals(crash.get("message"), report.get("message"));
            assertEquals("crash-user", report.get("user_ref_id").getAsString());
            assertEquals("android", report.get("platform").getAsString());
            // A Throwable records its stack when it is constructed, so both traces hold this test
            // method's frame even though they were handed over on another thread.
            assertTrue(crash.get("stacktrace").getAsString().contains("CaptureTest.crashesAreWritten"));
            // The second crash came after newProcess cleared the breadcrumbs, so only the first
            // crash carries the Checkout event.
            assertEquals(isFirst, crash.getAsJsonArray("breadcrumbs").toString().contains("{\"type\":\"event\",\"name\":\"Checkout\""));
        }
    }

    static void crashOnAppThread(Throwable e) throws InterruptedException {
        // Calls the current default handler directly on a new thread instead of throwing, so the
        // JVM's own uncaught-exception handling never runs. join waits at most 10 seconds.
        Thread t = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e), "app-worker");
        t.start();
        t.join(10000);
    }

    @Test
    public void sessionRecordingUploadsFramesMasksSensitiveViewsAndSendsItsChunkInTheBackground() throws Exception {
        backend = StandIn.start("capture.json");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        // Under Turkish rules, "input".toUpperCase() gives a dotted capital İ, so a
        // locale-dependent conversion would not match INPUT. The EditText check below shows that
        // masking still works, and the finally block restores the locale for the other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // the config's "input" still names the INPUT views to mask
        try {
            StandIn.initSdk(backend, controller.get(), "session-user"); // from the app's first screen, as the README shows
        } finally {
            Locale.setDefault(locale);
        }
        SessionRecorder recorder = SessionRecorder.instance;

        // the frame of the next tick is uploaded and queued
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        StandIn.await(() -> {
            synchronized (recorder.eventLock) {
                return recorder.pendingEvents.stream().anyMatch(e -> e.type.equals("screenshot"));
            }
        });
        View card = controller.get().card;
        int[] at = new int[2];
        card.getLocationInWindow(at);
        // Expects exactly one mask rect, the card's, in window coordinates: its location in the
        // window plus its width and height.
        assertEquals(List.of(new Rect(at[0], at[1], at[0] + card.getWidth(), at[1] + card.getHeight())),
                recorder.collectMaskRects(controller.get().getWindow().getDecorView()));
        // An EditText is sensitive because of its kind, without any tag.
        assertTrue(recorder.isSensitive(new EditText(controller.get())));

        // a second screen and back, in the foreground, keeps recording
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class);
        // Follows Android's order for opening a screen: A pauses, B starts and resumes, then A
        // stops. Going back pauses B, restarts and resumes A, then stops B. One screen is always
        // started, so the app stays in the foreground.
        controller.pause();
        second.setup();
        controller.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        second.pause();
        controller.restart().resume();
        second.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(recorder.recording);
        // so does a rotation: the screen stops and a new one of it starts
        controller.recreate();
        // recreate destroys the activity and builds a new one, yet the recording continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(recorder.recording);

        // going to the background stops the recording and sends its events
        controller.pause().stop();
        // No other screen is started after this stop, so the app is in the background; the idle
        // gives the recorder time to react and send its chunk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        StandIn.await(() -> backend.bodies("/sdk/session/chunk").size() == 1);
        StandInBackend.Request urlRequest = request("/sdk/session/upload-url");
        // The first chunk of the session that the backend assigned has index 0.
        assertEquals("sessionId=capture-session-1&chunkIndex=0", urlRequest.query);
        String key = backend.uploads.keySet().iterator().next();
        // The frame's upload carries the WebP content type, matching "format":"webp" in its
        // screenshot event.
        assertEquals("image/webp", request("/upload/" + key).header("Content-Type"));
        JsonObject chunk = backend.bodies("/sdk/session/chunk").get(0);
        assertEquals("capture-session-1", chunk.get("sessionId").getAsString());
        assertEquals(0, chunk.get("chunkIndex").getAsInt());
        // The chunk's current URL is the last screen shown: ShopActivity, after coming back.
        assertEquals("ShopActivity", chunk.get("currentUrl").getAsString());
        String events = chunk.getAsJsonArray("events").toString();
        // Screen changes become custom events with nested params. Page names here are simple class
        // names, while page capture uses CaptureTest$ShopActivity.
        assertTrue(events.contains("{\"name\":\"screen_change\",\"params\":{\"pageName\":\"ShopActivity\""));
        assertTrue(events.contains("{\"name\":\"screen_change\",\"params\":{\"pageName\":\"Activity\""));
        assertTrue(events.contains("\"type\":\"viewport\""));
        // The screenshot event's keys follow SessionEvent's insertion order, and its size equals
        // the uploaded byte count.
        assertTrue(events.contains("\"s3Key\":\"" + key + "\",\"width\":320,\"height\":470,\"format\":\"webp\",\"size\":"
                + backend.uploads.get(key).length));
    }

    StandInBackend.Request request(String path) {
        // Streams while holding the requests list's lock, so requests recorded meanwhile can't
        // disturb it. get fails the test when no request has that path.
        synchronized (backend.requests) {
            return backend.requests.stream().filter(r -> r.path.equals(path)).findFirst().get();
        }
    }

    @Test
    public void aPageWhoseImageUploadFailsIsNotRegistered() throws Exception {
        backend = StandIn.start("broken.json"); // uploads are answered 500
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "capture-tester");
        // Waits until init has made this user a test user before the screen is opened.
        StandIn.await(() -> Plotline.getInstance().getIsTestUser());
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup().windowFocusChanged(true);
        StandIn.await(() -> ModalDialog.instance != null && ModalDialog.instance.isShowing());
        ModalDialog.instance.captureButton.performClick();
        File cache = controller.get().getCacheDir();
        // Waits for an upload attempt and for the plotline_page_ image to be gone from the cache,
        // so the file is removed even though its upload failed.
        StandIn.await(() -> new ArrayList<>(backend.requests).stream().anyMatch(r -> r.path.startsWith("/upload/"))
                && cache.listFiles((d, n) -> n.startsWith("plotline_page_")).length == 0);
        // Uses StandIn.await as a one-second timer, so a register call sent late would have
        // arrived before the check.
        long until = System.currentTimeMillis() + 1000;
        StandIn.await(() -> System.currentTimeMillis() > until);
        assertTrue(backend.bodies("/sdk/page/register").isEmpty());
    }

    @Test
    public void aTestUserCapturesThePageWithItsElementsAndLeaves() throws Exception {
        backend = StandIn.start("capture.json");
        Application app = RuntimeEnvironment.getApplication();
        StandIn.initSdk(backend, app, "capture-tester");
        StandIn.await(() -> Plotline.getInstance().getIsTestUser());

        // the floating button shows the screen's name
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup().windowFocusChanged(true);
        StandIn.await(() -> ModalDialog.instance != null && ModalDialog.instance.isShowing());
        ModalDialog modal = ModalDialog.instance;
        // The screen name is the activity's binary class name, CaptureTest$ShopActivity, without
        // its package.
        assertEquals("CaptureTest$ShopActivity",
                ((TextView) modal.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());

        // capturing uploads the page's image and registers it with its elements
        modal.captureButton.performClick();
        StandIn.await(() -> backend.bodies("/sdk/page/register").size() == 1 && modal.isShowing());
        // The client page id is "a:" followed by the class name, the same in the upload-URL
        // request and in the registration.
        assertEquals("a:CaptureTest$ShopActivity", backend.bodies("/sdk/page/get-upload-url").get(0).get("clientPageId").getAsString());
        JsonObject page = backend.bodies("/sdk/page/register").get(0);
        assertEquals("yes", request("/sdk/page/register").header("test-user"));
        assertEquals("a:CaptureTest$ShopActivity", page.get("clientPageId").getAsString());
        String image = page.get("pageImage").getAsString();
        // pageImage is the backend's base URL followed by /upload/ and the key. Stripping that
        // prefix finds the uploaded bytes, which must not be empty.
        assertTrue(backend.uploads.get(image.substring((backend.baseUrl() + "/upload/").length())).length > 0);
        View decor = controller.get().getWindow().getDecorView();
        assertEquals(decor.getWidth(), page.get("pageWidth").getAsInt());
        assertEquals(decor.getHeight(), page.get("pageHeight").getAsInt());
        // The buy button is listed with its tag as its elementId.
        assertTrue(page.getAsJsonArray("pageElements").toString().contains("{\"elementId\":\"buy_button\""));

        // leaving test mode removes the user
        modal.toggleButton.performClick();
        // Exit is pressed after toggle. Together they end test mode, sending one
        // remove-page-capture-user request and closing the modal.
        modal.exitButton.performClick();
        StandIn.await(() -> backend.bodies("/sdk/page/remove-page-capture-user").size() == 1);
        assertFalse(modal.isShowing());
        assertFalse(Plotline.getInstance().getIsTestUser());
    }
}

package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import backend.StandInBackend;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Tasks.EventsBatchUploader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandInBackend backend;
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        backend.stop();
        EventsBatchUploader.stopUploader();
    }

    /** Starts the SDK as an app does, without resetting what the app set up before. */
    void start(String userId) throws Exception {
        Plotline.init(app, "test-key", userId, backend.baseUrl());
        // Blocks, with the main looper running, until the instance reports initialized.
        StandIn.await(() -> Plotline.getInstance().initialized);
    }

    boolean registered(String event) {
        // True if any register body names the event, whenever it was sent.
        for (JsonObject b : backend.bodies("/sdk/event/register")) {
            if (b.get("eventName").getAsString().equals(event)) return true;
        }
        return false;
    }

    /** The first init request (a request an earlier test's SDK left in flight may reach this backend first). */
    StandInBackend.Request firstInit() {
        // Locked on the list while it is streamed, because the backend may append requests from
        // its server thread meanwhile.
        synchronized (backend.requests) {
            return backend.requests.stream().filter(r -> r.path.equals("/sdk/init")).findFirst().get();
        }
    }

    /** Whether the SDK's database holds a config, read off the main thread as Room requires. */
    static boolean cachedConfig() {
        try {
            // A fresh executor runs the query and get() waits for it; a failure is rethrown
            // unchecked.
            return Executors.newSingleThreadExecutor()
                    .submit(() -> Plotline.getInstance().getDb().initDataDao().getLatest() != null).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void initFetchesTheConfigWithTheUsersHeaders() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        // The init request carries the API key and the user id given to init.
        StandInBackend.Request init = firstInit();
        assertEquals("test-key", init.header("api-key"));
        assertEquals("user-1", init.header("ref-id"));
    }

    @Test
    public void startRunsCallbacksSendsQueuedEventsAndReusesTheCachedConfig() throws Exception {
        backend = StandIn.start("start.json");
        // The instance is cleared and the application registered first, so the callback and the
        // two events below are recorded before init runs.
        Plotline.instance = null;
        Plotline.registerApplication(app);
        AtomicInteger inits = new AtomicInteger();
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            public void onInitialized() { inits.incrementAndGet(); }
            public void onFailure(String errorMessage) { }
        });
        Plotline.track("Early One");
        Plotline.track("Early Two");
        start("user-1");

        StandInBackend.Request init = firstInit();
        // The first start sends a device id but no cached config, since none is stored yet.
        assertNotNull(init.header("device-id"));
        assertFalse(init.body.getAsJsonObject().has("oldResponseBody"));
        StandIn.await(() -> inits.get() == 1);
        // events tracked before init go out after it; the known "Purchase" is not registered again
        StandIn.await(() -> registered("Early One") && registered("Early Two"));
        // "Purchase" is known from start.json, so tracking it should add no register request.
        Plotline.track("Purchase");
        // the lifecycle callbacks registered by registerApplication see the app's activity
        Robolectric.buildActivity(Activity.class).setup();
        StandIn.await(() -> registered("a:android.app.Activity"));
        // Checked only after the activity's registration has arrived, so a Purchase register would
        // have had time to arrive too.
        assertFalse(registered("Purchase"));

        // a second start sends the cached config, which the stand-in finds unchanged
        EventsBatchUploader.stopUploader();
        Plotline.instance = null;
        start("user-1");
        List<JsonObject> inits2 = backend.bodies("/sdk/init");
        // Exactly two init bodies: the first start and this one.
        assertEquals(2, inits2.size());
        // The cached config travels as a JSON string inside the body, so it is parsed before its
        // keys are read.
        JsonObject sent = JsonParser.parseString(inits2.get(1).get("oldResponseBody").getAsString()).getAsJsonObject();
        assertEquals("ALL", sent.get("metricEventsType").getAsString());
        assertEquals("ALL", Plotline.getInstance().getMetricEventsType());
    }

    @Test
    public void aConfigThatCannotBeReadFailsTheInitCallbacks() throws Exception {
        // init is answered 200 with a body that is not JSON, then with a config that lacks its keys
        for (String dataFile : List.of("broken-init.json", "empty-init.json")) {
            backend = StandIn.start(dataFile);
            Plotline.instance = null;
            List<String> failures = new CopyOnWriteArrayList<>();
            Plotline.getInstance().registerInitCallback(new InitCallback() {
                public void onInitialized() { }
                public void onFailure(String errorMessage) { failures.add(errorMessage); }
            });
            Plotline.init(app, "test-key", "user-1", backend.baseUrl());
            // Init reaches onFailure, and the instance stays uninitialized.
            StandIn.await(() -> !failures.isEmpty());
            assertFalse(Plotline.getInstance().initialized);
            // Stopped inside the loop so the next file's backend starts clean; @After stops the
            // last one again.
            backend.stop();
        }
    }

    @Test
    public void logoutClearsTheUserSoTheNextStartIsANewUser() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        StandIn.await(() -> Plotline.isFeatureEnabled("darkMode"));
        Plotline.logout(app);
        // Logout marks the instance uninitialized at once, while the flags and the cached config
        // clear asynchronously, hence the awaits.
        assertFalse(Plotline.getInstance().initialized);
        StandIn.await(() -> !Plotline.isFeatureEnabled("darkMode"));
        StandIn.await(() -> !cachedConfig());

        Plotline.initAnonymousUser(app, "test-key", "device-9");
        StandIn.await(() -> Plotline.getInstance().initialized);
        // The reduce keeps the last init request, the one from the anonymous start.
        StandInBackend.Request init = backend.requests.stream().filter(r -> r.path.equals("/sdk/init"))
                .reduce((a, b) -> b).get();
        // An anonymous start sends no ref-id, uses the given device id and, with the cache cleared
        // by logout, sends no old config.
        assertNull(init.header("ref-id"));
        assertEquals("device-9", init.header("device-id"));
        assertFalse(init.body.getAsJsonObject().has("oldResponseBody"));
    }

    @Test
    public void debugSwitchesTheLogAndTheConfigSendsDebugEvents() throws Exception {
        backend = StandIn.start("start.json");
        StandIn.initSdk(backend, app, "user-1");
        Plotline.debug(false);
        ShadowLog.clear();
        Plotline.track("Purchase");
        // With debug off, tracking leaves no log line naming the event; with debug on, it logs one
        // at DEBUG level.
        assertFalse(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(l -> l.msg.contains("'Purchase'")));
        Plotline.debug(true);
        Plotline.track("Purchase");
        assertTrue(ShadowLog.getLogsForTag("Plotline").stream().anyMatch(l -> l.type == Log.DEBUG && l.msg.contains("'Purchase'")));
        // shouldEnableDebugEvents in the config: the SDK reports why no campaign could show
        StandIn.await(() -> backend.bodies("/sdk/event/track").stream().anyMatch(b ->
                b.toString().contains("Plotline Debug Event") && b.toString().contains("PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN")));
    }
}

package so.plotline.insights;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandInBackend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void initFetchesTheConfigWithTheUsersHeaders() throws Exception {
        backend = StandIn.start("start.json");
        Application app = RuntimeEnvironment.getApplication();
        StandIn.initSdk(backend, app, "user-1");
        StandInBackend.Request init = backend.requests.get(0);
        assertEquals("/sdk/init", init.path);
        assertEquals("test-key", init.header("api-key"));
        assertEquals("user-1", init.header("ref-id"));
    }
}

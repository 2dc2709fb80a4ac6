package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;

/** Starts the stand-in backend on a data file of src/test/resources/data, and the SDK against it. */
public class StandIn {
    public static StandInBackend start(String dataFile) throws Exception {
        StandInBackend backend = new StandInBackend(Path.of("src/test/resources/data", dataFile));
        backend.start(0);
        return backend;
    }

    public static void initSdk(StandInBackend backend, Context context, String userId) throws Exception {
        Plotline.instance = null;
        ShadowLog.stream = System.out;
        Plotline.debug(true);
        Plotline.init(context, "test-key", userId, backend.baseUrl());
        await(() -> Plotline.getInstance().initialized);
    }

    /** Runs the main looper until the condition holds, for 30 s at most (the machine may be loaded). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met within 30 s");
    }
}

package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Tasks.EventsBatchUploader;

/** Starts the stand-in backend on a data file of src/test/resources/data, and the SDK against it. */
public class StandIn {
    public static StandInBackend start(String dataFile) throws Exception {
        StandInBackend backend = new StandInBackend(Path.of("src/test/resources/data", dataFile));
        backend.start(0);
        return backend;
    }

    public static void initSdk(StandInBackend backend, Context context, String userId) throws Exception {
        EventsBatchUploader.stopUploader(); // an earlier test's uploader would send to this backend
        Plotline.instance = null;
        ShadowLog.stream = System.out;
        Plotline.debug(true);
        Plotline.init(context, "test-key", userId, backend.baseUrl());
        await(() -> Plotline.getInstance().initialized);
    }

    /** Robolectric reads no video: the size a device reads from the video downloaded from this URL. */
    public static void videoSize(Context context, String url, int width, int height) {
        String file = DimensionUtils.getVideoFilePath(context, url);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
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

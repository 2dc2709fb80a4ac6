package so.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * Runs the example app under Robolectric against the backend at -Dplotline.endpoint (default: the stand-in on
 * this machine), prints the SDK's log, and writes a PNG of the screen to target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Plotline.debug(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        View widget = activity.findViewById(R.id.example_widget);
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline && !(Plotline.getInstance().initialized && widget.getHeight() > 0)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example: initialized=" + Plotline.getInstance().initialized
                + ", widget height=" + widget.getHeight() + "; screen written to target/example.png");
    }
}

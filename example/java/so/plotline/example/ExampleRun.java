/*
 * Drives the example activity under Robolectric with native graphics on a 360x640dp screen. It
 * pumps the main looper until the widget shows text and has a height, then waits up to two more
 * seconds. It then draws the decor view into a bitmap and saves it as a PNG. hasText walks the
 * view tree to decide when content has arrived, and SDK debug logging is routed to standard
 * output.
 */
package so.plotline.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        // Sending Robolectric's log to stdout is what makes the SDK's debug output visible during
        // the run.
        ShadowLog.stream = System.out;
        Plotline.debug(true);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ViewGroup widget = activity.findViewById(R.id.example_widget);
        // until the widget is laid out with its text, then two seconds more for its images
        long deadline = System.currentTimeMillis() + 20000;
        // end starts at the hard deadline and is shortened once, when content appears; the end ==
        // deadline check keeps later passes from pushing it again.
        long end = deadline;
        while (System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main thread, so results posted to the UI take
            // effect and the widget can fill in.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Example: content seen at 5s sets end to 7s; content seen at 19s leaves end at the
            // 20s deadline through Math.min.
            if (end == deadline && hasText(widget) && widget.getHeight() > 0) end = Math.min(deadline, System.currentTimeMillis() + 2000);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifier on the class
        // fixes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example: initialized=" + Plotline.getInstance().initialized
                + ", widget height=" + widget.getHeight() + "; screen written to target/example.png");
    }

    /**
     * Searches depth-first and returns true at the first non-empty TextView; an empty group or a
     * view of another type yields false.
     */
    static boolean hasText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().length() > 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}

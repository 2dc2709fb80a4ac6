package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import backend.StandInBackend;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Modal.ThankYouView;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    /**
     * Started inside the test rather than in a setup method; stop() shuts it down after each test.
     */
    StandInBackend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aTrackedEventOpensTheStudyAndSavesEachAnswerUntilThankYou() throws Exception {
        backend = StandIn.start("survey.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-1");
        Robolectric.buildActivity(FragmentActivity.class).setup();

        Plotline.track("Checkout");
        // StandIn.await polls, so the sheet may appear after track() has returned.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();

        // q1, single choice and required: submitting with no answer does nothing
        TextView next = find(sheet, TextView.class, v -> "Next".contentEquals(v.getText()));
        assertFalse(next.isEnabled());
        // The button is disabled, so this tap is ignored and the first question stays on screen.
        tap(next);
        assertNotNull(find(sheet, TextView.class, v -> v.getText().toString().startsWith("How was checkout?")));
        // Options are found by a tag equal to their option id, the same id that appears in the
        // saved answer.
        tap(find(sheet, View.class, v -> "smooth".equals(v.getTag())));
        assertTrue(next.isEnabled());
        tap(next);

        // "smooth" skips q2: q3, a dropdown
        StandIn.await(() -> find(sheet, TextView.class, v -> v.getText().toString().startsWith("How did you pay?")) != null);
        // Index 2 is the third entry of the dropdown, which the assertion below expects to be
        // saved as "cash".
        find(sheet, Spinner.class, v -> true).setSelection(2);
        tap(find(sheet, TextView.class, v -> "Next".contentEquals(v.getText())));

        // q4, multiple choice
        StandIn.await(() -> find(sheet, TextView.class, v -> v.getText().toString().startsWith("What did you buy?")) != null);
        tap(find(sheet, View.class, v -> "shoes".equals(v.getTag())));
        tap(find(sheet, View.class, v -> "socks".equals(v.getTag())));
        tap(find(sheet, TextView.class, v -> "Next".contentEquals(v.getText())));

        // q5, text and required, the last one
        StandIn.await(() -> find(sheet, TextView.class, v -> v.getText().toString().startsWith("Anything else?")) != null);
        TextView submit = find(sheet, TextView.class, v -> "Submit".contentEquals(v.getText()));
        assertFalse(submit.isEnabled());
        // The padded text is saved trimmed, as "Faster delivery" in the last saved answer.
        find(sheet, EditText.class, v -> true).setText("  Faster delivery ");
        assertTrue(submit.isEnabled());
        tap(submit);

        StandIn.await(() -> find(sheet, ThankYouView.class, v -> true) != null);
        assertNotNull(find(sheet, TextView.class, v -> "Thanks from survey!".contentEquals(v.getText())));
        // Four saves rather than five, because answering "smooth" skipped q2.
        StandIn.await(() -> backend.bodies("/sdk/save-response").size() == 4);
        List<JsonObject> saved = backend.bodies("/sdk/save-response");
        assertAnswer(saved.get(0), "q1", "[\"smooth\"]", false);
        assertAnswer(saved.get(1), "q3", "[\"cash\"]", false);
        assertAnswer(saved.get(2), "q4", "[\"shoes\",\"socks\"]", false);
        assertAnswer(saved.get(3), "q5", "[\"Faster delivery\"]", true);

        // the thank-you view closes the sheet after a while, and campaigns may show again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ThankYouView.DISPLAY_TIME_MS));
        assertFalse(sheet.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    static void assertAnswer(JsonObject body, String questionId, String answer, boolean completes) {
        assertEquals("survey-checkout", body.get("studyId").getAsString());
        assertEquals(questionId, body.get("questionId").getAsString());
        // Compared as JSON text, so the order and quoting of the array count: two picks give
        // ["shoes","socks"].
        assertEquals(answer, body.get("answer").toString());
        assertEquals(completes, body.get("isCompleted").getAsBoolean());
    }

    /** A finger's tap: down and up, which a disabled view ignores. */
    static void tap(View v) {
        // Down and up share one timestamp and the point (1,1) in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starting at the decor view covers the whole window of the sheet.
     */
    static <T extends View> T find(Dialog dialog, Class<T> type, Predicate<T> test) {
        return find(dialog.getWindow().getDecorView(), type, test);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, Predicate<T> test) {
        // isShown skips views that are hidden themselves or under a hidden ancestor; the cast
        // follows the isInstance check.
        if (type.isInstance(v) && v.isShown() && test.test((T) v)) return (T) v;
        // Depth-first, children in index order; the first match found is returned and null means
        // no shown view matched.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

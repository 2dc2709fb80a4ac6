package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import so.plotline.insights.Modal.StudyDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import backend.StandInBackend;

/** Campaigns the server picks on a tracked event (flow, study, journey, none), and page-anchored steps. */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    StandInBackend backend;

    /**
     * Base of the test activities: a MaterialComponents theme and an empty FrameLayout onto which
     * tests add views.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the theme applies from the creation of the window.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    /** An activity whose banner view is there from the start; its page is tracked by the lifecycle callbacks. */
    public static class BannerActivity extends HostActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView banner = new TextView(this);
            banner.setText("Sale");
            // The tag names the view to anchor a step to; the test then waits for the step text
            // "Big sale today".
            banner.setTag("sale_banner");
            ((ViewGroup) findViewById(android.R.id.content)).addView(banner);
        }
    }

    /** A page whose content is a WebView, with a native button beside it. */
    public static class WebPageActivity extends HostActivity {
        /**
         * Kept so the test can pass this WebView to Plotline.setWebView.
         */
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this);
            Button button = new Button(this);
            button.setText("Home");
            button.setTag("home_button");
            ((ViewGroup) findViewById(android.R.id.content)).addView(webView);
            ((ViewGroup) findViewById(android.R.id.content)).addView(button);
        }
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * The activity is set up only after the SDK is initialised; the WebView test runs these steps
     * in the reverse order.
     */
    private HostActivity startApp() throws Exception {
        backend = StandIn.start("trigger.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-1");
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void aTwoStepFlowShowsItsStepsOnTheirEvents() throws Exception {
        startApp();
        Plotline.track("Checkout");
        Dialog first = awaitDialogWith("Checkout step one");
        // Index 0 is the first trigger request the SDK sent; its flowIds hold the candidates
        // offered to the server.
        JsonObject trigger = triggers().get(0);
        assertEquals("Checkout", trigger.get("triggerEvent").getAsString());
        assertEquals(Set.of("f-two"), strings(trigger, "flowIds"));
        StandIn.await(() -> shown("f-two-1"));

        // Cancelling clears the shown flag; each later track waits for that first.
        first.cancel();
        StandIn.await(() -> !Plotline.getInstance().getStudyShown());
        Plotline.track("Next");
        awaitDialogWith("Checkout step two");
        StandIn.await(() -> shown("f-two-2"));
    }

    @Test
    public void aStudyReplyOpensTheSurvey() throws Exception {
        startApp();
        Plotline.track("Survey");
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof StudyDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Set.of("s-rate"), strings(triggers().get(0), "studyIds"));
    }

    @Test
    public void aJourneyShowsItsFlowsInTheServersOrder() throws Exception {
        startApp();
        // before the journey starts, its second flow is not the user's to see
        Plotline.track("TourNext");
        // The early TourNext still sends one trigger request, yet no dialog is shown.
        StandIn.await(() -> triggers().size() == 1 && !Plotline.getInstance().getStudyShown());

        Plotline.track("Tour");
        Dialog first = awaitDialogWith("Tour one");
        // Index 1, because index 0 is the request made by the early TourNext.
        assertEquals(Set.of("j-tour"), strings(triggers().get(1), "journeyIds"));
        // Once the journey has started, the flow store holds jf-two tagged with the journey
        // j-tour.
        StandIn.await(() -> Plotline.getInstance().getFlowStore().getFlow("jf-two") != null
                && "j-tour".equals(Plotline.getInstance().getFlowStore().getFlow("jf-two").journeyId));

        first.cancel();
        StandIn.await(() -> !Plotline.getInstance().getStudyShown());
        Plotline.track("TourNext");
        awaitDialogWith("Tour two");
        // The third request names the journey through journeyFlowIds, an array of objects each
        // holding a journeyId.
        JsonObject third = triggers().get(2);
        assertEquals("j-tour", third.getAsJsonArray("journeyFlowIds").get(0).getAsJsonObject().get("journeyId").getAsString());
    }

    @Test
    public void aStepAnchoredToAViewAppearsOnceThatViewIsOnScreen() throws Exception {
        HostActivity activity = startApp();
        Plotline.trackPage("Home");
        // Five steps of 100 ms give the page event half a second to be handled.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("a:Home", Plotline.getInstance().getCurrentPage());
        // With home_button absent, no tip is drawn and no trigger request is made.
        assertFalse(texts(activity.getWindow().getDecorView()).contains("Tap here"));
        assertTrue(triggers().isEmpty());

        Button button = new Button(activity);
        button.setText("Home");
        button.setTag("home_button");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button);
        // Prompts a new search for anchor views now that the button is on screen; each poll below
        // moves the clock 50 ms.
        Plotline.notifyScroll();
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return texts(activity.getWindow().getDecorView()).contains("Tap here");
        });
        // asked for once, by the element search, not by the page event while the view was missing
        assertEquals(1, triggers().size());
        // Page names carry the "a:" prefix, as getCurrentPage() showed above.
        assertEquals("a:Home", triggers().get(0).get("triggerEvent").getAsString());
        assertEquals(Set.of("f-tip"), strings(triggers().get(0), "flowIds"));
    }

    @Test
    public void anActivitysScreenIsTrackedAndItsAnchoredStepShown() throws Exception {
        backend = StandIn.start("trigger.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-1");
        BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return texts(activity.getWindow().getDecorView()).contains("Big sale today");
        });
        // The page name comes from the activity's nested class name, TriggerTest$BannerActivity,
        // with the same "a:" prefix.
        assertEquals("a:TriggerTest$BannerActivity", triggers().get(0).get("triggerEvent").getAsString());
        StandIn.await(() -> shown("f-sale-1"));
        // The tracked screen leads to exactly one trigger request.
        assertEquals(1, triggers().size());
    }

    /** Initialised after its page resumed, the app names its WebView; the page it tracks is searched in the WebView's activity. */
    @Test
    public void aPageTrackedBesideTheAppsWebViewShowsItsAnchoredStep() throws Exception {
        WebPageActivity activity = Robolectric.buildActivity(WebPageActivity.class).setup().get();
        backend = StandIn.start("trigger.json");
        StandIn.initSdk(backend, RuntimeEnvironment.getApplication(), "user-1");
        Plotline.setWebView(activity.webView);
        Plotline.trackPage("Home");
        // The finally block sets the WebView back to null even when the wait times out, so later
        // tests do not see it.
        try {
            StandIn.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return texts(activity.getWindow().getDecorView()).contains("Tap here");
            });
        } finally {
            Plotline.setWebView(null);
        }
    }

    /** Which candidate flows reach the server (attribute filter, event count, composite event, frequency cap), a NONE reply, a disabled step type. */
    @Test
    public void eligibilityRulesChooseTheFlowsSentToTheServer() throws Exception {
        startApp();
        // the composite event BigPay names f-big; the server answers NONE and nothing shows
        Plotline.track("Pay", new JSONObject().put("amount", 5));
        Plotline.track("Pay", new JSONObject().put("amount", 500));
        StandIn.await(() -> triggers().size() == 1 && !Plotline.getInstance().getStudyShown());
        assertEquals(Set.of("f-big"), strings(triggers().get(0), "flowIds"));
        // The NONE reply leaves the list of shown dialogs empty.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        Plotline.track("Rich");
        awaitDialogWith("Plain").cancel();
        assertEquals(Set.of("f-plain"), strings(triggers().get(1), "flowIds"));

        // The gold plan and two Browse events make f-gold and f-browser eligible for the next Rich
        // request.
        Plotline.identify(new JSONObject().put("plan", "gold"));
        Plotline.track("Browse");
        Plotline.track("Browse");
        // Waits until the plan attribute and a Browse count of at least 2 are stored before Rich
        // is tracked.
        StandIn.await(() -> hasRows("plan", "Browse") && !Plotline.getInstance().getStudyShown());
        Plotline.track("Rich");
        awaitDialogWith("Plain").cancel();
        assertEquals(Set.of("f-plain", "f-gold", "f-browser"), strings(triggers().get(2), "flowIds"));

        // two flows shown reach the session limit of 2: only the flow that ignores the cap is asked for
        StandIn.await(() -> !Plotline.getInstance().getStudyShown());
        Plotline.track("Capped");
        awaitDialogWith("Uncapped").cancel();
        assertEquals(Set.of("f-uncapped"), strings(triggers().get(3), "flowIds"));

        // a disabled step type is not shown
        StandIn.await(() -> !Plotline.getInstance().getStudyShown());
        // The fifth request is still sent: Pay, Rich, Rich, Capped, Capped; only the display is
        // refused, logged as a debug event.
        Plotline.setDisabledStepTypes(new String[]{"MODAL"});
        Plotline.track("Capped");
        awaitDebugEvent("PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED", 1);
        assertEquals(5, triggers().size());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    private List<JsonObject> triggers() {
        return backend.bodies("/sdk/campaign/trigger");
    }

    /**
     * Counts events whose properties.category matches, across every batch posted to
     * /sdk/event/track and each item in its eventsData array; the wait ends once the count reaches
     * times.
     */
    private void awaitDebugEvent(String category, int times) throws InterruptedException {
        StandIn.await(() -> {
            int n = 0;
            for (JsonObject b : backend.bodies("/sdk/event/track")) {
                for (JsonElement e : b.getAsJsonArray("eventsData")) {
                    JsonObject p = e.getAsJsonObject().getAsJsonObject("properties");
                    if (p != null && p.has("category") && category.equals(p.get("category").getAsString())) n++;
                }
            }
            return n >= times;
        });
    }

    /**
     * Runs both DAO reads on a pool thread and blocks for the result; any exception is printed and
     * counts as not ready yet.
     */
    private boolean hasRows(String attribute, String event) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                List<?> attrs = Plotline.getInstance().getDb().getAttributesDao().getAttributesByKeys(List.of(attribute));
                List<so.plotline.insights.Database.EventAggregate> events = Plotline.getInstance().getDb().eventDao().getEventsByKeys(List.of(event));
                // The count of at least 2 matches the two Browse events tracked before this check.
                return !attrs.isEmpty() && !events.isEmpty() && events.get(0).count >= 2;
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True if any save-action body records a show for the step id.
     */
    private boolean shown(String stepId) {
        for (JsonObject b : backend.bodies("/sdk/flow/save-action")) {
            if (stepId.equals(b.get("stepId").getAsString()) && "show".equals(b.get("actionType").getAsString())) return true;
        }
        return false;
    }

    /**
     * Scans every dialog shown so far, because cancelled ones stay in the list; isShowing skips
     * them and the first open match is returned.
     */
    private static Dialog awaitDialogWith(String text) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        StandIn.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Depth-first text of shown TextViews; a Button is a TextView, so a button's label counts as
     * well.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * A TreeSet, so comparing with Set.of ignores the order and any duplicates in the JSON array.
     */
    private static Set<String> strings(JsonObject body, String key) {
        Set<String> out = new TreeSet<>();
        for (JsonElement e : body.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }
}

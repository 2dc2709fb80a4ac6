/*
 * Robolectric tests for the SDK's push features against a StandIn backend serving push.json. They
 * cover token registration and the permission ask, the posting of SDK pushes built from JSON
 * templates, timeout and progress alarms, and what taps and buttons do. Before every test, start()
 * clears the PlotlinePush singleton, starts the backend and initialises the SDK; after it, stop()
 * ends the backend. Push payloads are plain string maps. The tests read posted notifications from
 * the shadow NotificationManager, inflate the big content views with apply, and check saved
 * actions in the request bodies the backend recorded.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.StandInBackend;
import so.plotline.insights.Activities.PlotlinePushActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Holds the request bodies the SDK sends; created afresh in start() for each test.
     */
    StandInBackend backend;
    Application app;
    /**
     * Shadowed by Robolectric, so the notifications the SDK posts can be read back.
     */
    NotificationManager manager;

    @Before
    public void start() throws Exception {
        // Cleared first, so each test starts without push state left over from an earlier test.
        PlotlinePush.instance = null;
        backend = StandIn.start("push.json");
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.initSdk(backend, app, "user-1");
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** A sale push: text, a full-width image and three buttons (redirect, dismiss, redirect of the same action), with a deep link. */
    Map<String, String> salePush() {
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("type", "notification");
        // The notification is posted under the hashCode of this id, which is how the tests look it
        // up.
        data.put("notificationId", "n-sale");
        data.put("campaignId", "camp-sale");
        data.put("channelId", "promos");
        data.put("title", "Sale");
        data.put("message", "Half price today");
        data.put("deepLink", "myapp://offers");
        // Handed to the click listener as a JSON object when the notification is tapped.
        data.put("customData", "{\"offer\":\"half\"}");
        // Two buttons share action "shop" but have different targets, so a tap can show whether
        // the right target is opened.
        data.put("template", "{\"layoutType\":\"CONTAINER\",\"layoutDirection\":\"VERTICAL\",\"layouts\":["
                + "{\"layoutType\":\"TEXT\",\"value\":\"Half price on shoes\"},"
                + "{\"layoutType\":\"IMAGE\",\"width\":-1,\"value\":\"" + backend.baseUrl() + "/media/push-banner.png\"},"
                + "{\"layoutType\":\"CONTAINER\",\"layoutDirection\":\"HORIZONTAL\",\"layouts\":["
                + "{\"layoutType\":\"BUTTON\",\"value\":\"Shop\",\"onAction\":{\"action\":\"shop\",\"effect\":\"REDIRECT\",\"target\":\"https://shop.example/sale\",\"platform\":\"ANDROID\"}},"
                + "{\"layoutType\":\"BUTTON\",\"value\":\"Later\",\"onAction\":{\"action\":\"later\",\"effect\":\"DISMISS\"}},"
                + "{\"layoutType\":\"BUTTON\",\"value\":\"Shoes\",\"onAction\":{\"action\":\"shop\",\"effect\":\"REDIRECT\",\"target\":\"https://shop.example/shoes\",\"platform\":\"ANDROID\"}}]}]}");
        return data;
    }

    /** A countdown push: a 1x2 image grid, an image flipper, a timer and a progress bar. */
    Map<String, String> countdownPush() {
        // Each tile is used four times in all, two in the grid and two in the flipper, which gives
        // the four pl_image views counted later.
        String tile = "{\"layoutType\":\"IMAGE\",\"value\":\"" + backend.baseUrl() + "/media/push-tile.png\"}";
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("type", "notification");
        data.put("notificationId", "n-count");
        data.put("campaignId", "camp-count");
        data.put("title", "Hurry");
        data.put("template", "{\"layoutType\":\"CONTAINER\",\"layoutDirection\":\"VERTICAL\",\"layouts\":["
                + "{\"layoutType\":\"GRID\",\"gridSettings\":{\"rows\":1,\"columns\":2},\"layouts\":[" + tile + "," + tile + "]},"
                + "{\"layoutType\":\"CAROUSEL\",\"carouselSettings\":{\"flipInterval\":2000},\"layouts\":[" + tile + "," + tile + "]},"
                + "{\"layoutType\":\"TIMER\",\"timerSettings\":{\"timerType\":\"DURATION\",\"endTime\":60000}},"
                + "{\"layoutType\":\"PROGRESS\",\"timerSettings\":{\"timerType\":\"DURATION\",\"endTime\":10000}}]}");
        return data;
    }

    @Test
    public void tokenIsRegisteredAndPermissionAskedCountedAndSaved() throws Exception {
        // One token for each platform, so two register requests are expected.
        PlotlinePush.setFcmToken(app, "fcm-token-1");
        PlotlinePush.setHuaweiToken(app, "hms-token-1");
        StandIn.await(() -> backend.bodies("/sdk/push/token/register").size() == 2
                && !backend.bodies("/sdk/push/save-permission").isEmpty());
        List<String> tokens = new ArrayList<>();
        for (JsonObject b : backend.bodies("/sdk/push/token/register")) {
            tokens.add(b.get("platform").getAsString() + ":" + b.get("token").getAsString());
        }
        assertTrue(tokens.toString(), tokens.contains("fcm:fcm-token-1") && tokens.contains("huawei:hms-token-1"));
        assertTrue(backend.bodies("/sdk/push/save-permission").get(0).get("granted").getAsBoolean());

        // The app asks; the user refuses on the system dialog
        List<Boolean> answers = new ArrayList<>();
        PlotlinePush.setPlotlinePushPermissionListener(answers::add);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The ask goes through a trampoline activity; Robolectric does not launch it, so the test
        // builds it from the started intent.
        PlotlinePush.requestPushPermission(host);
        Intent trampoline = shadowOf(host).getNextStartedActivity();
        PlotlinePushActivity asking = Robolectric.buildActivity(PlotlinePushActivity.class, trampoline).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        // Each ask is counted on the device; this ask makes the count 1.
        StandIn.await(() -> PlotlinePush.getPlotlinePushPermissionCount(app) == 1);

        // The request code 1 and a denial are delivered as the system dialog would report them.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
        // no rationale before nor after the ask: the permission is blocked, so the settings open
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(asking).getNextStartedActivity().getAction());
        // The trampoline finishes itself once it has the answer.
        assertTrue(asking.isFinishing());
        // The denial is saved as a second permission record, with granted false.
        StandIn.await(() -> backend.bodies("/sdk/push/save-permission").toString().contains("\"granted\":false"));
    }

    @Test
    public void plotlinePushesArePostedInTheirTemplatesOthersAreLeftAlone() throws Exception {
        Map<String, String> other = new HashMap<>();
        other.put("title", "From another service");
        // A map without the SDK's marker fields is not treated as one of the SDK's pushes.
        assertFalse(PlotlinePush.isPushPlotline(other));
        assertTrue(PlotlinePush.isPushPlotline(salePush()));

        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed exact alarms: progress bars may show
        // as from FirebaseMessagingService.onMessageReceived, on a worker thread
        Thread messaging = new Thread(() -> {
            PlotlinePush.showNotification(app, other);
            PlotlinePush.showNotification(app, salePush());
            PlotlinePush.showNotification(app, countdownPush());
            PlotlinePush.showNotification(app, salePush()); // delivered twice: received again, not shown again
        });
        messaging.start();
        messaging.join();
        // Two notifications are expected because the foreign push and the repeat are not posted.
        // The five saved actions are n-sale received twice, n-sale show, n-count received and
        // n-count show.
        StandIn.await(() -> shadowOf(manager).getAllNotifications().size() == 2
                && backend.bodies("/sdk/push/save-action").size() == 5);

        Notification sale = shadowOf(manager).getNotification("n-sale".hashCode());
        assertEquals("promos", sale.getChannelId());
        assertEquals("Sale", sale.extras.getString(Notification.EXTRA_TITLE));
        // The big content view is inflated so its texts and images can be checked.
        ViewGroup saleView = apply(sale);
        // Depth-first order puts the template's text first and then the buttons: index 1 is "Shop"
        // and index 2 is "Later".
        assertEquals("Half price on shoes", find(saleView, TextView.class, 0).getText().toString());
        assertEquals("Shop", find(saleView, TextView.class, 1).getText().toString());
        assertEquals("Later", find(saleView, TextView.class, 2).getText().toString());
        // The banner URL was downloaded and set as a bitmap.
        assertTrue(((ImageView) saleView.findViewById(R.id.pl_image)).getDrawable() instanceof BitmapDrawable);

        Notification count = shadowOf(manager).getNotification("n-count".hashCode());
        // Timeout taken from the TIMER's endTime.
        assertEquals(60000, count.getTimeoutAfter());
        ViewGroup countView = apply(count);
        List<ImageView> tiles = new ArrayList<>();
        collect(countView, ImageView.class, tiles);
        // Only pl_image views count: 2 grid tiles and 2 flipper tiles give 4.
        tiles.removeIf(v -> v.getId() != R.id.pl_image);
        assertEquals(4, tiles.size());
        for (ImageView tile : tiles) assertTrue(tile.getDrawable() instanceof BitmapDrawable);
        // When first posted, the progress bar is full.
        assertEquals(100, find(countView, ProgressBar.class, 0).getProgress());

        List<String> actions = new ArrayList<>();
        for (JsonObject b : backend.bodies("/sdk/push/save-action")) {
            actions.add(b.get("notificationId").getAsString() + ":" + b.get("actionType").getAsString());
        }
        assertTrue(actions.toString(), actions.containsAll(List.of("n-sale:received", "n-sale:show", "n-count:received", "n-count:show")));
        assertEquals(actions.toString(), 2, Collections.frequency(actions, "n-sale:received"));

        // Four seconds on, the progress alarm fires and, once real time has passed, the bar shows the time left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The alarm the SDK scheduled to refresh the progress bar.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Fires the alarm on every poll and reinflates the latest posted notification each time,
        // until the progress bar shows a value strictly between 0 and 100.
        StandIn.await(() -> {
            try {
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            int left = find(apply(shadowOf(manager).getNotification("n-count".hashCode())), ProgressBar.class, 0).getProgress();
            return left > 0 && left < 100;
        });
        // The repeat delivery and the alarm refreshes save no second "show" for n-sale.
        assertEquals(1, backend.bodies("/sdk/push/save-action").stream()
                .filter(b -> b.toString().contains("n-sale") && b.get("actionType").getAsString().equals("show")).count());
    }

    @Test
    public void aPushWithATimeoutIsDismissedWhenItsAlarmFires() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("type", "notification");
        data.put("notificationId", "n-brief");
        // Five seconds before the SDK is to remove the notification.
        data.put("timeoutMs", "5000");
        data.put("template", "{\"layoutType\":\"TEXT\",\"value\":\"Five seconds only\"}");
        PlotlinePush.showNotification(app, data);
        StandIn.await(() -> shadowOf(manager).getNotification("n-brief".hashCode()) != null);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Firing the alarm by hand and idling the main looper lets the removal run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification("n-brief".hashCode()));
    }

    @Test
    public void tapsOpenTheLinkTellTheAppSaveTheClickAndQueueTheNextFlow() throws Exception {
        List<JSONObject> clicked = new ArrayList<>();
        PlotlinePush.setPlotlineNotificationClickListener(clicked::add);
        PlotlinePush.showNotification(app, salePush());
        Map<String, String> again = salePush(); // a second push of the same template
        again.put("notificationId", "n-sale-2");
        PlotlinePush.showNotification(app, again);
        StandIn.await(() -> shadowOf(manager).getNotification("n-sale".hashCode()) != null
                && shadowOf(manager).getNotification("n-sale-2".hashCode()) != null);
        Notification sale = shadowOf(manager).getNotification("n-sale".hashCode());

        // Tap on the notification: the deep link
        Intent tap = shadowOf(sale.contentIntent).getSavedIntent();
        ActivityController<PlotlinePushActivity> tapped = Robolectric.buildActivity(PlotlinePushActivity.class, tap).setup();
        Intent opened = shadowOf(tapped.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("myapp://offers", opened.getDataString());
        // The customData of the push reaches the app's click listener.
        assertEquals("half", clicked.get(0).getString("offer"));
        // The tap is saved as the first click.
        StandIn.await(() -> clicks().size() == 1);

        // The click's reply holds a next flow: the app's next event asks for it
        StandIn.await(() -> Plotline.getInstance().getFlowStore().flowsById.containsKey("flow-after-push"));
        Plotline.track("Promo");
        StandIn.await(() -> !backend.bodies("/sdk/campaign/trigger").isEmpty());
        assertTrue(backend.bodies("/sdk/campaign/trigger").get(0).toString().contains("flow-after-push"));

        // The Later button dismisses it, not the other one; the Shop button opens its URL, not the Shoes button's
        ViewGroup shown = apply(sale);
        // Index 2 is "Later", because index 0 is the template text.
        find(shown, TextView.class, 2).performClick();
        StandIn.await(() -> clicks().size() == 2);
        assertEquals("later", clicks().get(1).get("action").getAsString());
        assertEquals("n-sale", clicks().get(1).get("notificationId").getAsString());
        // Only the pressed notification is dismissed; n-sale-2, built from the same template,
        // stays posted.
        assertNull(shadowOf(manager).getNotification("n-sale".hashCode()));
        assertNotNull(shadowOf(manager).getNotification("n-sale-2".hashCode()));
        // Index 1 is "Shop"; its PendingIntent is started from the application.
        find(shown, TextView.class, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent button = shadowOf(app).getNextStartedActivity();
        ActivityController<PlotlinePushActivity> shop = Robolectric.buildActivity(PlotlinePushActivity.class, button).setup();
        Intent web = shadowOf(shop.get()).getNextStartedActivity();
        // Opens the Shop button's target rather than the Shoes button's, although both buttons
        // share action "shop".
        assertEquals("https://shop.example/sale", web.getDataString());
        StandIn.await(() -> clicks().size() == 3);
        assertEquals("shop", clicks().get(2).get("action").getAsString());
        assertEquals("n-sale", clicks().get(2).get("notificationId").getAsString());
    }

    /**
     * Clicks in the order the backend received them, filtered out of every saved push action.
     */
    List<JsonObject> clicks() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : backend.bodies("/sdk/push/save-action")) {
            if ("click".equals(b.get("actionType").getAsString())) out.add(b);
        }
        return out;
    }

    /**
     * Inflated into a parent so the views get layout params as they would in the notification
     * shade.
     */
    ViewGroup apply(Notification n) {
        FrameLayout parent = new FrameLayout(app);
        parent.addView(n.bigContentView.apply(app, parent));
        return parent;
    }

    /** The index-th view of a type, depth first. */
    static <T extends View> T find(View root, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    /**
     * Pre-order: a matching container is listed before the matching views inside it.
     */
    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}

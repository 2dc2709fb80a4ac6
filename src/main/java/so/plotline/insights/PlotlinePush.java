/*
 * Handles the push side of the SDK: it records push tokens and permission state, turns incoming
 * data maps into system notifications, and routes notification taps back to the host app. Incoming
 * data goes from showNotification through PushPayload parsing, duplicate and suppression checks,
 * and builder setup. It then takes one of two paths: custom RemoteViews from PushViewBuilder, or
 * the large-icon then big-picture loaders. Both end in postNotification, which posts and reports
 * "show". The lazy singleton holds the permission listener, the click listener and the click
 * payloads queued before a listener exists. Token, count and permission updates run off the
 * caller's thread through TaskRunner.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.KeyValueStore;
import so.plotline.insights.FlowViews.PushViewBuilder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * Mixes static entry points with instance state; the static methods reach that state through
 * getInstance, so the singleton is the only instance they touch.
 */
public class PlotlinePush {
    public static PlotlinePush instance;

    /**
     * Continuation for loadLargeIcon, called once the large icon has been set or its load has
     * failed.
     */
    public interface ImageLoadCallback {
        void onLoaded();
    }

    /**
     * Synchronized so that concurrent first calls, for example from the TaskRunner background
     * tasks, cannot create two instances.
     */
    public static synchronized PlotlinePush getInstance() {
        if (instance == null) {
            instance = new PlotlinePush();
        }

        return instance;
    }

    public PlotlinePushPermissionListener permissionListener = null;

    /**
     * Unlike setHuaweiToken, this also hands the token to the identity manager before registering
     * it with platform "fcm".
     */
    public static void setFcmToken(Context context, String tokenFCM) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    Plotline.getInstance().getIdentityManager().setPushToken(tokenFCM);
                    PlotlinePush.getInstance().setPushToken(context, tokenFCM, "fcm");
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    public static void setHuaweiToken(Context context, String tokenHuawei) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    PlotlinePush.getInstance().setPushToken(context, tokenHuawei, "huawei");
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    /**
     * Permission prompting is delegated to PlotlinePushActivity, which is started with a
     * "requestPermission" flag in its "bundle" extra; a null activity is ignored.
     */
    public static void requestPushPermission(Activity context) {
        if (context == null)
            return;

        Intent intent = new Intent(context, PlotlinePushActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("requestPermission", true);
        intent.putExtra("bundle", args);
        context.startActivity(intent);
        // Zero enter and exit animations, so the helper activity opens without a visible
        // transition.
        context.overridePendingTransition(0, 0);
    }

    /**
     * Read, increment and write run inside one background task; the stored string defaults to "0",
     * so the first call sends and stores 1.
     */
    public static void incrementPushPermissionCount(Context context) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    String count = KeyValueStore.getString(context, "pushPermissionCount", "0");
                    int pushPermissionCount = Integer.parseInt(count) + 1;

                    // The server-side identity is updated before the local store; if identify
                    // throws, the stored count is left unchanged.
                    Plotline.identify(new JSONObject().put("pushPermissionCount", pushPermissionCount));
                    KeyValueStore.putString(context, "pushPermissionCount", String.valueOf(pushPermissionCount));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    /**
     * Overwrites the count instead of incrementing it, and writes the same key as
     * incrementPushPermissionCount.
     */
    public static void setPushPermissionCount(Context context, int pushPermissionCount) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    Plotline.identify(new JSONObject().put("pushPermissionCount", pushPermissionCount));
                    KeyValueStore.putString(context, "pushPermissionCount", String.valueOf(pushPermissionCount));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    /**
     * Runs inside the token setters' background tasks; after registration it re-reads whether
     * notifications are enabled, so a permission change is reported along with each new token.
     */
    public void setPushToken(Context context, String pushToken, String pushPlatform) {
        APIHelper.registerPushToken(context, pushToken, pushPlatform);
        checkPushNotificationPermission(context);
    }

    /**
     * Picks the settings screen by API level: API 26 and later use the app-notification screen
     * with the standard package extra, API 21 to 25 use the same action with the legacy
     * "app_package"/"app_uid" extras, and older versions fall back to the app details screen.
     */
    public static void redirectToSettings(Activity context) {
        if (context == null)
            return;

        Intent localIntent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", context.getPackageName());
            localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }

        context.startActivity(localIntent);
    }

    public static void checkPushNotificationPermission(Context context) {
        boolean granted = NotificationManagerCompat.from(context).areNotificationsEnabled();
        setPushPermissionGranted(context, granted);
    }

    /**
     * Reports only changes. The value is stored as a string, and an empty string parses as false.
     * On a fresh install, granted=false therefore matches and nothing is sent, while granted=true
     * is stored and sent to both identify and the API.
     */
    public static void setPushPermissionGranted(Context context, boolean granted) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    String grantedStored = KeyValueStore.getString(context, "isPushPermissionGranted", "");

                    if (Boolean.parseBoolean(grantedStored) != granted) {
                        KeyValueStore.putString(context, "isPushPermissionGranted", String.valueOf(granted));
                        Plotline.identify(new JSONObject().put("isPushPermissionGranted", granted));
                        APIHelper.updatePushPermission(granted);
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    /**
     * Parses the whole map into a PushPayload just to read its isPlotline flag.
     */
    public static boolean isPushPlotline(Map<String, String> data) {
        PushPayload payload = new PushPayload(PlotlineUtils.mapToJsonObject(data));
        return payload.isPlotline;
    }

    /**
     * Handles two payload types: "notification" builds and posts a system notification, and
     * "campaign" adds a flow to the flow store. Other types fall through the switch and do
     * nothing.
     */
    public static void showNotification(final Context context, Map<String, String> data) {
        final JSONObject notificationObject = PlotlineUtils.mapToJsonObject(data);
        final PushPayload payload = new PushPayload(notificationObject);

        switch (payload.type) {
            case "notification": {
                // Report push received
                APIHelper.trackPushNotification(context, payload.notificationId, payload.campaignId, "received");

                // The "received" event has already been reported above, so a suppressed push is
                // still counted as received.
                if (payload.suppressible && Plotline.getInstance().wasLoggedOut(context))
                    return;

                // Repeat check
                List<String> receivedPushNotifications = KeyValueStore.getReceivedNotificationIds(context);
                // The id is recorded before the notification is built. If a later step throws (for
                // example Color.parseColor on a bad colour string), a redelivery of the same id is
                // still treated as a repeat and skipped.
                if (!receivedPushNotifications.isEmpty() && receivedPushNotifications.contains(payload.notificationId)) {
                    // Already received notification, don't schedule again
                    return;
                }
                KeyValueStore.addReceivedNotificationId(context, payload.notificationId);

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The bundled logo is the default; a small icon from
                // setPlotlineNotificationMetaData replaces it when one is stored as a non-zero
                // resource id.
                int icon;
                try {
                    icon = R.drawable.ic_plotline_logo;
                    PlotlineNotificationConfig config = PlotlinePush.getInstance().loadNotificationConfig(context);
                    if (config != null && config.smallIcon != 0) {
                        icon = config.smallIcon;
                    }

                    if (config == null) {
                        Log.e("Plotline", "Push Notification Meta Data not set.");
                    }
                } catch (Exception e) {
                    DebugHelper.log("Error scheduling notification: " + e.toString());
                    // Leaves the switch, so nothing is posted if reading the stored config fails,
                    // for example on a non-numeric stored icon.
                    break;
                }
                final int smallIcon = icon;

                try {
                    // The builder gets the plain big-text setup first; the template callback below
                    // may overwrite the style and views, and the fallback branches keep this
                    // setup.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, payload.channelId)
                            .setContentTitle(payload.title)
                            .setContentText(payload.message)
                            .setSubText(payload.subtitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.summary))
                            .setSmallIcon(smallIcon)
                            .setColor(Color.parseColor(payload.smallIconBackgroundColour))
                            .setPriority(parsePriority(payload.androidNotificationPriority))
                            .setAutoCancel(true)
                            .setOngoing(payload.ongoing);

                    // The notify id comes from the notification id string, so the same string
                    // always maps to the same post and to the same alarm request code in
                    // scheduleDismissAlarm.
                    int postId = payload.notificationId.hashCode();

                    attachTapIntent(context, builder, payload, postId);

                    // Runs on every push before posting, so the payload's channel exists on API 26
                    // and later before notify refers to it.
                    createChannel(context, payload);

                    if (payload.template != null) {
                        // The template path: PushViewBuilder loads the template images and then
                        // returns expanded and collapsed RemoteViews, or null when the custom
                        // views could not be built.
                        PushViewBuilder.loadImagesAndComplete(context, postId, payload, new PushViewBuilder.CompletionListener() {
                            public void onComplete(RemoteViews remoteViews, RemoteViews collapsedView) {
                                if (remoteViews != null) {
                                    // Delays come from the template's TIMER and PROGRESS layouts;
                                    // a value of 0 or less means that layout adds no timeout or
                                    // progress behaviour.
                                    long timerTime = PlotlineUtils.getLayoutDelay(payload.template, "TIMER");
                                    long progressDuration = PlotlineUtils.getLayoutDelay(payload.template, "PROGRESS");

                                    builder
                                            .setContentTitle(payload.title)
                                            .setContentText(payload.message)
                                            .setSubText(payload.subtitle)
                                            .setSmallIcon(smallIcon)
                                            .setColor(Color.parseColor(payload.smallIconBackgroundColour))
                                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                            .setPriority(parsePriority(payload.androidNotificationPriority))
                                            .setAutoCancel(true)
                                            .setCustomBigContentView(remoteViews)
                                            .setOngoing(payload.ongoing);

                                    if (collapsedView != null) {
                                        builder.setCustomContentView(collapsedView);
                                    }

                                    // A TIMER layout's own delay wins over the payload timeout.
                                    // Only the payload timeout also schedules a dismiss alarm,
                                    // which matters where setTimeoutAfter alone has no effect.
                                    if (timerTime > 0) {
                                        builder.setTimeoutAfter(timerTime);
                                    } else if (payload.timeoutMs > 0) {
                                        builder.setTimeoutAfter(payload.timeoutMs);
                                        scheduleDismissAlarm(context, postId, payload.timeoutMs);
                                    }

                                    if (progressDuration > 0) {
                                        // Hands the views and builder to PushViewBuilder for the
                                        // progress animation; ProgressUpdateReceiver then redraws
                                        // the bar using the cached views under this postId.
                                        PushViewBuilder.showProgressNotification(context, remoteViews, collapsedView, builder, notificationManager, postId, progressDuration);
                                    }

                                    PlotlinePush.getInstance().postNotification(context, builder, payload, (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE), postId);
                                } else {
                                    // Without custom views, the text style from the initial setup
                                    // is restored; this branch loads the large icon and does not
                                    // try a big picture.
                                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.summary));
                                    loadLargeIcon(context, builder, payload, () ->
                                            PlotlinePush.getInstance().postNotification(context, builder, payload, (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE), postId));
                                }
                            }
                        });
                    } else {
                        // The non-template path chains two asynchronous loads: the large icon
                        // first, then the big picture, and only then posts.
                        loadLargeIcon(context, builder, payload, () -> loadBigPictureAndPost(context, builder, payload, notificationManager, postId));
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        DebugHelper.log("Error scheduling notification: " + ex.toString());
                    }
                }

                break;
            }

            // The flowData field holds a JSON string. It is parsed and wrapped in a one-element
            // array, which is the form addFlows takes; a missing or malformed value is logged and
            // dropped.
            case "campaign":
                try {
                    String flowDataStr = notificationObject.optString("flowData");
                    JSONObject flowData = new JSONObject(flowDataStr);
                    JSONArray flowDatas = new JSONArray();
                    flowDatas.put(flowData);
                    Plotline.getInstance().getFlowStore().addFlows(flowDatas);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
        }
    }

    /**
     * Used for payload timeouts. The alarm reaches ProgressUpdateReceiver with messageType
     * "dismiss", and that receiver cancels the notification if it is still showing.
     */
    public static void scheduleDismissAlarm(Context context, int postId, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, ProgressUpdateReceiver.class);
        intent.putExtra("postId", postId);
        intent.putExtra("messageType", "dismiss");

        // The request code is postId and the component is ProgressUpdateReceiver, which is the
        // same pair the progress alarms use. PendingIntent matching ignores extras, so this alarm
        // and a progress alarm for the same post share one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                postId,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        long triggerAtMillis = System.currentTimeMillis() + delayMs;

        // Schedule the alarm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 no alarm is set, and the dismissal depends only on the builder timeout.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
            );
        }
    }

    /**
     * Huawei payloads arrive as one string; once parsed into a map they follow the same path as
     * FCM data.
     */
    public static void showHuaweiNotification(Context context, String data) {
        showNotification(context, PlotlineUtils.parseStringMap(data));
    }

    /**
     * A tap opens PlotlinePushActivity, and the whole payload travels in its "bundle" extra. The
     * CLEAR_TOP and SINGLE_TOP flags reuse that activity if it is already at the top.
     */
    public static void attachTapIntent(Context context, NotificationCompat.Builder builder, PushPayload payload, int postId) {
        Intent intentOnTap = new Intent(context, PlotlinePushActivity.class);
        intentOnTap.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle data = buildPayloadBundle(payload, postId);

        intentOnTap.putExtra("bundle", data);

        // Each notification gets a random request code. With FLAG_UPDATE_CURRENT, a shared code
        // would make later notifications overwrite the extras in earlier notifications' tap
        // intents.
        int randomReqId = randomNotificationId();
        // FLAG_IMMUTABLE is added on API 31 and later, where a PendingIntent must state whether it
        // is mutable.
        builder.setContentIntent(PendingIntent.getActivity(context, randomReqId, intentOnTap, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Flattens the payload into string extras so the tap activity can rebuild it; customData is
     * stored as JSON text, and notifyNotificationClicked parses that text back.
     */
    public static Bundle buildPayloadBundle(PushPayload payload, int postId) {
        Bundle data = new Bundle();

        data.putBoolean("isPlotline", payload.isPlotline);
        data.putString("notificationId", payload.notificationId);
        data.putString("campaignId", payload.campaignId);

        data.putString("title", payload.title);
        data.putString("message", payload.message);
        data.putString("subtitle", payload.subtitle);
        data.putString("summary", payload.summary);

        data.putString("channelId", payload.channelId);
        data.putString("channelName", payload.channelName);
        data.putString("channelDescription", payload.channelDescription);

        data.putString("image", payload.image);
        data.putString("iconImage", payload.iconImage);
        data.putString("smallIconBackgroundColour", payload.smallIconBackgroundColour);
        data.putString("deepLink", payload.deepLink);
        data.putString("androidNotificationPriority", payload.androidNotificationPriority);
        data.putString("customData", payload.customData.toString());

        data.putInt("postId", postId);

        return data;
    }

    public static void createChannel(Context context, PushPayload payload) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses high importance. Creating a channel whose id already exists updates its name
            // and description, but leaves any importance the user has changed.
            NotificationChannel channel = new NotificationChannel(payload.channelId, payload.channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(payload.channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Calls completion exactly once in each of three cases: the icon loads, the load fails, or
     * there is no icon URL. An empty iconImage skips Glide. A null iconImage would throw here,
     * which lands in showNotification's catch.
     */
    public static void loadLargeIcon(final Context context, final NotificationCompat.Builder builder, final PushPayload payload, final ImageLoadCallback completion) {
        if (!payload.iconImage.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(payload.iconImage)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            builder.setLargeIcon(resource);
                            if (completion != null) {
                                completion.onLoaded();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (completion != null) {
                                completion.onLoaded();
                            }
                        }
                    });
        } else {
            if (completion != null) {
                completion.onLoaded();
            }
        }
    }

    /**
     * The last step of the non-template path. Both a successful load and a failed load end in a
     * post, so an image failure still shows the text notification.
     */
    public static void loadBigPictureAndPost(final Context context,
                                              final NotificationCompat.Builder builder,
                                              final PushPayload payload,
                                              final NotificationManager notificationManager,
                                              final int postId) {
        if (!payload.image.isEmpty()) {
            Glide.with(context)
                    .asBitmap()
                    .load(payload.image)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // A loaded picture replaces the big-text style, and the summary moves
                            // into the picture's summary line.
                            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).setSummaryText(payload.summary));
                            PlotlinePush.forwardPostNotification(PlotlinePush.getInstance(), context, builder, payload, notificationManager, postId);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            PlotlinePush.forwardPostNotification(PlotlinePush.getInstance(), context, builder, payload, notificationManager, postId);
                        }
                    });
        } else {
            PlotlinePush.getInstance().postNotification(context, builder, payload, notificationManager, postId);
        }
    }

    /**
     * Matching ignores case, so "high" becomes PRIORITY_HIGH. Null and unknown strings become
     * PRIORITY_DEFAULT.
     */
    public static int parsePriority(String priority) {
        if (priority == null)
            return NotificationCompat.PRIORITY_DEFAULT;

        switch (priority.toUpperCase()) {
            case "MAX":
                return NotificationCompat.PRIORITY_MAX;
            case "HIGH":
                return NotificationCompat.PRIORITY_HIGH;
            case "LOW":
                return NotificationCompat.PRIORITY_LOW;
            case "MIN":
                return NotificationCompat.PRIORITY_MIN;
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    /**
     * Derived from a random UUID's string hash, so values differ per call but are not guaranteed
     * to be unique.
     */
    public static int randomNotificationId() {
        return UUID.randomUUID().toString().hashCode();
    }

    /**
     * Every path that posts ends here, so a "show" event is sent only after notify has been
     * called.
     */
    public final void postNotification(Context context, NotificationCompat.Builder builder, final PushPayload payload, NotificationManager notificationManager, int postId) {
        Notification notification = builder.build();
        notificationManager.notify(postId, notification);

        PlotlinePush.getInstance().reportShown(payload.notificationId, payload.campaignId, context);
    }

    /**
     * Only the small icon is stored, as its integer id in string form. The permission state is
     * also re-checked, so setting metadata at startup records whether notifications are enabled.
     */
    public static void setPlotlineNotificationMetaData(Context context, PlotlineNotificationConfig config) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    KeyValueStore.putString(context, "notificationSmallIcon", String.valueOf(config.smallIcon));

                    PlotlinePush.checkPushNotificationPermission(context);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }

                return null;
            }
        });
    }

    /**
     * The default "0" and a stored 0 both yield null, which showNotification treats as "no
     * metadata" and answers with the bundled logo.
     */
    public PlotlineNotificationConfig loadNotificationConfig(Context context) {
        String iconStr = KeyValueStore.getString(context, "notificationSmallIcon", "0");

        int iconLocId = Integer.parseInt(iconStr);
        if (iconLocId != 0) {
            return new PlotlineNotificationConfig(iconLocId);
        } else {
            return null;
        }
    }

    public final void reportShown(String notificationId, String campaignId, Context context) {
        APIHelper.trackPushNotification(context, notificationId, campaignId, "show");
    }

    /**
     * Reads through the singleton rather than this, so the result is the same whichever instance
     * it is called on.
     */
    public PlotlinePushPermissionListener getPlotlinePushPermissionListener() {
        return PlotlinePush.getInstance().permissionListener;
    }

    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener listener) {
        PlotlinePush.getInstance().permissionListener = listener;
    }

    /**
     * Parses the same stored string as incrementPushPermissionCount, and returns 0 before any
     * count has been written.
     */
    public static int getPlotlinePushPermissionCount(Context context) {
        String count = KeyValueStore.getString(context, "pushPermissionCount", "0");
        return Integer.parseInt(count);
    }

    public PlotlineNotificationListener clickListener;

    /**
     * Holds click payloads that arrive before a click listener is registered. They are replayed in
     * arrival order by setPlotlineNotificationClickListener.
     */
    public ArrayList<JSONObject> pendingClickPayloads = new ArrayList<>();

    /**
     * Reads the "customData" JSON string that buildPayloadBundle put into the tap bundle; text
     * that cannot be parsed is logged and produces no click event.
     */
    public void notifyNotificationClicked(Bundle bundle) {
        try {
            String payloadStr = bundle.getString("customData");
            JSONObject payload = new JSONObject(payloadStr);

            sendClickData(payload);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public void sendClickData(JSONObject payload) {
        if (clickListener != null) {
            clickListener.onNotificationClickedPayloadReceived(payload);
        } else {
            pendingClickPayloads.add(payload);
        }
    }

    /**
     * Registers the listener, replays every queued payload to it, then empties the queue, so each
     * early click is delivered once.
     */
    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener plotlineNotificationListener) {
        PlotlinePush.getInstance().clickListener = plotlineNotificationListener;

        for (JSONObject payload: PlotlinePush.getInstance().pendingClickPayloads) {
            plotlineNotificationListener.onNotificationClickedPayloadReceived(payload);
        }

        PlotlinePush.getInstance().pendingClickPayloads.clear();
    }

    /**
     * Static bridge used by the Glide callbacks; it posts through the given instance.
     */
    public static void forwardPostNotification(PlotlinePush client, Context context, NotificationCompat.Builder builder, final PushPayload payload, NotificationManager notificationManager, int postId) {
        client.postNotification(context, builder, payload, notificationManager, postId);
    }
}

/*
 * Turns a push payload's layout tree into RemoteViews for a custom notification, and handles taps
 * on that notification. buildViews walks the expanded and collapsed StepLayout roots through
 * buildLayout, which picks one builder per layoutType. Container, grid and carousel builders
 * recurse back into buildLayout and pass themselves as the parent. Image URLs are not fetched
 * during the walk: builders append HttpImageRequest entries to one shared list, and
 * loadImagesAndComplete loads them with Glide and calls the listener when every request has
 * settled. Clickable elements get PendingIntents from createClickIntent, whose extras
 * handleClickAction reads back later; showProgressNotification posts a notification and schedules
 * its first progress alarm.
 */
package so.plotline.insights.FlowViews;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NotificationCache;
import so.plotline.insights.Models.CardContent;
import so.plotline.insights.Models.CardStyle;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Models.TimerConfig;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.PlotlinePushDismissReceiver;
import so.plotline.insights.ProgressUpdateReceiver;
import so.plotline.insights.R;

public class PushViewBuilder {
    /**
     * Holds both built trees and the image fetches still owed to them. A null expanded means the
     * template root could not be built; collapsed can be null on its own.
     */
    public static class ViewsResult {
        public final RemoteViews expanded;
        public final RemoteViews collapsed;
        /**
         * Each request points into either the expanded or the collapsed tree, so filling in a
         * bitmap changes that tree in place.
         */
        public final List<HttpImageRequest> httpImages;

        public ViewsResult(RemoteViews expanded, RemoteViews collapsed, List<HttpImageRequest> httpImages) {
            this.expanded = expanded;
            this.collapsed = collapsed;
            this.httpImages = httpImages;
        }
    }

    /**
     * Records a deferred image fetch: target is the RemoteViews that owns viewId, and it may
     * already have been added into a parent by the time the bitmap is set on it.
     */
    public static class HttpImageRequest {
        public final RemoteViews target;
        public final int viewId;
        public final String url;

        public HttpImageRequest(RemoteViews target, int viewId, String url) {
            this.target = target;
            this.viewId = viewId;
            this.url = url;
        }
    }

    /**
     * Receives (null, null) when the expanded tree could not be built; otherwise it receives both
     * trees once image loading has finished or been given up.
     */
    public interface CompletionListener {
        void onComplete(@Nullable RemoteViews expanded, RemoteViews collapsed);
    }

    /**
     * Builds the trees synchronously and then resolves their images. With no image requests, or
     * with a null expanded tree, the listener runs before this method returns; otherwise it runs
     * from Glide's callbacks. A null completion is allowed and simply skipped.
     */
    public static void loadImagesAndComplete(Context context, int postId, PushPayload payload, CompletionListener completion) {
        ViewsResult result = buildViews(context, postId, payload);
        if (result.expanded == null) {
            if (completion != null) completion.onComplete(null, null);
            return;
        }
        if (result.httpImages.isEmpty()) {
            if (completion != null) completion.onComplete(result.expanded, result.collapsed);
            return;
        }
        // Each request's final callback decrements this counter, whatever the outcome. Whichever
        // callback brings it to zero fires the listener. For example, with 3 images where the
        // second one fails, the count goes 3→2→1→0 and the listener fires on the third callback.
        AtomicInteger remaining = new AtomicInteger(result.httpImages.size());

        for (HttpImageRequest r : result.httpImages) {
            // The application context ties the requests to the application's lifecycle rather than
            // to the lifecycle of the calling component.
            Glide.with(context.getApplicationContext())
                    .asBitmap()
                    .load(r.url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The bitmap is written into the RemoteViews held by the request,
                            // which belongs to the expanded or collapsed tree passed to the
                            // listener.
                            r.target.setImageViewBitmap(r.viewId, resource);
                            if (remaining.decrementAndGet() == 0 && completion != null) {
                                completion.onComplete(result.expanded, result.collapsed);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // A cleared load also counts as finished, so the listener is not left
                            // waiting on it.
                            if (remaining.decrementAndGet() == 0 && completion != null) {
                                completion.onComplete(result.expanded, result.collapsed);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed load counts as finished too. That view keeps whatever its
                            // layout shows by default, and the notification is still delivered.
                            if (remaining.decrementAndGet() == 0 && completion != null) {
                                completion.onComplete(result.expanded, result.collapsed);
                            }
                        }
                    });
        }
    }

    /**
     * Both trees share one request list, so the expanded tree's images are queued first and the
     * collapsed tree's images follow.
     */
    public static ViewsResult buildViews(Context context, int postId, PushPayload pl) {
        List<HttpImageRequest> httpImages = new ArrayList<>();

        RemoteViews expanded = buildLayoutViews(context, pl.template, httpImages, postId, pl);
        RemoteViews collapsed = buildLayoutViews(context, pl.collapsedLayout, httpImages, postId, pl);

        return new ViewsResult(expanded, collapsed, httpImages);
    }

    public static RemoteViews buildLayoutViews(Context context, StepLayout root, List<HttpImageRequest> httpImages, int postId, PushPayload pl) {
        return buildLayout(context, root, httpImages, postId, pl, null);
    }

    /**
     * Returns null for a null item, a missing layoutType or an unknown type. Parents skip null
     * children, so such elements silently disappear from the layout. The parent argument is read
     * only by CARD_WITH_LABEL.
     */
    public static RemoteViews buildLayout(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload pl, StepLayout parent) {
        if (item == null || item.layoutType == null)
            return null;

        switch (item.layoutType) {
            case "CONTAINER":
                // CONTAINER builds a flowing list of children in order, while GRID below places
                // them into fixed rows and columns.
                return buildWrapContainer(context, item, httpImages, postId, pl);

            case "GRID":
                return buildContainer(context, item, httpImages, postId, pl);

            case "TEXT":
                return buildText(context, item);
            case "BUTTON":
                return buildButton(context, item, postId, pl);
            case "IMAGE":
                return buildImage(context, item, httpImages, postId, pl);
            case "TIMER":
                return buildTimerChrono(context, item, postId, pl);
            case "PROGRESS":
                return buildProgress(context, item, postId, pl);
            case "CAROUSEL":
                return buildFlipper(context, item, httpImages, postId, pl);
            case "CARD_WITH_LABEL":
                return buildCardWithLabel(context, item, httpImages, postId, pl, parent);
            case "SHIMMER":
                return buildShimmer(context, item, postId, pl);
            default:
                return null;
        }
    }

    /**
     * Builds a placeholder animation from an indeterminate progress bar. Here bgColor tints the
     * progress itself, defaulting to light gray, and the tint is only applied on S and above.
     */
    public static RemoteViews buildShimmer(Context context, StepLayout item, int postId, PushPayload payload) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_push_shimmer);
        int viewId = R.id.pl_shimmer_progress;

        int backgroundTint = Color.parseColor("#E0E0E0"); // Default light gray

        if (item.styles != null && ColorHelper.isValidColor(item.styles.bgColor)) {
            backgroundTint = Color.parseColor(item.styles.bgColor);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(viewId, "setProgressTintList", ColorStateList.valueOf(backgroundTint));
        }

        // Indeterminate mode keeps the bar animating without any progress value being set.
        rv.setBoolean(viewId, "setIndeterminate", true);

        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);

        return rv;
    }

    /**
     * Builds a determinate bar whose fill colour comes from borderColor and whose track colour
     * comes from bgColor. Both tints apply only on S and above.
     */
    public static RemoteViews buildProgress(Context context, StepLayout item, int postId, PushPayload payload) {
        AlarmManager alarmManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager = context.getSystemService(AlarmManager.class);
        }
        // On S and above, without permission to schedule exact alarms, no bar is built and the
        // parent omits it. Progress updates depend on the exact alarms that
        // showProgressNotification schedules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return null;
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_push_progress);
        int viewId = R.id.pl_timer_progress;

        int progressTint = Color.parseColor("#3F51B5");
        int backgroundTint = Color.parseColor("#E0E0E0");

        if (item.styles != null) {
            if (ColorHelper.isValidColor(item.styles.bgColor)) {
                backgroundTint = Color.parseColor(item.styles.bgColor);
            }
            if (ColorHelper.isValidColor(item.styles.borderColor)) {
                progressTint = Color.parseColor(item.styles.borderColor);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(viewId, "setProgressTintList", ColorStateList.valueOf(progressTint));
            rv.setColorStateList(viewId, "setProgressBackgroundTintList", ColorStateList.valueOf(backgroundTint));
        }

        int maxSteps = 100;
        // Max and progress are both 100, so the bar starts completely full.
        rv.setProgressBar(viewId, maxSteps, maxSteps, false);

        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);

        return rv;
    }

    /**
     * Lays out the children row by row into rows×cols cells. For example, with rows=2, cols=3 and
     * 4 children, row 0 gets children 0–2 and row 1 gets child 3; children past rows×cols are
     * never built.
     */
    public static RemoteViews buildContainer(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload payload) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_push_container);

        if (item.styles != null && ColorHelper.isValidColor(item.styles.bgColor)) {
            rv.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(item.styles.bgColor));
        }

        int rows = 1;
        int cols = 1;
        if (item.gridSettings != null) {
            // A missing, zero or negative count falls back to 1, so a grid always has at least one
            // cell.
            rows = item.gridSettings.rows > 0 ? item.gridSettings.rows : 1;
            cols = item.gridSettings.columns > 0 ? item.gridSettings.columns : 1;
        }

        List<StepLayout> childItems = item.children != null ? item.children : new ArrayList<>();
        int n = childItems.size();
        int childIndex = 0;

        // Every row is added even when no child is left for it. For example, rows=3, cols=2 with 3
        // children leaves the third row as an empty horizontal container.
        for (int r = 0; r < rows; r++) {
            RemoteViews rowRv = new RemoteViews(context.getPackageName(), R.layout.pl_push_container_horizontal);

            for (int c = 0; c < cols; c++) {
                if (childIndex >= n) break;
                StepLayout child = childItems.get(childIndex++);

                // The grid item is passed as the parent, so card children read their card style
                // from this grid's settings.
                RemoteViews childRv = buildLayout(context, child, httpImages, postId, payload, item);
                if (childRv != null) {
                    rowRv.addView(R.id.pl_container, childRv);
                }
            }
            rv.addView(R.id.pl_container, rowRv);
        }

        applyWidth(rv, item, R.id.pl_container_root, context);
        applyMargins(rv, R.id.pl_container_root, item);

        return rv;
    }

    /**
     * Builds a countdown from timerSettings.endTime. For non-default timer types endTime is read
     * as a duration: endTime=90000 counts down from 01:30. A missing timerSettings or a
     * non-positive endTime shows "--:--".
     */
    public static RemoteViews buildTimerChrono(Context context, StepLayout item, int postId, PushPayload payload) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_push_timer_chrono);
        int viewId = R.id.pl_timer_chrono;

        long totalDurationMs = 0;
        if (item.timerSettings != null) {
            totalDurationMs = item.timerSettings.endTime;
        }

        if (totalDurationMs > 0) {
            // A Chronometer's base uses the SystemClock.elapsedRealtime() timebase, so the target
            // moment is expressed in that clock. For example, elapsedRealtime 1,000,000 plus
            // 90,000 gives a base of 1,090,000.
            long base = SystemClock.elapsedRealtime() + totalDurationMs;

            // The value is a wall-clock end time here, so convert it to the elapsed-realtime base
            if (item.timerSettings != null && item.timerSettings.timerType.equals(TimerConfig.TYPE_DEFAULT)) {
                base = SystemClock.elapsedRealtime() + totalDurationMs - System.currentTimeMillis();
            }

            // From N onward the chronometer ticks down live. Older versions get static text
            // computed once, for example 125,000 ms remaining shows "02:05", and that text does
            // not update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                rv.setChronometerCountDown(viewId, true);
                rv.setChronometer(viewId, base, null, true);
            } else {
                rv.setTextViewText(viewId, formatTime(base - SystemClock.elapsedRealtime(), "mm:ss"));
            }
        } else {
            rv.setTextViewText(viewId, "--:--");
        }

        if (item.styles != null) {
            if (item.styles.fontSize != null) {
                rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, item.styles.fontSize);
            }
            if (ColorHelper.isValidColor(item.styles.fontColor)) {
                rv.setTextColor(viewId, Color.parseColor(item.styles.fontColor));
            }
            // Zero or a negative value leaves the layout's default line limit in place.
            if (item.styles.numberOfLines > 0) {
                rv.setInt(viewId, "setMaxLines", item.styles.numberOfLines);
            }
        }

        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);

        return rv;
    }

    /**
     * Truncates to whole seconds and clamps negative input to zero, so an expired timer shows
     * 00:00. "HH:mm:ss" is matched case-insensitively; any other format folds hours into minutes.
     * For example, 3,725,000 ms is 1h 2m 5s and gives "01:02:05" or "62:05". String.format uses
     * the default locale.
     */
    public static String formatTime(long ms, String format) {
        long totalSec = Math.max(0, ms / 1000L);
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;

        if ("HH:mm:ss".equalsIgnoreCase(format)) {
            return String.format("%02d:%02d:%02d", h, m, s);
        } else {
            return String.format("%02d:%02d", m + (h * 60L), s);
        }
    }

    /**
     * Picks the outer layout from direction and width: VERTICAL with width 0 uses the wrap-content
     * layout, VERTICAL with any other width uses the plain container, and every other direction
     * uses the horizontal container. Children are then appended in their listed order.
     */
    public static RemoteViews buildWrapContainer(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload payload) {
        boolean isVertical = item.layoutDirection.equals("VERTICAL");
        int outer = isVertical
                ? item.width.equals(0f)
                ? R.layout.pl_push_container_wrap_content
                : R.layout.pl_push_container
                : R.layout.pl_push_container_horizontal;

        RemoteViews rv = new RemoteViews(context.getPackageName(), outer);

        // A non-empty bgImage takes precedence over bgColor. When mediaType is not IMAGE, neither
        // an image nor a colour is applied.
        if (item.styles != null && !TextUtils.isEmpty(item.styles.bgImage)) {
            if ("IMAGE".equalsIgnoreCase(item.styles.mediaType) && !TextUtils.isEmpty(item.styles.bgImage)) {
                rv.setViewVisibility(R.id.pl_container_bg, View.VISIBLE);
                // The background view is made visible now, and its bitmap arrives later through
                // the queued request.
                httpImages.add(new HttpImageRequest(rv, R.id.pl_container_bg, item.styles.bgImage));
            }
        } else if (item.styles != null && ColorHelper.isValidColor(item.styles.bgColor)) {
            rv.setInt(R.id.pl_container, "setBackgroundColor", Color.parseColor(item.styles.bgColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The alignX value is converted to a gravity by FlowViewBuilder.parseGravity, and the
            // gravity is only set on S and above.
            rv.setInt(R.id.pl_container, "setGravity", FlowViewBuilder.parseGravity(item.alignX));
        }

        applyWidth(rv, item, R.id.pl_container_root, context);
        applyMargins(rv, R.id.pl_container_root, item);

        if (item.children != null) {
            for (StepLayout child : item.children) {
                // Children are added after the container is styled. Children that build to null
                // are skipped, so the remaining ones close up the gap.
                RemoteViews childRv = buildLayout(context, child, httpImages, postId, payload, item);
                if (childRv != null) {
                    rv.addView(R.id.pl_container, childRv);
                }
            }
        }
        return rv;
    }

    /**
     * Picks one of four layouts from the weight and alignment. Weight 700 or more gives a bold
     * variant and alignX CENTER gives a centered variant; for example weight 700 with CENTER uses
     * pl_push_text_bold_center, while 400 with LEFT uses pl_push_text. item.styles is read without
     * a null check here, so TEXT items must carry styles.
     */
    public static RemoteViews buildText(Context context, StepLayout item) {
        StyleSettings st = item.styles;
        int layoutId = st.fontWeight >= 700
                ? (item.alignX.equals("CENTER") ? R.layout.pl_push_text_bold_center : R.layout.pl_push_text_bold)
                : (item.alignX.equals("CENTER") ? R.layout.pl_push_text_center : R.layout.pl_push_text);

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        // The value is rendered as HTML, so inline markup shows as styled text rather than as raw
        // tags.
        rv.setTextViewText(R.id.pl_text, fromHtml(item.value));
        int viewId = R.id.pl_text;
        if (st.fontSize != null) {
            rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, st.fontSize);
        }
        if (ColorHelper.isValidColor(st.fontColor)) {
            rv.setTextColor(viewId, Color.parseColor(st.fontColor));
        }
        // Zero or a negative value leaves the layout's own line limit unchanged.
        if (st.numberOfLines > 0) {
            rv.setInt(viewId, "setMaxLines", st.numberOfLines);
        }
        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);
        return rv;
    }

    /**
     * Alignment picks the centered or the plain button layout. A valid bgColor replaces the
     * button's background with a flat colour. The click intent is attached after all the styling.
     */
    public static RemoteViews buildButton(Context context, StepLayout item, int postId, PushPayload payload) {
        int layoutId = item.alignX.equals("CENTER")
                ? R.layout.pl_push_button_center
                : R.layout.pl_push_button;

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        rv.setTextViewText(R.id.pl_button, fromHtml(item.value));
        int viewId = R.id.pl_button;
        if (item.styles != null) {
            if (item.styles.fontSize != null) {
                rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, item.styles.fontSize);
            }
            if (ColorHelper.isValidColor(item.styles.fontColor)) {
                rv.setTextColor(viewId, Color.parseColor(item.styles.fontColor));
            }
            if (ColorHelper.isValidColor(item.styles.bgColor)) {
                rv.setInt(viewId, "setBackgroundColor", Color.parseColor(item.styles.bgColor));
            }
        }

        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);

        setClickIntent(rv, viewId, context, item, postId, payload);

        return rv;
    }

    /**
     * A width of exactly -1 (match parent) selects the full-width layout; any other width selects
     * the grid variant. An empty URL queues nothing, so the image view keeps its layout default.
     */
    public static RemoteViews buildImage(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload payload) {
        int layoutId = item.width.equals(-1f) ? R.layout.pl_push_image : R.layout.pl_push_image_grid;
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        int viewId = R.id.pl_image;

        String url = item.value;
        if (!TextUtils.isEmpty(url)) {
            httpImages.add(new HttpImageRequest(rv, viewId, url));
        }

        applyWidth(rv, item, viewId, context);
        applyMargins(rv, viewId, item);

        setClickIntent(rv, viewId, context, item, postId, payload);
        return rv;
    }

    /**
     * Each child that builds successfully becomes one page of the flipper, in listed order.
     * flipInterval is passed straight to setFlipInterval. Width and margins are not applied to
     * this element.
     */
    public static RemoteViews buildFlipper(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload payload) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_push_flipper);

        if (item.styles != null && ColorHelper.isValidColor(item.styles.bgColor)) {
            rv.setInt(R.id.pl_flipper_root, "setBackgroundColor", Color.parseColor(item.styles.bgColor));
        }

        if (item.carouselSettings != null) {
            rv.setInt(R.id.pl_flipper, "setFlipInterval", item.carouselSettings.flipInterval);
        }

        if (item.children != null) {
            for (StepLayout child : item.children) {
                RemoteViews childRv = buildLayout(context, child, httpImages, postId, payload, item);
                if (childRv != null) {
                    rv.addView(R.id.pl_flipper, childRv);
                }
            }
        }
        return rv;
    }

    public static RemoteViews buildCardWithLabel(Context context, StepLayout item, List<HttpImageRequest> httpImages, int postId, PushPayload payload, StepLayout parent) {
        // The card's style comes from the parent container and its content comes from the item
        // itself. A card with no parent, or whose parent lacks container settings, returns null
        // and is dropped.
        CardStyle cardSettings = (parent != null) ? parent.cardWithLabelContainerSettings : null;
        CardContent content = item.cardWithLabelSettings;

        if (cardSettings == null || content == null) return null;

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.pl_card_with_label);

        if (ColorHelper.isValidColor(cardSettings.bgColor)) {
            // The tint only applies on S and above; earlier versions keep the background defined
            // in the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                rv.setColorStateList(R.id.pl_container, "setBackgroundTintList", ColorStateList.valueOf(Color.parseColor(cardSettings.bgColor)));
            }
        }

        if (!TextUtils.isEmpty(content.imageUrl)) {
            httpImages.add(new HttpImageRequest(rv, R.id.pl_card_image, content.imageUrl));
        }

        // Title, subtitle and badge are each shown only when non-empty. Otherwise they are set to
        // GONE so they take up no space, and their sizes and colours come from the parent's card
        // style.
        if (!TextUtils.isEmpty(content.title)) {
            rv.setTextViewText(R.id.pl_card_title, fromHtml(content.title));
            rv.setViewVisibility(R.id.pl_card_title, View.VISIBLE);
            Float fontSize = cardSettings.titleFontSize;
            if (fontSize != null) {
                rv.setTextViewTextSize(R.id.pl_card_title, TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            if (ColorHelper.isValidColor(cardSettings.titleColor)) {
                rv.setTextColor(R.id.pl_card_title, Color.parseColor(cardSettings.titleColor));
            }
        } else {
            rv.setViewVisibility(R.id.pl_card_title, View.GONE);
        }

        if (!TextUtils.isEmpty(content.subtitle)) {
            rv.setTextViewText(R.id.pl_card_subtitle, fromHtml(content.subtitle));
            rv.setViewVisibility(R.id.pl_card_subtitle, View.VISIBLE);
            Float fontSize = cardSettings.subtitleFontSize;
            if (fontSize != null) {
                rv.setTextViewTextSize(R.id.pl_card_subtitle, TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            if (ColorHelper.isValidColor(cardSettings.subtitleColor)) {
                rv.setTextColor(R.id.pl_card_subtitle, Color.parseColor(cardSettings.subtitleColor));
            }
        } else {
            rv.setViewVisibility(R.id.pl_card_subtitle, View.GONE);
        }

        if (!TextUtils.isEmpty(content.badge)) {
            rv.setTextViewText(R.id.pl_card_badge, fromHtml(content.badge));
            rv.setViewVisibility(R.id.pl_card_badge, View.VISIBLE);

            Float fontSize = cardSettings.badgeFontSize;
            if (fontSize != null) {
                rv.setTextViewTextSize(R.id.pl_card_badge, TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
            if (ColorHelper.isValidColor(cardSettings.badgeColor)) {
                rv.setTextColor(R.id.pl_card_badge, Color.parseColor(cardSettings.badgeColor));
            }
            if (ColorHelper.isValidColor(cardSettings.badgeBgColor)) {
                // The badge background tint, like the card tint, needs S or above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    rv.setColorStateList(R.id.pl_card_badge, "setBackgroundTintList", ColorStateList.valueOf(Color.parseColor(cardSettings.badgeBgColor)));
                }
            }
        } else {
            rv.setViewVisibility(R.id.pl_card_badge, View.GONE);
        }

        applyWidth(rv, item, R.id.pl_container_root, context);
        applyMargins(rv, R.id.pl_container_root, item);

        // Width and margins go on the card's root view, but the tap target is the inner container.
        setClickIntent(rv, R.id.pl_container, context, item, postId, payload);

        return rv;
    }

    /**
     * No handler is attached when onAction is missing or its effect is "NONE". Any other effect,
     * including a null one, gets a PendingIntent.
     */
    public static void setClickIntent(RemoteViews rv, int viewId, Context context, StepLayout item, int postId, PushPayload payload) {
        if (item.onAction != null && !"NONE".equals(item.onAction.effect)) {
            PendingIntent pending = createClickIntent(context, item, postId, payload);
            rv.setOnClickPendingIntent(viewId, pending);
        }
    }

    /**
     * Reads the extras that createClickIntent put in its bundle. It cancels the notification
     * first, then runs the effect, and then reports the click. Each effect logs its own
     * exceptions, so the click is still tracked when an effect fails. A null or unrecognised
     * effect goes straight to tracking.
     */
    public static void handleClickAction(Bundle extras, Context context) {
        String action = extras.getString("action");
        String effect = extras.getString("effect");
        String target = extras.getString("target");
        String platform = extras.getString("platform");

        String notificationId = extras.getString("notificationId");
        String campaignId = extras.getString("campaignId");

        int postId = extras.getInt("postId", -1);

        try {
            if (postId != -1) {
                // postId doubles as the notification id, matching the id passed to manager.notify
                // in showProgressNotification.
                NotificationManagerCompat.from(context).cancel(postId);
            }

            if (effect != null) {
                switch (effect) {
                    case "REDIRECT":
                    case "REDIRECTANDEND":
                        // Redirects happen only when the platform is "ANDROID". A registered
                        // redirect listener takes precedence over opening the URL with
                        // ACTION_VIEW.
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                    Plotline.getInstance().getPlotlineRedirectUrlListener()
                                            .onPlotlineRedirectUrl(target);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                    // NEW_TASK is required when starting an activity from a
                                    // context that is not an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "CALLBACK":
                    case "CALLBACKANDEND":
                        if (target != null && "ANDROID".equals(platform)) {
                            try {
                                // target must be a JSON object. Each value is read with getString,
                                // so the callback carries string values only.
                                JSONObject targetJSON = new JSONObject(target);
                                JSONObject callback = new JSONObject();

                                Iterator<String> keys = targetJSON.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    callback.put(key, targetJSON.getString(key));
                                }

                                PlotlinePush.getInstance().sendClickData(callback);
                                // After the callback data is sent, the host app is opened through
                                // its launcher intent.
                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "TRACK_EVENT":
                        if (target != null) {
                            try {
                                JSONObject targetJSON = new JSONObject(target);
                                // eventName is required; if it is missing, an exception is thrown
                                // and logged and the app is not launched. properties is optional
                                // and defaults to an empty object.
                                String eventName = targetJSON.getString("eventName");
                                JSONObject properties = targetJSON.has("properties") ? targetJSON.getJSONObject("properties") : new JSONObject();
                                Plotline.track(eventName, properties);

                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;

                    case "IDENTIFY_USER":
                        if (target != null) {
                            try {
                                JSONObject targetJSON = new JSONObject(target);
                                // The whole target object is passed as the identity data.
                                Plotline.identify(targetJSON);

                                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                        break;
                }
            }

            // The click is reported for every effect, including unknown ones and ones whose
            // handling failed.
            APIHelper.trackPushNotification(context, notificationId, campaignId, "click", action);

        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * A DISMISS effect sends a broadcast to the dismiss receiver with only the tracking extras.
     * Every other effect opens the push activity with the full action bundle. Request codes hash
     * postId concatenated with the action (and the target for activities), so buttons in one
     * notification get distinct PendingIntents; for example postId 42 with action "buy" hashes
     * "42buy". A null action becomes the text "null" in this concatenation.
     */
    public static PendingIntent createClickIntent(Context context, StepLayout item, int postId, PushPayload payload) {
        Intent intent;
        if ("DISMISS".equals(item.onAction.effect)) {
            intent = new Intent(context, PlotlinePushDismissReceiver.class);
            intent.putExtra("postId", postId);
            intent.putExtra("notificationId", payload.notificationId);
            intent.putExtra("campaignId", payload.campaignId);
            intent.putExtra("action", item.onAction.action);
            // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take these new extras
            // instead of keeping its old ones.
            return PendingIntent.getBroadcast(
                    context,
                    (postId + item.onAction.action).hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            intent = new Intent(context, PlotlinePushActivity.class);
            // NEW_TASK lets the activity start from a non-Activity context, and CLEAR_TOP reuses
            // an existing instance of the activity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isPlotline", true);
            bundle.putString("action", item.onAction.action);
            bundle.putString("effect", item.onAction.effect);
            bundle.putString("target", item.onAction.target);
            bundle.putString("platform", item.onAction.platform);
            bundle.putString("notificationId", payload.notificationId);
            bundle.putString("campaignId", payload.campaignId);
            bundle.putInt("postId", postId);
            // When unset, requireDismiss defaults to true and isDismissed defaults to false.
            bundle.putBoolean("requireDismiss", item.onAction.requireDismiss != null ? item.onAction.requireDismiss : true);
            bundle.putBoolean("isDismissed", item.onAction.isDismissed != null ? item.onAction.isDismissed : false);
            intent.putExtra("bundle", bundle);
            return PendingIntent.getActivity(
                    context,
                    (postId + item.onAction.action + item.onAction.target).hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }
    }

    /**
     * Sets the view's width: -1 means match parent, a positive value is in dp (for example 120
     * gives 120dp), and zero or any other negative value means wrap content. Nothing is set below
     * S.
     */
    public static void applyWidth(RemoteViews rv, StepLayout item, int viewId, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (item.width == -1f) {
                rv.setViewLayoutWidth(viewId, ViewGroup.LayoutParams.MATCH_PARENT, TypedValue.COMPLEX_UNIT_PX);
            } else if (item.width > 0f) {
                rv.setViewLayoutWidth(viewId, item.width, TypedValue.COMPLEX_UNIT_DIP);
            } else {
                rv.setViewLayoutWidth(viewId, ViewGroup.LayoutParams.WRAP_CONTENT, TypedValue.COMPLEX_UNIT_PX);
            }
        }
    }

    /**
     * margin is read in the order top, right, bottom, left, all in dp, so it must hold at least
     * four entries. Nothing is set below S.
     */
    public static void applyMargins(RemoteViews rv, int viewId, StepLayout item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setViewLayoutMargin(viewId, RemoteViews.MARGIN_TOP, item.margin[0], TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, item.margin[1], TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(viewId, RemoteViews.MARGIN_BOTTOM, item.margin[2], TypedValue.COMPLEX_UNIT_DIP);
            rv.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, item.margin[3], TypedValue.COMPLEX_UNIT_DIP);
        }
    }

    /**
     * A null or empty string is returned unchanged. N and above use compact mode, which separates
     * block elements with single line breaks; older versions use the legacy parser.
     */
    public static CharSequence fromHtml(String s) {
        if (TextUtils.isEmpty(s)) return s;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT);
        }
        return Html.fromHtml(s);
    }

    /**
     * Posts the notification with the custom views assigned directly to it and caches them under
     * postId. It then schedules one exact wake-up alarm, one second later, that fires
     * ProgressUpdateReceiver with the timing extras. totalSteps is whole seconds, so 30,000 ms
     * gives 30 and 1,500 ms gives 1. Any exception is logged rather than thrown.
     */
    public static void showProgressNotification(Context context, RemoteViews expanded, RemoteViews collapsed, NotificationCompat.Builder builder, NotificationManager manager, int postId, long totalDuration) {
        try {
            final int updateInterval = 1000;
            int totalSteps = (int) (totalDuration / updateInterval);

            // Later notify calls with the same id then update the notification silently instead of
            // alerting again.
            builder.setOnlyAlertOnce(true);
            Notification notification = builder.build();
            notification.bigContentView = expanded;
            if (collapsed != null) {
                notification.contentView = collapsed;
            }

            manager.notify(postId, notification);
            // The cache keeps the views and notification under postId after posting.
            NotificationCache.store(postId, expanded, collapsed, notification);

            long startTime = System.currentTimeMillis();
            long endTime = startTime + totalDuration;
            Intent progressIntent = new Intent(context, ProgressUpdateReceiver.class);
            progressIntent.putExtra("postId", postId);
            progressIntent.putExtra("messageType", "progress");
            progressIntent.putExtra("endTime", endTime);
            progressIntent.putExtra("startTime", startTime);
            progressIntent.putExtra("durationMs", totalDuration);
            progressIntent.putExtra("totalSteps", totalSteps);

            // Using postId as the request code means a second call for the same post replaces this
            // alarm's PendingIntent and its extras, instead of creating a second alarm.
            PendingIntent progressPI = PendingIntent.getBroadcast(context, postId, progressIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The alarm uses the RTC wall clock, measured from the same startTime that is sent in
            // the extras.
            long triggerAtMillis = startTime + updateInterval;
            int currentApiVersion = Build.VERSION.SDK_INT;
            if (currentApiVersion >= Build.VERSION_CODES.M) {
                // From M onward the alarm fires even while the device is idle. Between KitKat and
                // M a plain exact alarm is used, and below KitKat no alarm is scheduled at all.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, progressPI);
            } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, progressPI);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}

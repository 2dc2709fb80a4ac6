/*
 * Lists stories as tappable thumbnails in a RecyclerView, either circular or rectangular depending
 * on the settings' thumbnail type. A background task loads the view progress of each story. The
 * adapter uses it to order the stories (favourites, then unseen, then seen) and to pick the seen
 * or unseen border for each thumbnail. Tapping a thumbnail opens a StoryDialog that shares the
 * progress map and closes any dialog this adapter opened before; when it is dismissed, progress is
 * reloaded and the list reordered. When dark-mode styles exist, the adapter follows a "uiMode"
 * attribute and rebinds so border and title colors match it. The static openStory and
 * showStoryDialog open a story by id from cached widget data, waiting for that data if it has not
 * arrived.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.AttributeData;
import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.CachedWidget;
import so.plotline.insights.Database.StoryProgressTask;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StyleSettings;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.WidgetContent;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.StorySearchTask;
import so.plotline.insights.Tasks.TaskRunner;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.ThumbnailViewHolder> {
    /**
     * This is the same list object the widget content holds. refreshStories reorders it in place,
     * so the content's list is reordered too.
     */
    public List<Story> stories;
    public StorySettings storySettings;
    /**
     * Maps a story id to its viewed-slide progress; a missing id counts as -1. A story is unseen
     * while its last slide index is greater than this value. Each refreshStories run replaces the
     * whole map.
     */
    public Map<String, Integer> storyViewProgress = new HashMap<>();
    /**
     * Held weakly, so the adapter does not keep a closed dialog reachable. It is used to close the
     * previous dialog before another one opens.
     */
    public WeakReference<StoryDialog> activeDialog;

    public StoriesAdapter(WidgetContent widgetContent) {
        stories = widgetContent.stories;
        storySettings = widgetContent.settings;
        // Progress loads asynchronously. Until it arrives, the map is empty, so every story with
        // at least one slide binds as unseen.
        refreshStories();
        observeUiMode();
    }

    public static void showStoryDialog(Context context, String storyId, String slideId, List<CachedWidget> widgetsCache) {
        // The search runs through TaskRunner and reports the matching stories, settings, start
        // story and slide index. When stories or settings are null, nothing is shown.
        TaskRunner.execute(new StorySearchTask(storyId, slideId, widgetsCache, (stories, storySettings, activeStoryId, slideIndex) -> {
            if (stories != null && storySettings != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Activity activity = Track.findActivity(context);
                    // isDestroyed exists only from API 17. Below that, no activity check is made,
                    // and the try block is the only guard.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
                    }
                    try {
                        // When opened this way, the dialog gets a fresh progress map and a no-op
                        // dismiss callback, so nothing is reordered afterwards.
                        StoryDialog viewer = new StoryDialog(context, stories, activeStoryId, storySettings, new HashMap<>(), () -> {
                        });
                        viewer.show();
                        viewer.goToSlide(slideIndex);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            }
        }));
    }

    public static void openStory(Context context, String storyId, String slideId) {
        // If no widget data has arrived yet, the request waits for the data listener and then runs
        // with the cache it delivers.
        if (!Plotline.getInstance().getWidgetsData().isEmpty()) {
            showStoryDialog(context, storyId, slideId, Plotline.getInstance().getWidgetsData());
        } else {
            Plotline.getInstance().setWidgetsDataListener((widgetsCache) -> showStoryDialog(context, storyId, slideId, widgetsCache));
        }
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ThumbnailViewHolder holder;

        // Rect mode uses its own layout and sizes the background image and card from the rect
        // settings. Circle mode only widens the title: a borderSize of 70 gives a 74 dp title, 4
        // dp wider than the ring.
        if (storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            holder = new ThumbnailViewHolder(view, storySettings);
            holder.backgroundImage.getLayoutParams().height = DimensionUtils.dpToPx(storySettings.rectThumbnailHeight);
            holder.backgroundImage.getLayoutParams().width = DimensionUtils.dpToPx(storySettings.rectThumbnailWidth);
            holder.card.getLayoutParams().width = DimensionUtils.dpToPx(storySettings.rectThumbnailWidth);
            holder.card.setRadius(DimensionUtils.dpToPx(storySettings.rectCornerRadius));
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            holder = new ThumbnailViewHolder(view, storySettings);
            holder.title.getLayoutParams().width = DimensionUtils.dpToPx(storySettings.borderSize + 4.0F);
        }
        // Half the spacing goes on each side, so two neighbours together leave the full gap.
        // Example: 16 dp gives 8 dp per side.
        int space = DimensionUtils.dpToPx(storySettings.thumbnailSpacing);
        holder.itemView.setPadding(space / 2, 0, space / 2, 0);

        holder.thumbnail.getLayoutParams().width = DimensionUtils.dpToPx(storySettings.thumbnailSize);
        holder.thumbnail.getLayoutParams().height = DimensionUtils.dpToPx(storySettings.thumbnailSize);

        holder.border.getLayoutParams().width = DimensionUtils.dpToPx(storySettings.borderSize);
        holder.border.getLayoutParams().height = DimensionUtils.dpToPx(storySettings.borderSize);

        return holder;
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        Story model = stories.get(position);
        List<?> slides = model.slides;
        int storyViewProgress = -1;
        if (this.storyViewProgress.containsKey(model.id)) {
            storyViewProgress = this.storyViewProgress.get(model.id);
        }
        // Example: 5 slides with progress 3 gives 4 > 3, so the story is unseen; progress 4 gives
        // 4 > 4, false, so it is seen.
        boolean showUnseenBorder = slides.size() - 1 > storyViewProgress;
        bindBorder(holder, showUnseenBorder);
        Glide.with(holder.thumbnail.getContext()).load(model.thumbnailUrl).transform(new CircleCrop()).into(holder.thumbnail);

        StepLayout titleLayout = new StepLayout();
        titleLayout.alignX = "CENTER";
        // Titles are always centered. The color is applied again afterwards so that a dark-mode
        // title color can override the style's color.
        FlowViewBuilder.applyTextStyles(holder.title.getContext(), titleLayout, storySettings.titleStyle, holder.title, model.title, true, false);
        applyTitleColor(holder, storySettings.titleStyle);

        boolean isRectMode = storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT");
        if (isRectMode) {
            Glide.with(holder.backgroundImage.getContext()).load(model.backgroundImageUrl).transform(new CenterCrop()).into(holder.backgroundImage);

        }
        // Visibility is set in both branches because a recycled row keeps the previous story's
        // state.
        if (model.isFavourite) {
            holder.favouriteIcon.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIcon.getContext()).load(storySettings.favouriteIconUrl).into(holder.favouriteIcon);
            int size = DimensionUtils.dpToPx(storySettings.favouriteIconSize);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            if (isRectMode) {
                // These margins are raw pixels and are not converted from dp.
                lp.bottomMargin = 16;
                lp.rightMargin = 12;
            }
            holder.favouriteIcon.setLayoutParams(lp);
        } else {
            holder.favouriteIcon.setVisibility(View.GONE);
        }

        // The dialog opens at the position captured when the row was bound. Each reorder calls
        // notifyDataSetChanged, which rebinds the rows with fresh positions.
        holder.itemView.setOnClickListener((v) -> {
            Activity activity = Track.findActivity(v.getContext());
            // A dialog opens only from a FragmentActivity that is not finishing or destroyed. Any
            // other host only logs a message.
            if (activity instanceof FragmentActivity) {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    StoryDialog previousDialog = activeDialog != null ? activeDialog.get() : null;
                    if (previousDialog != null && previousDialog.isShowing()) {
                        previousDialog.dismiss();
                    }
                    // The dialog receives this adapter's current progress map. Its dismiss
                    // callback reloads progress so that the order and the borders update.
                    StoryDialog storyViewer = new StoryDialog(activity, stories, position, storySettings, this.storyViewProgress, () -> {
                        refreshStories();
                    });
                    activeDialog = new WeakReference<>(storyViewer);
                    storyViewer.show();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public MaterialTextView title;
        public ImageView thumbnail;
        public ImageView border;
        public ShapeableImageView backgroundImage;
        public CardView card;
        public ImageView favouriteIcon;

        /**
         * backgroundImage and card are looked up only in rect mode and stay null otherwise. Bind
         * code touches them only when rect mode is on.
         */
        public ThumbnailViewHolder(View v, StorySettings storySettings) {
            super(v);
            thumbnail = v.findViewById(R.id.story_thumbnail);
            border = v.findViewById(R.id.story_border);
            title = v.findViewById(R.id.story_title);
            favouriteIcon = v.findViewById(R.id.favourite_icon);
            if (storySettings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImage = v.findViewById(R.id.background_image);
                card = v.findViewById(R.id.cardView);
            }
        }

    }

    public void refreshStories() {
        // The callback replaces the progress map, then splits the current list into three groups
        // in one pass. Each group keeps its existing relative order.
        TaskRunner.execute(new StoryProgressTask(stories, (Map<String, Integer> progress) -> {
            this.storyViewProgress = progress;

            // Favourite stories first, then unseen, then seen
            List<Story> favouriteStories = new ArrayList<>();
            List<Story> unseenStories = new ArrayList<>();
            List<Story> seenStories = new ArrayList<>();
            for (Story story : stories) {
                int viewProgress = -1;
                if (progress.containsKey(story.id)) {
                    viewProgress = progress.get(story.id);
                }
                // A favourite goes first whatever its progress. Only non-favourites are split into
                // unseen and seen.
                if (story.isFavourite) {
                    favouriteStories.add(story);
                } else if (story.slides.size() - 1 > viewProgress) {
                    unseenStories.add(story);
                } else {
                    seenStories.add(story);
                }
            }
            // The list is cleared and refilled in place, so the list object, and every reference
            // to it, stays the same.
            stories.clear();
            stories.addAll(favouriteStories);
            stories.addAll(unseenStories);
            stories.addAll(seenStories);

            notifyDataSetChanged();
        }));
    }

    // Dynamic theme styling

    public String uiMode = "";

    /**
     * Does nothing unless dark-mode styles exist. It reads the current "uiMode" once, then
     * registers for later changes. Both paths store the new mode and rebind on the main thread
     * only when it differs from the stored one. uiMode starts empty, so the first non-empty value
     * always triggers a rebind.
     */
    public final void observeUiMode() {
        if (!hasDarkModeStyles()) return;

        // The callbacks reach the adapter only through this weak reference, and they do nothing
        // once it has been collected.
        WeakReference<StoriesAdapter> weakThis = new WeakReference<>(this);

        // Direct prefetch
        TaskRunner.execute(new AttributeTask(Collections.singletonList("uiMode"), null,
                (attributes, eventAttributes) -> {
                    try {
                        StoriesAdapter adapter = weakThis.get();
                        if (adapter == null) return;
                        for (AttributeData attr : attributes) {
                            if ("uiMode".equals(attr.key)) {
                                String mode = attr.value;
                                // The one-time read ignores an empty value, while the live path
                                // below accepts any non-null value.
                                if (mode != null && !mode.isEmpty() && !mode.equals(adapter.uiMode)) {
                                    adapter.uiMode = mode;
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            StoriesAdapter target = weakThis.get();
                                            if (target != null) target.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    });
                                }
                                // Only the first "uiMode" entry in the result is considered.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }));

        // Live updates
        AttributeMonitor.register(new AttributeMonitor(Collections.singletonList("uiMode"), this,
                updatedAttrs -> {
                    try {
                        StoriesAdapter adapter = weakThis.get();
                        if (adapter == null) return;
                        String mode = updatedAttrs.get("uiMode");
                        if (mode != null && !mode.equals(adapter.uiMode)) {
                            adapter.uiMode = mode;
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    StoriesAdapter target = weakThis.get();
                                    if (target != null) target.notifyDataSetChanged();
                                } catch (Exception e) {
                                    DebugHelper.logException(e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                }));
    }

    /**
     * True when the settings report dark-mode settings or the title style has a non-empty dark
     * font color. Otherwise uiMode is never observed and stays empty.
     */
    public final boolean hasDarkModeStyles() {
        if (storySettings.hasDarkModeSettings()) return true;
        StyleSettings s = storySettings.titleStyle;
        return s != null && s.fontColorDark != null && !s.fontColorDark.isEmpty();
    }

    /**
     * Fallback border: an oval with a 2 dp light grey stroke. It is used when there is no usable
     * image or color, and when the border image fails to load.
     */
    public final GradientDrawable createBorderDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(DimensionUtils.dpToPx(2), 0xFFCCCCCC);
        return drawable;
    }

    /**
     * Chooses in this order: the border image when it is enabled and its URL is valid, else a
     * colored ring, else the grey fallback ring.
     */
    public final void bindBorder(ThumbnailViewHolder holder, boolean isUnseen) {
        String imageUrl = getImageUrl(isUnseen);
        String borderColor = getBorderColor(isUnseen);

        // A recycled row may hold the image or the ring of the story bound before
        Glide.with(holder.border.getContext()).clear(holder.border);
        if (StorySettings.isValidImageUrl(imageUrl) && storySettings.borderImageEnabled) {
            // Removes any ring that a previous bind left as the background, so that only the image
            // shows.
            holder.border.setBackground(null);
            Glide.with(holder.border.getContext())
                    .load(imageUrl)
                    .error(createBorderDrawable())
                    .into(holder.border);
        } else if (borderColor != null && !borderColor.trim().isEmpty()) {
            applyBorderColor(holder, borderColor);
        } else {
            holder.border.setBackground(createBorderDrawable());
        }
    }

    /**
     * Only the unseen state has a dark-mode override. Seen borders use the same image URL in both
     * modes.
     */
    public final String getImageUrl(boolean isUnseen) {
        if (isUnseen) {
            if ("dark".equalsIgnoreCase(uiMode) && storySettings.darkUnseenBorderImageUrl != null && !storySettings.darkUnseenBorderImageUrl.isEmpty()) {
                return storySettings.darkUnseenBorderImageUrl;
            }
            return storySettings.unseenBorderImageUrl;
        }
        return storySettings.seenBorderImageUrl;
    }

    /**
     * Follows the same rule as getImageUrl: only an unseen border can take the dark color, and
     * only when that color is non-empty.
     */
    public final String getBorderColor(boolean isUnseen) {
        if (isUnseen) {
            if ("dark".equalsIgnoreCase(uiMode) && storySettings.darkUnseenBorderColor != null && !storySettings.darkUnseenBorderColor.isEmpty()) {
                return storySettings.darkUnseenBorderColor;
            }
            return storySettings.unseenBorderColor;
        }
        return storySettings.seenBorderColor;
    }

    public final void applyBorderColor(ThumbnailViewHolder holder, String borderColor) {
        try {
            // parseColor throws IllegalArgumentException for an unrecognized color string, and
            // that case falls back to the grey ring.
            int color = Color.parseColor(borderColor);
            int borderWidth = DimensionUtils.dpToPx(storySettings.borderWidth);
            // The ring is drawn at borderSize with a stroke of borderWidth, the same size that
            // onCreateViewHolder gave the border view.
            int size = DimensionUtils.dpToPx(storySettings.borderSize);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(borderWidth, color);
            holder.border.setBackground(drawable);

            ViewGroup.LayoutParams params = holder.border.getLayoutParams();
            params.width = size;
            params.height = size;
            holder.border.setLayoutParams(params);
        } catch (IllegalArgumentException e) {
            holder.border.setBackground(createBorderDrawable());
        }
    }

    public final void applyTitleColor(ThumbnailViewHolder holder, StyleSettings titleStyle) {
        // The dark color is used only in dark mode and only when it is valid; otherwise the normal
        // color is used. If the result is invalid, the text keeps the color that applyTextStyles
        // set.
        String colorStr = titleStyle.fontColor;
        if ("dark".equalsIgnoreCase(uiMode) && titleStyle.fontColorDark != null && !titleStyle.fontColorDark.isEmpty() && ColorHelper.isValidColor(titleStyle.fontColorDark)) {
            colorStr = titleStyle.fontColorDark;
        }
        if (ColorHelper.isValidColor(colorStr)) {
            try {
                holder.title.setTextColor(Color.parseColor(colorStr));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A single-method callback, so it can be supplied as a lambda.
     */
    public interface StoryDismissListener {
        void onDismiss();
    }
}

/*
 * Static helpers shared by the flow views. They cover dp and pixel conversion and screen sizes,
 * layout params and bounds checks, building icons and backgrounds, and loading or preloading
 * images with Glide. The rest set up Lottie backgrounds, name cache files for downloaded media,
 * and find or substitute {{ key }} tags in text. The class keeps no state besides the compiled tag
 * pattern, and its methods can be called in any order.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieLoader;
import so.plotline.insights.Models.StyleSettings;

public final class DimensionUtils {
    /**
     * Matches {{ key }} with optional spaces inside the braces. The key is a single run of
     * characters that are neither braces nor whitespace and is captured as group 1, so "{{
     * first_name }}" yields first_name, while "{{ a b }}" does not match.
     */
    public static final Pattern LIQUID_TAG = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

    /**
     * Callback for prefetchImageResource; an empty or null URL reports failure at once, without
     * any request.
     */
    public interface ImageLoadCallback {
        void onImageReady();

        void onImageFailed();
    }

    /**
     * Uses the system resources, so the values describe the whole display and ignore the app's own
     * configuration. getMaxWidth and getMaxHeight use the context's metrics instead.
     */
    public static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.625 is 26.25 and gives 26 px.
     */
    public static int dpToPx(double dp) {
        return (int) (dp * metrics().density);
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * Width in dp, truncated, e.g. 1080 px at density 2.75 gives 392.
     */
    public static int getScreenWidthDp() {
        return (int) pxToDp(getScreenWidth());
    }

    public static int getScreenHeightDp() {
        return (int) pxToDp(getScreenHeight());
    }

    public static Pair<Integer, Integer> getScreenSize() {
        return new Pair<>(getScreenWidth(), getScreenHeight());
    }

    // Largest content size in dp, leaving the given dp margin on each side
    public static float getMaxWidth(Context context, int margin) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.75 with margin 16 gives about 392.7 - 32 = 360.7 dp.
        return dm.widthPixels / dm.density - 2 * margin;
    }

    public static float getMaxHeight(Context context, int margin) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels / dm.density - 2 * margin;
    }

    // FrameLayout params keeping the size and margins the builder gave the view
    public static FrameLayout.LayoutParams frameParams(View view, int gravity) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view whose params carry margins keeps its size and margins through the copy
        // constructor; any other params, or none, become WRAP_CONTENT both ways.
        FrameLayout.LayoutParams params = lp instanceof ViewGroup.MarginLayoutParams
                ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp)
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        return params;
    }

    /**
     * Screen-coordinate rectangle at the view's current laid-out size; a view that has not been
     * laid out yet gives an empty rectangle at its location.
     */
    public static RectF getViewBounds(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    // Margins are in dp, ordered top, right, bottom, left
    public static boolean isWithinMargins(Activity activity, RectF anchorRect, float[] margins) {
        // Missing inputs count as inside the margins.
        if (margins == null || anchorRect == null || activity == null) {
            return true;
        }
        View root = activity.getWindow().getDecorView();
        // Falls back to the display size while the decor view has not been laid out.
        int width = root.getWidth() > 0 ? root.getWidth() : getScreenWidth();
        int height = root.getHeight() > 0 ? root.getHeight() : getScreenHeight();
        // For example, margins {16, 0, 0, 0} at density 3 require the anchor top to be at least 48
        // px from the window top. An edge exactly on a limit passes.
        return anchorRect.top >= dpToPx(margins[0])
                && anchorRect.right <= width - dpToPx(margins[1])
                && anchorRect.bottom <= height - dpToPx(margins[2])
                && anchorRect.left >= dpToPx(margins[3]);
    }

    public static ImageView createIconView(Context ctx, String imageUrl, int sizePx, int gravity, int top, int right, int bottom, int left) {
        // No URL means no icon, so callers must handle null before adding the result to a layout.
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        ImageView icon = new ImageView(ctx);
        // A square icon of sizePx with the given gravity. The margins arrive as top, right,
        // bottom, left and are reordered for setMargins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx, gravity);
        params.setMargins(left, top, right, bottom);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadImage(imageUrl, ctx, icon);
        return icon;
    }

    public static void updateIconLayout(ImageView icon, int sizePx, int top, int right, int bottom, int left) {
        if (icon == null) {
            return;
        }
        // Relies on the icon already having FrameLayout params, as createIconView gives it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;
        params.setMargins(left, top, right, bottom);
        icon.setLayoutParams(params);
    }

    /**
     * Builds a path in an app-private subdirectory, named by the URL's hashCode in hex, and
     * creates the directory when it is missing. It returns null when an input is missing or the
     * directory cannot be created, and the file itself is not created here.
     */
    public static String fileInDir(Context context, String dirName, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return null;
        }
        File dir = new File(context.getFilesDir(), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, Integer.toHexString(url.hashCode())).getAbsolutePath();
    }

    public static String getVideoFilePath(Context context, String url) {
        return fileInDir(context, "storyVideos", url);
    }

    public static String getAudioFilePath(Context context, String url) {
        return fileInDir(context, "stepAudios", url);
    }

    public static void loadImage(String url, Context ctx, ImageView target) {
        if (url == null || url.isEmpty() || target == null) {
            return;
        }
        try {
            // The application context ties the request to the app rather than to an activity
            // lifecycle; an exception thrown while starting the request is only logged.
            Glide.with(ctx.getApplicationContext()).load(url).into(target);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void prefetchImageResource(String url, Context ctx, ImageLoadCallback callback) {
        if (url == null || url.isEmpty()) {
            if (callback != null) {
                callback.onImageFailed();
            }
            return;
        }
        // Downloads into Glide's cache with no view target, so a later loadImage of the same URL
        // can be served from the cache. Both listener methods return false, leaving Glide's normal
        // handling in place.
        Glide.with(ctx.getApplicationContext()).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (callback != null) {
                    callback.onImageFailed();
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (callback != null) {
                    callback.onImageReady();
                }
                return false;
            }
        }).preload();
    }

    /**
     * Expects an enum constant name such as FIT_XY; null, unknown or differently cased names fall
     * back to CENTER_CROP.
     */
    public static ImageView.ScaleType getScaleType(StyleSettings styles) {
        try {
            return ImageView.ScaleType.valueOf(styles.bgImageFit);
        } catch (Exception e) {
            return ImageView.ScaleType.CENTER_CROP;
        }
    }

    public static void loadBackground(Context ctx, FrameLayout target, String mediaUrl, ImageView.ScaleType scaleType,
                                      String mediaType, Float widthDp, Float heightDp) {
        // Positive dp sizes become pixel sizes; null or non-positive sizes make the view fill the
        // target.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                widthDp != null && widthDp > 0 ? dpToPx(widthDp) : FrameLayout.LayoutParams.MATCH_PARENT,
                heightDp != null && heightDp > 0 ? dpToPx(heightDp) : FrameLayout.LayoutParams.MATCH_PARENT);
        // Only the exact string LOTTIE selects an animation; any other type, null included, is
        // loaded as an image.
        if ("LOTTIE".equals(mediaType)) {
            LottieAnimationView lottieView = new LottieAnimationView(ctx);
            lottieView.setLayoutParams(params);
            lottieView.setScaleType(scaleType);
            // A composition LottieLoader already holds is set directly; otherwise
            // LottieLoader.load is asked to load it into the view.
            LottieComposition composition = LottieLoader.getInstance().getComposition(mediaUrl);
            if (composition != null) {
                lottieView.setComposition(composition);
            } else {
                LottieLoader.load(ctx, lottieView, mediaUrl);
            }
            // The animation loops forever once a composition is present.
            lottieView.setRepeatCount(LottieDrawable.INFINITE);
            lottieView.playAnimation();
            target.addView(lottieView);
        } else {
            ImageView imageView = new ImageView(ctx);
            imageView.setLayoutParams(params);
            imageView.setScaleType(scaleType);
            loadImage(mediaUrl, ctx, imageView);
            target.addView(imageView);
        }
    }

    /**
     * Keys come back in order of appearance with duplicates kept, e.g. "Hi {{name}}, {{name}}"
     * gives [name, name]; null text gives an empty list.
     */
    public static List<String> extractLiquidTags(String text) {
        List<String> tags = new ArrayList<>();
        if (text == null) {
            return tags;
        }
        Matcher matcher = LIQUID_TAG.matcher(text);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    // Returns null when a tag has no value, so the text is not rendered
    public static String replaceLiquidTags(String text, Map<String, String> values) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LIQUID_TAG.matcher(text);
        StringBuffer result = new StringBuffer();
        // Each tag is swapped for its value in turn, e.g. "Hi {{ name }}!" with name mapped to
        // "friend" gives "Hi friend!".
        while (matcher.find()) {
            String value = values != null ? values.get(matcher.group(1)) : null;
            if (value == null) {
                return null;
            }
            // quoteReplacement keeps $ signs and backslashes in values literal instead of letting
            // them be read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Text without tags comes back unchanged, so a null values map matters only when a tag is
        // present.
        matcher.appendTail(result);
        return result.toString();
    }
}

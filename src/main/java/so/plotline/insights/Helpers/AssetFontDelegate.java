/*
 * Supplies Lottie with typefaces for text layers by loading font files from the app's assets.
 * fetchFont builds a cache key from the three font strings. On a miss, findTypeface tries
 * candidate names in order, each under two folders and two extensions, and falls back to the
 * platform default typeface. Every result is cached per instance, the default fallback included,
 * so a failed lookup is not retried.
 */
package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

import java.util.HashMap;
import java.util.Map;

// Resolves Lottie text-layer fonts from the app's assets
public class AssetFontDelegate extends FontAssetDelegate {
    private static final String[] FOLDERS = {"fonts/", ""};
    private static final String[] EXTENSIONS = {".ttf", ".otf"};

    private final AssetManager assets;
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public AssetFontDelegate(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public Typeface fetchFont(String fontFamily, String fontStyle, String fontName) {
        String key = fontFamily + "-" + fontStyle + "-" + fontName;
        Typeface typeface = typefaces.get(key);
        if (typeface == null) {
            // Candidates in priority order: with name "Title", family "Roboto" and style "Bold",
            // the paths tried are Title, then Roboto-Bold, then Roboto.
            typeface = findTypeface(fontName, fontFamily + "-" + fontStyle, fontFamily);
            typefaces.put(key, typeface);
        }
        return typeface;
    }

    private Typeface findTypeface(String... names) {
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            for (String folder : FOLDERS) {
                for (String extension : EXTENSIONS) {
                    try {
                        // The first path that loads wins, and createFromAsset throwing moves on to
                        // the next. For name N the order is fonts/N.ttf, fonts/N.otf, N.ttf,
                        // N.otf.
                        return Typeface.createFromAsset(assets, folder + name + extension);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // names ends with fontFamily, so the log names the family even when it was null or empty.
        DebugHelper.log("No asset font found for " + names[names.length - 1]);
        return Typeface.DEFAULT;
    }
}

/*
 * Downloads an HLS master playlist over HTTP and lists the resolutions of its variant streams.
 * fetchVariants reads the response line by line, keeps only stream-info tags that carry a
 * RESOLUTION attribute, then sorts by pixel area. The connection is disconnected whether reading
 * finishes or throws. Network failures reach the caller as IOException.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsParser {
    /**
     * Captures width and height, so "RESOLUTION=1920x1080" yields 1920 and 1080.
     */
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public static class Variant {
        public int width;
        public int height;

        public Variant(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    // Variants of a master playlist, largest first
    public static List<Variant> fetchVariants(String url) throws IOException {
        List<Variant> variants = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Stream-info lines without a resolution are skipped rather than added with zero
                // size.
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue;
                Matcher matcher = RESOLUTION.matcher(line);
                if (matcher.find()) {
                    variants.add(new Variant(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
                }
            }
        } finally {
            connection.disconnect();
        }
        // Comparing b before a gives descending area: 1280x720 (921600 px) sorts ahead of 640x360
        // (230400 px).
        Collections.sort(variants, (a, b) -> Integer.compare(b.width * b.height, a.width * a.height));
        return variants;
    }
}

/*
 * Builds an insertion-ordered string map from alternating key and value arguments.
 */
package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {

    public static Map<String, String> of(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // A trailing key with no value is dropped: of("a","1","b") gives {a=1}. A repeated key
        // keeps its first position with the last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}

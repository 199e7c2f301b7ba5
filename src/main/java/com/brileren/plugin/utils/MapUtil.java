package com.brileren.plugin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds placeholder maps for messages.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * An ordered map of the given key, value pairs: of("player", name, "count", "2").
     */
    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

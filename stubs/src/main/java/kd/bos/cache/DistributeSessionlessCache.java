package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's cache shared by all nodes and not bound to a session: text values
 * by key within a region, in memory; the timeout is not enforced.
 */
public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}

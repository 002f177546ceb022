/*
 * Keeps one Cache per name in a static registry. getCache is synchronized over the plain HashMap,
 * while each cache keeps its entries in a ConcurrentHashMap, so get, put and remove take no lock.
 */
package com.syrera.util.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory caches, one for each name, safe across threads.
 */
public class Cache {
    private static final Map<String, Cache> CACHES = new HashMap<>();
    /**
     * A ConcurrentHashMap rejects null keys and values with a NullPointerException.
     */
    private final Map<Object, Object> entries = new ConcurrentHashMap<>();

    public static synchronized Cache getCache(String name) {
        return CACHES.computeIfAbsent(name, key -> new Cache());
    }

    public Object get(Object key) {
        return entries.get(key);
    }

    public void put(Object key, Object value) {
        entries.put(key, value);
    }

    public void remove(Object key) {
        entries.remove(key);
    }
}

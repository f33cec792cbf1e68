/*
 * Hands out integer ids. nextId counts up from 0. idForClass gives each class name an id, caches
 * it in a map, and returns the cached value on repeat calls.
 */
package cn.m4399.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allocate a new own-id, thread safely
 */
public class IdGenerator {
    private static final Map<String, Integer> classIds = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        synchronized (counter) {
            return counter.getAndAdd(1);
        }
    }

    public static int idForClass(Class<?> clazz) {
        String name = clazz.getName();
        synchronized (classIds) {
            Integer id = classIds.get(name);
            if (null != id) return id;

            // Names containing "PublicEvent" get 0. Other names get (current map size + 1) * 100 +
            // 1000, so with an empty map the first name gets 1100 and the next 1200. PublicEvent
            // entries count toward the size too.
            id = name.contains("PublicEvent") ? 0 : (classIds.size() + 1) * 100 + 1000;
            classIds.put(name, id);
            return id;
        }
    }
}

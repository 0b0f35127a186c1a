package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Realtime Database (not served here, and its server can't be had): one
 * in-memory tree of nodes for the process. A node is a TreeMap of its children by key; a leaf
 * holds what was written (String, Boolean, number or List). Writing null, an empty map or an
 * empty list removes the node. Every answer comes later on the main looper.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long lastPushTime;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Keys of the current time in milliseconds, zero-padded, so they sort in creation order; two
     * pushes in the same millisecond get consecutive values.
     */
    synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return String.format("-%015d", lastPushTime);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Writes each value at its path, then answers every listener whose node lies on one of them.
     */
    void write(Map<List<String>, Object> values) {
        synchronized (this) {
            for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
                put(root, entry.getKey(), 0, store(entry.getValue()));
            }
        }
        for (Watch watch : new ArrayList<>(watches)) {
            for (List<String> path : values.keySet()) {
                if (startsWith(path, watch.query.path) || startsWith(watch.query.path, path)) {
                    watch.query.answer(watch.listener);
                    break;
                }
            }
        }
    }

    void watch(Query query, ValueEventListener listener) {
        watches.add(new Watch(query, listener));
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int depth, Object value) {
        String key = path.get(depth);
        if (depth == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, depth + 1, value);
        if (((Map<?, ?>) child).isEmpty()) {
            node.remove(key);
        }
    }

    /**
     * A copy of the value as the tree keeps it: maps become nodes, and empty ones become null.
     */
    private static Object store(Object value) {
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = store(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty() ? null : new ArrayList<>((Collection<?>) value);
        }
        return value;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private static class Watch {
        final Query query;
        final ValueEventListener listener;

        Watch(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}

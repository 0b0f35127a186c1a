package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's Query (see FirebaseDatabase): the children of a node, ordered by key
 * (the default) or by value, from startAt (inclusive) on, cut to the first limitToFirst.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final boolean byValue;
    private final String start;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, boolean byValue, String start, int limit) {
        this.database = database;
        this.path = path;
        this.byValue = byValue;
        this.start = start;
        this.limit = limit;
    }

    /**
     * Firebase rejects a second orderBy call on one query, but this stub just replaces the order.
     */
    public Query orderByKey() {
        return new Query(database, path, false, start, limit);
    }

    public Query orderByValue() {
        return new Query(database, path, true, start, limit);
    }

    public Query startAt(String value) {
        return new Query(database, path, byValue, value, limit);
    }

    /**
     * Firebase throws IllegalArgumentException for a limit below 1; here any value replaces the
     * last one, and 0 means no limit.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, byValue, start, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        answer(listener);
    }

    /**
     * Answers now, and again after every later write under or above this node.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(this, listener);
        answer(listener);
        return listener;
    }

    void answer(ValueEventListener listener) {
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot());
            }
        });
    }

    private DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = database.read(path);
        if (!(value instanceof Map)) {
            return new DataSnapshot(key, value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        // Keys compare as plain strings, so "10" sorts before "9", whereas Firebase puts
        // integer-like keys first, in numeric order.
        children.sort((a, b) -> {
            int order = byValue ? compareValues(a.getValue(), b.getValue()) : 0;
            return order != 0 ? order : a.getKey().compareTo(b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            boolean started = start == null
                    || (byValue ? compareValues(child.getValue(), start) : child.getKey().compareTo(start)) >= 0;
            if (started && (limit == 0 || result.size() < limit)) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return new DataSnapshot(key, result);
    }

    /**
     * Firebase's value order: null, then booleans, numbers, strings, and nodes last.
     */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}

// Part of the Cloud Firestore stand-in (no counterpart in the real client): how the in-memory
// database copies, reads, writes and orders field values.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Field value rules of the in-memory Firestore: deep copies in Firestore's own types, dotted
 * field paths, deep merge, and Firestore's value order.
 */
final class Values {

    /** What a field path that leads nowhere reads as; unlike null, which is a stored value. */
    static final Object MISSING = new Object();

    private Values() {
    }

    /**
     * A deep copy of a value as Firestore stores it: whole numbers become Long, fractions Double.
     * An increment is resolved against the value it replaces.
     */
    @SuppressWarnings("unchecked")
    static Object copy(Object value, Object previous) {
        if (value instanceof FieldValue) return ((FieldValue) value).applyTo(previous);
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> before = previous instanceof Map ? (Map<String, Object>) previous : null;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue(), before == null ? null : before.get(e.getKey())));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copy(item, null));
            return out;
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof GeoPoint || value instanceof Timestamp) {
            return value;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, ?> data) {
        return (Map<String, Object>) copy(data, null);
    }

    /** The value at a dotted path such as "location.lat", or MISSING. */
    static Object lookup(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) return MISSING;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Writes a value at a dotted path, creating (or replacing non-map) parents on the way. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        current.put(last, copy(value, current.get(last)));
    }

    /** Deep merge, as set(data, SetOptions.merge()) does: nested maps merge key by key. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (e.getValue() instanceof Map && old instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), copy(e.getValue(), old));
            }
        }
    }

    /** Firestore's type order: null, booleans, numbers, timestamps, strings, geo points, arrays, maps. */
    static int typeRank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof GeoPoint) return 5;
        if (value instanceof List) return 6;
        return 7;
    }

    /**
     * Orders two values as Firestore does: by type, then by value. Numbers compare as numbers,
     * whether Long or Double, so 0 means equal for filters too.
     */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int byType = Integer.compare(typeRank(a), typeRank(b));
        if (byType != 0 || a == null) return byType;
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                int c = compare(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        if (a instanceof Map) {
            Iterator<Map.Entry<String, Object>> x = new TreeMap<>((Map<String, Object>) a).entrySet().iterator();
            Iterator<Map.Entry<String, Object>> y = new TreeMap<>((Map<String, Object>) b).entrySet().iterator();
            while (x.hasNext() && y.hasNext()) {
                Map.Entry<String, Object> p = x.next();
                Map.Entry<String, Object> q = y.next();
                int c = p.getKey().compareTo(q.getKey());
                if (c == 0) c = compare(p.getValue(), q.getValue());
                if (c != 0) return c;
            }
            return Boolean.compare(x.hasNext(), y.hasNext());
        }
        // Boolean, Timestamp, String and GeoPoint are Comparable with their own kind.
        return ((Comparable<Object>) a).compareTo(b);
    }
}

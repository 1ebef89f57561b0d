// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Read-only view of a map of plain values (nested Map and List). */
public class Dictionary {
    final Map<String, Object> data;

    Dictionary(Map<String, Object> data) {
        this.data = data;
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    public Array getArray(String key) {
        Object v = data.get(key);
        return v instanceof List ? new Array((List<Object>) v) : null;
    }

    /** Deep copy: nested maps as Map, lists as ArrayList. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        return (Map<String, Object>) copy(data);
    }

    /** Maps are seen as Dictionary and lists as Array. */
    @SuppressWarnings("unchecked")
    static Object wrap(Object v) {
        if (v instanceof Map) return new Dictionary((Map<String, Object>) v);
        if (v instanceof List) return new Array((List<Object>) v);
        return v;
    }

    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(copy(x));
            return l;
        }
        return v;
    }
}

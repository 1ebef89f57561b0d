// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.Map;

/** One query row: column name to value. */
public class Result {
    private final Map<String, Object> row;

    Result(Map<String, Object> row) {
        this.row = row;
    }

    public String getString(String key) {
        Object v = row.get(key);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String key) {
        Object v = row.get(key);
        return v instanceof Map ? new Dictionary((Map<String, Object>) v) : null;
    }
}

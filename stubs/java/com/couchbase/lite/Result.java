// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.Map;

/** One query row: column name to value. */
public class Result extends Dictionary {

    Result(Map<String, Object> row) {
        super(row);
    }

    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String key) {
        Object v = data.get(key);
        return v instanceof Map ? new Dictionary((Map<String, Object>) v) : null;
    }
}

// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MutableDocument extends Document {
    public MutableDocument() {
        this(null, null);
    }

    /** A null id gets a random UUID; the data is deep-copied. */
    @SuppressWarnings("unchecked")
    public MutableDocument(String id, Map<String, Object> data) {
        super(id != null ? id : UUID.randomUUID().toString(),
                data != null ? (Map<String, Object>) Dictionary.copy(data) : new LinkedHashMap<>());
    }

    public MutableDocument setString(String key, String value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setInt(String key, int value) {
        data.put(key, value);
        return this;
    }

    public MutableDocument setBoolean(String key, boolean value) {
        data.put(key, value);
        return this;
    }
}

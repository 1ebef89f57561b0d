// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.Map;

public class Document extends Dictionary {
    private final String id;

    Document(String id, Map<String, Object> data) {
        super(data);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public MutableDocument toMutable() {
        return new MutableDocument(id, data);
    }
}

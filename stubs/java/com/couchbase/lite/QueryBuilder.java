// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static Query select(SelectResult... results) {
        return new Query(results);
    }
}

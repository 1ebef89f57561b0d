// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

public class ResultSet implements Iterable<Result> {
    private final List<Result> results;

    ResultSet(List<Result> results) {
        this.results = results;
    }

    @Override
    public Iterator<Result> iterator() {
        return results.iterator();
    }
}

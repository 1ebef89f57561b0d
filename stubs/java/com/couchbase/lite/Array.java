// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.Iterator;
import java.util.List;

/** Read-only list; iterating yields Dictionary for map elements and plain values otherwise. */
public class Array implements Iterable<Object> {
    private final List<Object> items;

    Array(List<Object> items) {
        this.items = items;
    }

    @Override
    public Iterator<Object> iterator() {
        return items.stream().map(Dictionary::wrap).iterator();
    }
}

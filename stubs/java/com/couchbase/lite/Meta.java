// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public final class Meta {
    /** The document id; appears in result rows under "id". */
    public static final Expression id = new Expression("id", Document::getId);

    private Meta() {
    }
}

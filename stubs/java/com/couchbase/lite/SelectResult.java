// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public class SelectResult {
    final Expression expression; // null means all(): the whole document under the database name

    private SelectResult(Expression expression) {
        this.expression = expression;
    }

    public static SelectResult expression(Expression expression) {
        return new SelectResult(expression);
    }

    public static SelectResult all() {
        return new SelectResult(null);
    }
}

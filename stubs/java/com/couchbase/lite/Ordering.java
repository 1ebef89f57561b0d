// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public class Ordering {
    private final Expression expression;
    private final boolean ascending;

    private Ordering(Expression expression, boolean ascending) {
        this.expression = expression;
        this.ascending = ascending;
    }

    public static Ordering expression(Expression expression) {
        return new Ordering(expression, true);
    }

    public Ordering descending() {
        return new Ordering(expression, false);
    }

    /** Missing values first, then booleans, numbers, strings; same kinds by Expression.compare. */
    int compare(Document a, Document b) {
        Object x = expression.eval(a);
        Object y = expression.eval(b);
        int c = Integer.compare(rank(x), rank(y));
        if (c == 0) {
            Integer v = Expression.compare(x, y);
            c = v == null ? 0 : v;
        }
        return ascending ? c : -c;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}

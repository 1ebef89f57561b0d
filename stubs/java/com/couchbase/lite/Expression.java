// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.math.BigDecimal;
import java.util.function.IntPredicate;

/** An expression evaluated against one document (the document is null for limit values). */
public class Expression {
    interface Eval {
        Object apply(Document doc);
    }

    final String key; // column name in a result row, or null
    private final Eval eval;

    Expression(String key, Eval eval) {
        this.key = key;
        this.eval = eval;
    }

    Object eval(Document doc) {
        return eval.apply(doc);
    }

    public static Expression property(String name) {
        return new Expression(name, d -> d.data.get(name));
    }

    public static Expression intValue(int value) {
        return new Expression(null, d -> value);
    }

    public static Expression booleanValue(boolean value) {
        return new Expression(null, d -> value);
    }

    public static Expression string(String value) {
        return new Expression(null, d -> value);
    }

    public Expression equalTo(Expression other) {
        return comparison(other, c -> c == 0);
    }

    public Expression lessThan(Expression other) {
        return comparison(other, c -> c < 0);
    }

    public Expression lessThanOrEqualTo(Expression other) {
        return comparison(other, c -> c <= 0);
    }

    public Expression and(Expression other) {
        return new Expression(null, d -> Boolean.TRUE.equals(eval(d)) && Boolean.TRUE.equals(other.eval(d)));
    }

    private Expression comparison(Expression other, IntPredicate test) {
        return new Expression(null, d -> {
            Integer c = compare(eval(d), other.eval(d));
            return c != null && test.test(c);
        });
    }

    /** Numbers numerically, strings lexically, booleans false before true; otherwise null (no match). */
    static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return null;
    }
}

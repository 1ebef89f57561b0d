// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The whole select/from/where/orderBy/limit chain; each step returns this query. */
public class Query {
    private final SelectResult[] selects;
    private Database database;
    private Expression where;
    private Ordering[] orderings = {};
    private Expression limit;

    Query(SelectResult[] selects) {
        this.selects = selects;
    }

    /**
     * In Couchbase Lite, from, where, orderBy and limit each return their own type, which fixes
     * that order. Here they may come in any order or be repeated, and the last call wins.
     */
    public Query from(DataSource source) {
        database = source.database;
        return this;
    }

    public Query where(Expression expression) {
        where = expression;
        return this;
    }

    public Query orderBy(Ordering... orderings) {
        this.orderings = orderings;
        return this;
    }

    public Query limit(Expression count) {
        limit = count;
        return this;
    }

    public ResultSet execute() throws CouchbaseLiteException {
        List<Document> docs = new ArrayList<>();
        for (Document d : database.allDocuments()) { // already in id order
            if (where == null || Boolean.TRUE.equals(where.eval(d))) docs.add(d);
        }
        Comparator<Document> order = (a, b) -> 0;
        for (Ordering o : orderings) order = order.thenComparing(o::compare);
        docs.sort(order); // stable, so ties keep id order
        if (limit != null) {
            int n = Math.max(0, ((Number) limit.eval(null)).intValue());
            if (docs.size() > n) docs = docs.subList(0, n);
        }
        List<Result> rows = new ArrayList<>();
        for (Document d : docs) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < selects.length; i++) {
                Expression e = selects[i].expression;
                if (e == null) {
                    row.put(database.getName(), d.data);
                } else {
                    row.put(e.key != null ? e.key : "$" + (i + 1), e.eval(d));
                }
            }
            rows.add(new Result(row));
        }
        return new ResultSet(rows);
    }
}

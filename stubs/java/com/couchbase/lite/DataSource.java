// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public class DataSource {
    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}

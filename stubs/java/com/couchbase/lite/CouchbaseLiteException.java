// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for Couchbase Lite, written for this project (not the real library).
package com.couchbase.lite;

import android.content.Context;

import java.io.File;

public class DatabaseConfiguration {
    final File directory;

    public DatabaseConfiguration(Context context) {
        directory = context.getFilesDir();
    }
}

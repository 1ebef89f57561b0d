// Stand-in for Couchbase Lite, written for this project (not the real library).
// Each database is a folder "<name>.cbl" in the configured directory, one JSON file per document.
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database {
    private static final String EXT = ".json";
    private final String name;
    private final File dir;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        this.name = name;
        this.dir = new File(config.directory, name + ".cbl");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CouchbaseLiteException("Cannot create database " + name + " at " + dir, null);
        }
    }

    public String getName() {
        return name;
    }

    public synchronized long getCount() {
        return ids().size();
    }

    public synchronized Document getDocument(String id) {
        File f = file(id);
        if (!f.isFile()) return null;
        try {
            return read(f, id);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read document " + id, e);
        }
    }

    public synchronized void save(MutableDocument doc) throws CouchbaseLiteException {
        try {
            String json = toJson(doc.data).toString();
            Files.write(file(doc.getId()).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new CouchbaseLiteException("Cannot save document " + doc.getId(), e);
        }
    }

    public synchronized void delete(Document doc) throws CouchbaseLiteException {
        File f = file(doc.getId());
        // The file is simply removed. Couchbase Lite instead keeps a deleted revision (a
        // tombstone) so that the deletion can replicate, and drops it completely only on purge.
        if (f.exists() && !f.delete()) {
            throw new CouchbaseLiteException("Cannot delete document " + doc.getId(), null);
        }
    }

    /** Removes the whole store from disk. */
    public synchronized void delete() throws CouchbaseLiteException {
        // Couchbase Lite's delete() also closes the database, and later calls on it then throw.
        // Here nothing is closed: afterwards getCount gives 0, getDocument gives null, and save
        // fails because the folder is gone.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        if (dir.exists() && !dir.delete()) {
            throw new CouchbaseLiteException("Cannot delete database " + name, null);
        }
    }

    /** All documents in id order, for Query. */
    synchronized List<Document> allDocuments() throws CouchbaseLiteException {
        List<Document> docs = new ArrayList<>();
        for (String id : ids()) {
            try {
                docs.add(read(file(id), id));
            } catch (IOException | JSONException e) {
                throw new CouchbaseLiteException("Cannot read document " + id, e);
            }
        }
        return docs;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                if (n.endsWith(EXT)) {
                    ids.add(URLDecoder.decode(n.substring(0, n.length() - EXT.length()), StandardCharsets.UTF_8));
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private File file(String id) {
        return new File(dir, URLEncoder.encode(id, StandardCharsets.UTF_8) + EXT);
    }

    @SuppressWarnings("unchecked")
    private static Document read(File f, String id) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        return new Document(id, (Map<String, Object>) fromJson(new JSONObject(text)));
    }

    private static Object toJson(Object v) throws JSONException {
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) v) a.put(toJson(x));
            return a;
        }
        return v;
    }

    // org.json reads whole numbers that fit as Integer, so ints stay ints; booleans stay Boolean.
    private static Object fromJson(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.get(i)));
            return l;
        }
        return v;
    }
}

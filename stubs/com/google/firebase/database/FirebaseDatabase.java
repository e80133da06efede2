/*
 * Stand-in for the Firebase Realtime Database SDK, which is not served here: one working in-memory tree
 * for the whole app, started from the JSON file that the system property firebase.database.file names.
 * Only the members that the app calls.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();
    private long lastPushId;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }
    private FirebaseDatabase() {
        try {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("firebase.database.file"))), StandardCharsets.UTF_8);
            root.putAll((Map<String, Object>) copy(new JSONObject(json)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the database file", e);
        }
    }
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void set(String path, Object value) {
        String[] parts = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(node.get(parts[i]) instanceof Map))
                node.put(parts[i], new TreeMap<String, Object>());
            node = (Map<String, Object>) node.get(parts[i]);
        }
        // Setting the root path stores the value under an empty key here, where Firebase would
        // replace the whole tree.
        if (value == null)
            node.remove(parts[parts.length - 1]);
        else
            node.put(parts[parts.length - 1], copy(value));
        // Each listener on this path, above it or below it, gets a new snapshot even if its data
        // did not change, whereas Firebase skips unchanged data.
        for (Map.Entry<String, ValueEventListener> entry : listeners)
            if (within(path, entry.getKey()) || within(entry.getKey(), path))
                deliver(entry.getKey(), entry.getValue());
    }
    synchronized void listen(String path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(path, listener));
        deliver(path, listener);
    }
    synchronized String pushKey() {
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis());
        // Keys here are a dash and a growing number, not Firebase's 20-character push IDs.
        return "-" + lastPushId;
    }
    //Like the real SDK, listeners are called on the main thread, never inside the caller
    private void deliver(String path, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(DatabaseReference.lastPart(path), copy(find(root, path)));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
    private static boolean within(String path, String ancestor) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    static Object find(Object node, String path) {
        for (String part : path.split("/"))
            if (!part.isEmpty())
                node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        return node;
    }
    //A deep copy in the stored form: objects as sorted maps, whole numbers as Long, decimals as Double
    static Object copy(Object value) {
        if (value instanceof Map || value instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            if (value instanceof JSONObject)
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, copy(((JSONObject) value).opt(key)));
                }
            else
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    if (entry.getValue() != null)
                        map.put(entry.getKey().toString(), copy(entry.getValue()));
            return map;
        }
        if (value instanceof Integer)
            return ((Integer) value).longValue();
        return value == JSONObject.NULL ? null : value;
    }
    //What getValue() gives: objects as HashMap
    static Object plain(Object value) {
        // Nodes keyed 0, 1, 2 and so on stay maps here, where Firebase would return a List.
        if (!(value instanceof Map))
            return value;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
            map.put(entry.getKey(), plain(entry.getValue()));
        return map;
    }
}

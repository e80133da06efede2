/* Stand-in for Firebase's DataSnapshot: a copy of one node of the in-memory tree, taken when it was delivered. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }
    public String getKey() {
        return key;
    }
    public DataSnapshot child(String path) {
        return new DataSnapshot(DatabaseReference.lastPart(path), FirebaseDatabase.find(value, path));
    }
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        return children;
    }
    public Object getValue() {
        return FirebaseDatabase.plain(value);
    }
    public <T> T getValue(Class<T> valueType) {
        // Only casts, and a mismatch throws ClassCastException, unlike Firebase, which converts
        // the node into the requested class.
        return valueType.cast(getValue());
    }
}

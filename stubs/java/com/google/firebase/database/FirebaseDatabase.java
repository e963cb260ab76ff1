// Stand-in for Firebase Realtime Database (a Google service that can't be had here): one
// in-memory tree for the whole process. Nodes are sorted maps, leaves are String, Number or
// Boolean. Writes apply at once; single-value listeners get a snapshot later on the main looper.
// A run or test seeds and clears it through the same API: getReference().child("a/b").setValue(x),
// and getReference().setValue(null) empties it.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // null (empty), a leaf, or a TreeMap<String, Object> of children.
    private Object data;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** A copy of the value at the path, or null when there is none. */
    Object read(List<String> path) {
        Object node = data;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Puts the value at the path; null removes it, and parents left empty go too. */
    void write(List<String> path, Object value) {
        data = with(data, path, 0, copy(value));
    }

    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> children = node instanceof TreeMap
                ? (TreeMap<String, Object>) node : new TreeMap<>();
        String key = path.get(depth);
        Object child = with(children.get(key), path, depth + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    /** A deep copy in tree form: maps become sorted nodes, and empty nodes become null. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        throw new DatabaseException("Failed to store a value of type " + value.getClass().getName());
    }
}

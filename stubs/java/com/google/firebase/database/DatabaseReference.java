// Stand-in for Firebase Realtime Database's DatabaseReference (a Google service that can't be
// had here): a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    // Push keys use 64 characters in ASCII order, so keys sort as they were made.
    private static final String KEY_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCounter = new SecureRandom().nextLong() >>> 8;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The child at a key or a "a/b" path below this one. */
    public DatabaseReference child(String childPath) {
        List<String> childKeys = new ArrayList<>(path);
        for (String key : childPath.split("/")) {
            if (!key.isEmpty()) {
                childKeys.add(key);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(childKeys));
    }

    /** A new child with a unique key: "-", 8 characters of time, 12 of a rising counter. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        String key;
        synchronized (DatabaseReference.class) {
            // A clock that went back still gets keys after the last one.
            lastPushTime = Math.max(now, lastPushTime);
            key = "-" + encode(lastPushTime, 8) + encode(++pushCounter, 12);
        }
        return child(key);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes at once: a String, Number, Boolean or Map; null removes the node. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** Calls the listener later on the main looper with the data as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onDataChange(new DataSnapshot(this, database.read(path))));
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = KEY_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }
}

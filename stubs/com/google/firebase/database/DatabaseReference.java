// Stand-in for Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {
    private static long lastPushTime;
    private static int pushCount;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key: 20 characters that sort in the order they were made. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCount = now == lastPushTime ? pushCount + 1 : 0;
            lastPushTime = now;
            return child(String.format("%013d%07d", now, pushCount));
        }
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }
}

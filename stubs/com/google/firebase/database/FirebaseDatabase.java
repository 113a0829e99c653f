// Stand-in for Firebase Realtime Database (a server that can't be had here): one tree held in
// memory for the process, with listeners that hear each change, posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    final TreeMap<String, Object> root = new TreeMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Drops the whole tree and every listener, as a fresh process would have it. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        // Writing at the root keeps only a map: a plain value leaves the tree empty, whereas
        // Firebase stores a plain value at the root.
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
        } else {
            Map<String, Object> parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                Object child = parent.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    parent.put(key, child);
                }
                parent = (Map<String, Object>) child;
            }
            parent.put(path.get(path.size() - 1), value);
            prune(root);
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            post(registration);
        }
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        post(registration);
    }

    synchronized void unregister(Query.Registration registration) {
        registrations.remove(registration);
    }

    private void post(final Query.Registration registration) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                registration.deliver();
            }
        });
    }

    /** Turns a record, map or plain value into tree form: maps keyed in order, no nulls. */
    static Object toTree(Object value) {
        Object tree = value == null ? null : MAPPER.convertValue(value, Object.class);
        return prune(copy(tree));
    }

    @SuppressWarnings("unchecked")
    private static Object prune(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            for (String key : new ArrayList<>(map.keySet())) {
                if (prune(map.get(key)) == null) {
                    map.remove(key);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return node;
    }

    static Object copy(Object node) {
        if (node instanceof Map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copy;
        }
        return node;
    }
}

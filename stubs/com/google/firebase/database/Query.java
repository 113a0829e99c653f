// Stand-in for Firebase Realtime Database: a filtered, ordered view of a path of the tree.
// Values compare as strings; equalTo works on keys, startAt and endAt on the ordering child.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderChild;
    private final String equal;
    private final String start;
    private final String end;

    Query(FirebaseDatabase database, List<String> path, String orderChild, String equal, String start, String end) {
        this.database = database;
        this.path = path;
        this.orderChild = orderChild;
        this.equal = equal;
        this.start = start;
        this.end = end;
    }

    public Query orderByKey() {
        return new Query(database, path, null, equal, start, end);
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, equal, start, end);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderChild, value, start, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderChild, equal, value, end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderChild, equal, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    /** The listener hears the data once, as it stands, and never again. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Registration registration = new Registration(listener);
        registration.once = true;
        database.register(registration);
    }

    /** The listener hears nothing more. */
    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    /**
     * Drops the listener from every path and query of the database, not only from this query as
     * Firebase does.
     */
    private void remove(Object listener) {
        synchronized (database) {
            for (Registration registration : new ArrayList<>(database.registrations)) {
                if (registration.valueListener == listener || registration.childListener == listener) {
                    database.unregister(registration);
                }
            }
        }
    }

    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (!(value instanceof Map) || (orderChild == null && equal == null && start == null && end == null)) {
            return new DataSnapshot(key(), value);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    // Numbers sort as text here, so 10 comes before 9, and a missing value sorts
                    // as the text "null"; Firebase puts missing values first and numbers, in
                    // numeric order, before strings.
                    return String.valueOf(orderValue(a)).compareTo(String.valueOf(orderValue(b)));
                }
            });
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object order = orderValue(child);
            String compared = order instanceof String ? (String) order : null;
            // Each filter tests the key under orderByKey, or else the ordering child's value, and
            // only string values pass. So endAt drops children whose value is missing or a number,
            // which Firebase keeps because those sort before strings.
            if ((equal != null && !equal.equals(compared))
                    || (start != null && (compared == null || compared.compareTo(start) < 0))
                    || (end != null && (compared == null || compared.compareTo(end) > 0))) {
                continue;
            }
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key(), result.isEmpty() ? null : result);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderChild == null) {
            return child.getKey();
        }
        return child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderChild) : null;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A listener with what it last heard; it hears again only when that has changed. */
    class Registration {
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;
        private Object heard;
        private boolean first = true;
        boolean once;

        Registration(ValueEventListener listener) {
            valueListener = listener;
            childListener = null;
        }

        Registration(ChildEventListener listener) {
            valueListener = null;
            childListener = listener;
        }

        void deliver() {
            DataSnapshot now = snapshot();
            if (!database.registrations.contains(this) || !first && (once || (heard == null ? now.value == null : heard.equals(now.value)))) {
                return;
            }
            Object before = heard;
            first = false;
            heard = now.value;
            if (once) {
                database.unregister(this);
            }
            if (valueListener != null) {
                valueListener.onDataChange(now);
                return;
            }
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> current = now.value instanceof Map ? (Map<?, ?>) now.value : Collections.emptyMap();
            for (DataSnapshot child : now.getChildren()) {
                if (!old.containsKey(child.getKey())) {
                    // previousChildName is always null here; Firebase passes the key of the
                    // sibling before the child.
                    childListener.onChildAdded(child, null);
                } else if (!old.get(child.getKey()).equals(child.value)) {
                    childListener.onChildChanged(child, null);
                }
            }
            for (Map.Entry<?, ?> entry : old.entrySet()) {
                if (!current.containsKey(entry.getKey())) {
                    childListener.onChildRemoved(new DataSnapshot((String) entry.getKey(), entry.getValue()));
                }
            }
        }
    }
}

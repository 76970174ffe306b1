package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the account backend stand-in (see FirebaseDatabase): one path in its tree. Inner nodes
 * are maps; a null value removes the node.
 */
public class DatabaseReference {

    private final Map<String, Object> root;
    private final String path;

    DatabaseReference(Map<String, Object> root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * Reads the node directly; the Firebase client's reference has no getValue and gives data only
     * as snapshots to listeners.
     */
    public Object getValue() {
        synchronized (root) {
            Object node = root;
            for (String key : keys(path)) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(key);
            }
            return node;
        }
    }

    /**
     * Applies at once and returns nothing; the client's setValue returns a Task.
     */
    public void setValue(Object value) {
        synchronized (root) {
            put(path, value);
        }
    }

    /**
     * Writes every value at its path below this one, all in one step.
     */
    public void updateChildren(Map<String, Object> values) {
        synchronized (root) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                put(path + "/" + entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        List<String> keys = keys(path);
        Map<String, Object> node = root;
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!(node.get(key) instanceof Map)) {
                node.put(key, new HashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(key);
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }
}

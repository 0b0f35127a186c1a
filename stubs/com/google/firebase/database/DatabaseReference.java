package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a node of the in-memory tree
 * by its path.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(database, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * A new child whose key sorts after every key pushed before it.
     */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /**
     * Writes only the children named, each key being a path below this node.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(child(entry.getKey()).path, entry.getValue());
        }
        database.write(values);
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        database.post(new Runnable() {
            @Override
            public void run() {
                result.setResult(null);
            }
        });
        return result.getTask();
    }

    /**
     * Runs the handler on the current value, stores the value it returns, then calls onComplete
     * with the stored value.
     */
    public void runTransaction(Transaction.Handler handler) {
        database.post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
                Map<List<String>, Object> values = new LinkedHashMap<>();
                values.put(path, result.data.value);
                database.write(values);
                handler.onComplete(null, true, new DataSnapshot(getKey(), database.read(path)));
            }
        });
    }
}

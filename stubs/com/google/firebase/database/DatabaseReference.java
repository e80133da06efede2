/* Stand-in for Firebase's DatabaseReference: a path into the in-memory tree of FirebaseDatabase. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }
    public DatabaseReference push() {
        return child(database.pushKey());
    }
    public String getKey() {
        return lastPart(path);
    }
    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        database.set(path, value);
        // The task is complete at once here, whereas Firebase completes it only after the server
        // accepts the write.
        completion.setResult(null);
        return completion.getTask();
    }
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }
    static String lastPart(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}

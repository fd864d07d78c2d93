/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local document store: document paths (collection/document/...) to field maps. It starts empty and
 * has no way to add documents. Reads and deletes answer with real gms Tasks completed on the main looper.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    private FirebaseFirestore() {
    }

    /** getInstance. */
    public static synchronized FirebaseFirestore f() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** collection. */
    public CollectionReference a(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** A snapshot of the document at path; a missing document has no fields. */
    Task<DocumentSnapshot> get(String path) {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, Object> fields = documents.get(path);
            source.setResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
        });
        return source.getTask();
    }

    /** Removes the document at path, if any. */
    Task<Void> delete(String path) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            documents.remove(path);
            source.setResult(null);
        });
        return source.getTask();
    }
}

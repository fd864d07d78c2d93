/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class names, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A document store that holds no documents and has no way to add them: a read answers a missing
 * document, a delete completes. Both answer with real gms Tasks completed on the main looper.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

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
        return new CollectionReference(this);
    }

    /** A snapshot of a document: missing. */
    Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new DocumentSnapshot()));
        return source.getTask();
    }

    /** Deletes a document: there is none, so it completes. */
    Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }
}

/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** A document path in the store. */
public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** collection. */
    public CollectionReference f(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** get: completes on the main looper with the document's snapshot. */
    public Task<DocumentSnapshot> i() {
        return firestore.get(path);
    }

    /** Completes on the main looper once the document is gone. */
    public Task<Void> delete() {
        return firestore.delete(path);
    }
}

/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** A document of the store (which holds none). */
public class DocumentReference {

    private final FirebaseFirestore firestore;

    DocumentReference(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** collection. */
    public CollectionReference f(String collectionPath) {
        return new CollectionReference(firestore);
    }

    /** get: completes on the main looper with the missing document. */
    public Task<DocumentSnapshot> i() {
        return firestore.get();
    }

    /** Completes on the main looper (there is no document to remove). */
    public Task<Void> delete() {
        return firestore.delete();
    }
}

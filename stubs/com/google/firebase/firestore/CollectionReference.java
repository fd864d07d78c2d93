/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

/** A collection of the store (which holds none). */
public class CollectionReference {

    private final FirebaseFirestore firestore;

    CollectionReference(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /** document. */
    public DocumentReference n(String documentPath) {
        return new DocumentReference(firestore);
    }
}

/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

/** A collection path in the store. */
public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** document: the id is used as given. */
    public DocumentReference n(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }
}

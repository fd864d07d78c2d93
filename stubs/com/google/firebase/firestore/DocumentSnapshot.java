/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

/** A missing document as read: every field is null. */
public class DocumentSnapshot {

    DocumentSnapshot() {
    }

    /** getBoolean. */
    public Boolean j(String field) {
        return null;
    }

    /** getString. */
    public String q(String field) {
        return null;
    }
}

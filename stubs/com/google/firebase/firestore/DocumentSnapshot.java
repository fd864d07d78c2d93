/*
 * Stand-in for Firebase Firestore (com.google.firebase.firestore), which no registry here serves.
 * Real class name, with the obfuscated member names the app calls. Not the library.
 */
package com.google.firebase.firestore;

import java.util.Map;

/** A document's fields as read; every field of a missing document is null. */
public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** getBoolean. */
    public Boolean j(String field) {
        return (Boolean) value(field);
    }

    /** getString. */
    public String q(String field) {
        return (String) value(field);
    }

    private Object value(String field) {
        return fields == null ? null : fields.get(field);
    }
}

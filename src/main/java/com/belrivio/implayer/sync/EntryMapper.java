package com.belrivio.implayer.sync;

import android.content.Context;
import android.util.Log;

import com.google.firebase.firestore.CollectionReference;

/**
 * Removes a user's entries from the shared Firestore list.
 */
public class EntryMapper {

    private static final String TAG = "EntryMapper";

    private EntryMapper() {
    }

    /**
     * Deletes the document {@code <email>/recordings/<recordingId>} under sharedListRef. The answer
     * arrives later; a failure is only logged. The context is not needed.
     */
    public static void deleteRecording(String recordingId, CollectionReference sharedListRef, String email, Context context) {
        sharedListRef.n(email).f("recordings").n(recordingId).delete()
                .addOnFailureListener(e -> Log.w(TAG, "deleteRecording " + recordingId, e));
    }
}

package com.belrivio.implayer.listener;

import com.belrivio.implayer.model.NasShare;
import com.belrivio.implayer.model.Recording;

/**
 * Callbacks from the recording manager's adapters (RecordingAdapter, ReminderAdapter and
 * DirectoryAdapter) to RecordingActivity.
 */
public interface RecordingListener {
    /** A NAS folder row's "Test" button: write a test file into that folder. */
    void onNasShareTestRequested(NasShare nasShare);

    /** A NAS folder row's "Save" button: record into that folder from now on. */
    void onNasShareSaved(NasShare nasShare);

    /** A recording row was clicked. */
    void onRecordingPlay(Recording recording);

    /** A recording in the adapter's list was canceled, stopped or restored. */
    void onRecordingsUpdated();

    /** A reminder in the adapter's list was changed or removed. */
    void onRemindersUpdated();

    /** The adapter removed this recording, which was at index, from its list. */
    void onRecordingRemoved(Recording recording, int index);
}

package com.belrivio.implayer;

import android.widget.CompoundButton;

/**
 * The reminders panel's auto-reminder checkbox: keeps RecordingActivity's autoReminder flag and
 * the "auto_reminder" entry of its per-nickname preference file in step with the box.
 */
public class AutoReminderToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final RecordingActivity activity;

    public AutoReminderToggleListener(RecordingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.autoReminder = isChecked;
        activity.reminderPrefs.edit().putBoolean("auto_reminder", isChecked).apply();
    }
}

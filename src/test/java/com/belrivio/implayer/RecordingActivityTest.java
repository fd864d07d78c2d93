/*
 * Robolectric tests that drive the recordings screen, reached by filling the launcher form and
 * clicking its recordings button, and then check what it did. Each test seeds the JSON files or
 * shared preferences in the application's files directory before calling open(), so they exist
 * when the screen starts. It then clicks views, idles the main looper and checks the files and
 * preferences the screen wrote back, its toasts and the intents it started. writeRecordings,
 * mediaFile and openRecordings build the recording fixtures that the playback, delete and NAS
 * tests share.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Under Robolectric the looper, toasts, dialogs and started activities are shadows, so the tests
 * inspect them directly instead of waiting on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /**
     * The tests read and write the same files directory and preferences that the screen uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The nickname typed here also names the reminders file and the preferences file that later
     * tests use. Checking the target class before starting means a change in the launcher's
     * routing fails here, not in a later step.
     */
    private RecordingActivity open() {
        Intent intent = Screens.fromLauncher(R.id.recordingsButton, R.id.nicknameEdit, "bob", R.id.emailEdit, "bob@example.com");
        assertEquals(RecordingActivity.class.getName(), intent.getComponent().getClassName());
        return Screens.start(RecordingActivity.class, intent);
    }

    /** Writes recording.json with one future local recording per file, as the scheduler writes it. */
    private void writeRecordings(File... files) throws Exception {
        // Each entry i goes under the key "i" as a one-element array, with actionID "a"+i, id i
        // and names "Channel i" and "Program i".
        JSONObject root = new JSONObject();
        // Start is one hour ahead (3600_000 ms) and end 30 minutes later (1800_000 ms), so every
        // entry is a future recording.
        long start = System.currentTimeMillis() + 3600_000;
        for (int i = 0; i < files.length; i++) {
            JSONObject o = new JSONObject().put("actionID", "a" + i).put("channelName", "Channel " + i)
                    .put("programName", "Program " + i).put("startDate", start).put("endDate", start + 1800_000)
                    .put("isCanceled", false).put("isStopped", false).put("file", files[i].getAbsolutePath())
                    .put("id", i).put("logo", "").put("isNas", false).put("desc", "").put("fileName", files[i].getName());
            root.put("" + i, new JSONArray().put(o));
        }
        // Overwrites any earlier recording.json, so each call gives the complete list.
        Files.writeString(new File(context.getFilesDir(), "recording.json").toPath(), root.toString());
    }

    private File mediaFile(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // A short fixed byte content; the player test waits for ExoPlayer to reach STATE_READY on
        // this file.
        Files.write(file.toPath(), new byte[]{0x47, 0x40, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        return file;
    }

    private VerticalGridView openRecordings(RecordingActivity activity) {
        // The click must be followed by idling the looper, or the grid's rows may not be bound
        // yet.
        activity.findViewById(R.id.recordingManagerButton).performClick();
        Screens.idle();
        return activity.findViewById(R.id.scheduledRecordingManagerVerticalGridView);
    }

    @Test
    public void playsALocalRecordingInThePlayer() throws Exception {
        File media = mediaFile("news.ts");
        writeRecordings(media);
        RecordingActivity activity = open();

        VerticalGridView grid = openRecordings(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordingManagerLinearLayout).getVisibility());
        // One entry in recording.json gives exactly one row, and its cell is child 0.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();

        // getNextStartedActivity removes the intent it returns, so each started intent can be read
        // only once.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(media.getAbsolutePath(), play.getStringExtra("filePath"));
        assertTrue(play.getBooleanExtra("file", false));
        assertEquals("Channel 0", play.getStringExtra("name"));
        assertEquals("Program 0", play.getStringExtra("secondName"));

        // The same intent starts the real PlayerActivity, which checks that the extras are enough
        // to play the file.
        PlayerActivity player = Screens.start(PlayerActivity.class, play);
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // waitFor sleeps in real time between looper idles because ExoPlayer prepares media on its
        // own threads; it gives up after 10 s.
        Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, player.findViewById(R.id.errorLayout).getVisibility());
    }

    @Test
    public void removingDeletesTheFileAndClearAllEmptiesTheList() throws Exception {
        File first = mediaFile("first.ts");
        File second = mediaFile("second.ts");
        writeRecordings(first, second);
        RecordingActivity activity = open();
        VerticalGridView grid = openRecordings(activity);

        // The Delete control is found by its text inside the first row, not by an id.
        Screens.withText(grid.getChildAt(0), "Delete").performClick();
        Screens.idle();
        assertFalse(first.exists());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        JSONObject saved = new JSONObject(Files.readString(new File(context.getFilesDir(), "recording.json").toPath()));
        // After the first entry is removed, the remaining entry is saved again under key "0": the
        // keys are renumbered from zero, not kept.
        assertEquals(1, saved.length());
        assertEquals("Program 1", saved.getJSONArray("0").getJSONObject(0).getString("programName"));

        // Clear all drops every entry and deletes recording.json, but second.ts still exists, so
        // clearing removes no media files.
        activity.findViewById(R.id.clearAllButton).performClick();
        Screens.idle();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertFalse(new File(context.getFilesDir(), "recording.json").exists());
        assertTrue(second.exists());

        // Leaving after a change finishes the screen with RESULT_OK and the boolean extra
        // "changed" set to true.
        activity.findViewById(R.id.exitLayout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("changed", false));
    }

    @Test
    public void remindersPanelListsClearsAndKeepsTheAutoReminderSetting() throws Exception {
        // The reminder starts one hour ahead and is stored in the nickname-prefixed reminders
        // file, in the same keyed-array shape as recordings.
        long time = System.currentTimeMillis() + 3600_000;
        JSONObject reminder = new JSONObject().put("actionID", "r").put("channelName", "Sports").put("startDate", time)
                .put("programName", "Final").put("id", 7).put("isCanceled", false).put("logo", "");
        Files.writeString(new File(context.getFilesDir(), "bob_reminders.json").toPath(),
                new JSONObject().put("0", new JSONArray().put(reminder)).toString());
        RecordingActivity activity = open();

        activity.findViewById(R.id.remindersManagerButton).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remindersManagerLayout).getVisibility());
        VerticalGridView grid = activity.findViewById(R.id.remindersManagerGridView);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertNotNull(Screens.withText(grid, "Final"));

        // The checkbox starts unchecked because nothing is stored yet; one click stores
        // auto_reminder=true in the preferences named after the nickname.
        CheckBox auto = activity.findViewById(R.id.reminderLayoutCheckBox);
        assertFalse(auto.isChecked());
        auto.performClick();
        assertTrue(context.getSharedPreferences("bob", Context.MODE_PRIVATE).getBoolean("auto_reminder", false));

        // Clearing reminders empties the grid and deletes the file.
        activity.findViewById(R.id.clearRemindersButton).performClick();
        Screens.idle();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertFalse(new File(context.getFilesDir(), "bob_reminders.json").exists());
    }

    @Test
    public void folderChosenInThePickerBecomesTheRecordingDirectory() throws Exception {
        RecordingActivity activity = open();
        // With no extra external media folders added, the directory row opens the folder picker
        // for a result instead of a dialog.
        activity.findViewById(R.id.dirLayout).performClick();

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));

        File folder = new File(context.getFilesDir(), "Recordings");
        folder.mkdirs();
        // The returned URI carries the folder's absolute path after a provider root segment; only
        // that path is expected in the "dir" preference and in the directory text view.
        Intent result = new Intent().setData(Uri.parse("content://com.im.ghost.provider/root" + folder.getAbsolutePath()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);

        String saved = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).getString("dir", "");
        assertEquals(folder.getAbsolutePath(), saved);
        assertEquals(folder.getAbsolutePath(), ((TextView) activity.findViewById(R.id.dirTextView)).getText().toString());
    }

    @Test
    public void withSeveralMediaFoldersTheStorageDialogSavesTheChoice() {
        // Adding two external folders makes getExternalMediaDirs return more than one entry, which
        // makes the directory row show a chooser dialog instead of the picker.
        ShadowEnvironment.addExternalDir("internal");
        ShadowEnvironment.addExternalDir("card");
        RecordingActivity activity = open();
        assertTrue(activity.getExternalMediaDirs().length > 1);
        activity.findViewById(R.id.dirLayout).performClick();
        Screens.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The radio group is the first child of the dialog's dirView container.
        RadioGroup group = (RadioGroup) ((ViewGroup) dialog.findViewById(R.id.dirView)).getChildAt(0);
        // Confirming with no button checked only shows a toast and saves nothing.
        dialog.findViewById(R.id.yes).performClick();
        assertEquals("Choose a directory first", ShadowToast.getTextOfLatestToast());

        // The stored directory is the checked button's text, and the dialog closes after a choice
        // is confirmed.
        RadioButton last = (RadioButton) group.getChildAt(group.getChildCount() - 1);
        last.setChecked(true);
        dialog.findViewById(R.id.yes).performClick();
        String saved = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).getString("dir", "");
        assertEquals(last.getText().toString(), saved);
        assertFalse(dialog.isShowing());
    }

    /**
     * Opens a new launcher-started screen each time; the offset test calls it twice to check that
     * the values persist.
     */
    private RecordingActivity openSettings() {
        RecordingActivity activity = open();
        activity.findViewById(R.id.settingsMenuLayout).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsLayout).getVisibility());
        return activity;
    }

    @Test
    public void offsetSpinnersKeepTheStoredMinutesAndStoreTheChosenOnes() {
        var prefs = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
        // Preloaded 45 and 60 must still be stored after settings open, so setting up the spinners
        // must not overwrite the stored values.
        prefs.edit().putInt("recording_start_offset", 45).putInt("recording_end_offset", 60).apply();
        RecordingActivity activity = openSettings();
        assertEquals(45, prefs.getInt("recording_start_offset", -1));
        assertEquals(60, prefs.getInt("recording_end_offset", -1));

        Spinner start = activity.findViewById(R.id.startSpinner);
        // Position 7 is expected to hold 35 minutes and position 15 to hold 75, as the asserts
        // below check.
        start.setSelection(7);
        Screens.idle();
        Spinner end = activity.findViewById(R.id.endSpinner);
        end.requestFocus();
        end.setSelection(15);
        Screens.idle();
        assertEquals(35, prefs.getInt("recording_start_offset", -1));
        assertEquals(75, prefs.getInt("recording_end_offset", -1));

        // A fresh screen shows the stored minutes as the selected items, and selecting them on
        // load leaves the preferences unchanged.
        activity = openSettings();
        assertEquals(35, ((Spinner) activity.findViewById(R.id.startSpinner)).getSelectedItem());
        assertEquals(75, ((Spinner) activity.findViewById(R.id.endSpinner)).getSelectedItem());
        assertEquals(35, prefs.getInt("recording_start_offset", -1));
        assertEquals(75, prefs.getInt("recording_end_offset", -1));
    }

    @Test
    public void guideOpensAndBackAndRightSlideTheMenu() {
        RecordingActivity activity = open();
        // The guide row starts RecordingGuideActivity.
        activity.findViewById(R.id.recordGuideLayout).performClick();
        assertEquals(RecordingGuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View menu = activity.findViewById(R.id.recordLayoutMenuLayout);
        // The first BACK hides the menu; idle(400) moves the clock on 400 ms so delayed work
        // finishes before visibility is checked.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle(400);
        assertEquals(View.GONE, menu.getVisibility());

        // A second BACK shows the menu again, and DPAD_RIGHT then hides it.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle();
        assertEquals(View.VISIBLE, menu.getVisibility());

        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        Screens.idle(400);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void emptyListsAndAnEmptyNasFormAnswerWithAToast() {
        // No files are written, so both manager buttons only toast, and the NAS form's save
        // refuses empty fields.
        RecordingActivity activity = open();
        activity.findViewById(R.id.recordingManagerButton).performClick();
        assertEquals("No recordings yet", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.remindersManagerButton).performClick();
        assertEquals("No reminders yet", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.nasLayout).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nasDirLayout).getVisibility());
        activity.findViewById(R.id.nasSaveButton).performClick();
        assertEquals("Make sure to fill all the required fields!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReloadedNasRecordingIsSavedBackWithItsNasDetails() throws Exception {
        File local = mediaFile("local.ts");
        // Two entries point to the same local file; the second is then turned into a NAS entry
        // with its own fileName.
        writeRecordings(local, local);
        File json = new File(context.getFilesDir(), "recording.json");
        JSONObject root = new JSONObject(Files.readString(json.toPath()));
        root.getJSONArray("1").getJSONObject(0).put("isNas", true).put("nas_hostname", "nas.local")
                .put("nas_sharename", "media").put("nas_domain", "WORKGROUP").put("nas_username", "u")
                .put("nas_password", "p").put("nas_folder", "implayer_recording").put("fileName", "show.ts");
        Files.writeString(json.toPath(), root.toString());
        RecordingActivity activity = open();
        VerticalGridView grid = openRecordings(activity);

        // Deleting row 0 removes the local entry, and the NAS entry, renumbered to key "0", must
        // keep its isNas flag, host and fileName.
        Screens.withText(grid.getChildAt(0), "Delete").performClick();
        Screens.idle();
        JSONObject nas = new JSONObject(Files.readString(json.toPath())).getJSONArray("0").getJSONObject(0);
        assertTrue(nas.getBoolean("isNas"));
        assertEquals("nas.local", nas.getString("nas_hostname"));
        assertEquals("show.ts", nas.getString("fileName"));
    }
}

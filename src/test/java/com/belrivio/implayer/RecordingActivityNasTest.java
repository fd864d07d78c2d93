/*
 * Tests RecordingActivity's NAS features against a Samba server that the Samba helper starts once
 * for the class and stops after it, so files written by one test stay on the shares for the next.
 * The screen is reached through Screens.fromLauncher, the NAS form is filled through
 * Screens.scanNas, and results are checked in the share listing dialog, in toasts, in the
 * "myiptvonline" preferences and in files read back through Samba.share. Past NAS recordings are
 * set up by writing recording.json before the screen opens; playing and deleting them then use the
 * connection details stored in each record.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The recordings screen's NAS jobs against Debian's Samba (see {@link Samba}). */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityNasTest {

    /**
     * Written to the share and compared byte for byte with the local copy; only equality matters.
     */
    private static final byte[] MEDIA = {0x47, 0x40, 0x00, 0x10, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSamba() throws Exception {
        // Starting once per class means every test shares the same server and share contents.
        Samba.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        Samba.stop();
    }

    private RecordingActivity open() {
        Intent intent = Screens.fromLauncher(R.id.recordingsButton, R.id.nicknameEdit, "bob", R.id.emailEdit, "bob@example.com");
        return Screens.start(RecordingActivity.class, intent);
    }

    @Test
    public void nasFormScansTheSharesTestsAFolderAndSavesIt() throws Exception {
        // An empty .keep file makes the shows folder exist, so the scan lists it.
        Samba.write(Samba.SHARE, "shows/.keep", new byte[0]);
        RecordingActivity activity = open();
        activity.findViewById(R.id.nasLayout).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nasDirLayout).getVisibility());

        // With every field empty the form stops at the validation toast and does not connect.
        Screens.scanNas(activity, "", "", "", "");
        assertEquals("Make sure to fill all the required fields!", ShadowToast.getTextOfLatestToast());

        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, Samba.USER, Samba.PASSWORD);
        assertEquals("Connecting to the server, please wait...", ShadowToast.getTextOfLatestToast());
        Dialog dialog = Screens.waitForDialog();
        // The scan itself creates an implayer_recording folder in both shares, which is why both
        // rows appear.
        assertTrue(new File(Samba.share(Samba.SHARE), "implayer_recording").isDirectory());
        assertTrue(new File(Samba.share(Samba.GUEST_SHARE), "implayer_recording").isDirectory());
        assertNotNull(Screens.row(dialog, "recordings/implayer_recording"));
        assertNotNull(Screens.row(dialog, "guest/implayer_recording"));
        View shows = Screens.row(dialog, "recordings/shows");

        // The test button writes test.txt with a fixed sentence into the row's folder, checked on
        // disk below.
        shows.findViewById(R.id.directoryTestButton).performClick();
        assertEquals("Connecting and writing a test file...", ShadowToast.getTextOfLatestToast());
        Screens.waitForToast("Connection OK");
        assertEquals("Just making sure everything works :)",
                Files.readString(new File(Samba.share(Samba.SHARE), "shows/test.txt").toPath()));

        // Saving closes the dialog and stores the share, folder and login; the label shows "(NAS)
        // " followed by domain and share.
        shows.findViewById(R.id.directorySaveButton).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertEquals("ser_dara, you can start recording!", ShadowToast.getTextOfLatestToast());
        assertEquals("(NAS) WORKGROUP/recordings", ((TextView) activity.findViewById(R.id.dirTextView)).getText().toString());
        SharedPreferences prefs = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enable_nas", false));
        assertTrue(prefs.getBoolean("new_nas_module", false));
        assertEquals("recordings", prefs.getString("nas_share_name", ""));
        assertEquals("shows", prefs.getString("nas_folder", ""));
        assertEquals(Samba.HOST, prefs.getString("nas_hostname", ""));
        assertEquals(Samba.DOMAIN, prefs.getString("nas_domain", ""));
        assertEquals(Samba.USER, prefs.getString("nas_username", ""));
        assertEquals(Samba.PASSWORD, prefs.getString("nas_password", ""));
    }

    /** Saves one past recording of news/FILE on the share for each file, with this NAS password. */
    private void saveNasRecording(String password, String... files) throws Exception {
        JSONObject saved = new JSONObject();
        for (int i = 0; i < files.length; i++) {
            long start = System.currentTimeMillis() - 3600_000 * (i + 1);
            JSONObject recording = new JSONObject().put("actionID", "n" + i).put("channelName", "News")
                    .put("programName", "Evening").put("startDate", start).put("endDate", start + 1800_000)
                    .put("isCanceled", false).put("isStopped", false).put("file", "").put("id", i + 1).put("logo", "")
                    .put("isNas", true).put("desc", "").put("fileName", files[i])
                    .put("nas_hostname", Samba.HOST).put("nas_sharename", Samba.SHARE).put("nas_domain", Samba.DOMAIN)
                    .put("nas_username", Samba.USER).put("nas_password", password).put("nas_folder", "news");
            saved.put("" + i, new JSONArray().put(recording));
        }
        Files.writeString(new File(context.getFilesDir(), "recording.json").toPath(), saved.toString());
    }

    /**
     * Opens the recording manager and returns its list, whose rows carry play and delete buttons.
     */
    private static VerticalGridView openRecordings(RecordingActivity activity) {
        activity.findViewById(R.id.recordingManagerButton).performClick();
        Screens.idle();
        return activity.findViewById(R.id.scheduledRecordingManagerVerticalGridView);
    }

    @Test
    public void nasRecordingPlaysFromTheShareAndIsDeletedFromIt() throws Exception {
        File media = Samba.write(Samba.SHARE, "news/evening.ts", MEDIA);
        File earlier = Samba.write(Samba.SHARE, "news/earlier.ts", MEDIA);
        saveNasRecording(Samba.PASSWORD, "evening.ts", "earlier.ts");
        RecordingActivity activity = open();
        VerticalGridView grid = openRecordings(activity);

        // Clicking the first row starts the player for the NAS recording; its extras name the file
        // evening.ts.
        grid.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("nas", false));
        assertEquals("evening.ts", play.getStringExtra("tempFileName"));
        PlayerActivity player = Screens.start(PlayerActivity.class, play);
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
        // The player copies the file from the share to a local path before playing; matching bytes
        // show the copy is whole.
        File copy = new File(NasConnector.getInstance().resolvePath(null).getPath());
        assertArrayEquals(MEDIA, Files.readAllBytes(copy.toPath()));

        // Both removed before either delete runs: each deletes its own file.
        List<Runnable> deletes = new ArrayList<>();
        // Queued AsyncTask runnables are collected instead of run, so both delete clicks complete
        // before either file is removed; passing null afterwards restores normal execution.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        grid.getChildAt(0).findViewById(R.id.recordingDeleteButton).performClick();
        Screens.idle();
        // The first click already took its row out of the list, so row 0 now holds the other
        // recording.
        grid.getChildAt(0).findViewById(R.id.recordingDeleteButton).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, deletes.size());
        // The queued deletes run off the main thread, as they would on an executor; join waits for
        // both, and the idle that follows delivers their results to the UI.
        Thread worker = new Thread(() -> deletes.forEach(Runnable::run));
        worker.start();
        worker.join();
        assertFalse(media.exists());
        assertFalse(earlier.exists());
        Screens.idle();
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void wrongCredentialsOrAnUnknownHostEndInTheErrorToasts() throws Exception {
        File media = Samba.write(Samba.SHARE, "news/evening.ts", MEDIA);
        saveNasRecording("wrong", "evening.ts");
        RecordingActivity activity = open();
        // a recording saved with a password the server no longer takes
        openRecordings(activity).getChildAt(0).findViewById(R.id.recordingDeleteButton).performClick();
        // A refused login leaves the file on the share and ends in this toast.
        Screens.waitForToast("Couldn't find file");
        assertTrue(media.exists());

        activity.findViewById(R.id.nasLayout).performClick();
        Screens.idle();

        // a guest sees only the guest share
        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, "", "");
        Dialog dialog = Screens.waitForDialog();
        View guest = Screens.row(dialog, "guest/implayer_recording");
        assertNotNull(guest);

        // A wrong password makes the scan fail, and the toast carries the server's
        // STATUS_LOGON_FAILURE.
        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, Samba.USER, "wrong");
        Screens.waitForToast("ERROR: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("STATUS_LOGON_FAILURE"));
        // the open dialog's test now logs in with the wrong password
        guest.findViewById(R.id.directoryTestButton).performClick();
        Screens.waitForToast("NAS error: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("STATUS_LOGON_FAILURE"));

        // The .invalid top-level domain is reserved and never resolves, so the scan fails on the
        // host name.
        Screens.scanNas(activity, "nas.invalid", Samba.DOMAIN, Samba.USER, Samba.PASSWORD);
        Screens.waitForToast("ERROR: Unknown HostName: ");

        // the dialog from the guest scan is still open; its test now goes to the unknown host
        guest.findViewById(R.id.directoryTestButton).performClick();
        Screens.waitForToast("NAS error: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nas.invalid"));
        // No test file was written to the guest share, since neither test run could connect.
        assertFalse(new File(Samba.share(Samba.GUEST_SHARE), "implayer_recording/test.txt").exists());
    }
}

package com.belrivio.implayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The catch-up screen's NAS jobs: an Xtream source on the stand-in panel (one archived programme),
 * Debian's Samba as the NAS (see {@link Samba}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class CatchupNasTest {

    /**
     * The bytes saved as channel 7's timeshift media. The downloaded file on the share and the
     * player's local copy are both compared to these bytes exactly.
     */
    private static final byte[] MEDIA = {0x47, 0x40, 0x00, 0x10, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * The Robolectric application, whose preference file and files directory the screen uses and
     * the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /**
     * Runs once before any test, so every test in the class talks to the same Samba instance and
     * sees its shares.
     */
    @BeforeClass
    public static void startSamba() throws Exception {
        Samba.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        Samba.stop();
    }

    @Before
    public void startServer() throws Exception {
        // Rounds the current time down to a whole minute in epoch seconds, then moves two hours
        // back. For example, 1,000,000,123 ms gives 16,666 minutes, which is 999,960 s, and
        // subtracting 7200 gives 992,760. The programme then runs from two hours ago to one hour
        // ago, so it has already ended and is archived.
        long start = System.currentTimeMillis() / 60_000 * 60 - 7200;
        write("xtream/account.json", "{\"username\":\"bob\",\"password\":\"pw\",\"timezone\":\"UTC\"}");
        write("xtream/live_categories.json", "[{\"category_id\":\"1\",\"category_name\":\"News\"}]");
        // The only stream, with tv_archive 1 so the catch-up screen lists it. Its id 7 ties it to
        // epg/7.json and media/timeshift/7.ts.
        write("xtream/live_streams.json", "[{\"stream_id\":7,\"name\":\"News One\",\"stream_icon\":\"\","
                + "\"category_id\":\"1\",\"tv_archive\":1,\"tv_archive_duration\":3}]");
        write("xtream/epg/7.json", "[{\"title\":\"Evening\",\"description\":\"The day.\",\"start_timestamp\":"
                + start + ",\"stop_timestamp\":" + (start + 3600) + "}]");
        // The archive media for stream 7. Its parent directories must exist before the bytes can
        // be written.
        File media = new File(data.getRoot(), "media/timeshift/7.ts");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), MEDIA);
        // Port 0 is passed here; open() reads the server's address back through baseUrl() instead
        // of assuming a port.
        server = StandInServer.start(data.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes a file relative to the temp root, creating missing directories and replacing any
     * earlier content.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(data.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * The same preference file the screen reads and writes, found through the app's
     * preference_file_key string.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /** The download list the screen keeps (its profile name is always null). */
    private JSONObject savedDownloads() throws Exception {
        // Reads from disk on every call, so it reflects the screen's latest save. It throws if the
        // screen has not written the file yet.
        return new JSONObject(Files.readString(new File(context.getFilesDir(), "null_downloaded_list_fetch.json").toPath()));
    }

    /** The screen from the launcher's Catch-up button, once the programmes of the first channel show. */
    private CatchupActivity open() {
        // Fills the launcher's URL, user, password and nickname fields with the server address and
        // bob/pw. The wait below keeps later clicks from landing on an empty programme grid.
        Intent intent = Screens.fromLauncher(R.id.catchupButton, R.id.urlEdit, server.baseUrl(), R.id.usernameEdit, "bob",
                R.id.passwordEdit, "pw", R.id.nicknameEdit, "bob");
        CatchupActivity activity = Screens.start(CatchupActivity.class, intent);
        RecyclerView programs = activity.findViewById(R.id.catchUpProgramsVerticalGridView);
        Screens.waitFor(() -> programs.getAdapter() != null && programs.getAdapter().getItemCount() == 1);
        return activity;
    }

    /** Settings, then the NAS row: the form shows. */
    private static void openNasSetup(CatchupActivity activity) {
        // idle() runs the UI work these clicks post, so the form's visibility can be checked.
        activity.findViewById(R.id.settingsButton).performClick();
        activity.findViewById(R.id.nasLayout).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nasDirLayout).getVisibility());
    }

    /** A row of a grid's adapter, made and bound apart from the grid. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View item(CatchupActivity activity, int gridId, int position) {
        RecyclerView grid = activity.findViewById(gridId);
        RecyclerView.Adapter adapter = grid.getAdapter();
        // Builds and binds the row directly, so its buttons can be clicked whether or not the grid
        // has laid that row out. The returned view is not attached to the grid.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void nasSetupListsTheSharesTestsAFolderAndSelectsIt() throws Exception {
        CatchupActivity activity = open();
        openNasSetup(activity);

        // Scanning creates an implayer_catchup folder on each share the login can reach, and each
        // one is listed as a "share/folder" row.
        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, Samba.USER, Samba.PASSWORD);
        assertEquals("Connecting to the server, please wait...", ShadowToast.getTextOfLatestToast());
        Dialog dialog = Screens.waitForDialog();
        assertTrue(new File(Samba.share(Samba.SHARE), "implayer_catchup").isDirectory());
        assertTrue(new File(Samba.share(Samba.GUEST_SHARE), "implayer_catchup").isDirectory());
        assertNotNull(Screens.row(dialog, "guest/implayer_catchup"));
        View folder = Screens.row(dialog, "recordings/implayer_catchup");

        // The test button writes test.txt with a fixed text into the folder; the file's content
        // proves the write reached the share.
        folder.findViewById(R.id.directoryTestButton).performClick();
        assertEquals("Connecting and writing a test file...", ShadowToast.getTextOfLatestToast());
        Screens.waitForToast("Everything is good, you can select the folder");
        assertEquals("Just making sure everything works :)",
                Files.readString(new File(Samba.share(Samba.SHARE), "implayer_catchup/test.txt").toPath()));

        // Saving closes the dialog and stores every scan field plus the chosen share and folder.
        // The label shows the domain and the share.
        folder.findViewById(R.id.directorySaveButton).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertEquals("ser_dara, you can start downloading!", ShadowToast.getTextOfLatestToast());
        assertEquals("(NAS) WORKGROUP/recordings", ((TextView) activity.findViewById(R.id.directoryTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.nasDirLayout).getVisibility());
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("catchup_enable_nas", false));
        assertTrue(prefs.getBoolean("catchup_new_nas_module", false));
        assertEquals("recordings", prefs.getString("catchup_nas_share_name", ""));
        assertEquals("implayer_catchup", prefs.getString("catchup_nas_folder", ""));
        assertEquals(Samba.HOST, prefs.getString("catchup_nas_hostname", ""));
        assertEquals(Samba.DOMAIN, prefs.getString("catchup_nas_domain", ""));
        assertEquals(Samba.USER, prefs.getString("catchup_nas_username", ""));
        assertEquals(Samba.PASSWORD, prefs.getString("catchup_nas_password", ""));
    }

    @Test
    public void downloadGoesToTheSharePlaysFromItAndIsDeletedFromIt() throws Exception {
        // Creating catchup/.keep makes the target folder exist on the share. The preferences below
        // make the screen use the NAS without going through the setup form.
        File folder = Samba.write(Samba.SHARE, "catchup/.keep", new byte[0]).getParentFile();
        prefs().edit().putBoolean("catchup_enable_nas", true).putString("catchup_nas_hostname", Samba.HOST)
                .putString("catchup_nas_domain", Samba.DOMAIN).putString("catchup_nas_share_name", Samba.SHARE)
                .putString("catchup_nas_folder", "catchup").putString("catchup_nas_username", Samba.USER)
                .putString("catchup_nas_password", Samba.PASSWORD).apply();
        CatchupActivity activity = open();

        item(activity, R.id.catchUpProgramsVerticalGridView, 0).findViewById(R.id.catchupProgramDownloadButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Evening download as been started"));
        // Waits for exactly one Evening_*.mp4 holding the media bytes. A read failure, including
        // listFiles returning null, counts as not done yet.
        Screens.waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.startsWith("Evening_") && name.endsWith(".mp4"));
            try {
                return files.length == 1 && Arrays.equals(MEDIA, Files.readAllBytes(files[0].toPath()));
            } catch (Exception e) {
                return false;
            }
        });
        File download = folder.listFiles((dir, name) -> name.endsWith(".mp4"))[0];
        // The first entry under key "0" describes the download. Its fileName has no .mp4
        // extension.
        JSONObject saved = savedDownloads().getJSONArray("0").getJSONObject(0);
        assertTrue(saved.getBoolean("isNas"));
        assertEquals(download.getName(), saved.getString("fileName") + ".mp4");

        activity.findViewById(R.id.downloadManagerButton).performClick();
        Screens.idle();
        item(activity, R.id.downloderVerticalGridView, 0).performClick();
        // Clicking the download starts the player with the NAS flag and the share's file name.
        // Once the player is ready, the connector's local copy must hold the same bytes.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertTrue(play.getBooleanExtra("nas", false));
        assertEquals(download.getName(), play.getStringExtra("tempFileName"));
        PlayerActivity player = Screens.start(PlayerActivity.class, play);
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
        File copy = new File(NasConnector.getInstance().resolvePath(null).getPath());
        assertArrayEquals(MEDIA, Files.readAllBytes(copy.toPath()));

        RecyclerView downloads = activity.findViewById(R.id.downloderVerticalGridView);
        // Deleting removes the file from the share, the row from the list and the key from the
        // saved object.
        item(activity, R.id.downloderVerticalGridView, 0).findViewById(R.id.catchupDownloadDeleteButton).performClick();
        Screens.waitFor(() -> !download.exists());
        assertEquals(0, downloads.getAdapter().getItemCount());
        assertEquals(0, savedDownloads().length());
    }

    @Test
    public void wrongCredentialsOrAnUnknownHostEndInTheErrorToasts() {
        CatchupActivity activity = open();
        openNasSetup(activity);

        // a guest sees only the guest share
        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, "", "");
        // An empty user name and password log in as a guest.
        Dialog dialog = Screens.waitForDialog();
        View guest = Screens.row(dialog, "guest/implayer_catchup");
        assertNotNull(guest);
        assertNull(Screens.row(dialog, "recordings/implayer_catchup"));

        // With a wrong password the scan fails with a toast, and the dialog from the guest scan
        // stays open.
        Screens.scanNas(activity, Samba.HOST, Samba.DOMAIN, Samba.USER, "wrong");
        Screens.waitForToast("ERROR: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("STATUS_LOGON_FAILURE"));
        // the open dialog's test now logs in with the wrong password
        guest.findViewById(R.id.directoryTestButton).performClick();
        // A failing folder test reports "NAS error: ", whereas a failing scan reports "ERROR: ".
        Screens.waitForToast("NAS error: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("STATUS_LOGON_FAILURE"));

        // The .invalid domain is reserved and never resolves, so the host lookup fails.
        Screens.scanNas(activity, "nas.invalid", Samba.DOMAIN, Samba.USER, Samba.PASSWORD);
        Screens.waitForToast("ERROR: Unknown HostName: ");

        // the dialog from the guest scan is still open; its test now goes to the unknown host
        guest.findViewById(R.id.directoryTestButton).performClick();
        Screens.waitForToast("NAS error: ");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nas.invalid"));
        // None of the failed tests wrote a test file into the guest folder.
        assertFalse(new File(Samba.share(Samba.GUEST_SHARE), "implayer_catchup/test.txt").exists());
    }
}

/*
 * Robolectric tests that drive the catch-up screen end to end for both Xtream and Stalker sources,
 * against a local HTTP server serving the files CatchupCatalog writes. Each test builds its start
 * intent through launcher(), which fills MainActivity's form and presses Catch-up. open() then
 * starts CatchupActivity, waits for its loading views to hide, records whether the guide screen
 * was launched, and clears the started intents so later checks see only new ones. Row helpers wait
 * for the grids' view holders before reading them. The "myiptvonline" preferences carry state
 * between opens: the guide flag, the download folder, the external player and the home-screen
 * channel.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.model.tv.CatchupRecord;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.orm.SugarRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The catch-up screen from the launcher's Catch-up button, against the stand-in Xtream panel and Stalker portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class CatchupActivityTest {

    /**
     * A fresh folder for each test holds the catalog the server reads and every download or picked
     * folder the test creates.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screens read; tests clear or set it to decide whether the guide
     * shows, where downloads go and whether the home-screen channel exists.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    private StandInServer server;
    /** Whether the last open() started the guide. */
    private boolean guide;

    @Before
    public void startServer() throws Exception {
        // The catalog must be written before the server starts, because the server serves from
        // that folder; the server's address is always read back through baseUrl().
        CatchupCatalog.write(data.getRoot());
        server = StandInServer.start(data.getRoot(), 0);
    }

    /** Lets the fetches still queued end in this test (not in the next one's looper), then stops the server. */
    @After
    public void stopServer() throws InterruptedException {
        // Three rounds are used because work run on the serial executor can queue more work behind
        // it. In each round a marker task is posted; since that executor runs tasks in order, the
        // marker's countdown means every task queued before it has ended. Screens.idle then lets
        // the callbacks those tasks posted run on the main thread.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(20, TimeUnit.SECONDS));
            Screens.idle(50);
        }
        server.stop();
    }

    private String portal() {
        // The Stalker portal path on the same server; launcher() also uses it as the form's URL
        // for a Stalker source.
        return server.baseUrl() + "stalker_portal/c/";
    }

    /** The launcher's form for one source; returns the intent its Catch-up button started. */
    private Intent launcher(boolean stalker, String password, String mac) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the source first decides which kind of client the Catch-up button starts.
        main.findViewById(stalker ? R.id.sourceStalker : R.id.sourceXtream).performClick();
        // ids and texts are parallel arrays: texts[i] goes into ids[i], so URL, username,
        // password, nickname and MAC must stay in the same order in both.
        int[] ids = {R.id.urlEdit, R.id.usernameEdit, R.id.passwordEdit, R.id.nicknameEdit, R.id.macEdit};
        String[] texts = {stalker ? portal() : server.baseUrl(), "bob", password, "bob", mac};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) main.findViewById(ids[i])).setText(texts[i]);
        }
        // Clearing first makes getNextStartedActivity return the intent from the Catch-up button
        // rather than one started while the launcher was set up.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.catchupButton).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the screen and waits for the channels and the first channel's programs (or a dialog). */
    private CatchupActivity open(Intent intent) {
        assertEquals(CatchupActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog shown before this start is kept so that the wait below can tell a new error
        // dialog from one left over by an earlier open.
        Dialog before = dialog();
        CatchupActivity activity = Robolectric.buildActivity(CatchupActivity.class, intent).setup().get();
        // The load ends either when the progress bar hides or when a new dialog appears, because
        // an empty answer shows an error dialog instead of the grids.
        Screens.waitFor(() -> !shown(activity, R.id.progressBar) || dialog() != before);
        Screens.waitFor(() -> !shown(activity, R.id.loadingLayout));
        Screens.idle(50);
        // The first intent started during the load tells whether the screen opened the guide; it
        // is then cleared so a test's next getNextStartedActivity sees only what the test itself
        // triggers.
        Intent first = shadowOf(activity).getNextStartedActivity();
        guide = first != null && first.getComponent().getClassName().equals(CatchupGuideActivity.class.getName());
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private CatchupActivity open(boolean stalker) {
        return open(launcher(stalker, "pw", CatchupCatalog.MAC));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView grid(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(Activity activity, int gridId, int position) {
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid out and
        // bound that row, so the helper waits for it rather than reading an empty grid.
        RecyclerView grid = grid(activity, gridId);
        Screens.idle(50);
        Screens.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' texts (the view textId of each row, or the row itself), joined with "|". */
    private static String labels(Activity activity, int gridId, int textId) {
        // textId 0 means the row view is itself the TextView, as in the dates and groups grids.
        // Three channel rows give "BBC One|CNN|Sky Sports".
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < grid(activity, gridId).getAdapter().getItemCount(); i++) {
            View row = row(activity, gridId, i);
            all.append(i == 0 ? "" : "|").append(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText());
        }
        return all.toString();
    }

    private static String channels(Activity activity) {
        return labels(activity, R.id.channelsVerticalGridView, R.id.catchupChannelText);
    }

    private static String programs(Activity activity) {
        return labels(activity, R.id.catchUpProgramsVerticalGridView, R.id.catchupProgramTitleText);
    }

    /** Date labels ("Mon 05/02") of the given days before today. */
    private static String days(int... daysAgo) {
        // Uses the same "EEE dd/MM" pattern and English locale as the screen's date labels, so the
        // strings compare equal; days(1, 2) gives yesterday's label, then the day before's.
        StringBuilder all = new StringBuilder();
        for (int d : daysAgo) {
            all.append(all.length() == 0 ? "" : "|")
                    .append(DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH).format(LocalDate.now().minusDays(d)));
        }
        return all.toString();
    }

    private static void left(Activity activity) {
        // The key goes straight to onKeyDown, as a remote's left press would, without needing any
        // view to hold focus.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Screens.idle(50);
    }

    private static Dialog dialog() {
        // The latest dialog of the whole run, which may belong to an earlier activity; open()
        // keeps the previous one for that reason.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static SimpleExoPlayer exo(Activity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static void plays(Intent intent) {
        // Reaching STATE_READY shows the intent's source was fetched and parsed by the player, not
        // merely that an intent was built.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Screens.waitFor(() -> exo(player) != null && exo(player).getPlaybackState() == Player.STATE_READY);
    }

    /** The saved download list. */
    private JSONObject downloads() throws Exception {
        // The file in filesDir where the screen saves its download list; its keys are index
        // strings ("0", "1"), each holding an array with one download object.
        return new JSONObject(Files.readString(new File(context.getFilesDir(), "null_downloaded_list_fetch.json").toPath()));
    }

    @Test
    public void startLoadsGroupsChannelsAndProgramsByDateAndTheGuideOnce() {
        for (boolean stalker : new boolean[]{false, true}) {
            // Clearing the preferences on each pass makes the guide appear again on the first open
            // for both sources.
            prefs.edit().clear().commit();
            CatchupActivity activity = open(stalker);
            assertTrue(guide);
            // The screen records that the guide was shown, which is why the second open at the end
            // of this loop starts no guide.
            assertTrue(prefs.getBoolean("catchup_guide", false));
            assertTrue(shown(activity, R.id.gridLayout) && shown(activity, R.id.searchLayout));
            // Radio has no archive; the empty group is left out.
            assertEquals("BBC One|CNN|Sky Sports", channels(activity));
            assertEquals("All Channels", text(activity, R.id.categoryName));
            assertEquals("BBC One", text(activity, R.id.channelName));
            // Only dates that have programs for the selected channel are listed: BBC One has
            // programs yesterday and the day before, in that order.
            assertEquals(days(1, 2), labels(activity, R.id.datesGridView, 0));
            assertEquals("Evening News|Noon News", programs(activity));
            // The time range of the first row, the 20:00 program, runs to its end an hour later.
            assertEquals("20:00 - 21:00", ((TextView) row(activity, R.id.catchUpProgramsVerticalGridView, 0)
                    .findViewById(R.id.catchupProgramTimeText)).getText().toString());
            left(activity);
            // Each group label carries its channel count; "All Channels" counts all three channels
            // with an archive.
            assertEquals("All Channels (3)|News (2)|Sports (1)", labels(activity, R.id.groupsVerticalGridView, 0));

            open(stalker);
            assertFalse(guide);
        }
    }

    @Test
    public void emptyAnswerShowsTheErrorWhichReturns() {
        // Two ways of getting no channels: an Xtream login with a wrong password, and a Stalker
        // login with an unknown MAC and an empty password.
        for (Intent intent : new Intent[]{launcher(false, "wrong", ""), launcher(true, "", "00:1A:79:00:00:99")}) {
            CatchupActivity activity = open(intent);
            assertEquals("Error", dialogText(butterknife.R.id.title));
            assertEquals("No channels with catch-up were found!", dialogText(R.id.descTextView));
            // Cancelling the error closes the screen and returns "catchup" as its result, the same
            // result the back key and the Live TV button give.
            dialog().findViewById(R.id.cancel).performClick();
            assertTrue(activity.isFinishing());
            assertEquals("catchup", shadowOf(activity).getResultIntent().getStringExtra("result"));
        }
    }

    @Test
    public void failedServerInfoKeepsUtcAndTheChannels() throws Exception {
        // The panel takes the last "action" of a request: this password turns the credentials-only
        // server-info request into an unknown action, answered with an array, while every other
        // request brings its own action after it.
        CatchupActivity activity = open(launcher(false, "pw&action=none", ""));
        assertNull(dialog());
        assertEquals("BBC One|CNN|Sky Sports", channels(activity));
        assertEquals("Evening News|Noon News", programs(activity));
        // timeZone is private, so it is read through reflection; "UTC" is the value kept when the
        // server info cannot be read.
        var zone = CatchupActivity.class.getDeclaredField("timeZone");
        zone.setAccessible(true);
        assertEquals("UTC", zone.get(activity));
    }

    @Test
    public void focusDateAndGroupRefillTheGridsAndLeftRightSlideTheGroups() {
        for (boolean stalker : new boolean[]{false, true}) {
            CatchupActivity activity = open(stalker);
            // Focusing a row, not clicking it, is enough to load that channel's dates and
            // programs; CNN has programs only yesterday.
            row(activity, R.id.channelsVerticalGridView, 1).requestFocus();
            Screens.waitFor(() -> !shown(activity, R.id.loadingLayout));
            assertEquals("CNN", text(activity, R.id.channelName));
            assertEquals(days(1), labels(activity, R.id.datesGridView, 0));
            assertEquals("World Report", programs(activity));

            row(activity, R.id.channelsVerticalGridView, 0).requestFocus();
            Screens.waitFor(() -> !shown(activity, R.id.loadingLayout));
            // Clicking the second date, two days ago, replaces the program list with that day's
            // single program.
            row(activity, R.id.datesGridView, 1).performClick();
            assertEquals("Early News", programs(activity));

            left(activity);
            // While the groups panel is open, the toggle label names the channels list it would
            // return to.
            assertTrue(shown(activity, R.id.groupsLayout));
            assertEquals("Channels", text(activity, R.id.transformationTextView));
            // Row 2 is Sports, after All Channels and News, as the counts in the first test show.
            row(activity, R.id.groupsVerticalGridView, 2).performClick();
            assertEquals("Sports", text(activity, R.id.categoryName));
            assertEquals("Sky Sports", channels(activity));
            row(activity, R.id.groupsVerticalGridView, 0).performClick();
            assertEquals("All Channels", text(activity, R.id.categoryName));

            // The right key is handled on key up, and the 400 ms idle lets the slide animation
            // finish before the panel's visibility is checked.
            activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            Screens.idle(400);
            assertFalse(shown(activity, R.id.groupsLayout));
            assertEquals("Groups", text(activity, R.id.transformationTextView));
        }
    }

    @Test
    public void searchFiltersAndVoiceFillsIt() {
        for (boolean stalker : new boolean[]{false, true}) {
            CatchupActivity activity = open(stalker);
            EditText search = activity.findViewById(R.id.searchTextView);
            // The match ignores case: "SKY" finds Sky Sports, and while a search is active the
            // category label reads "Search".
            search.setText("SKY");
            assertEquals("Sky Sports", channels(activity));
            assertEquals("Search", text(activity, R.id.categoryName));
            search.setText("");
            assertEquals("BBC One|CNN|Sky Sports", channels(activity));

            click(activity, R.id.voiceSearchButton);
            ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
            // Of the recognizer's candidates only the first one, "cnn", is put into the search
            // field.
            ArrayList<String> heard = new ArrayList<>(List.of("cnn", "cannes"));
            shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
            assertEquals("cnn", search.getText().toString());
            assertEquals("CNN", channels(activity));
        }
    }

    @Test
    public void programPlaysInTheBuiltInPlayer() {
        for (boolean stalker : new boolean[]{false, true}) {
            CatchupActivity activity = open(stalker);
            // Row 0 is the 20:00 Evening News of yesterday, the first date.
            row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
            assertTrue(play.getBooleanExtra("catchup", false));
            assertEquals("BBC One", play.getStringExtra("name"));
            assertEquals("Evening News", play.getStringExtra("secondName"));
            if (stalker) {
                assertTrue(play.getBooleanExtra("stalker", false) && play.getBooleanExtra("stalker_archive", false));
                assertEquals(List.of("101_" + CatchupCatalog.at(1, 20, 0), server.baseUrl() + "stalker_portal/server/", portal(),
                        server.baseUrl().replaceAll("^http://|/$", ""), CatchupCatalog.MAC), List.of(play.getStringExtra("archive_id"),
                        play.getStringExtra("server"), play.getStringExtra("referer"), play.getStringExtra("host"), play.getStringExtra("mac")));
                assertTrue(play.getStringExtra("cookies").startsWith("mac=" + CatchupCatalog.MAC + "; stb_lang=en; timezone="));
            } else {
                // The start is written in the "yyyy-MM-d:H-m" form, so 20:00 becomes "20-0" and
                // the day may have one or two digits. 60 is the program's length in minutes, and
                // the default catch-up kind gives ".ts".
                assertTrue(play.getStringExtra("link").matches(Pattern.quote(server.baseUrl())
                        + "timeshift/bob/pw/60/\\d{4}-\\d\\d-\\d{1,2}:20-0/101\\.ts"));
            }
            // Stalker: handshake, signed profile and the archive link; Xtream: the timeshift link.
            plays(play);
        }
    }

    @Test
    public void downloadIsWrittenAndListedAndTheManagerRefreshesPlaysDeletes() throws Exception {
        // Without this grant the screen cannot write the file; the first half of the test still
        // fails earlier, because no download folder is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CatchupActivity activity = open(false);
        click(activity, R.id.downloadManagerButton);
        // Before any download exists, the manager shows this dialog instead of opening.
        assertEquals("No downloads were found!", dialogText(R.id.descTextView));
        View download = row(activity, R.id.catchUpProgramsVerticalGridView, 1).findViewById(R.id.catchupProgramDownloadButton);
        download.performClick();
        assertEquals("Please set a download directory first at settings", dialogText(R.id.descTextView));

        File dir = data.newFolder("downloads");
        // The folder is read only when the screen starts, so a new open is needed after setting
        // it.
        prefs.edit().putString("catchup_download_dir", dir.getAbsolutePath()).commit();
        activity = open(false);
        row(activity, R.id.catchUpProgramsVerticalGridView, 1).findViewById(R.id.catchupProgramDownloadButton).performClick();
        // Downloads are named title, "_", then the program start in milliseconds, then ".mp4".
        File file = new File(dir, "Noon News_" + CatchupCatalog.at(1, 12, 0) * 1000 + ".mp4");
        // The download runs in the background: the wait ends once some bytes have arrived and the
        // start toast has been shown.
        Screens.waitFor(() -> file.length() >= 100 && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Noon News download as been started"));
        // Bytes 4 to 11 of an MP4 file hold the ftyp box type and its brand, so this checks that a
        // real MP4 stream was saved rather than an error page.
        assertEquals("ftypisom", new String(Files.readAllBytes(file.toPath()), 4, 8));
        JSONObject item = downloads().getJSONArray("0").getJSONObject(0);
        assertEquals("Noon News BBC One " + file, item.getString("title") + " " + item.getString("channelName") + " " + item.getString("path"));

        // A new start marks the program downloaded.
        CatchupActivity again = open(false);
        // Row 1 is Noon News, the program downloaded above.
        assertTrue(row(again, R.id.catchUpProgramsVerticalGridView, 1).findViewById(R.id.catchupProgramDownloadedText).isShown());
        click(again, R.id.downloadManagerButton);
        assertTrue(shown(again, R.id.catchupDownloadManager));
        // The manager replaces the main layout while it is open; back brings the main layout back
        // later.
        assertFalse(shown(again, R.id.mainLayout));
        assertEquals("Noon News", labels(again, R.id.downloderVerticalGridView, R.id.catchupDownloadTitleText));
        click(again, R.id.refreshDownloads);
        assertEquals("Download list refreshed", ShadowToast.getTextOfLatestToast());
        row(again, R.id.downloderVerticalGridView, 0).performClick();
        Intent play = shadowOf(again).getNextStartedActivity();
        // A downloaded item plays from its local path, with the "file" flag telling the player to
        // read a file rather than a link.
        assertEquals(file.getAbsolutePath(), play.getStringExtra("filePath"));
        assertTrue(play.getBooleanExtra("file", false));
        plays(play);

        row(again, R.id.downloderVerticalGridView, 0).findViewById(R.id.catchupDownloadDeleteButton).performClick();
        assertEquals("File deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        // Deleting removes the file, the saved list entry and the manager row; a JSONObject's
        // length counts its keys, so 0 means no entries remain.
        assertEquals(0, downloads().length());
        assertEquals(0, grid(again, R.id.downloderVerticalGridView).getAdapter().getItemCount());
        again.onBackPressed();
        Screens.idle(400);
        assertFalse(shown(again, R.id.catchupDownloadManager));
        assertTrue(shown(again, R.id.mainLayout));
        // Back from the manager only closes the manager; the screen itself stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void settingsExternalPlayerFolderAndGuide() throws Exception {
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.example.videoplayer";
        vlc.applicationInfo = new ApplicationInfo();
        vlc.applicationInfo.packageName = vlc.packageName;
        vlc.applicationInfo.nonLocalizedLabel = "Video Player";
        var pm = shadowOf(context.getPackageManager());
        pm.installPackage(vlc);
        ComponentName component = new ComponentName(vlc.packageName, vlc.packageName + ".Play");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        pm.addIntentFilterForActivity(component, filter);

        CatchupActivity activity = open(false);
        click(activity, R.id.settingsButton);
        assertTrue(shown(activity, R.id.settingsLayout));
        assertEquals("None", text(activity, R.id.directoryTextView));
        click(activity, R.id.externalPlayerLayout);
        RecyclerView players = dialog().findViewById(R.id.recyclerView);
        // Exactly one player is listed: the package installed above.
        assertEquals(1, players.getAdapter().getItemCount());
        players.getChildAt(0).performClick();
        assertEquals(vlc.packageName, prefs.getString("default_player_catchup", ""));
        assertEquals("Player is set successfully", ShadowToast.getTextOfLatestToast());

        // With an external player chosen, a program click sends a VIEW intent with the timeshift
        // link to that package instead of starting the built-in player.
        row(activity, R.id.catchUpProgramsVerticalGridView, 0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(vlc.packageName, view.getPackage());
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString().startsWith(server.baseUrl() + "timeshift/bob/pw/60/"));

        click(activity, R.id.clearPlayerLayout);
        // The default "x" proves the key was written as "" rather than removed.
        assertEquals("", prefs.getString("default_player_catchup", "x"));
        assertEquals("Successfully cleared external player choice", ShadowToast.getTextOfLatestToast());

        // One storage volume: the folder picker, whose answer comes back as result 114.
        click(activity, R.id.downloadDirLayout);
        assertEquals("Download Directory", dialogText(butterknife.R.id.title));
        dialog().findViewById(R.id.yes).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(114, picker.requestCode);
        String folder = data.newFolder("picked").getCanonicalPath();
        // The picker answers with a content URI whose path after "/root" is the folder itself; the
        // screen stores that path as the download folder.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.im.ghost.provider/root" + folder)));
        assertEquals(folder, text(activity, R.id.directoryTextView));
        assertEquals(folder, prefs.getString("catchup_download_dir", ""));
        // The default true proves that picking a local folder wrote false, turning NAS downloads
        // off.
        assertFalse(prefs.getBoolean("catchup_enable_nas", true));

        // Two volumes: the storage dialog lists the app's folder on each.
        ShadowEnvironment.addExternalDir(data.newFolder("internal").getAbsolutePath());
        ShadowEnvironment.addExternalDir(data.newFolder("card").getAbsolutePath());
        click(activity, R.id.downloadDirLayout);
        dialog().findViewById(R.id.yes).performClick();
        assertEquals("Downloads Directory", dialogText(butterknife.R.id.title));
        dialog().findViewById(R.id.yes).performClick();
        // Confirming with no volume chosen shows this toast and keeps the dialog open, so the
        // radio buttons can still be read from it.
        assertEquals(context.getString(R.string.choose_dir_first), ShadowToast.getTextOfLatestToast());
        // The radio group is the first child of the dialog's folder view; its last button belongs
        // to the second volume added above.
        RadioGroup volumes = (RadioGroup) ((ViewGroup) dialog().findViewById(R.id.dirView)).getChildAt(0);
        RadioButton second = (RadioButton) volumes.getChildAt(volumes.getChildCount() - 1);
        second.setChecked(true);
        dialog().findViewById(R.id.yes).performClick();
        assertEquals(second.getText().toString(), prefs.getString("catchup_download_dir", ""));
        assertEquals(second.getText().toString(), text(activity, R.id.directoryTextView));

        click(activity, R.id.guideLayout);
        assertEquals(CatchupGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back from the settings closes only the settings panel.
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.settingsLayout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeScreenChannelPerDownloadAndOffStaysOff() throws Exception {
        // Two download entries are written before the screen opens, so turning the channel on
        // builds one preview program from each.
        JSONObject list = new JSONObject();
        String[] titles = {"Noon News", "Evening News"};
        for (int i = 0; i < titles.length; i++) {
            list.put(String.valueOf(i), new JSONArray().put(new JSONObject().put("fileName", titles[i] + "_" + i)
                    .put("title", titles[i]).put("desc", "d").put("startInMills", 1000L * i).put("downloadID", i)
                    .put("channelName", "BBC One").put("channelLogo", "").put("path", "/x/" + i + ".mp4").put("isNas", false)));
        }
        Files.writeString(new File(context.getFilesDir(), "null_downloaded_list_fetch.json").toPath(), list.toString());
        CatchupActivity activity = open(false);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.setNextDatabaseIdForInserts(40); // the first insert gets 41
        click(activity, R.id.settingsButton);
        Switch channel = activity.findViewById(R.id.buildChannelSwitch);
        // No channel is enabled yet, so the switch starts off.
        assertFalse(channel.isChecked());

        channel.setChecked(true);
        assertEquals("Creating channel...", ShadowToast.getTextOfLatestToast());
        // Creation runs in the background; the enabled flag is written at its end, after the
        // inserts.
        Screens.waitFor(() -> prefs.getBoolean("catchup_channel_enabled", false));
        assertEquals(41, prefs.getLong("catchup_channel_id", 0));
        var inserts = resolver.getInsertStatements();
        ContentValues values = inserts.get(0).getContentValues();
        // Three inserts: the channel, then one preview program for each of the two downloads, in
        // list order.
        assertEquals(3, inserts.size());
        assertEquals(TvContract.Channels.CONTENT_URI, inserts.get(0).getUri());
        assertEquals("bob Downloaded Catch-Up", values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        assertEquals(TvContract.Channels.TYPE_PREVIEW, values.getAsString(TvContract.Channels.COLUMN_TYPE));
        for (int i = 1; i <= 2; i++) {
            values = inserts.get(i).getContentValues();
            assertEquals(TvContract.PreviewPrograms.CONTENT_URI, inserts.get(i).getUri());
            assertEquals(41L, (long) values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
            assertEquals("BBC One", values.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
            // Each program's title is the channel name, and its short description starts with the
            // download's title.
            assertTrue(values.getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION).startsWith(titles[i - 1] + " "));
        }
        List<CatchupRecord> records = SugarRecord.listAll(CatchupRecord.class);
        // Each program's id is kept in a CatchupRecord, so turning the channel off can find what
        // was created.
        assertEquals(List.of(42L, 43L), List.of(records.get(0).getProgramId(), records.get(1).getProgramId()));

        channel.setChecked(false);
        assertEquals("Channel deleted!", ShadowToast.getTextOfLatestToast());
        // Turning the channel off deletes only the channel's URI, id 41.
        assertEquals(List.of(TvContract.buildChannelUri(41)), resolver.getDeletedUris());
        assertFalse(prefs.getBoolean("catchup_channel_enabled", true));

        // Reopening the settings leaves the channel off and creates nothing.
        activity.onBackPressed();
        click(activity, R.id.settingsButton);
        // The sleep and idle leave time for a background creation to run if reopening had started
        // one; the unchanged count of three inserts proves it did not.
        Thread.sleep(300);
        Screens.idle(300);
        assertFalse(channel.isChecked());
        assertEquals(3, resolver.getInsertStatements().size());
        assertFalse(prefs.getBoolean("catchup_channel_enabled", true));
    }

    @Test
    public void navigationButtonsAndBack() {
        // 0 stands for the back key; both ways close the screen with RESULT_OK and "catchup" as
        // the result.
        for (int id : new int[]{R.id.liveTvButton, 0}) {
            CatchupActivity activity = open(false);
            if (id == 0) {
                activity.onBackPressed();
            } else {
                click(activity, id);
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("catchup", shadowOf(activity).getResultIntent().getStringExtra("result"));
        }
        Class<?>[] screens = {Parsing.class, SeriesActivityApple.class};
        int[] buttons = {R.id.vodButton, R.id.tvSeriesButton};
        for (int i = 0; i < 2; i++) {
            CatchupActivity activity = open(false);
            click(activity, buttons[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The movies and series screens get the Xtream API link, built from the base URL, and
            // the credentials, and the catch-up screen closes behind them.
            assertEquals(server.baseUrl() + "player_api.php", next.getStringExtra("vod_link"));
            assertEquals("bob/pw", next.getStringExtra("username") + "/" + next.getStringExtra("password"));
            assertTrue(activity.isFinishing());
        }
        // The close button finishes the screen for a Stalker source too.
        CatchupActivity activity = open(true);
        click(activity, R.id.closeButton);
        assertTrue(activity.isFinishing());
    }
}

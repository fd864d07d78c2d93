/*
 * Starts PlayerActivity under Robolectric with the Intents the other screens send, against a
 * StandInServer that serves small MP4 clips and an HLS playlist from a temporary folder. Each test
 * builds an Intent with link() or episodes(), starts the activity through ready() or
 * Screens.start, then acts through clicks, key events, looper time and reflection on private
 * fields (mediaSource, trackSelector, progressTimer). It checks the resulting ExoPlayer, views,
 * toasts, dialogs, the "myiptvonline" preferences and the Realm records. The server is restarted
 * before each test, so every URL is built from the current server's baseUrl().
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.belrivio.implayer.database.EpisodeProgress;
import com.belrivio.implayer.model.VodInfo;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesItem;
import com.belrivio.implayer.database.WatchProgress;
import com.belrivio.implayer.utils.RealmConfigHelper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import io.realm.Realm;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The player's jobs, started with the extras the other screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Its root is the server's document root; the media subfolder created in startServer holds the
     * clips, so URLs take the form baseUrl() + "media/<name>".
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * The Robolectric application, shared by the Intents, the preferences and the shadowed package
     * manager in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each startServer call; port 0 lets the server take any free port.
     */
    private StandInServer server;

    /** A tiny MP4 whose movie header gives the duration. */
    static byte[] mp4(long durationMs) {
        // The ftyp box comes first, then a moov box holding an mvhd whose fields are
        // version/flags, creation and modification times (all zero), a timescale of 1000 and the
        // duration, so the duration counts milliseconds: mp4(60000) makes a 60 s clip. The rest of
        // the buffer stays zero from allocate, and the (int) cast wraps any duration above
        // Integer.MAX_VALUE.
        ByteBuffer b = ByteBuffer.allocate(8 + 8 + 8 + 100);
        b.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        b.putInt(8 + 8 + 100).put("moov".getBytes());
        b.putInt(8 + 100).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs);
        return b.array();
    }

    @Before
    public void startServer() throws Exception {
        File media = data.newFolder("media");
        // All three clips last 1 s, which the resume, next-episode and movie-progress timings
        // below depend on.
        for (String name : new String[]{"ep1.mp4", "ep2.mp4", "movie.mp4"}) {
            Files.write(new File(media, name).toPath(), mp4(1000));
        }
        // A playlist whose only entry is an English subtitle rendition, used by
        // alwaysShowCcTurnsCaptionsOnAfterStart.
        Files.writeString(new File(media, "cc.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",URI=\"en.m3u8\"\n");
        server = StandInServer.start(data.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tests chain further extras onto this; putExtra with an existing key such as "name" replaces
     * the earlier value.
     */
    private Intent link(String path) {
        return new Intent(context, PlayerActivity.class).putExtra("link", server.baseUrl() + "media/" + path)
                .putExtra("name", "Clip").putExtra("secondName", "");
    }

    /**
     * Looked up fresh on each call because a decoder toggle swaps in a new player on the same
     * PlayerView.
     */
    private static SimpleExoPlayer exo(Activity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private ActivityController<PlayerActivity> controller;

    /**
     * setup() runs create, start and resume, then this waits for STATE_READY. The controller is
     * kept so a test can call controller.stop() to trigger saving; each call replaces it, so
     * stop() only reaches the activity started last.
     */
    private PlayerActivity ready(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    private static void keyUp(Activity activity, int code) {
        // Calls onKeyUp directly rather than dispatching the event, then idles so any work the
        // handler posts has run before the assertions.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        Screens.idle();
    }

    private static void longOk(Activity activity) {
        // A DPAD_CENTER down event with repeat count 1 and FLAG_LONG_PRESS, sent through
        // dispatchKeyEvent so it reaches the activity as a real long press would.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        Screens.idle();
    }

    private static String uriOf(Activity activity) throws Exception {
        var field = PlayerActivity.class.getDeclaredField("mediaSource");
        field.setAccessible(true);
        // Reads the URI of the source being prepared now; after a restart or episode change this
        // shows which link was used.
        return ((BaseMediaSource) field.get(activity)).uri.toString();
    }

    @Test
    public void resumePromptSeeksOnYesAndOnTimeoutButNotOnClose() {
        // progressInMills 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which is why the prompt
        // text shows "01:02:05".
        Intent intent = link("movie.mp4").putExtra("catchup", true).putExtra("progress", 40).putExtra("progressInMills", 3725000L);
        PlayerActivity yes = ready(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) yes.findViewById(R.id.progressDialogTextView)).getText().toString()
                .startsWith("Would you like to resume from 01:02:05 ? ("));
        yes.findViewById(R.id.progressDialogYes).performClick();
        assertTrue(exo(yes).getCurrentPosition() >= 3725000L);

        // Closing the prompt must stop the seek even after 11 s, more than the prompt's timeout.
        PlayerActivity close = ready(intent);
        close.findViewById(R.id.progressDialogClose).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(exo(close).getCurrentPosition() < 3725000L);

        PlayerActivity timeout = ready(intent);
        // With no click at all, 11 s of looper time lets the prompt time out and seek as if Yes
        // had been chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(exo(timeout).getCurrentPosition() >= 3725000L);
    }

    @Test
    public void longOkOpensTheMenuWhoseRowsOpenTrackDialogs() {
        // Screens.start does not wait for READY, so the menu can open before tracks are known.
        PlayerActivity activity = Screens.start(PlayerActivity.class, link("movie.mp4").putExtra("catchup", true));
        longOk(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelMenuLayout).getVisibility());
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.channelMenuChannelName)).getText().toString());

        // Only while the player is not ready yet does the Video row have no tracks to offer and
        // show the toast; otherwise this check is skipped.
        if (exo(activity).getPlaybackState() != Player.STATE_READY) {
            activity.findViewById(R.id.channelMenuVideoLayout).performClick();
            assertEquals("No tracks of this kind", ShadowToast.getTextOfLatestToast());
        }
        // The Audio and Closed Captions dialogs are built from mapped tracks, so playback must be
        // ready first.
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        activity.findViewById(R.id.channelMenuAudioLayout).performClick();
        assertEquals("Audio Playback", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        activity.findViewById(R.id.channelMenuClosedCaptionLayout).performClick();
        assertEquals("Closed Captions", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void externalPlayerRowStartsTheChosenVideoApp() {
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.example.videoplayer";
        vlc.applicationInfo = new ApplicationInfo();
        vlc.applicationInfo.packageName = vlc.packageName;
        vlc.applicationInfo.nonLocalizedLabel = "Video Player";
        shadowOf(context.getPackageManager()).installPackage(vlc);
        ComponentName component = new ComponentName(vlc.packageName, vlc.packageName + ".Play");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception, which is turned into a test failure.
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);

        PlayerActivity activity = ready(link("movie.mp4").putExtra("catchup", true));
        longOk(activity);
        activity.findViewById(R.id.externalPlayerLayout).performClick();
        Screens.idle();
        VerticalGridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();

        // The player hands its own link to the chosen package, then finishes.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(vlc.packageName, view.getPackage());
        assertEquals(server.baseUrl() + "media/movie.mp4", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decoderToggleSavesAndRestartsAndButtonsShowTooltips() throws Exception {
        PlayerActivity activity = ready(link("movie.mp4").putExtra("catchup", true));
        SimpleExoPlayer first = exo(activity);
        // The toggle stores vod_software_decoder as true and builds a new player, which the
        // identity check shows, while the URI stays the same link.
        activity.findViewById(R.id.softwareButton).performClick();
        assertTrue(context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).getBoolean("vod_software_decoder", false));
        assertTrue(first != exo(activity));
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(server.baseUrl() + "media/movie.mp4", uriOf(activity));

        // Focusing a control button shows its tooltip in a PopupWindow, read back as the
        // application's latest popup.
        activity.findViewById(R.id.subtitleButton).requestFocus();
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(Screens.withText(tooltip.getContentView(), "Subtitles"));
        activity.findViewById(R.id.softwareButton).requestFocus();
        tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // After the switch to software decoding, the decoder button's tooltip reads "Hardware
        // Decoder".
        assertNotNull(Screens.withText(tooltip.getContentView(), "Hardware Decoder"));
    }

    /**
     * Two episodes of season "1" with ids 11 and 12; "episode" 0 is the index of the one starting.
     * With plex true the next episode plays its own URL; with plex false the test below expects
     * series/<username>/<password>/<id>.mp4 on the server.
     */
    private Intent episodes(boolean plex) {
        ArrayList<Episode> list = new ArrayList<>();
        list.add(new Episode("11", "Pilot", "mp4", "1", server.baseUrl() + "media/ep1.mp4"));
        list.add(new Episode("12", "Second", "mp4", "1", server.baseUrl() + "media/ep2.mp4"));
        return link("ep1.mp4").putExtra("catchup", true).putExtra("name", "Show").putExtra("season", 1)
                .putExtra("episode", 0).putExtra("username", "bob").putExtra("password", "pw")
                .putExtra("url", server.baseUrl() + "player_api.php").putExtra("nickname", "bob")
                .putExtra("percentage", 95).putParcelableArrayListExtra("episode_list", list)
                .putExtra("series_data", new SeriesItem("Show", "plot", "cast", "genre", "", ""))
                .putExtra("tv", true).putExtra("plex", plex);
    }

    @Test
    public void nextEpisodePromptPlaysTheNextAndProgressIsSaved() throws Exception {
        PlayerActivity activity = ready(episodes(true));
        // Two seconds of looper time, so the 1 s clip has played past the 95 % set by
        // "percentage".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The watch check runs every 15 s; past 95 % of the 1 s clip the prompt comes up.
        Thread.sleep(8000);
        Screens.waitFor(() -> activity.findViewById(R.id.nextEpisodeLayout).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.nextEpisodeButton).performClick();
        // The title is built from season 1 and index 1 plus one, giving "S1 E2".
        assertEquals("S1 E2", ((TextView) activity.findViewById(R.id.secondName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.nextEpisodeLayout).getVisibility());
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(server.baseUrl() + "media/ep2.mp4", uriOf(activity));

        // A decoder restart replays the episode now playing, and cancels the running progress timer.
        var timerField = PlayerActivity.class.getDeclaredField("progressTimer");
        timerField.setAccessible(true);
        // The timer is taken before the restart: Timer.schedule on a cancelled Timer throws
        // IllegalStateException, which is how the assertion below proves the cancel.
        Timer running = (Timer) timerField.get(activity);
        activity.findViewById(R.id.softwareButton).performClick();
        assertEquals(server.baseUrl() + "media/ep2.mp4", uriOf(activity));
        assertThrows(IllegalStateException.class, () -> running.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));

        // Stopping the activity writes progress to Realm, one EpisodeProgress row for each episode
        // played.
        controller.stop();
        Realm realm = Realm.getInstance(RealmConfigHelper.getConfig());
        List<EpisodeProgress> saved = realm.where(EpisodeProgress.class).equalTo("seriesName", "Show").findAll();
        assertEquals(2, saved.size());
        // The row order is not relied on; the row whose getEpisode is 1, the index of the second
        // episode, is picked.
        EpisodeProgress second = saved.get(1).getEpisode() == 1 ? saved.get(1) : saved.get(0);
        assertEquals("Show S1E2", second.getEpisodeName());
        assertEquals(0, second.getSeason());

        // Xtream episodes play from the panel's series path.
        PlayerActivity xtream = ready(episodes(false));
        // An empty message makes the handler show the prompt without waiting for the watch check.
        xtream.nextEpisodeHandler.sendEmptyMessage(0);
        Screens.idle();
        xtream.findViewById(R.id.nextEpisodeButton).performClick();
        assertEquals(server.baseUrl() + "series/bob/pw/12.mp4", uriOf(xtream));
    }

    @Test
    public void movieProgressIsSavedOnStopAndReturnedOnBack() {
        PlayerActivity activity = ready(link("movie.mp4").putExtra("catchup", true).putExtra("movie", true).putExtra("name", "Film"));
        // Half of the 1 s clip is played, so the returned progress percent is at least 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onBackPressed();
        // The first Back does not finish the activity; only the second does, and it sets the
        // result.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Film", result.getStringExtra("name"));
        assertTrue(result.getIntExtra("progress", -1) >= 50);

        // Stopping the activity saves exactly one WatchProgress row under the "name" extra.
        controller.stop();
        List<WatchProgress> saved = Realm.getInstance(RealmConfigHelper.getConfig()).where(WatchProgress.class).equalTo("name", "Film").findAll();
        assertEquals(1, saved.size());
    }

    @Test
    public void upShowsTheInfoPanelAndBackClosesLayersInOrder() {
        // The codec "h264" and the size 1920 by 1080 give the text "1920x1080 - h264" checked
        // below.
        VodInfo info = new VodInfo(7, "Film", "A plot", "Ann, Bob", "Drama", "2020", "", "", "", "h264", 1920, 1080);
        PlayerActivity activity = ready(link("movie.mp4").putExtra("catchup", true).putExtra("vod_info", info));
        // Back first closes whatever overlay is open after start, so the info panel is hidden
        // before Up opens it.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.playerInfoLayout).getVisibility() != View.VISIBLE);
        keyUp(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerInfoLayout).getVisibility());
        assertEquals("Film", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Cast: Ann, Bob", ((TextView) activity.findViewById(R.id.castView)).getText().toString());
        assertEquals("Genre: Drama", ((TextView) activity.findViewById(R.id.genreView)).getText().toString());
        assertEquals("1920x1080 - h264", ((TextView) activity.findViewById(R.id.codecView)).getText().toString());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        PlayerActivity series = ready(episodes(true));
        series.onBackPressed();
        // For a series, Down opens the panel too, filled from series_data rather than from
        // vod_info.
        keyUp(series, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Show", ((TextView) series.findViewById(R.id.titleView)).getText().toString());
        assertEquals("plot", ((TextView) series.findViewById(R.id.descView)).getText().toString());
    }

    @Test
    public void seekAndTransportKeysForCatchupAndLocalFiles() throws Exception {
        // A 60 s file in the app's files directory, played through "filePath" with "file" true
        // instead of a link.
        File local = new File(context.getFilesDir(), "rec.mp4");
        Files.write(local.toPath(), mp4(60000));
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("filePath", local.getAbsolutePath())
                .putExtra("file", true).putExtra("name", "Rec").putExtra("secondName", "Show");
        PlayerActivity activity = ready(intent);
        SimpleExoPlayer exo = exo(activity);
        activity.onBackPressed();

        // Right seeks to 10 s or beyond, Left comes back below 10 s, and Rewind returns near the
        // start and resumes play after the pause.
        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(exo.getCurrentPosition() >= 10000);
        keyUp(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(exo.getCurrentPosition() < 10000);
        keyUp(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(exo.getPlayWhenReady());
        keyUp(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(exo.getCurrentPosition() < 1000);
        assertTrue(exo.getPlayWhenReady());
    }

    @Test
    public void previewStartsMutedAndTheVolumeReturnsWhenPipEnds() {
        PlayerActivity activity = ready(link("movie.mp4"));
        // Without "catchup" the player starts muted, at volume 0, and leaving picture-in-picture
        // restores full volume 1.
        assertEquals(0f, exo(activity).getVolume(), 0f);
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(1f, exo(activity).getVolume(), 0f);
        // Outside catch-up and local files, Back is left to the screen: it stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void alwaysShowCcTurnsCaptionsOnAfterStart() throws Exception {
        context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).edit().putBoolean("always_show_cc", true).apply();
        PlayerActivity activity = ready(link("cc.m3u8").putExtra("catchup", true));
        var field = PlayerActivity.class.getDeclaredField("trackSelector");
        field.setAccessible(true);
        DefaultTrackSelector selector = (DefaultTrackSelector) field.get(activity);
        // Renderer index 2 starts disabled and is expected to be enabled once playback has begun.
        assertTrue(selector.getParameters().getRendererDisabled(2));
        Screens.waitFor(() -> !selector.getParameters().getRendererDisabled(2));
    }
}

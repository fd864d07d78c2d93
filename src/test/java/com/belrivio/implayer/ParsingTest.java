/*
 * Robolectric tests that drive the Parsing screen from the launcher form. Each test first writes a
 * catalogue with ParsingCatalog into the temporary folder. It then builds the launch intent by
 * filling in and clicking MainActivity, opens Parsing through open, and checks grids, dialogs,
 * started intents, preferences and JSON files in the app's files folder. A fresh StandInServer on
 * a free port serves the temporary folder for each test and is stopped afterwards. open stores its
 * controller in a field, so lifecycle steps act on the screen opened most recently.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The movies screen (Parsing) from the launcher against the stand-in Xtream panel and Plex server.
 * The device check's empty store refuses, so the screen asks to close once it answers; the jobs run
 * on the same activity behind it (its closing flag cleared to see their own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class ParsingTest {

    /**
     * A new folder for each test; both the catalogue files and the server read from it.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * The application context: the files folder and preferences the tests read and write are the
     * ones the screen uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set by open; the favourites-channel test drives pause and stop through it.
     */
    private ActivityController<Parsing> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and baseUrl carries that port.
        server = StandInServer.start(data.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The password is a parameter so one test can log in with a wrong one against the account
     * file's pw.
     */
    private Intent xtream(String password) {
        return Screens.fromLauncher(R.id.moviesButton, R.id.urlEdit, server.baseUrl(), R.id.usernameEdit, "bob",
                R.id.passwordEdit, password, R.id.nicknameEdit, "bob");
    }

    /**
     * The token goes into the macEdit field, and the sourcePlex radio button switches the form
     * before the movies button is clicked. The intent the click started is returned, not launched.
     */
    private Intent plex(String url, String token) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.urlEdit)).setText(url);
        ((EditText) main.findViewById(R.id.macEdit)).setText(token);
        ((EditText) main.findViewById(R.id.nicknameEdit)).setText("bob");
        ((RadioGroup) main.findViewById(R.id.sourceGroup)).check(R.id.sourcePlex);
        main.findViewById(R.id.moviesButton).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the screen and waits for the load; the device check has refused by then. */
    private Parsing open(Intent intent) {
        // setup runs the screen through create, start and resume, which begins the load.
        controller = Robolectric.buildActivity(Parsing.class, intent).setup();
        Parsing activity = controller.get();
        // The progress bar going GONE is the sign that the load has ended, whether or not it found
        // anything.
        Screens.waitFor(() -> activity.findViewById(R.id.vodProgressBar).getVisibility() == View.GONE);
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        return activity;
    }

    /** The labels of all rows of a grid's adapter. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> names(Activity activity, int gridId) {
        // A new holder is created and bound for every position, so rows that are off screen are
        // listed too and the order is the adapter's.
        RecyclerView grid = activity.findViewById(gridId);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(Screens.label(holder.itemView));
        }
        return names;
    }

    /** Focuses the row showing name in a grid (as the remote's arrows do) and returns it. */
    private static View focus(Activity activity, int gridId, String name) {
        // Idling first lets pending layout finish, so the grid has its row views.
        Screens.idle();
        View grid = activity.findViewById(gridId);
        View row = Screens.withText(grid, name);
        // Climbs from the matched text view to the grid's direct child, the row that takes focus
        // and clicks.
        while (row.getParent() != grid) {
            row = (View) row.getParent();
        }
        assertTrue(row.requestFocus());
        return row;
    }

    /** Focuses the row, then presses OK on it. */
    private static void click(Activity activity, int gridId, String name) {
        // The click's posted work, such as a grid reload, runs before the caller checks anything.
        focus(activity, gridId, name).performClick();
        Screens.idle();
    }

    /**
     * Looks up views in the activity's window. The overload taking a root is used for views inside
     * dialogs.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The row is looked up in the latest dialog, which is the menu the button just opened.
     */
    private static View menu(Activity activity, int rowId) {
        activity.findViewById(R.id.menuButton).performClick();
        return ShadowDialog.getLatestDialog().findViewById(rowId);
    }

    /**
     * Favourites, hidden groups and channel files all live in the app's files folder.
     */
    private String read(String file) throws Exception {
        return Files.readString(new File(context.getFilesDir(), file).toPath());
    }

    private void write(String file, String text) throws Exception {
        Files.writeString(new File(context.getFilesDir(), file).toPath(), text);
    }

    /** A preferences file ("myiptvonline" is the preference_file_key). */
    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Launches the player with the intent and waits for STATE_READY, which shows the link is
     * really served.
     */
    private void waitForReady(Intent play) {
        PlayerActivity player = Screens.start(PlayerActivity.class, play);
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
    }

    /** A video app taking http and scheme-less video links. */
    private String installVideoApp() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.videoplayer";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Video Player";
        shadowOf(context.getPackageManager()).installPackage(app);
        ComponentName component = new ComponentName(app.packageName, app.packageName + ".Play");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        // The null entry leaves the second filter with no data scheme.
        for (String scheme : new String[]{"http", null}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "video/*");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (scheme != null) {
                filter.addDataScheme(scheme);
            }
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        return app.packageName;
    }

    @Test
    public void xtreamLoadShowsGroupsAndPlaysFromTheInfoPanelInTheBuiltInPlayer() throws Exception {
        // The stream list is written, so the Empty category has no movies and is left out of the
        // grid below.
        ParsingCatalog.xtream(data.getRoot(), true);
        Intent intent = xtream("pw");
        assertEquals(Parsing.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.baseUrl() + "player_api.php", intent.getStringExtra("vod_link"));
        Parsing activity = open(intent);

        // Favorites and ALL come before the categories. ALL lists Bravo, Charlie, alpha, not the
        // stream file's order Bravo, alpha, Charlie.
        assertEquals(List.of("Favorites", "ALL", "Action", "Drama"), names(activity, R.id.categoryGrid));
        assertEquals(List.of("Bravo", "Charlie", "alpha"), names(activity, R.id.itemsGrid));
        // With nothing focused, the first item's name fills the info panel.
        assertEquals("Bravo", text(activity, R.id.mainSeriesName));
        click(activity, R.id.categoryGrid, "Drama");
        assertEquals("Drama", text(activity, R.id.categoryName));
        assertEquals(List.of("alpha"), names(activity, R.id.itemsGrid));

        click(activity, R.id.categoryGrid, "ALL");
        // Clicking a movie loads vod_info/11.json, so the test waits for the info panel before
        // reading cast and plot.
        click(activity, R.id.itemsGrid, "Bravo");
        Screens.waitFor(() -> activity.findViewById(R.id.infoLayout).getVisibility() == View.VISIBLE);
        assertEquals("Cast: Ann, Bob", text(activity, R.id.mainCast));
        assertEquals("A chase.", text(activity, R.id.mainDescription));
        activity.findViewById(R.id.playLayout).performClick();

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The link is base URL + movie/ + username/password/stream id.extension, giving
        // movie/bob/pw/11.mp4.
        assertEquals(server.baseUrl() + "movie/bob/pw/11.mp4", play.getStringExtra("link"));
        assertEquals("Bravo", play.getStringExtra("name"));
        waitForReady(play);
    }

    @Test
    public void chooserPlaysInAnExternalAppAndRemembersTheDefaultPlayer() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        // The app is installed before the screen opens, so the play button offers it.
        String app = installVideoApp();
        Parsing activity = open(xtream("pw"));
        click(activity, R.id.itemsGrid, "Bravo");
        Screens.waitFor(() -> activity.findViewById(R.id.infoLayout).getVisibility() == View.VISIBLE);

        // No default player is saved yet, so play opens the chooser dialog.
        activity.findViewById(R.id.playLayout).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        RecyclerView grid = chooser.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
        ((CheckBox) chooser.findViewById(R.id.defaultPlayer)).setChecked(true);
        // Idling after ticking the box lets its state be taken up before the row is clicked.
        Screens.idle();
        grid.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app, view.getPackage());
        assertEquals(server.baseUrl() + "movie/bob/pw/11.mp4", view.getDataString());
        assertFalse(chooser.isShowing());
        var prefs = prefs("myiptvonline");
        // Ticking the box saved the chosen package under default_player_vod.
        assertEquals(app, prefs.getString("default_player_vod", ""));

        // The saved player is used without asking; "iMPlayer" saved means the built-in player.
        activity.findViewById(R.id.playLayout).performClick();
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getPackage());
        // The latest dialog is still the first chooser, so no new one was shown.
        assertTrue(chooser == ShadowDialog.getLatestDialog());
        prefs.edit().putString("default_player_vod", "iMPlayer").commit();
        activity.findViewById(R.id.playLayout).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouritesSearchSortAndVerticalGridWithItsDetailsDialog() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        Parsing activity = open(xtream("pw"));
        assertEquals("Bravo", text(activity, R.id.mainSeriesName));
        // The favourites button acts on the movie in the info panel, Bravo. The list is stored in
        // bob_vod_fav.json, named after the nickname.
        activity.findViewById(R.id.favButton).performClick();
        assertEquals("Remove From Favorites", text(activity, R.id.favTextButton));
        assertEquals("[\"Bravo\"]", new JSONObject(read("bob_vod_fav.json")).getJSONArray("fav").toString());
        click(activity, R.id.categoryGrid, "Favorites");
        assertEquals("Favorites", text(activity, R.id.categoryName));
        assertEquals(List.of("Bravo"), names(activity, R.id.itemsGrid));
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("brav");
        assertEquals(List.of("Bravo"), names(activity, R.id.itemsGrid));
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("");

        click(activity, R.id.categoryGrid, "ALL");
        Spinner sort = activity.findViewById(R.id.vodSpinner);
        // Sort 1 gives alpha, Bravo, Charlie: names from A to Z regardless of case.
        sort.setSelection(1);
        Screens.idle();
        assertEquals(List.of("alpha", "Bravo", "Charlie"), names(activity, R.id.itemsGrid));
        // Sort 3 gives Charlie, alpha, Bravo, which is the order of the ratings 9, 7.5 and 5 from
        // high to low.
        sort.setSelection(3);
        Screens.idle();
        assertEquals(List.of("Charlie", "alpha", "Bravo"), names(activity, R.id.itemsGrid));
        var prefs = prefs("myiptvonline");
        assertEquals(3, prefs.getInt("sort_vod", 0));

        ((EditText) activity.findViewById(R.id.searchTextView)).setText("ALPH");
        assertEquals(List.of("alpha"), names(activity, R.id.itemsGrid));
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("");

        // The checkbox saves vertical_on and swaps in the vertical grid.
        activity.findViewById(R.id.verticalCheckBox).performClick();
        assertTrue(prefs.getBoolean("vertical_on", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verticalItemsGrid).getVisibility());
        // In the vertical grid a click opens a details dialog instead of the info panel.
        click(activity, R.id.verticalItemsGrid, "Bravo");
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog details = ShadowDialog.getLatestDialog();
        View root = details.findViewById(R.id.movieTitle).getRootView();
        assertEquals("Bravo", text(root, R.id.movieTitle));
        assertEquals("Ann, Bob", text(root, R.id.castTextView));
        assertEquals("Action", text(root, R.id.genreTextView));
        assertEquals("2020-01-01", text(root, R.id.releaseDateView));
        // Bravo is still a favourite from the start of the test, so the dialog offers removal.
        assertEquals("Remove From Favorites", text(root, R.id.favText));
        root.findViewById(R.id.favLayout).performClick();
        assertEquals("[]", new JSONObject(read("bob_vod_fav.json")).getJSONArray("fav").toString());
        // Play closes the dialog and starts the player with the same link as the info panel.
        root.findViewById(R.id.playLayout).performClick();
        assertFalse(details.isShowing());
        assertEquals(server.baseUrl() + "movie/bob/pw/11.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
    }

    @Test
    public void savedSortVerticalModeAndFavouritesComeBackOnTheNextStart() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        // Preferences and the favourites file are written before open, so the screen must read
        // them on start.
        prefs("myiptvonline").edit().putInt("sort_vod", 2).putBoolean("vertical_on", true).commit();
        write("bob_vod_fav.json", "{\"fav\":[\"Charlie\"]}");
        Parsing activity = open(xtream("pw"));
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verticalItemsGrid).getVisibility());
        // Sort 2 gives Charlie, Bravo, alpha: names from Z to A regardless of case.
        assertEquals(List.of("Charlie", "Bravo", "alpha"), names(activity, R.id.verticalItemsGrid));
        // The "ALL" row keeps its name after the sort.
        assertEquals(List.of("Favorites", "ALL", "Action", "Drama"), names(activity, R.id.categoryGrid));
        // Focusing a row updates the info panel and its favourite button to that movie.
        focus(activity, R.id.verticalItemsGrid, "Charlie");
        assertEquals("Charlie", text(activity, R.id.mainSeriesName));
        assertEquals("Remove From Favorites", text(activity, R.id.favTextButton));
        click(activity, R.id.categoryGrid, "Favorites");
        assertEquals(List.of("Charlie"), names(activity, R.id.verticalItemsGrid));
    }

    @Test
    public void settingsMenuReturnsToLiveOpensSeriesSettingsAndExits() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        String app = installVideoApp();
        Parsing activity = open(xtream("pw"));

        // Clicking Settings closes the menu and shows the settings panel in the screen itself.
        View settings = menu(activity, R.id.settingsLayout);
        Dialog menu = ShadowDialog.getLatestDialog();
        settings.performClick();
        assertFalse(menu.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vodSettingsLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.buildFavChannelSwitch).isEnabled());
        // The picker's first row is the one installed app. Choosing it saves the package and shows
        // a toast.
        activity.findViewById(R.id.defautPlayerVodLayout).performClick();
        Screens.idle();
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        picker.getChildAt(0).performClick();
        assertEquals("Player is set successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(app, prefs("myiptvonline").getString("default_player_vod", ""));
        // Back closes the settings panel rather than the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.vodSettingsLayout).getVisibility());

        // Live TV finishes with RESULT_OK and starts nothing, handing control back to the screen
        // that started this one.
        menu(activity, R.id.liveLayout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).resetIsFinishing();

        // The series screen of the default theme ("Apple"); the classic one when the theme is set so.
        menu(activity, R.id.tvLayout).performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivityApple.class.getName(), series.getComponent().getClassName());
        assertEquals(server.baseUrl() + "player_api.php", series.getStringExtra("vod_link"));
        activity.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE).edit().putString("default_series_theme", "Classic").commit();
        shadowOf(activity).resetIsFinishing();
        menu(activity, R.id.tvLayout).performClick();
        // With the theme set to Classic the series screen is Listing.
        assertEquals(Listing.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // These checks read the first series intent, which carries the nickname and has no plex
        // flag for this source.
        assertEquals("bob", series.getStringExtra("nickname"));
        assertFalse(series.hasExtra("plex"));
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();

        // Exit finishes the screen.
        menu(activity, R.id.settingsExitLayout).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenGroupsAreReadAndChangedInTheGroupManager() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        // The hidden-groups file is named after the nickname followed by vod_hidden_groups.json,
        // with no separator, and it is read on start.
        write("bobvod_hidden_groups.json", "{\"hidden_groups\":[\"Drama\"]}");
        Parsing activity = open(xtream("pw"));
        assertEquals(List.of("Favorites", "ALL", "Action"), names(activity, R.id.categoryGrid));

        menu(activity, R.id.settingsLayout).performClick();
        activity.findViewById(R.id.settingsGroupManagerLayout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.groupsHideLayout).getVisibility());
        // The manager lists every category, including Empty, which the main grid leaves out. A
        // ticked box means hidden.
        assertEquals(List.of("Action", "Drama", "Empty"), names(activity, R.id.settingsGroupManagerGrid));
        Screens.idle();
        View grid = activity.findViewById(R.id.settingsGroupManagerGrid);
        assertTrue(((CheckBox) Screens.withText(grid, "Drama")).isChecked());
        // Unticking Drama and ticking Action swaps which group is hidden. Leaving the manager
        // writes the file and rebuilds the category grid.
        Screens.withText(grid, "Drama").performClick();
        Screens.withText(grid, "Action").performClick();
        activity.findViewById(R.id.groupsHideBack).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.groupsHideLayout).getVisibility());
        assertEquals("{\"hidden_groups\":[\"Action\"]}", read("bobvod_hidden_groups.json"));
        assertEquals(List.of("Favorites", "ALL", "Drama"), names(activity, R.id.categoryGrid));
    }

    @Test
    public void mappedKeysOpenSeriesAndLiveAndTheFifthKeyRunsItsOwnFunction() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        // Key mappings are read from the preference_file_key file: a function name and a key code
        // per slot.
        prefs(context.getString(R.string.preference_file_key)).edit()
                .putString("first_func", "OPEN_LIVE_TV").putInt("first_code", KeyEvent.KEYCODE_PROG_RED)
                .putString("fifth_func", "OPEN_SERIES").putInt("fifth_code", KeyEvent.KEYCODE_PROG_BLUE).commit();
        Parsing activity = open(xtream("pw"));

        // The blue key is mapped to the fifth slot's OPEN_SERIES and opens Listing with the
        // vod_link. The screen finishes.
        activity.onKeyUp(KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE));
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(Listing.class.getName(), series.getComponent().getClassName());
        assertEquals(server.baseUrl() + "player_api.php", series.getStringExtra("vod_link"));
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();

        // The red key's OPEN_LIVE_TV finishes without starting anything.
        activity.onKeyUp(KeyEvent.KEYCODE_PROG_RED, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds an array holding one channel object. Its programs field is an array with one object
     * that maps "0", "1" and so on to entries whose first element is the program id. Those ids are
     * the preview programs the update deletes.
     */
    private static JSONArray channel(String name, long id, long... programs) throws Exception {
        JSONObject list = new JSONObject();
        for (int i = 0; i < programs.length; i++) {
            list.put("" + i, new JSONArray().put(programs[i]).put(new JSONArray().put("t" + i))
                    .put(new JSONArray().put(7)).put(new JSONArray().put(9)));
        }
        return new JSONArray().put(new JSONObject().put("name", name).put("id", id).put("nickname", "bob")
                .put("programs", new JSONArray().put(list)));
    }

    @Test
    public void favouritesChannelIsRewrittenOnStopAndOtherChannelsKeepTheirPrograms() throws Exception {
        ParsingCatalog.xtream(data.getRoot(), true);
        // This preference lives in the iMPlayerVOD file, not in myiptvonline.
        prefs("iMPlayerVOD").edit().putBoolean("fav_channel_update", true).commit();
        JSONArray series = channel("bob Series Favorites", 6, 201);
        // Channel "0" is the VOD favourites channel, id 5, with programs 101 and 102. Channel "1"
        // is a series channel that must come through unchanged.
        write("bob_leanback_channels.json", new JSONObject()
                .put("0", channel("bob VOD Favorites", 5, 101, 102)).put("1", series).toString());
        Parsing activity = open(xtream("pw"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The resolver hands out ids from this counter, and the file below records 41 for the one
        // insert.
        resolver.setNextDatabaseIdForInserts(40);
        activity.findViewById(R.id.favButton).performClick();

        // Stopping the screen starts the channel rewrite. The test waits for the toast that marks
        // its end.
        controller.pause().stop();
        assertEquals("Updating Android TV Favorites Channel...", ShadowToast.getTextOfLatestToast());
        Screens.waitFor(() -> "Finished updating favorites channel".equals(ShadowToast.getTextOfLatestToast()));

        // The old programs 101 and 102 are deleted, and only the new favourite Bravo is inserted,
        // on channel 5.
        assertEquals(List.of(TvContract.buildPreviewProgramUri(101), TvContract.buildPreviewProgramUri(102)), resolver.getDeletedUris());
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues program = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(TvContract.PreviewPrograms.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals(5L, (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        assertEquals("Bravo", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        // The intent URI carries the stream id URL-encoded, with %3D as "=".
        assertTrue(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI).contains("vod_id%3D11"));

        JSONObject saved = new JSONObject(read("bob_leanback_channels.json"));
        JSONObject programs = saved.getJSONArray("0").getJSONObject(0).getJSONArray("programs").getJSONObject(0);
        assertEquals(1, programs.length());
        // Channel "0" now holds a single program with the inserted id.
        assertEquals(41, programs.getJSONArray("0").getLong(0));
        assertEquals(series.toString(), saved.getJSONArray("1").toString());
    }

    @Test
    public void plexLibraryLoadsShowsItsInfoAndPlaysOnClick() throws Exception {
        ParsingCatalog.plex(data.getRoot());
        Parsing activity = open(plex(server.baseUrl(), "tok"));

        // Only the movie-type section becomes a category, so the show section is dropped.
        assertEquals(List.of("Favorites", "ALL", "Films"), names(activity, R.id.categoryGrid));
        assertEquals(List.of("Plex Film"), names(activity, R.id.itemsGrid));
        // The info panel is shown at once with the cast from the Role tags. Its play button is
        // hidden, so a click on the item plays it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.infoLayout).getVisibility());
        assertEquals("Cast: Cy", text(activity, R.id.mainCast));
        assertEquals("On a boat.", text(activity, R.id.mainDescription));
        assertEquals(View.GONE, activity.findViewById(R.id.playLayout).getVisibility());

        click(activity, R.id.itemsGrid, "Plex Film");
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The link is the base URL plus the part key without its leading slash, with the token
        // added as X-Plex-Token.
        assertEquals(server.baseUrl() + "library/parts/501/1/file.mp4?X-Plex-Token=tok", play.getStringExtra("link"));
        assertEquals("Plex Film", play.getStringExtra("name"));
        waitForReady(play);

        menu(activity, R.id.tvLayout).performClick();
        Intent series = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivityApple.class.getName(), series.getComponent().getClassName());
        assertTrue(series.getBooleanExtra("plex", false));
        assertEquals("tok", series.getStringExtra("token"));
        // The ip extra is the host of the server address.
        assertEquals("127.0.0.1", series.getStringExtra("ip"));
    }

    @Test
    public void plexAddressWithoutAPortReachesTheServerOnTheSchemesDefaultPort() throws Exception {
        ParsingCatalog.plex(data.getRoot());
        // A second, HTTPS server on port 443. Its keystore and password come from system
        // properties. The server from startServer keeps running beside it.
        StandInServer https = StandInServer.startHttps(data.getRoot(), 443, new File(System.getProperty("standin.keystore")),
                System.getProperty("standin.keystore.password").toCharArray());
        try {
            Parsing activity = open(plex("https://127.0.0.1", "tok"));
            assertEquals(List.of("Plex Film"), names(activity, R.id.itemsGrid));
            click(activity, R.id.itemsGrid, "Plex Film");
            // The address has no port, so the link gets the scheme's default port 443 written out.
            assertEquals("https://127.0.0.1:443/library/parts/501/1/file.mp4?X-Plex-Token=tok",
                    shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        } finally {
            // Stopped in finally so port 443 is freed even when an assertion fails.
            https.stop();
        }
    }

    /**
     * The error dialog leaves the screen open until Cancel is clicked. Cancel dismisses the dialog
     * and finishes the screen.
     */
    private void assertNoVodDialogCloses(Parsing activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.findViewById(R.id.cancel).getRootView();
        assertNotNull(Screens.withText(root, "Error"));
        assertEquals("Seems like your provider does not offer VOD service!", text(root, R.id.descTextView));
        assertFalse(activity.isFinishing());
        root.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCatalogueWrongCredentialsAndWrongTokenShowTheNoVodErrorThatCloses() throws Exception {
        // The plex files are written too, so the wrong-token case below has a catalogue that it
        // fails to reach.
        ParsingCatalog.xtream(data.getRoot(), false);
        ParsingCatalog.plex(data.getRoot());
        Parsing empty = open(xtream("pw"));
        // Rows again, with nothing loaded: the screen stays.
        CheckBox vertical = empty.findViewById(R.id.verticalCheckBox);
        vertical.setChecked(true);
        vertical.setChecked(false);
        assertNoVodDialogCloses(empty);
        // With movies now present, the error still comes from the wrong password and then the
        // wrong token. Each open replaces the controller.
        ParsingCatalog.xtream(data.getRoot(), true);
        assertNoVodDialogCloses(open(xtream("wrong")));
        assertNoVodDialogCloses(open(plex(server.baseUrl(), "bad")));
    }
}

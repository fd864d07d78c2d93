/*
 * Drives the Listing activity end to end under Robolectric. Each test writes the catalogue, starts
 * the server, fills the launcher form in MainActivity, takes the intent its Series button starts
 * and builds Listing from that intent. The tests then check grids, panels, dialogs, shared
 * preferences and the JSON files the screen keeps in the app's files folder. Helpers wrap view
 * lookups, clicks and key events, and after each step they run the main looper so posted work has
 * landed before the asserts. The server, the data folder, the preferences and the latest
 * controller are shared by the helpers within one test.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import java.io.File;
import java.nio.file.Files;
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

import standin.StandInServer;

/** The series screen (classic theme), started from the launcher, against the stand-in Xtream panel and Plex server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ListingTest {

    /**
     * A new folder for each test, used as the server's data root. Tests may rewrite catalogue
     * files in it while the server runs.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file the screen reads, so values committed before open() are in place
     * when the screen starts.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    private StandInServer server;
    /**
     * Holds only the most recently opened Listing, which the channel test needs in order to pause
     * and stop it.
     */
    private ActivityController<Listing> controller;

    @Before
    public void startServer() throws Exception {
        // The catalogue must exist on disk before the server is started over that folder.
        ListingCatalog.xtream(data.getRoot());
        ListingCatalog.plex(data.getRoot());
        // No test hard-codes the address; each one reads server.baseUrl().
        server = StandInServer.start(data.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher's form for the classic theme and one source; returns the intent the Series button started. */
    private Intent fromLauncher(String url, boolean plex, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.themeClassic).performClick();
        main.findViewById(plex ? R.id.sourcePlex : R.id.sourceXtream).performClick();
        // The arrays pair by index: URL, account name, password, account name again as nickname,
        // and the Plex token in the last field. All five are typed for either source.
        int[] ids = {R.id.urlEdit, R.id.usernameEdit, R.id.passwordEdit, R.id.nicknameEdit, R.id.macEdit};
        String[] texts = {url, "bob", password, "bob", "tok"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) main.findViewById(ids[i])).setText(texts[i]);
        }
        main.findViewById(R.id.seriesButton).performClick();
        // Returns the intent started by the Series button and removes it from the shadow's queue.
        // It returns null if nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private Listing open(Intent intent) {
        // Failing here means the launcher started some other screen.
        assertEquals(Listing.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Listing.class, intent).setup();
        Listing activity = controller.get();
        // Waits until the progress bar is no longer visible, which the tests take as the end of
        // loading.
        Screens.waitFor(() -> !shown(activity, R.id.vodProgressBar));
        settle();
        return activity;
    }

    private Listing open() {
        // Xtream source with the correct password.
        return open(fromLauncher(server.baseUrl(), false, "pw"));
    }

    /** Runs the main looper a little (layout passes, posted selections). */
    private static void settle() {
        Screens.idle(50);
    }

    private static RecyclerView grid(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(RecyclerView grid, int position) {
        settle();
        // A RecyclerView only has a view holder for rows it has laid out, so the lookup below
        // would return null without this wait.
        Screens.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView grid, int position) {
        row(grid, position).performClick();
        settle();
    }

    private static void click(Activity activity, int gridId, int position) {
        click(grid(activity, gridId), position);
    }

    private static String label(Activity activity, int gridId, int position) {
        return Screens.label(row(grid(activity, gridId), position));
    }

    /** The labels of all rows of a grid, joined with "|". */
    private static String labels(Activity activity, int gridId) {
        StringBuilder all = new StringBuilder();
        // Walks every adapter position through row(), so each row has to be bound before its label
        // can be read. Four series give "Breaking Point|Alpha House|Zebra Crossing|Lone Star".
        for (int i = 0; i < count(activity, gridId); i++) {
            all.append(i == 0 ? "" : "|").append(label(activity, gridId, i));
        }
        return all.toString();
    }

    private static boolean shown(Activity activity, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int count(Activity activity, int id) {
        return grid(activity, id).getAdapter().getItemCount();
    }

    private static void keyUp(Activity activity, int code) {
        // Calls the activity's key-up handler directly, with no key-down and no dispatch through
        // the view tree.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** Back, more than 300 ms after the last press (the screen times presses with the wall clock). */
    private static void back(Activity activity) throws InterruptedException {
        // Without the sleep, two back() calls would land within 300 ms and count as a quick double
        // press. The exit test makes that double press on purpose by calling onBackPressed
        // straight after back().
        Thread.sleep(320);
        activity.onBackPressed();
        settle();
    }

    /** A file of the app's files folder; "" while it is missing. */
    private String read(String name) {
        try {
            // Any failure, including a missing file, gives "".
            return Files.readString(new File(context.getFilesDir(), name).toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private JSONObject file(String name) throws Exception {
        // A missing file gives "", which JSONObject rejects with JSONException, so the test fails
        // there.
        return new JSONObject(read(name));
    }

    private void seasons(Listing activity, int seriesCell) {
        // Clicks a cell of the horizontal grid and waits until the seasons panel is visible.
        click(grid(activity, R.id.itemsGrid), seriesCell);
        Screens.waitFor(() -> shown(activity, R.id.seasonsLayout));
        settle();
    }

    /** Menu button, Settings row, and the group hider when groups is true. */
    private static void openSettings(Activity activity, boolean groups) {
        activity.findViewById(R.id.menuButton).performClick();
        // The latest dialog is the menu that the button has just shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsLayout).performClick();
        if (groups) {
            activity.findViewById(R.id.settingsGroupManagerLayout).performClick();
        }
        settle();
    }

    @Test
    public void loadsCategoriesAndSeriesAndChoosingACategoryFillsTheGrid() {
        Listing activity = open();
        // Favorites and ALL come first, and Empty, which has no series, is missing.
        assertEquals("Favorites|ALL|Drama|Comedy|Solo", labels(activity, R.id.categoryGrid));
        assertEquals("ALL", text(activity, R.id.categoryName));
        // ALL keeps the order of series.json.
        assertEquals("Breaking Point|Alpha House|Zebra Crossing|Lone Star", labels(activity, R.id.itemsGrid));

        // Positions are 0 Favorites, 1 ALL, 2 Drama, 3 Comedy, 4 Solo.
        click(activity, R.id.categoryGrid, 2);
        assertEquals("Drama", text(activity, R.id.categoryName));
        assertEquals("Breaking Point|Alpha House", labels(activity, R.id.itemsGrid));
        click(activity, R.id.categoryGrid, 4);
        assertEquals("Solo", text(activity, R.id.categoryName));
        assertEquals("Lone Star", labels(activity, R.id.itemsGrid));
    }

    @Test
    public void infoPanelShowsTheFirstSeriesThenTheFocusedOne() {
        Listing activity = open();
        assertEquals("Breaking Point", text(activity, R.id.mainSeriesName));
        assertEquals("About Breaking Point.", text(activity, R.id.mainDescription));
        assertEquals("Cast: Ann Lee", text(activity, R.id.mainCast));
        // The release day comes from series id 10.
        assertEquals("Released Date: 2020-01-01     Rating: 8/10     Genre: Drama", text(activity, R.id.mainInfo));
        assertEquals("Add to Favorites", text(activity, R.id.favTextButton));

        // Moving focus alone updates the info panel, with no click.
        row(grid(activity, R.id.itemsGrid), 1).requestFocus();
        assertEquals("Alpha House", text(activity, R.id.mainSeriesName));
    }

    @Test
    public void categoryPanelSlidesOutOnRightAndBackOnItsButton() {
        Listing activity = open();
        assertTrue(shown(activity, R.id.categoryLayout));
        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Gives the slide-out time to finish before visibility is checked.
        Screens.idle(600);
        assertFalse(shown(activity, R.id.categoryLayout));
        activity.findViewById(R.id.catButton).performClick();
        assertTrue(shown(activity, R.id.categoryLayout));
    }

    @Test
    public void favouriteToggleWritesTheFileAndFillsTheFavouritesRow() throws Exception {
        Listing activity = open();
        activity.findViewById(R.id.favButton).performClick();
        assertEquals("Remove From Favorites", text(activity, R.id.favTextButton));
        // The file name is the account name followed by _series_fav.json. Its fav array holds
        // series names.
        assertEquals("[\"Breaking Point\"]", file("bob_series_fav.json").getJSONArray("fav").toString());

        click(activity, R.id.categoryGrid, 0);
        assertEquals("Favorites", text(activity, R.id.categoryName));
        assertEquals("Breaking Point", labels(activity, R.id.itemsGrid));
        ((EditText) activity.findViewById(R.id.searchTextView)).setText("point");
        settle();
        assertEquals("Breaking Point", labels(activity, R.id.itemsGrid));
        // A second Listing reads the saved file and shows the first series as a favourite. It also
        // replaces controller.
        assertEquals("Remove From Favorites", text(open(), R.id.favTextButton));

        // The first activity is still usable and removes the favourite again.
        activity.findViewById(R.id.favButton).performClick();
        assertEquals("Add to Favorites", text(activity, R.id.favTextButton));
        assertEquals(0, file("bob_series_fav.json").getJSONArray("fav").length());
    }

    @Test
    public void searchFiltersTheChosenCategoryByNameIgnoringCase() {
        Listing activity = open();
        EditText search = activity.findViewById(R.id.searchTextView);
        click(activity, R.id.categoryGrid, 1);
        // Position 1 is ALL, and "STAR" finds "Lone Star", so case is ignored.
        search.setText("STAR");
        settle();
        assertEquals("Lone Star", labels(activity, R.id.itemsGrid));

        click(activity, R.id.categoryGrid, 2);
        search.setText("point");
        settle();
        assertEquals("Breaking Point", labels(activity, R.id.itemsGrid));
        search.setText("star");
        settle();
        // Lone Star is not in Drama, so the search only covers the chosen category.
        assertEquals(0, count(activity, R.id.itemsGrid));
    }

    @Test
    public void sortOrdersTheSeriesAndIsRestoredOnTheNextStart() {
        Listing activity = open();
        Spinner sort = activity.findViewById(R.id.seriesSpinner);
        // Indexed by spinner position: 1 is A to Z, 2 is Z to A, and 3 follows last_modified
        // descending (300, 200, 100, 50). Position 0 is not checked.
        String[] orders = {"", "Alpha House|Breaking Point|Lone Star|Zebra Crossing",
            "Zebra Crossing|Lone Star|Breaking Point|Alpha House", "Breaking Point|Zebra Crossing|Alpha House|Lone Star"};
        // Each selection differs from the one before, and the loop ends on 2, the value the
        // restart check reads back.
        for (int pos : new int[]{1, 3, 2}) {
            sort.setSelection(pos);
            settle();
            // sort_series stores the spinner position.
            assertEquals(pos, prefs.getInt("sort_series", 0));
            assertEquals(orders[pos], labels(activity, R.id.itemsGrid));
        }
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(true);
        // The vertical grid takes over the order already chosen.
        assertEquals(orders[2], labels(activity, R.id.verticalItemsGrid));
        sort.setSelection(1);
        settle();
        assertEquals(orders[1], labels(activity, R.id.verticalItemsGrid));
        // Selecting 2 again leaves 2 stored for the next start.
        sort.setSelection(2);
        settle();
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(false);

        Listing again = open();
        // The fresh screen reads sort_series back into the spinner and sorts with it.
        assertEquals(2, ((Spinner) again.findViewById(R.id.seriesSpinner)).getSelectedItemPosition());
        assertEquals(orders[2], labels(again, R.id.itemsGrid));
    }

    @Test
    public void verticalGridIsKeptAndOpensTheDetailsDialogWhosePlayShowsSeasons() throws Exception {
        Listing activity = open();
        ((CheckBox) activity.findViewById(R.id.verticalCheckBox)).setChecked(true);
        settle();
        // The tick is stored under vertical_on.
        assertTrue(prefs.getBoolean("vertical_on", false));
        assertFalse(shown(activity, R.id.itemsGrid));
        assertEquals("Breaking Point|Alpha House|Zebra Crossing|Lone Star", labels(activity, R.id.verticalItemsGrid));
        RecyclerView vertical = grid(activity, R.id.verticalItemsGrid);
        // Rows 0 and 3 share a top edge, so all four series sit on one line of the vertical grid.
        assertEquals(row(vertical, 0).getTop(), row(vertical, 3).getTop());

        Listing again = open();
        assertTrue(((CheckBox) again.findViewById(R.id.verticalCheckBox)).isChecked());
        // In the vertical grid a click opens a details dialog instead of the seasons panel.
        click(again, R.id.verticalItemsGrid, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Breaking Point", text(details, R.id.movieTitle));
        assertEquals("About Breaking Point.", text(details, R.id.descTextView));
        details.findViewById(R.id.favLayout).performClick();
        assertEquals("Remove From Favorites", text(details, R.id.favText));
        assertEquals("[\"Breaking Point\"]", file("bob_series_fav.json").getJSONArray("fav").toString());
        // Play closes the dialog and opens that series' seasons, two for Breaking Point.
        details.findViewById(R.id.playLayout).performClick();
        assertFalse(details.isShowing());
        Screens.waitFor(() -> shown(again, R.id.seasonsLayout));
        assertEquals(2, count(again, R.id.seasonsGirdView));

        ((CheckBox) again.findViewById(R.id.verticalCheckBox)).setChecked(false);
        assertFalse(prefs.getBoolean("vertical_on", true));
        assertTrue(shown(again, R.id.itemsGrid));
    }

    @Test
    public void openingASeriesShowsItsSeasonsInOrderAndEachSeasonsEpisodes() {
        Listing activity = open();
        seasons(activity, 0);
        // The main grid is hidden while the seasons panel is shown.
        assertFalse(shown(activity, R.id.mainGridLayout));
        assertEquals("Season 1|Season 2", labels(activity, R.id.seasonsGirdView));

        click(activity, R.id.seasonsGirdView, 1);
        // The heading is the series name, " - ", then the season number.
        assertEquals("Breaking Point - 2", text(activity, R.id.serieName));
        assertEquals("1. Return", labels(activity, R.id.episodesGridView));
        click(activity, R.id.seasonsGirdView, 0);
        assertEquals("Breaking Point - 1", text(activity, R.id.serieName));
        // Episodes are numbered from 1 within their season and keep the file order.
        assertEquals("1. Pilot|2. Second", labels(activity, R.id.episodesGridView));
    }

    @Test
    public void episodePlaysInTheBuiltInPlayerWhenThatIsTheDefault() {
        // "iMPlayer" selects the built-in player. commit writes the value synchronously, before
        // the screen starts.
        prefs.edit().putString("default_player_vod", "iMPlayer").commit();
        Listing activity = open();
        seasons(activity, 0);
        click(activity, R.id.seasonsGirdView, 0);
        click(activity, R.id.episodesGridView, 0);

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The link is the base URL, "series/", account name, password, then episode id and
        // container extension.
        assertEquals(server.baseUrl() + "series/bob/pw/1001.mp4", play.getStringExtra("link"));
        assertTrue(play.getBooleanExtra("catchup", false));
        assertEquals("Breaking Point", play.getStringExtra("name"));
        // Beyond the intent, this checks that the player actually opens the media file written for
        // 1001.
        assertPlays(play);
    }

    private static void assertPlays(Intent play) {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // STATE_READY means ExoPlayer has loaded enough media to play.
        Screens.waitFor(() -> exo.getPlaybackState() == Player.STATE_READY);
    }

    /** Installs a video app that opens http video links (the series tests' external player). */
    static PackageInfo installVideoApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.videoplayer";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Video Player";
        shadowOf(context.getPackageManager()).installPackage(app);
        ComponentName component = new ComponentName(app.packageName, app.packageName + ".Play");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return app;
    }

    @Test
    public void chooserStartsTheBuiltInPlayerOrAVideoAppAndTheTickMakesItTheDefault() throws Exception {
        // The app is installed before the screen opens, so the chooser can list it.
        PackageInfo app = installVideoApp();
        Listing activity = open();
        seasons(activity, 0);
        click(activity, R.id.seasonsGirdView, 0);
        RecyclerView episodes = grid(activity, R.id.episodesGridView);
        // The mkv episode has no media file, which is not needed because only the link is checked.
        String second = server.baseUrl() + "series/bob/pw/1002.mkv";

        // With no default player stored, clicking an episode opens the chooser dialog.
        click(episodes, 1);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // This row starts an intent carrying a link extra, as the built-in player gets. The tick
        // was not set, so no default is stored.
        chooser.findViewById(R.id.row).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(second, shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        assertEquals("", prefs.getString("default_player_vod", ""));

        click(episodes, 1);
        chooser = ShadowDialog.getLatestDialog();
        RecyclerView apps = chooser.findViewById(R.id.recyclerView);
        // The installed video app is the only entry in the list.
        assertEquals(1, apps.getAdapter().getItemCount());
        ((CheckBox) chooser.findViewById(R.id.defaultPlayer)).setChecked(true);
        click(apps, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.packageName, view.getPackage());
        assertEquals(second, view.getDataString());
        assertEquals("video/*", view.getType());
        assertEquals(app.packageName, prefs.getString("default_player_vod", ""));

        // With the default set, no new dialog appears and the episode goes straight to the app.
        click(episodes, 0);
        assertEquals(chooser, ShadowDialog.getLatestDialog());
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.packageName, view.getPackage());
        assertEquals(server.baseUrl() + "series/bob/pw/1001.mp4", view.getDataString());
    }

    @Test
    public void settingsMenuOpensSettingsVodExitOrLiveFromButtonMenuKeyAndLongOk() {
        Listing activity = open();
        openSettings(activity, false);
        assertTrue(shown(activity, R.id.vodSettingsLayout));
        // In the series settings the favourite-channel switch is disabled and the default VOD
        // player row is hidden.
        assertFalse(activity.findViewById(R.id.buildFavChannelSwitch).isEnabled());
        assertFalse(shown(activity, R.id.defautPlayerVodLayout));

        keyUp(activity, KeyEvent.KEYCODE_MENU);
        ShadowDialog.getLatestDialog().findViewById(R.id.vodLayout).performClick();
        Intent vod = shadowOf(activity).getNextStartedActivity();
        assertEquals(Parsing.class.getName(), vod.getComponent().getClassName());
        // vod_link is the base URL followed by player_api.php.
        assertEquals(server.baseUrl() + "player_api.php", vod.getStringExtra("vod_link"));
        assertEquals("bob", vod.getStringExtra("nickname"));
        // Switching to movies finishes the series screen.
        assertTrue(activity.isFinishing());

        Listing other = open();
        // An ACTION_DOWN of DPAD_CENTER with FLAG_LONG_PRESS and repeat count 1 opens the same
        // menu.
        other.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.settingsExitLayout).performClick();
        assertTrue(other.isFinishing());
        // Clears the finishing flag so that the live-TV check below is not satisfied by the exit
        // already made.
        shadowOf(other).resetIsFinishing();
        menu.findViewById(R.id.liveLayout).performClick();
        // Live TV hands RESULT_OK back to the caller and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void groupHiderListsEveryCategoryAndHidesTheTickedOnes() throws Exception {
        Listing activity = open();
        openSettings(activity, true);
        // Solo holds one series: the hide list used to read each category's second series and left it out.
        assertEquals("Drama|Comedy|Solo", labels(activity, R.id.settingsGroupManagerGrid));
        // Ticks position 1, which is Comedy.
        click(activity, R.id.settingsGroupManagerGrid, 1);
        activity.findViewById(R.id.groupsHideBack).performClick();
        settle();
        assertFalse(shown(activity, R.id.groupsHideLayout));
        // This file name joins the account name and series_hidden_groups.json with no underscore.
        assertEquals("[\"Comedy\"]", file("bobseries_hidden_groups.json").getJSONArray("hidden_groups").toString());
        // Comedy leaves the category grid as soon as the hider closes.
        assertEquals("Favorites|ALL|Drama|Solo", labels(activity, R.id.categoryGrid));

        Listing again = open();
        // Four entries: Favorites, ALL, Drama, Solo.
        assertEquals(4, count(again, R.id.categoryGrid));
        openSettings(again, true);
        // Each row of the hider is itself a CheckBox.
        assertTrue(((CheckBox) row(grid(again, R.id.settingsGroupManagerGrid), 1)).isChecked());
    }

    @Test
    public void customKeysOpenMoviesOrGoBackToLiveTv() {
        prefs.edit().putInt("first_code", KeyEvent.KEYCODE_PROG_RED).putString("first_func", "OPEN_VOD")
                .putInt("third_code", KeyEvent.KEYCODE_PROG_GREEN).putString("third_func", "OPEN_LIVE_TV")
                .putInt("ten_code", KeyEvent.KEYCODE_PROG_BLUE).commit();
        Listing activity = open();
        keyUp(activity, KeyEvent.KEYCODE_PROG_BLUE);
        assertFalse(activity.isFinishing());
        keyUp(activity, KeyEvent.KEYCODE_PROG_RED);
        Intent vod = shadowOf(activity).getNextStartedActivity();
        assertEquals(Parsing.class.getName(), vod.getComponent().getClassName());
        assertEquals(server.baseUrl() + "player_api.php", vod.getStringExtra("vod_link"));
        // This path passes the account in a username extra, where the menu path used nickname.
        assertEquals("bob", vod.getStringExtra("username"));
        assertTrue(activity.isFinishing());

        Listing other = open();
        keyUp(other, KeyEvent.KEYCODE_PROG_GREEN);
        assertTrue(other.isFinishing());
        // Live TV finishes the screen without starting another activity.
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void backClosesTheInnermostPanelAndTwoQuickPressesAskToExit() throws Exception {
        Listing activity = open();
        seasons(activity, 0);
        // The first back closes the seasons panel only.
        back(activity);
        assertFalse(shown(activity, R.id.seasonsLayout));
        assertTrue(shown(activity, R.id.mainGridLayout));

        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        Screens.idle(600);
        // A back press brings the hidden category panel back.
        back(activity);
        assertTrue(shown(activity, R.id.categoryLayout));

        openSettings(activity, true);
        // Leaving the group hider writes the hidden-groups file even with nothing ticked, then the
        // next back closes settings.
        back(activity);
        assertFalse(shown(activity, R.id.groupsHideLayout));
        assertTrue(shown(activity, R.id.vodSettingsLayout));
        assertEquals("{\"hidden_groups\":[]}", read("bobseries_hidden_groups.json"));
        back(activity);
        assertFalse(shown(activity, R.id.vodSettingsLayout));

        // Kept so the test can prove that a new dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        back(activity);
        // This press comes straight after back(), so the two count as quick: a dialog asks to
        // exit, and the screen does not finish yet.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isFinishing());
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(before, exit);
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopRewritesOnlyTheSeriesFavouritesChannelWhenUpdatesAreOn() throws Exception {
        // fav_channel_update lives in its own preference file, iMPlayerVOD.
        context.getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE).edit().putBoolean("fav_channel_update", true).commit();
        // Channel "0" is the series favourites channel, id 7 with program 101. Channel "1" is the
        // VOD favourites channel, id 8 with program 201.
        String channels = "{\"0\":[{\"name\":\"bob TV Series Favorites\",\"id\":7,\"nickname\":\"bob\",\"programs\":[{\"0\":[101,[],[],[]]}]}],"
                + "\"1\":[{\"name\":\"bob VOD Favorites\",\"id\":8,\"nickname\":\"bob\",\"programs\":[{\"0\":[201,[\"Old\"],[],[]]}]}]}";
        Files.writeString(new File(context.getFilesDir(), "bob_leanback_channels.json").toPath(), channels);
        Listing activity = open();
        activity.findViewById(R.id.favButton).performClick();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

        // Stopping the screen is what starts the rewrite.
        controller.pause().stop();
        // The file is truncated before it is written again: wait for the new text, not the empty file.
        Screens.waitFor(() -> !channels.equals(read("bob_leanback_channels.json")) && !read("bob_leanback_channels.json").isEmpty());
        // Only the old series program is deleted. One program for the new favourite is inserted
        // into channel 7.
        assertEquals(List.of(TvContract.buildPreviewProgramUri(101)), resolver.getDeletedUris());
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues program = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Breaking Point", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals(7L, (long) program.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));

        JSONObject saved = file("bob_leanback_channels.json");
        JSONObject favPrograms = saved.getJSONArray("0").getJSONObject(0).getJSONArray("programs").getJSONObject(0);
        assertEquals(1, favPrograms.length());
        // A new program id replaces 101 under channel "0", while channel "1" keeps its entry
        // unchanged.
        assertNotEquals(101L, favPrograms.getJSONArray("0").getLong(0));
        JSONArray other = saved.getJSONArray("1").getJSONObject(0).getJSONArray("programs").getJSONObject(0).getJSONArray("0");
        assertEquals("[201,[\"Old\"],[],[]]", other.toString());
    }

    @Test
    public void noSeriesOrARefusedAccountShowsTheErrorWhoseButtonFinishes() throws Exception {
        // The first pass is refused for its password. The second uses the correct password against
        // the empty series list written at the end of the first pass. Both show the same error.
        for (String password : new String[]{"wrong", "pw"}) {
            Listing activity = open(fromLauncher(server.baseUrl(), false, password));
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals("Error", text(error, R.id.title));
            assertEquals("Seems like your provider does not offer any Series service!", text(error, R.id.descTextView));
            // Rows again, with no series loaded: the screen stays.
            CheckBox vertical = activity.findViewById(R.id.verticalCheckBox);
            vertical.setChecked(true);
            vertical.setChecked(false);
            assertTrue(shown(activity, R.id.itemsGrid));
            error.findViewById(R.id.cancel).performClick();
            assertTrue(activity.isFinishing());
            Files.writeString(new File(data.getRoot(), "xtream/series.json").toPath(), "[]");
        }
    }

    @Test
    public void plexShowsLoadOpenAndPlayTheirEpisodes() {
        prefs.edit().putString("default_player_vod", "iMPlayer").commit();
        // Plex source with an empty password. The token comes from the last form field.
        Listing activity = open(fromLauncher(server.baseUrl(), true, ""));
        // The movie section and the empty Kids section are both missing.
        assertEquals("Favorites|ALL|TV Shows", labels(activity, R.id.categoryGrid));
        assertEquals("Northern Lights", text(activity, R.id.mainSeriesName));
        // The cast line is built from the show's Role tags.
        assertEquals("Cast: Kim Park", text(activity, R.id.mainCast));

        seasons(activity, 0);
        // Seasons come from the parentIndex of each leaf.
        assertEquals("Season 1|Season 2", labels(activity, R.id.seasonsGirdView));
        click(activity, R.id.seasonsGirdView, 1);
        assertEquals("Northern Lights - 2", text(activity, R.id.serieName));
        click(activity, R.id.seasonsGirdView, 0);
        click(activity, R.id.episodesGridView, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The link is the base URL, the part key without its leading slash, and ?X-Plex-Token=
        // with the token.
        assertEquals(server.baseUrl() + "library/parts/601/1/file.mp4?X-Plex-Token=tok", play.getStringExtra("link"));
        assertEquals("Northern Lights", play.getStringExtra("name"));
        assertPlays(play);
    }
}

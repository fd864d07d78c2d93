/*
 * Robolectric tests that drive the Apple-theme series screen from start to finish. Each test
 * serves a catalog, written into a temporary folder, from a local HTTP server. It fills the
 * launcher form for one source, clicks Series, then builds the started SeriesActivityApple and
 * waits until its progress bar hides. The helpers read grids by creating and binding view holders
 * directly, click views and idle the main looper, and read or write the per-user JSON files in the
 * app's files folder. The tests then check row labels, detail text, saved preferences and files,
 * and the intents that were started. The youtube.host property and the static tmdbApiKey belong to
 * the whole process, so stopServers resets them after every test.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrivio.implayer.Screens.waitFor;
import static com.belrivio.implayer.Screens.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.leanback.widget.BaseGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.implayer.models.Episode;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.orm.SugarContext;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The series screen of the Apple theme, started from the launcher's Series button, against the
 * stand-in Xtream panel, Plex, Emby, TMDB and YouTube (AppleCatalog).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SeriesAppleTest {

    /**
     * Expected grid text in the format labels() produces: a row title, ":" and that row's posters
     * joined by commas, with rows separated by "|". The ALL row lists the three series in catalog
     * order, and the Drama row lists two of them.
     */
    private static final String ALL = "ALL:Breaking Point,Alpha House,Zebra Crossing|Drama:Breaking Point,Alpha House";

    /**
     * Root folder for the server's catalog and media files; JUnit creates a new one before each
     * test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * The activities write their JSON files into this context's files folder, which read() and
     * write() also use, so the tests see exactly what the screens saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screens read and write, so the tests can set it up beforehand
     * and check the keys the screens store.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    private StandInServer server;
    /**
     * Only the trailer test starts this second server, so it stays null elsewhere and stopServers
     * checks for null before stopping it.
     */
    private StandInServer https;
    /**
     * Ends with a slash, because the expected links are built as base + "series/..." or base +
     * "player_api.php".
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // As the app does at start: Realm keeps its stores in this test's files folder.
        Realm.init(context);
        server = StandInServer.start(data.getRoot(), 0);
        base = server.baseUrl();
        // The catalog is written after the server reports its base URL and is given that URL, so
        // the links the screen builds and the links the tests expect both start with base.
        AppleCatalog.write(data.getRoot(), base);
    }

    @After
    public void stopServers() {
        server.stop();
        if (https != null) {
            https.stop();
        }
        // Both values are process-wide, so without this reset a trailer test's YouTube host and
        // TMDB key would carry into whichever test runs next.
        System.clearProperty("youtube.host");
        VodActivityApple.tmdbApiKey = "";
    }

    /** The launcher with this source chosen and the form filled; the series screen it starts, loaded. */
    private SeriesActivityApple open(int source) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(source).performClick();
        // Ids and texts are paired by index, and all six fields are filled whatever source is
        // chosen. The MAC field carries the token: the Plex link later ends in X-Plex-Token=tok,
        // and Emby gets ctok here, although its play intent then carries emby_token atok.
        int[] ids = {R.id.urlEdit, R.id.usernameEdit, R.id.passwordEdit, R.id.nicknameEdit, R.id.macEdit, R.id.connectIdEdit};
        String[] texts = {base, "bob", "pw", "bob", source == R.id.sourceEmby ? "ctok" : "tok", "c1"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) main.findViewById(ids[i])).setText(texts[i]);
        }
        main.findViewById(R.id.seriesButton).performClick();
        // Takes the launcher's queued intent and checks that it targets the Apple series screen,
        // so the right theme was chosen.
        Intent intent = started(main);
        assertEquals(SeriesActivityApple.class.getName(), intent.getComponent().getClassName());
        // The series screen is built from the launcher's intent in a separate controller; setup()
        // takes it through create, start and resume.
        SeriesActivityApple a = Robolectric.buildActivity(SeriesActivityApple.class, intent).setup().get();
        // Loading is treated as finished once the progress bar is no longer VISIBLE; the short
        // idle lets work posted by the first binds run before the test inspects the grid.
        waitFor(() -> !shown(a, R.id.vodProgressBar));
        Screens.idle(50);
        return a;
    }

    private SeriesActivityApple open() {
        return open(R.id.sourceXtream);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Screens.idle(50);
    }

    private static void check(Activity a, int id, boolean on) {
        ((CompoundButton) a.findViewById(id)).setChecked(on);
    }

    /**
     * This is the latest toast of the whole test, so each check has to come straight after the
     * action that shows its toast.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so successive calls
     * return successive launches; the trailer test uses peek to wait without consuming one.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** A grid's shown rows as its adapter binds them: each row's first text, a nested grid's texts after ":". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String labels(RecyclerView grid) {
        RecyclerView.Adapter adapter = grid.getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every position instead of reading the grid's
            // children, so rows outside the visible area are counted too; a row the adapter binds
            // as not VISIBLE is left out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.getVisibility() == View.VISIBLE) {
                all.append(all.length() == 0 ? "" : "|").append(Screens.label(row));
                // A row whose second child is a RecyclerView is a category row with nested
                // posters. Its labels are gathered recursively and their "|" turned into ",",
                // which gives, for example, "Drama:Breaking Point,Alpha House".
                if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(1) instanceof RecyclerView) {
                    all.append(':').append(labels((RecyclerView) ((ViewGroup) row).getChildAt(1)).replace('|', ','));
                }
            }
        }
        return all.toString();
    }

    private static String labels(Activity a, int id) {
        return labels((RecyclerView) a.findViewById(id));
    }

    /**
     * Unlike labels(), this needs a real laid-out holder, so it waits until the grid has placed
     * the position on screen and then returns that view, ready to be clicked.
     */
    private static View row(Activity a, int id, int position) {
        RecyclerView grid = a.findViewById(id);
        Screens.idle(50);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(Activity a, int id, int position) {
        row(a, id, position).performClick();
        Screens.idle(50);
    }

    /** An episode's download button, a download's delete button. */
    private static void button(Activity a, int id, int position) {
        ((ViewGroup) row(a, id, position)).getChildAt(2).performClick();
        Screens.idle(50);
    }

    /**
     * Waits until some view under itemsGrid shows the name, because the posters bind
     * asynchronously.
     */
    private static View cell(Activity a, String name) {
        View grid = a.findViewById(R.id.itemsGrid);
        waitFor(() -> withText(grid, name) != null);
        View view = withText(grid, name);
        // Climbs from the matching text to the first ancestor whose parent is a RecyclerView. That
        // ancestor is the poster cell in its row's nested grid: the fast-forward test casts this
        // cell's parent to the row's BaseGridView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Opens a series (when named) and shows the episodes of this season (0-based). */
    private static void season(Activity a, String series, int season) {
        // With a null series the seasons panel that is already open is kept, and only the season
        // tab is tapped again, which rebinds its episode list.
        if (series != null) {
            cell(a, series).performClick();
            waitFor(() -> shown(a, R.id.seasonsLayout));
        }
        tap(a, R.id.seasonsGirdView, season);
    }

    /** An episode row: title, progress when shown, "Watched" when marked, and its button. */
    private static String episode(Activity a, int position) {
        // Row children: child 0 holds the title with a progress bar at index 1, child 1 is the
        // watched mark, and child 2 is the button. For example, the second episode with its
        // watched mark shown reads "2. Second Watched [Download]".
        ViewGroup row = (ViewGroup) row(a, R.id.episodesGridView, position);
        ProgressBar bar = (ProgressBar) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
        return Screens.label(row) + (bar.getVisibility() == View.VISIBLE ? " " + bar.getProgress() + "%" : "")
                + (row.getChildAt(1).getVisibility() == View.VISIBLE ? " Watched" : "") + " [" + Screens.label(row.getChildAt(2)) + "]";
    }

    /** The details panel (name/plot/cast/genre/date/favourites label), once Glide has lit this many stars. */
    private static String details(Activity a, int stars) {
        // The text is read only after the expected number of stars is lit, because the stars load
        // asynchronously after the focused series changes. Otherwise the fields could still show
        // the previous series; Breaking Point waits for 4 stars and Alpha House for 2.
        waitFor(() -> stars(a) == stars);
        return text(a, R.id.mainSeriesName) + "/" + text(a, R.id.mainDescription) + "/" + text(a, R.id.mainCast) + "/"
                + text(a, R.id.mainInfo) + "/" + text(a, R.id.releaseDate) + "/" + text(a, R.id.favTextButton);
    }

    /** Lit stars: Glide's copy of a star bitmap names the resource it came from. */
    private static int stars(Activity a) {
        // Counts from 0 to 5. A star counts only when its drawable is a BitmapDrawable whose
        // shadow description contains "star_big_on"; unlit stars and drawables that have not
        // loaded yet are not counted.
        int lit = 0;
        for (int id : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}) {
            Drawable star = ((ImageView) a.findViewById(id)).getDrawable();
            if (star instanceof BitmapDrawable && shadowOf(((BitmapDrawable) star).getBitmap()).getDescription().contains("star_big_on")) {
                lit++;
            }
        }
        return lit;
    }

    private String read(String name) {
        try {
            // A missing file gives "" instead of an exception, so waitFor(...contains(...)) keeps
            // polling until the screen writes the file.
            return Files.readString(new File(context.getFilesDir(), name).toPath());
        } catch (IOException e) {
            return "";
        }
    }

    private void write(String name, String text) throws IOException {
        // Tests call this before open(), so the screen finds these favourites, watched lists or
        // download records when it first loads.
        Files.writeString(new File(context.getFilesDir(), name).toPath(), text);
    }

    private static void keyUp(Activity a, int code) {
        // Calls the activity's handler directly with no matching key-down, so only the screen's
        // onKeyUp logic runs.
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        Screens.idle(50);
    }

    /** Back, more than 300 ms after the last one (the screen times presses with the wall clock). */
    private static void back(Activity a) throws InterruptedException {
        // A real sleep, because the screen compares wall-clock times; 320 ms keeps a margin over
        // the 300 ms window, so each call counts as a separate press.
        Thread.sleep(320);
        a.onBackPressed();
        Screens.idle(50);
    }

    private static SimpleExoPlayer exo(Activity a) {
        return (SimpleExoPlayer) ((PlayerView) a.findViewById(R.id.playerView)).getPlayer();
    }

    private static ActivityController<PlayerActivity> plays(Intent play) {
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Building the player from the series screen's intent shows the link was playable: the
        // wait below only ends once ExoPlayer has fetched and prepared the served media.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        waitFor(() -> exo(player.get()).getPlaybackState() == Player.STATE_READY);
        return player;
    }

    @Test
    public void xtreamRowsDetailsFavouritesSearchAndSort() throws Exception {
        // The favourites file is named after the username; seeding it before opening makes
        // Favorites the first row, holding Zebra Crossing.
        write("bob_series_fav.json", "{\"fav\":[\"Zebra Crossing\"]}");
        SeriesActivityApple a = open();
        // Favorites comes first, then ALL and Drama, and Comedy comes last.
        String rows = "Favorites:Zebra Crossing|" + ALL + "|Comedy:Zebra Crossing";
        assertEquals(rows, labels(a, R.id.itemsGrid));
        // The details panel starts on Breaking Point, with 4 stars, not on the Favorites row's
        // Zebra Crossing.
        assertEquals("Breaking Point/About Breaking Point./Ann Lee/Drama/2020-01-01/Add to Favorites", details(a, 4));
        waitFor(() -> ((ImageView) a.findViewById(R.id.imageView)).getDrawable() != null);

        // Moving focus to a poster is enough to switch the details panel to that series.
        assertTrue(cell(a, "Alpha House").requestFocus());
        assertEquals("Alpha House/About Alpha House./Ann Lee/Drama/2020-01-02/Add to Favorites", details(a, 2));
        click(a, R.id.favButton);
        assertEquals("Remove From Favorites", text(a, R.id.favTextButton));
        // The file appends the new favourite after Zebra Crossing, but the Favorites row shows it
        // first: "Favorites:Alpha House,Zebra Crossing".
        assertEquals("{\"fav\":[\"Zebra Crossing\",\"Alpha House\"]}", read("bob_series_fav.json"));
        assertEquals(rows.replace("Favorites:", "Favorites:Alpha House,"), labels(a, R.id.itemsGrid));
        click(a, R.id.favButton);
        assertEquals("{\"fav\":[\"Zebra Crossing\"]}", read("bob_series_fav.json"));
        assertEquals(rows, labels(a, R.id.itemsGrid));
        // The last favourite off and on again: the Favorites row goes and comes back, ALL stays.
        assertTrue(cell(a, "Zebra Crossing").requestFocus());
        click(a, R.id.favButton);
        // With no favourites left, the Favorites row is left out entirely rather than shown empty.
        assertEquals(ALL + "|Comedy:Zebra Crossing", labels(a, R.id.itemsGrid));
        click(a, R.id.favButton);
        assertEquals(rows, labels(a, R.id.itemsGrid));

        // The seasons panel's star.
        season(a, "Breaking Point", 0);
        // This star writes the same favourites file as favButton; after a click its drawable is
        // btn_star_big_on, and a second click removes the entry again.
        ImageView star = a.findViewById(R.id.favAddButton);
        star.performClick();
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("{\"fav\":[\"Zebra Crossing\",\"Breaking Point\"]}", read("bob_series_fav.json"));
        assertEquals(rows.replace("Favorites:", "Favorites:Breaking Point,"), labels(a, R.id.itemsGrid));
        star.performClick();
        assertEquals(rows, labels(a, R.id.itemsGrid));
        // Back closes the seasons panel and returns to the grid before the search part starts.
        back(a);

        click(a, R.id.searchButton);
        assertTrue(shown(a, R.id.searchTextView));
        ((TextView) a.findViewById(R.id.searchTextView)).setText("ING");
        // Matching ignores case: "ING" matches Breaking Point and Zebra Crossing but not Alpha
        // House, and the single Search Result row replaces every other row until the field is
        // cleared.
        assertEquals("Search Result:Breaking Point,Zebra Crossing", labels(a, R.id.itemsGrid));
        ((TextView) a.findViewById(R.id.searchTextView)).setText("");
        assertEquals(rows, labels(a, R.id.itemsGrid));

        // Index 0 is unused because the loop starts at 1. Each entry is a prefix checked with
        // contains(), so "Zebra" matches "Zebra Crossing" without spelling out the rest of the
        // row.
        String[] orders = {"", "Alpha House,Breaking Point,Zebra", "Zebra Crossing,Breaking Point,Alpha", "Breaking Point,Zebra Crossing,Alpha"};
        for (int position = 1; position < 4; position++) {
            ((Spinner) a.findViewById(R.id.seriesSpinner)).setSelection(position);
            Screens.idle(50);
            assertTrue(labels(a, R.id.itemsGrid).contains("ALL:" + orders[position]));
            // The spinner position itself is stored under sort_series, so the order survives into
            // the next screen that is opened.
            assertEquals(position, prefs.getInt("sort_series", 0));
        }

        // A panel that gives series but no categories: ALL and one row of them all.
        Files.writeString(new File(data.getRoot(), "xtream/series_categories.json").toPath(), "[]");
        // A second screen is opened. Sort position 3 still applies: orders[3] + " House" gives
        // "Breaking Point,Zebra Crossing,Alpha House". The row built from the series has an empty
        // title, hence "|:".
        assertEquals("Favorites:Zebra Crossing|ALL:" + orders[3] + " House|:" + orders[3] + " House", labels(open(), R.id.itemsGrid));
    }

    @Test
    public void episodesPlayInTheBuiltInPlayerWhoseProgressIsWrittenBackAndKeptInRealm() throws Exception {
        // With iMPlayer saved as the default, tapping an episode starts the built-in
        // PlayerActivity straight away, with no chooser.
        prefs.edit().putString("default_player_vod", "iMPlayer").commit();
        // Watched entries are keyed "<series> S<season>E<episode>", so S1E2 marks the second
        // episode of season 1.
        write("bob_watched_list.json", "{\"watched_list\":[\"Breaking Point S1E2\"]}");
        SeriesActivityApple a = open();
        // Season index 1 is Season 2, and the title becomes "Breaking Point - 2".
        season(a, "Breaking Point", 1);
        assertEquals("Season 1|Season 2", labels(a, R.id.seasonsGirdView));
        assertEquals("Breaking Point - 2", text(a, R.id.serieName));
        assertEquals("1. Return [Download]", episode(a, 0));
        season(a, null, 0);
        assertEquals("1. Pilot [Download]", episode(a, 0));
        assertEquals("2. Second Watched [Download]", episode(a, 1));

        tap(a, R.id.episodesGridView, 0);
        Intent play = started(a);
        // The link is base + "series/" + username + "/" + password + "/" + episode id + extension,
        // so the first episode gives series/bob/pw/1001.mp4.
        assertEquals(base + "series/bob/pw/1001.mp4", play.getStringExtra("link"));
        // The player receives every episode of the season (two here), not only the one that was
        // tapped.
        assertEquals(2, play.getParcelableArrayListExtra("episode_list").size());
        ActivityController<PlayerActivity> player = plays(play);
        Screens.idle(500);
        // Two Back presses leave the player, which then sets a result carrying the progress.
        player.get().onBackPressed();
        player.get().onBackPressed();
        Intent result = shadowOf(player.get()).getResultIntent();
        int progress = result.getIntExtra("progress", 0);
        assertTrue(progress >= 50);
        player.pause().stop();
        // The shadow hands the player's result to the series screen's onActivityResult, which
        // updates the row's progress bar.
        shadowOf(a).receiveResult(play, Activity.RESULT_OK, result);
        assertEquals("1. Pilot " + progress + "% [Download]", episode(a, 0));

        // Opened again, the series shows the progress the player saved in Realm.
        SeriesActivityApple again = open();
        season(again, "Breaking Point", 0);
        assertEquals("1. Pilot " + progress + "% [Download]", episode(again, 0));
    }

    @Test
    public void chooserStartsTheBuiltInPlayerOrAVideoAppWhichTheTickSavesAndMarksWatched() throws Exception {
        // Installs a video app so the chooser lists it; its package name is checked against the
        // launch and the saved preference.
        PackageInfo app = ListingTest.installVideoApp();
        SeriesActivityApple a = open();
        season(a, "Breaking Point", 0);
        String second = base + "series/bob/pw/1002.mkv";

        // No default player is saved, so the tap opens the chooser, and its row entry closes the
        // dialog and starts a launch whose link extra is the second episode's mkv.
        tap(a, R.id.episodesGridView, 1);
        Dialog chooser = dialog();
        chooser.findViewById(R.id.row).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(second, started(a).getStringExtra("link"));

        tap(a, R.id.episodesGridView, 1);
        chooser = dialog();
        ((CheckBox) chooser.findViewById(R.id.defaultPlayer)).setChecked(true);
        Screens.idle(50);
        ((RecyclerView) chooser.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent view = started(a);
        assertEquals(app.packageName, view.getPackage());
        assertEquals(second, view.getDataString());
        assertEquals(app.packageName, prefs.getString("default_player_vod", ""));

        // The saved app plays at once, and the episode is marked watched.
        tap(a, R.id.episodesGridView, 0);
        view = started(a);
        assertEquals(app.packageName, view.getPackage());
        assertEquals(base + "series/bob/pw/1001.mp4", view.getDataString());
        // Only the launch through the saved app added an entry here: the earlier chooser launch of
        // the second episode left no S1E2 in the list.
        assertEquals("{\"watched_list\":[\"Breaking Point S1E1\"]}", read("bob_watched_list.json"));
        // Tapping the season again rebinds the episode list, so the new watched mark shows.
        season(a, null, 0);
        assertEquals("1. Pilot Watched [Download]", episode(a, 0));
    }

    @Test
    public void downloadsGoThroughFetchIntoThePickedFolderAndThePanelPlaysAndDeletesThem() throws Exception {
        SeriesActivityApple a = open();
        // With no download records, the downloads button only shows a toast and opens no panel.
        click(a, R.id.downloadsButton);
        assertEquals("No downloads were found", toast());
        season(a, "Breaking Point", 0);
        button(a, R.id.episodesGridView, 0);
        // Downloading is refused until series_download_dir is set.
        assertEquals("Please set download directory at settings before starting to download!", toast());

        click(a, R.id.settingsButton);
        click(a, R.id.downloadDirLayout);
        Intent pick = started(a);
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());
        File folder = data.newFolder("downloads");
        // With a single storage the picker activity is used; the screen takes the path after
        // "/root" in the returned URI, so the saved directory equals the folder's own path.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.im.ghost.provider/root" + folder)));
        assertEquals(folder.getPath(), text(a, R.id.directoryTextView));
        assertEquals(folder.getPath(), prefs.getString("series_download_dir", ""));
        back(a);

        button(a, R.id.episodesGridView, 0);
        assertTrue(toast().startsWith("Pilot download as been started"));
        // The file is named "<series> S<season>E<episode>" plus the media's extension and is
        // placed in the chosen folder.
        File file = new File(folder, "Breaking Point S1E1.mp4");
        byte[] media = Files.readAllBytes(new File(data.getRoot(), "media/series/1001.mp4").toPath());
        // The wait polls until the file reaches the served size, then the bytes are compared, so a
        // partial copy fails.
        waitFor(() -> file.length() == media.length);
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        // The record is stored under its fileName, without the extension.
        assertTrue(read("bob_series_downloaded_list_fetch.json").contains("\"fileName\":\"Breaking Point S1E1\""));
        season(a, null, 0);
        // Once downloaded, the button reads "Play download", and pressing it passes the local
        // filePath instead of a link.
        assertEquals("1. Pilot [Play download]", episode(a, 0));
        button(a, R.id.episodesGridView, 0);
        assertEquals(file.getPath(), started(a).getStringExtra("filePath"));
        back(a);

        click(a, R.id.downloadsButton);
        assertEquals("Breaking Point", labels(a, R.id.downloderVerticalGridView));
        // The row shows its "Downloaded" status once the download state has been read back.
        waitFor(() -> withText(row(a, R.id.downloderVerticalGridView, 0), "Downloaded") != null);
        click(a, R.id.refreshDownloads);
        assertEquals("Download list refreshed", toast());
        tap(a, R.id.downloderVerticalGridView, 0);
        Intent local = started(a);
        assertEquals(file.getPath(), local.getStringExtra("filePath"));
        // Played from the panel, the episode's second name is just "S1E1".
        assertEquals("S1E1", local.getStringExtra("secondName"));
        button(a, R.id.downloderVerticalGridView, 0);
        assertEquals("File deleted successfully!", toast());
        assertFalse(file.exists());
        // Deleting removes both the file and its record, leaving an empty JSON object.
        assertEquals("{}", read("bob_series_downloaded_list_fetch.json"));
        click(a, R.id.downloaderBackButton);
        // The panel hides over time, so the looper is idled longer before checking that it is
        // gone.
        Screens.idle(300);
        assertFalse(shown(a, R.id.downloadManager));
    }

    @Test
    public void plexAndEmbyLibrariesLoadAndTheirEpisodesPlay() throws Exception {
        prefs.edit().putString("default_player_vod", "iMPlayer").commit();
        SeriesActivityApple a = open(R.id.sourcePlex);
        // The Plex source gives ALL plus one row per library, holding one show.
        assertEquals("ALL:Northern Lights|TV Shows:Northern Lights", labels(a, R.id.itemsGrid));
        // Plex details carry only a year, not a full date, and light 4 stars.
        assertEquals("Northern Lights/Cold nights./Kim Park/Drama/2019/Add to Favorites", details(a, 4));
        season(a, "Northern Lights", 1);
        assertEquals("Season 1|Season 2", labels(a, R.id.seasonsGirdView));
        assertEquals("Northern Lights - 2", text(a, R.id.serieName));
        season(a, null, 0);
        assertEquals("1. Arrival [Download]", episode(a, 0));
        tap(a, R.id.episodesGridView, 0);
        Intent plex = started(a);
        // The Plex link is the media part's path with the token from the form added as a query
        // parameter.
        assertEquals(base + "library/parts/601/1/file.mp4?X-Plex-Token=tok", plex.getStringExtra("link"));
        plays(plex);

        // Emby: the episode link carries no token (the player sends it as a header), with or without transcoding.
        a = open(R.id.sourceEmby);
        // Each of the two Emby libraries becomes its own row, and ALL holds both shows.
        assertEquals("ALL:Harbour Lights,Puppet Town|Shows:Harbour Lights|Kids:Puppet Town", labels(a, R.id.itemsGrid));
        // Empty cast and date fields show as nothing between the slashes; this series lights 3
        // stars.
        assertEquals("Harbour Lights/Boats.//Drama//Add to Favorites", details(a, 3));
        season(a, "Harbour Lights", 1);
        assertEquals("Harbour Lights - 2", text(a, R.id.serieName));
        button(a, R.id.episodesGridView, 0);
        assertEquals("Downloading is not available for Emby servers!", toast());
        // The first pass runs with transcoding off and expects "?static=true". At the end of each
        // pass the switch is turned on, so the second pass expects the bare link.
        for (String link : new String[]{"?static=true", ""}) {
            tap(a, R.id.episodesGridView, 0);
            Intent play = started(a);
            assertEquals(base + "Videos/302/stream.mp4" + link, play.getStringExtra("link"));
            assertEquals("atok", play.getStringExtra("emby_token"));
            assertEquals("Tide", ((Episode) play.getParcelableArrayListExtra("episode_list").get(0)).getTitle());
            plays(play);
            click(a, R.id.settingsButton);
            check(a, R.id.embyTransSwitch, true);
            back(a);
        }
    }

    @Test
    public void rowTitleOpensItsFullGridCategoryMenuScrollsAndFastForwardMovesTheRow() throws Exception {
        SeriesActivityApple a = open();
        // Clicking a row's title opens that row as a full vertical grid and hides the main layout;
        // Back reverses both.
        withText(a.findViewById(R.id.itemsGrid), "ALL").performClick();
        Screens.idle(50);
        assertFalse(shown(a, R.id.mainLayout));
        assertEquals("Breaking Point|Alpha House|Zebra Crossing", labels(a, R.id.verticalGridView));
        back(a);
        assertFalse(shown(a, R.id.verticalGridView));
        assertTrue(shown(a, R.id.mainLayout));

        View first = cell(a, "Breaking Point");
        assertTrue(first.requestFocus());
        BaseGridView posters = (BaseGridView) first.getParent();
        // Fast forward moves the row's selection from the first poster to position 2, the last of
        // three, and rewind brings it back to 0.
        keyUp(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        waitFor(() -> posters.getSelectedPosition() == 2);
        keyUp(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        waitFor(() -> posters.getSelectedPosition() == 0);

        // A key-down flagged FLAG_LONG_PRESS on the centre button opens the category menu. It
        // lists ALL, Drama and Comedy, with no Favorites row because no favourites file was
        // written.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        Screens.idle(50);
        assertEquals("ALL|Drama|Comedy", labels(a, R.id.groupsVerticalGrid));
        tap(a, R.id.groupsVerticalGrid, 2);
        // Choosing menu entry 2 (Comedy) selects row 2 of the main grid, since the rows run ALL,
        // Drama, Comedy.
        waitFor(() -> ((BaseGridView) a.findViewById(R.id.itemsGrid)).getSelectedPosition() == 2);
        // Right closes the category menu.
        keyUp(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(shown(a, R.id.categoryLayout));
    }

    @Test
    public void trailersFromTheSeriesKeyOrTmdbGoToThePickerDirectPlayOrTheMutedInlinePlayer() throws Exception {
        // A second server on port 443, with the keystore and password named by system properties;
        // stopServers stops it.
        https = StandInServer.startHttps(data.getRoot(), 443, new File(System.getProperty("standin.keystore")),
                System.getProperty("standin.keystore.password").toCharArray());
        // YouTube requests go to the local server, and a non-empty TMDB key enables the lookup for
        // series with no trailer key; both are reset after the test.
        System.setProperty("youtube.host", base);
        VodActivityApple.tmdbApiKey = "key";
        SeriesActivityApple a = open();
        // Alpha House's own key: the picker, the video's qualities, then the player with its audio track.
        season(a, "Alpha House", 0);
        click(a, R.id.trailerButton);
        Dialog picker = dialog();
        RecyclerView trailers = picker.findViewById(R.id.trailersVerticalGrid);
        assertEquals("Alpha House (YouTube)", labels(trailers));
        // The idle lets the picker's rows be laid out, so getChildAt(0) returns a real row to
        // click.
        Screens.idle(50);
        trailers.getChildAt(0).performClick();
        RecyclerView qualities = picker.findViewById(R.id.trailersVideosVerticalGrid);
        waitFor(() -> qualities.getChildCount() > 0);
        // Qualities are listed highest first, so the first entry plays 1080.mp4, with the audio
        // track passed separately as audio_link.
        assertEquals("hd1080|hd720", labels(qualities));
        qualities.getChildAt(0).performClick();
        Intent play = started(a);
        assertEquals(base + "yt/yt1/1080.mp4", play.getStringExtra("link"));
        assertEquals(base + "yt/yt1/audio.m4a", play.getStringExtra("audio_link"));
        assertEquals("Trailer", play.getStringExtra("secondName"));
        assertFalse(picker.isShowing());
        back(a);

        // Breaking Point has no key: TMDB finds its trailer; with the picker's tick it plays at once.
        season(a, "Breaking Point", 0);
        click(a, R.id.trailerButton);
        // Waits for a new dialog, so the first picker, which is still the latest, is not reused.
        waitFor(() -> dialog() != picker);
        Dialog tmdb = dialog();
        trailers = tmdb.findViewById(R.id.trailersVerticalGrid);
        assertEquals("Official (YouTube)", labels(trailers));
        ((CheckBox) tmdb.findViewById(R.id.checkBox)).setChecked(true);
        // The picker's tick is saved straight away as play_trailer.
        assertTrue(prefs.getBoolean("play_trailer", false));
        Screens.idle(50);
        trailers.getChildAt(0).performClick();
        // peek leaves the intent queued, so started() can still take it on the next line.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(base + "yt/yt2/720.mp4", started(a).getStringExtra("link"));

        // Auto trailer: the focused series' trailer plays muted behind the screen; Back swaps to full screen and back.
        prefs.edit().putBoolean("auto_trailer", true).commit();
        SeriesActivityApple auto = open();
        // With auto_trailer on, the focused series' trailer plays inline once the player is READY.
        waitFor(() -> shown(auto, R.id.playerView) && exo(auto).getPlaybackState() == Player.STATE_READY);
        assertEquals(0f, exo(auto).getVolume(), 0f);
        // Each Back toggles between the muted background player and full screen with volume 1.
        back(auto);
        assertFalse(shown(auto, R.id.seriesLayout));
        assertEquals(1f, exo(auto).getVolume(), 0f);
        back(auto);
        assertTrue(shown(auto, R.id.seriesLayout));
        assertEquals(0f, exo(auto).getVolume(), 0f);
    }

    @Test
    public void settingsSwitchesHomeScreenChannelsGroupHiderStorageAndNextEpisodePercentage() throws Exception {
        // The device reports the live TV feature before the screen opens.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
        SugarContext.terminate(); // another screen's test may leave its database open
        SugarContext.init(context);
        write("bob_series_fav.json", "{\"fav\":[\"Zebra Crossing\"]}");
        // One download record, so the downloads channel gets one program, Breaking Point S1E1.
        write("bob_series_downloaded_list_fetch.json", "{\"0\":[{\"fileName\":\"Breaking Point S1E1\",\"path\":\"/x.mp4\","
                + "\"channelName\":\"Breaking Point\",\"season\":\"1\",\"episode\":\"1\"}]}");
        SeriesActivityApple a = open();
        click(a, R.id.settingsButton);
        int[] switches = {R.id.autoTrailerSwitch, R.id.playFirstTrailerSwitch, R.id.embyTransSwitch};
        String[] keys = {"auto_trailer", "play_trailer", "emby_transcoding"};
        // The getBoolean defaults are the opposite of the expected values, so a key that was never
        // written fails the check instead of passing.
        for (int i = 0; i < switches.length; i++) {
            check(a, switches[i], true);
            assertTrue(prefs.getBoolean(keys[i], false));
            check(a, switches[i], false);
            assertFalse(prefs.getBoolean(keys[i], true));
        }

        // The shadow resolver records every insert and delete made against TvContract.
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        check(a, R.id.buildFavChannelSwitch, true);
        // Channels are named "<username> TV Series <group>", and the file is polled until the last
        // group's channel is listed.
        waitFor(() -> read("bob_leanback_channels.json").contains("bob TV Series Favorites"));
        check(a, R.id.buildChannelsSwitch, true);
        waitFor(() -> read("bob_leanback_channels.json").contains("bob TV Series Comedy"));
        check(a, R.id.buildDownloadChannelSwitch, true);
        waitFor(() -> prefs.getBoolean("series_download_channel", false));
        StringBuilder inserted = new StringBuilder();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            String channel = values.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
            // Channel rows have a display name and program rows a title, which gives
            // "[channel]title,title," in insertion order.
            inserted.append(channel != null ? "[" + channel + "]" : values.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) + ",");
        }
        // Five channels are expected: Favorites, ALL, Drama, Comedy and the downloaded one, each
        // followed by its programs.
        assertEquals("[bob TV Series Favorites]Zebra Crossing,[bob TV Series ALL]Breaking Point,Alpha House,Zebra Crossing,"
                + "[bob TV Series Drama]Breaking Point,Alpha House,[bob TV Series Comedy]Zebra Crossing,"
                + "[bob Downloaded TV Series]Breaking Point S1E1,", inserted.toString());
        for (int id : new int[]{R.id.buildFavChannelSwitch, R.id.buildChannelsSwitch, R.id.buildDownloadChannelSwitch}) {
            check(a, id, false);
        }
        // The last switch turned off leaves this as the latest toast.
        assertEquals("Channel deleted!", toast());
        // The channels' builder and remover threads both rewrite the channels file, in no fixed
        // order, so only the provider deletes are awaited here.
        waitFor(() -> resolver.getDeletedUris().size() == 5);

        click(a, R.id.settingsGroupManagerLayout);
        // The group manager lists the categories only; ALL and Favorites are not offered.
        assertEquals("Drama|Comedy", labels(a, R.id.settingsGroupManagerGrid));
        ((CheckBox) row(a, R.id.settingsGroupManagerGrid, 1)).setChecked(true);
        click(a, R.id.groupsHideBack);
        assertFalse(shown(a, R.id.groupsHideLayout));
        // Ticking Comedy saves it in the hidden-groups file, whose name has no underscore after
        // the username, and the Comedy row then disappears from the main grid.
        assertEquals("{\"hidden_groups\":[\"Comedy\"]}", read("bobseries_hidden_groups.json"));
        assertEquals("Favorites:Zebra Crossing|" + ALL, labels(a, R.id.itemsGrid));

        // With a second storage, the folder is one of the app's folders on them.
        ShadowEnvironment.addExternalDir("card1");
        ShadowEnvironment.addExternalDir("card2");
        click(a, R.id.downloadDirLayout);
        Dialog storage = dialog();
        storage.findViewById(R.id.yes).performClick();
        assertEquals(context.getString(R.string.choose_dir_first), toast());
        ViewGroup dirs = storage.findViewById(R.id.dirView);
        // Takes the last storage entry's text view, and the text it shows is what gets saved as
        // the directory.
        TextView choice = (TextView) ((ViewGroup) dirs.getChildAt(dirs.getChildCount() - 1)).getChildAt(0);
        choice.performClick();
        storage.findViewById(R.id.yes).performClick();
        assertFalse(storage.isShowing());
        assertEquals(choice.getText().toString(), text(a, R.id.directoryTextView));
        assertEquals(choice.getText().toString(), prefs.getString("series_download_dir", ""));

        assertTrue(a.findViewById(R.id.nextEpisodeSpinner).requestFocus());
        // Focusing a setting shows its help text in the shared settings text view.
        assertEquals("Decide at what % of the episode the Next Episode dialog will show up", text(a, R.id.androidTvSettingsText));
        ((Spinner) a.findViewById(R.id.nextEpisodeSpinner)).setSelection(10);
        Screens.idle(50);
        // The default 95 differs from the expected value, so the check proves that position 10
        // stored 90.
        assertEquals(90, prefs.getInt("next_episode_percentage", 95));
        // The database opened above is closed again, so it is not left open for another screen's
        // test.
        SugarContext.terminate();
    }

    @Test
    public void menuTopButtonsOtherSourcesShortcutKeysAndBackOrder() throws Exception {
        // Two saved sources, one of them Plex, for the sources popup. The Plex entry's portal is
        // used to build the link that switching to it passes.
        write("vod_sources.json", "{\"0\":[{\"nickname\":\"home\",\"name\":\"Home\",\"plex\":true,\"ip\":\"127.0.0.1\",\"port\":\"32400\","
                + "\"token\":\"pt\",\"scheme\":\"http\",\"portal\":\"http://127.0.0.1/\"}],\"1\":[{\"nickname\":\"alice\"}]}");
        write("bob_series_downloaded_list_fetch.json", "{\"0\":[{\"fileName\":\"Breaking Point S1E1\",\"path\":\"/x.mp4\"}]}");
        // Shortcut keys: red opens VOD and green opens live TV.
        prefs.edit().putInt("first_code", KeyEvent.KEYCODE_PROG_RED).putString("first_func", "OPEN_VOD")
                .putInt("third_code", KeyEvent.KEYCODE_PROG_GREEN).putString("third_func", "OPEN_LIVE_TV").commit();
        String vodLink = base + "player_api.php";
        SeriesActivityApple a = open();
        keyUp(a, KeyEvent.KEYCODE_MENU);
        dialog().findViewById(R.id.settingsLayout).performClick();
        assertTrue(shown(a, R.id.vodSettingsLayout));
        keyUp(a, KeyEvent.KEYCODE_MENU);
        dialog().findViewById(R.id.vodLayout).performClick();
        Intent vod = started(a);
        // The menu's VOD row starts Parsing with the panel's player_api.php link and the username,
        // and it finishes the series screen.
        assertEquals(Parsing.class.getName(), vod.getComponent().getClassName());
        assertEquals(vodLink + " bob", vod.getStringExtra("vod_link") + " " + vod.getStringExtra("username"));
        assertTrue(a.isFinishing());
        // The live and exit rows each finish the screen; a fresh screen is opened for each.
        for (int row : new int[]{R.id.liveLayout, R.id.settingsExitLayout}) {
            a = open();
            keyUp(a, KeyEvent.KEYCODE_MENU);
            dialog().findViewById(row).performClick();
            assertTrue(a.isFinishing());
        }

        a = open();
        click(a, R.id.liveTvButton);
        // The live TV button returns RESULT_OK to the caller and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        a = open();
        click(a, R.id.vodButton);
        assertEquals(vodLink, started(a).getStringExtra("vod_link"));
        a = open();
        click(a, R.id.sourcesButton);
        // The sources popup is a PopupWindow, so its content is found through the application
        // shadow.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(withText(popup, "alice"));
        withText(popup, "Home (Plex)").performClick();
        Intent other = started(a);
        assertEquals(SeriesActivityApple.class.getName(), other.getComponent().getClassName());
        // Switching restarts the series screen with the Plex source's own extras; its portal plus
        // "player_api.php" gives the vod_link.
        assertEquals("http://127.0.0.1/player_api.php", other.getStringExtra("vod_link"));
        assertTrue(other.getBooleanExtra("plex", false));
        assertEquals("home", other.getStringExtra("nickname"));
        assertEquals("127.0.0.1:32400 pt", other.getStringExtra("ip") + ":" + other.getStringExtra("port") + " " + other.getStringExtra("token"));
        assertTrue(a.isFinishing());

        a = open();
        // The red key starts Parsing, as saved under first_code and first_func.
        keyUp(a, KeyEvent.KEYCODE_PROG_RED);
        assertEquals(Parsing.class.getName(), started(a).getComponent().getClassName());
        a = open();
        keyUp(a, KeyEvent.KEYCODE_PROG_GREEN);
        assertTrue(a.isFinishing());

        // Back closes settings, seasons, downloads; on the grid it opens the category menu, then closes it.
        a = open();
        season(a, "Breaking Point", 0);
        click(a, R.id.settingsButton);
        back(a);
        assertFalse(shown(a, R.id.vodSettingsLayout));
        back(a);
        assertFalse(shown(a, R.id.seasonsLayout));
        assertTrue(shown(a, R.id.mainGridLayout));
        click(a, R.id.downloadsButton);
        assertTrue(shown(a, R.id.downloadManager));
        back(a);
        Screens.idle(300);
        assertFalse(shown(a, R.id.downloadManager));
        back(a);
        assertTrue(shown(a, R.id.categoryLayout));
        back(a);
        assertFalse(shown(a, R.id.categoryLayout));
        // After the category menu closes, Back asks for confirmation, and the dialog's positive
        // button finishes the screen.
        a.onBackPressed();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(50);
        assertTrue(a.isFinishing());
    }
}

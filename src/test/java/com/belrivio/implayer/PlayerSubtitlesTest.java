/*
 * Tests the player's subtitle panel: each test starts a catch-up clip from one StandInServer,
 * opens the panel through subtitleButton and waits for search results served by a second
 * StandInServer over HTTPS on port 443. That server lists subtitles.json, whose entries give name,
 * language and, for episodes, season and episode. The "subtitle_language" preference chooses the
 * search language and is rewritten when the language spinner changes; choosing a result loads its
 * SRT and re-prepares the player with a text track.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import androidx.leanback.widget.VerticalGridView;

import com.belrivio.implayer.models.Episode;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The player's subtitle panel against the stand-in OpenSubtitles, reached over HTTPS at the name the
 * app uses (the build's hosts file and trust store point rest.opensubtitles.org at it).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitlesTest {

    /**
     * One cue shown from 1 s to 3 s; every listed subtitle file gets this same content.
     */
    private static final String SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello\n";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the player reads, so values committed here are seen when the
     * activity starts.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);
    private StandInServer media;
    private StandInServer openSubtitles;

    @Before
    public void startServers() throws Exception {
        File mediaFolder = data.newFolder("media");
        // The clip is 64 zero bytes; the duration comes only from the separate audio file built
        // with PlayerJobsTest.mp4, 60000 ms.
        Files.write(new File(mediaFolder, "clip.mp4").toPath(), new byte[64]);
        Files.write(new File(mediaFolder, "audio.mp4").toPath(), PlayerJobsTest.mp4(60000));
        File subtitles = data.newFolder("opensubtitles");
        // Three entries: the movie in English and Spanish, and the show only for season 2 episode
        // 5.
        Files.writeString(new File(subtitles, "subtitles.json").toPath(), """
                [{"name": "The Movie", "lang": "eng", "languageName": "English", "file": "The.Movie.eng.srt"},
                 {"name": "The Movie", "lang": "spa", "languageName": "Spanish", "file": "The.Movie.spa.srt"},
                 {"name": "The Show", "season": 2, "episode": 5, "lang": "eng", "languageName": "English",
                  "file": "The.Show.S02E05.srt"}]
                """);
        for (String file : new String[] {"The.Movie.eng.srt", "The.Movie.spa.srt", "The.Show.S02E05.srt"}) {
            Files.writeString(new File(subtitles, file).toPath(), SRT);
        }
        media = StandInServer.start(data.getRoot(), 0);
        // The keystore path and password come from system properties; a missing password property
        // fails here at toCharArray.
        openSubtitles = StandInServer.startHttps(data.getRoot(), 443, new File(System.getProperty("standin.keystore")),
                System.getProperty("standin.keystore.password").toCharArray());
    }

    @After
    public void stopServers() {
        media.stop();
        openSubtitles.stop();
    }

    /** As the other screens start the player: a catch-up link, the name, and these extras. */
    private PlayerActivity play(String name, Intent extras) {
        // putExtras is applied last, so a key in extras replaces the base value of the same name.
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra("link", media.baseUrl() + "media/clip.mp4")
                .putExtra("catchup", true)
                .putExtra("name", name)
                .putExtras(extras);
        PlayerActivity activity = Screens.start(PlayerActivity.class, intent);
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        // Each test therefore begins with the panel open and its first search under way.
        activity.findViewById(R.id.subtitleButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitleMainLayout).getVisibility());
        return activity;
    }

    private static SimpleExoPlayer exo(PlayerActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static MappedTrackInfo tracks(PlayerActivity activity) {
        try {
            var field = PlayerActivity.class.getDeclaredField("trackSelector");
            field.setAccessible(true);
            // getCurrentMappedTrackInfo is null until tracks have been mapped, which is why the
            // wait below checks for null first.
            return ((DefaultTrackSelector) field.get(activity)).getCurrentMappedTrackInfo();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void movieSearchesByNameInTheSavedLanguageLoadsTheChoiceAndSearchesAgainOnANewLanguage() {
        // commit writes at once, so the saved language is in place before the activity reads it.
        prefs.edit().putString("subtitle_language", "spa").commit();
        // With a separate audio, whose MP4 header gives the duration.
        PlayerActivity activity = play("The Movie", new Intent().putExtra("audio_link", media.baseUrl() + "media/audio.mp4"));
        // The clip itself has no duration, so the 60000 ms shows that the audio link is part of
        // the source.
        assertEquals(60000, exo(activity).getDuration());
        VerticalGridView grid = activity.findViewById(R.id.subtitlesGridView);
        // With "spa" saved, only the Spanish file of the movie is listed.
        Screens.waitFor(() -> Screens.withText(grid, "The.Movie.spa.srt") != null);
        assertNotNull(Screens.withText(grid, "Spanish"));

        // The first row is the Spanish result, the only one listed at this point.
        grid.getChildAt(0).performClick();
        assertEquals("Subtitle loaded successfully", ShadowToast.getTextOfLatestToast());
        // Re-prepared with the SRT merged in: once the file is read, the player has a text track.
        Screens.waitFor(() -> tracks(activity) != null
                && tracks(activity).getTypeSupport(C.TRACK_TYPE_TEXT) == MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS);
        assertEquals(Player.STATE_READY, exo(activity).getPlaybackState());
        // The audio is still part of the source.
        assertEquals(60000, exo(activity).getDuration());

        Spinner languages = activity.findViewById(R.id.languageSpinner);
        assertTrue(languages.requestFocus());
        // Position 0 is expected to search English and save "eng"; the search runs again by the
        // movie's name.
        languages.setSelection(0);
        Screens.waitFor(() -> Screens.withText(grid, "The.Movie.eng.srt") != null);
        assertEquals("eng", prefs.getString("subtitle_language", null));

        // The results took the focus: back to the spinner for the next choice.
        assertTrue(languages.requestFocus());
        // Position 3 saves "ger", and since the index has no German entry the search ends in the
        // not-found toast.
        languages.setSelection(3);
        Screens.waitFor(() -> "No subtitles were found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ger", prefs.getString("subtitle_language", null));
    }

    @Test
    public void episodeSearchesItsOneBasedNumberAndSeason() {
        ArrayList<Episode> episodes = new ArrayList<>();
        // Six episodes of season "2" with empty URLs; only their numbering matters for the search.
        for (int i = 1; i <= 6; i++) {
            episodes.add(new Episode(String.valueOf(i), "Episode " + i, "mp4", "2", ""));
        }
        // Index 4 is episode 5, the only one the stand-in has a subtitle for.
        PlayerActivity activity = play("The Show", new Intent()
                .putExtra("season", 2)
                .putExtra("episode", 4)
                .putParcelableArrayListExtra("episode_list", episodes));
        VerticalGridView grid = activity.findViewById(R.id.subtitlesGridView);
        Screens.waitFor(() -> Screens.withText(grid, "The.Show.S02E05.srt") != null);
        // Exactly one result, since the index has a single entry for season 2 episode 5 of The
        // Show.
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}

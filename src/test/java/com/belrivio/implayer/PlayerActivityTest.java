/*
 * Robolectric tests that start PlayerActivity the way the catch-up screen does and check playback,
 * controls and errors. Before each test a media folder with an MP4 file and an HLS playlist is
 * written, and StandInServer is started on the temporary folder on a free port. play builds the
 * intent from paths relative to the server's base URL. exo reads the ExoPlayer instance from the
 * PlayerView so the tests can wait on its playback state.
 */
package com.belrivio.implayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.im.ghost.R;

import java.io.File;
import java.nio.file.Files;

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

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Created under the server's folder and requested below as media/clip.mp4 and
        // media/live.m3u8.
        File media = data.newFolder("media");
        Files.write(new File(media, "clip.mp4").toPath(), new byte[64]);
        Files.writeString(new File(media, "live.m3u8").toPath(), "#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        server = StandInServer.start(data.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A catch-up link, as the catch-up screen starts the player. */
    private PlayerActivity play(String path, String audioPath) {
        // The catchup flag, name and secondName match what the catch-up screen sends.
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra("link", server.baseUrl() + path)
                .putExtra("catchup", true)
                .putExtra("name", "Clip")
                .putExtra("secondName", "Today");
        // audio_link is added only when a separate audio path is given.
        if (audioPath != null) {
            intent.putExtra("audio_link", server.baseUrl() + audioPath);
        }
        return Screens.start(PlayerActivity.class, intent);
    }

    private static SimpleExoPlayer exo(PlayerActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void urlPlaysWithBufferingPauseIconAndResizeCycle() {
        PlayerActivity activity = play("media/clip.mp4", null);
        View progress = activity.findViewById(R.id.progressBar);
        // After STATE_READY the progress bar is hidden, and the pause icon is hidden while
        // playing.
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pauseIcon).getVisibility());
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.name)).getText().toString());

        // Play/pause pauses playback. The idle lets the icon update before it is checked.
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Screens.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseIcon).getVisibility());

        PlayerView view = activity.findViewById(R.id.playerView);
        View resize = activity.findViewById(R.id.resizeButton);
        // Each click moves to the next resize mode: FILL, then FIT, then ZOOM. The last one is
        // also shown in a toast.
        resize.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        resize.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        resize.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        assertEquals("Resize mode: ZOOM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m3u8WithASeparateAudioPlaysAsHls() throws Exception {
        PlayerActivity activity = play("media/live.m3u8", "media/clip.mp4");
        Screens.waitFor(() -> exo(activity).getPlaybackState() == Player.STATE_READY);
        // mediaSource is private, so it is read by reflection.
        var field = PlayerActivity.class.getDeclaredField("mediaSource");
        field.setAccessible(true);
        // The video, merged with the audio.
        assertTrue(((MergingMediaSource) field.get(activity)).mediaSources[0] instanceof HlsMediaSource);
    }

    @Test
    public void unreachableUrlShowsTheErrorPanel() {
        // The missing file gets a 404, which fills the error panel. The trailing space is part of
        // the expected text.
        PlayerActivity activity = play("media/missing.mp4", null);
        Screens.waitFor(() -> activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals("Error: Source exception, 404 ",
                ((TextView) activity.findViewById(R.id.playerErrorTextView)).getText().toString());
        // The progress bar is hidden once the error panel shows.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}

/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, about 2.11), which no registry here serves:
 * the library's names for the classes and members the app calls; not the library.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A renderer that does not decode. Preparing a source makes it BUFFERING and opens every address
 * of the source on a background thread, reading a few bytes from each; then it is READY (and its
 * track selector learns the tracks), or on failure it reports the error and goes back to IDLE.
 * The position advances with the uptime clock while READY and playing; the duration is the one an
 * MP4 header (mvhd box) at the start of the first source gives, else unknown.
 * Listeners are told on the main thread.
 */
public class SimpleExoPlayer implements Player {

    private final DefaultTrackSelector trackSelector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;
    /** The uptime at which the position last started to advance, or -1 while it stands still. */
    private long advancingSinceMs = -1;
    /** Bumped by every prepare and by release, so that the work of an older one reports nothing. */
    private int generation;
    private boolean released;

    private SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** From the start, with a fresh state. */
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        List<BaseMediaSource> leaves = new ArrayList<>();
        collectLeaves(mediaSource, leaves);
        int gen;
        boolean pwr;
        synchronized (this) {
            if (released) {
                return;
            }
            positionMs = resetPosition ? 0 : currentPosition();
            advancingSinceMs = -1;
            playbackState = STATE_BUFFERING;
            gen = ++generation;
            pwr = playWhenReady;
        }
        trackSelector.onSelectionActivated(null);
        post(gen, () -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(pwr, STATE_BUFFERING);
            }
        });
        Thread loader = new Thread(() -> load(leaves, gen), "SimpleExoPlayer-loader");
        loader.setDaemon(true);
        loader.start();
    }

    /** Listeners hear of a change while READY. */
    public void setPlayWhenReady(boolean playWhenReady) {
        int gen;
        synchronized (this) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            positionMs = currentPosition();
            this.playWhenReady = playWhenReady;
            advancingSinceMs = isAdvancing() ? SystemClock.uptimeMillis() : -1;
            if (released || playbackState != STATE_READY) {
                return;
            }
            gen = generation;
        }
        post(gen, () -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, STATE_READY);
            }
        });
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** In ms. */
    public synchronized long getCurrentPosition() {
        return currentPosition();
    }

    /** In ms, or C.TIME_UNSET when the source's header does not tell it. */
    public synchronized long getDuration() {
        return durationMs;
    }

    /** In ms. */
    public synchronized void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        advancingSinceMs = isAdvancing() ? SystemClock.uptimeMillis() : -1;
    }

    /** Clamped to 0..1. */
    public synchronized void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public synchronized float getVolume() {
        return volume;
    }

    public synchronized int getPlaybackState() {
        return playbackState;
    }

    /** Back to IDLE, pending work dropped, no more reports. */
    public void release() {
        synchronized (this) {
            positionMs = currentPosition();
            advancingSinceMs = -1;
            playbackState = STATE_IDLE;
            generation++;
            released = true;
        }
        listeners.clear();
        trackSelector.onSelectionActivated(null);
    }

    private void load(List<BaseMediaSource> leaves, int gen) {
        Exception error = null;
        long duration = C.TIME_UNSET;
        boolean playlistSubtitles = false;
        try {
            for (BaseMediaSource source : leaves) {
                try (InputStream in = source.dataSourceFactory.createDataSource().open(source.uri)) {
                    byte[] head = in.readNBytes(65536);
                    if (duration == C.TIME_UNSET) {
                        duration = mvhdDurationMs(head);
                    }
                    // An HLS playlist that names a subtitles rendition carries a text track.
                    playlistSubtitles |= source instanceof HlsMediaSource
                            && new String(head, java.nio.charset.StandardCharsets.UTF_8).contains("TYPE=SUBTITLES");
                }
                synchronized (this) {
                    durationMs = duration;
                    if (gen != generation) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            error = e;
        }
        Exception failure = error;
        boolean text = playlistSubtitles;
        post(gen, () -> finishLoad(leaves, text, gen, failure));
    }

    /** On the main thread: READY with the tracks, or the error and IDLE. */
    private void finishLoad(List<BaseMediaSource> leaves, boolean playlistSubtitles, int gen, Exception failure) {
        boolean pwr;
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            playbackState = failure == null ? STATE_READY : STATE_IDLE;
            advancingSinceMs = isAdvancing() ? SystemClock.uptimeMillis() : -1;
            pwr = playWhenReady;
        }
        if (failure != null) {
            ExoPlaybackException exception = new ExoPlaybackException(failure);
            for (EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(pwr, STATE_IDLE);
            }
            return;
        }
        trackSelector.onSelectionActivated(trackInfo(leaves, playlistSubtitles));
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(pwr, STATE_READY);
        }
    }

    /** The duration in an MP4 movie header (mvhd, version 0 or 1), or C.TIME_UNSET. */
    private static long mvhdDurationMs(byte[] head) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head);
        for (int i = 4; i + 32 <= head.length; i++) {
            if (head[i - 4] == 'm' && head[i - 3] == 'v' && head[i - 2] == 'h' && head[i - 1] == 'd') {
                boolean v1 = head[i] == 1;
                long timescale = Integer.toUnsignedLong(b.getInt(i + (v1 ? 20 : 12)));
                long units = v1 ? b.getLong(i + 24) : Integer.toUnsignedLong(b.getInt(i + 16));
                return timescale == 0 ? C.TIME_UNSET : units * 1000 / timescale;
            }
        }
        return C.TIME_UNSET;
    }

    /** Renderers 0 video, 1 audio, 2 text; text has a group only when a subtitle file or rendition is part of the source. */
    private static MappingTrackSelector.MappedTrackInfo trackInfo(List<BaseMediaSource> leaves, boolean playlistSubtitles) {
        int media = 0;
        int text = playlistSubtitles ? 1 : 0;
        for (BaseMediaSource source : leaves) {
            if (source instanceof SingleSampleMediaSource) {
                text = 1;
            } else {
                media = 1;
            }
        }
        return new MappingTrackSelector.MappedTrackInfo(
                new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT},
                new TrackGroupArray[] {new TrackGroupArray(media), new TrackGroupArray(media), new TrackGroupArray(text)});
    }

    private static void collectLeaves(MediaSource source, List<BaseMediaSource> out) {
        if (source instanceof MergingMediaSource) {
            for (MediaSource child : ((MergingMediaSource) source).mediaSources) {
                collectLeaves(child, out);
            }
        } else if (source instanceof BaseMediaSource) {
            out.add((BaseMediaSource) source);
        }
    }

    /** Runs the report on the main thread unless a later prepare or a release came first. */
    private void post(int gen, Runnable report) {
        mainHandler.post(() -> {
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
            }
            report.run();
        });
    }

    private boolean isAdvancing() {
        return playbackState == STATE_READY && playWhenReady;
    }

    private long currentPosition() {
        return advancingSinceMs < 0 ? positionMs : positionMs + SystemClock.uptimeMillis() - advancingSinceMs;
    }

    /** Builds a player bound to its track selector. */
    public static final class Builder {

        private final Context context;
        private DefaultTrackSelector trackSelector;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public SimpleExoPlayer build() {
            if (trackSelector == null) {
                trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
            }
            return new SimpleExoPlayer(trackSelector);
        }
    }
}

package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.github.florent37.viewtooltip.ViewTooltip;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.im.ghost.R;
import com.infahash.InfaApplication;
import com.belrivio.implayer.listener.ApiService;
import com.belrivio.implayer.listener.PlayerSelectionListener;
import com.belrivio.implayer.listener.SubtitleSearchApi;
import com.belrivio.implayer.adapters.PackageListAdapter;
import com.belrivio.implayer.adapters.SubtitleListAdapter;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesItem;
import com.belrivio.implayer.model.Subtitle;
import com.belrivio.implayer.model.VodInfo;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.database.EpisodeProgress;
import com.belrivio.implayer.database.WatchProgress;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.SignatureUtil;

import io.realm.RealmConfiguration;
import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PlayerActivity extends Activity implements PlayerSelectionListener, AdapterView.OnItemSelectedListener {

    /**
     * Static so the static setVolume can reach it. Every new player overwrites it for all
     * instances.
     */
    private static SimpleExoPlayer player;
    private DefaultHttpDataSourceFactory httpDataSourceFactory;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private String url;
    private MediaSource mediaSource;
    /**
     * The next-episode prompt appears at this percentage. The "percentage" extra overrides it,
     * with a default of 95.
     */
    private int watchedPercentage = 95;
    public static Activity instance;
    private boolean isPlex;
    private Timer progressTimer;
    private Dialog externalPlayerDialog;
    private boolean resumeDialogShown = false;
    private String archiveId;
    private String server = "";
    private ArrayList<Episode> episodeList;
    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, so messages
     * sent from the progress timer's thread are handled there. It cancels progressTimer first, so
     * each timer raises the next-episode prompt at most once.
     */
    public Handler nextEpisodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                progressTimer.cancel();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return;
                }
            }

            try {

                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                Button nextEpisodeBtn = findViewById(R.id.nextEpisodeButton);

                if (playerView.isControllerVisible()) {
                    playerView.hideController();
                }
                playerView.setUseController(false);

                Animation animation = AnimationUtils.loadAnimation(PlayerActivity.this, android.R.anim.slide_in_left);
                nextEpisodeLayout.startAnimation(animation);
                nextEpisodeLayout.setVisibility(View.VISIBLE);
                nextEpisodeBtn.requestFocus();

                nextEpisodeBtn.setOnClickListener(view -> {
                    Episode nextEpisode = null;
                    try {
                        // episode is the index now playing, and the button asks for the one after
                        // it. Past the end of the list, get throws, the error is printed and
                        // nothing plays. playEpisode increases episode, so repeated presses walk
                        // forward through the list.
                        nextEpisode = episodeList.get(episode + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (nextEpisode != null) {
                        playEpisode(nextEpisode);
                    }
                });

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };
    private NasConnector nasConnector;
    private String filePath;
    private Spinner languageSpinner;
    private Realm realm;
    private ImageView pauseIcon;
    private PlayerView playerView;
    private boolean isMovie = false;
    private boolean isTvShow = false;
    private boolean isCatchup = false;
    private String link = "";
    private String audioLink = "";
    private boolean isLocalFile;
    private boolean isNas = false;
    private boolean isStalker;
    private String command;
    private String name = "";
    private ProgressBar progressBar;
    private int progress = 0;
    private int lastEpisodeIndex = 0;
    private long savedPositionMillis = 0L;
    private SharedPreferences prefs;
    private boolean softwareDecoder = false;
    private boolean alwaysShowCaptions;
    private boolean captionBlackBackground;
    private String subtitleLanguage;
    private String embyToken = "";
    private VodInfo vodInfo = null;
    private SeriesItem seriesData = null;
    private Retrofit retrofit;
    /**
     * Both are filled by the handshake; bearerToken is "Bearer " plus the handshake token.
     */
    private String bearerToken = "", random = "";
    private String token = "", cookies = "", mac = "",
            host, referer = "";
    private ApiService stalkerApi;
    private Call<ResponseBody> linkCall, archiveCall, initialCall;
    private boolean isStalkerArchive;
    /**
     * This is the step the next resize press applies: 0 gives FILL, 1 gives FIT, 2 gives ZOOM,
     * then it wraps back to 0. The first press after start always gives FILL.
     */
    private int resizeMode = 0;
    private boolean menuOpen = false;
    private int season = 0;
    private int episode = 0;
    /**
     * While true, both play methods start at volume 0.
     */
    private boolean autoStart = true;
    private String username = "";
    private String password = "";
    private String tempHostName = "";
    private String tempShareName = "";
    private String tempUsername = "";
    private String tempPassword = "";
    private String tempFolder = "";
    private String tempFileName = "";
    private String tempDomain = "";
    private String decoderName = "Software Decoder";
    private boolean languageSpinnerFocused = false;
    private boolean infoPanelShown = false;
    private CountDownTimer resumeTimer;
    private List<String> watchedList = new ArrayList<>();
    private String nickname;

    private String logTag = "PlayerActivity";

    /**
     * Errors, including a null realm, are printed and ignored.
     */
    private void closeRealm() {
        try {
            if (!realm.isClosed()) {
                realm.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two independent steps: the track override, then the caption style. A failure in the first
     * still lets the style be applied.
     */
    private void enableSubtitles(boolean enable) {


        try {
            if (trackSelector.getCurrentMappedTrackInfo() != null) {
                if (trackSelector.getCurrentMappedTrackInfo().getRendererCount() > 0) {
                    // Renderer index 2 holds the text tracks
                    TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(2);

                    if (trackGroups.length > 0) {
                        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();

                        // The override picks group 0, track 0 of renderer 2, so only the first
                        // text track is selected.
                        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(0, 0);

                        parametersBuilder.setRendererDisabled(2, enable);
                        parametersBuilder.setSelectionOverride(2, trackGroups, override);

                        trackSelector.setParameters(parametersBuilder);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            SubtitleView subtitleView = playerView.getSubtitleView();

            CaptionStyleCompat captionStyleCompat;

            // Text is white, bold, with a drop shadow. The background is black only when
            // captionBlackBackground is set.
            if (captionBlackBackground) {
                captionStyleCompat = new CaptionStyleCompat(Color.WHITE,
                        Color.BLACK, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                        Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            } else {
                captionStyleCompat = new CaptionStyleCompat(Color.WHITE,
                        Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                        Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            }

            subtitleView.setApplyEmbeddedStyles(true);
            subtitleView.setStyle(captionStyleCompat);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showExternalPlayerPicker() {

        try {
            List<String> players = new ArrayList<>();

            externalPlayerDialog = new Dialog(this, R.style.PauseDialog);
            View externalPlayerLayout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);
            List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
            List<PackageInfo> programList = new ArrayList<>();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(""), "video/*");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> videoApps = pm.queryIntentActivities(i, PackageManager.MATCH_UNINSTALLED_PACKAGES);

            if (videoApps != null && videoApps.size() > 0) {

                for (int j = 0; j < videoApps.size(); j++) {
                    ResolveInfo app = videoApps.get(j);
                    CharSequence label = InfaApplication.infaLoadLabel(app, pm);

                    if (!(label.toString()).equalsIgnoreCase("iMPlayer") || !(label.toString()).contains("iMPlayer")) {
                        players.add(label.toString());
                    }
                }
            }

            OuterLoop:
            for (int i1 = 0; i1 < packs.size(); i1++) {
                PackageInfo p = packs.get(i1);
                String appName = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
                boolean isSystemPackage = (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;


                for (String playerName : players) {
                    if (playerName.contains(appName) && !isSystemPackage) {
                        programList.add(p);
                        continue OuterLoop;
                    }
                }
            }

            Window dialogWindow = externalPlayerDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.LEFT;
            dialogWindow.setAttributes(lp);

            VerticalGridView gridView = externalPlayerLayout.findViewById(R.id.recyclerView);
            gridView.setAdapter(new PackageListAdapter(programList, link, getApplicationContext(), PlayerActivity.this));
            externalPlayerDialog.setContentView(externalPlayerLayout);
            externalPlayerDialog.show();
            externalPlayerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            CheckBox defaultCheckBox = externalPlayerLayout.findViewById(R.id.defaultPlayer);
            LinearLayout defaultGridViewRow = externalPlayerLayout.findViewById(R.id.row);

            gridView.requestFocus();
            gridView.setSelectedPosition(0);
            defaultCheckBox.setVisibility(View.GONE);
            defaultGridViewRow.setVisibility(View.GONE);
        } catch (Exception e) {
            Toast.makeText(PlayerActivity.instance, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The index is zero-based but the label is one-based: name "Show", season 2, index 4 gives
     * "Show S2E5". With isPlex, the S part comes from ep.getSeason() instead of season.
     */
    private String episodeName(Episode ep, int index) {
        String episodeName;

        if (isPlex) {
            episodeName = name + " S" + ep.getSeason() + "E" + (index + 1);
        } else {
            episodeName = name + " S" + season + "E" + (index + 1);
        }

        return episodeName;
    }

    /**
     * Sets menuOpen, hides the controller, and focuses the closed-captions row first. Each row
     * opens the matching track dialog, and the last row opens the external player picker.
     */
    private void showChannelMenu() {

        try {

            LinearLayout channelMenuLayout = findViewById(R.id.channelMenuLayout);
            TextView channelName = findViewById(R.id.channelMenuChannelName);
            Animation channelMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            channelMenuLayout.startAnimation(channelMenuAnimation);
            menuOpen = true;
            playerView.hideController();
            playerView.setUseController(false);

            channelName.setText(name);
            channelMenuLayout.setVisibility(View.VISIBLE);

            LinearLayout channelMenuClosedCaptionsLayout = findViewById(R.id.channelMenuClosedCaptionLayout);
            LinearLayout channelMenuVideoLayout = findViewById(R.id.channelMenuVideoLayout);
            LinearLayout channelMenuAudioLayout = findViewById(R.id.channelMenuAudioLayout);

            LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);

            channelMenuClosedCaptionsLayout.requestFocus();

            channelMenuVideoLayout.setOnClickListener(v -> {
                showTrackDialog(0);
            });

            channelMenuAudioLayout.setOnClickListener(v -> {
                showTrackDialog(1);
            });

            channelMenuClosedCaptionsLayout.setOnClickListener(v -> {
                showTrackDialog(2);
            });

            externalPlayerLayout.setOnClickListener(v -> {
                showExternalPlayerPicker();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void fetchStalkerStream() {

        // Earlier requests are cancelled before a new chain starts. All three fields are reused by
        // this chain.
        if (linkCall != null) {
            linkCall.cancel();
        }

        if (archiveCall != null) {
            archiveCall.cancel();
        }

        if (initialCall != null) {
            initialCall.cancel();
        }

        Log.d(logTag, "Player Server: " + server);
        Log.d(logTag, "Player Cookies: [redacted]");
        Log.d(logTag, "Player Host: " + host);
        Log.d(logTag, "Player Referer: " + referer);

        // The chain is strictly ordered: handshake, then profile with the signed token, then
        // either createArchiveLink (isStalkerArchive) or createLink with command. Each step starts
        // only inside the previous step's callback.
        initialCall = stalkerApi.handshake(referer, host, cookies);
        initialCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // When response.isSuccessful() is false the chain stops here, and nothing is shown.
                if (response.isSuccessful()) {

                    try {

                        String responseDataString = response.body().string();
                        Log.d(logTag, "onResponse: handshake received");

                        JSONObject json = new JSONObject(responseDataString);

                        bearerToken = "Bearer " + json.optJSONObject("js").optString("token", "");
                        random = json.optJSONObject("js").optString("random", "");

                        Log.d(logTag, "Token: " + token);
                        // The signature uses mac and the random value from the handshake, so it
                        // can only be built after the handshake answers. time is whole seconds:
                        // 12,345,678 ms gives "12345".
                        String time = String.valueOf(System.currentTimeMillis() / 1000);

                        linkCall = stalkerApi.getProfile(referer, host, cookies, bearerToken, SignatureUtil.getSignature(mac, random), time);
                        linkCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call2, Response<ResponseBody> response2) {

                                if (isStalkerArchive) {

                                    try {
                                        String profileString = response2.body().string();
                                        Log.d(logTag, "profileString: " + profileString);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The path is built around archiveId with the space already
                                    // percent-encoded. For example, archiveId "42" gives
                                    // "auto%20/media/42.mpg".
                                    String archiveString = "auto%20/media/" + archiveId + ".mpg";

                                    archiveCall = stalkerApi.createArchiveLink(referer, host, cookies, bearerToken, archiveString);

                                    archiveCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call3, Response<ResponseBody> response3) {

                                            if (response3.isSuccessful()) {

                                                try {

                                                    String nginxCmd = response3.body().string();
                                                    Log.d(logTag, "createArchiveLink: " + nginxCmd);

                                                    JSONObject jsonObject = new JSONObject(nginxCmd);
                                                    String stream = jsonObject.optJSONObject("js").optString("cmd");
                                                    stream = stream.replace("ffmpeg ", "");

                                                    playStalkerStream(stream);

                                                } catch (IOException | JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call3, Throwable t) {
                                        }
                                    });

                                } else {

                                    archiveCall = stalkerApi.createLink(referer, host, cookies, bearerToken, command);

                                    archiveCall.enqueue(new retrofit2.Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call3, Response<ResponseBody> response3) {

                                            if (response3.isSuccessful()) {

                                                try {

                                                    String respString = response3.body().string();
                                                    Log.d(logTag, "Respone Body String: " + respString);

                                                    JSONObject jsonObject = new JSONObject(respString);

                                                    String streamUrl = jsonObject.optJSONObject("js").optString("cmd");
                                                    String generatedId = jsonObject.optJSONObject("js").optString("id");

                                                    streamUrl = streamUrl.replace("ffmpeg ", "");

                                                    // command is expected to be Base64 of a JSON object
                                                    // whose stream_id replaces the server-generated id
                                                    // inside the URL. If decoding fails, the array stays
                                                    // empty and the JSON parse below throws, which ends
                                                    // this callback without playback.
                                                    byte[] theFinalCmdBytes = new byte[0];
                                                    try {
                                                        theFinalCmdBytes = Base64.decode(command, Base64.DEFAULT);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    String theFinalCmd = new String(theFinalCmdBytes, "UTF-8");
                                                    JSONObject theFinalCmdJson = new JSONObject(theFinalCmd);

                                                    streamUrl = streamUrl.replace(generatedId, theFinalCmdJson.optString("stream_id", ""));

                                                    try {
                                                        // fakePath is generatedId up to its last '/'. For
                                                        // example, id "a/b/77" gives "a/b", which is then
                                                        // cut out of the URL. With no '/', lastIndexOf
                                                        // returns -1, substring throws, and the URL is kept
                                                        // as it was after the stream_id swap.
                                                        String fakePath = generatedId.substring(0, generatedId.lastIndexOf("/"));
                                                        streamUrl = streamUrl.replace(fakePath, "");
                                                        streamUrl = streamUrl.replace("//", "/");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    playStalkerStream(streamUrl);

                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                }


                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call3, Throwable t) {
                                        }
                                    });

                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call2, Throwable t) {

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
            }

            // On a failed request nothing is played and no message is shown. The same holds for
            // every failure callback in this chain.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable tt) {
            }
        });


    }

    /**
     * trackIndex 0, 1 and 2 give the video, audio and captions titles; any other value is titled
     * as captions. When trackSelector.getCurrentMappedTrackInfo() is null, a toast replaces the dialog.
     */
    private void showTrackDialog(int trackIndex) {

        try {
            trackSelector.getParameters();

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                boolean allowAdaptiveSelections = false;

                String dialogName = "";

                if (trackIndex == 0) {
                    dialogName = "Video Playback";
                } else if (trackIndex == 1) {
                    dialogName = "Audio Playback";
                } else {
                    dialogName = "Closed Captions";
                }

                allowAdaptiveSelections =
                        mappedTrackInfo.getRendererType(trackIndex) == C.TRACK_TYPE_VIDEO
                                || (mappedTrackInfo.getRendererType(trackIndex) == C.TRACK_TYPE_AUDIO
                                && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS);

                TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(this, dialogName, trackSelector, trackIndex);
                builder.setAllowAdaptiveSelections(allowAdaptiveSelections);
                builder.setShowDisableOption(true);
                Dialog dialog = builder.build();
                dialog.show();
            } else {

                Toast.makeText(this, getString(R.string.no_track), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads <filesDir>/<nickname>_watched_list.json and appends every "watched_list" entry.
     * Because it appends, each call repeats entries already loaded. A missing file leaves the list
     * unchanged, and a missing array throws inside the try and stops.
     */
    private void loadWatchedList() {

        try {

            if (new File(getFilesDir() + "/" + nickname + "_watched_list.json").exists()) {
                JSONObject watchedJson = AppUtils.readJson(getFilesDir() + "/" + nickname + "_watched_list.json");
                JSONArray watchedArray = watchedJson.optJSONArray("watched_list");

                for (int i = 0; i < watchedArray.length(); i++) {
                    watchedList.add(watchedArray.getString(i));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any open handle is closed before a new one opens on the "progress" configuration, so at most
     * one is held. It is called from onCreate and onRestart, and saveProgress reopens it when
     * closed.
     */
    private void openRealm() {

        RealmConfiguration.Builder realmConfiguration = new RealmConfiguration.Builder();
        realmConfiguration.name("progress");

        RealmConfiguration config = realmConfiguration.build();

        if (realm != null) {
            try {
                if (!realm.isClosed()) {
                    realm.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        realm = Realm.getInstance(config);
    }

    private void playEpisode(Episode episode) {

        try {

            String pureEpisodeLink = this.url.substring(0, this.url.indexOf("player"));
            pureEpisodeLink += "series/" + this.username + "/" + this.password + "/" + episode.getEpisodeId() + "." + episode.getContainerExtension();
            String episodeLink = pureEpisodeLink;

            // With isPlex or a non-empty embyToken, the Episode's own getDirectSource() link replaces the built
            // one.
            if (isPlex) {
                episodeLink = episode.getDirectSource();
            } else if (embyToken != null) {
                if (!embyToken.isEmpty()) {
                    episodeLink = episode.getDirectSource();
                }
            }

            // Progress is saved before episode is advanced, so the record belongs to the episode
            // that was playing.
            saveProgress();

            this.episode += 1;

            // The old player is released before playStream builds the next one and overwrites the
            // static field.
            releasePlayer();

            link = episodeLink;
            playStream(episodeLink);

            ((TextView) findViewById(R.id.secondName)).setText("S" + season + " E" + (this.episode + 1));

            playerView.showController();
            playerView.setUseController(true);

            LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
            nextEpisodeLayout.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void playStalkerStream(String url) {

        try {

            DefaultLoadControl.Builder bufferBuilder = new DefaultLoadControl.Builder();
            bufferBuilder.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));

            DefaultRenderersFactory rendersFactory = new DefaultRenderersFactory(this);

            String stalkerHost = host;
            try {
                URL mURL = new URL(url);
                stalkerHost = mURL.getHost();

            } catch (MalformedURLException e) {

                if (!url.contains(host)) {
                    stalkerHost = url.replace("https://", "");
                    stalkerHost = stalkerHost.replace("http://", "");
                    try {
                        stalkerHost = stalkerHost.substring(0, stalkerHost.indexOf("/"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }

            Log.d(logTag, "playStalkerStream: " + url);
            Log.d(logTag, "mStalkerHost: " + stalkerHost);

            if (softwareDecoder) {
                rendersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            }

            // The trackSelector field is replaced on every start, so enableSubtitles,
            // showTrackDialog and loadSubtitle always act on the selector of the newest player.
            trackSelector = null;
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();
            parametersBuilder.setRendererDisabled(2, true);
            trackSelector.setParameters(parametersBuilder.build());

            SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, rendersFactory);
            builder.setTrackSelector(trackSelector);

            player = builder.build();

            playerView.setPlayer(player);

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {

                    switch (playbackState) {
                        case Player.STATE_IDLE: {
                            progressBar.setVisibility(View.GONE);

                            pauseIcon.setVisibility(View.GONE);
                            break;
                        }
                        case Player.STATE_BUFFERING:
                            progressBar.setVisibility(View.VISIBLE);

                            pauseIcon.setVisibility(View.GONE);
                            break;
                        case Player.STATE_READY: {
                            if (playWhenReady) {

                                progressBar.setVisibility(View.GONE);
                                pauseIcon.setVisibility(View.GONE);

                            } else {

                                pauseIcon.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                            }
                            break;
                        }
                        case Player.STATE_ENDED:

                            progressBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);

                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    try {
                        LinearLayout errorLayout = findViewById(R.id.errorLayout);
                        TextView errorTextView = findViewById(R.id.playerErrorTextView);

                        String errorMsg = "Error: Source exception, 404 ";

                        errorTextView.setText(errorMsg);
                        errorLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e2) {
                    }

                }
            });

            Uri uri = Uri.parse(url);

            // This factory uses user agent "iMPlayer", 8000 ms connect and read timeouts, and
            // allows redirects between http and https.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory("iMPlayer",
                    null,
                    8000,
                    8000,
                    true);

            // Archive streams get one fixed agent, a Range from byte 0 and a closing connection.
            // Other Stalker streams get a different fixed agent, gzip and keep-alive. Host is set
            // explicitly in both cases.
            if (isStalkerArchive) {

                httpDataSourceFactory.getDefaultRequestProperties().set("User-Agent", "Lavf53.32.100");
                httpDataSourceFactory.getDefaultRequestProperties().set("Accept", "*/*");
                httpDataSourceFactory.getDefaultRequestProperties().set("Host", stalkerHost);
                httpDataSourceFactory.getDefaultRequestProperties().set("Connection", "close");
                httpDataSourceFactory.getDefaultRequestProperties().set("Range", "bytes=0-");
                httpDataSourceFactory.getDefaultRequestProperties().set("Icy-MetaData", "1");

            } else {

                httpDataSourceFactory.getDefaultRequestProperties().set("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3");
                httpDataSourceFactory.getDefaultRequestProperties().set("Accept-Encoding", "gzip");
                httpDataSourceFactory.getDefaultRequestProperties().set("Host", stalkerHost);
                httpDataSourceFactory.getDefaultRequestProperties().set("Connection", "Keep-Alive");

            }

            DefaultDataSourceFactory factory = new DefaultDataSourceFactory(PlayerActivity.this, null, httpDataSourceFactory);

            // The source is progressive by default. HLS is chosen whenever ".m3u8" appears
            // anywhere in the URL, including its query.
            mediaSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(uri);

            if (url.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(factory).createMediaSource(uri);
            }


            player.prepare(mediaSource);

            player.setPlayWhenReady(true);

            playerView.setUseController(true);

            if (autoStart) {
                setVolume(0);
            }

            ImageButton resizeButton = findViewById(R.id.resizeButton);

            // This is the same cycle as in playStalkerStream. Both must stay in step with
            // resizeMode.
            resizeButton.setOnClickListener(v -> {

                if (resizeMode == 0) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    resizeMode = 1;
                    Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
                } else if (resizeMode == 1) {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    resizeMode = 2;
                    Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
                } else {
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    resizeMode = 0;
                    Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
                }

            });

            // The progress timer and the watched list run only when an episode list came with the
            // intent.
            if (episodeList != null && !episodeList.isEmpty()) {
                startProgressTimer();
                loadWatchedList();
            }

            // enableSubtitles runs on a Timer thread 5000 ms after start. If
            // trackSelector.getCurrentMappedTrackInfo() is still null then, the track step does
            // nothing and only the caption style is applied.
            if (alwaysShowCaptions) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        enableSubtitles(false);
                    }
                }, 5000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The parameter url shadows the field url. Callers pass link, while the field keeps the
     * separate url extra that playEpisode uses to build episode links.
     */
    private void playStream(String url) {
        trackSelector = null;
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();
        parametersBuilder.setRendererDisabled(2, true);
        trackSelector.setParameters(parametersBuilder.build());

        DefaultLoadControl.Builder bufferBuilder = new DefaultLoadControl.Builder();
        bufferBuilder.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));

        DefaultRenderersFactory rendersFactory = new DefaultRenderersFactory(this);

        if (softwareDecoder) {
            rendersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        }

        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this, rendersFactory);
        builder.setTrackSelector(trackSelector);

        player = builder.build();

        playerView.setPlayer(player);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {

                switch (playbackState) {
                    case Player.STATE_IDLE: {
                        progressBar.setVisibility(View.GONE);

                        pauseIcon.setVisibility(View.GONE);
                        break;
                    }
                    case Player.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);

                        pauseIcon.setVisibility(View.GONE);
                        break;
                    case Player.STATE_READY: {
                        if (playWhenReady) {

                            progressBar.setVisibility(View.GONE);
                            pauseIcon.setVisibility(View.GONE);

                        } else {

                            pauseIcon.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                        }
                        break;
                    }
                    case Player.STATE_ENDED:

                        progressBar.setVisibility(View.GONE);
                        pauseIcon.setVisibility(View.GONE);

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                try {
                    LinearLayout errorLayout = findViewById(R.id.errorLayout);
                    TextView errorTextView = findViewById(R.id.playerErrorTextView);

                    String errorMsg = "Error: Source exception, 404 ";

                    errorTextView.setText(errorMsg);
                    errorLayout.setVisibility(View.VISIBLE);
                } catch (Exception e2) {
                }

            }
        });

        Uri uri;

        // Source choice: NAS plays filePath as given, local files wrap filePath in a file URI, and
        // everything else parses url.
        if (isNas) {

            try {

                uri = Uri.parse(filePath);

            } catch (Exception e) {

                uri = Uri.parse("");
                e.printStackTrace();
            }

        } else if (isLocalFile) {
            File videoFile = new File(filePath);
            uri = Uri.fromFile(videoFile);
        } else {
            uri = Uri.parse(url);
        }

        if (isNas) {

            DefaultDataSourceFactory nasDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "app-name"));
            mediaSource = new ProgressiveMediaSource.Factory(nasDataSourceFactory).createMediaSource(uri);

        } else {

            // When embyToken is non-empty, every request carries the fixed authorization header
            // and the token. loadSubtitle reuses this same factory, so subtitle requests get those
            // headers too.
            if (embyToken != null && !embyToken.isEmpty()) {

                httpDataSourceFactory = new DefaultHttpDataSourceFactory("iMPlayer");
                httpDataSourceFactory.getDefaultRequestProperties().set("x-emby-authorization", "Authorization=Emby UserId=" + "\"" + "" + "\"" + ", Client=" + "\"" + "Android" + "\"" + ", Device=" + "\"" + "Samsung Galaxy SIII" + "\"" + ", DeviceId=" + "\"" + "xxx" + "\"" + ", Version=" + "\"" + "1.0.0.0" + "\"");
                httpDataSourceFactory.getDefaultRequestProperties().set("x-emby-token", embyToken);
                mediaSource = new ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(uri);

            } else {
                dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "iMPlayer"));
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

                // Local files are never played as HLS, whatever the name contains.
                if (!isLocalFile && url.contains(".m3u8")) {
                    mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                }
            }

        }

        // A separate audio address is merged with the video source so both load as one. The audio
        // is read through dataSourceFactory.
        if (audioLink != null && !audioLink.isEmpty()) {
            ProgressiveMediaSource audioMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(audioLink));
            MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, audioMediaSource);
            // Kept as the source, so a subtitle merged in later keeps the audio.
            mediaSource = mergedSource;

            player.prepare(mergedSource);

        } else {
            player.prepare(mediaSource);
        }

        player.setPlayWhenReady(true);

        playerView.setUseController(false);

        if (autoStart)
            setVolume(0);

        ImageButton resizeButton = findViewById(R.id.resizeButton);

        resizeButton.setOnClickListener(v -> {

            if (resizeMode == 0) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                resizeMode = 1;
                Toast.makeText(this, "Resize mode: FILL", Toast.LENGTH_SHORT).show();
            } else if (resizeMode == 1) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resizeMode = 2;
                Toast.makeText(this, "Resize mode: FIT", Toast.LENGTH_SHORT).show();
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resizeMode = 0;
                Toast.makeText(this, "Resize mode: ZOOM", Toast.LENGTH_SHORT).show();
            }

        });

        if (episodeList != null && !episodeList.isEmpty()) {
            startProgressTimer();
            loadWatchedList();
        }

        if (alwaysShowCaptions) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    enableSubtitles(false);
                }
            }, 5000);
        }
    }

    private void releasePlayer() {

        if (player != null) {
            player.release();
        }

    }

    /**
     * The task runs at once and then every 15000 ms on the Timer's own thread, until cancelled.
     * The percentage is getCurrentPosition() * 100 / getDuration(), truncated toward zero. For
     * example, 5,700,000 and 6,000,000 give 95, which meets the default watchedPercentage of 95. A
     * float division by zero gives Infinity for a positive getCurrentPosition(), and the cast turns
     * that into Integer.MAX_VALUE, so it counts as watched. 0 / 0 gives NaN, which casts to 0.
     */
    private void startProgressTimer() {

        // A restart (the decoder toggle) replaces the running timer, which is cancelled first.
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int percentage = (int) (player.getCurrentPosition() * 100.0f / player.getDuration());

                    Log.d(logTag, "run: " + percentage);

                    if (percentage >= watchedPercentage) {
                        nextEpisodeHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 15000);

    }

    private void showInfoPanel() {

        try {

            ImageView posterView = findViewById(R.id.posterView);
            TextView descView = findViewById(R.id.descView);
            TextView castView = findViewById(R.id.castView);
            TextView genreView = findViewById(R.id.genreView);
            TextView titleView = findViewById(R.id.titleView);
            TextView codecView = findViewById(R.id.codecView);

            if (vodInfo != null) {
                if (embyToken != null && !embyToken.isEmpty()) {
                    AppUtils.loadImage(posterView, vodInfo.getEmbyPoster(), this);
                } else {
                    AppUtils.loadImage(posterView, vodInfo.getCover(), this);
                }

                titleView.setText(vodInfo.getName());
                descView.setText(vodInfo.getDescription());
                castView.setText("Cast: " + vodInfo.getCast());
                genreView.setText("Genre: " + vodInfo.getGenre());

                if (!vodInfo.getCodec().isEmpty() && vodInfo.getHeight() != 0 && vodInfo.getWidth() != 0) {
                    codecView.setText(vodInfo.getWidth() + "x" + vodInfo.getHeight() + " - " + vodInfo.getCodec());
                }

            } else if (seriesData != null) {

                if (embyToken != null && !embyToken.isEmpty()) {
                    AppUtils.loadImage(posterView, seriesData.getEmbyPoster(), this);
                } else {
                    AppUtils.loadImage(posterView, seriesData.getCover(), this);
                }

                titleView.setText(seriesData.getName());
                descView.setText(seriesData.getPlot());
                castView.setText("Cast: " + seriesData.getCast());
                genreView.setText("Genre: " + seriesData.getGenre());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showResumeDialog() {

        try {

            // The flag is set first so onKeyUp ignores keys and onBackPressed treats back as
            // closing this dialog. Every exit path clears it, including an exception.
            resumeDialogShown = true;

            playerView.hideController();
            playerView.setUseController(false);

            Animation dialogUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
            Animation dialogDownAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_fast);
            LinearLayout dialogLayout = findViewById(R.id.progressDialogLayout);

            TextView dialogText = (TextView) findViewById(R.id.progressDialogTextView);
            Button dialogYesButton = (Button) findViewById(R.id.progressDialogYes);
            Button dialogCloseButton = (Button) findViewById(R.id.progressDialogClose);

            // 3,725,000 ms gives "01:02:05". Hours are not wrapped, so 90,000,000 ms gives
            // "25:00:00".
            String hms = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(savedPositionMillis),
                    TimeUnit.MILLISECONDS.toMinutes(savedPositionMillis) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(savedPositionMillis) % TimeUnit.MINUTES.toSeconds(1));

            // This is a 10000 ms countdown that ticks every 1000 ms. When it runs out it seeks to
            // the saved position like Yes, so not answering resumes playback. Remaining seconds
            // are truncated: 9,500 ms shows 9.
            resumeTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    dialogText.setText("Would you like to resume from " + hms + " ? " + "(" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + ")");
                }

                public void onFinish() {

                    dialogLayout.startAnimation(dialogUpAnimation);
                    player.seekTo(savedPositionMillis);
                    playerView.setUseController(true);
                    playerView.showController();

                    resumeDialogShown = false;

                }
            };

            dialogLayout.startAnimation(dialogDownAnimation);

            resumeTimer.start();

            dialogCloseButton.setOnClickListener(view -> {

                dialogLayout.startAnimation(dialogUpAnimation);

                try {
                    resumeTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playerView.setUseController(true);

                playerView.showController();

                resumeDialogShown = false;

            });

            dialogYesButton.setOnClickListener(view -> {
                dialogLayout.startAnimation(dialogUpAnimation);
                dialogLayout.setVisibility(View.INVISIBLE);

                player.seekTo(savedPositionMillis);

                try {
                    resumeTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                playerView.setUseController(true);

                playerView.showController();

                resumeDialogShown = false;

            });

            dialogYesButton.requestFocus();

        } catch (Exception e) {
            resumeDialogShown = false;
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no player exists yet.
     */
    public static void setVolume(int volume) {

        if (player != null) {
            try {
                player.setVolume(volume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void showSubtitleDialog() {

        try {
            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            subtitleMainLayout.startAnimation(animation);
            menuOpen = true;
            subtitleMainLayout.setVisibility(View.VISIBLE);

            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);
            subtitleProgressBar.setVisibility(View.VISIBLE);

            TextView subtitleNameTextView = findViewById(R.id.subtitleName);

            subtitleNameTextView.setText("Movie: " + this.name);
            subtitleNameTextView.setSelected(true);

            new SubtitleSearchTask().execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a WatchProgress for movies or an EpisodeProgress for TV shows; with neither flag set,
     * nothing is saved. Realm is reopened when closed and closed again afterwards, so each save
     * uses its own handle. Any exception closes realm and drops that save.
     */
    private void saveProgress() {

        try {

            // Same percentage rule as startProgressTimer, including the division-by-zero cases.
            int currentPercentage = (int) (player.getCurrentPosition() * 100.0f / player.getDuration());

            if (isMovie) {

                if (realm.isClosed())
                    openRealm();

                realm.beginTransaction();

                WatchProgress watchProgress = new WatchProgress();
                watchProgress.setName(this.name);
                watchProgress.setPercentage(currentPercentage);
                watchProgress.setPosition(player.getCurrentPosition());

                realm.copyToRealmOrUpdate(watchProgress);
                realm.commitTransaction();
                closeRealm();

            } else if (isTvShow) {

                if (realm.isClosed())
                    openRealm();

                realm.beginTransaction();

                EpisodeProgress episodeProgress = new EpisodeProgress();
                episodeProgress.setSeriesName(this.name);
                // The name is built from the Episode at lastEpisodeIndex but numbered with the
                // current episode. That Episode object only affects the season part, and only when
                // isPlex.
                episodeProgress.setEpisodeName(episodeName(episodeList.get(lastEpisodeIndex), this.episode));
                episodeProgress.setEpisode(this.episode);
                // Season is stored one lower than the season extra, so season 3 is stored as 2.
                // onBackPressed reports it the same way.
                episodeProgress.setSeason(this.season - 1);
                episodeProgress.setProgress(currentPercentage);
                episodeProgress.setProgressInMills(player.getCurrentPosition());

                realm.copyToRealmOrUpdate(episodeProgress);
                realm.commitTransaction();

                closeRealm();

            }

        } catch (Exception e) {
            closeRealm();
            e.printStackTrace();

        }

    }

    public void setupLanguageSpinner() {
        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

        // These three-letter codes go unchanged to the subtitle search. The saved value is matched
        // case-insensitively, and a value not in the list leaves the first entry selected.
        List<String> spinnerItems = new ArrayList<>();
        spinnerItems.add("eng");
        spinnerItems.add("spa");
        spinnerItems.add("fre");
        spinnerItems.add("ger");
        spinnerItems.add("ita");
        spinnerItems.add("rus");
        spinnerItems.add("dut");
        spinnerItems.add("por");
        spinnerItems.add("pob"); // brazil
        spinnerItems.add("tur");
        spinnerItems.add("ara");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setOnItemSelectedListener(this);

        String selectedLanguage = prefs.getString("subtitle_language", "eng");

        for (int i = 0; i < spinnerItems.size(); i++) {
            if (spinnerItems.get(i).equalsIgnoreCase(selectedLanguage)) {
                languageSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * This acts only while the next-episode panel is hidden. A long press of center, select or
     * enter opens the channel menu once and consumes the event. A short release shows the
     * controller when no menu is open. Everything else goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        try {
            LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
            boolean enterPress = false;
            int action = event.getAction();
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                enterPress = true;
            }

            if (enterPress && nextEpisodeLayout.getVisibility() == View.GONE) {
                if (action == KeyEvent.ACTION_DOWN && event.isLongPress()) {

                    if (!menuOpen) {
                        menuOpen = true;
                        if (playerView.isControllerVisible()) {
                            playerView.hideController();
                        }
                        showChannelMenu();
                        return true;
                    }
                }
                if (!event.isLongPress() && action == KeyEvent.ACTION_UP) {
                    if (!menuOpen) {
                        if (nextEpisodeLayout.getVisibility() == View.GONE) {
                            playerView.showController();
                        }
                    }
                }
            }
        } catch (Exception e) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Merges the chosen SubRip file with the current mediaSource. Captions are then restyled with
     * a transparent background, whatever captionBlackBackground says. On failure a toast shows and
     * the current source keeps playing.
     */
    @Override
    public void loadSubtitle(Subtitle subtitle) {

        try {
            String subtitleUrl = subtitle.getDownloadLink().replaceAll(".gz", ".srt");

            Format format = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null);
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.getParameters().buildUpon();
            parametersBuilder.setRendererDisabled(2, false);
            trackSelector.setParameters(parametersBuilder.build());

            SingleSampleMediaSource subtitleSource;

            if (embyToken != null && !embyToken.isEmpty()) {
                subtitleSource = new SingleSampleMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(subtitleUrl), format, C.TIME_UNSET);
            } else {
                subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(subtitleUrl),
                        format, C.TIME_UNSET);
            }

            MergingMediaSource mergingMediaSource = new MergingMediaSource(mediaSource, subtitleSource);

            player.prepare(mergingMediaSource, false, false);

            SubtitleView subtitleView = playerView.getSubtitleView();
            CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, Typeface.create("sans-serif-light", Typeface.BOLD));
            subtitleView.setApplyEmbeddedStyles(true);
            subtitleView.setStyle(captionStyleCompat);

            Toast.makeText(this, "Subtitle loaded successfully", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(this, "Failed to load the subtitle", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    public void launchExternalPlayer(PackageInfo packageInfo, String url) {

        try {
            externalPlayerDialog.cancel();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                Toast.makeText(this, "Error: " + e1.getMessage(), Toast.LENGTH_SHORT).show();
                e1.printStackTrace();
                return;
            }
        }

        try {
            Intent vlcIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
            vlcIntent.setDataAndType(Uri.parse(url), "video/*");

            vlcIntent.setPackage(packageInfo.packageName);

            startActivity(vlcIntent);

            finish();

        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * This acts only for catchup or local files; otherwise back does nothing here and super is not
     * called. It closes the topmost layer in this order: controller, info panel, next-episode
     * panel, subtitle panel, channel menu, resume dialog. Only when none is open does the activity
     * return its result and finish.
     */
    @Override
    public void onBackPressed() {

        try {

            if (isCatchup || isLocalFile) {

                LinearLayout subtitleLayout = findViewById(R.id.subtitleMainLayout);
                LinearLayout menuLayout = findViewById(R.id.channelMenuLayout);
                LinearLayout nextEpisodeLayout = findViewById(R.id.nextEpisodeLayout);
                LinearLayout playerInfoLayout = findViewById(R.id.playerInfoLayout);

                if (playerView.isControllerVisible()) {
                    playerView.hideController();
                } else if (infoPanelShown) {
                    Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_up);
                    playerInfoLayout.startAnimation(animation);
                    playerView.setUseController(true);
                    infoPanelShown = false;
                } else if (nextEpisodeLayout.getVisibility() == View.VISIBLE) {
                    nextEpisodeLayout.setVisibility(View.GONE);
                } else if (subtitleLayout.getVisibility() == View.VISIBLE) {
                    subtitleLayout.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    menuOpen = false;

                } else if (menuLayout.getVisibility() == View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                    playerView.setUseController(true);
                    menuOpen = false;
                } else if (resumeDialogShown) {

                    LinearLayout dialogLayout = findViewById(R.id.progressDialogLayout);

                    Animation dialogUpAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);

                    dialogLayout.startAnimation(dialogUpAnimation);

                    try {
                        resumeTimer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    playerView.setUseController(true);

                    playerView.showController();

                    resumeDialogShown = false;

                } else {

                    if (isMovie || isTvShow) {

                        Intent data = new Intent();

                        // Same percentage rule as startProgressTimer.
                        int currentPercentage = (int) (player.getCurrentPosition() * 100.0f / player.getDuration());

                        data.putExtra("progress", currentPercentage);
                        data.putExtra("progressInMills", player.getCurrentPosition());
                        data.putExtra("name", this.name);

                        if (isTvShow) {
                            try {
                                data.putExtra("generatedName", episodeName(episodeList.get(lastEpisodeIndex), this.episode));
                                data.putExtra("episode", this.episode);
                                data.putExtra("season", this.season - 1);

                                // nextEpisode is put only as false, when no later episode has
                                // played since launch. Otherwise the key is absent.
                                if (this.episode == lastEpisodeIndex) {
                                    data.putExtra("nextEpisode", false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setResult(RESULT_OK, data);
                        } else if (isMovie) {
                            setResult(RESULT_OK, data);
                        }

                    }

                    finish();

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerView = findViewById(R.id.playerView);

        prefs = getSharedPreferences("myiptvonline", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        link = intent.getStringExtra("link");
        audioLink = intent.getStringExtra("audio_link");
        isCatchup = intent.getBooleanExtra("catchup", false);
        filePath = intent.getStringExtra("filePath");
        isLocalFile = intent.getBooleanExtra("file", false);
        isNas = intent.getBooleanExtra("nas", false);
        isPlex = intent.getBooleanExtra("plex", false);
        isMovie = intent.getBooleanExtra("movie", false);
        isTvShow = intent.getBooleanExtra("tv", false);
        isStalker = intent.getBooleanExtra("stalker", false);
        isStalkerArchive = intent.getBooleanExtra("stalker_archive", false);
        progress = intent.getIntExtra("progress", 0);
        savedPositionMillis = intent.getLongExtra("progressInMills", 0L);
        embyToken = intent.getStringExtra("emby_token");
        // -1 marks a missing season or episode. The label fallback below and the by-name subtitle
        // search both test for it.
        season = intent.getIntExtra("season", -1);
        // episode moves forward as next episodes play. lastEpisodeIndex keeps the starting index
        // for saveProgress and onBackPressed.
        episode = lastEpisodeIndex = intent.getIntExtra("episode", -1);
        episodeList = intent.getParcelableArrayListExtra("episode_list");

        this.username = intent.getStringExtra("username");
        this.password = intent.getStringExtra("password");

        url = intent.getStringExtra("url");
        nickname = intent.getStringExtra("nickname");

        watchedPercentage = intent.getIntExtra("percentage", 95);

        vodInfo = intent.getParcelableExtra("vod_info");

        if (vodInfo == null) {
            Log.d(logTag, "onCreate: NULL");
        }

        seriesData = intent.getParcelableExtra("series_data");

        name = intent.getStringExtra("name");

        String secondName = intent.getStringExtra("secondName");

        progressBar = findViewById(R.id.progressBar);

        pauseIcon = findViewById(R.id.pauseIcon);

        subtitleLanguage = prefs.getString("subtitle_language", "eng");
        softwareDecoder = prefs.getBoolean("vod_software_decoder", false);
        alwaysShowCaptions = prefs.getBoolean("always_show_cc", false);
        captionBlackBackground = prefs.getBoolean("cc_black_background", false);

        if (softwareDecoder) {
            decoderName = "Hardware Decoder";
        }

        if (name != null) {
            ((TextView) findViewById(R.id.name)).setText(name);
        }

        if (secondName != null) {

            ((TextView) findViewById(R.id.secondName)).setText(secondName);

        } else {

            // The label is one-based: season 2, episode 0 shows "S2 E1".
            if (episode != -1 && season != -1) {
                ((TextView) findViewById(R.id.secondName)).setText("S" + season + " E" + (this.episode + 1));
            }

        }

        if (isNas) {

            this.tempDomain = intent.getStringExtra("tempDomain");
            this.tempFileName = intent.getStringExtra("tempFileName");
            this.tempHostName = intent.getStringExtra("tempHostName");
            this.tempShareName = intent.getStringExtra("tempSharename");
            this.tempFolder = intent.getStringExtra("tempFolder");
            this.tempUsername = intent.getStringExtra("tempUsername");
            this.tempPassword = intent.getStringExtra("tempPassword");

            try {
                nasConnector = NasConnector.getInstance();
                nasConnector.connect(tempDomain, tempFolder, tempShareName, tempUsername,
                        tempPassword, tempHostName, tempFileName);

                // On success, filePath is replaced by the connector's resolved path. On failure,
                // the intent's filePath stays.
                filePath = nasConnector.resolvePath(null).toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Catchup and local files never start at volume 0, nor does anything where there is no
        // picture-in-picture (below N) to end the preview and restore the volume.
        if (isCatchup || isLocalFile || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            autoStart = false;

        if (isStalker) {

            host = intent.getStringExtra("host");
            cookies = intent.getStringExtra("cookies");
            referer = intent.getStringExtra("referer");
            server = intent.getStringExtra("server");
            command = intent.getStringExtra("cmd");
            mac = intent.getStringExtra("mac");
            archiveId = intent.getStringExtra("archive_id");

            // Stalker requests use the server extra as base address. Playback starts from the
            // request chain, not from this method.
            Retrofit.Builder b = new Retrofit.Builder();
            b.baseUrl(server);
            b.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            b.callbackExecutor(new Handler(android.os.Looper.getMainLooper())::post);
            retrofit = b.build();

            stalkerApi = retrofit.create(ApiService.class);

            fetchStalkerStream();

        } else {

            playStream(link);

        }

        instance = this;

        // This runs after playStream has already started non-Stalker sources, so those were set to
        // volume 0 while autoStart was still true. A Stalker stream starts only when its request
        // chain finishes. If that happens after this line, autoStart is already false and
        // setVolume(0) is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isCatchup && !isLocalFile) {
            enterPictureInPictureMode();
            autoStart = false;
        }

        if (isCatchup || isLocalFile)
            playerView.setUseController(true);

        playerView.showController();
        playerView.setUseController(true);

        Realm.init(this);
        openRealm();

        ImageButton subtitleButton = findViewById(R.id.subtitleButton);

        ImageButton softwareButton = findViewById(R.id.softwareButton);

        subtitleButton.setOnClickListener(view -> {

            playerView.hideController();
            playerView.setUseController(false);

            showSubtitleDialog();

        });

        subtitleButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ViewTooltip tooltip = ViewTooltip.on(subtitleButton);
                    tooltip.autoHide(true, 500);
                    tooltip.corner(30);
                    tooltip.textColor(Color.WHITE);
                    tooltip.color(getResources().getColor(R.color.focused_button));
                    tooltip.position(ViewTooltip.Position.TOP);
                    tooltip.text("Subtitles");
                    tooltip.show();
                }
            }
        });

        softwareButton.setOnClickListener(view -> {

            if (softwareDecoder) {
                softwareDecoder = false;
                decoderName = "Software Decoder";
                prefs.edit().putBoolean("vod_software_decoder", false).apply();
            } else {
                softwareDecoder = true;
                decoderName = "Hardware Decoder";
                prefs.edit().putBoolean("vod_software_decoder", true).apply();
            }

            releasePlayer();

            playStream(link);
            playerView.setUseController(true);

        });

        softwareButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ViewTooltip tooltip = ViewTooltip.on(softwareButton);
                    tooltip.autoHide(true, 500);
                    tooltip.corner(30);
                    tooltip.textColor(Color.WHITE);
                    tooltip.color(getResources().getColor(R.color.focused_button));
                    tooltip.position(ViewTooltip.Position.TOP);
                    tooltip.text(decoderName);
                    tooltip.show();
                }
            }
        });

        setupLanguageSpinner();

        languageSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    languageSpinnerFocused = true;
                } else {
                    languageSpinnerFocused = false;
                }
            }
        });

        // Resume is offered only when both progress and savedPositionMillis are non-zero.
        if (progress != 0L && savedPositionMillis != 0L) {
            showResumeDialog();
        }

    }

    /**
     * The player is released and the progress timer is cancelled, so no prompt is posted after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        releasePlayer();

        if (progressTimer != null) {
            try {
                progressTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // setSelection in setupLanguageSpinner also fires this listener. While the spinner is not
        // focused, the choice is neither saved nor searched.
        if (languageSpinnerFocused) {
            String selectedLanguage = parent.getItemAtPosition(position).toString();

            prefs.edit().putString("subtitle_language", selectedLanguage).apply();
            this.subtitleLanguage = selectedLanguage;

            showSubtitleDialog();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Same catchup or local-file guard as onBackPressed. Keys are ignored while the resume dialog
     * shows, and seek keys act only while playerView.isControllerVisible() is false.
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {

        if (isCatchup || isLocalFile) {

            LinearLayout nextEpisodeLine = findViewById(R.id.nextEpisodeLayout);
            LinearLayout dialogLayout = findViewById(R.id.progressDialogLayout);

            try {

                if (!resumeDialogShown) {

                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                            keyCode == KeyEvent.KEYCODE_FORWARD ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD)
                            && !playerView.isControllerVisible()) {

                        if (nextEpisodeLine.getVisibility() == View.VISIBLE) {
                            Button nextEpisodeFocusable = findViewById(R.id.nextEpisodeButton);
                            nextEpisodeFocusable.requestFocus();
                        } else {
                            // When the next-episode panel is up, right moves focus to its button
                            // instead of seeking. Otherwise it steps forward by 10000.
                            player.seekTo(player.getCurrentPosition() + 10000);
                        }

                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD ||
                            keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD)
                            && !playerView.isControllerVisible()) {

                        // Steps back by the same 10000 used for forward.
                        player.seekTo(player.getCurrentPosition() - 10000);

                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        player.setPlayWhenReady(true);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        player.setPlayWhenReady(false);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        if (player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        } else {
                            player.setPlayWhenReady(true);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        // Rewind and previous both restart from 0 and play.
                        player.seekTo(0);
                        player.setPlayWhenReady(true);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

                        // The info panel opens only when metadata came with the intent and neither
                        // the subtitle panel nor the channel menu is visible.
                        if (!playerView.isControllerVisible() && !infoPanelShown) {

                            if (vodInfo != null || seriesData != null) {

                                LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
                                LinearLayout menuLayout = findViewById(R.id.channelMenuLayout);

                                if (subtitleMainLayout.getVisibility() != View.VISIBLE &&
                                        menuLayout.getVisibility() != View.VISIBLE) {

                                    LinearLayout playerInfoLayout = findViewById(R.id.playerInfoLayout);
                                    Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_down);
                                    animation.setDuration(500);
                                    playerInfoLayout.startAnimation(animation);
                                    playerInfoLayout.setVisibility(View.VISIBLE);
                                    showInfoPanel();
                                    infoPanelShown = true;
                                    playerView.setUseController(false);
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyUp(keyCode, event);

    }

    /**
     * Volume goes back to 100 only when picture-in-picture ends. This pairs with the setVolume(0)
     * that playStream and playStalkerStream call while autoStart is true.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (!isInPictureInPictureMode) {
            setVolume(100);
        }
    }

    @Override
    protected void onRestart() {
        Log.d(logTag, "onRestart: ");

        openRealm();

        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume: ");

        super.onResume();
    }


    @Override
    protected void onStart() {
        Log.d(logTag, "onStart: ");

        super.onStart();
    }


    /**
     * The catchup player is released on stop, and progress is saved on every stop. saveProgress
     * closes realm, and onRestart opens it again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (isCatchup) {
            releasePlayer();
        }

        saveProgress();

    }

    /**
     * The search runs on a background thread, and results are shown on the UI thread.
     */
    public class SubtitleSearchTask extends AsyncTask<String, String, List<Subtitle>> {

        public SubtitleSearchTask() {
        }

        @Override
        protected List<Subtitle> doInBackground(String... strings) {

            List<Subtitle> subtitles = new ArrayList<>();

            try {

                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl("https://rest.opensubtitles.org/search/");
                builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

                Retrofit retrofit = builder.build();
                SubtitleSearchApi subtitleSearchApi = retrofit.create(SubtitleSearchApi.class);

                // Spaces become %20 and the text is lowercased: "The Movie" gives "the%20movie".
                String subtitleName = name.replaceAll(" ", "%20").toLowerCase();

                // Season 0 or -1 searches by name. Otherwise it searches by name, episode and
                // season, with episode passed as the one-based number (index + 1).
                if (season == 0 || season == -1) {

                    Call<ResponseBody> call = subtitleSearchApi.searchByName(subtitleName, subtitleLanguage);
                    subtitles = ApiClient.parseSubtitles(new JSONArray(call.execute().body().string()));

                } else {

                    Call<ResponseBody> call = subtitleSearchApi.searchByEpisode(subtitleName, PlayerActivity.this.episode + 1, PlayerActivity.this.season, subtitleLanguage);
                    subtitles = ApiClient.parseSubtitles(new JSONArray(call.execute().body().string()));

                }

            } catch (Exception e) {
                // Any error returns the empty list, which shows as "No subtitles were found".
                e.printStackTrace();
            }

            return subtitles;

        }

        @Override
        protected void onPostExecute(List<Subtitle> subtitles) {

            LinearLayout subtitleMainLayout = findViewById(R.id.subtitleMainLayout);
            ProgressBar subtitleProgressBar = findViewById(R.id.subtitleProgressBar);
            subtitleProgressBar.setVisibility(View.GONE);

            // Results are dropped if the panel was closed while the search ran.
            if (subtitleMainLayout.getVisibility() == View.VISIBLE) {

                if (subtitles.isEmpty()) {
                    languageSpinner.requestFocus();
                    Toast.makeText(PlayerActivity.this, "No subtitles were found", Toast.LENGTH_LONG).show();
                } else {
                    VerticalGridView verticalGridView = findViewById(R.id.subtitlesGridView);
                    verticalGridView.setAdapter(new SubtitleListAdapter(subtitles, PlayerActivity.this, PlayerActivity.this));
                    verticalGridView.requestFocus();
                }

            }

        }
    }

}

package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;
import com.github.kiulian.downloader.YoutubeDownloader;
import com.github.kiulian.downloader.YoutubeException;
import com.github.kiulian.downloader.model.YoutubeVideo;
import com.github.kiulian.downloader.model.formats.AudioFormat;
import com.github.kiulian.downloader.model.formats.VideoFormat;
import com.github.kiulian.downloader.model.quality.VideoQuality;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.im.ghost.R;
import com.infahash.InfaApplication;
import com.belrivio.implayer.adapters.CategoryRowAdapter;
import com.belrivio.implayer.adapters.DownloadsAdapter2;
import com.belrivio.implayer.adapters.EpisodesAdapter;
import com.belrivio.implayer.adapters.ExternalPlayersAdapter;
import com.belrivio.implayer.adapters.GroupManagerAdapter;
import com.belrivio.implayer.adapters.GroupsAdapter;
import com.belrivio.implayer.adapters.SeasonsAdapter;
import com.belrivio.implayer.adapters.SeriesGridAdapter;
import com.belrivio.implayer.adapters.TrailerQualityAdapter;
import com.belrivio.implayer.adapters.TrailersAdapter;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.database.EpisodeProgress;
import com.belrivio.implayer.listener.SubtitleSearchApi;
import com.belrivio.implayer.listener.TrailerSearchApi;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.LeanbackChannel;
import com.belrivio.implayer.models.LeanbackProgram;
import com.belrivio.implayer.models.ContentSource;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.model.PopUpAnimation;
import com.belrivio.implayer.models.SeriesInfo;
import com.belrivio.implayer.models.SeriesItem;
import com.belrivio.implayer.models.VodSource;
import com.belrivio.implayer.models.records.ChannelRecord;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.ChannelUriBuilder;
import com.belrivio.implayer.utils.ExitHelper;
import com.belrivio.implayer.utils.RealmConfigHelper;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.orm.SugarRecord;

import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Series browser for one source. Loads categories and series for the standard provider, plexMode
 * or embyMode; shows seasons and episodes; plays or downloads them; and manages favorites,
 * trailers and Android TV home screen channels. Per-source files are named by nickname.
 */
public class SeriesActivityApple extends Activity
        implements SeriesEventListener, AdapterView.OnItemSelectedListener {
    /**
     * Static, so every instance of this activity shares the last BACK time, and the value survives
     * recreation of the activity.
     */
    private static long lastBackPressMillis;

    String username;
    String password;
    String vodLink;
    private Realm realm;
    private RealmConfiguration realmConfig;
    private CategoryRowAdapter seriesAdapter;
    private SharedPreferences prefs, vodPrefs;
    private VerticalGridView groupsGrid, downloadsGrid, itemsGrid, seasonsGrid, episodesGrid;
    private TextView searchText;
    private Spinner sortSpinner, nextEpisodeSpinner;
    private List<Category> categories = new ArrayList<>();
    private List<SeriesItem> allSeries = new ArrayList<>();
    /**
     * Row layout after loading: an optional Favorites row at index 0, then ALL, then one list per
     * category. A row's title is the category name of its first item, so code that reads a title
     * calls get(0) and must cope with an empty row.
     */
    private List<List<SeriesItem>> seriesGroups = new ArrayList<>();
    private String logTag = "devtag";
    private SeriesInfo seriesInfo;
    private SeriesItem selectedSeries;
    private SeriesItem currentSeries;
    private EpisodesAdapter episodesAdapter;
    private Dialog dialog;
    private SubtitleSearchApi apiService;
    private Retrofit retrofit;
    private boolean embyTranscoding;
    private String nickname,
            seriesInfoQuery,
            providerBaseUrl,
            plexSeriesUrl;
    private String embyConnectId = "",
            embyAccessToken = "",
            embyUserId = "",
            embyIp = "",
            embyToken = "";
    private boolean embyMode = false;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultDataSourceFactory dataSourceFactory;
    private ProgressiveMediaSource mediaSource;
    private PlayerView playerView;
    private List<SeriesItem> favoritesList;
    /**
     * Favorites are kept by series name, not by id.
     */
    private List<String> favoriteIds = new ArrayList<>();
    private boolean downloadChannelEnabled;

    /**
     * -1 marks an unassigned shortcut. Each code pairs with the function of the same position, and
     * both are read in loadPreferences.
     */
    private int
            firstKeyCode = -1,
            secondKeyCode = -1,
            thirdKeyCode = -1,
            fourthKeyCode = -1,
            fifthKeyCode = -1,
            sixthKeyCode = -1,
            seventhKeyCode = -1,
            eighthKeyCode = -1,
            ninthKeyCode = -1,
            tenthKeyCode = -1;
    private String firstFunction = "",
            secondFunction = "",
            thirdFunction = "",
            fourthFunction = "",
            fifthFunction = "",
            sixthFunction = "",
            seventhFunction = "",
            eighthFunction = "",
            ninthFunction = "",
            tenthFunction = "";
    private boolean scaleMode = false;

    private boolean defaultPlayerChecked = false;
    // Android TV home screen channels
    List<LeanbackChannel> channelList = new ArrayList<>();
    private boolean favChannelBuilt = false;
    private boolean seriesChannelBuilt = false;
    private List<String> categoryNames = new ArrayList<>();
    private List<String> hiddenGroups = new ArrayList<>();
    private boolean plexMode = false;
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";
    //Downloads
    private Fetch downloader;
    private int downloadId;
    /**
     * Request code for the directory picker. 9852 is used for the internal player and 1110 for
     * channel requests.
     */
    private int filePickerRequest = 114;
    private String downloadDir = "";
    /**
     * 1-based; set in showEpisodeList.
     */
    private int seasonNumber = 1;
    private List<String> watchedList = new ArrayList<>();
    private ResolveTrailerTask trailerTask;
    /**
     * Filled by ResolveTrailerTask; null until the first trailer is resolved.
     */
    private List<AudioFormat> trailerAudioTracks = null;
    private boolean autoTrailer;
    private boolean playTrailerFirst = false;
    private int scrollStep = 0;
    private Handler trailerHandler;
    /**
     * true until the first sort selection, which only restores the saved sort.
     */
    private boolean skipFirstSort = true;
    /**
     * Holds the series name, not an id.
     */
    private String lastTrailerMovieId = "";
    private List<VodSource> vodSources = new ArrayList<>();
    private boolean nextEpisodeSpinnerActive = false;
    // Trailers
    private String tmdbApiUrl = "https://api.themoviedb.org/";
    private GroupManagerAdapter groupHideAdapter;
    private VerticalGridView trailersVideosGrid;
    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper. Messages sent from the channel threads then show their UI there.
     */
    public Handler tvErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showMessageDialog(
                    "ERROR",
                    "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.",
                    false
            );
        }
    };
    public Handler unsupportedHandler = new Handler() {
        @Override
        public void handleMessage(Message mes) {
            Toast.makeText(
                            SeriesActivityApple.this,
                            "Seems like ur device is not supporting this feature!",
                            Toast.LENGTH_SHORT)
                    .show();
        }
    };
    private VerticalGridView verticalGrid;
    private List<DownloadItem> downloads = new ArrayList<>();
    private List<String> downloadedTitles = new ArrayList<>();

    /**
     * Switches from the main grid to the seasons view of seriesInfo; does nothing while seriesInfo
     * is null.
     */
    private void showSeriesInfo() {
        if (seriesInfo != null) {
            LinearLayout infoLayout = findViewById(R.id.infoLayout);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();
            // Height is 400 while the seasons view is shown; onBackPressed restores 460.
            param.height = 400;
            infoLayout.setLayoutParams(param);
            if (verticalGrid.getVisibility() == View.VISIBLE) {
                LinearLayout seriesLayout = findViewById(R.id.seriesLayout);
                verticalGrid.setVisibility(View.GONE);
                LinearLayout mainLayout = findViewById(R.id.mainLayout);
                mainLayout.setVisibility(View.VISIBLE);
            }

            seasonsGrid = findViewById(R.id.seasonsGirdView);
            episodesGrid = findViewById(R.id.episodesGridView);
            SeasonsAdapter seasonsAdapter = new SeasonsAdapter(seriesInfo, this, this);
            seasonsGrid.setAdapter(seasonsAdapter);
            seasonsGrid.requestFocus();
            // Starts at Season 1; showEpisodeList replaces the title when a season is chosen.
            String SeriesName = seriesInfo.getName() + " - Season 1";
            TextView title = findViewById(R.id.serieName);
            title.setText(SeriesName);
            ImageButton addFav = findViewById(R.id.favAddButton), startTrailer = findViewById(R.id.trailerButton);
            if (!favoriteIds.contains(seriesInfo.getName())) {
                addFav.setImageResource(android.R.drawable.btn_star_big_off);
            } else {
                addFav.setImageResource(android.R.drawable.btn_star_big_on);
            }

            final String seriesName = seriesInfo.getName();
            // Favorites are kept by series name in <nickname>_series_fav.json as {"fav": [...]}.
            // Write failures are ignored, so the list in memory can differ from the file.
            addFav.setOnClickListener(v -> {
                try {
                    if (!favoriteIds.contains(seriesName)) {
                        favoriteIds.add(seriesName);

                        try {
                            JSONObject json = new JSONObject();
                            JSONArray jsArray = new JSONArray(favoriteIds);
                            json.put("fav", jsArray);
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", json);
                        } catch (Exception e) {
                        }
                        addFav.setImageResource(android.R.drawable.btn_star_big_on);
                        // If row 0 is already Favorites it is replaced; otherwise a new Favorites
                        // row is put in front. An empty row 0 throws here and ends in the error
                        // toast.
                        String str = seriesGroups.get(0).get(0).getCategoryName();
                        if (str.equals("Favorites")) {
                            seriesGroups.set(0, buildFavoritesGroup());
                        } else seriesGroups.add(0, buildFavoritesGroup());
                        ((CategoryRowAdapter) itemsGrid.getAdapter()).notifyItemChanged(0);

                        // The home screen favorites channel is updated only when it has been
                        // built.
                        if (favChannelBuilt) addFavoriteProgram(selectedSeries);

                    } else {
                        favoriteIds.remove(seriesName);
                        try {
                            JSONObject json = new JSONObject();
                            JSONArray jsArray = new JSONArray(favoriteIds);
                            json.put("fav", jsArray);
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", json);
                        } catch (Exception e) {
                        }
                        addFav.setImageResource(android.R.drawable.btn_star_big_off);
                        buildFavoritesGroup();
                        // When the last favorite is removed, row 0 (the Favorites row) is dropped,
                        // so ALL becomes row 0 again.
                        if (!favoritesList.isEmpty()) seriesGroups.set(0, buildFavoritesGroup());
                        else seriesGroups.remove(0);
                        ((CategoryRowAdapter) itemsGrid.getAdapter()).notifyItemChanged(0);
                        if (favChannelBuilt) removeFavoriteProgram(selectedSeries.getName());
                    }
                    addFav.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(SeriesActivityApple.this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            startTrailer.setOnClickListener(v -> {
                loadTrailer(selectedSeries, false);
            });


            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            LinearLayout mainGridLayout = findViewById(R.id.mainGridLayout);
            LinearLayout seasonsLayout = findViewById(R.id.seasonsLayout);
            Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            mainGridLayout.startAnimation(slideOut);
            mainGridLayout.setVisibility(View.GONE);
            Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            seasonsLayout.startAnimation(slideIn);
            seasonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists user-installed apps that can open the link, plus a row for the internal player that
     * passes the season's episodes and progress.
     */
    private void showPlayerChooser(final String link, final Episode episode, final int episodeNumber) {
        final List<String> applications = new ArrayList<>();
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);
        LayoutInflater inflater = this.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> filtered = new ArrayList<>();
        // Apps that can open video
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(
                Uri.parse(link),
                "video/*");
        PackageManager manager = getPackageManager();
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities(videoIntent,
                PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            for (int i = 0; i < resolveInfos.size(); i++) {
                String label = InfaApplication.infaLoadLabel(
                        resolveInfos.get(i),
                        manager)
                        .toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer"))
                    applications.add(label);
            }
        }
        // Keep the user-installed apps among them
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String name = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            // Only apps without FLAG_SYSTEM are offered, and only when their label is contained in
            // the label of some activity that can open the video URI. A package labelled "Foo"
            // matches a resolved "Foo Pro".
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String s : applications)
                    if (s.contains(name)) {
                        filtered.add(p);
                        break;
                    }
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;

        window.setAttributes(wlp);
        VerticalGridView recyclerView = alertLayout.findViewById(R.id.recyclerView);

        ExternalPlayersAdapter pa = new ExternalPlayersAdapter(filtered, link, getApplicationContext(), this);

        recyclerView.setAdapter(pa);
        dialog.setContentView(alertLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        CheckBox checkBox = alertLayout.findViewById(R.id.defaultPlayer);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    defaultPlayerChecked = true;
                } else
                    defaultPlayerChecked = false;
            }
        });
        // Kept in the field so playWithPackage can cancel this dialog when an app in the list is
        // picked.
        this.dialog = dialog;

        recyclerView.requestFocus();
        recyclerView.setSelectedPosition(0);
        LinearLayout row = alertLayout.findViewById(R.id.row);
        row.setOnClickListener(v -> {
            // Saves the internal player as the default for onEpisodePlay, but only when the box
            // was ticked.
            if (defaultPlayerChecked) {
                prefs.edit().putString("default_player_vod", "iMPlayer").apply();
            }
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("link", link);
            intent.putExtra("catchup", true);
            intent.putExtra("name", selectedSeries.getName());
            intent.putExtra("episode", episodeNumber);
            intent.putExtra("season", seasonNumber);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("plex", plexMode);
            intent.putExtra("url", vodLink);
            intent.putExtra("nickname", nickname);
            intent.putExtra("percentage", prefs.getInt("next_episode_percentage", 95));
            ArrayList<Episode> episodeList = new ArrayList<>();
            // seasonNumber is 1-based, so one is subtracted to index the seasons list. The double
            // cast goes through a raw List because getSeasons() gives no element type.
            for (Episode epi : (List<Episode>) (List) seriesInfo.getSeasons().get(seasonNumber - 1)) {
                episodeList.add(epi);
            }
            intent.putParcelableArrayListExtra("episode_list", episodeList);
            intent.putExtra("tv", true);
            intent.putExtra("progress", episode.getProgress());
            intent.putExtra("progressInMills", episode.getProgressInMills());
            startActivityForResult(intent, 9852);
        });

    }

    /**
     * Checks whether some user-installed app can play video. With none, the dialog closes at once
     * and a toast is shown.
     */
    private void checkExternalPlayers() {
        final List<String> applications = new ArrayList<>();
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> filtered = new ArrayList<>();
        // Apps that can open video
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(
                Uri.parse("link"),
                "video/*");
        PackageManager manager = getPackageManager();
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities(videoIntent,
                PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            for (int i = 0; i < resolveInfos.size(); i++) {
                String label = InfaApplication.infaLoadLabel(
                        resolveInfos.get(i),
                        manager)
                        .toString();
                if (!label.equalsIgnoreCase("iMPlayer") || !label.contains("iMPlayer"))
                    applications.add(label);
            }
        }
        // Keep the user-installed apps among them
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            String name = InfaApplication.infaLoadLabel(p.applicationInfo, getPackageManager()).toString();
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String s : applications)
                    if (s.contains(name)) {
                        filtered.add(p);
                        break;
                    }
            }
        }

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);
        VerticalGridView recyclerView = alertLayout.findViewById(R.id.recyclerView);
        recyclerView.requestFocus();
        recyclerView.smoothScrollToPosition(0);
        recyclerView.scrollToPosition(0);
        dialog.setContentView(alertLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.dialog = dialog;
        try {

            recyclerView.smoothScrollToPosition(0);
            recyclerView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CheckBox checkBox = alertLayout.findViewById(R.id.defaultPlayer);
        checkBox.setVisibility(View.GONE);
        if (filtered.isEmpty()) {
            dialog.cancel();
            Toast.makeText(this, "No player was found to play VOD", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds downloads and downloadedTitles from the list file. A broken file keeps whatever was
     * read before the error.
     */
    private void loadDownloadedEpisodes() {
        try {
            if (new File(getFilesDir() + "/" + nickname + "_series_downloaded_list_fetch.json").exists()) {
                Calendar startCalender = Calendar.getInstance();
                Calendar stopCalendar = Calendar.getInstance();
                JSONObject jsonObject = AppUtils.readJson(getFilesDir() + "/" + nickname + "_series_downloaded_list_fetch.json");
                // The list file is an object with keys "0", "1", ..., each holding a one-element
                // array with one item. Keys are read by index up to the object's length, so they
                // must be consecutive from "0". A missing index is skipped, and a key at or past
                // the length is never read.
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray j = jsonObject.optJSONArray("" + i);
                    if (j != null) {
                        JSONObject arr = j.optJSONObject(0);
                        String fileName = arr.optString("fileName");
                        String title = arr.optString("title");
                        String desc = arr.optString("desc");
                        long startInMills = arr.optLong("startInMills");
                        int downloadId = arr.optInt("downloadID");
                        String path = arr.optString("path");
                        String channelName = arr.optString("channelName");
                        String channelLogo = arr.optString("channelLogo");
                        String background = arr.optString("background");
                        String season = arr.optString("season");
                        String episode = arr.optString("episode");
                        DownloadItem item = new DownloadItem(
                                fileName,
                                desc,
                                downloadId,
                                path
                        );
                        item.setChannelLogo(channelLogo);
                        item.setChannelName(channelName);
                        item.setBackground(background);
                        item.setSeason(season);
                        item.setEpisode(episode);
                        downloads.add(item);
                        downloadedTitles.add(fileName);
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With finish set to true, closing the dialog also closes this activity; the load failures use
     * that.
     */
    private void showMessageDialog(String title, String text, boolean finish) {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        LayoutInflater inflater = this.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.general_dialog, null);
        ImageView view = alertLayout.findViewById(R.id.imageView);
        View decorView =
                getWindow().getDecorView();
        TextView titleTextView = alertLayout.findViewById(butterknife.R.id.title);
        TextView descTextView = alertLayout.findViewById(R.id.descTextView);
        titleTextView.setText(title);
        descTextView.setText(text);
        Button cancel = alertLayout.findViewById(R.id.cancel);
        Button yes = alertLayout.findViewById(R.id.yes);
        // Blur failures are ignored and the dialog is shown anyway.
        try {
            // Blur the activity behind the dialog
            jp.wasabeef.blurry.Blurry.Composer blur = jp.wasabeef.blurry.Blurry.with(this);
            blur.radius(10);
            blur.sampling(5);
            blur.capture(decorView)
                    .into(view);
        } catch (Exception e) {
        }
        dialog.setContentView(alertLayout);
        dialog.show();
        yes.setVisibility(View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                dialog.cancel();
                if (finish) {
                    finish();
                }
            }
        });

    }

    /**
     * Rebuilds favoritesList from allSeries by name and returns it, so row 0 and favoritesList are
     * the same list once inserted. Items are copies labelled "Favorites", and every series that
     * shares a favorite's name is included.
     */
    private List<SeriesItem> buildFavoritesGroup() {
        favoritesList = new ArrayList<>();
        for (SeriesItem series : allSeries) {
            if (favoriteIds.contains(series.getName())) {
                SeriesItem cloned = new SeriesItem(series);
                cloned.setCategoryName("Favorites");
                favoritesList.add(cloned);
            }
        }
        return favoritesList;
    }

    /**
     * This label is the key for downloads and watched episodes. With the name "Show", seasonNumber
     * 2 and episodeNumber 0 it gives "Show S2E1". In plexMode the season part comes from the
     * episode itself instead of from seasonNumber.
     */
    private String episodeLabel(Episode episode, int episodeNumber) {
        return plexMode
                ? seriesInfo.getName() + " S" + (episode.getSeason()) + "E" + (episodeNumber + 1)
                : seriesInfo.getName() + " S" + seasonNumber + "E" + (episodeNumber + 1);
    }

    /**
     * The list is reset first, so a missing or unreadable file leaves it empty.
     */
    private void loadWatchedList() {
        try {
            File watchedFile = new File(getFilesDir() + "/" + nickname + "_watched_list.json");
            watchedList = new ArrayList<>();
            if (watchedFile.exists()) {
                JSONArray a = AppUtils.readJson(getFilesDir() + "/" + nickname + "_watched_list.json").optJSONArray("watched_list");

                for (int i = 0; i < a.length(); i++) {
                    watchedList.add(a.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEmbyLibrary() {
        // Two steps: log in to get the access token and user id, then list the libraries of type
        // "tvshows" and start LoadTvShowsTask. Every failure shows a dialog that closes the
        // activity.
        Call<VodSource> call = apiService.login("json", embyConnectId, embyToken);
        call.enqueue(new Callback<VodSource>() {
            @Override
            public void onResponse(Call<VodSource> call, Response<VodSource> response) {
                if (response.isSuccessful()) {
                    VodSource source = response.body();
                    embyAccessToken = source.getAccessToken();
                    embyUserId = source.getUserId();
                    // Every later request needs both values; if either is empty, loading stops
                    // here.
                    if (!embyUserId.isEmpty() && !embyAccessToken.isEmpty()) {
                        apiService.getLibraries(embyUserId, embyAccessToken).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.isSuccessful()) {
                                    try {
                                        JSONObject object = new JSONObject(response.body().string());
                                        categories = ApiClient.parseEmbyCategories(object, false, "tvshows");
                                        new LoadTvShowsTask().execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showMessageDialog(
                                                "Error",
                                                "Seems like your provider does not offer VOD service!" + "\n" + "ERROR: " + e.getMessage(),
                                                true
                                        );
                                    }
                                } else {
                                    showMessageDialog(
                                            "Error",
                                            "Seems like your provider does not offer VOD service!",
                                            true
                                    );
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                showMessageDialog(
                                        "Error",
                                        "Seems like your provider does not offer VOD service!" + "\n" + "ERROR: " + t.getMessage(),
                                        true
                                );
                            }
                        });
                    } else {
                        showMessageDialog(
                                "Error",
                                "Seems like your provider does not offer VOD service!",
                                true);
                    }
                } else {
                    showMessageDialog(
                            "Error",
                            "Seems like your provider does not offer VOD service!",
                            true
                    );
                }
            }

            @Override
            public void onFailure(Call<VodSource> call, Throwable t) {
                Log.d(logTag, "onFailure: 1: " + t.toString());
                showMessageDialog(
                        "Error",
                        "Seems like your provider does not offer VOD service!" + "\n" + "ERROR: " + t.getMessage(),
                        true
                );
            }
        });
    }

    /**
     * Replaces the activity's Realm. An open previous instance is closed first so it is not left
     * open.
     */
    private void openRealm() {
        // Get a Realm instance for this thread
        realmConfig = RealmConfigHelper.getConfig();
        if (realm != null) {
            try {
                if (!realm.isClosed()) realm.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        realm = Realm.getInstance(realmConfig);
    }

    private void showCategoryMenu() {
        groupsGrid = findViewById(R.id.groupsVerticalGrid);
        LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
        categoryLayout.setVisibility(View.VISIBLE);
        categoryNames = new ArrayList<>();
        // One name per row, taken from its first item. An empty row throws and adds no name, so
        // later names move up one position.
        for (int i = 0; i < seriesGroups.size(); i++) {
            try {
                String name = seriesGroups.get(i).get(0).getCategoryName();
                categoryNames.add(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final GroupsAdapter mAdapter = new GroupsAdapter(
                categoryNames,
                hiddenGroups,
                itemsGrid.getSelectedPosition(),
                this,
                this
        );
        groupsGrid.setAdapter(mAdapter);
        mAdapter.setHiddenGroups(hiddenGroups);
        groupsGrid.requestFocus();
        // Scrolls to the row selected in the main grid.
        groupsGrid.smoothScrollToPosition(itemsGrid.getSelectedPosition());
    }


    /**
     * Only these two values act. "none" and any other function name do nothing.
     */
    private void handleShortcut(String function) {
        if (function.equals("OPEN_LIVE_TV")) {
            finish();
        } else if (function.equals("OPEN_VOD")) {
            Intent intent = new Intent(this, Parsing.class);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Slides in the download manager; with no downloads, only a toast is shown.
     */
    private void showDownloadsPanel() {
        if (!downloads.isEmpty()) {
            final LinearLayout downloadManager = findViewById(R.id.downloadManager);
            Button back = findViewById(R.id.downloaderBackButton);
            ImageButton refresh = findViewById(R.id.refreshDownloads);
            PopUpAnimation slideLeft = new PopUpAnimation(downloadManager, 300, 0);
            downloadManager.startAnimation(slideLeft);
            DownloadsAdapter2 adapter = new DownloadsAdapter2(
                    downloads,
                    downloader,
                    this,
                    this
            );
            downloadsGrid.setAdapter(adapter);
            downloadsGrid.requestFocus();
            downloadsGrid.setSelectedPosition(0);
            refresh.setOnClickListener(v -> {
                downloadsGrid.setAdapter(adapter);
                downloadsGrid.requestFocus();
                downloadsGrid.setSelectedPosition(0);
                Toast.makeText(this, "Download list refreshed", Toast.LENGTH_SHORT).show();
            });
            back.setOnClickListener(v -> {
                PopUpAnimation slideRight = new PopUpAnimation(downloadManager, 300, 1);
                downloadManager.startAnimation(slideRight);
            });
        } else
            Toast.makeText(this, "No downloads were found", Toast.LENGTH_SHORT).show();
    }

    /**
     * Plays a trailer in the inline player, with the video merged with the first audio track. A
     * new player is built on each call.
     */
    private void playStream(String link) {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (playerView == null) {
            playerView = findViewById(R.id.playerView);
        }
        if (playerView.getVisibility() == View.GONE) {
            AppUtils.animateLayout((ViewGroup) findViewById(R.id.relativeLayout));
            playerView.setVisibility(View.VISIBLE);
        }
        trackSelector = null;
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
        DefaultTrackSelector.ParametersBuilder parametersBuilder =
                trackSelector.getParameters().buildUpon();
        parametersBuilder.setRendererDisabled(C.TRACK_TYPE_VIDEO, true);
        trackSelector.setParameters(parametersBuilder.build());
        new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE));
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this);
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(this, renderersFactory);
        playerBuilder.setTrackSelector(trackSelector);
        player = playerBuilder.build();
        playerView.setPlayer(player);
        // The inline player hides itself when the trailer ends or fails.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    hidePlayer();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                hidePlayer();
            }
        });
        Uri videoUri = Uri.parse(link);
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "iMPlayer"));
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUri);
        // Video and audio are separate streams here and are merged below. At least one audio track
        // must exist; onPostExecute checks that before calling.
        Uri audio = Uri.parse(trailerAudioTracks.get(0).url());
        ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(audio);
        MergingMediaSource mergedSource = new MergingMediaSource(mediaSource, audioSource);
        // Prepare the muted player with the video and audio tracks
        player.prepare(mergedSource);
        player.setPlayWhenReady(true);
        playerView.setUseController(false);
        player.setVolume(0f);
        // Records the trailer shown, so showSeriesDetails does not load it again for the same
        // series name.
        if (selectedSeries != null) lastTrailerMovieId = selectedSeries.getName();
    }

    /**
     * Lists the rows that can be hidden, leaving out Favorites and ALL.
     */
    private void showGroupHider() {
        LinearLayout groupHide2 = findViewById(R.id.groupsHideLayout);
        groupHide2.setVisibility(View.VISIBLE);
        VerticalGridView gridView = findViewById(R.id.settingsGroupManagerGrid);
        final LinearLayout groupHide = findViewById(R.id.groupsHideLayout);
        groupHide.setVisibility(View.VISIBLE);
        categoryNames = new ArrayList<>();
        int index = 0;
        if (seriesGroups.get(0).get(0).getCategoryName().equals("Favorites")) index++;
        // The start index skips ALL and, when present, Favorites: with Favorites at row 0 the loop
        // starts at 2, otherwise at 1.
        for (int i = 1 + index; i < seriesGroups.size(); i++) {
            try {
                String name = seriesGroups.get(i).get(0).getCategoryName();
                categoryNames.add(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<String> groupies = new ArrayList<>(categoryNames);
        groupHideAdapter = new GroupManagerAdapter(
                groupies,
                hiddenGroups,
                this
        );
        gridView.setAdapter(groupHideAdapter);
        gridView.requestFocus();
        Button button = findViewById(R.id.groupsHideBack);

        button.setOnClickListener(v1 -> {
            if (groupHideAdapter != null) {
                // The adapter holds the edited list, so it is copied back before saving.
                hiddenGroups = groupHideAdapter.getHiddenGroups();
            }
            saveHiddenGroups();
            groupHide.setVisibility(View.GONE);
            LinearLayout settingsLayout = findViewById(R.id.settingsGroupManagerLayout);
            settingsLayout.requestFocus();
            if (seriesAdapter != null) {
                try {
                    seriesAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Writes channelList to <nickname>_leanback_channels.json. It is called from the UI thread and
     * from the channel threads started in showVodSettings. Errors are ignored.
     */
    final void saveChannelList() {
        try {
            JSONObject mainObject = new JSONObject();
            for (int i = 0; i < channelList.size(); i++) {
                Log.d("Devtag", "saveAndroidTvChannelsList: " + channelList.get(i).getName());
                JSONArray mainArray = new JSONArray();
                JSONArray jsonElements = new JSONArray();
                JSONObject subObject = new JSONObject();
                subObject.put("name", channelList.get(i).getName());
                subObject.put("id", channelList.get(i).getId());
                subObject.put("nickname", channelList.get(i).getNickname());
                List<LeanbackProgram> programs = channelList.get(i).getPrograms();
                JSONObject innerChildObject = new JSONObject();
                for (int j = 0; j < programs.size(); j++) {
                    JSONArray evenMoreInner = new JSONArray();
                    evenMoreInner.put(programs.get(j).getProgramId());
                    evenMoreInner.put(new JSONArray(programs.get(j).getTitles()));
                    evenMoreInner.put(new JSONArray(programs.get(j).getNextPrograms()));
                    evenMoreInner.put(new JSONArray(programs.get(j).getTransportStreamIds()));
                    // Program j is stored by position: [programId, titles, nextPrograms,
                    // transportStreamIds]. loadPreferences reads the same four positions back.
                    innerChildObject.put("" + j, evenMoreInner);
                }
                jsonElements.put(innerChildObject);
                subObject.put("programs", jsonElements);
                mainArray.put(subObject);
                // Same outer layout as the download list: consecutive index keys, each holding a
                // one-element array. All programs sit in one object under "programs".
                mainObject.put("" + i, mainArray);
            }
            AppUtils.writeJson(
                    getFilesDir().getAbsolutePath().toString() + "/" + nickname + "_leanback_channels.json",
                    mainObject
            );
        } catch (Exception e) {
        }
    }

    /**
     * Settings panel: binds each switch to its field and preference, and shows help text on focus.
     */
    private void showVodSettings() {
        LinearLayout vodSettings = findViewById(R.id.vodSettingsLayout);
        vodSettings.setVisibility(View.VISIBLE);
        Switch buildFavChannel = findViewById(R.id.buildFavChannelSwitch),
                updateFavSwitch = findViewById(R.id.updateFavChannelsSwitch),
                buildAllChannels = findViewById(R.id.buildChannelsSwitch);

        LinearLayout liveSettings = findViewById(R.id.settingsGroupManagerLayout),
                downloadDirLayout = findViewById(R.id.downloadDirLayout);

        Switch embyTrans = findViewById(R.id.embyTransSwitch), buildDownloadChannel = findViewById(R.id.buildDownloadChannelSwitch);
        Switch playTrailer = findViewById(R.id.playFirstTrailerSwitch);
        Switch autoTr = findViewById(R.id.autoTrailerSwitch);
        // The switches get their state before any listener is attached, so this setup does not
        // build or delete channels.
        buildDownloadChannel.setChecked(downloadChannelEnabled);
        playTrailer.setChecked(playTrailerFirst);
        autoTr.setChecked(autoTrailer);
        LinearLayout defaultVodPlayerLayout = findViewById(R.id.defautPlayerVodLayout);
        defaultVodPlayerLayout.setVisibility(View.GONE);
        buildFavChannel.setChecked(favChannelBuilt);
        buildAllChannels.setChecked(seriesChannelBuilt);
        embyTrans.setChecked(embyTranscoding);
        TextView androidTvDesc = findViewById(R.id.androidTvSettingsText),
                dirText = findViewById(R.id.directoryTextView);
        dirText.setText(downloadDir);
        PackageManager pm = getPackageManager();
        boolean is_atv = pm.hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
        buildFavChannel.requestFocus();
        // Without FEATURE_LIVE_TV, the favorites and category channel switches are disabled.
        if (!is_atv) {
            buildFavChannel.setEnabled(false);
            buildAllChannels.setEnabled(false);
            defaultVodPlayerLayout.requestFocus();
        }
        setupNextEpisodeSpinner();
        // The flag routes the next onItemSelected to the percentage setting instead of the sort.
        nextEpisodeSpinner.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                androidTvDesc.setText("Decide at what % of the episode the Next Episode dialog will show up");
                nextEpisodeSpinnerActive = true;
            } else {
                nextEpisodeSpinnerActive = false;
            }
        });
        autoTr.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("ON: The trailer of the focused movie will start to play in the background automatically, BACK button will bring the trailer to full screen and vice versa");
        });
        autoTr.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                autoTrailer = true;
                prefs.edit().putBoolean("auto_trailer", true).apply();
            } else {
                autoTrailer = false;
                prefs.edit().putBoolean("auto_trailer", false).apply();
            }
        });

        playTrailer.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("ON: When clicking on Trailer the app will automatically play the first link found for that movie.\nOFF: The app will display all the available trailers for the selected movie.");
        });

        playTrailer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                playTrailerFirst = true;
                prefs.edit().putBoolean("play_trailer", true).apply();
            } else {
                playTrailerFirst = false;
                prefs.edit().putBoolean("play_trailer", false).apply();
            }
        });
        buildFavChannel.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("ON: Will build a " + nickname + " favorites channel at your Android TV home screen.\nOFF: Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users");
        });
        buildFavChannel.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) {
                try {
                    Toast.makeText(SeriesActivityApple.this, "Creating channel...", Toast.LENGTH_SHORT).show();
                    FavoritesChannelCreator creator = new FavoritesChannelCreator(SeriesActivityApple.this);
                    Thread thread = new Thread(creator);
                    thread.start();
                    // Set as soon as the thread starts, before the channel exists. A failure
                    // inside the thread does not reset it.
                    favChannelBuilt = true;
                } catch (Exception e) {
                    showMessageDialog(
                            "ERROR",
                            "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.",
                            false
                    );
                }
            } else {
                try {
                    Toast.makeText(SeriesActivityApple.this, "Deleting channel...", Toast.LENGTH_SHORT).show();
                    FavoritesChannelRemover remover = new FavoritesChannelRemover(
                            SeriesActivityApple.this
                    );
                    Thread thread = new Thread(remover);
                    thread.start();
                    favChannelBuilt = false;
                } catch (Exception e) {
                    showMessageDialog(
                            "ERROR",
                            "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.",
                            false
                    );
                }
            }
        });

        buildAllChannels.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText(
                    "ON: Will build all available TV Series categories at your Android TV home screen.\n" +
                            "OFF: Will delete all the VOD channels made at your home screen\n\n" +
                            "NOTE: For providers who provide a large TV Series library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n" +
                            "\nNOTE: This feature is available ONLY for official Android TV users"
            );
        });
        buildAllChannels.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) {
                try {
                    Toast.makeText(SeriesActivityApple.this, "Creating channels...", Toast.LENGTH_SHORT).show();
                    Runnable runnable = () -> {
                        // Row 0 (Favorites when any exist, otherwise ALL) is not turned into a
                        // channel; every later row is. The list file is written after each
                        // channel, so the channels built so far are on disk if the thread stops.
                        for (int i = 1; i < seriesGroups.size(); i++) {
                            LeanbackChannel add = buildSeriesChannel(seriesGroups.get(i));
                            if (add != null) {
                                channelList.add(add);
                                saveChannelList();
                            }
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                    seriesChannelBuilt = true;
                } catch (Exception e) {
                    showMessageDialog(
                            "ERROR",
                            "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.",
                            false
                    );
                }
            } else {
                try {
                    Toast.makeText(SeriesActivityApple.this, "Deleting channels...", Toast.LENGTH_SHORT).show();
                    Runnable runnable = () -> {
                        removeSeriesChannels();
                        saveChannelList();
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                    seriesChannelBuilt = false;
                } catch (Exception e) {

                }
            }
        });

        embyTrans.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("Enable transcoding for Emby servers, with this feature on, you will not be able to seek the video!");
        });

        embyTrans.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                prefs.edit().putBoolean("emby_transcoding", true).apply();
                embyTranscoding = true;
            } else {
                prefs.edit().putBoolean("emby_transcoding", false).apply();
                embyTranscoding = false;
            }
        });

        defaultVodPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("Set the default media player for VOD and Series content");
        });

        defaultVodPlayerLayout.setOnClickListener(v -> checkExternalPlayers());

        liveSettings.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("Choose which VOD groups you would like to hide");
        });
        liveSettings.setOnClickListener(v -> showGroupHider());

        downloadDirLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                androidTvDesc.setText("Choose the download directory for your VOD");
        });
        downloadDirLayout.setOnClickListener(v -> {
            File[] dirs = getExternalMediaDirs();
            // With more than one external media dir (such as an SD card beside internal storage),
            // a list of app-specific dirs is shown. Otherwise the file picker opens at external
            // storage.
            if (dirs.length > 1) {
                pickDownloadDir();
            } else {
                Intent i = new Intent(this, FilePickerActivity.class);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                i.putExtra("nononsense.intent.MODE", 1);
                i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(i, filePickerRequest);
            }
        });

        buildDownloadChannel.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvDesc.setText("ON: Will build a channel for your downloaded TV Series at your Android TV home screen.\nOFF: Will delete TV Series downloads channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users");
        });
        buildDownloadChannel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (downloads.isEmpty()) {
                    Toast.makeText(this, "No downloads were found", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Toast.makeText(SeriesActivityApple.this, "Creating channel...", Toast.LENGTH_SHORT).show();
                        DownloadsChannelCreator creator = new DownloadsChannelCreator(SeriesActivityApple.this);
                        Thread thread = new Thread(creator);
                        thread.start();
                    } catch (Exception e) {
                        showMessageDialog(
                                "ERROR",
                                "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.",
                                false
                        );
                    }
                }
            } else {
                // Turning the switch off deletes the channel with the stored id.
                removeDownloadsChannel();
                Toast.makeText(this, "Channel deleted!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Rewrites the whole download list each time. Errors are ignored.
     */
    private void saveDownloadList() {
        try {
            JSONObject mainObject = new JSONObject();
            Calendar startCalender = Calendar.getInstance();
            Calendar stopCalendar = Calendar.getInstance();
            for (int i = 0; i < downloads.size(); i++) {
                JSONArray mainArray = new JSONArray();
                JSONObject subObject = new JSONObject();
                subObject.put("fileName", downloads.get(i).getFileName());
                subObject.put("desc", downloads.get(i).getDescription());
                subObject.put("title", downloads.get(i).getTitle());
                subObject.put("startInMills", downloads.get(i).getStartInMills());
                subObject.put("downloadID", downloads.get(i).getDownloadId());
                subObject.put("channelName", downloads.get(i).getChannelName());
                subObject.put("channelLogo", downloads.get(i).getChannelLogo());
                subObject.put("path", downloads.get(i).getPath());
                subObject.put("background", downloads.get(i).getBackground());
                subObject.put("season", downloads.get(i).getSeason());
                subObject.put("episode", downloads.get(i).getEpisode());
                mainArray.put(subObject);
                // Written in the format loadDownloadedEpisodes reads: the key is the list index
                // and the value is a one-element array holding the item.
                mainObject.put("" + i, mainArray);
            }

            AppUtils.writeJson(
                    getFilesDir().getAbsolutePath().toString() + "/" + nickname + "_series_downloaded_list_fetch.json",
                    mainObject
            );
        } catch (Exception e) {
        }
    }

    /**
     * Menu with live TV, VOD, settings and exit.
     */
    private void showSettingsDialog() {
        Dialog dialog = new Dialog(this, R.style.PauseDialog);
        LayoutInflater inflater = this.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.settings_menu_series, null);
        LinearLayout liveTv = alertLayout.findViewById(R.id.liveLayout),
                settings = alertLayout.findViewById(R.id.settingsLayout),
                exit = alertLayout.findViewById(R.id.settingsExitLayout),
                vod = alertLayout.findViewById(R.id.vodLayout);
        dialog.setContentView(alertLayout);

        dialog.show();
        liveTv.setOnClickListener(v -> {
            finish();
        });

        vod.setOnClickListener(v -> {
            Intent intent = AppUtils.getVodIntent(
                    true,
                    prefs.getString("default_vod_theme_new", "Apple"),
                    this
            );
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
            dialog.cancel();
        });

        settings.setOnClickListener(v -> {
            showVodSettings();
            dialog.cancel();
        });
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and those below it in the task that share its affinity.
                finishAffinity();
            }
        });
    }

    /**
     * The file name has no underscore after the nickname; onCreate reads the same name.
     */
    private void saveHiddenGroups() {
        try {
            JSONObject j = new JSONObject();
            j.put("hidden_groups", new JSONArray(hiddenGroups));
            AppUtils.writeJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json", j);
        } catch (Exception e) {
        }
    }

    private void refreshSeriesGrid() {

        try {
            seriesAdapter = new CategoryRowAdapter(
                    seriesGroups,
                    this,
                    this,
                    embyMode
            );

            itemsGrid.setAdapter(seriesAdapter);

            if (!hiddenGroups.isEmpty()) seriesAdapter.setHiddenGroups(hiddenGroups);
            SeriesItem series;

            // With favorites this is the first item of ALL; without them it is the first item of
            // the first category. With fewer than two rows this throws, and the outer catch skips
            // the rest, including focus and the sort restore.
            series = seriesGroups.get(1).get(0);

            if (series != null) {
                showSeriesDetails(series);
            }
            // favoritesList is null until buildFavoritesGroup has run, so this call must come
            // after it. When favorites exist, row 1 (ALL) gets the first selection instead of the
            // Favorites row.
            if (!favoritesList.isEmpty()) {
                itemsGrid.setSelectedPosition(1);
            }
            itemsGrid.requestFocus();

            int spinnerPos = prefs.getInt("sort_series", 0);
            // Stored positions 0..3 match the four entries added in setupSortSpinner; any other
            // value is ignored. Selecting the position lets onItemSelected run the saved sort.
            if (spinnerPos < 4) {
                try {
                    sortSpinner.setSelection(spinnerPos);
                    sortSpinner.setOnItemSelectedListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key and suffix passed here correspond to the <nickname>_watched_list.json file and
     * "watched_list" array that loadWatchedList reads.
     */
    private void saveWatchedList() {
        AppUtils.saveStringList(
                watchedList,
                nickname,
                "watched_list",
                "_watched_list",
                this
        );
    }

    /**
     * Reads favorites, shortcuts, the channel list, the watched list and the other sources from
     * files and prefs. Must run after prefs and vodPrefs are set.
     */
    private void loadPreferences() {

        try {
            if (new File(getFilesDir() + "/" + nickname + "_series_fav.json").exists()) {
                JSONArray a = AppUtils.readJson(getFilesDir() + "/" + nickname + "_series_fav.json").optJSONArray("fav");

                for (int i = 0; i < a.length(); i++) {
                    favoriteIds.add(a.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        firstFunction = prefs.getString("first_func", "none");
        secondFunction = prefs.getString("second_func", "none");
        thirdFunction = prefs.getString("third_func", "none");
        // Key names such as "forth_func" and "six_func" must stay spelled as they are stored, or
        // saved shortcuts are lost.
        fourthFunction = prefs.getString("forth_func", "none");
        fifthFunction = prefs.getString("fifth_func", "none");
        sixthFunction = prefs.getString("six_func", "none");
        seventhFunction = prefs.getString("seven_func", "none");
        eighthFunction = prefs.getString("eight_func", "none");
        ninthFunction = prefs.getString("nine_func", "none");
        tenthFunction = prefs.getString("ten_func", "none");
        firstKeyCode = prefs.getInt("first_code", -1);
        secondKeyCode = prefs.getInt("second_code", -1);
        thirdKeyCode = prefs.getInt("third_code", -1);
        fourthKeyCode = prefs.getInt("forth_code", -1);
        fifthKeyCode = prefs.getInt("fifth_code", -1);
        sixthKeyCode = prefs.getInt("six_code", -1);
        seventhKeyCode = prefs.getInt("seven_code", -1);
        eighthKeyCode = prefs.getInt("eight_code", -1);
        ninthKeyCode = prefs.getInt("nine_code", -1);
        tenthKeyCode = prefs.getInt("ten_code", -1);
        itemsGrid = findViewById(R.id.itemsGrid);
        verticalGrid = findViewById(R.id.verticalGridView);
        vodPrefs.getBoolean("fav_channel_update", false);

        embyTranscoding = prefs.getBoolean("emby_transcoding", false);
        try {
            if (new File(getFilesDir() + "/" + nickname + "_leanback_channels.json").exists()) {
                Calendar startCalender = Calendar.getInstance();
                Calendar stopCalendar = Calendar.getInstance();
                JSONObject jsonObject = AppUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray j = jsonObject.optJSONArray("" + i);
                    if (j != null) {
                        List<String> category = new ArrayList<>();
                        JSONObject group = j.optJSONObject(0);
                        String SNICKNAME = group.optString("nickname");
                        String name = group.optString("name");
                        long id = group.optLong("id");
                        JSONArray arr = group.optJSONArray("programs");
                        List<LeanbackProgram> programs = new ArrayList<>();
                        if (arr != null) {
                            // All programs sit in the first object of the "programs" array, keyed
                            // "0", "1", ...
                            JSONObject childArray = arr.optJSONObject(0);
                            for (int n = 0; n < childArray.length(); n++) {
                                JSONArray eventMoreInner = childArray.optJSONArray("" + n);
                                // Position 0 is the program id; positions 1 to 3 are the lists
                                // written by saveChannelList.
                                long progId = eventMoreInner.optLong(0);
                                List<String> category2 = new ArrayList<>();
                                List<Long> nextPrograms = new ArrayList<>();
                                List<Long> transportStreamIDs = new ArrayList<>();
                                JSONArray categories = eventMoreInner.optJSONArray(1);
                                if (categories != null) {
                                    for (int c = 0; c < categories.length(); c++) {
                                        category2.add(categories.optString(c));
                                    }
                                }
                                JSONArray nextPrivateData = eventMoreInner.optJSONArray(2);
                                if (nextPrivateData != null) {
                                    for (int c = 0; c < nextPrivateData.length(); c++) {
                                        nextPrograms.add(nextPrivateData.optLong(c));
                                    }
                                }
                                JSONArray transportStreamIDs2 = eventMoreInner.optJSONArray(3);
                                if (transportStreamIDs2 != null) {
                                    for (int c = 0; c < transportStreamIDs2.length(); c++) {
                                        transportStreamIDs.add(transportStreamIDs2.optLong(c));
                                    }
                                }
                                LeanbackProgram program = new LeanbackProgram(
                                        progId,
                                        category2,
                                        nextPrograms,
                                        transportStreamIDs
                                );
                                programs.add(program);
                            }
                        }
                        LeanbackChannel grp2 = new LeanbackChannel(name, id, programs, SNICKNAME);
                        // Which home screen channels exist is inferred from their names. These
                        // tests must match the names given in buildFavoritesChannel ("<nickname>
                        // TV Series Favorites") and buildSeriesChannel ("<nickname> TV Series
                        // <category>").
                        if (name.contains("Series Favorites") || name.equals(SNICKNAME + " TV Series Favorites"))
                            favChannelBuilt = true;
                        if (name.contains(SNICKNAME + " TV Series") && !name.contains("Favorites"))
                            seriesChannelBuilt = true;
                        channelList.add(grp2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadWatchedList();
        try {
            if (new File(getFilesDir() + "/vod_sources.json").exists()) {
                JSONObject jsonObject = AppUtils.readJson(getFilesDir() + "/vod_sources.json");
                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONArray j = jsonObject.optJSONArray("" + i);
                    if (j != null) {
                        JSONObject arr = j.optJSONObject(0);
                        String nickname = arr.optString("nickname");
                        String vodLink = arr.optString("portal");
                        String username = arr.optString("username");
                        String password = arr.optString("password");
                        String plexIp = arr.optString("ip");
                        String plexName = arr.optString("name");
                        String plexPort = arr.optString("port");
                        String plexToken = arr.optString("token");
                        boolean plexMode = arr.optBoolean("plex");
                        String plexScheme = arr.optString("scheme");
                        boolean embyMode = arr.optBoolean("emby");
                        String embyConnectId = arr.optString("connectID");
                        VodSource source = new VodSource(
                                vodLink,
                                username,
                                password,
                                nickname
                        );
                        if (plexMode)
                            source.setPlex(plexName, plexIp, plexToken, plexPort, plexScheme);
                        else if (embyMode)
                            source.setEmby(plexName, plexIp, plexToken, embyConnectId);
                        vodSources.add(source);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadChannelEnabled = prefs.getBoolean("series_download_channel", false);
        playTrailerFirst = prefs.getBoolean("play_trailer", false);
        autoTrailer = prefs.getBoolean("auto_trailer", false);
        trailerTask = new ResolveTrailerTask();
        trailerHandler = new Handler();
    }

    /**
     * Popup with one button per source; choosing one restarts this activity for that source.
     */
    private void showSourcesPopup(final Activity context, Point p) {
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.llSortChangePopup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.sources_popupwindow, null);
        LinearLayout l = layout.findViewById(R.id.layout);
        l.setVisibility(View.VISIBLE);
        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        BitmapDrawable bd = new BitmapDrawable();
        popup.setBackgroundDrawable(bd);
        // Pixels added to the button's screen position.
        int OFFSET_X = 460;
        int OFFSET_Y = 2;
        // Displaying the popup at the specified location, + offsets.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

        for (VodSource src : vodSources) {
            Button source = new Button(SeriesActivityApple.this);
            // Plain sources show their nickname; sources with isEmby or isPlex show their name
            // with a suffix.
            if (src.isEmby()) source.setText(src.getName() + " (Emby)");
            else if (src.isPlex()) source.setText(src.getName() + " (Plex)");
            else source.setText(src.getNickname());
            source.setTextSize(14f);
            source.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
            source.setPadding(10, 0, 10, 0);
            source.setWidth(300);
            source.setBackground(getResources().getDrawable(R.drawable.series_apple_menu_button_background));
            l.addView(source);
            source.setOnClickListener(v -> {
                String portal = src.getPortal();
                String username = src.getUsername();
                String password = src.getPassword();
                boolean plex = src.isPlex();
                String plexIp = src.getIp();
                String plexPort = src.getPort();
                String plexToken = src.getToken();
                String plexScheme = src.getScheme();
                boolean isEmby = src.isEmby();
                String embyConnectId = src.getConnectId();
                Intent intent = new Intent(this, SeriesActivityApple.class);
                intent.putExtra(getString(R.string.link), portal + getString(R.string.testing2));
                intent.putExtra(getString(R.string.who3), username);
                intent.putExtra(getString(R.string.id), password);
                intent.putExtra("nickname", src.getNickname());
                if (plex) {
                    intent.putExtra("plex", plex);
                    intent.putExtra("ip", plexIp);
                    intent.putExtra("port", plexPort);
                    intent.putExtra("token", plexToken);
                    intent.putExtra("scheme", plexScheme);
                } else if (isEmby) {
                    intent.putExtra("emby", isEmby);
                    intent.putExtra("ip", plexIp);
                    intent.putExtra("token", plexToken);
                    intent.putExtra("connectID", embyConnectId);
                }
                // The popup is dismissed and this activity finished before the new instance starts
                // with the chosen source.
                popup.dismiss();
                finish();
                startActivity(intent);
            });

        }
    }

    private void showTrailerPicker(List<ContentSource> trailers) {
        try {
            Dialog dialog = new Dialog(this, R.style.PauseDialog);
            LayoutInflater inflater = this.getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.trailer_list, null);
            alertLayout.setPadding(0, 0, 0, 0);
            VerticalGridView mRecyclerView = alertLayout.findViewById(R.id.trailersVerticalGrid);
            // Kept in the field so ResolveTrailerTask can fill it. It stays set after the dialog
            // closes.
            trailersVideosGrid = alertLayout.findViewById(R.id.trailersVideosVerticalGrid);
            CheckBox checkBox = alertLayout.findViewById(R.id.checkBox);
            TrailersAdapter pa = new TrailersAdapter(trailers, this, this);
            mRecyclerView.setAdapter(pa);
            dialog.setContentView(alertLayout);
            dialog.show();
            // Uses the same preference as the settings switch, so the two stay in step.
            checkBox.setChecked(playTrailerFirst);
            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    playTrailerFirst = true;
                    prefs.edit().putBoolean("play_trailer", true).apply();
                } else {
                    playTrailerFirst = false;
                    prefs.edit().putBoolean("play_trailer", false).apply();
                }
            });
            this.dialog = dialog;


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces English for this activity. Locale.setDefault also changes the default for the whole
     * process.
     */
    private Context localizeContext(Context context) {
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? createLocaleContext(context, locale)
                : applyLocaleLegacy(context, locale);
    }

    private void syncDownloadChannel() {
        try {
            long channelId = prefs.getLong("series_download_channel_id", 0);
            List<ChannelRecord> channels = SugarRecord.listAll(ChannelRecord.class);
            // Old program rows listed in ChannelRecord are removed one by one; a row that fails is
            // logged and the rest go on. Then every current download is inserted again under the
            // saved channel id and recorded.
            for (ChannelRecord rec : channels) {
                try {
                    getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(rec.getProgramId()), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SugarRecord.deleteAll(ChannelRecord.class);
            for (DownloadItem download : downloads) {
                PreviewProgram program = buildDownloadProgram(download, channelId);
                Uri programUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                long programId = ContentUris.parseId(programUri);
                ChannelRecord channelRecord = new ChannelRecord(programId, download.getChannelName());
                channelRecord.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private Context applyLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Before API 24, the shared Resources are changed in place and the same context is
        // returned.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Adds one series to the favorites channel and stores the list. Errors show a dialog; the list
     * is written either way.
     */
    private void addFavoriteProgram(SeriesItem item) {
        try {
            for (LeanbackChannel channel : channelList) {
                if (channel.getName().contains("TV Series") && channel.getName().contains("Favorites")) {
                    PreviewProgram program = buildMovieProgram(item, channel.getId());
                    Uri programUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                    long programId = ContentUris.parseId(programUri);
                    List<String> ids = new ArrayList<>();
                    // The series name is kept as the program's title so that removeFavoriteProgram
                    // can find this program again.
                    ids.add(item.getName());
                    LeanbackProgram prog = new LeanbackProgram(
                            programId,
                            ids,
                            new ArrayList<>(),
                            new ArrayList<>()
                    );
                    channel.getPrograms().add(prog);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(
                    "ERROR",
                    "Failed to delete the program from the TV channel.\nERROR: " + e.getMessage(),
                    false
            );
        }
        saveChannelList();
    }

    /**
     * Creates a channel for one row, with one program per series. Returns null on failure, and may
     * run on a worker thread.
     */
    private LeanbackChannel buildSeriesChannel(List<SeriesItem> seriesItems) {
        try {
            Channel.Builder builder = new Channel.Builder();
            builder.setType(TvContract.Channels.TYPE_PREVIEW);
            // This name is the only marker of a category channel. loadPreferences and
            // removeSeriesChannels find these channels by the "<nickname> TV Series" part when it
            // comes without "Favorites".
            builder.setDisplayName(nickname + " TV Series" + " " + seriesItems.get(0).getCategoryName());
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.myiptv_log);
            Uri channelUri = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
            long channelId = ContentUris.parseId(channelUri);
            ChannelLogoUtils.storeChannelLogo(this, channelId, icon);
            // Programs
            List<LeanbackProgram> channelGroup3List = new ArrayList<>();
            for (SeriesItem item : seriesItems) {
                String ext = item.getContainerExtension();
                // Same prefix rule as for episodes: vodLink must contain "player", or substring
                // throws and the method returns null.
                String seriesGetUrl = vodLink.substring(0, vodLink.indexOf("player"))
                        + "series/" + username + "/" + password + "/"
                        + item.getId() + "." + ext;
                Uri posterArtUri = Uri.parse(item.getCover());
                String info = "username=" + username + "&password=" + password + "&action=get_series_info" + "&series_id=" + item.getId();
                Uri intentUri = ChannelUriBuilder.buildSeriesUri(item.getName(), nickname, channelId, seriesGetUrl, vodLink, info, username, password);
                String description = item.getPlot();
                PreviewProgram.Builder builder2 = new PreviewProgram.Builder();
                builder2.setChannelId(channelId);
                builder2.setType(TvContract.PreviewPrograms.TYPE_TV_SERIES);
                builder2.setTitle(item.getName());
                builder2.setPosterArtUri(posterArtUri);
                builder2.setIntentUri(intentUri);
                builder2.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
                builder2.setInternalProviderId(item.getName());
                builder2.setDescription(description);
                Uri programsUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                        builder2.build().toContentValues());
                long programId = ContentUris.parseId(programsUri);
                List<String> category = new ArrayList<>();
                List<Long> nextPrograms = new ArrayList<>();
                List<Long> transportStreamIDs = new ArrayList<>();
                LeanbackProgram c4 = new LeanbackProgram(
                        programId,
                        category,
                        nextPrograms,
                        transportStreamIDs
                );
                channelGroup3List.add(c4);
            }
            try {
                LeanbackChannel channel = new LeanbackChannel(
                        nickname + " TV Series" + " " + seriesItems.get(0).getCategoryName(),
                        channelId,
                        channelGroup3List,
                        nickname
                );
                return channel;
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Finished creating channels!", Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (Exception e) {
            // Failures here can happen on a worker thread. The message goes through
            // unsupportedHandler so the toast is shown on the main thread.
            unsupportedHandler.obtainMessage(1).sendToTarget();
        }
        return null;
    }

    /**
     * Builds the program for one download, with the same fields as the loop in
     * buildDownloadsChannel.
     */
    private PreviewProgram buildDownloadProgram(DownloadItem download, long channelId) {
        String filePath = download.getPath();
        Uri posterArtUri = Uri.parse(download.getChannelLogo());
        String type = download.isCompleted() ? "yes" : "no";
        Uri intentUri = ChannelUriBuilder.buildDownloadUri(download.getChannelName(), nickname, channelId, filePath, download.getStartInMills(), "series", type);
        Calendar startCalender = Calendar.getInstance();
        startCalender.setTimeInMillis(download.getStartInMills());
        String title = download.getChannelName() + " S" + download.getSeason() + "E" + download.getEpisode();
        String description = download.getDescription();
        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        builder.setChannelId(channelId);
        builder.setType(TvContract.PreviewPrograms.TYPE_MOVIE);
        builder.setTitle(title);
        builder.setDescription(description);
        builder.setPosterArtUri(posterArtUri);
        builder.setIntentUri(intentUri);
        builder.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        builder.setInternalProviderId(download.getChannelName());
        return builder.build();
    }

    /**
     * Creates the downloads channel with one program per download and records each one, then
     * stores the channel id and turns the feature on. The flags are set only after all programs
     * are inserted.
     */
    final void buildDownloadsChannel() {
        try {
            Channel.Builder builder = new Channel.Builder();
            builder.setType(TvContract.Channels.TYPE_PREVIEW);
            builder.setDisplayName(nickname + " Downloaded TV Series");
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.myiptv_log);
            Uri channelUri = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
            long channelId = ContentUris.parseId(channelUri);
            ChannelLogoUtils.storeChannelLogo(this, channelId, icon);
            // Programs
            for (DownloadItem download : downloads) {
                String filePath = download.getPath();
                Uri posterArtUri = Uri.parse(download.getChannelLogo());
                String type = "no";
                // Tells the intent whether the download had finished when the channel was built.
                if (download.isCompleted()) {
                    type = "yes";
                }
                Uri intentUri = ChannelUriBuilder.buildDownloadUri(download.getChannelName(), nickname, channelId, filePath, download.getStartInMills(), "series", type);
                Calendar startCalender = Calendar.getInstance();
                startCalender.setTimeInMillis(download.getStartInMills());
                String title = download.getChannelName() + " S" + download.getSeason() + "E" + download.getEpisode();
                String description = download.getDescription();
                PreviewProgram.Builder builder2 = new PreviewProgram.Builder();
                builder2.setChannelId(channelId);
                builder2.setType(TvContract.PreviewPrograms.TYPE_MOVIE);
                builder2.setTitle(title);
                builder2.setDescription(description);
                builder2.setPosterArtUri(posterArtUri);
                builder2.setIntentUri(intentUri);
                builder2.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
                builder2.setInternalProviderId(download.getChannelName());
                Uri programsUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                        builder2.build().toContentValues());
                long programId = ContentUris.parseId(programsUri);
                ChannelRecord channelRecord = new ChannelRecord(programId, download.getChannelName());
                channelRecord.save();
            }
            try {
                Intent intent = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE);
                intent.putExtra(TvContract.EXTRA_CHANNEL_ID, channelId);
                // syncDownloadChannel and removeDownloadsChannel use this id later. Both read it
                // with 0 as the default.
                prefs.edit().putLong("series_download_channel_id", channelId).apply();
                prefs.edit().putBoolean("series_download_channel", true).apply();
                downloadChannelEnabled = true;
                startActivityForResult(intent, 1110);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the favorites channel from favoriteIds, asks for it to be shown, and returns it;
     * returns null on failure.
     */
    final LeanbackChannel buildFavoritesChannel() {
        try {
            Channel.Builder builder = new Channel.Builder();
            builder.setType(TvContract.Channels.TYPE_PREVIEW);
            // This is the exact name removeFavoritesChannel looks for. addFavoriteProgram and
            // removeFavoriteProgram only need it to contain "TV Series" and "Favorites".
            builder.setDisplayName(nickname + " TV Series Favorites");
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.myiptv_log);
            Uri channelUri = getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
            long channelId = ContentUris.parseId(channelUri);
            ChannelLogoUtils.storeChannelLogo(this, channelId, icon);
            // Programs
            List<LeanbackProgram> channelGroup3List = new ArrayList<>();
            List<SeriesItem> favorites = new ArrayList<>();
            for (SeriesItem series : allSeries) {
                if (favoriteIds.contains(series.getName())) {
                    favorites.add(series);
                }
            }
            for (SeriesItem item : favorites) {
                String ext = item.getContainerExtension();
                String seriesGetUrl = vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + item.getId() + "." + ext;
                Uri posterArtUri = Uri.parse(item.getCover());
                String info = "username=" + username + "&password=" + password + "&action=get_series_info" + "&series_id=" + item.getId();
                Uri intentUri = ChannelUriBuilder.buildSeriesUri(item.getName(), nickname, channelId, seriesGetUrl, vodLink, info, username, password);
                String description = item.getPlot();
                PreviewProgram.Builder builder2 = new PreviewProgram.Builder();
                builder2.setChannelId(channelId);
                builder2.setType(TvContract.PreviewPrograms.TYPE_TV_SERIES);
                builder2.setTitle(item.getName());
                builder2.setPosterArtUri(posterArtUri);
                builder2.setIntentUri(intentUri);
                builder2.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
                builder2.setInternalProviderId(item.getName());
                builder2.setDescription(description);
                Uri programsUri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                        builder2.build().toContentValues());
                long programId = ContentUris.parseId(programsUri);

                List<String> ids = new ArrayList<>();
                // Stored as the title so removeFavoriteProgram can match the program by series
                // name.
                ids.add(item.getName());
                LeanbackProgram c4 = new LeanbackProgram(
                        programId,
                        ids,
                        new ArrayList<>(),
                        new ArrayList<>()
                );
                channelGroup3List.add(c4);
            }
            prefs.edit().putBoolean("fav_channel_update", true).apply();
            try {
                Intent intent = new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE);
                intent.putExtra(TvContract.EXTRA_CHANNEL_ID, channelId);
                LeanbackChannel channel = new LeanbackChannel(
                        nickname + " TV Series Favorites",
                        channelId,
                        channelGroup3List,
                        nickname
                );
                startActivityForResult(intent, 1110);
                return channel;
            } catch (ActivityNotFoundException e) {

            }
        } catch (Exception e) {
            // Any failure to create the channel or its programs ends here, and null is returned.
            // The dialog is shown on the main thread through tvErrorHandler.
            tvErrorHandler.obtainMessage(1).sendToTarget();
        }
        return null;
    }

    /**
     * Builds one program row for addFavoriteProgram under the given channel.
     */
    private PreviewProgram buildMovieProgram(SeriesItem item, long channelId) {
        String ext = item.getContainerExtension();
        String seriesGetUrl = vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + item.getId() + "." + ext;
        Uri posterArtUri = Uri.parse(item.getCover());
        String info = "username=" + username + "&password=" + password + "&action=get_series_info" + "&series_id=" + item.getId();
        Uri intentUri = ChannelUriBuilder.buildSeriesUri(item.getName(), nickname, channelId, seriesGetUrl, vodLink, info, username, password);
        String description = item.getPlot();
        PreviewProgram.Builder builder2 = new PreviewProgram.Builder();
        builder2.setChannelId(channelId);
        builder2.setType(TvContract.PreviewPrograms.TYPE_TV_SERIES);
        builder2.setTitle(item.getName());
        builder2.setPosterArtUri(posterArtUri);
        builder2.setIntentUri(intentUri);
        builder2.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        builder2.setInternalProviderId(item.getName());
        builder2.setDescription(description);
        return builder2.build();
    }

    /**
     * Hides the inline player and shows the series layout again.
     */
    private void hidePlayer() {
        AppUtils.animateLayout((ViewGroup) findViewById(R.id.relativeLayout));
        LinearLayout seriesLayout = findViewById(R.id.seriesLayout);
        playerView.setVisibility(View.GONE);
        seriesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Removes this nickname's category channels from the home screen and from channelList.
     */
    private void removeSeriesChannels() {
        List<LeanbackChannel> toRemove = new ArrayList<>();
        for (int j = 0; j < channelList.size(); j++) {
            LeanbackChannel channel = channelList.get(j);
            // Only channels of the current nickname whose name marks a category channel are
            // removed; the favorites channel is kept.
            if (channel.getNickname().equals(nickname) && channel.getName().contains(nickname + " TV Series") && !channel.getName().contains("Favorites")) {
                long id = channel.getId();
                toRemove.add(channel);
                getContentResolver().delete(TvContractCompat.buildChannelUri(id), null, null);
            }
        }
        // Removal from the list happens after the loop, so the index loop above never skips an
        // entry that would shift into a removed slot.
        for (int i = 0; i < toRemove.size(); i++) {
            channelList.remove(toRemove.get(i));
        }
    }

    /**
     * Deletes the channel whose id buildDownloadsChannel saved.
     */
    private void removeDownloadsChannel() {
        long channelId = prefs.getLong("series_download_channel_id", 0);
        getContentResolver().delete(TvContractCompat.buildChannelUri(channelId), null, null);
    }

    final void removeFavoritesChannel() {
        // No channel has id -1, so nothing is deleted when the favorites channel is not listed.
        long id = -1;
        for (LeanbackChannel channel : channelList) {
            // The loop ends right after the removal, because continuing a for-each over the list
            // after removing from it would throw ConcurrentModificationException.
            if (channel.getNickname().equals(nickname) && channel.getName().equals(nickname + " TV Series Favorites")) {
                id = channel.getId();
                channelList.remove(channel);
                break;
            }
        }
        getContentResolver().delete(TvContractCompat.buildChannelUri(id), null, null);
    }

    /**
     * Removes the first program whose title is programName from the favorites channel, then stores
     * the list.
     */
    private void removeFavoriteProgram(String programName) {
        try {
            for (LeanbackChannel channel : channelList) {
                // Acts on the first channel whose name contains both parts, without checking the
                // nickname.
                if (channel.getName().contains("TV Series") && channel.getName().contains("Favorites")) {
                    for (LeanbackProgram program : channel.getPrograms()) {
                        // titles[0] holds the series name, as stored by addFavoriteProgram and
                        // buildFavoritesChannel. Any exception, such as a program with no titles,
                        // ends in the error dialog, and the list file is still written afterwards.
                        if (programName.equals((String) program.getTitles().get(0))) {
                            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(program.getProgramId()), null, null);
                            // The break right after remove is needed for the same reason: the
                            // for-each iterator would throw ConcurrentModificationException on its
                            // next step.
                            channel.getPrograms().remove(program);
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessageDialog(
                    "ERROR",
                    "Failed to delete the program from the TV channel.\nERROR: " + e.getMessage(),
                    false
            );
        }
        saveChannelList();
    }

    /**
     * Lets the user pick one of the app's external files dirs as the download dir.
     */
    private void pickDownloadDir() {
        try {
            final Dialog dialog = new Dialog(this, R.style.Dialog);
            LayoutInflater inflater = this.getLayoutInflater();
            final View alertLayout = inflater.inflate(R.layout.general_dialog, null);
            ImageView view = alertLayout.findViewById(R.id.imageView);
            View decorView =
                    getWindow().getDecorView();
            TextView titleTextView = alertLayout.findViewById(butterknife.R.id.title);
            TextView descTextView = alertLayout.findViewById(R.id.descTextView);
            titleTextView.setText("Downloads Directory");
            descTextView.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));
            final RadioGroup group = new RadioGroup(this);
            File[] dirs = getExternalFilesDirs("");
            for (int i = 0; i < dirs.length; i++)
                if (dirs[i] != null) {
                    try {
                        RadioButton radioButton = new RadioButton(this);
                        radioButton.setText(dirs[i].getAbsolutePath());
                        radioButton.setBackground(getResources().getDrawable(R.drawable.switch_selector));
                        group.addView(radioButton);
                    } catch (Exception e) {
                    }
                }
            group.requestFocus();
            LinearLayout rl = alertLayout.findViewById(R.id.dirView);
            rl.addView(group);
            Button cancel = alertLayout.findViewById(R.id.cancel);
            Button yes = alertLayout.findViewById(R.id.yes);
            try {
                // Blur the activity behind the dialog
                jp.wasabeef.blurry.Blurry.Composer blur = jp.wasabeef.blurry.Blurry.with(this);
                blur.radius(10);
                blur.sampling(5);
                blur.capture(decorView)
                        .into(view);
            } catch (Exception e) {
            }
            dialog.setContentView(alertLayout);
            dialog.show();

            yes.setText("Accept");
            yes.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    try {
                        // Without a choice, the dialog stays open and asks again.
                        RadioButton radioButton = alertLayout.findViewById(group.getCheckedRadioButtonId());
                        if (radioButton != null) {
                            String path = radioButton.getText().toString();
                            TextView pathText = findViewById(R.id.directoryTextView);
                            pathText.setText(path);
                            // onCreate reads this same key into downloadDir. An empty value blocks
                            // downloads in onEpisodeDownload.
                            prefs.edit().putString("series_download_dir", path).apply();
                            downloadDir = path;
                            dialog.cancel();
                        } else {
                            Toast.makeText(
                                            SeriesActivityApple.this,
                                            getString(R.string.choose_dir_first),
                                            Toast.LENGTH_SHORT
                                    )
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    dialog.cancel();
                }
            });

        } catch (Exception e) {
        }
    }

    private void startEpisodeDownload(
            File downloadFile,
            String logText,
            String seriesLink,
            Episode episode,
            int episodeNumber) {

        Request request = new Request(
                seriesLink,
                downloadFile.getAbsolutePath()
        );
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        downloader.enqueue(request,
                queuedRequest -> {
                    // The request's id is stored with the item and written to the list file as
                    // downloadID.
                    downloadId = request.getId();
                    Toast.makeText(
                                    SeriesActivityApple.this,
                                    episode.getTitle()
                                            + " download as been started, you can check it's progress at the Download Manager",
                                    Toast.LENGTH_LONG)
                            .show();
                    DownloadItem item;
                    if (plexMode) {
                        item = new DownloadItem(
                                seriesInfo.getName(),
                                seriesInfo.getPlot(),
                                downloadId,
                                downloadFile.getAbsolutePath()
                        );
                        item.setChannelName(seriesInfo.getName());
                        item.setChannelLogo(seriesInfo.getCover());
                        item.setBackground(seriesInfo.getBackdrop());
                        item.setSeason("" + seasonNumber);
                        item.setEpisode("" + (episodeNumber + 1));
                    } else {
                        // fileName is the episode label, for example "Show S2E1".
                        // playDownloadedEpisode finds the file by comparing this name with the
                        // label, and the duplicate check in onEpisodeDownload uses the same label.
                        item = new DownloadItem(
                                episodeLabel(episode, episodeNumber),
                                selectedSeries.getPlot(),
                                downloadId,
                                downloadFile.getAbsolutePath()
                        );
                        item.setChannelName(selectedSeries.getName());
                        item.setChannelLogo(selectedSeries.getCover());
                        item.setBackground(selectedSeries.getBackdropPath());
                        item.setSeason("" + seasonNumber);
                        item.setEpisode("" + (episodeNumber + 1));
                    }
                    downloads.add(item);
                    downloadedTitles.add(episodeLabel(episode, episodeNumber));
                    saveDownloadList();
                    // The home screen channel is rebuilt from the whole downloads list, so it
                    // includes this new entry.
                    if (downloadChannelEnabled) syncDownloadChannel();
                }, error -> {
                    Toast.makeText(SeriesActivityApple.this,
                                    "ERROR: Couldn't download the Series item",
                                    Toast.LENGTH_SHORT)
                            .show();
                }
        );
    }

    /**
     * Shows the full grid of one row's items in 6 columns and hides the inline trailer.
     */
    @Override
    public void showSeriesGrid(List<SeriesItem> items) {
        LinearLayout seriesLayout = findViewById(R.id.seriesLayout);
        VerticalGridView grid = findViewById(R.id.verticalGridView);
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        SeriesGridAdapter adapter = new SeriesGridAdapter(items, this, this);
        grid.setNumColumns(6);
        grid.setAdapter(adapter);
        AppUtils.animateLayout(seriesLayout);
        mainLayout.setVisibility(View.GONE);
        grid.setVisibility(View.VISIBLE);
        grid.requestFocus();

        if (playerView != null) {
            if (playerView.getVisibility() == View.VISIBLE) {
                playerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds a trailer for a series. With playNow it plays in the background player; otherwise it
     * plays the first link or opens the picker, depending on playTrailerFirst.
     */
    public void loadTrailer(SeriesItem series, boolean playNow) {
        // A series that carries its own YouTube key skips the TMDB search. getYoutubeTrailer()
        // must not be null here.
        if (!series.getYoutubeTrailer().isEmpty()) {
            Log.d(logTag, "getYoutube_trailer: " + series.getYoutubeTrailer());
            List<ContentSource> trailers = new ArrayList<>();
            ContentSource source = new ContentSource();
            source.setSource("YouTube");
            source.setKey(series.getYoutubeTrailer());
            source.setName(series.getName());
            trailers.add(source);
            if (playNow) {
                if (!trailers.isEmpty())
                    playTrailerLink(trailers.get(0), true);
            } else {
                if (playTrailerFirst) {
                    Toast.makeText(this, "Fetching links...", Toast.LENGTH_SHORT).show();
                    playTrailerLink(trailers.get(0), false);
                } else showTrailerPicker(trailers);
            }
        } else {

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(tmdbApiUrl);
            builder.callbackExecutor(new Handler(android.os.Looper.getMainLooper())::post);
            TrailerSearchApi tmdbApiService = builder.build().create(TrailerSearchApi.class);
            // Strip language, quality and year tags from the title before searching
            String name = series.getName();
            name = name.replaceAll("3D", "");
            // All digits are removed, so years and numbers drop out before the search. "Show
            // (2019)" becomes "Show ()", the next line removes the brackets, and "Show " is left.
            name = name.replaceAll("\\d", "");
            name = name.replaceAll("[(:!|?)]", "");
            name = name.replaceAll("FR-4K ", "");
            name = name.replaceAll("IT-4K ", "");
            name = name.replaceAll("PT-BR ", "");
            name = name.replaceAll("BR ", "");
            name = name.replaceAll("PT ", "");
            name = name.replaceAll("VO ", "");
            name = name.replaceAll("IT ", "");
            name = name.replaceAll("ES ", "");
            name = name.replaceAll("AR ", "");
            name = name.replaceAll("FR ", "");
            name = name.replaceAll("DE ", "");
            name = name.replaceAll(" FR", "");
            name = name.replaceAll(" NL", "");
            name = name.replaceAll(" TR", "");
            name = name.replaceAll("NL", "");
            name = name.replaceAll("  ", " ");
            name = name.replace(" VFF", "");
            name = name.replace(" VFQ", "");
            name = name.replaceAll(" MULTi", "");
            name = name.replaceAll(" MULTI", "");
            name = name.replaceAll(" HEVC", "");
            name = name.replaceAll(" FHD", "");
            name = name.replaceAll(" HD", "");
            name = name.replaceAll(" SD", "");
            name = name.replaceAll(" HDR", "");
            String onlyOne;
            // Only one trailing space is cut: "Show " becomes "Show".
            if (name.endsWith(" "))
                onlyOne = name.substring(0, name.length() - 1);
            else onlyOne = name;
            // Spaces become "+" for the query, so "Big Show" is sent as "Big+Show".
            String searchName = onlyOne.replaceAll(" ", "+");
            Log.d(logTag, "trailerClicked: " + searchName);
            Call<ResponseBody> call = tmdbApiService.searchTv(VodActivityApple.tmdbApiKey, searchName);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject root = new JSONObject(response.body().string());
                            ContentSource result = ApiClient.parseTmdbResult(root);
                            // Two requests in a row: the search gives one result, and its id is
                            // used to list that show's videos.
                            Call<ResponseBody> videosCall = tmdbApiService.getVideos(result.getId(), VodActivityApple.tmdbApiKey);
                            videosCall.enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject videosRoot = new JSONObject(response.body().string());
                                            List<ContentSource> trailers = ApiClient.parseTmdbVideos(videosRoot);
                                            // Background play stays silent when nothing is found;
                                            // the click path below shows a toast instead.
                                            if (playNow) {
                                                if (!trailers.isEmpty())
                                                    playTrailerLink(trailers.get(0), true);
                                            } else {
                                                if (playTrailerFirst) {
                                                    Toast.makeText(SeriesActivityApple.this, "Fetching links...", Toast.LENGTH_SHORT).show();
                                                    if (!trailers.isEmpty())
                                                        playTrailerLink(trailers.get(0), false);
                                                    else
                                                        Toast.makeText(SeriesActivityApple.this, "Found 0 trailers", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Log.d(logTag, "onResponse: " + trailers.size());
                                                    showTrailerPicker(trailers);
                                                }
                                            }
                                        } catch (JSONException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    } else
                                        Toast.makeText(SeriesActivityApple.this, "No trailers were found for: " + series.getName(), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    Toast.makeText(SeriesActivityApple.this, "No trailers were found for: " + series.getName(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(SeriesActivityApple.this, "No trailers were found for: " + series.getName(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Toast.makeText(SeriesActivityApple.this, "No trailers were found for: " + series.getName(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Plays an episode. embyMode always uses PlayerActivity; the other modes follow the default
     * player preference.
     */
    @Override
    public void onEpisodePlay(Episode episode, int episodeNumber) {
        // Same URL scheme as onEpisodeDownload. It is built before the mode check, so vodLink must
        // contain "player" in plexMode and embyMode too, even though the result is replaced there.
        String seriesGetUrl = vodLink.substring(0, vodLink.indexOf("player")) + "series/" + username + "/" + password + "/" + episode.getEpisodeId() + "." + episode.getContainerExtension();
        if (plexMode || embyMode) {
            seriesGetUrl = episode.getDirectSource();
        }
        String defaultPlayer = prefs.getString("default_player_vod", "");
        if (embyMode) {

            String link = seriesGetUrl;
            // With transcoding on, the static flag is dropped from the URL. The settings text
            // notes that seeking is then not possible.
            if (embyTranscoding) link = link.replace("?static=true", "");
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("link", link);
            intent.putExtra("catchup", true);
            intent.putExtra("name", selectedSeries.getName());
            intent.putExtra("emby_token", embyAccessToken);
            intent.putExtra("season", seasonNumber);
            intent.putExtra("episode", episodeNumber);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("url", vodLink);
            intent.putExtra("nickname", nickname);
            intent.putExtra("percentage", prefs.getInt("next_episode_percentage", 95));
            ArrayList<Episode> episodeList = new ArrayList<>();
            for (Episode epi : (List<Episode>) (List) seriesInfo.getSeasons().get(seasonNumber - 1)) {
                episodeList.add(epi);
            }
            intent.putParcelableArrayListExtra("episode_list", episodeList);
            intent.putExtra("series_data", selectedSeries);
            intent.putExtra("tv", true);
            intent.putExtra("progress", episode.getProgress());
            intent.putExtra("progressInMills", episode.getProgressInMills());
            startActivityForResult(intent, 9852);
        } else {
            // Empty means no default has been chosen yet, so the chooser opens. The
            // internal-player marker opens PlayerActivity; any other value is a package name saved
            // by playWithPackage.
            if (!defaultPlayer.isEmpty()) {
                try {
                    if (!defaultPlayer.equalsIgnoreCase("iMPlayer")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(seriesGetUrl));
                        intent.setDataAndType(
                                Uri.parse(seriesGetUrl),
                                "video/*");
                        intent.setPackage(defaultPlayer);
                        // Marked as watched before launching, because an external app sends no
                        // result back. The internal player reports through request 9852 instead.
                        watchedList.add(episodeLabel(episode, episodeNumber));
                        saveWatchedList();
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, PlayerActivity.class);
                        intent.putExtra("link", seriesGetUrl);
                        intent.putExtra("catchup", true);
                        intent.putExtra("name", selectedSeries.getName());
                        intent.putExtra("episode", episodeNumber);
                        intent.putExtra("season", seasonNumber);
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        intent.putExtra("plex", plexMode);
                        intent.putExtra("url", vodLink);
                        intent.putExtra("nickname", nickname);
                        intent.putExtra("percentage", prefs.getInt("next_episode_percentage", 95));
                        ArrayList<Episode> episodeList = new ArrayList<>();
                        // One is subtracted from the 1-based seasonNumber to index the seasons
                        // list.
                        for (Episode epi : (List<Episode>) (List) seriesInfo.getSeasons().get(seasonNumber - 1)) {
                            episodeList.add(epi);
                        }
                        intent.putParcelableArrayListExtra("episode_list", episodeList);
                        intent.putExtra("series_data", selectedSeries);
                        intent.putExtra("tv", true);
                        intent.putExtra("progress", episode.getProgress());
                        intent.putExtra("progressInMills", episode.getProgressInMills());
                        startActivityForResult(intent, 9852);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, for example the saved package no longer being installed, falls
                    // back to the chooser.
                    showPlayerChooser(seriesGetUrl, episode, episodeNumber);
                }
            } else showPlayerChooser(seriesGetUrl, episode, episodeNumber);
        }
    }

    /**
     * Plays the downloaded file of an episode.
     */
    @Override
    public void playDownloadedEpisode(Episode episode, int number) {
        String episodeName = episodeLabel(episode, number);
        DownloadItem found = null;
        for (DownloadItem item : downloads) {
            // Found by comparing the file name with the episode label, ignoring case; the first
            // match wins.
            if (item.getFileName().equalsIgnoreCase(episodeName)) {
                found = item;
                break;
            }
        }

        // Without a match, nothing happens and no message is shown.
        if (found != null) {
            try {
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("filePath", found.getPath());
                intent.putExtra("file", true);
                intent.putExtra("name", found.getChannelName());
                intent.putExtra("secondName", "S" + found.getSeason() + "E" + found.getEpisode());
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts downloading an episode, unless in embyMode, no dir is set, or the episode was already
     * downloaded.
     */
    @Override
    public void onEpisodeDownload(Episode episode, int number) {
        String ext = episode.getContainerExtension();
        // Episodes without a container extension are saved as mp4.
        if (ext == null) ext = "mp4";
        ext = stripPathSeparators(ext);
        // Colons are dropped first, then slashes and backslashes, so the name cannot add path
        // levels. "A/B: C" becomes "AB C", and episode 0 of season 2 is saved as "AB C S2E1.mkv"
        // in downloadDir.
        String fileSeriesName = stripPathSeparators(seriesInfo.getName().replaceAll(":", ""));
        File downloadFile = new File(
                downloadDir + "/" + fileSeriesName + " S" + seasonNumber + "E" + (number + 1) + "." + ext
        );
        // The stream URL is everything in vodLink before the first "player", then
        // "series/<username>/<password>/<episodeId>.<ext>". vodLink must contain "player";
        // otherwise indexOf gives -1 and substring throws. A vodLink of "X/player_api.php" gives
        // the prefix "X/".
        String seriesGetUrl = vodLink.substring(0, vodLink.indexOf("player")) +
                "series/" + username + "/" + password + "/" +
                episode.getEpisodeId() + "." + episode.getContainerExtension();
        if (plexMode) {
            downloadFile = new File(
                    downloadDir + "/" + fileSeriesName + " S" + stripPathSeparators(String.valueOf(episode.getSeason())) + "E" + (number + 1) + "." + ext
            );
            seriesGetUrl = episode.getDirectSource();
        }
        if (embyMode)
            Toast.makeText(
                            this,
                            "Downloading is not available for Emby servers!",
                            Toast.LENGTH_SHORT)
                    .show();
        else {
            if (downloadDir.isEmpty())
                Toast.makeText(
                                this,
                                "Please set download directory at settings before starting to download!",
                                Toast.LENGTH_LONG)
                        .show();
            else {
                // Checked against downloadedTitles, which holds the labels of episodes started in
                // this session and the file names read back from the list file.
                if (downloadedTitles.contains(episodeLabel(episode, number)))
                    Toast.makeText(
                                    this,
                                    "You already downloaded this episode!",
                                    Toast.LENGTH_SHORT)
                            .show();
                else
                    startEpisodeDownload(
                            downloadFile,
                            episodeLabel(episode, number),
                            seriesGetUrl,
                            episode,
                            number);
            }
        }
    }

    /**
     * Removes both kinds of separator: "a/b\c" becomes "abc".
     */
    private static String stripPathSeparators(String part) {
        return part.replace("/", "").replace("\\", "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before onCreate, so resources load in English from the
        // start.
        super.attachBaseContext(localizeContext(newBase));
    }

    /**
     * Shows the episodes of a season; season is 0-based.
     */
    @Override
    public void showEpisodeList(List<Episode> episodeList, int season) {
        TextView title = findViewById(R.id.serieName);
        try {
            if (!plexMode && !embyMode) {
                // The season text of the first episode is used when present. An empty episodeList
                // throws, and the title stays as it was.
                if (!episodeList.get(0).getSeason().isEmpty())
                    title.setText(
                            seriesInfo.getName() + " - " + episodeList.get(0).getSeason()
                    );
                else title.setText(seriesInfo.getName() + " - Season " + (season + 1));
            } else title.setText(seriesInfo.getName() + " - " + episodeList.get(0).getSeason());
        } catch (Exception e) {

        }
        // seasonNumber is 1-based: season index 0 is stored as 1. It feeds the episode label, the
        // downloads and the season extra sent to the player.
        seasonNumber = season + 1;
        episodesAdapter = new EpisodesAdapter(
                episodeList,
                plexMode,
                this,
                this
        );
        episodesGrid.setAdapter(episodesAdapter);
        // Watched state is looked up by season number and series name, matching the labels saved
        // in onEpisodePlay.
        episodesAdapter.setWatched(
                watchedList,
                seasonNumber,
                selectedSeries.getName()
        );
        episodesAdapter.setDownloaded(downloadedTitles);
        episodesGrid.setSelectedPosition(0);
    }

    /**
     * Fills the detail panel for the focused series and, with autoTrailer on, queues its trailer.
     */
    @Override
    public void showSeriesDetails(SeriesItem item) {
        currentSeries = item;
        String description = item.getPlot();
        String cast = item.getCast();
        TextView desc = findViewById(R.id.mainDescription);
        TextView nameText = findViewById(R.id.mainSeriesName);
        TextView castText = findViewById(R.id.mainCast);
        TextView genre = findViewById(R.id.mainInfo);
        TextView date = findViewById(R.id.releaseDate);
        ImageView poster = findViewById(R.id.imageView);
        desc.setEnabled(true);
        desc.setText(description);
        castText.setText(cast);
        nameText.setText(item.getName());
        genre.setText(item.getGenre());
        date.setText(item.getReleaseDate());
        AppUtils.loadImage(poster, item.getBackdropPath(), this);
        ImageButton addFav = findViewById(R.id.favButton);
        TextView addFavText = findViewById(R.id.favTextButton);
        if (favoriteIds.contains(currentSeries.getName())) {
            addFavText.setText("Remove From Favorites");
            Drawable myDrawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.with(this)
                    .load(myDrawable)
                    .into(addFav);
        } else {
            addFavText.setText("Add to Favorites");
            Drawable myDrawable =
                    getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.with(this)
                    .load(myDrawable)
                    .into(addFav);
        }
        ImageView star1 = findViewById(R.id.star1);
        ImageView star2 = findViewById(R.id.star2);
        ImageView star3 = findViewById(R.id.star3);
        ImageView star4 = findViewById(R.id.star4);
        ImageView star5 = findViewById(R.id.star5);
        Drawable offStar = getResources().getDrawable(android.R.drawable.btn_star_big_off);
        Drawable onStar = getResources().getDrawable(android.R.drawable.btn_star_big_on);
        int rating = item.getRating();
        // Halved with integer division in plexMode and embyMode: 7 becomes 3, which lights three
        // stars.
        if (plexMode || embyMode) rating = rating / 2;
        // Only ratings 1 to 5 set the stars. A rating of 0, or 6 and above, changes none of them,
        // so they keep the state left by the previous item.
        if (rating >= 1 && rating < 2) {
            Glide.with(this)
                    .load(onStar)
                    .into(star1);
            Glide.with(this)
                    .load(offStar)
                    .into(star2);
            Glide.with(this)
                    .load(offStar)
                    .into(star3);
            Glide.with(this)
                    .load(offStar)
                    .into(star4);
            Glide.with(this)
                    .load(offStar)
                    .into(star5);
        } else if (rating >= 2 && rating < 3) {
            Glide.with(this)
                    .load(onStar)
                    .into(star1);
            Glide.with(this)
                    .load(onStar)
                    .into(star2);
            Glide.with(this)
                    .load(offStar)
                    .into(star3);
            Glide.with(this)
                    .load(offStar)
                    .into(star4);
            Glide.with(this)
                    .load(offStar)
                    .into(star5);
        } else if (rating >= 3 && rating < 4) {
            Glide.with(this)
                    .load(onStar)
                    .into(star1);
            Glide.with(this)
                    .load(onStar)
                    .into(star2);
            Glide.with(this)
                    .load(onStar)
                    .into(star3);
            Glide.with(this)
                    .load(offStar)
                    .into(star4);
            Glide.with(this)
                    .load(offStar)
                    .into(star5);
        } else if (rating >= 4 && rating < 5) {
            Glide.with(this)
                    .load(onStar)
                    .into(star1);
            Glide.with(this)
                    .load(onStar)
                    .into(star2);
            Glide.with(this)
                    .load(onStar)
                    .into(star3);
            Glide.with(this)
                    .load(onStar)
                    .into(star4);
            Glide.with(this)
                    .load(offStar)
                    .into(star5);
        } else if (rating >= 5 && rating < 6) {
            Glide.with(this)
                    .load(onStar)
                    .into(star1);
            Glide.with(this)
                    .load(onStar)
                    .into(star2);
            Glide.with(this)
                    .load(onStar)
                    .into(star3);
            Glide.with(this)
                    .load(onStar)
                    .into(star4);
            Glide.with(this)
                    .load(onStar)
                    .into(star5);
        }
        if (autoTrailer) {
            trailerHandler.removeCallbacksAndMessages(null);
            trailerHandler.postDelayed(() -> {
                // Runs 500 ms after the last focus change, and each new call clears the pending
                // one. Fast scrolling therefore starts only the trailer of the item that stays
                // focused. Items are compared by name, so the one already playing is not
                // restarted.
                if (!lastTrailerMovieId.equalsIgnoreCase(item.getName())) {
                    trailerTask.cancel(true);
                    trailerTask = new ResolveTrailerTask();
                    loadTrailer(item, true);
                }
            }, 500);
        }
    }

    /**
     * Only OK keys are handled here; everything else goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                // Long press on OK opens the category menu
                if (action == KeyEvent.ACTION_DOWN && event.isLongPress()) {
                    LinearLayout seasons = findViewById(R.id.seasonsLayout);
                    LinearLayout settings = findViewById(R.id.vodSettingsLayout);
                    LinearLayout downloads = findViewById(R.id.downloadManager);
                    // The menu opens only when no seasons, settings, downloads or full-grid panel
                    // is shown. The long press is consumed either way, so it does not also act as
                    // a click.
                    if (seasons.getVisibility() != View.VISIBLE && settings.getVisibility() != View.VISIBLE && downloads.getVisibility() != View.VISIBLE
                            && verticalGrid.getVisibility() != View.VISIBLE) {
                        showCategoryMenu();
                    }
                    return true;
                }
                event.isLongPress();
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Resolves the trailer's key on a background task.
     */
    @Override
    public void playTrailerLink(ContentSource trailer, boolean quickPlay) {
        // AsyncTask takes a single parameter type, so the quick-play flag travels as the string
        // "true" or "false" in params[1].
        String[] params = new String[2];
        params[0] = trailer.getKey();
        if (quickPlay) {
            params[1] = "true";
        } else {
            params[1] = "false";
        }
        // An AsyncTask can be executed only once, so the running one is cancelled and a fresh
        // instance runs the new key.
        trailerTask.cancel(true);
        trailerTask = new ResolveTrailerTask();
        trailerTask.execute(params);
    }

    /**
     * Loads the seasons of the chosen series.
     */
    @Override
    public void onSeriesSelected(SeriesItem series) {
        selectedSeries = series;
        Log.d(logTag, "vodClicked: " + series.getYoutubeTrailer());
        Toast.makeText(this, "Loading Episodes...", Toast.LENGTH_SHORT).show();

        Integer[] id = new Integer[]{selectedSeries.getId()};
        if (embyMode) {
            try {
                // If getEmbyId() is not numeric, the provider id is kept and the error is logged.
                id[0] = Integer.valueOf(selectedSeries.getEmbyId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        new LoadSeriesInfoTask().execute(id);
    }

    /**
     * Plays the link in the chosen app, saving it as the default when the box was ticked.
     */
    @Override
    public void playWithPackage(PackageInfo packageName, String link) {
        try {
            if (defaultPlayerChecked) {
                // onEpisodePlay later passes this saved package name to setPackage.
                prefs.edit().putString("default_player_vod", packageName.packageName).apply();
            }
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setDataAndType(
                    Uri.parse(link),
                    "video/*");
            intent.setPackage(packageName.packageName);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No player was found to play that video!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void setScrollStep(int step) {
        // Used as the step for the fast-forward and rewind keys in onKeyUp.
        this.scrollStep = step;
    }

    @Override
    public void setPosterImage(String url) {
        ImageView poster = findViewById(R.id.imageView);
        Uri video = Uri.parse(url);
        AppUtils.loadImage(poster, url, this.getApplicationContext());
    }

    /**
     * Plays a trailer stream full screen in PlayerActivity.
     */
    @Override
    public void playYoutubeStream(VideoFormat link) {
        // Closes whichever dialog was last kept in the field, such as the trailer picker.
        if (dialog != null) {
            try {
                this.dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("link", link.url());
        // The video format is sent together with the first audio track, when there is one, because
        // the two are separate streams.
        if (trailerAudioTracks != null && !trailerAudioTracks.isEmpty()) {
            intent.putExtra("audio_link", trailerAudioTracks.get(0).url());
        }
        intent.putExtra("catchup", true);
        intent.putExtra("name", selectedSeries.getName());
        intent.putExtra("secondName", "Trailer");
        startActivity(intent);
    }

    /**
     * Deletes a downloaded file and its entry.
     */
    @Override
    public void deleteDownload(DownloadItem downloadItem) {
        File file = new File(downloadItem.getPath());
        // If the file exists but cannot be deleted, the entry stays in the lists. A missing file
        // removes the entry anyway.
        if (file.exists()) {
            if (file.delete()) {
                downloads.remove(downloadItem);
                downloadedTitles.remove(downloadItem.getFileName());
                saveDownloadList();
                Toast.makeText(this, "File deleted successfully!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "File does not exits!", Toast.LENGTH_SHORT).show();
            downloadedTitles.remove(downloadItem.getFileName());
            downloads.remove(downloadItem);
            saveDownloadList();
        }
        // The channel is rebuilt in every case when the feature is on, even if nothing was
        // removed.
        if (downloadChannelEnabled) syncDownloadChannel();
    }

    @Override
    public void scrollToItem(int position) {
        itemsGrid.smoothScrollToPosition(position);
    }

    /**
     * Fills the sort spinner; positions 1..3 match the cases in onItemSelected.
     */
    public void setupSortSpinner() {
        sortSpinner = findViewById(R.id.seriesSpinner);
        List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Sort");
        spinnerList.add("Sort A -> Z");
        spinnerList.add("Sort Z -> A");
        spinnerList.add("Sort by Last Modified");
        ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item, spinnerList);
        categorySpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(categorySpinnerAdapter);
        sortSpinner.setOnItemSelectedListener(this);

    }

    /**
     * Fills the next-episode spinner with 80..99 and selects the saved value.
     */
    public void setupNextEpisodeSpinner() {
        try {
            nextEpisodeSpinnerActive = false;
            nextEpisodeSpinner = findViewById(R.id.nextEpisodeSpinner);
            List<Integer> spinnerList = new ArrayList<>();
            spinnerList.add(80);
            spinnerList.add(81);
            spinnerList.add(82);
            spinnerList.add(83);
            spinnerList.add(84);
            spinnerList.add(85);
            spinnerList.add(86);
            spinnerList.add(87);
            spinnerList.add(88);
            spinnerList.add(89);
            spinnerList.add(90);
            spinnerList.add(91);
            spinnerList.add(92);
            spinnerList.add(93);
            spinnerList.add(94);
            spinnerList.add(95);
            spinnerList.add(96);
            spinnerList.add(97);
            spinnerList.add(98);
            spinnerList.add(99);
            ArrayAdapter<Integer> categorySpinnerAdapter = new ArrayAdapter<Integer>(this,
                    R.layout.simple_spinner_item, spinnerList);
            categorySpinnerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nextEpisodeSpinner.setAdapter(categorySpinnerAdapter);
            nextEpisodeSpinner.setOnItemSelectedListener(this);
            int pref = prefs.getInt("next_episode_percentage", 95);
            int post = 0;
            // Counts entries up to the saved value. The default 95 stops at index 15. A saved
            // value outside 80..99 runs on to 20, the list size.
            for (int i : spinnerList) {
                if (i != pref)
                    post++;
                else break;
            }
            try {
                // Only a value found in the list is selected. An unknown saved value leaves the
                // spinner at its first entry.
                if (post < spinnerList.size()) nextEpisodeSpinner.setSelection(post);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the directory picker and the result of the internal player.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == filePickerRequest && resultCode == Activity.RESULT_OK) {
            List<Uri> files = Utils.getSelectedFilesFromResult(data);
            // Single selection is requested, but every returned entry is applied, so the last one
            // wins.
            for (Uri uri : files) {
                File file = Utils.getFileForUri(uri);
                String[] parts = file.getAbsolutePath().split("/");
                String fileName = parts[parts.length - 1];
                String path = file.getAbsolutePath();
                prefs.edit().putString("series_download_dir", path).apply();
                TextView pathText = findViewById(R.id.directoryTextView);
                downloadDir = path;
                pathText.setText(path);
            }
        } else if (requestCode == 9852 && resultCode == Activity.RESULT_OK) {
            // The indexes come back 0-based and are used directly as list positions in the seasons
            // list, unlike the 1-based seasonNumber.
            int episode = data.getIntExtra("episode", 0);
            int season = data.getIntExtra("season", 0);
            int progress = data.getIntExtra("progress", 0);
            long progressInMills = data.getLongExtra("progressInMills", 0);
            Log.d(logTag, "onActivityResult: " + season + ":" + episode);
            ((Episode) ((List) seriesInfo.getSeasons().get(season)).get(episode)).setProgress(progress);
            ((Episode) ((List) seriesInfo.getSeasons().get(season)).get(episode)).setProgressInMills(progressInMills);
            try {
                // A missing extra counts as true, so all saved progress for the series is reloaded
                // from Realm.
                boolean nextEpisode = data.getBooleanExtra("nextEpisode", true);
                if (nextEpisode) {
                    // A Realm instance belongs to the thread that opened it. realm is opened in
                    // onCreate on this thread and is reopened here if it was closed.
                    if (realm.isClosed()) openRealm();
                    RealmResults<EpisodeProgress> progresses = realm.where(EpisodeProgress.class)
                            .equalTo("seriesName", seriesInfo.getName())
                            .findAll();
                    for (EpisodeProgress p : progresses) {
                        try {
                            ((Episode) ((List) seriesInfo.getSeasons().get(p.getSeason())).get(p.getEpisode())).setProgress(p.getProgress());
                            ((Episode) ((List) seriesInfo.getSeasons().get(p.getSeason())).get(p.getEpisode())).setProgressInMills(p.getProgressInMills());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                episodesAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BACK closes the topmost panel in this order: settings (or its group hider), full grid,
     * downloads, category menu, seasons. After that it toggles the trailer or opens the category
     * menu.
     */
    @Override
    public void onBackPressed() {
        LinearLayout groupsLayout = findViewById(R.id.categoryLayout);
        LinearLayout seasonsLayout = findViewById(R.id.seasonsLayout);
        LinearLayout seasonsMainLayout = findViewById(R.id.mainGridLayout);
        LinearLayout settingsLayout = findViewById(R.id.vodSettingsLayout),
                categoryHideLayout = findViewById(R.id.groupsHideLayout),
                downloadManager = findViewById(R.id.downloadManager);
        // A second BACK press within 300 ms shows the exit dialog
        if (System.currentTimeMillis() - lastBackPressMillis <= 300L) {
            ExitHelper.showExitDialog(this, this);
            return;
        } else {
            // Every press that is not the second of a quick pair stores its time and still runs
            // the panel handling below. Presses at 1000 and 1250 ms are 250 ms apart, so the
            // second one opens the exit dialog and closes no panel.
            lastBackPressMillis = System.currentTimeMillis();
        }
        if (settingsLayout.getVisibility() == View.VISIBLE) {
            // Closing the group hider with BACK saves the same way its back button does.
            if (categoryHideLayout.getVisibility() == View.VISIBLE) {
                if (groupHideAdapter != null) {
                    hiddenGroups = groupHideAdapter.getHiddenGroups();
                }
                saveHiddenGroups();
                categoryHideLayout.setVisibility(View.GONE);
                LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
                groupManagerLayout.requestFocus();
                if (seriesAdapter != null) {
                    try {
                        seriesAdapter.setHiddenGroups(hiddenGroups);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else settingsLayout.setVisibility(View.GONE);
        } else if (verticalGrid.getVisibility() == View.VISIBLE) {
            AppUtils.animateLayout((LinearLayout) findViewById(R.id.seriesLayout));
            verticalGrid.setVisibility(View.GONE);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setVisibility(View.VISIBLE);
            itemsGrid.requestFocus();
        } else if (downloadManager.getVisibility() == View.VISIBLE) {
            PopUpAnimation slideRight = new PopUpAnimation(downloadManager, 300, 1);
            downloadManager.startAnimation(slideRight);
        } else if (groupsLayout.getVisibility() == View.VISIBLE) {
            groupsLayout.setVisibility(View.GONE);
            itemsGrid.requestFocus();
        } else if (seasonsLayout.getVisibility() == View.VISIBLE) {
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            Animation slide_out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
            seasonsLayout.startAnimation(slide_out);
            seasonsLayout.setVisibility(View.GONE);
            Animation slide_in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
            seasonsMainLayout.startAnimation(slide_in);
            seasonsMainLayout.setVisibility(View.VISIBLE);
            LinearLayout infoLayout = findViewById(R.id.infoLayout);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) infoLayout.getLayoutParams();
            // Restores the height that showSeriesInfo set to 400.
            param.height = 460;
            infoLayout.setLayoutParams(param);
            try {
                itemsGrid.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (playerView != null && playerView.getVisibility() == View.VISIBLE) {
                // Toggle the background trailer between full screen and muted background
                LinearLayout seriesLayout = findViewById(R.id.seriesLayout);
                if (seriesLayout.getVisibility() == View.VISIBLE) {
                    AppUtils.animateLayoutWithDuration((ViewGroup) findViewById(
                            R.id.relativeLayout
                    ), 1000);
                    seriesLayout.setVisibility(View.GONE);
                    player.setVolume(100f);
                } else {
                    Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                    seriesLayout.startAnimation(fadeIn);
                    seriesLayout.setVisibility(View.VISIBLE);
                    player.setVolume(0f);
                    itemsGrid.requestFocus();
                }
            } else if (seasonsMainLayout.getVisibility() == View.VISIBLE && groupsLayout.getVisibility() != View.VISIBLE && seasonsLayout.getVisibility() != View.VISIBLE) {
                // With nothing else open, BACK on the main grid opens the category menu.
                showCategoryMenu();
            }
        }
    }

    /**
     * Reads the source from the intent, starts loading for its mode, wires the buttons and
     * restores saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be read before setContentView, because scale_mode picks the layout.
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        scaleMode = prefs.getBoolean("scale_mode", false);
        if (scaleMode) setContentView(R.layout.activity_series_apple_scaled);
        else setContentView(R.layout.activity_series_apple);
        // Opened before any task starts, so the progress reload in onActivityResult has an
        // instance.
        openRealm();
        Intent intent = getIntent();
        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");
        plexMode = intent.getBooleanExtra("plex", false);
        embyMode = intent.getBooleanExtra("emby", false);
        if (plexMode) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        } else if (embyMode) {
            embyIp = intent.getStringExtra("ip");
            embyToken = intent.getStringExtra("token");
            embyConnectId = intent.getStringExtra("connectID");
            Log.d(logTag, "onCreate: " + embyIp);
        }
        Log.d(logTag, "onCreate: " + nickname);
        vodPrefs = getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE);
        vodPrefs.getString("app_name", "");
        vodPrefs.getString("package_name", "");
        prefs.getBoolean("androidtv_vod", false);

        // Loading starts here. The plex and default paths use AsyncTasks, whose onPostExecute runs
        // on the main thread only after onCreate returns; by then itemsGrid, favoriteIds and
        // hiddenGroups below are set.
        if (plexMode) {
            new LoadPlexSeriesTask().execute();
        } else if (embyMode) {
            Retrofit.Builder builder = new Retrofit.Builder();
            // embyIp is the base URL for all requests made in embyMode.
            builder.baseUrl(embyIp);
            builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
            builder.callbackExecutor(new Handler(android.os.Looper.getMainLooper())::post);
            retrofit = builder.build();
            apiService = retrofit.create(SubtitleSearchApi.class);
            loadEmbyLibrary();
        } else {
            new LoadSeriesTask().execute();
        }
        Button liveTvButton = findViewById(R.id.liveTvButton),
                vodButton = findViewById(R.id.vodButton),
                downloadsButton = findViewById(R.id.downloadsButton),
                sourcesButton = findViewById(R.id.sourcesButton),
                settingsButton = findViewById(R.id.settingsButton);
        searchText = findViewById(R.id.searchTextView);
        ImageButton searchButton = findViewById(R.id.searchButton),
                favoritesButton = findViewById(R.id.favButton);

        sourcesButton.setOnClickListener(v -> {
            int[] location = new int[2];

            // Get the x, y location and store it in the location[] array
            // location[0] = x, location[1] = y.
            v.getLocationOnScreen(location);

            //Initialize the Point with x, and y positions
            Point point = new Point();
            point.x = location[0];
            point.y = location[1];
            if (vodSources.isEmpty()) {
                Toast.makeText(this, "No additional sources were found!", Toast.LENGTH_SHORT).show();
            } else showSourcesPopup(SeriesActivityApple.this, point);
        });

        liveTvButton.setOnClickListener(view -> {
            // Returns RESULT_OK to the calling activity before closing.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        });

        vodButton.setOnClickListener(view -> {
            Intent intent1 = AppUtils.getVodIntent(
                    true,
                    prefs.getString("default_vod_theme_new", "Apple"),
                    this
            );
            intent1.putExtra("vod_link", vodLink);
            intent1.putExtra("username", username);
            intent1.putExtra("password", password);
            intent1.putExtra("nickname", nickname);
            if (plexMode) {
                intent1.putExtra("plex", true);
                intent1.putExtra("ip", plexIp);
                intent1.putExtra("port", plexPort);
                intent1.putExtra("token", plexToken);
                intent1.putExtra("scheme", plexScheme);
            }
            startActivity(intent1);
            finish();
        });
        settingsButton.setOnClickListener(v -> showVodSettings());
        downloadsButton.setOnClickListener(v -> showDownloadsPanel());

        favoritesButton.setOnClickListener(v1 -> {
            // The button text holds the state. showSeriesDetails sets "Add to Favorites" or
            // "Remove From Favorites", and this test looks for "Add" in it.
            TextView textView = findViewById(R.id.favTextButton);
            //Add to favorites
            if (textView.getText().toString().contains("Add")) {
                favoriteIds.add(currentSeries.getName());
                try {
                    JSONObject json = new JSONObject();
                    JSONArray jsArray = new JSONArray(favoriteIds);
                    json.put("fav", jsArray);
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", json);
                } catch (Exception e) {

                }
                textView.setText("Remove From Favorites");
                Drawable myDrawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.with(this)
                        .load(myDrawable)
                        .into(favoritesButton);
                // As in the seasons panel: row 0 is replaced when it is Favorites, else a new
                // Favorites row goes in front of ALL.
                if (seriesGroups.get(0).get(0).getCategoryName().equals("Favorites")) {
                    seriesGroups.set(0, buildFavoritesGroup());
                } else seriesGroups.add(0, buildFavoritesGroup());
                ((CategoryRowAdapter) itemsGrid.getAdapter()).refreshFavorites();
            } else {
                favoriteIds.remove(currentSeries.getName());
                try {
                    JSONObject json = new JSONObject();
                    JSONArray jsArray = new JSONArray(favoriteIds);
                    json.put("fav", jsArray);
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", json);
                } catch (Exception e) {

                }

                textView.setText("Add to Favorites");
                Drawable myDrawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.with(this)
                        .load(myDrawable)
                        .into(favoritesButton);
                // With the last favourite gone the Favorites row is dropped, so ALL is row 0 again.
                buildFavoritesGroup();
                if (!favoritesList.isEmpty()) seriesGroups.set(0, favoritesList);
                else seriesGroups.remove(0);
                ((CategoryRowAdapter) itemsGrid.getAdapter()).refreshFavorites();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText.setVisibility(View.VISIBLE);
                searchText.requestFocus();
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text rebuilds the full grid.
                if (s.toString().isEmpty())
                    refreshSeriesGrid();
                else {
                    try {
                        List<List<SeriesItem>> searchList = new ArrayList<>();
                        List<SeriesItem> results = new ArrayList<>();
                        if (allSeries != null) {
                            for (SeriesItem t3 : allSeries) {
                                if (t3.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                    // A match is a case-insensitive substring of the name. Items
                                    // in hidden groups are left out.
                                    if (!hiddenGroups.contains(t3.getCategoryName())) {
                                        SeriesItem cloned = new SeriesItem(t3);
                                        results.add(cloned);
                                    }
                                }
                            }
                        }

                        try {
                            // Only the first item is relabelled, since the row title is taken from
                            // item 0. With no match this throws, and an empty row is shown.
                            results.get(0).setCategoryName("Search Result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        searchList.add(results);
                        ((CategoryRowAdapter) itemsGrid.getAdapter()).showSearchResults(searchList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) searchText.setVisibility(View.GONE);
            }
        });
        setupSortSpinner();
        // Also finds itemsGrid and verticalGrid, so it must run before anything uses them.
        loadPreferences();
        try {
            // Same name that saveHiddenGroups writes; the two must stay in step.
            if (new File(getFilesDir() + "/" + nickname + "series_hidden_groups.json").exists()) {
                JSONArray a = AppUtils.readJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json").optJSONArray("hidden_groups");
                for (int i = 0; i < a.length(); i++) {
                    hiddenGroups.add(a.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadsGrid = findViewById(R.id.downloderVerticalGridView);
        // Setup downloader
        FetchConfiguration.Builder config = new FetchConfiguration.Builder(this);
        config.setDownloadConcurrentLimit(3);
        config.enableLogging(false);
        FetchConfiguration fetchConfiguration = config.build();

        downloader = Fetch.Impl.getInstance(fetchConfiguration);
        // Empty means no directory has been chosen, and downloads are refused until one is set.
        downloadDir = prefs.getString("series_download_dir", "");
        loadDownloadedEpisodes();
    }

    /**
     * Handles both spinners: the next-episode percentage or the sort order.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(logTag, "onItemSelected: ");
        // Both spinners report to this one listener. The flag, which is set while
        // nextEpisodeSpinner has focus, decides which spinner is meant; only the sort spinner
        // sorts.
        if (nextEpisodeSpinnerActive) {
            Log.d(logTag, "onItemSelected: allowNextEpisodeSpinner");
            Object selected = parent.getItemAtPosition(position);
            prefs.edit().putInt("next_episode_percentage", (Integer) selected).apply();
        } else if (parent == sortSpinner) {
            Log.d(logTag, "onItemSelected: ELSE");
            parent.getItemAtPosition(position).toString();
            RecyclerView.Adapter adapter = null;
            if (itemsGrid != null) {
                adapter = (CategoryRowAdapter) itemsGrid.getAdapter();
            }
            try {
                // The first selection comes from restoring the saved sort, so it is not saved again
                if (!skipFirstSort) prefs.edit().putInt("sort_series", position).apply();
                else skipFirstSort = false;
                switch (position) {
                    // Sort A -> Z
                    case 1:
                        // Each row is sorted with the comparator of its own first item. An empty
                        // row throws, is logged and stays as it is, and the loop goes on with the
                        // next row.
                        for (int i = 0; i < seriesGroups.size(); i++) {
                            try {
                                Collections.sort(
                                        seriesGroups.get(i),
                                        seriesGroups.get(i).get(0).getComparator(0)
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // With hidden groups, the grid is rebuilt through refreshSeriesGrid so the
                        // hidden groups are applied again; without them, the current adapter is
                        // kept.
                        if (hiddenGroups.isEmpty()) {
                            adapter.notifyDataSetChanged();
                        } else refreshSeriesGrid();

                        break;
                    // Sort Z -> A
                    case 2:
                        for (int i = 0; i < seriesGroups.size(); i++) {
                            try {
                                Collections.sort(
                                        seriesGroups.get(i),
                                        seriesGroups.get(i).get(0).getComparator(1)
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (hiddenGroups.isEmpty()) {
                            adapter.notifyDataSetChanged();
                        } else refreshSeriesGrid();

                        break;
                    // Sort by last modified
                    case 3:
                        for (int i = 0; i < seriesGroups.size(); i++) {
                            try {
                                Collections.sort(
                                        seriesGroups.get(i),
                                        seriesGroups.get(i).get(0).getComparator(3)
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (hiddenGroups.isEmpty()) {
                            adapter.notifyDataSetChanged();
                        } else refreshSeriesGrid();

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Long presses on OK keys are consumed; the menu itself is opened from dispatchKeyEvent.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_ENTER:
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Shortcut keys come first, then the panel, menu, OK and fast-forward or rewind keys.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Shortcut keys are checked before every built-in key, so a shortcut bound to
            // DPAD_RIGHT or MENU replaces that key's normal action. Unset codes are -1, which no
            // key event carries.
            if (keyCode == firstKeyCode) {
                handleShortcut(firstFunction);
                event.startTracking();
                return true;
            } else if (keyCode == secondKeyCode) {
                handleShortcut(secondFunction);
                event.startTracking();
                return true;
            } else if (keyCode == thirdKeyCode) {
                handleShortcut(thirdFunction);
                event.startTracking();
                return true;
            } else if (keyCode == fourthKeyCode) {
                handleShortcut(fourthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == fifthKeyCode) {
                handleShortcut(fifthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == sixthKeyCode) {
                handleShortcut(sixthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == seventhKeyCode) {
                handleShortcut(seventhFunction);
                event.startTracking();
                return true;
            } else if (keyCode == eighthKeyCode) {
                handleShortcut(eighthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == ninthKeyCode) {
                handleShortcut(ninthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == tenthKeyCode) {
                handleShortcut(tenthFunction);
                event.startTracking();
                return true;
            }
            // Always consumed; it only closes the category panel when that panel is shown.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                LinearLayout groupsLayout = findViewById(R.id.categoryLayout);
                if (groupsLayout.getVisibility() == View.VISIBLE) {
                    groupsLayout.setVisibility(View.GONE);
                    itemsGrid.requestFocus();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                showSettingsDialog();
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                event.startTracking();
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_FORWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD)) {
                ((CategoryRowAdapter) itemsGrid.getAdapter()).scrollRows(scrollStep, true);
            } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) || (keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) || (keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD)) {
                ((CategoryRowAdapter) itemsGrid.getAdapter()).scrollRows(scrollStep, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, since the player may have changed the file.
        loadWatchedList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Realm that openRealm opened closes with the activity.
        if (realm != null && !realm.isClosed()) realm.close();
    }

    /**
     * Plays a downloaded file in PlayerActivity, passing secondTitle as its second name.
     */
    @Override
    public void playLocalFile(DownloadItem file, String secondTitle) {
        try {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("filePath", file.getPath());
            intent.putExtra("file", true);
            intent.putExtra("name", file.getChannelName());
            intent.putExtra("secondName", secondTitle);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows one row's items in whichever grid is visible.
     */
    @Override
    public void onCategorySelected(List<SeriesItem> items, int position) {
        try {
            itemsGrid = findViewById(R.id.itemsGrid);
            TextView categoryName = findViewById(R.id.categoryName);
            SeriesGridAdapter adapter;
            // Row 0, when it is Favorites (not ALL), is rebuilt from allSeries by name, so these
            // items keep their own category names.
            if (position == 0 && items.get(0).getCategoryName().equals("Favorites")) {
                List<SeriesItem> favorites = new ArrayList<>();
                for (SeriesItem series : allSeries) {
                    if (favoriteIds.contains(series.getName())) {
                        favorites.add(series);
                    }
                }
                adapter = new SeriesGridAdapter(favorites, this, this);
                categoryName.setText("Favorites");
            } else {
                categoryName.setText(items.get(0).getCategoryName());
                adapter = new SeriesGridAdapter(items, this, this);
            }
            // When the row grid is hidden, the full grid shows the items in 6 columns.
            if (itemsGrid.getVisibility() != View.VISIBLE) {
                verticalGrid.setAdapter(adapter);
                verticalGrid.setNumColumns(6);
            } else {
                itemsGrid.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Default provider path: loads the categories and the series list, then groups the series by
     * category.
     */
    public class LoadSeriesTask extends AsyncTask<String, Integer, Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            try {

                //Get categories
                String params2 = "username=" + username + "&password=" + password + "&action=get_series_categories";
                ApiClient apiClient = new ApiClient(vodLink, params2, getApplicationContext());
                categories = apiClient.getSeriesCategories();
                Log.d(logTag, "doInBackground: " + vodLink);
                Log.d(logTag, "doInBackground: action=get_series_categories");
                //Get series
                String params3 = "username=" + username + "&password=" + password + "&action=get_series";
                ApiClient apiClient2 = new ApiClient(vodLink, params3, getApplicationContext());
                allSeries = apiClient2.getSeriesList();
                Log.d(logTag, "mSeriesList: " + allSeries.size());

                return true;
            } catch (Exception e) {
                e.printStackTrace();
                List<Category> categories = new ArrayList<>();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An empty list shows a dialog that finishes the activity when dismissed; the code
            // below still runs.
            if (allSeries.isEmpty()) {
                showMessageDialog(
                        "Error",
                        "Seems like your provider does not offer any Series service!",
                        true
                );
            }
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);
            if (categories.isEmpty()) {
                if (!allSeries.isEmpty()) seriesGroups.add(allSeries);
            } else {
                if (!allSeries.isEmpty()) {

                    for (int i = 0; i < categories.size(); i++) {
                        String id = categories.get(i).getId();
                        String name = categories.get(i).getName();
                        List<SeriesItem> series = new ArrayList<>();
                        for (int j = 0; j < allSeries.size(); j++) {
                            // Items are placed by category id. An item whose id matches no
                            // category joins no category row, so it is missing from ALL too,
                            // though search still finds it in allSeries.
                            if (allSeries.get(j).getCategoryId().equals(id)) {
                                allSeries.get(j).setCategoryName(name);
                                // originalCategory keeps the provider's name even where
                                // categoryName is changed on a copy.
                                allSeries.get(j).setOriginalCategory(name);
                                series.add(allSeries.get(j));
                            }
                        }
                        if (!series.isEmpty()) seriesGroups.add(series);
                    }
                }
            }
            // With or without categories, ALL and the favourites rows are built and shown.
            try {
                List<SeriesItem> everything = new ArrayList<>();
                for (List<SeriesItem> seriesList : seriesGroups) {
                    for (SeriesItem series : seriesList) {
                        // Copies, so relabelling them "ALL" leaves the category name of the
                        // items in their own rows unchanged.
                        SeriesItem cloned = new SeriesItem(series);
                        cloned.setCategoryName("ALL");
                        everything.add(cloned);
                    }

                }

                // Insert order builds the row layout [Favorites if any, ALL, categories...].
                // Other code relies on it: refreshSeriesGrid reads group 1, showGroupHider
                // skips the first one or two groups, and the favourite toggles replace or
                // remove group 0.
                seriesGroups.add(0, everything);
                buildFavoritesGroup();

                if (!favoritesList.isEmpty()) {
                    seriesGroups.add(0, favoritesList);
                }
                refreshSeriesGrid();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the seasons and episodes of selectedSeries for the current mode and applies saved
     * progress from Realm.
     */
    public class LoadSeriesInfoTask extends AsyncTask<Integer, Integer, SeriesInfo> {
        @Override
        protected SeriesInfo doInBackground(Integer... params) {
            try {
                // params[0] is the series id, or in embyMode the numeric getEmbyId() value set by
                // onSeriesSelected.
                String params4 = "username=" + username + "&password=" + password + "&action=get_series_info" + "&series_id=" + params[0];
                String baseUrl = plexScheme + "://" + plexIp + ":" + plexPort;
                // Used only in plexMode, where the series' plexKey is appended to the server
                // address.
                String endPoint = plexScheme + "://" + plexIp + ":" + plexPort + selectedSeries.getPlexKey();
                seriesInfoQuery = params4;
                providerBaseUrl = baseUrl;
                plexSeriesUrl = endPoint;
                ApiClient apiClient3 = new ApiClient(vodLink, params4, getApplicationContext());
                SeriesInfo seriesInfo;
                if (plexMode) {
                    List<Episode> episodes = ApiClient.getPlexEpisodes(
                            endPoint + "?X-Plex-Token=" + plexToken,
                            baseUrl,
                            plexToken
                    );
                    Log.d(logTag, "doInBackground: " + episodes.size());
                    seriesInfo = new SeriesInfo();
                    seriesInfo.setCover(selectedSeries.getBackdropPath());
                    seriesInfo.setBackdrop(selectedSeries.getBackdropPath());
                    seriesInfo.setName(selectedSeries.getName());
                    seriesInfo.setSeasons(episodes);
                } else if (embyMode) {
                    Call<ResponseBody> call = apiService.getItems(
                            embyUserId,
                            "" + params[0],
                            embyAccessToken
                    );

                    JSONObject obj = new JSONObject(call.execute().body().string());
                    seriesInfo = ApiClient.parseEmbySeriesInfo(
                            obj,
                            embyIp,
                            apiService,
                            embyAccessToken,
                            embyUserId
                    );
                    seriesInfo.setCover(selectedSeries.getBackdropPath());
                    seriesInfo.setBackdrop(selectedSeries.getBackdropPath());
                    seriesInfo.setName(selectedSeries.getName());
                } else {
                    seriesInfo = apiClient3.getSeriesInfo();
                }
                // Restore saved watch progress for this series
                Realm threadRealm = Realm.getInstance(realmConfig);
                // A separate instance for this background thread, because a Realm opened on the
                // main thread cannot be used here.
                RealmResults<EpisodeProgress> progresses = threadRealm.where(EpisodeProgress.class)
                        .equalTo("seriesName", seriesInfo.getName())
                        .findAll();
                for (EpisodeProgress p : progresses) {
                    Log.d(logTag, "doInBackground: " + p.getEpisodeName() + " " + p.getEpisode() + ":" + p.getSeason());
                    // Saved entries whose season or episode no longer exists throw here and are
                    // skipped one by one.
                    try {
                        ((Episode) ((List) seriesInfo.getSeasons().get(p.getSeason())).get(p.getEpisode())).setProgress(p.getProgress());
                        ((Episode) ((List) seriesInfo.getSeasons().get(p.getSeason())).get(p.getEpisode())).setProgressInMills(p.getProgressInMills());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                threadRealm.close();
                return seriesInfo;
            } catch (Exception e) {
                e.printStackTrace();
                List<Category> categories = new ArrayList<>();
                // On any failure, an empty SeriesInfo is returned so onPostExecute still runs.
                return new SeriesInfo();
            }
        }

        @Override
        protected void onPostExecute(SeriesInfo result) {
            seriesInfo = result;
            String link = vodLink;
            // Same prefix rule as elsewhere: vodLink must contain "player".
            result.setStreamUrl(link.substring(0, link.indexOf("player")) + "series" + "/" + username + "/" + password + "/"
                    + result.getSeriesId() + "." + selectedSeries.getContainerExtension());
            showSeriesInfo();
        }
    }

    /**
     * Resolves a YouTube key to streams. params[0] is the key and params[1] the quick-play flag.
     */
    public class ResolveTrailerTask extends AsyncTask<String, Integer, List<VideoFormat>> {
        boolean playTrailer2 = false;

        @Override
        protected List<VideoFormat> doInBackground(String... strings) {
            try {
                // With quick play, onPostExecute shows the trailer in the inline player. Otherwise
                // it offers the qualities or plays the first stream in PlayerActivity.
                if (strings[1].equalsIgnoreCase("true")) playTrailer2 = true;
                else playTrailer2 = false;
                YoutubeDownloader youtubeDownloader = new YoutubeDownloader();
                youtubeDownloader.setParserRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
                );
                youtubeDownloader.setParserRetryOnFailure(1);

                String videoId = strings[0];
                Log.d(logTag, "doInBackground: " + videoId);
                YoutubeVideo video = null;
                try {
                    // If fetching fails, video stays null, the next call throws, and the catch
                    // returns an empty list. onPostExecute reports that as failed.
                    video = youtubeDownloader.getVideo(videoId);
                } catch (YoutubeException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Keep the best stream of each quality, highest first
                List<VideoFormat> format = new ArrayList<>();
                // Filled from the highest quality down, keeping only the first stream of each
                // quality, so format.get(0) is the best one found.
                List<VideoFormat> hd2880 = video.findVideoWithQuality(
                        VideoQuality.hd2880p);
                if (!hd2880.isEmpty()) format.add(hd2880.get(0));
                List<VideoFormat> hd2160 = video.findVideoWithQuality(
                        VideoQuality.hd2160);
                if (!hd2160.isEmpty()) format.add(hd2160.get(0));
                List<VideoFormat> hd1440 = video.findVideoWithQuality(
                        VideoQuality.hd1440);
                if (!hd1440.isEmpty()) format.add(hd1440.get(0));
                List<VideoFormat> hd1080 = video.findVideoWithQuality(
                        VideoQuality.hd1080);
                if (!hd1080.isEmpty()) format.add(hd1080.get(0));
                List<VideoFormat> hd720 = video.findVideoWithQuality(
                        VideoQuality.hd720);
                if (!hd720.isEmpty()) format.add(hd720.get(0));
                // Stored in the field rather than returned. playStream and playYoutubeStream read
                // the first audio track from here.
                trailerAudioTracks = video.audioFormats();

                return format;
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<VideoFormat> format) {
            // Three outcomes: quick play in the inline player, the quality list in the open
            // trailer dialog, or direct play of the best stream. Anything else shows the failure
            // toast.
            if (playTrailer2) {
                if (!format.isEmpty() && !trailerAudioTracks.isEmpty()) {
                    playStream(format.get(0).url());
                }

            } else if (trailersVideosGrid != null && !format.isEmpty() && !playTrailerFirst) {
                TrailerQualityAdapter adapter = new TrailerQualityAdapter(format, SeriesActivityApple.this, SeriesActivityApple.this);
                trailersVideosGrid.setAdapter(adapter);
                trailersVideosGrid.requestFocus();
                trailersVideosGrid.setSelectedPosition(0);
            } else if (playTrailerFirst && !format.isEmpty()) {
                playYoutubeStream(format.get(0));
            } else
                Toast.makeText(SeriesActivityApple.this, "Failed to fetch links", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * embyMode path: expands the libraries into sub-folders, then loads the series of each
     * category.
     */
    public class LoadTvShowsTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                List<Category> categories = new ArrayList<>();
                // New folders go into a local list and are added after the loop, since adding to
                // the list being iterated would throw ConcurrentModificationException.
                for (Category category : SeriesActivityApple.this.categories) {
                    Call<ResponseBody> call = apiService.getSubFolders(
                            embyUserId,
                            category.getId(),
                            embyAccessToken
                    );


                    // These calls run synchronously, which works here because doInBackground runs
                    // off the main thread.
                    JSONObject object = new JSONObject(call.execute().body().string());
                    List<Category> categories2 = ApiClient.parseEmbyCategories(
                            object,
                            true,
                            "tvshows"
                    );
                    if (!categories2.isEmpty()) categories.addAll(categories2);
                }
                SeriesActivityApple.this.categories.addAll(categories);
                for (Category category : SeriesActivityApple.this.categories) {
                    try {
                        String categoryName = category.getName();
                        String categoryId = category.getId();
                        List<SeriesItem> seriesItem = new ArrayList<>();
                        Call<ResponseBody> call = apiService.getItems(
                                embyUserId,
                                categoryId,
                                embyAccessToken
                        );
                        JSONObject obj = new JSONObject(call.execute().body().string());
                        seriesItem = ApiClient.parseEmbySeries(
                                obj,
                                false,
                                embyIp,
                                categoryName
                        );
                        // A category whose request fails or returns nothing gets no row.
                        if (!seriesItem.isEmpty()) seriesGroups.add(seriesItem);
                    } catch (Exception e) {
                    }
                }
                // Drop groups whose items carry no details
                List<List<SeriesItem>> emptyGroups = new ArrayList<>();
                for (int i = 0; i < seriesGroups.size(); i++) {
                    try {
                        SeriesItem temp = seriesGroups.get(i).get(0);
                        // A row is dropped when its first item has no plot, no cast and no genre.
                        if (temp.getPlot().isEmpty() && temp.getCast().isEmpty() && temp.getGenre().isEmpty()) {
                            emptyGroups.add(seriesGroups.get(i));
                        }
                    } catch (Exception e) {
                    }
                }
                try {
                    seriesGroups.removeAll(emptyGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // allSeries is built from the remaining rows, so search and favorites see only
                // these items.
                for (List<SeriesItem> series : seriesGroups) {
                    allSeries.addAll(series);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                List<Category> categories = new ArrayList<>();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (allSeries.isEmpty()) {
                showMessageDialog(
                        "Error",
                        "Seems like your provider does not offer any Series service!",
                        true
                );
            }
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);
            try {
                List<SeriesItem> everything = new ArrayList<>();
                for (List<SeriesItem> seriesList : seriesGroups) {
                    for (SeriesItem series : seriesList) {
                        SeriesItem cloned = new SeriesItem(series);
                        cloned.setCategoryName("ALL");
                        everything.add(cloned);
                    }

                }

                // Same row layout as LoadSeriesTask: ALL goes to index 0, then a non-empty
                // Favorites row is put in front of it.
                seriesGroups.add(0, everything);
                buildFavoritesGroup();

                if (!favoritesList.isEmpty()) {
                    seriesGroups.add(0, favoritesList);
                }
                refreshSeriesGrid();
            } catch (Exception e) {

            }
        }
    }

    /**
     * plexMode path: one row per show section.
     */
    public class LoadPlexSeriesTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                String baseUrl = plexScheme + "://" + plexIp + ":" + plexPort;
                String endPoint = plexScheme + "://" + plexIp + ":" + plexPort + "/library/sections";
                ApiClient apiClient = new ApiClient(vodLink, "", getApplicationContext());
                // Only sections of type "show" become categories.
                categories = ApiClient.getPlexSections(
                        endPoint + "?X-Plex-Token=" + plexToken,
                        "show",
                        false
                );
                for (Category category :
                        categories) {
                    List<SeriesItem> seriesItem = new ArrayList<>();
                    // Each section is fetched from <endpoint>/<sectionId>/all, with the token as a
                    // query parameter.
                    seriesItem = ApiClient.getPlexSeries(
                            endPoint + "/" + category.getId() + "/all?X-Plex-Token=" + plexToken,
                            baseUrl,
                            plexToken,
                            category.getName()
                    );
                    if (!seriesItem.isEmpty()) seriesGroups.add(seriesItem);
                }
                for (List<SeriesItem> series : seriesGroups) {
                    allSeries.addAll(series);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                List<Category> categories = new ArrayList<>();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (allSeries.isEmpty()) {
                showMessageDialog(
                        "Error",
                        "Seems like your provider does not offer any Series service!",
                        true
                );
            }
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);
            try {
                List<SeriesItem> everything = new ArrayList<>();
                for (List<SeriesItem> seriesList : seriesGroups) {
                    for (SeriesItem series : seriesList) {
                        SeriesItem cloned = new SeriesItem(series);
                        cloned.setCategoryName("ALL");
                        everything.add(cloned);
                    }

                }

                // Same row layout as the other loaders: ALL at index 0, then Favorites in front of
                // it when non-empty.
                seriesGroups.add(0, everything);
                buildFavoritesGroup();

                if (!favoritesList.isEmpty()) {
                    seriesGroups.add(0, favoritesList);
                }
                refreshSeriesGrid();
            } catch (Exception e) {

            }
        }
    }


}

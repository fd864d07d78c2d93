/*
 * Browses a series catalogue with a TV remote. onCreate reads the server link, credentials,
 * nickname and optional plex settings from the intent, restores favorites, hidden groups and
 * channel records from JSON files named after the nickname, and starts a load task. The task's
 * main-thread step fills seriesGroups, and setupCategories puts the favorites slot and ALL in
 * front before wiring the category and series grids. Picking a series runs SeriesInfoTask, which
 * stores seriesInfo and opens the season and episode panels. Playing an episode builds a stream
 * link for the saved default player or the chooser dialogs, which share playerDialog and
 * defaultPlayerChecked with playWithPackage.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;
import com.github.kiulian.downloader.model.formats.VideoFormat;
import com.im.ghost.R;
import com.infahash.InfaApplication;
import com.belrivio.implayer.adapters.CategoryAdapter;
import com.belrivio.implayer.adapters.EpisodesAdapter;
import com.belrivio.implayer.adapters.ExternalPlayersAdapter;
import com.belrivio.implayer.adapters.GroupManagerAdapter;
import com.belrivio.implayer.adapters.SeasonsAdapter;
import com.belrivio.implayer.adapters.SeriesGridAdapter;
import com.belrivio.implayer.models.LeanbackChannel;
import com.belrivio.implayer.models.LeanbackProgram;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.models.ContentSource;
import com.belrivio.implayer.models.Episode;
import com.belrivio.implayer.models.SeriesInfo;
import com.belrivio.implayer.models.SeriesItem;
import com.belrivio.implayer.model.SlideAnimation;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.ChannelUriBuilder;
import com.belrivio.implayer.utils.ExitHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own sort spinner listener and as the SeriesEventListener passed to every adapter it
 * creates. The category, series, season, episode and player adapters all receive this activity as
 * their listener.
 */
public class Listing
        extends Activity
        implements
        AdapterView.OnItemSelectedListener,
        SeriesEventListener {


    /**
     * The series shown in the main detail panel. Only showSeriesDetails(SeriesItem) assigns it,
     * and the main favorite button adds or removes this item's name, so it must be set before that
     * button is pressed.
     */
    private SeriesItem mainItem;

    private VerticalGridView verticalItemsGrid;
    private GroupManagerAdapter groupAdapter;
    private CategoryAdapter categoryAdapter;

    /**
     * Server link from the intent. Every stream and program link takes as its base the text before
     * the first "player": for a vodLink of "abc/player_x" the base is "abc/". Without that word
     * indexOf returns -1 and substring throws.
     */
    String vodLink;
    String username;
    String password;
    private VerticalGridView categoryGrid;
    private List<Category> categories = new ArrayList<>();
    private List<SeriesItem> allSeries = new ArrayList<>();
    /**
     * Series lists, one per group. The load tasks add only non-empty category lists, and
     * setupCategories then inserts an ALL list and an empty favorites slot at the front. After
     * that, index 0 is favorites, 1 is ALL and 2 onward are categories, and code elsewhere relies
     * on those fixed indexes.
     */
    private List<List<SeriesItem>> seriesGroups = new ArrayList<>();
    private HorizontalGridView itemsGrid;
    private VerticalGridView seasonsGrid;
    private VerticalGridView episodesGrid;
    private String nickname;
    private String logTag = "dana";
    /**
     * The last series picked, set by onSeriesSelected. SeriesInfoTask reads its plex key, cover,
     * name and container extension, and the players take its name, so it must be assigned before
     * any of those run.
     */
    private SeriesItem clickedItem;
    /**
     * Details of the opened series, set by SeriesInfoTask.onPostExecute. showSeasons does nothing
     * while it is null, and showEpisodeList puts its name in the header.
     */
    private SeriesInfo seriesInfo;
    /**
     * Favorite series names, loaded in onCreate and rewritten to the nickname's favorites file on
     * every change. Matching everywhere is by name, so two series with the same name share one
     * favorite state.
     */
    private List<String> favoriteTitles = new ArrayList<>();

    private Spinner sortSpinner;
    // Custom buttons functionality
    private int firstKeyCode = -1;
    private int secondKeyCode = -1;
    private int thirdKeyCode = -1;
    private int fourthKeyCode = -1;
    private int fifthKeyCode = -1;
    private int sixthKeyCode =-1;
    private int seventhKeyCode =-1;
    private int eighthKeyCode =-1;
    private int ninthKeyCode = -1;
    private int tenthKeyCode = -1;
    /**
     * Function names read from preferences in onCreate, paired by slot with the key codes above.
     * runNavigationAction acts only on "OPEN_LIVE_TV" and "OPEN_VOD"; "none" and any other name
     * does nothing when its key is released.
     */
    private String firstFunction = "";
    private String secondFunction = "";
    private String thirdFunction = "";
    private String fourthFunction = "";
    private String fifthFunction;
    private String sixthFunction = "";
    private String seventhFunction = "";
    private String eighthFunction = "";
    private String ninthFunction = "";
    private String tenthFunction = "";
    private boolean scaleMode = false;
    /**
     * Mirrors the make-default checkbox in showPlayerChooser. The built-in row and playWithPackage
     * read it to decide whether the picked player is stored under "default_player_vod".
     */
    private boolean defaultPlayerChecked = false;
    private Dialog playerDialog;
    private SharedPreferences preferences;
    /**
     * True while the six-column grid replaces the one-row grid, and saved as "vertical_on". The
     * sort and search code use it to pick which grid's adapter to update.
     */
    private boolean verticalMode = false;
    /** The search box's watcher for the selected group; a new selection replaces it. */
    private TextWatcher searchWatcher;
    /**
     * Home-screen channel records restored from the nickname's channels file in onCreate.
     * SyncChannelsTask replaces the favorites channel's program list and then writes all records
     * back in the same format.
     */
    private List<LeanbackChannel> favChannels = new ArrayList<>();
    /**
     * These three flags are set in onCreate from the restored records and from vodPrefs, and
     * showVodSettings only displays them. updateFavChannels also decides whether onStop starts
     * SyncChannelsTask.
     */
    private boolean favChannelExists = false;
    private boolean seriesChannelExists = false;
    private boolean updateFavChannels = false;
    private SharedPreferences vodPrefs;
    private List<String> groupNames = new ArrayList<>();
    /**
     * Names of groups hidden from the category list. They are stored in the nickname's hidden
     * groups file and passed to CategoryAdapter.updateHiddenGroups whenever they change.
     */
    private List<String> hiddenGroups = new ArrayList<>();
    /**
     * Set from the "plex" intent extra. It selects PlexLoadTask instead of XtreamLoadTask and
     * makes episodes play from their direct source; the four fields below are read only in this
     * mode.
     */
    private boolean plexMode = false;
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";
    private List<String> watchedTitles = new ArrayList<>();

    public Listing() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                showMessage("ERROR", "This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.", false);
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(Listing.this, "Seems like ur device is not supporting this feature!", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Builds a home-screen preview program of the TV series type for one series in channel
     * channelId. It runs inside updateFavoriteChannels on the SyncChannelsTask thread. The poster
     * is the series backdrop at a 2:3 aspect ratio, and the series name serves as both the title
     * and the internal provider id.
     */
    private PreviewProgram buildProgramRequest(SeriesItem seriesItem, long channelId) {
        String serverBase = vodLink.substring(0, vodLink.indexOf("player"));
        // Example: base "abc/", user "u", password "p", id 42 and extension "mkv" give
        // "abc/movie/u/p/42.mkv".
        String link = serverBase+"movie/"+username+"/"+password+"/"+seriesItem.getId()+"."+seriesItem.getContainerExtension();
        String icon  = seriesItem.getBackdropPath();
        Uri iconUri = Uri.parse(icon);
        String infoQuery = "username="+username+"&password="+password+"&action=get_series_info&series_id="+seriesItem.getId();
        // ChannelUriBuilder receives the series name, the account nickname, the channel id, the
        // stream link, the server link, a get_series_info query for this id and the credentials.
        Uri intentUri = ChannelUriBuilder.buildSeriesUri(seriesItem.getName(), nickname, channelId, link,vodLink,infoQuery,
                username,password);
        String description = seriesItem.getPlot();

        PreviewProgram.Builder builder=new PreviewProgram.Builder();
        builder.setChannelId(channelId);
        builder.setType(TvContract.PreviewPrograms.TYPE_TV_SERIES);
        builder.setTitle(seriesItem.getName());
        builder.setPosterArtUri(iconUri);
        builder.setIntentUri(intentUri);
        builder.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        builder.setInternalProviderId(seriesItem.getName());
        builder.setDescription(description);



        return builder.build();
    }

    /**
     * Does nothing until seriesInfo is set. Swaps the main grid for the season and episode panels.
     * The header starts at "Season 1" and showEpisodeList replaces it.
     */
    private void showSeasons(){

        if(seriesInfo!=null){
            LinearLayout linearLayout = findViewById(R.id.seasonsLayout);
            linearLayout.setVisibility(View.VISIBLE);
            LinearLayout mainLayout = findViewById(R.id.mainGridLayout);
            mainLayout.setVisibility(View.GONE);
            seasonsGrid = findViewById(R.id.seasonsGirdView);
            episodesGrid = findViewById(R.id.episodesGridView);

            // The adapter gets this activity both as context and as listener. The grid takes focus
            // so that the remote starts in the season list.
            SeasonsAdapter seasonsAdapter = new SeasonsAdapter(seriesInfo, this,this);
            seasonsGrid.setAdapter(seasonsAdapter);
            seasonsGrid.requestFocus();

            TextView serieNameView = findViewById(R.id.serieName);
            serieNameView.setText(seriesInfo.getName()+" - Season 1");


        }
    }



    private void showPlayerChooser(String link) {
        // Setup the dialog to show the media players installed on the device


        List<String> players = new ArrayList<>();

        final Dialog dialog = new Dialog(this);
        View dialog_layout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

        // Get a list of installed apps
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        final List<PackageInfo> apps = new ArrayList<PackageInfo>();

        // Get a list of all video players
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> videoHandlers = pm.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (videoHandlers != null) {
            if (videoHandlers.size() > 0) {
                for (int i = 0; i < videoHandlers.size(); i++) {
                    String name = InfaApplication.infaLoadLabel(videoHandlers.get(i), pm).toString();
                    if (!name.equalsIgnoreCase("iMPlayer") || !name.contains("iMPlayer"))
                        players.add(name);

                }
            }
        }


        // Filter out any system applications
        label:
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            String appname = InfaApplication.infaLoadLabel(packageInfo.applicationInfo, getPackageManager()).toString();
            // Packages with the FLAG_SYSTEM bit are skipped before matching, even if they handle
            // video.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // continue label moves on to the next package after the first match, so a package is
            // added once even when several handler labels contain its name. Example: the handler
            // label "Video Player Pro" contains the app label "Video Player", so that package is
            // kept.
            for (String player : players) {
                if (player.contains(appname)) {
                    apps.add(packageInfo);
                    continue label;
                }
            }
        }

        // Create the selector menu

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);


        VerticalGridView playersGrid = dialog_layout.findViewById(R.id.recyclerView);
        RecyclerView.Adapter playersAdapter = new ExternalPlayersAdapter(apps, link, getApplicationContext(), this);
        playersGrid.setAdapter(playersAdapter);
        dialog.setContentView(dialog_layout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final CheckBox checkBox = dialog_layout.findViewById(R.id.defaultPlayer);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaultPlayerChecked = true;
                } else {
                    defaultPlayerChecked = false;
                }
            }
        });
        // Kept so playWithPackage can close this dialog; defaultPlayerChecked is shared with that
        // callback as well.
        playerDialog = dialog;
        playersGrid.requestFocus();
        // Selecting position 0 puts the first listed player under the remote's focus right away.
        playersGrid.setSelectedPosition(0);



        LinearLayout builtInPlayerRow = dialog_layout.findViewById(R.id.row);
        builtInPlayerRow.setOnClickListener(v -> {


            if (defaultPlayerChecked) {
                // "iMPlayer" is the marker onEpisodePlay reads as the built-in player.
                preferences.edit().putString("default_player_vod", "iMPlayer").apply();
            }
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This row is reached only through an episode play, which follows onSeriesSelected or
            // the details dialog, so clickedItem is set. The catchup extra is always true from
            // here.
            Intent playerIntent = new Intent(Listing.this, PlayerActivity.class);
            playerIntent.putExtra("link", link);
            playerIntent.putExtra("catchup", true);
            playerIntent.putExtra("name", clickedItem.getName());
            startActivity(playerIntent);
        });


    }


    /**
     * Settings variant of the chooser, opened from showVodSettings. It gathers installed players
     * the same way as showPlayerChooser but hides the checkbox. Clicking the built-in row stores
     * the built-in marker as the VOD default straight away, without playing anything.
     */
    private void showDefaultPlayerChooser() {
        // Setup the dialog to show the media players installed on the device


        final String link = "link";
        List<String> players = new ArrayList<>();

        final Dialog dialog = new Dialog(this);
        View dialog_layout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);

        // Get a list of installed apps
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        final List<PackageInfo> apps = new ArrayList<PackageInfo>();

        // Get a list of all video players
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(link), "video/*");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> videoHandlers = pm.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (videoHandlers != null) {
            if (videoHandlers.size() > 0) {
                for (int i = 0; i < videoHandlers.size(); i++) {
                    String name = InfaApplication.infaLoadLabel(videoHandlers.get(i), pm).toString();
                    if (!name.equalsIgnoreCase("iMPlayer") || !name.contains("iMPlayer"))
                        players.add(name);

                }
            }
        }


        // Filter out any system applications
        label:
        for (int i = 0; i < installedPackages.size(); i++) {
            PackageInfo packageInfo = installedPackages.get(i);
            String appname = InfaApplication.infaLoadLabel(packageInfo.applicationInfo, getPackageManager()).toString();
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            for (String player : players) {
                if (player.contains(appname)) {
                    apps.add(packageInfo);
                    continue label;
                }
            }
        }

        // Create the selector menu

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);


        VerticalGridView playersGrid = dialog_layout.findViewById(R.id.recyclerView);

        playersGrid.requestFocus();
        playersGrid.smoothScrollToPosition(0);
        playersGrid.scrollToPosition(0);

        dialog.setContentView(dialog_layout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playerDialog = dialog;
        try {
            playersGrid.smoothScrollToPosition(0);
            playersGrid.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final CheckBox checkBox = dialog_layout.findViewById(R.id.defaultPlayer);
        checkBox.setVisibility(View.GONE);
        LinearLayout builtInPlayerRow = dialog_layout.findViewById(R.id.row);
        builtInPlayerRow.setOnClickListener(v -> {


            preferences.edit().putString("default_player_vod", "iMPlayer").apply();
            dialog.cancel();
        });


    }

    /**
     * Full-screen notice with only the cancel button visible. A blurred capture of the activity is
     * drawn behind it, and if the blur fails the dialog still shows. With close true, cancelling
     * also finishes this activity; the load tasks use this when no series arrived.
     */
    private void showMessage(String title, String message, boolean close) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialog_layout = getLayoutInflater().inflate(R.layout.general_dialog, null);
        ImageView imageView = dialog_layout.findViewById(R.id.imageView);
        View decorView = getWindow().getDecorView();
        TextView titleText = dialog_layout.findViewById(R.id.title);
        TextView descText = dialog_layout.findViewById(R.id.descTextView);
        titleText.setText(title);
        descText.setText(message);
        Button cancelButton = dialog_layout.findViewById(R.id.cancel);
        Button yes = dialog_layout.findViewById(R.id.yes);
        try {
            // Blur the activity behind the dialog
            jp.wasabeef.blurry.Blurry.Composer builder = jp.wasabeef.blurry.Blurry.with(this);
            // A sampling of 5 shrinks the capture before the radius 10 blur runs.
            builder.radius(10);
            builder.sampling(5);
            builder.capture(decorView).into(imageView);

        } catch (Exception e) {
        }
        dialog.setContentView(dialog_layout);
        dialog.show();

        yes.setVisibility(View.GONE);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (close) {
                    dialog.cancel();
                    Listing.this.finish();
                } else {
                    dialog.cancel();

                }

            }
        });
    }

    /**
     * Opens the group manager over the settings panel. Only indexes 2 onward are listed, which
     * leaves out the favorites slot and ALL. A group's name comes from its first item, and a group
     * that throws there is skipped.
     */
    private void showHiddenGroupsDialog() {
        // Get grid setting and visibility
        LinearLayout groupsHideLayout = findViewById(R.id.groupsHideLayout);
        groupsHideLayout.setVisibility(View.VISIBLE);
        VerticalGridView groupsGrid = findViewById(R.id.settingsGroupManagerGrid);
        groupNames = new ArrayList<>();
        for (int i = 2; i < seriesGroups.size(); i++) {
            try {
                groupNames.add(seriesGroups.get(i).get(0).getCategoryName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Process categories
        List<String> items = new ArrayList<>(groupNames);


        // Set up and show the grid on the screen
        groupAdapter = new GroupManagerAdapter(items, hiddenGroups, this);
        groupsGrid.setAdapter(groupAdapter);
        groupsGrid.requestFocus();


        Button backButton = findViewById(R.id.groupsHideBack);
        // Closing takes the adapter's hidden list, saves it and pushes it to the category list.
        // onBackPressed runs the same steps when Back closes this panel.
        backButton.setOnClickListener(v -> {


            if (groupAdapter != null) {
                hiddenGroups = groupAdapter.getHiddenGroups();
            }
            saveHiddenGroups();
            groupsHideLayout.setVisibility(View.GONE);
            LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
            groupManagerLayout.requestFocus();
            if (categoryAdapter != null) {
                try {
                    categoryAdapter.updateHiddenGroups(hiddenGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * Shows the VOD settings panel with switches set from the flags restored in onCreate. When
     * turned on, each of the three switches shows a notice and turns itself off, so none stays on
     * from here. The default player row is hidden, and focusing a row swaps the help text.
     */
    private void showVodSettings() {
        LinearLayout vodSettingsLayout = findViewById(R.id.vodSettingsLayout);
        vodSettingsLayout.setVisibility(View.VISIBLE);
        Switch favChannelSwitch = findViewById(R.id.buildFavChannelSwitch);
        Switch updateChannelsSwitch = findViewById(R.id.updateFavChannelsSwitch);
        Switch buildChannelsSwitch = findViewById(R.id.buildChannelsSwitch);
        LinearLayout defPlayerLayout = findViewById(R.id.defautPlayerVodLayout);
        defPlayerLayout.setVisibility(View.GONE);
        LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
        favChannelSwitch.setChecked(favChannelExists);
        updateChannelsSwitch.setChecked(updateFavChannels);

        buildChannelsSwitch.setChecked(seriesChannelExists);

        TextView textView = findViewById(R.id.androidTvSettingsText);
        PackageManager packageManager = getPackageManager();
        // The live TV system feature decides whether the channel switches are usable; without it,
        // all three are disabled.
        boolean isAndroidTVNative = packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
        favChannelSwitch.requestFocus();
        if (!isAndroidTVNative) {
            favChannelSwitch.setEnabled(false);
            updateChannelsSwitch.setEnabled(false);
            buildChannelsSwitch.setEnabled(false);
            defPlayerLayout.requestFocus();
        }
        favChannelSwitch.setOnFocusChangeListener((v, hasFocus) -> textView.setText("ON: Will build a " + nickname + " favorites channel at your Android TV home screen.\nOFF: Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users"));
        favChannelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                // Unchecking fires this listener again with isChecked false, which takes no
                // action.
                favChannelSwitch.setChecked(false);

            }

        });


        buildChannelsSwitch.setOnFocusChangeListener((v, hasFocus) -> {
            textView.setText("ON: Will build all available TV Series categories at your Android TV home screen.\nOFF: Will delete all the VOD channels made at your home screen\n\nNOTE: For providers who provide a large TV Series library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n\nNOTE: This feature is available ONLY for official Android TV users");
        });
        buildChannelsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                buildChannelsSwitch.setChecked(false);

            }

        });


        updateChannelsSwitch.setOnFocusChangeListener((v, hasFocus) -> textView.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed."));
        updateChannelsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {


                showMessage("Notie", "This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series", false);
                updateChannelsSwitch.setChecked(false);

            }

        });


        defPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            textView.setText("Set the default media player for VOD and Series content");
        });

        defPlayerLayout.setOnClickListener(v -> {
            showDefaultPlayerChooser();
        });

        groupManagerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            textView.setText("Choose which VOD groups you would like to hide");
        });

        // The group manager reads seriesGroups, so it lists groups only after setupCategories has
        // run.
        groupManagerLayout.setOnClickListener(v -> {
            showHiddenGroupsDialog();
        });

    }

    /**
     * Pops up the four-row menu. Live sets RESULT_OK and closes this activity. VOD opens the
     * activity chosen by AppUtils.getVodIntent for the saved theme, passes the same account and
     * plex extras, and closes this one. Settings opens showVodSettings, and Exit calls
     * finishAffinity, which closes this activity and those below it in the task that share its
     * affinity.
     */
    private void showSettingsMenu() {

        Dialog dialog = new Dialog(this, R.style.PauseDialog);
        View menu = getLayoutInflater().inflate(R.layout.settings_menu_series, null);
        LinearLayout live = menu.findViewById(R.id.liveLayout);
        LinearLayout settings = menu.findViewById(R.id.settingsLayout);
        LinearLayout exit = menu.findViewById(R.id.settingsExitLayout);
        LinearLayout vod = menu.findViewById(R.id.vodLayout);

        dialog.setContentView(menu);
        dialog.show();


        live.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        });

        vod.setOnClickListener(v -> {


            // A fixed theme name is used when "default_vod_theme_new" was never saved.
            Intent intent = AppUtils.getVodIntent(true, preferences.getString("default_vod_theme_new", "Apple"), this);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            if (plexMode) {
                intent.putExtra("plex", true);
                intent.putExtra("ip", plexIp);
                intent.putExtra("port", plexPort);
                intent.putExtra("token", plexToken);
                intent.putExtra("scheme", plexScheme);
            }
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


                finishAffinity();


            }
        });

    }

    /**
     * Runs on the main thread once a load task has filled seriesGroups. It builds ALL from a new
     * SeriesItem per item, so renaming ALL's first entry acts on the new object. It inserts ALL
     * and then an empty favorites list at index 0, and sets up the category and item grids on
     * group 1. Example: categories [A, B] become [favorites, ALL, A, B].
     */
    private void setupCategories() {
        try {
            List<SeriesItem> allItems = new ArrayList<>();
            for (int n = 0; n < seriesGroups.size(); n++) {
                for (int g = 0; g < seriesGroups.get(n).size(); g++) {
                    try {
                        allItems.add(new SeriesItem(seriesGroups.get(n).get(g)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // With no series at all, ALL is empty and get(0) throws before the favorites list is
            // added. seriesGroups is then just [ALL], and the later group 1 lookups fail inside
            // their catches.
            try {
                seriesGroups.add(0, allItems);
                seriesGroups.get(0).get(0).setCategoryName("ALL");
                List<SeriesItem> favs = new ArrayList<>();
                seriesGroups.add(0, favs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        // Displays a vertical list of categories
        categoryGrid = findViewById(R.id.categoryGrid);
        itemsGrid = findViewById(R.id.itemsGrid);
        categoryAdapter = new CategoryAdapter(seriesGroups, this, this, false);

        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.requestFocus();
        // Position 1 is ALL, so the favorites slot at 0 is skipped on first show.
        categoryGrid.setSelectedPosition(1);
        // hiddenGroups was loaded in onCreate, which always finishes before this runs on the main
        // thread.
        if (!hiddenGroups.isEmpty()) {
            categoryAdapter.updateHiddenGroups(hiddenGroups);
        }
        try {

            TextView categoryNameView = findViewById(R.id.categoryName);
            categoryNameView.setText("ALL");
            SeriesGridAdapter seriesItemsAdapter = new SeriesGridAdapter(seriesGroups.get(1), this, this);
            itemsGrid.setAdapter(seriesItemsAdapter);
            itemsGrid.setNumRows(1);

            SeriesItem item = seriesGroups.get(1).get(0);
            if (item != null) {
                showSeriesDetails(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        verticalMode = preferences.getBoolean("vertical_on", false);
        if (verticalMode) {
            CheckBox checkBox = findViewById(R.id.verticalCheckBox);
            checkBox.setChecked(true);

        }

        // Restores the saved sort position. Only values below 4, the entries of setupSortSpinner,
        // are applied, and only then is this activity attached as the spinner's listener.
        int currentSort = preferences.getInt("sort_series", 0);
        if (currentSort < 4) {

            try {
                sortSpinner.setSelection(currentSort);
                sortSpinner.setOnItemSelectedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the six-column grid with group 1 (ALL) and shows its first series in the main panel.
     * Any failure leaves the grid as it was.
     */
    private void setupVerticalGrid() {

        try {
            verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
            try {

                SeriesGridAdapter seriesItemsAdapter = new SeriesGridAdapter(seriesGroups.get(1), this, this);
                verticalItemsGrid.setAdapter(seriesItemsAdapter);
                verticalItemsGrid.setNumColumns(6);

                if (seriesGroups.get(1).get(0) != null) {
                    showSeriesDetails(seriesGroups.get(1).get(0));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs the action bound to a custom key. "OPEN_LIVE_TV" just closes this activity. "OPEN_VOD"
     * starts Parsing with the server link, credentials and nickname but no plex extras, then
     * closes this one. Any other name does nothing.
     */
    private void runNavigationAction(String functionName) {

        if (functionName.equals("OPEN_LIVE_TV")) {
            finish();

        }

        if (functionName.equals("OPEN_VOD")) {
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
     * Writes favChannels to the nickname's channels file in the shape onCreate reads. The
     * top-level object is keyed "0", "1" and so on, and each key holds a one-element array with
     * the channel's name, id, nickname and a programs array. Any failure drops the write silently.
     */
    private void saveChannelsJson() {
        try {
            JSONObject fullObject = new JSONObject();
            for (int i = 0; i < favChannels.size(); i++) {
                Log.d("Dana", "saveAndroidTvChannelsList: " + favChannels.get(i).getName());
                JSONArray channelArray = new JSONArray();
                JSONArray programsArray = new JSONArray();
                JSONObject channelNameObject = new JSONObject();
                channelNameObject.put("name", favChannels.get(i).getName());
                channelNameObject.put("id", favChannels.get(i).getId());
                channelNameObject.put("nickname", favChannels.get(i).getNickname());
                List<LeanbackProgram> items = favChannels.get(i).getPrograms();

                // One object holding every program, keyed by its index
                JSONObject programsObject = new JSONObject();

                for (int j = 0; j < items.size(); j++) {
                    JSONArray array = new JSONArray();
                    array.put(items.get(j).getProgramId());
                    JSONArray titleArray = new JSONArray(items.get(j).getTitles());
                    array.put(titleArray);
                    JSONArray idArray = new JSONArray(items.get(j).getNextPrograms());
                    array.put(idArray);
                    JSONArray uriArray = new JSONArray(items.get(j).getTransportStreamIds());
                    array.put(uriArray);
                    // Each program is stored under its index as [programId, titles, next programs,
                    // transport stream ids]. Example: a channel with two programs gives programs
                    // [{"0": [...], "1": [...]}].
                    programsObject.put("" + j, array);


                }
                programsArray.put(programsObject);
                channelNameObject.put("programs", programsArray);
                channelArray.put(channelNameObject);
                fullObject.put("" + i, channelArray);


            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath().toString() + "/" + nickname + "_leanback_channels.json", fullObject);
        } catch (Exception e) {


        }
    }


    /**
     * Stores hiddenGroups as {"hidden_groups": [...]} in the file that onCreate reads back. The
     * file name joins the nickname and "series_hidden_groups.json" with no separator. A failed
     * write is ignored.
     */
    private void saveHiddenGroups() {


        try {
            JSONObject object = new JSONObject();
            object.put("hidden_groups", new JSONArray(hiddenGroups));
            AppUtils.writeJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json", object);
        } catch (Exception e) {
        }
    }

    /**
     * Full-screen details dialog used while the column grid is shown. The favorite label starts
     * from whether name is in favoriteTitles. Play closes the dialog and fetches series info for
     * clickedItem.
     */
    private void showSeriesDetails(String name, String castString, String releaseDateStr, String plot, String genre, Uri imageUrl, Uri backdrop, String bitrate) {
        try {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View dialog_layout = getLayoutInflater().inflate(R.layout.series_dialog, null);
            ImageView movieBackground = dialog_layout.findViewById(R.id.movieBackground);
            ImageView backdropView = dialog_layout.findViewById(R.id.itemLayoutImageView);
            Glide.with(Listing.this).load(imageUrl).into(movieBackground);
            Glide.with(Listing.this).load(backdrop).into(backdropView);
            TextView movieTitle = dialog_layout.findViewById(R.id.movieTitle);
            TextView descTxt = dialog_layout.findViewById(R.id.descTextView);
            TextView castTV = dialog_layout.findViewById(R.id.castTextView);
            TextView genreTV = dialog_layout.findViewById(R.id.genreTextView);
            TextView releaseDate = dialog_layout.findViewById(R.id.releaseDateView);
            TextView favText = dialog_layout.findViewById(R.id.favText);
            ImageView favIcon = dialog_layout.findViewById(R.id.favIcon);
            movieTitle.setText(name);
            descTxt.setText(plot);
            castTV.setText(castString);
            genreTV.setText(genre);
            releaseDate.setText(releaseDateStr);
            LinearLayout playLayout = dialog_layout.findViewById(R.id.playLayout);
            LinearLayout favLayout = dialog_layout.findViewById(R.id.favLayout);
            if (favoriteTitles.contains(name)) {
                favText.setText("Remove From Favorites");
            }
            playLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    new SeriesInfoTask().execute(clickedItem.getId());

                }
            });


            favLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The label holds the state, as with the main favorite button: it reads "Add"
                    // when the name is not yet a favorite. clickedItem is the series this dialog
                    // was opened for, because onSeriesSelected sets it first.
                    if (favText.getText().toString().contains("Add")) {

                        favoriteTitles.add(clickedItem.getName());
                        try {
                            JSONObject object = new JSONObject();
                            object.put("fav", new JSONArray(favoriteTitles));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", object);
                        } catch (Exception e) {

                        }
                        favText.setText("Remove From Favorites");

                        Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                        Glide.with(Listing.this).load(drawable).into(favIcon);

                    } else {
                        favoriteTitles.remove(clickedItem.getName());
                        try {
                            JSONObject object = new JSONObject();
                            object.put("fav", new JSONArray(favoriteTitles));
                            AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", object);
                        } catch (Exception e) {

                        }
                        favText.setText("Add to Favorites");
                        Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                        Glide.with(Listing.this).load(drawable).into(favIcon);

                    }
                    // The main favorite button's label and icon follow the new state.
                    showSeriesDetails(mainItem);

                }
            });
            dialog.setContentView(dialog_layout);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the SyncChannelsTask thread. It first deletes every stored program of the channel
     * named nickname + " TV Series Favorites" from the TV provider and clears its list. It then
     * inserts one preview program per favorite series found in allSeries and keeps the new ids.
     * Other channels are left alone, and if no channel has that name nothing is inserted.
     */
    private void updateFavoriteChannels() {
        try {
            for (LeanbackChannel channel : favChannels) {
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    for (LeanbackProgram program : channel.getPrograms()) {
                        try {
                            // Each delete is guarded on its own, so one failed delete does not
                            // stop the others.
                            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(program.getProgramId()), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    channel.setPrograms(new ArrayList<>());

                }
            }


            List<LeanbackProgram> programs = new ArrayList<>();
            List<SeriesItem> favoriteSeries = new ArrayList<>();
            for (SeriesItem series : allSeries) {
                if (favoriteTitles.contains(series.getName())) {
                    favoriteSeries.add(series);
                }
            }


            for (LeanbackChannel channel : favChannels) {
                if (channel.getName().equals(nickname + " TV Series Favorites")) {
                    for (int h = 0; h < favoriteSeries.size(); h++) {
                        PreviewProgram program = buildProgramRequest(favoriteSeries.get(h), channel.getId());
                        Uri uri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                        // The inserted row's Uri ends in its new id. Only that id is kept, with
                        // empty title, next program and stream lists.
                        long id = ContentUris.parseId(uri);
                        LeanbackProgram current = new LeanbackProgram(id, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                        programs.add(current);

                    }
                    channel.setPrograms(programs);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The four entries match the positions onItemSelected handles. Position 0, "Sort", changes
     * nothing but is still saved.
     */
    public void setupSortSpinner() {

        sortSpinner = findViewById(R.id.seriesSpinner);
        List<String> list = new ArrayList<>();
        list.add("Sort");
        list.add("Sort A -> Z");
        list.add("Sort Z -> A");
        list.add("Sort by Last Modified");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(dataAdapter);

    }


    @Override
    public void showSeriesGrid(List<SeriesItem> items) {

    }

    /**
     * Saves the position as "sort_series", then sorts every group in place with a comparator taken
     * from that group's first item. Position 1 uses getComparator(0), 2 uses getComparator(1) and
     * 3 uses getComparator(3). An empty group throws and is skipped. Finally the visible grid's
     * adapter is told to redraw.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int pos, long id) {
        String itmSelected = parent.getItemAtPosition(pos).toString();

        try {
            // The adapter of whichever grid is showing: the column grid in vertical mode.
            SeriesGridAdapter seriesItemsAdapter = itemsGrid != null ? (SeriesGridAdapter) (verticalMode ? verticalItemsGrid : itemsGrid).getAdapter() : null;

            // Saving before sorting keeps the choice even when the sort below fails.
            preferences.edit().putInt("sort_series", pos).apply();
            switch (pos) {
                case 1:
                    for (int i = 0; i < seriesGroups.size(); i++) {
                        try {
                            Collections.sort(seriesGroups.get(i), seriesGroups.get(i).get(0).getComparator(0));
                        } catch (Exception e) {

                        }
                    }
                    seriesItemsAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    for (int i = 0; i < seriesGroups.size(); i++) {
                        try {
                            Collections.sort(seriesGroups.get(i), seriesGroups.get(i).get(0).getComparator(1));
                        } catch (Exception e) {

                        }
                    }
                    seriesItemsAdapter.notifyDataSetChanged();
                    break;

                case 3:
                    for (int i = 0; i < seriesGroups.size(); i++) {
                        try {
                            Collections.sort(seriesGroups.get(i), seriesGroups.get(i).get(0).getComparator(3));
                        } catch (Exception e) {

                        }
                    }
                    seriesItemsAdapter.notifyDataSetChanged();
                    break;

            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * In column mode the details dialog opens first, and its Play button fetches the series. In
     * row mode the series info is fetched straight away. Both paths end in SeriesInfoTask with
     * clickedItem already set.
     */
    @Override
    public void onSeriesSelected(SeriesItem series) {
        clickedItem = series;

        if (verticalItemsGrid.getVisibility() == View.VISIBLE) {
            showSeriesDetails(series.getName(), series.getCast(), series.getReleaseDate(), series.getPlot(), series.getGenre(), Uri.parse(series.getCover()), Uri.parse(series.getBackdropPath()), "");
        } else {
            new SeriesInfoTask().execute(series.getId());
        }
    }


    /**
     * Builds the episode stream link and sends it to the saved default player. It uses the chooser
     * instead when there is no default or the saved one fails to start. Example: base "abc/", user
     * "u", password "p", episode id 7 and extension "mp4" give "abc/series/u/p/7.mp4".
     */
    @Override
    public void onEpisodePlay(Episode episode, int seasonNumber) {

        String serverBase = vodLink.substring(0, vodLink.indexOf("player"));

        String link = serverBase + "series/" + username + "/" + password + "/" + episode.getEpisodeId() + "." + episode.getContainerExtension();

        // The base above is taken before this check, so vodLink must contain "player" in plex mode
        // too.
        if (plexMode) {
            link = episode.getDirectSource();
        }
        String defaultPlayer = preferences.getString("default_player_vod", "");
        // The stored value is either the built-in marker or a package name. Starting a package
        // that can no longer be launched throws, and the catch falls back to the chooser.
        if (!defaultPlayer.isEmpty()) {
            try {
                if (defaultPlayer.equalsIgnoreCase("iMPlayer")) {
                    Intent playerIntent = new Intent(Listing.this, PlayerActivity.class);
                    playerIntent.putExtra("link", link);
                    playerIntent.putExtra("catchup", true);
                    playerIntent.putExtra("name", clickedItem.getName());
                    startActivity(playerIntent);

                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link));
                    intent.setDataAndType(Uri.parse(link), "video/*");
                    intent.setPackage(defaultPlayer);
                    startActivity(intent);
                }
            } catch (Exception e) {
                showPlayerChooser(link);
            }

        } else {
            showPlayerChooser(link);
        }

    }

    @Override
    public void playDownloadedEpisode(Episode episode, int seasonNumber) {

    }

    @Override
    public void onEpisodeDownload(Episode episode, int seasonNumber) {

    }

    /**
     * Fills the episode list for a season. In plex mode the header uses the first episode's season
     * text as is. Otherwise that text is used when non-empty, else the zero-based season index
     * plus one, so season 0 reads "Season 1". An empty list leaves the header unchanged but still
     * sets the empty adapter.
     */
    @Override
    public void showEpisodeList(List<Episode> episodes, int season) {
        TextView serieNameView = findViewById(R.id.serieName);
        try {
            if (plexMode) {
                serieNameView.setText(seriesInfo.getName() + " - " + episodes.get(0).getSeason());
            } else if (!episodes.get(0).getSeason().isEmpty()) {
                serieNameView.setText(seriesInfo.getName() + " - " + episodes.get(0).getSeason());
            } else {
                serieNameView.setText(seriesInfo.getName() + " - Season " + (season + 1));
            }
        } catch (Exception e) {

        }
        // episodesGrid is assigned by showSeasons, which must run first.
        EpisodesAdapter episodesAdapter = new EpisodesAdapter(episodes, this, this);
        episodesGrid.setAdapter(episodesAdapter);
        episodesGrid.setSelectedPosition(0);

    }

    @Override
    public void setScrollStep(int currentPage) {

    }

    @Override
    public void playTrailerLink(ContentSource item, boolean isAdded) {

    }

    /**
     * Fills the main detail panel from item and records it as mainItem. The rating is printed out
     * of 10. The favorite label and star follow favoriteTitles, which keeps the main favorite
     * button's label-based toggle in step.
     */
    @Override
    public void showSeriesDetails(SeriesItem item) {
        mainItem = item;


        String seriesDescription = item.getPlot();
        String castString = item.getCast();

        TextView description = findViewById(R.id.mainDescription);
        TextView seriesNameTV = findViewById(R.id.mainSeriesName);
        TextView castTV = findViewById(R.id.mainCast);
        TextView infoTV = findViewById(R.id.mainInfo);
        ImageView coverView = findViewById(R.id.imageView);
        description.setEnabled(true);
        description.setText(seriesDescription);
        castTV.setText("Cast: " + castString);
        seriesNameTV.setText(item.getName());
        infoTV.setText("Released Date: " + item.getReleaseDate() +
                "     Rating: " + item.getRating() + "/10" + "     Genre: " + item.getGenre());
        getResources().getDrawable(R.drawable.blue_gradient);
        AppUtils.loadImage(coverView, item.getCover(), getApplicationContext());


        ImageButton favButton = findViewById(R.id.favButton);
        TextView favTv = findViewById(R.id.favTextButton);
        if (favoriteTitles.contains(mainItem.getName())) {
            favTv.setText("Remove From Favorites");
            Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.with(Listing.this).load(drawable).into(favButton);
        } else {
            favTv.setText("Add to Favorites");
            Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.with(Listing.this).load(drawable).into(favButton);
        }


    }

    @Override
    public void scrollToItem(int rowNumber) {

    }

    @Override
    public void setPosterImage(String text) {

    }

    @Override
    public void playYoutubeStream(VideoFormat video) {

    }

    @Override
    public void deleteDownload(DownloadItem item) {

    }

    @Override
    public void playLocalFile(DownloadItem item, String link) {


    }

    /**
     * If the checkbox was ticked, the package name becomes the default that onEpisodePlay reads
     * back. If the package cannot be started, a toast reports it.
     */
    @Override
    public void playWithPackage(PackageInfo packageInfo, String link) {
        try {
            if (defaultPlayerChecked) {
                preferences.edit().putString("default_player_vod", packageInfo.packageName).apply();
            }
            try {
                // playerDialog holds whichever chooser opened last; failing to close it does not
                // block playback.
                playerDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setDataAndType(Uri.parse(link), "video/*");
            intent.setPackage(packageInfo.packageName);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No player was found to play that video!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }



    /**
     * Shows a selected group in whichever grid is visible and rebinds search to it. Slot 0 is
     * rebuilt from allSeries by favorite name, so the passed list is ignored there; other slots
     * use the passed list.
     */
    @Override
    public void onCategorySelected(List<SeriesItem> seriesItems, int position) {
        try {
            itemsGrid = findViewById(R.id.itemsGrid);


            TextView categoryNameView = findViewById(R.id.categoryName);
            SeriesGridAdapter seriesItemsAdapter;
            List<SeriesItem> favorites = new ArrayList<>();
            if (position == 0) {



                for (SeriesItem seriesItem : allSeries) {
                    if (favoriteTitles.contains(seriesItem.getName())) {
                        favorites.add(seriesItem);
                    }

                }
                seriesItemsAdapter = new SeriesGridAdapter(favorites, this, this);
                categoryNameView.setText("Favorites");
            } else {
                // Any other group is labelled from its first item (ALL by its index, as a sort
                // moves its renamed first item away). An empty list throws here, and the outer
                // catch drops the whole selection.
                categoryNameView.setText(position == 1 ? "ALL" : seriesItems.get(0).getCategoryName());
                seriesItemsAdapter = new SeriesGridAdapter(seriesItems, this, this);
            }

            // The row grid is hidden in vertical mode, so its visibility picks the target grid.
            if (itemsGrid.getVisibility() != View.VISIBLE) {
                verticalItemsGrid.setAdapter(seriesItemsAdapter);
                verticalItemsGrid.setNumColumns(6);

            } else {
                itemsGrid.setAdapter(seriesItemsAdapter);
                itemsGrid.setNumRows(1);

            }

            TextView searchTV = findViewById(R.id.searchTextView);
            // Removing the previous watcher first leaves exactly one watcher, bound to this
            // selection.
            searchTV.removeTextChangedListener(searchWatcher);
            searchTV.addTextChangedListener(searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    List<SeriesItem> items = new ArrayList<>();
                    List<SeriesItem> shown = position == 0 ? favorites : seriesItems;

                    if (shown != null) {
                        // Case-insensitive substring match on names, limited to the group that was
                        // selected when this watcher was added (the rebuilt favorites for the
                        // favorites slot). An empty query matches every item.
                        for (int n = 0; n < shown.size(); n++) {
                            if (shown.get(n).getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                items.add(shown.get(n));


                            }
                        }
                    }
                    // In vertical mode the filtered list goes to the column grid's adapter,
                    // otherwise to the row grid's.
                    SeriesGridAdapter seriesItemsAdapter = (SeriesGridAdapter) itemsGrid.getAdapter();
                    SeriesGridAdapter shownAdapter = verticalMode ? (SeriesGridAdapter) verticalItemsGrid.getAdapter() : seriesItemsAdapter;
                    shownAdapter.updateItems(items);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch (Exception e) {

        }


    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    /**
     * A long press of the D-pad center opens the settings menu and consumes the event. Every other
     * key event passes through unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if ((action == KeyEvent.ACTION_DOWN || action == 109) && event.isLongPress()) {
                    showSettingsMenu();
                    return true;

                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Static, so it is shared by every instance of this activity. A Back within 300 ms of the last
     * handled Back opens the exit dialog instead. Example: a press handled at 1000 ms and the next
     * at 1200 ms give 200, so the dialog shows. The time is not updated there, so a press at 1400
     * ms (400) is handled normally.
     */
    private static long lastBackPressTime;

    /**
     * Steps back one layer per press. First the group manager closes into the settings panel, or
     * the settings panel closes. Then the series layout returns to the grids, a hidden category
     * panel slides in, or the seasons panel returns to the grids. super.onBackPressed is never
     * called, so Back alone does not finish this activity.
     */
    @Override
    public void onBackPressed() {
        RelativeLayout itemLayout = findViewById(R.id.itemLayout);
        LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
        LinearLayout seasonsLayout = findViewById(R.id.seasonsLayout);
        LinearLayout mainGridsLayout = findViewById(R.id.mainGridLayout);


        LinearLayout vodSettingsLayout = findViewById(R.id.vodSettingsLayout);
        LinearLayout groupsHideLayout = findViewById(R.id.groupsHideLayout);
        if (System.currentTimeMillis() - lastBackPressTime > 300) {
            lastBackPressTime = System.currentTimeMillis();
            if (vodSettingsLayout.getVisibility() == View.VISIBLE) {
                // Same save-and-apply steps as the group manager's back button.
                if (groupsHideLayout.getVisibility() == View.VISIBLE) {
                    if (groupAdapter != null) {
                        hiddenGroups = groupAdapter.getHiddenGroups();
                    }
                    saveHiddenGroups();
                    groupsHideLayout.setVisibility(View.GONE);
                    LinearLayout groupsLayout = findViewById(R.id.settingsGroupManagerLayout);
                    groupsLayout.requestFocus();
                    if (categoryAdapter != null) {
                        try {
                            categoryAdapter.updateHiddenGroups(hiddenGroups);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    vodSettingsLayout.setVisibility(View.GONE);
                }
            }


            if (itemLayout.getVisibility() == View.VISIBLE) {
                itemLayout.setVisibility(View.GONE);
                mainGridsLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mainGridsLayout.getVisibility() == View.VISIBLE && categoryLayout.getVisibility() != View.VISIBLE) {
                categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500, 0));
                try {
                    categoryGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (seasonsLayout.getVisibility() == View.VISIBLE) {

                seasonsLayout.setVisibility(View.GONE);
                mainGridsLayout.setVisibility(View.VISIBLE);
                try {
                    itemsGrid.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else
            ExitHelper.showExitDialog(this, Listing.this);
    }

    /**
     * Order matters: preferences come first because scale mode picks the layout, and the intent
     * extras are read before the load task starts because the task uses them. The task's
     * onPostExecute runs on the main thread, so setupCategories cannot start until onCreate
     * returns. By then the spinner, favorites, hidden groups and checkbox listener set up below
     * are all ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        scaleMode = preferences.getBoolean("scale_mode", false);
        if (scaleMode) {
            setContentView(R.layout.activity_series_scaled);
        } else {
            setContentView(R.layout.activity_series);
        }
        // vod_link, username, password and nickname are needed by the load and link-building code.
        // The nickname also names every saved file.
        Intent intent = getIntent();
        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");
        plexMode = intent.getBooleanExtra("plex", false);
        if (plexMode) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }
        vodPrefs = getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE);
        String vodThemeApp = vodPrefs.getString("app_name", "");
        String vodThemePackage = vodPrefs.getString("package_name", "");

        preferences.getBoolean("androidtv_vod", false);

        if (plexMode) {
            new PlexLoadTask().execute();
        } else {
            new XtreamLoadTask().execute();
        }

        ImageButton menuButton = findViewById(R.id.menuButton);
        ImageButton catButton = findViewById(R.id.catButton);
        ImageButton favButton = findViewById(R.id.favButton);
        menuButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.menuText).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.menuText).setVisibility(View.GONE);
                }
            }
        });
        menuButton.setOnClickListener(v -> {
            showSettingsMenu();
        });
        catButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.catText).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.catText).setVisibility(View.GONE);
                }
            }
        });
        // categoryGrid is created in setupCategories, so this button works once data has loaded.
        catButton.setOnClickListener(v -> {
            LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
            categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500, 0));
            categoryGrid.requestFocus();
        });
        favButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.favTextButton).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.favTextButton).setVisibility(View.GONE);
                }
            }
        });
        // The button label is the favorite state: "Add" in it means the current item is not a
        // favorite yet. showSeriesDetails sets the label from favoriteTitles, so the two stay in
        // step. After each change the whole list is rewritten to the favorites file.
        favButton.setOnClickListener(v -> {
            TextView favTv = findViewById(R.id.favTextButton);
            if (favTv.getText().toString().contains("Add")) {
                favoriteTitles.add(mainItem.getName());
                try {
                    JSONObject object = new JSONObject();
                    object.put("fav", new JSONArray(favoriteTitles));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", object);
                } catch (Exception e) {

                }
                favTv.setText("Remove From Favorites");
                Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.with(Listing.this).load(drawable).into(favButton);
            } else {
                favoriteTitles.remove(mainItem.getName());
                try {
                    JSONObject object = new JSONObject();
                    object.put("fav", new JSONArray(favoriteTitles));
                    AppUtils.writeJson(getFilesDir() + "/" + nickname + "_series_fav.json", object);
                } catch (Exception e) {

                }
                favTv.setText("Add to Favorites");
                Drawable drawable = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.with(Listing.this).load(drawable).into(favButton);
            }
        });

        // Set up the spinner

        setupSortSpinner();

        try {
            // The favorites file holds {"fav": [names]}, the same shape every favorite toggle
            // writes. A missing file leaves the list empty.
            String path = getFilesDir() + "/" + nickname + "_series_fav.json";
            if (new File(path).exists()) {
                JSONObject favObject = AppUtils.readJson(getFilesDir() + "/" + nickname + "_series_fav.json");
                JSONArray favArray = favObject.optJSONArray("fav");
                for (int i = 0; i < favArray.length(); i++) {
                    favoriteTitles.add(favArray.getString(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Custom navigation

        firstFunction = preferences.getString("first_func", "none");
        secondFunction = preferences.getString("second_func", "none");
        thirdFunction = preferences.getString("third_func", "none");
        fourthFunction = preferences.getString("forth_func", "none");
        fifthFunction = preferences.getString("fifth_func", "none");
        sixthFunction = preferences.getString("six_func", "none");
        seventhFunction = preferences.getString("seven_func", "none");
        eighthFunction = preferences.getString("eight_func", "none");
        ninthFunction = preferences.getString("nine_func", "none");
        tenthFunction = preferences.getString("ten_func", "none");
        firstKeyCode = preferences.getInt("first_code", -1);
        secondKeyCode = preferences.getInt("second_code", -1);
        thirdKeyCode = preferences.getInt("third_code", -1);
        fourthKeyCode = preferences.getInt("forth_code", -1);
        fifthKeyCode = preferences.getInt("fifth_code", -1);
        sixthKeyCode = preferences.getInt("six_code", -1);
        seventhKeyCode = preferences.getInt("seven_code", -1);
        eighthKeyCode = preferences.getInt("eight_code", -1);
        ninthKeyCode = preferences.getInt("nine_code", -1);
        tenthKeyCode = preferences.getInt("ten_code", -1);


        CheckBox verticalCheckBox = findViewById(R.id.verticalCheckBox);
        verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
        itemsGrid = findViewById(R.id.itemsGrid);
        // Switching modes retargets D-pad down from the three top buttons to whichever grid is
        // visible, and saves the choice. setupCategories restores vertical mode by checking this
        // box, which fires this listener once data has loaded. Both branches read group 1 (ALL);
        // before setupCategories has run, or with no series, the grid is left empty.
        verticalCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                menuButton.setNextFocusDownId(R.id.verticalItemsGrid);
                favButton.setNextFocusDownId(R.id.verticalItemsGrid);
                catButton.setNextFocusDownId(R.id.verticalItemsGrid);
                verticalItemsGrid.setVisibility(View.VISIBLE);
                itemsGrid.setVisibility(View.GONE);
                setupVerticalGrid();
                verticalMode = true;
                preferences.edit().putBoolean("vertical_on", verticalMode).apply();


            } else {
                menuButton.setNextFocusDownId(R.id.itemsGrid);
                favButton.setNextFocusDownId(R.id.itemsGrid);
                catButton.setNextFocusDownId(R.id.itemsGrid);
                verticalItemsGrid.setVisibility(View.GONE);
                itemsGrid.setVisibility(View.VISIBLE);
                try {
                    SeriesGridAdapter seriesItemsAdapter = new SeriesGridAdapter(seriesGroups.get(1), this, this);
                    itemsGrid.setAdapter(seriesItemsAdapter);
                    itemsGrid.setNumRows(1);

                    if (seriesGroups.get(1).get(0) != null) {
                        showSeriesDetails(seriesGroups.get(1).get(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                verticalMode = false;
                preferences.edit().putBoolean("vertical_on", verticalMode).apply();
            }

        });

        try {
            // Rebuilds favChannels from the format saveChannelsJson writes, reading keys "0" up to
            // the object's size minus one; a missing key is skipped. It also sets the two channel
            // flags from each record's name.
            if (new File(getFilesDir() + "/" + nickname + "_leanback_channels.json").exists()) {
                JSONObject fullObject = AppUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");
                for (int i = 0; i < fullObject.length(); i++) {

                    JSONArray channelArray = fullObject.optJSONArray("" + i);
                    if (channelArray != null) {
                        JSONObject channelInfo = channelArray.optJSONObject(0);
                        // This local hides the nickname field for the rest of the loop body, so
                        // the name checks below compare against each record's stored nickname.
                        // Example: nickname "Home" and name "Home TV Series Favorites" set
                        // favChannelExists.
                        String nickname = channelInfo.optString("nickname");

                        String name = channelInfo.optString("name");
                        long id = channelInfo.optLong("id");
                        JSONArray programsArray = channelInfo.optJSONArray("programs");
                        List<LeanbackProgram> currentItems = new ArrayList<>();
                        if (programsArray != null) {
                            JSONObject programsObject = programsArray.optJSONObject(0);
                            for (int j = 0; j < programsObject.length(); j++) {
                                JSONArray program = programsObject.optJSONArray("" + j);
                                long programId = program.optLong(0);
                                List<String> titles = new ArrayList<>();
                                List<Long> ids = new ArrayList<>();
                                List<Long> uris = new ArrayList<>();
                                JSONArray titlesArray = program.optJSONArray(1);
                                if (titlesArray != null) {
                                    for (int k = 0; k < titlesArray.length(); k++) {
                                        titles.add(titlesArray.optString(k));
                                    }
                                }
                                JSONArray idArray = program.optJSONArray(2);
                                if (idArray != null) {
                                    for (int k = 0; k < idArray.length(); k++) {
                                        ids.add(idArray.optLong(k));
                                    }
                                }
                                JSONArray uriArray = program.optJSONArray(3);
                                if (uriArray != null) {
                                    for (int k = 0; k < uriArray.length(); k++) {
                                        uris.add(uriArray.optLong(k));
                                    }
                                }
                                LeanbackProgram current = new LeanbackProgram(programId, titles, ids, uris);
                                currentItems.add(current);
                            }
                        }


                        LeanbackChannel group = new LeanbackChannel(name, id, currentItems, nickname);
                        if (name.equals(nickname + " TV Series Favorites")) {
                            favChannelExists = true;
                        }
                        // Any other channel whose name contains nickname + " TV Series" but not
                        // "Favorites" counts as a series category channel.
                        if (name.contains(nickname + " TV Series") && name.contains("Favorites") == false) {
                            seriesChannelExists = true;
                        }
                        favChannels.add(group);


                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read from vodPrefs, not the main preferences. onStop syncs channels only when it is
        // true.
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);
        try {
            if (new File(getFilesDir() + "/" + nickname + "series_hidden_groups.json").exists()) {
                JSONObject object = AppUtils.readJson(getFilesDir() + "/" + nickname + "series_hidden_groups.json");
                JSONArray groupsArray = object.optJSONArray("hidden_groups");
                for (int i = 0; i < groupsArray.length(); i++) {
                    hiddenGroups.add(groupsArray.getString(i));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Loaded from {"watched_list": [...]}; a missing file leaves the list empty.
            if (new File(getFilesDir()+"/" + nickname + "_watched_list.json").exists()) {
                JSONObject object = AppUtils.readJson(getFilesDir()+"/" + nickname + "_watched_list.json");
                JSONArray favArray = object.optJSONArray("watched_list");
                for (int i = 0; i < favArray.length(); i++) {
                    watchedTitles.add(favArray.getString(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Custom keys are checked from first to tenth, and the first match wins, so a code bound twice
     * runs only the earlier function. Unassigned slots hold -1, which no key code equals. D-pad
     * right then slides a visible category panel away and is consumed either way, and Menu opens
     * the settings menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == this.firstKeyCode) {
                this.runNavigationAction(this.firstFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.secondKeyCode) {
                this.runNavigationAction(this.secondFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.thirdKeyCode) {
                this.runNavigationAction(this.thirdFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.fourthKeyCode) {
                this.runNavigationAction(this.fourthFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.fifthKeyCode) {
                this.runNavigationAction(this.fifthFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.sixthKeyCode) {
                this.runNavigationAction(this.sixthFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.seventhKeyCode) {
                this.runNavigationAction(this.seventhFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.eighthKeyCode) {
                this.runNavigationAction(this.eighthFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.ninthKeyCode) {
                this.runNavigationAction(this.ninthFunction);
                event.startTracking();
                return true;

            } else if (keyCode == this.tenthKeyCode) {
                this.runNavigationAction(this.tenthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                LinearLayout categoryLayout = findViewById(R.id.categoryLayout);

                if (categoryLayout.getVisibility() == View.VISIBLE) {
                    categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500, 1));
                }
                return true;
            }else if (keyCode == KeyEvent.KEYCODE_MENU) {
                        showSettingsMenu();
                        return true;

                    }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When enabled, leaving the screen starts a background sync that rebuilds the favorites
     * channel and saves the records.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(updateFavChannels) {
            new SyncChannelsTask().execute();
        }
    }




    /**
     * Fetches categories and then all series from the server with two queries,
     * get_series_categories and get_series, replacing both lists on the background thread.
     * onPostExecute groups them on the main thread. The returned flag is not read; only an empty
     * allSeries triggers the closing error message.
     */
    public class XtreamLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String categoriesQuery = "username="+username+"&password="+password+"&action=get_series_categories";
                ApiClient categoriesClient = new ApiClient(vodLink, categoriesQuery,getApplicationContext());
                categories = categoriesClient.getSeriesCategories();


                String seriesQuery = "username="+username+"&password="+password+"&action=get_series";
                ApiClient seriesClient = new ApiClient(vodLink, seriesQuery,getApplicationContext());
                allSeries = seriesClient.getSeriesList();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (allSeries.isEmpty()) {
                showMessage("Error", "Seems like your provider does not offer any Series service!", true);
            }
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);


            // Without categories, all series form one group. With categories, each series joins
            // the group whose id equals its category id and takes that group's name, and empty
            // groups are dropped. Example: category "1" Drama with series in "1" and "2" gives one
            // Drama group, and the "2" series stays only in allSeries.
            if (categories.isEmpty()) {
                if(!allSeries.isEmpty()){
                    seriesGroups.add(allSeries);
                }
            } else {
                if (!allSeries.isEmpty()) {
                    for (int c = 0; c < categories.size(); c++) {
                        String catId = categories.get(c).getId();
                        String catName = categories.get(c).getName();
                        Log.d(logTag, "onPostExecute: "+catId);
                        List<SeriesItem> categorySeries = new ArrayList<>();
                        for (int i = 0; i < allSeries.size(); i++) {

                            if (allSeries.get(i).getCategoryId().equals(catId)) {
                                allSeries.get(i).setCategoryName(catName);
                                allSeries.get(i).setOriginalCategory(catName);
                                categorySeries.add(allSeries.get(i));
                            }
                        }
                        if(!categorySeries.isEmpty()) {
                            seriesGroups.add(categorySeries);
                        }
                    }



                }
            }
            // Runs even after the error message, so setupCategories must cope with empty groups.
            setupCategories();
        }
    }




    /**
     * Loads the seasons for one series id. In plex mode it fetches episodes from clickedItem's
     * plex key and builds a SeriesInfo from clickedItem's cover and name. Otherwise the server
     * answers a get_series_info query. Any failure returns an empty SeriesInfo, so onPostExecute
     * still runs.
     */
    public class SeriesInfoTask extends AsyncTask<Integer, Integer, SeriesInfo> {

        @Override
        protected SeriesInfo doInBackground(Integer... seriesIds) {

            try {
                String query = "username="+username+"&password="+password+"&action=get_series_info&series_id="+seriesIds[0];

                String plexBaseUrl =plexScheme+"://"+plexIp+":"+plexPort;
                String plexEpisodesUrl = plexScheme+"://"+plexIp+":"+plexPort+clickedItem.getPlexKey();
                ApiClient apiClient = new ApiClient(vodLink, query,getApplicationContext());
                if(plexMode){
                    List<Episode> episodeList = ApiClient.getPlexEpisodes(plexEpisodesUrl+"?X-Plex-Token="+plexToken,plexBaseUrl, plexToken);
                    Log.d(logTag, "doInBackground: "+episodeList.size());
                    SeriesInfo info = new SeriesInfo();
                    info.setCover(clickedItem.getCover());
                    info.setPoster(clickedItem.getCover());
                    info.setName(clickedItem.getName());
                    info.setSeasons(episodeList);
                    return info;

                }else {
                    SeriesInfo info = apiClient.getSeriesInfo();

                    return info;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new SeriesInfo();
        }

        @Override
        protected void onPostExecute(SeriesInfo result) {

            seriesInfo = result;

            // Same base rule as onEpisodePlay: vodLink must contain "player".
            String link = vodLink.substring(0, vodLink.indexOf("player"));
            // Example: base "abc/", user "u", password "p", series id 9 and clickedItem extension
            // "mkv" give "abc/series/u/p/9.mkv".
            seriesInfo.setStreamUrl(link+"series/"+username+"/"+password+"/"+seriesInfo.getSeriesId()+"."+clickedItem.getContainerExtension());
            showSeasons();


        }

    }

    /**
     * Runs the channel refresh and then the save on a background thread, so the saved file holds
     * the program ids just inserted.
     */
    private class SyncChannelsTask extends AsyncTask<File, Integer, Long> {
        @Override
        protected Long doInBackground(File... params) {
            updateFavoriteChannels();
            saveChannelsJson();
            return null;
        }






    }

    /**
     * Loads the sections of type "show", with the token as a query parameter, then each section's
     * full list from its "/all" path. Non-empty lists go straight into seriesGroups, and allSeries
     * is their concatenation in section order. Example: sections of 3 and 0 shows give one group
     * and 3 series.
     */
    public class PlexLoadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            try {
                String plexBaseUrl = plexScheme+"://"+plexIp+":"+plexPort;
                String sectionsUrl = plexScheme+"://"+plexIp+":"+plexPort+"/library/sections";
                new ApiClient(vodLink, "",getApplicationContext());
                categories = ApiClient.getPlexSections(sectionsUrl+"?X-Plex-Token="+plexToken,"show",false);
                for(Category category : categories){
                    List<SeriesItem> seriesItems = new ArrayList<>();
                    seriesItems = ApiClient.getPlexSeries(sectionsUrl+"/"+category.getId()+"/all?X-Plex-Token="+plexToken,plexBaseUrl,plexToken,category.getName());
                    if(!seriesItems.isEmpty()) {
                        seriesGroups.add(seriesItems);
                    }
                }
                for (List<SeriesItem> group : seriesGroups) {
                    allSeries.addAll(group);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (allSeries.isEmpty()) {
                showMessage("Error", "Seems like your provider does not offer any Series service!", true);
            }
            ProgressBar progressBar = findViewById(R.id.vodProgressBar);
            progressBar.setVisibility(View.GONE);
            // The grouping already happened in the background here, so setupCategories can run
            // directly.
            setupCategories();
        }
    }
}

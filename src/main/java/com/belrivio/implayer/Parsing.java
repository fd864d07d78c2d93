/*
 * Loads a movie catalogue and lets the user browse, search, sort, favorite and play it on a
 * TV-style screen. The catalogue comes either from a player API queried with username and password
 * against vodLink, or, when isPlex is set, from library sections at a scheme/ip/port address with
 * a token. A background AsyncTask fills categories, vodStreams and groupedItems, and its
 * onPostExecute calls setupGrids. setupGrids puts an empty favorites slot at index 0 and an "ALL"
 * list at index 1, and the category grid, item grids, sorting and search all rely on that layout.
 * Clicking an item leads through VodInfoLoadTask or the item's own VodInfo to playVodLink, which
 * uses the saved default player or opens a chooser. Favorites, hidden groups and home-screen
 * channel records are stored as JSON files in the app files directory, each prefixed with the
 * nickname; onCreate also starts a two-stage Firestore device check that can close the app.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;

import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;
import com.github.kiulian.downloader.model.formats.VideoFormat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.im.ghost.R;
import com.infahash.InfaApplication;
import com.belrivio.implayer.adapter.CategoryAdapter;
import com.belrivio.implayer.adapter.LaunchedPlayer;
import com.belrivio.implayer.adapter.PlayerPickerAdapter;
import com.belrivio.implayer.adapters.GroupManagerAdapter;
import com.belrivio.implayer.adapter.ItemsAdapter;
import com.belrivio.implayer.models.LeanbackChannel;
import com.belrivio.implayer.model.SlideAnimation;
import com.belrivio.implayer.models.LeanbackProgram;
import com.belrivio.implayer.model.NasShare;
import com.belrivio.implayer.models.ContentSource;
import com.belrivio.implayer.models.Category;
import com.belrivio.implayer.model.VodItem;
import com.belrivio.implayer.model.VodInfo;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.utils.ChannelUriBuilder;
import com.belrivio.implayer.utils.ExitHelper;
import com.belrivio.implayer.utils.AppUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapters and grids report back through the VodListener methods, and the sort spinner reports
 * through OnItemSelectedListener. Many VodListener callbacks have empty bodies here, so the events
 * they carry have no effect on this screen.
 */
public class Parsing extends Activity implements VodListener,AdapterView.OnItemSelectedListener {
    /**
     * Static, so the value outlives a single instance of the screen. onBackPressed compares the
     * current time with it to detect two presses within 300 ms.
     */
    private static long lastBackPressTime = 0;
    /**
     * The file named by R.string.preference_file_key. It holds default_player_vod, vertical_on,
     * sort_vod, scale_mode and the ten key-to-function mappings.
     */
    private SharedPreferences preferences;
    /**
     * All three come from the launching intent. vodLink must contain "player", because every
     * stream link is built from the text that comes before that word.
     */
    String vodLink,username,password;
    private String nickname;

    private FirebaseFirestore firestore;
    private VerticalGridView categoryGrid;
    private HorizontalGridView itemsGrid = null;
    private VerticalGridView verticalItemsGrid = null;
    /**
     * A flat list of every loaded movie. The favorites view, the favorites channel and the search
     * of slot 0 are all rebuilt from it by matching names.
     */
    private List<VodItem> vodStreams = new ArrayList<>();
    /**
     * Once setupGrids has run, index 0 is an always-empty favorites placeholder, index 1 is the
     * "ALL" list and each later index is one non-empty category. Index 1 is hard-coded in
     * setupGrids, setupVerticalGrid and the vertical checkbox listener.
     */
    private List<List<VodItem>> groupedItems = new ArrayList<>();
    /**
     * selectedItem is the last item passed to showItemDetails, and the favorite buttons toggle it.
     * lastClickedItem supplies the fallback id, the file extension and the player title for items
     * that are not in the isPlex branch.
     */
    private VodItem selectedItem,lastClickedItem;
    /**
     * Favorites are matched by name and not by id. Two movies that share a name therefore share
     * their favorite state, and a renamed movie drops out of the favorites.
     */
    private List<String> favoriteNames = new ArrayList<>();

    /**
     * Set from the "plex" intent extra. It switches loading, clicking, detail display and player
     * naming to the library branch.
     */
    private boolean isPlex;
    private String plexIp = "";
    private String plexPort = "";
    private String plexToken = "";
    private String plexScheme = "";
    /**
     * Set only in the isPlex branch of onItemClicked. playVodLink and the chooser read its name
     * for the player title when isPlex is true.
     */
    private VodInfo selectedVodInfo;

    private Spinner sortSpinner;
    private Dialog playerDialog,externalPlayerDialog;
    /**
     * A separate preferences file. Here it supplies the fav_channel_update flag that decides
     * whether onStop refreshes the favorites channel.
     */
    private SharedPreferences vodPrefs;
    /**
     * Each keyCode field pairs with the function field of the same position. -1 means unassigned,
     * and since key codes are never negative, an unassigned slot never matches in onKeyUp.
     */
    private int firstKeyCode = -1;
    private int secondKeyCode = -1;
    private int thirdKeyCode = -1;
    private int fourthKeyCode = -1;
    private int fifthKeyCode = -1;
    private int sixKeyCode = -1;
    private int sevenKeyCode = -1;
    private int eightKeyCode = -1;
    private int nineKeyCode = -1;
    private int tenKeyCode = -1;
    /**
     * handleKeyAction acts only on "OPEN_LIVE_TV" and "OPEN_SERIES". Any other value, including
     * the default "none", does nothing, although onKeyUp still consumes the key.
     */
    private String firstFunction = "";
    private String secondFunction = "";
    private String thirdFunction = "";
    private String fourthFunction = "";
    private String fifthFunction = "";
    private String sixFunction = "";
    private String sevenFunction = "";
    private String eightFunction = "";
    private String nineFunction = "";
    private String tenFunction = "";
    /**
     * Read once in onCreate to choose between the scaled and the normal layout.
     */
    private boolean scaleMode = false;
    /**
     * Set by the checkbox in showPlayerChooser and read by that dialog's built-in row and by
     * onPlayerChosen. Nothing clears it when a new chooser opens, so an earlier tick stays in
     * effect.
     */
    private boolean defaultPlayerChecked = false;
    /**
     * Mirrors the vertical_on preference. The vertical checkbox listener writes both this field
     * and the preference.
     */
    private boolean verticalOn = false;
    /** The search box's watcher for the selected category; a new selection replaces it. */
    private TextWatcher searchWatcher;
    /**
     * Home-screen channel records loaded in onCreate from the leanback JSON file.
     * refreshFavoritesChannel replaces the programs of the favorites channel, and
     * saveLeanbackChannels writes the list back out.
     */
    private List<LeanbackChannel> channelGroups = new ArrayList<>();
    /**
     * Both flags are derived from channel names while onCreate loads the channel records, and
     * showVodSettings uses them to set its switches.
     */
    private boolean hasFavChannel = false;
    private boolean hasVodChannel = false;
    /**
     * Loaded from vodPrefs. When true, onStop rebuilds and saves the favorites channel.
     */
    private boolean updateFavChannels = false;
    private List<String> groupNames = new ArrayList<>();
    /**
     * Holds category names. CategoryAdapter hides the groups listed here, and saveHiddenGroups
     * stores it under the key "hidden_groups".
     */
    private List<String> hiddenGroups = new ArrayList<>();
    private GroupManagerAdapter groupManagerAdapter;
    private CategoryAdapter categoryAdapter;

    /**
     * Filled by the load task: API categories, or library sections in the isPlex branch. Empty
     * categories remain in this list, so its indices do not line up with groupedItems.
     */
    private List<Category> categories=new ArrayList<>();
    /**
     * Writes channelGroups as one JSON object keyed "0", "1", …, where each value is a one-element
     * array holding the channel object. With two channels, for example, the keys are "0" and "1".
     * onCreate reads this exact nesting back, so the two must change together. Any exception is
     * discarded without a message.
     */
    private void saveLeanbackChannels() {
        try {
            JSONObject channelsObject = new JSONObject();
            for (int i=0;i<channelGroups.size();i++) {
                Log.d("Robin", "saveAndroidTvChannelsList: "+channelGroups.get(i).getName());
                JSONArray channelArray = new JSONArray();
                JSONArray programsArray = new JSONArray();

                JSONObject channelObj = new JSONObject();
                channelObj.put("name",channelGroups.get(i).getName());
                channelObj.put("id",channelGroups.get(i).getId());
                channelObj.put("nickname",channelGroups.get(i).getNickname());
                List<LeanbackProgram> programs = channelGroups.get(i).getPrograms();
                JSONObject programsObject = new JSONObject();
                // Programs go into a single object keyed "0".."n-1", which is wrapped in
                // programsArray. The reader takes element 0 of that array and walks the keys in
                // order.
                for (int t=0; t<programs.size();t++) {
                    JSONArray programObject = new JSONArray();
                    // The positions inside each program array form the file format: 0 is the id, 1
                    // the titles, 2 the next programs and 3 the transport stream ids. onCreate
                    // reads them back by these positions as long, strings, longs and longs.
                    programObject.put(programs.get(t).getProgramId());
                    programObject.put(new JSONArray(programs.get(t).getTitles()));
                    programObject.put(new JSONArray(programs.get(t).getNextPrograms()));
                    programObject.put(new JSONArray(programs.get(t).getTransportStreamIds()));
                    programsObject.put(""+t,programObject);
                }
                programsArray.put(programsObject);
                channelObj.put("programs",programsArray);
                channelArray.put(channelObj);
                channelsObject.put(""+i,channelArray);
            }
            // The file name is the nickname followed by "_leanback_channels.json", which is the
            // same name onCreate reads.
            AppUtils.writeJson(getFilesDir().getAbsolutePath().toString()+"/"+nickname+"_leanback_channels.json",channelsObject);
        } catch (Exception e) {

        }
    }

    /**
     * Writes {"hidden_groups": [...]}. The file name joins the nickname and
     * "vod_hidden_groups.json" with no separator, and onCreate reads the same name, so both must
     * stay identical.
     */
    private void saveHiddenGroups() {
        try {
            JSONObject hiddenObj = new JSONObject();
            hiddenObj.put("hidden_groups",new JSONArray(hiddenGroups));
            AppUtils.writeJson(getFilesDir()+"/"+nickname+"vod_hidden_groups.json",hiddenObj);
        } catch (Exception e) {

        }
    }

    /**
     * Runs off the main thread from FavoritesChannelUpdateTask. It first deletes each stored
     * preview program of the channel named nickname + " VOD Favorites" from the TV provider, then
     * inserts a fresh program for each current favorite and records the new ids.
     * saveLeanbackChannels must run afterwards so that the file holds those ids.
     */
    private void refreshFavoritesChannel() {
        try {
            for (LeanbackChannel channelGroup:channelGroups) {
                if (channelGroup.getName().equals(nickname+" VOD Favorites")) {
                    for (LeanbackProgram prog:channelGroup.getPrograms()) {
                        // Each delete has its own try, so one failed delete does not stop the
                        // others. The list is still cleared afterwards.
                        try {
                            getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(prog.getProgramId()), null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    channelGroup.setPrograms(new ArrayList<>());
                }
            }

            List<LeanbackProgram> programs = new ArrayList<>();
            List<VodItem> favoriteItems = new ArrayList<>();
            // Favorites are taken in vodStreams order, not in the order they were added. That
            // order becomes the order of the programs in the channel.
            for (VodItem item:vodStreams) {
                if (favoriteNames.contains(item.getName())) {
                    favoriteItems.add(item);
                }
            }
            for (LeanbackChannel channelGroup:channelGroups) {
                if (channelGroup.getName().equals(nickname+" VOD Favorites")) {
                    for (VodItem item:favoriteItems) {
                        PreviewProgram program = buildVodChannelProgram(item,channelGroup.getId());
                        // insert returns the new row's Uri, and ContentUris.parseId takes the
                        // trailing numeric id, which is the id later used for deletion. An
                        // exception here jumps to the outer catch, so programs inserted before it
                        // are not recorded in channelGroups.
                        Uri uri = getContentResolver().insert(TvContractCompat.PreviewPrograms.CONTENT_URI,program.toContentValues());
                        long programId = ContentUris.parseId(uri);
                        programs.add(new LeanbackProgram(programId,new ArrayList<String>(),new ArrayList<>(),new ArrayList<>()));
                    }
                    channelGroup.setPrograms(programs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Second stage of the device check; closes the app when the device is not listed.
    private void checkDeviceAuthorization() {
        // The device name is the hardware address of the interface named by R.string.wlnw. Each
        // byte is written as lowercase hex without zero padding and the bytes are joined by
        // colons, so the bytes 0x0A, 0x1B give "a:1b". verifyAccess builds the name the same way,
        // and both stages must agree so that they look up the same device.
        String devName="Unknown";
        String mac = "Unknown";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface:interfaces) {
                if (networkInterface.getName().equalsIgnoreCase(getString(R.string.wlnw))) {
                    byte[] bytes = networkInterface.getHardwareAddress();
                    if (bytes == null)
                        mac = "Unknown";
                    StringBuilder buffer = new StringBuilder();
                    for (byte b:bytes) {
                        buffer.append(Integer.toHexString(b & 0xff) + ":");
                    }
                    // Removes the trailing colon that the loop appends after the last byte.
                    if (buffer.length() > 0) {
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    mac = buffer.toString();
                }
            }
        } catch (Exception ex) {

        }
        // When no address was found, AppUtils.getMacAddress("eth0") supplies the name instead. If
        // that throws, devName stays "Unknown".
        if (mac.equalsIgnoreCase("Unknown")) {
            try {
                String mac1 = AppUtils.getMacAddress("eth0");
                devName=mac1;
            } catch (Exception e) {

            }
        } else
            devName=mac;

        // The chain's task yields a DocumentSnapshot. A failed task ends only this activity
        // through finish(), while the rejections inside the listeners call finishAffinity(), which
        // also closes the activities below it in the task.
        firestore.a(getString(R.string.space2)).n(getString(R.string.risk)).f(getString(R.string.epgList)).n(devName).i().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    try {
                        String firmw = task.getResult().q(getString(R.string.dull));
                        String fir2mw = task.getResult().q(getString(R.string.cpu));
                        // Both fields must be non-empty before the second lookup runs. When either
                        // is empty nothing happens here, and any exception in this block counts as
                        // a rejection.
                        if (!firmw.isEmpty() && !fir2mw.isEmpty()) {
                            firestore.a(getString(R.string.fsss)).n(getString(R.string.xxxx)).f(getString(R.string.second_bar)).n(fir2mw).i().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    // A false flag calls finishAffinity, but the method goes on,
                                    // so the checks below still run on the same snapshot.
                                    boolean isValid = task.getResult().j(getString(R.string.string));
                                    if (!isValid) {
                                        finishAffinity();
                                    }
                                    DocumentSnapshot snapshot = task.getResult();
                                    String size = snapshot.q("size");
                                    // Two matching schemes. Without a "size" field, firmw must
                                    // equal one of five fixed fields, ignoring case. With "size",
                                    // it must match one of two fields, or one of the fields "ram2"
                                    // to "ram(size-1)" exactly. For size "5", that means ram2,
                                    // ram3 and ram4.
                                    if (size==null) {
                                        String vod = task.getResult().q(getString(R.string.vod));
                                        String vod2 = task.getResult().q(getString(R.string.vod2));
                                        String vod4 = task.getResult().q(getString(R.string.vod4));
                                        String vod5 = task.getResult().q(getString(R.string.vod5));
                                        String vod6 = task.getResult().q(getString(R.string.vod6));

                                        if (!firmw.equalsIgnoreCase(vod4) && !firmw.equalsIgnoreCase(vod2) && !firmw.equalsIgnoreCase(vod6) && !firmw.equalsIgnoreCase(vod5) && !firmw.equalsIgnoreCase(vod)) {
                                            finishAffinity();
                                        }
                                    } else {
                                        String fir_5 = task.getResult().q(getString(R.string.vod));
                                        String fir_2 = task.getResult().q(getString(R.string.vod2));
                                        if (!firmw.equalsIgnoreCase(fir_2) && !firmw.equalsIgnoreCase(fir_5)) {
                                            boolean b = false;
                                            // size must be a decimal integer string. A value of 2
                                            // or less leaves the loop empty, so only the two named
                                            // fields can match.
                                            int mySize = Integer.parseInt(size);
                                            for (int i = 2; i < mySize; i++) {
                                                String last5 = snapshot.q("ram" + i);
                                                if (last5.equals(firmw)) {
                                                    b = true;
                                                }
                                            }
                                            if (!b)
                                                finishAffinity();
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    finishAffinity();
                                }
                            });
                        }
                    } catch (Exception e) {
                        finishAffinity();
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed lookup ends only this activity, while rejected data uses
                // finishAffinity.
                finish();
            }
        });
    }

    /**
     * Makes two requests one after the other on a background thread: one for categories and one
     * for streams. The returned flag is not read: onPostExecute decides everything from what is in
     * vodStreams and categories.
     */
    public class XtreamVodLoadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // The action parameter selects the endpoint. The same credentials are sent in both
                // queries.
                String query = "username=" + username + "&password=" + password+"&action=get_vod_categories";

                Log.d("Robin", "doInBackground: " + vodLink);

                ApiClient client = new ApiClient(vodLink, query, getApplicationContext());
                // Assigns the fields from the background thread. onPostExecute runs on the main
                // thread after doInBackground returns, so it sees these values.
                categories = client.getVodCategories();

                query = "username=" + username + "&password=" + password + "&action=get_vod_streams";
                client = new ApiClient(vodLink, query, getApplicationContext());
                vodStreams = client.getVodStreams();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The message is created with finish set to true, so dismissing it closes the screen.
            // Grouping and setupGrids still run before the user dismisses it.
            if (vodStreams.isEmpty()) {
                showMessage("Error","Seems like your provider does not offer VOD service!",true);
            }
            findViewById(R.id.vodProgressBar).setVisibility(View.GONE);

            // Without categories, every stream forms one group. Otherwise streams are grouped by
            // exact category-id match. With categories 1 and 2 and streams in categories 1, 2 and
            // 3, two groups are formed, and the category-3 stream stays only in vodStreams, where
            // favorites can still find it.
            if (categories.isEmpty()) {
                if (!vodStreams.isEmpty())
                    groupedItems.add(vodStreams);
            }
            else {
                if (!vodStreams.isEmpty()) {
                    for (int i = 0; i < categories.size(); i++) {
                        String catId = categories.get(i).getId();
                        String catName = categories.get(i).getName();
                        List<VodItem> categoryItems = new ArrayList<>();
                        for (int t = 0; t < vodStreams.size(); t++) {
                            // Every category is scanned against every stream, so the cost grows
                            // with categories times streams. setCategoryName changes the shared
                            // VodItem, so the grids show the resolved name.
                            if (vodStreams.get(t).getCategoryId().equals(catId)) {
                                vodStreams.get(t).setCategoryName(catName);
                                categoryItems.add(vodStreams.get(t));
                            }
                        }
                        // Empty categories add no group, which is why groupedItems indices can
                        // differ from categories indices.
                        if (!categoryItems.isEmpty())
                            groupedItems.add(categoryItems);
                    }
                }

            }
            // setupGrids expects groupedItems to hold only category groups at this point, because
            // it prepends the ALL and favorites slots itself.
            setupGrids();
        }
    }

    /**
     * Fetches details for one movie id on a background thread, then shows them either in a dialog
     * or in the inline info panel.
     */
    public class VodInfoLoadTask extends AsyncTask<Integer, Integer, VodInfo> {
        @Override
        protected VodInfo doInBackground(Integer... vodIds) {

            try {
                String query = "username=" + username + "&password=" + password+"&action=get_vod_info&vod_id="+vodIds[0];

                ApiClient client = new ApiClient(vodLink, query, getApplicationContext());

                return client.getVodInfo();
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Returns an empty VodInfo on error, so onPostExecute still runs and falls back to
            // lastClickedItem for the id.
            return new VodInfo();
        }

        @Override
        protected void onPostExecute(VodInfo vodInfo) {
            // The vertical grid opens the full details dialog. The horizontal grid fills the
            // inline panel and makes its play row play the movie.
            if (verticalItemsGrid.getVisibility()==View.VISIBLE) {
                int id = vodInfo.getId();
                if (id==0)
                    id = lastClickedItem.getId();
                // The stream link keeps vodLink up to its first "player", then adds
                // movie/username/password/id.extension. A vodLink ending ".../player_api.php" with
                // id 42 and extension "mkv" gives ".../movie/username/password/42.mkv".
                String streamLink = vodLink.substring(0,vodLink.indexOf("player"))+"movie/"+username+"/"+password+"/"+id+"."+lastClickedItem.getExtension();
                vodInfo.setStreamLink(streamLink);
                showVodInfoDialog(vodInfo);
            } else {
                LinearLayout info = findViewById(R.id.infoLayout);
                info.setVisibility(View.VISIBLE);
                LinearLayout playLayout = findViewById(R.id.playLayout);
                showVodInfo(vodInfo);

                int id = vodInfo.getId();
                if (id==0)
                    id = lastClickedItem.getId();

                // The link is attached after showVodInfo has run, so the info panel is filled
                // before the play row gets its target.
                String streamLink = vodLink.substring(0,vodLink.indexOf("player"))+"movie/"+username+"/"+password+"/"+id+"."+lastClickedItem.getExtension();
                vodInfo.setStreamLink(streamLink);
                playLayout.requestFocus();
                // Each load sets a new listener, so the play row always plays the most recently
                // loaded movie.
                playLayout.setOnClickListener(v -> {
                    playVodLink(vodInfo.getStreamLink());
                });
            }

        }
    }

    private void playVodLink(String url) {
        String defPlayer = preferences.getString("default_player_vod", "");
        if (!defPlayer.isEmpty()) {
            try {
                if (defPlayer.equalsIgnoreCase("iMPlayer")) {
                    Intent intent = new Intent(Parsing.this, PlayerActivity.class);
                    intent.putExtra("link", url);
                    intent.putExtra("catchup", true);
                    // The title comes from selectedVodInfo in the isPlex branch, because
                    // lastClickedItem is set only in the other branch.
                    if (isPlex) {
                        intent.putExtra("name", selectedVodInfo.getName());
                    } else
                        intent.putExtra("name", lastClickedItem.getName());

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.setPackage(defPlayer);
                    startActivity(intent);
                }
            } catch (Exception ex) {
                showPlayerChooser(url);
            }
        } else {
            showPlayerChooser(url);
        }
    }

    /**
     * Loads library sections and their items on a background thread. Unlike the other load task,
     * it groups everything here and then flattens all groups into vodStreams, so favorites and
     * search see every item.
     */
    public class PlexLibraryLoadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                // The base URL is built from scheme, ip and port, and the token travels as the
                // X-Plex-Token query parameter on each request.
                String plexBaseUrl = plexScheme + "://" + plexIp + ":" + plexPort;
                String plexMovieSectionsUrl = plexScheme + "://" + plexIp + ":" + plexPort + "/library/sections";
                Log.d("Robin", "doInBackground: " + plexBaseUrl+"\nsection: "+plexMovieSectionsUrl);
                ApiClient client = new ApiClient(vodLink,"",getApplicationContext());
                // The ApiClient is built with an empty query, because each call here is given its
                // full URL.
                categories = client.getPlexSections(plexMovieSectionsUrl + "?X-Plex-Token=" + plexToken, "movie",false);
                for (Category category:categories) {
                    List<VodItem> groupItems = new ArrayList<>();
                    // Each section is requested at sections/<id>/all. The section name is passed
                    // along for the items, and sections that return no items add no group.
                    groupItems = client.getPlexItems(plexMovieSectionsUrl + "/" + category.getId() + "/all?X-Plex-Token=" + plexToken, plexBaseUrl, plexToken, category.getName());
                    if (!groupItems.isEmpty())
                        groupedItems.add(groupItems);
                }
                for (List<VodItem> group:groupedItems)
                    vodStreams.addAll(group);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (vodStreams.isEmpty()) {
                showMessage("Error","Seems like your provider does not offer VOD service!",true);
            }
            findViewById(R.id.vodProgressBar).setVisibility(View.GONE);
            // Unlike the other load task, the grouping was already done in the background, so
            // setupGrids can be called straight away.
            setupGrids();
        }
    }

    // First stage of the device check; continues with checkDeviceAuthorization() when the device is known.
    private void verifyAccess() {
        String devName="Unknown";
        String mac = "Unknown";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface:interfaces) {
                if (networkInterface.getName().equalsIgnoreCase(getString(R.string.wlnw))) {
                    byte[] bytes = networkInterface.getHardwareAddress();
                    if (bytes == null)
                        mac = "Unknown";
                    StringBuilder buffer = new StringBuilder();
                    for (byte b:bytes) {
                        buffer.append(Integer.toHexString(b & 0xff) + ":");
                    }
                    if (buffer.length() > 0) {
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    mac = buffer.toString();
                }
            }
        } catch (Exception ex) {

        }
        if (mac.equalsIgnoreCase("Unknown")) {
            try {
                String mac1 = AppUtils.getMacAddress("eth0");
                devName=mac1;
            } catch (Exception e) {

            }
        } else
            devName=mac;

        // The firestore field is assigned here, and checkDeviceAuthorization relies on it. That is
        // safe because checkDeviceAuthorization is only called from the listener below, which runs
        // after this line.
        firestore = FirebaseFirestore.f();

        // The first lookup passes only when both fields are non-empty. Empty fields or an
        // exception call finishAffinity, and a failed task calls finish.
        firestore.a(getString(R.string.epg_data)).n(getString(R.string.date_list)).f(getString(R.string.epgList)).n(devName).i().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    try {
                        String firmw = task.getResult().q(getString(R.string.dull));
                        String fir2mw = task.getResult().q(getString(R.string.cpu));
                        if (!firmw.isEmpty() && !fir2mw.isEmpty()) {
                            checkDeviceAuthorization();
                        } else
                            finishAffinity();
                    } catch (Exception e) {
                        finishAffinity();
                    }
                }

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finish();
            }
        });


    }



    private void showPlayerChooser(String url) {
        List<String> playerLabels = new ArrayList<>();
        Dialog dialog = new Dialog(this);
        View view = getLayoutInflater().inflate(R.layout.external_player_vod_layout,null);
        // Kept in the field so that onPlayerChosen can close this dialog after a pick.
        // playerDialog is set to the same dialog further down.
        externalPlayerDialog = dialog;
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackages = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> videoHandlers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (videoHandlers != null && videoHandlers.size() > 0) {
            for (int i=0;i<videoHandlers.size();i++) {
                String name = InfaApplication.infaLoadLabel(videoHandlers.get(i),packageManager).toString();
                // Both tests pass only for a label that is exactly "iMPlayer". A label such as
                // "IMPLAYER" passes the first test but fails the case-sensitive contains, so it
                // stays in the list.
                if (name.equalsIgnoreCase("iMPlayer") && name.contains("iMPlayer"))
                    continue;
                else
                    playerLabels.add(name);
            }
        }
        // Matching is by label substring, so an app labelled "Player" would match a handler
        // labelled "Video Player" and be listed.
        for (int i=0;i<installedPackages.size();i++) {
            PackageInfo info = installedPackages.get(i);
            String name = InfaApplication.infaLoadLabel(info.applicationInfo,getPackageManager()).toString();
            // System apps are left out even when they can handle video.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String label:playerLabels) {
                    if (label.contains(name)) {
                        playerPackages.add(info);
                        break;
                    }
                }
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);
        VerticalGridView grid = view.findViewById(R.id.recyclerView);
        // The adapter gets the stream url and this activity. onPlayerChosen is the method here
        // that takes a chosen package together with a url.
        grid.setAdapter(new LaunchedPlayer(playerPackages,url,getApplicationContext(),Parsing.this));
        grid.requestFocus();
        grid.smoothScrollToPosition(0);
        grid.scrollToPosition(0);
        dialog.setContentView(view);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playerDialog = dialog;

        try {
            grid.smoothScrollToPosition(0);
            grid.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CheckBox checkBox = view.findViewById(R.id.defaultPlayer);
        // The tick is only held in defaultPlayerChecked. It is saved when a row is chosen, by the
        // built-in row below or by onPlayerChosen.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                defaultPlayerChecked = true;
            } else
                defaultPlayerChecked = false;
        });

        // When no external player matched, the dialog that was just shown is cancelled and
        // playback goes straight to PlayerActivity.
        if (playerPackages.isEmpty()) {
            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent playerIntent = new Intent(Parsing.this, PlayerActivity.class);
            playerIntent.putExtra("link", url);
            playerIntent.putExtra("catchup", true);
            if (isPlex)
                playerIntent.putExtra("name", selectedVodInfo.getName());
            else
                playerIntent.putExtra("name", lastClickedItem.getName());
            startActivity(playerIntent);
        }

        LinearLayout builtInPlayerRow = view.findViewById(R.id.row);
        // The built-in row stores "iMPlayer" as the default only when the box is ticked, then
        // plays in PlayerActivity with the same extras as playVodLink.
        builtInPlayerRow.setOnClickListener(v -> {
            if (defaultPlayerChecked) {
                preferences.edit().putString("default_player_vod", "iMPlayer").apply();
            }

            try {
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent playerIntent = new Intent(Parsing.this, PlayerActivity.class);
            playerIntent.putExtra("link", url);
            playerIntent.putExtra("catchup", true);
            if (isPlex)
                playerIntent.putExtra("name", selectedVodInfo.getName());
            else
                playerIntent.putExtra("name", lastClickedItem.getName());

            startActivity(playerIntent);
        });
    }

    /**
     * Lists players the same way as showPlayerChooser, but only to save a default: picks reach
     * onPlayerPicked, which closes playerDialog. The data Uri is the literal text "link", because
     * no movie is played from here.
     */
    private void showExternalPlayerPicker() {
        List<String> playerLabels = new ArrayList<>();
        Dialog dialog = new Dialog(this);
        View view = getLayoutInflater().inflate(R.layout.external_player_vod_layout,null);
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
        List<PackageInfo> playerPackages = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> videoHandlers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if (videoHandlers != null && videoHandlers.size() > 0) {
            for (int i=0;i<videoHandlers.size();i++) {
                String name = InfaApplication.infaLoadLabel(videoHandlers.get(i),packageManager).toString();
                if (name.equalsIgnoreCase("iMPlayer") && name.contains("iMPlayer"))
                    continue;
                else
                    playerLabels.add(name);
            }
        }
        for (int i=0;i<installedPackages.size();i++) {
            PackageInfo info = installedPackages.get(i);
            String name = InfaApplication.infaLoadLabel(info.applicationInfo,getPackageManager()).toString();
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String label:playerLabels) {
                    if (label.contains(name)) {
                        playerPackages.add(info);
                        break;
                    }
                }
            }
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);
        VerticalGridView grid = view.findViewById(R.id.recyclerView);
        grid.setAdapter(new PlayerPickerAdapter(playerPackages,getApplicationContext(),Parsing.this));
        grid.requestFocus();
        grid.smoothScrollToPosition(0);
        grid.scrollToPosition(0);
        dialog.setContentView(view);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        playerDialog = dialog;

        try {
            grid.smoothScrollToPosition(0);
            grid.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CheckBox checkBox = view.findViewById(R.id.defaultPlayer);
        // The box is hidden because every choice in this dialog is saved as the default.
        checkBox.setVisibility(View.GONE);

        LinearLayout builtInPlayerRow = view.findViewById(R.id.row);
        builtInPlayerRow.setOnClickListener(v -> {
            // The built-in row always saves "iMPlayer" as the default and only closes the dialog;
            // nothing plays.
            preferences.edit().putString("default_player_vod", "iMPlayer").apply();
            dialog.cancel();
        });
    }

    /**
     * Fills the inline info panel. The backdrop is used when it is non-empty, otherwise the cover.
     */
    private void showVodInfo(VodInfo vodInfo) {
        LinearLayout infoLayout = findViewById(R.id.infoLayout);
        infoLayout.setVisibility(View.VISIBLE);

        // In the isPlex branch the play row is hidden, because a click on the item already plays
        // it.
        if (isPlex) {
            LinearLayout playLayout = findViewById(R.id.playLayout);
            playLayout.setVisibility(View.GONE);
        }
        ImageView imageView = findViewById(R.id.imageView);

        TextView cast = findViewById(R.id.mainCast);
        TextView desc = findViewById(R.id.mainDescription);
        cast.setText("Cast: "+vodInfo.getCast());
        desc.setText(vodInfo.getDescription());
        desc.setSelected(true);
        AppUtils.loadImage(imageView,
                !vodInfo.getBackdrop().isEmpty() ? Uri.parse(vodInfo.getBackdrop()) :
                        Uri.parse(vodInfo.getCover()),
                getApplicationContext());
    }

    /**
     * A full-screen dialog over a blurred capture of the current window. Only the cancel button is
     * shown. If the blur throws, the dialog still appears without it.
     */
    private void showMessage(String title,String message,boolean finish) {
        final Dialog dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogView = getLayoutInflater().inflate(R.layout.general_dialog, null);
        ImageView imageView = dialogView.findViewById(R.id.imageView);
        View decorView = getWindow().getDecorView();
        TextView title_text = dialogView.findViewById(butterknife.R.id.title);
        TextView message_text = dialogView.findViewById(R.id.descTextView);
        title_text.setText(title);
        message_text.setText(message);
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        Button yesButton = dialogView.findViewById(R.id.yes);
        try {
            jp.wasabeef.blurry.Blurry.Composer composer = jp.wasabeef.blurry.Blurry.with(this);
            composer.radius(10);
            composer.sampling(5);
            composer.capture(decorView).into(imageView);
        } catch (Exception e) {
        }
        dialog.setContentView(dialogView);
        dialog.show();

        yesButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With finish set, dismissing the dialog also ends this activity.
                if (finish) {
                    dialog.cancel();
                    Parsing.this.finish();
                }
                else
                    dialog.cancel();
            }
        });
    }

    /**
     * Sets the main screen background and opens a full-screen details dialog with play and
     * favorite actions. Any exception while building it is caught, and no dialog appears.
     */
    private void showVodInfoDialog(VodInfo vodInfo) {
        try {
            String name = vodInfo.getName();
            String cast = vodInfo.getCast();
            String releaseDate = vodInfo.getReleaseDate();
            String genre = vodInfo.getGenre();
            String desc = vodInfo.getDescription();
            String streamLink = vodInfo.getStreamLink();
            Uri backgroundUri = !vodInfo.getBackdrop().isEmpty() ? Uri.parse(vodInfo.getBackdrop()) :
                    Uri.parse(vodInfo.getCover());
            ImageView imageView = findViewById(R.id.imageView);
            AppUtils.loadImage(imageView,backgroundUri,getApplicationContext());

            Uri coverUri = Uri.parse(vodInfo.getCover());
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View dialogView = getLayoutInflater().inflate(R.layout.vod_dialog, null);
            ImageView background = dialogView.findViewById(R.id.movieBackground);
            ImageView vodImage = dialogView.findViewById(R.id.itemLayoutImageView);
            Glide.with(this)
                    .load(backgroundUri)
                    .into(background);
            Glide.with(this)
                    .load(coverUri)
                    .into(vodImage);
            TextView movieTitle = dialogView.findViewById(R.id.movieTitle);
            TextView descText = dialogView.findViewById(R.id.descTextView);
            TextView castText = dialogView.findViewById(R.id.castTextView);
            TextView genreText = dialogView.findViewById(R.id.genreTextView);
            TextView releaseText = dialogView.findViewById(R.id.releaseDateView);
            TextView favText = dialogView.findViewById(R.id.favText);
            ImageView favImage = dialogView.findViewById(R.id.favIcon);

            movieTitle.setText(name);
            descText.setText(desc);
            castText.setText(cast);
            genreText.setText(genre);
            releaseText.setText(releaseDate);

            LinearLayout play = dialogView.findViewById(R.id.playLayout);
            LinearLayout fav = dialogView.findViewById(R.id.favLayout);

            // The label stays as the layout default unless the name is a favorite. The toggle
            // below adds only when the label contains "Add".
            if (favoriteNames.contains(name))
                favText.setText("Remove From Favorites");

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    playVodLink(streamLink);
                }
            });
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle changes selectedItem's name, while the opening label came from
                    // vodInfo's name. Each toggle rewrites the whole favorites file.
                    if (favText.getText().toString().contains("Add")) {
                        favoriteNames.add(selectedItem.getName());
                        try {
                            JSONObject fav = new JSONObject();
                            fav.put("fav", new JSONArray(favoriteNames));
                            AppUtils.writeJson(getFilesDir()+"/"+nickname+"_vod_fav.json",fav);
                        } catch (Exception e) {

                        }
                        favText.setText("Remove From Favorites");
                        Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                        Glide.with(Parsing.this)
                                .load(starIcon)
                                .into(favImage);
                    } else {
                        favoriteNames.remove(selectedItem.getName());
                        try {
                            JSONObject fav = new JSONObject();
                            fav.put("fav", new JSONArray(favoriteNames));
                            AppUtils.writeJson(getFilesDir()+"/"+nickname+"_vod_fav.json",fav);
                        } catch (Exception e) {

                        }
                        favText.setText("Add to Favorites");
                        Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                        Glide.with(Parsing.this)
                                .load(starIcon)
                                .into(favImage);
                    }
                    // The main favorite button's label and icon follow the new state.
                    showItemDetails(selectedItem);
                    }
            });
            dialog.setContentView(dialogView);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a movie-type home-screen program for one item. It uses the same stream-link rule as
     * VodInfoLoadTask and a 2:3 poster taken from the stream icon.
     */
    private PreviewProgram buildVodChannelProgram(VodItem item,long channelId) {
        String streamLink = vodLink.substring(0,vodLink.indexOf("player"))+"movie/"+username+"/"+password+"/"+item.getId()+"."+item.getExtension();
        Uri icon = Uri.parse(item.getStreamIcon());
        String infoQuery = "username="+username+"&password="+password+"&action=get_vod_info&vod_id="+item.getId();
        // The intent Uri carries the name, nickname, channel id, stream link, vodLink and an info
        // query, so that a launch from the home screen can fetch details and play the movie.
        Uri intentUri = ChannelUriBuilder.buildVodIntentUri(item.getName(),nickname, channelId, streamLink,vodLink,infoQuery);
        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        builder.setChannelId(channelId);
        builder.setType(TvContract.PreviewPrograms.TYPE_MOVIE);
        builder.setTitle(item.getName());
        builder.setPosterArtUri(icon);
        builder.setIntentUri(intentUri);
        builder.setPosterArtAspectRatio(TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
        // The item name is used as the internal provider id, so two items with the same name get
        // the same id.
        builder.setInternalProviderId(item.getName());
        builder.setDescription("Click in order to play the movie.");
        return builder.build();
    }

    /**
     * Opens the settings menu. The two channel layouts are looked up but given no click handlers,
     * so selecting them does nothing.
     */
    private void showSettingsMenu() {
        final Dialog dialog = new Dialog(this, R.style.PauseDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.settings_menu_vod, null);
        LinearLayout liveLayout = dialogView.findViewById(R.id.liveLayout);
        LinearLayout tvLayout = dialogView.findViewById(R.id.tvLayout);
        LinearLayout settings = dialogView.findViewById(R.id.settingsLayout);
        LinearLayout settingsExit = dialogView.findViewById(R.id.settingsExitLayout);
        LinearLayout buildFavLayout = dialogView.findViewById(R.id.buildFavChannelLayout);
        LinearLayout buildVodLayout = dialogView.findViewById(R.id.buildVodChannelsLayout);
        dialog.setContentView(dialogView);
        dialog.show();

        // Returns RESULT_OK with an empty intent and finishes, giving control back to the activity
        // that started this one.
        liveLayout.setOnClickListener(v -> {
            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        });

        // The intent is chosen from the default_series_theme preference and carries the same
        // credentials and library extras this screen received, then this screen finishes.
        tvLayout.setOnClickListener(v -> {
            Intent intent = AppUtils.getVodIntent(false,preferences.getString("default_series_theme","Apple"),Parsing.this);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);

            if (isPlex) {
                intent.putExtra("plex", true);
                intent.putExtra("ip",plexIp);
                intent.putExtra("port",plexPort);
                intent.putExtra("token",plexToken);
                intent.putExtra("scheme",plexScheme);
            }

            startActivity(intent);
            finish();
        });

        settings.setOnClickListener(v -> {
            showVodSettings();
            dialog.cancel();
        });

        // Closes this activity and all the ones below it in the task.
        settingsExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });
    }

    /**
     * Shows the inline settings panel. The three channel switches start from the loaded flags, but
     * switching any of them on shows a notice and turns it off again, so none can stay on from
     * this screen.
     */
    private void showVodSettings() {
        LinearLayout settingsLayout = findViewById(R.id.vodSettingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);

        Switch buildFavChannel = findViewById(R.id.buildFavChannelSwitch);
        Switch updateFavSwitch = findViewById(R.id.updateFavChannelsSwitch);
        Switch buildChannelsSwitch = findViewById(R.id.buildChannelsSwitch);
        LinearLayout defPlayer = findViewById(R.id.defautPlayerVodLayout);
        LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);


        buildFavChannel.setChecked(hasFavChannel);
        updateFavSwitch.setChecked(updateFavChannels);
        buildChannelsSwitch.setChecked(hasVodChannel);

        TextView androidTvText = findViewById(R.id.androidTvSettingsText);
        boolean hasLiveTv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
        buildFavChannel.requestFocus();
        // Without the live-TV system feature the switches are disabled, and focus moves to the
        // default-player row.
        if (!hasLiveTv) {
            buildFavChannel.setEnabled(false);
            updateFavSwitch.setEnabled(false);
            buildChannelsSwitch.setEnabled(false);
            defPlayer.requestFocus();
        }

        buildFavChannel.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvText.setText("ON: Will build a "+nickname+" favorites channel at your Android TV home screen.\nOFF: Will delete the channel made at your home screen\n\nNOTE: This feature is available ONLY for official Android TV users");
        });

        // setChecked(false) inside the listener calls the listener again with false, which does
        // nothing.
        buildFavChannel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessage("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                buildFavChannel.setChecked(false);
            }
        });

        buildChannelsSwitch.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvText.setText("ON: Will build all available VOD catefories at your Android TV home screen.\nOFF: Will delete all the VOD channels made at your home screen\n\nNOTE: For providers who provide a large VOD library, it might take up to 1 minute in order to build all of the channels, please do not turn this feature off until the channels build is done!\n\nNOTE: This feature is available ONLY for official Android TV users");
        });

        buildChannelsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessage("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                buildChannelsSwitch.setChecked(false);
            }
        });

        updateFavSwitch.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvText.setText("Will refresh the VOD favorites channel at your home screen everytime VOD section is closed.");
        });

        updateFavSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMessage("Notie","This function is no longer supported from this theme, please make sure to your Apple theme for VOD and TV Series",false);
                updateFavSwitch.setChecked(false);
            }
        });

        defPlayer.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvText.setText("Set the default media player for VOD and Series content");
        });
        defPlayer.setOnClickListener(v -> {
            showExternalPlayerPicker();
        });

        groupManagerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            androidTvText.setText("Choose which VOD groups you would like to hide");
        });

        groupManagerLayout.setOnClickListener(v -> {
            showGroupManager();
        });
    }

    /**
     * Shows the hide-groups list. Names come from all categories, including empty ones. The back
     * button saves the result and passes it to the category adapter, the same steps onBackPressed
     * takes.
     */
    private void showGroupManager() {
        VerticalGridView grid = findViewById(R.id.settingsGroupManagerGrid);
        LinearLayout groupsLayout = findViewById(R.id.groupsHideLayout);
        groupsLayout.setVisibility(View.VISIBLE);


        // groupNames is rebuilt from categories each time the manager opens, and the adapter gets
        // a separate copy of the names.
        groupNames = new ArrayList<>();
        for (Category category:categories) {
            groupNames.add(category.getName());
        }
        List<String> names = new ArrayList<>();
        for (String g:groupNames){
            names.add(g);
        }

        groupManagerAdapter = new GroupManagerAdapter(names,hiddenGroups,Parsing.this);
        grid.setAdapter(groupManagerAdapter);
        grid.requestFocus();

        Button back = findViewById(R.id.groupsHideBack);
        // The hidden list is taken from the adapter only when the user leaves, so changes made
        // inside the list are not saved until then.
        back.setOnClickListener(v -> {
            if (groupManagerAdapter!=null) {
                hiddenGroups = groupManagerAdapter.getHiddenGroups();
            }
            saveHiddenGroups();
            groupsLayout.setVisibility(View.GONE);
            LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
            groupManagerLayout.requestFocus();
            if (categoryAdapter!=null) {
                try {
                    categoryAdapter.setHiddenGroups(hiddenGroups);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Called once loading has finished. It prepends the ALL and favorites slots, attaches the
     * category and item adapters, then loads key mappings, the vertical mode and the sort position
     * from preferences.
     */
    private void setupGrids() {
        try {
            List<VodItem> allItems = new ArrayList<>();
            for (int i=0;i<groupedItems.size();i++) {
                for (int t=0;t<groupedItems.get(i).size();t++) {
                    try {
                        // Each ALL entry is a new VodItem built from the original, so setting
                        // "ALL" on the first entry does not rename the category item it came from.
                        allItems.add(new VodItem(groupedItems.get(i).get(t)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                if (!allItems.isEmpty()) {
                    // Inserting at 0 twice gives [favorites, ALL, category…]. Groups of 3 and 2
                    // items become 4 lists: an empty one, one with 5, then 3 and 2. With no items
                    // nothing is inserted, and the index-1 lookups below fail inside their catch.
                    groupedItems.add(0, allItems);
                    groupedItems.get(0).get(0).setCategoryName("ALL");

                    List<VodItem> favorites = new ArrayList<>();

                    groupedItems.add(0, favorites);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        categoryGrid = findViewById(R.id.categoryGrid);
        itemsGrid = findViewById(R.id.itemsGrid);

        ImageButton menuButton = findViewById(R.id.menuButton);
        ImageButton catButton = findViewById(R.id.catButton);
        ImageButton favButton = findViewById(R.id.favButton);

        menuButton.setNextFocusDownId(R.id.itemsGrid);
        favButton.setNextFocusDownId(R.id.itemsGrid);
        catButton.setNextFocusDownId(R.id.itemsGrid);


        // The adapter gets the same groupedItems list. Hidden groups are applied again when
        // non-empty, as a separate call after construction.
        categoryAdapter = new CategoryAdapter(groupedItems, hiddenGroups, this,this);
        if (!hiddenGroups.isEmpty())
            categoryAdapter.setHiddenGroups(hiddenGroups);
        categoryGrid.setAdapter(categoryAdapter);

        categoryGrid.requestFocus();
        // Position 1 is the ALL slot, which matches the "ALL" title and the index-1 adapter below.
        categoryGrid.setSelectedPosition(1);
        try {
            TextView categoryName = findViewById(R.id.categoryName);
            categoryName.setText("ALL");
            ItemsAdapter itemsAdapter = new ItemsAdapter(groupedItems.get(1), this,this,false);
            itemsGrid.setAdapter(itemsAdapter);
            itemsGrid.setNumRows(1);
            if (groupedItems.get(1).get(0)!=null)
                showItemDetails(groupedItems.get(1).get(0));
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Mappings are read here and not in onCreate. Until loading finishes, every key code stays
        // -1 and onKeyUp matches no mapping.
        firstFunction = preferences.getString("first_func", "none");
        secondFunction = preferences.getString("second_func", "none");
        thirdFunction = preferences.getString("third_func", "none");
        // The keys are read exactly as written, including "forth_func" and "forth_code", so
        // whatever stores the mappings must use the same spelling.
        fourthFunction = preferences.getString("forth_func", "none");
        fifthFunction = preferences.getString("fifth_func", "none");
        sixFunction = preferences.getString("six_func", "none");
        sevenFunction = preferences.getString("seven_func", "none");
        eightFunction = preferences.getString("eight_func", "none");
        nineFunction = preferences.getString("nine_func", "none");
        tenFunction = preferences.getString("ten_func", "none");

        firstKeyCode = preferences.getInt("first_code", -1);
        secondKeyCode = preferences.getInt("second_code", -1);
        thirdKeyCode = preferences.getInt("third_code", -1);
        fourthKeyCode = preferences.getInt("forth_code", -1);
        fifthKeyCode = preferences.getInt("fifth_code", -1);
        sixKeyCode = preferences.getInt("six_code", -1);
        sevenKeyCode = preferences.getInt("seven_code", -1);
        eightKeyCode = preferences.getInt("eight_code", -1);
        nineKeyCode = preferences.getInt("nine_code", -1);
        tenKeyCode = preferences.getInt("ten_code", -1);

        // Checking the box fires its listener from onCreate, which shows the vertical grid and
        // fills it. That is how a saved vertical mode is restored.
        verticalOn = preferences.getBoolean("vertical_on", false);
        if (verticalOn) {

            CheckBox checkBox = findViewById(R.id.verticalCheckBox);
            checkBox.setChecked(true);
        }
        // Only positions 0 to 4 exist. A larger saved value leaves the spinner without a listener,
        // so sorting does nothing. The listener is attached after the saved position has been set.
        int sortId = preferences.getInt("sort_vod", 0);
        if (sortId < 5) {
            try {
                sortSpinner.setSelection(sortId);
                sortSpinner.setOnItemSelectedListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always fills the vertical grid with the ALL list in 6 columns, whatever category was
     * selected before.
     */
    private void setupVerticalGrid() {
        try {
            verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
            try {
                ItemsAdapter itemsAdapter = new ItemsAdapter(groupedItems.get(1), this,this,true);
                verticalItemsGrid.setAdapter(itemsAdapter);
                verticalItemsGrid.setNumColumns(6);
                if (groupedItems.get(1).get(0) != null)
                    showItemDetails(groupedItems.get(1).get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only two function names have an effect. OPEN_LIVE_TV just finishes, returning to the
     * previous activity, and OPEN_SERIES opens Listing with the credentials before finishing.
     */
    private void handleKeyAction(String function) {
        if (function.equals("OPEN_LIVE_TV")) {
            finish();
        } else if (function.equals("OPEN_SERIES")) {
            Intent intent = new Intent(this, Listing.class);
            intent.putExtra("vod_link", vodLink);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called for the focused or selected item. It updates the title and the favorite control, and
     * in the isPlex branch also the detail area.
     */
    @Override
    public void showItemDetails(VodItem item) {
        selectedItem = item;

        TextView favText = findViewById(R.id.favTextButton);

        TextView itemName = findViewById(R.id.mainSeriesName);
        ImageButton favButton = findViewById(R.id.favButton);
        itemName.setText(item.getName());
        // The favorite button reflects whether the item's name is in favoriteNames. The button's
        // click handler toggles based on this text containing "Add".
        if (favoriteNames.contains(selectedItem.getName())) {
            favText.setText("Remove From Favorites");
            Drawable star = getResources().getDrawable(android.R.drawable.btn_star_big_on);
            Glide.with(Parsing.this)
                    .load(star)
                    .into(favButton);
        } else {
            favText.setText("Add to Favorites");
            Drawable star = getResources().getDrawable(android.R.drawable.btn_star_big_off);
            Glide.with(Parsing.this)
                    .load(star)
                    .into(favButton);
        }



        // In the isPlex branch the horizontal mode fills the whole info panel, while the vertical
        // mode changes only the background image, because the details dialog shows the rest.
        if (isPlex && verticalItemsGrid.getVisibility() != View.VISIBLE) {
            VodInfo vodInfo = item.getVodInfo();
            showVodInfo(vodInfo);
        } else if (isPlex && verticalItemsGrid.getVisibility() == View.VISIBLE) {
            VodInfo vodInfo = item.getVodInfo();
            Uri imageUri = !vodInfo.getBackdrop().isEmpty() ? Uri.parse(vodInfo.getBackdrop()) :
                    Uri.parse(vodInfo.getCover());
            ImageView imageView = findViewById(R.id.imageView);
            Glide.with(getApplicationContext())
                    .load(imageUri)
                    .into(imageView);
        }
    }

    /**
     * Chooses the click path. Items outside the isPlex branch load their details by id; isPlex
     * items already carry a VodInfo.
     */
    @Override
    public void onItemClicked(VodItem item) {
        if (!isPlex) {
            lastClickedItem = item;
            new VodInfoLoadTask().execute(item.getId());
        } else {
            VodInfo vodInfo = item.getVodInfo();
            selectedVodInfo = vodInfo;
            // Horizontal mode plays at once. Vertical mode opens the details dialog first.
            if (verticalItemsGrid.getVisibility() != View.VISIBLE) {
                playVodLink(vodInfo.getStreamLink());
            } else {
                showVodInfoDialog(vodInfo);
            }
        }
    }

    /**
     * Loading starts before the listeners and saved state are set up. setupGrids, run from the
     * task's onPostExecute, reads sortSpinner, hiddenGroups and the checkbox listener, but
     * onPostExecute runs on the main thread and so cannot start until onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        scaleMode = preferences.getBoolean("scale_mode", false);
        if (scaleMode) {
            setContentView(R.layout.activity_vod_scaled);
        } else
            setContentView(R.layout.activity_vod);

        // The credentials come straight from the intent. Every stream link and API query is built
        // from them.
        vodLink = intent.getStringExtra("vod_link");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        nickname = intent.getStringExtra("nickname");

        isPlex = intent.getBooleanExtra("plex", false);
        if (isPlex) {
            plexIp = intent.getStringExtra("ip");
            plexPort = intent.getStringExtra("port");
            plexToken = intent.getStringExtra("token");
            plexScheme = intent.getStringExtra("scheme");
        }

        vodPrefs = getSharedPreferences("iMPlayerVOD", Context.MODE_PRIVATE);
        String app_name = vodPrefs.getString("app_name", "");
        String pack_name = vodPrefs.getString("package_name", "");

        // Exactly one load task starts, chosen by the "plex" extra.
        if (isPlex) {
            new PlexLibraryLoadTask().execute();
        } else {
            new XtreamVodLoadTask().execute();
        }

        // The device check runs alongside loading and can close the screen at any point.
        verifyAccess();

        ImageButton menuButton = findViewById(R.id.menuButton);
        ImageButton catButton = findViewById(R.id.catButton);
        ImageButton favButton = findViewById(R.id.favButton);

        menuButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    findViewById(R.id.menuText).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.menuText).setVisibility(View.GONE);
            }
        });
        menuButton.setOnClickListener(v -> {
            showSettingsMenu();
        });
        catButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    findViewById(R.id.catText).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.catText).setVisibility(View.GONE);
            }
        });
        catButton.setOnClickListener(v -> {
            LinearLayout catLayout = findViewById(R.id.categoryLayout);
            catLayout.startAnimation(new SlideAnimation(catLayout, 500,0));
            categoryGrid.requestFocus();
        });
        favButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    findViewById(R.id.favTextButton).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.favTextButton).setVisibility(View.GONE);
            }
        });
        // The same toggle as in the details dialog, decided by whether the label contains "Add".
        // The whole list is written to the favorites file on each change.
        favButton.setOnClickListener(v -> {
            TextView favText = findViewById(R.id.favTextButton);
            if (favText.getText().toString().contains("Add")) {
                favoriteNames.add(selectedItem.getName());
                try {
                    JSONObject fav = new JSONObject();
                    fav.put("fav", new JSONArray(favoriteNames));
                    AppUtils.writeJson(getFilesDir()+"/"+nickname+"_vod_fav.json",fav);

                } catch (Exception e) {

                }
                favText.setText("Remove From Favorites");
                Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_on);
                Glide.with(Parsing.this)
                        .load(starIcon)
                        .into(favButton);
            } else {
                favoriteNames.remove(selectedItem.getName());
                try {
                    JSONObject fav = new JSONObject();
                    fav.put("fav", new JSONArray(favoriteNames));
                    AppUtils.writeJson(getFilesDir()+"/"+nickname+"_vod_fav.json",fav);

                } catch (Exception e) {

                }
                favText.setText("Add to Favorites");
                Drawable starIcon = getResources().getDrawable(android.R.drawable.btn_star_big_off);
                Glide.with(Parsing.this)
                        .load(starIcon)
                        .into(favButton);
            }
        });

        // Must run before setupGrids, which sets the spinner's selection and listener.
        setupSortSpinner();

        try {
            // The file holds {"fav": [names]}. Each name is appended to favoriteNames in file
            // order.
            File favFile = new File(getFilesDir()+"/"+nickname+"_vod_fav.json");
            if (favFile.exists()) {
                JSONObject favObject = AppUtils.readJson(getFilesDir()+"/"+nickname+"_vod_fav.json");
                JSONArray array = favObject.optJSONArray("fav");
                for (int i=0; i<array.length(); i++) {
                    favoriteNames.add(array.getString(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CheckBox verticalCheckBox = findViewById(R.id.verticalCheckBox);

        verticalItemsGrid = findViewById(R.id.verticalItemsGrid);
        itemsGrid = findViewById(R.id.itemsGrid);

        // Switching modes moves the top buttons' down-focus to the grid being shown and saves the
        // mode. Both modes restart from the ALL list.
        verticalCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                menuButton.setNextFocusDownId(R.id.verticalItemsGrid);
                favButton.setNextFocusDownId(R.id.verticalItemsGrid);
                catButton.setNextFocusDownId(R.id.verticalItemsGrid);
                verticalItemsGrid.setVisibility(View.VISIBLE);
                itemsGrid.setVisibility(View.GONE);
                setupVerticalGrid();
                verticalOn = true;
                preferences.edit().putBoolean("vertical_on", verticalOn).apply();
            } else {
                menuButton.setNextFocusDownId(R.id.itemsGrid);
                favButton.setNextFocusDownId(R.id.itemsGrid);
                catButton.setNextFocusDownId(R.id.itemsGrid);
                verticalItemsGrid.setVisibility(View.GONE);
                itemsGrid.setVisibility(View.VISIBLE);
                try {
                    ItemsAdapter itemsAdapter = new ItemsAdapter(groupedItems.get(1), Parsing.this,Parsing.this,false);
                    itemsGrid.setAdapter(itemsAdapter);
                    itemsGrid.setNumRows(1);
                    if (groupedItems.get(1).get(0) != null)
                        showItemDetails(groupedItems.get(1).get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                verticalOn = false;
                preferences.edit().putBoolean("vertical_on", verticalOn).apply();
            }
        });


        try {
            // This reads the file written by saveLeanbackChannels. Keys must run "0", "1", …
            // without gaps, because the loop stops at channelsObject.length() and looks keys up by index.
            File leanbackChannels = new File(getFilesDir() + "/" + nickname + "_leanback_channels.json");
            if (leanbackChannels.exists()) {
                JSONObject channelsObject = AppUtils.readJson(getFilesDir() + "/" + nickname + "_leanback_channels.json");
                for (int z = 0; z < channelsObject.length(); z++) {
                    JSONArray channelArray = channelsObject.optJSONArray(""+z);
                    if (channelArray != null) {
                        // Only element 0 of each channel array is read, matching the one-element
                        // arrays that saveLeanbackChannels writes.
                        JSONObject channelObject = channelArray.optJSONObject(0);
                        String nick = channelObject.optString("nickname");
                        String name = channelObject.optString("name");
                        long id = channelObject.optLong("id");
                        JSONArray programsArray = channelObject.optJSONArray("programs");
                        List<LeanbackProgram> programsList = new ArrayList<>();
                        if (programsArray != null) {
                            JSONObject programsObject = programsArray.optJSONObject(0);
                            for (int i = 0; i < programsObject.length(); i++) {
                                JSONArray program = programsObject.optJSONArray("" + i);
                                long progId = program.optLong(0);
                                List<String> stringList = new ArrayList<>();
                                List<Long> longList = new ArrayList<>();
                                List<Long> skipped = new ArrayList<>();
                                JSONArray stringsArray = program.optJSONArray(1);
                                if (stringsArray != null) {
                                    for (int x = 0; x < stringsArray.length(); x++) {
                                        String value = stringsArray.optString(x);
                                        stringList.add(value);
                                    }
                                }
                                JSONArray longs = program.optJSONArray(2);
                                if (longs != null) {
                                    for (int y = 0; y < longs.length(); y++) {
                                        longList.add(longs.optLong(y));
                                    }
                                }

                                JSONArray skippedArray = program.optJSONArray(3);
                                if (skippedArray != null) {
                                    for (int x = 0; x < skippedArray.length(); x++) {
                                        skipped.add(skippedArray.optLong(x));
                                    }
                                }

                                programsList.add(new LeanbackProgram(progId, stringList, longList, skipped));
                            }
                        }
                        LeanbackChannel group = new LeanbackChannel(name, id, programsList, nick);
                        // The flags come from names alone. For nickname "Home", "Home VOD
                        // Favorites" sets hasFavChannel, and "Home VOD Action" sets hasVodChannel.
                        if (name.equals(nick + " VOD Favorites"))
                            hasFavChannel = true;
                        if (name.contains(nick + " VOD") && !name.contains("Favorites"))
                            hasVodChannel = true;
                        channelGroups.add(group);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only this flag is read from vodPrefs. onStop uses it to decide whether to refresh the
        // favorites channel.
        updateFavChannels = vodPrefs.getBoolean("fav_channel_update", false);
        try {
            // The same file name that saveHiddenGroups writes. The names are appended to
            // hiddenGroups, which setupGrids passes to the category adapter.
            File hiddenGroupsFile = new File(getFilesDir()+"/"+nickname+"vod_hidden_groups.json");
            if (hiddenGroupsFile.exists()) {
                JSONArray array = AppUtils.readJson(getFilesDir()+"/"+nickname+"vod_hidden_groups.json").optJSONArray("hidden_groups");
                for (int i=0; i<array.length(); i++) {
                    hiddenGroups.add(array.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sort positions 1 to 4 use comparator indices 0 to 3. Each group is sorted with the
     * comparator from its own first item. Position 0 is saved but sorts nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String selectedItemString = adapterView.getItemAtPosition(position).toString();

        ItemsAdapter itemsAdapter = null;
        // Picks the adapter of whichever grid is visible. Before setupGrids there is no adapter,
        // and the null call below ends in the outer catch.
        if (itemsGrid!=null) {
            if (itemsGrid.getVisibility() == View.VISIBLE)
                itemsAdapter = (ItemsAdapter)itemsGrid.getAdapter();
            else if (verticalItemsGrid.getVisibility() == View.VISIBLE)
                itemsAdapter = (ItemsAdapter)verticalItemsGrid.getAdapter();
        }


        try {
            // The position is saved before sorting, so it persists even if sorting fails.
            preferences.edit().putInt("sort_vod", position).apply();
            switch (position) {
                case 1: // sort a to z
                    for (int t=0;t<groupedItems.size();t++) {
                        try {
                            // An empty group, such as the favorites slot, throws at get(0). The
                            // catch skips it and the remaining groups are still sorted.
                            Collections.sort(groupedItems.get(t), groupedItems.get(t).get(0).getComparator(0));
                        } catch (Exception e) {
                        }
                    }
                    itemsAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    for (int t=0;t<groupedItems.size();t++) {
                        try {
                            Collections.sort(groupedItems.get(t), groupedItems.get(t).get(0).getComparator(1));
                        } catch (Exception e) {
                        }
                    }
                    itemsAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    for (int t=0;t<groupedItems.size();t++) {
                        try {
                            Collections.sort(groupedItems.get(t), groupedItems.get(t).get(0).getComparator(2));
                        } catch (Exception e) {
                        }
                    }
                    itemsAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    for (int t=0;t<groupedItems.size();t++) {
                        try {
                            Collections.sort(groupedItems.get(t), groupedItems.get(t).get(0).getComparator(3));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    itemsAdapter.notifyDataSetChanged();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The order of these labels sets positions 0 to 4, which onItemSelected and the saved sort_vod
     * value both depend on.
     */
    public void setupSortSpinner() {
        sortSpinner = findViewById(R.id.vodSpinner);
        List<String> items = new ArrayList<>();
        items.add("Sort");
        items.add("Sort A -> Z");
        items.add("Sort Z -> A");
        items.add("Sort By Rating");
        items.add("Most Recent Added");


        ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sortSpinner.setAdapter(adapter);
    }

    // A long press on the centre key opens the settings menu.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Everything other than a long press of DPAD_CENTER with one of the two accepted action
        // values goes to normal dispatch. The long press itself is consumed.
        if (event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER || action != KeyEvent.ACTION_DOWN && action != 109 || !event.isLongPress()) {
            return super.dispatchKeyEvent(event);
        }
        showSettingsMenu();
        return true;
    }

    /**
     * The mapped slots are checked in order from first to tenth, so when two slots share a key
     * code the earlier one wins. DPAD_RIGHT and MENU are then handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (keyCode == firstKeyCode) {
                handleKeyAction(firstFunction);
                event.startTracking();
                return true;
            } else if (keyCode == secondKeyCode) {
                handleKeyAction(secondFunction);
                event.startTracking();
                return true;
            } else if (keyCode == thirdKeyCode) {
                handleKeyAction(thirdFunction);
                event.startTracking();
                return true;
            } else if (keyCode == fourthKeyCode) {
                handleKeyAction(fourthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == fifthKeyCode) {
                handleKeyAction(fifthFunction);
                event.startTracking();
                return true;
            } else if (keyCode == sixKeyCode) {
                handleKeyAction(sixFunction);
                event.startTracking();
                return true;
            } else if (keyCode == sevenKeyCode) {
                handleKeyAction(sevenFunction);
                event.startTracking();
                return true;
            } else if (keyCode == eightKeyCode) {
                handleKeyAction(eightFunction);
                event.startTracking();
                return true;
            } else if (keyCode == nineKeyCode) {
                handleKeyAction(nineFunction);
                event.startTracking();
                return true;
            } else if (keyCode == tenKeyCode) {
                handleKeyAction(tenFunction);
                event.startTracking();
                return true;
            }
            // DPAD_RIGHT is always consumed on key-up. The category panel slides only when it is
            // visible.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                LinearLayout catLayout = findViewById(R.id.categoryLayout);
                if (catLayout.getVisibility() == View.VISIBLE)
                    catLayout.startAnimation(new SlideAnimation(catLayout, 300,1));
                return true;
            }
            if (keyCode==KeyEvent.KEYCODE_MENU) {
                showSettingsMenu();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Two presses within 300 ms open the exit dialog. Otherwise each press closes the innermost
     * open layer: the group list, then the settings panel, then the info panel.
     */
    @Override
    public void onBackPressed() {
        LinearLayout infoLayout = findViewById(R.id.infoLayout);
        LinearLayout categoryLayout = findViewById(R.id.categoryLayout);
        LinearLayout vodSettingsLayout = findViewById(R.id.vodSettingsLayout);
        LinearLayout groupsLayout = findViewById(R.id.groupsHideLayout);
        // The timestamp is updated only on a press that does not open the exit dialog, so a third
        // quick press measures from the second.
        if (System.currentTimeMillis() - lastBackPressTime <= 300) {
            ExitHelper.showExitDialog(this,this);
        } else {
            lastBackPressTime = System.currentTimeMillis();
            try {
                // With the group list open, the press saves the hidden groups and returns focus to
                // the manager row, like the list's back button.
                if (vodSettingsLayout.getVisibility()==View.VISIBLE) {
                    if (groupsLayout.getVisibility() == View.VISIBLE) {
                        if (groupManagerAdapter!=null) {
                            hiddenGroups = groupManagerAdapter.getHiddenGroups();
                        }
                        saveHiddenGroups();
                        groupsLayout.setVisibility(View.GONE);
                        LinearLayout groupManagerLayout = findViewById(R.id.settingsGroupManagerLayout);
                        groupManagerLayout.requestFocus();
                        if (categoryAdapter!=null) {
                            try {
                                categoryAdapter.setHiddenGroups(hiddenGroups);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        vodSettingsLayout.setVisibility(View.GONE);
                        itemsGrid.requestFocus();
                    }
                } else if (infoLayout.getVisibility() == View.VISIBLE || categoryLayout.getVisibility() == View.VISIBLE) {
                    if (infoLayout.getVisibility() == View.VISIBLE) {
                        infoLayout.setVisibility(View.GONE);
                        itemsGrid.requestFocus();
                    }
                } else {
                    // When neither the info panel nor the category panel is showing, the category
                    // panel slides in and takes focus. When only the category panel is showing,
                    // the press does nothing.
                    categoryLayout.startAnimation(new SlideAnimation(categoryLayout, 500,0));
                    categoryGrid.requestFocus();
                }
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Empty body, so a long press on an item has no effect on this screen.
     */
    @Override
    public void onItemLongPressed(VodItem item) {

    }

    @Override
    public void onFavoriteToggled(VodItem item, boolean isFavorite) {

    }

    @Override
    public void onWatchedToggled(VodItem item, boolean isWatched) {

    }

    @Override
    public void onDownloadClicked(DownloadItem downloadItem) {

    }

    @Override
    public void onVideoFetched(VideoFormat details) {

    }

    @Override
    public void onSourceSelected(DownloadItem downloadItem) {

    }

    @Override
    public void onRowChanged(int pos) {

    }

    @Override
    public void onProgramToggled(ContentSource contentSource, boolean isSkipped) {

    }

    @Override
    public void onChannelChanged(NasShare share) {

    }

    @Override
    public void onChannelRemoved(NasShare share) {

    }

    @Override
    public void onItemFocused(VodItem item) {

    }

    @Override
    public void onPageChanged(int pos) {

    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onPlayerChosen(PackageInfo appInfo,String url) {
        try {
            if (defaultPlayerChecked) {
                preferences.edit().putString("default_player_vod", appInfo.packageName).apply();
            }
            try {
                externalPlayerDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If startActivity fails, for example because the package is gone, the catch shows an
            // error instead of playing.
            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
            intent.setDataAndType(Uri.parse(url),"video/*");
            intent.setPackage(appInfo.packageName);
            startActivity(intent);

        } catch (Exception e) {
            showMessage("Error","Seems like the external player is missing, choose a different player",false);
        }
    }

    /**
     * Used by the default-player picker. It saves the package without playing anything and
     * confirms with a toast.
     */
    @Override
    public void onPlayerPicked(PackageInfo app) {
        try {
            preferences.edit().putString("default_player_vod", app.packageName).apply();
            playerDialog.cancel();
            Toast.makeText(this, "Player is set successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            showMessage("Error","Seems like the external player is missing, choose a different player",false);
        }
    }

    @Override
    public void onGroupsChanged(List<VodItem> hidden) {

    }

    @Override
    public void onTimelineClicked(
            LinearLayout layout,
            ViewGroup group,
            LinearLayout layout1,
            VodItem item) {

    }

    /**
     * Shows the chosen category in whichever grid is visible and replaces the search box's
     * watcher, so that searches filter this category.
     */
    @Override
    public void onCategorySelected(List<VodItem> vodItems, int pos) {
        TextView categoryName = findViewById(R.id.categoryName);
        boolean verticalShow = false;
        // The flag is true when the vertical grid is showing (the horizontal one is hidden), as
        // setupGrids and setupVerticalGrid pass it.
        if (itemsGrid.getVisibility() != View.VISIBLE)
            verticalShow = true;
        ItemsAdapter itemsAdapter;
        List<VodItem> favs = new ArrayList<>();
        // Slot 0 ignores the list it is given and rebuilds favorites from vodStreams by name, so
        // favorites added since loading appear.
        if (pos == 0) {
            for (VodItem item:vodStreams) {
                if (favoriteNames.contains(item.getName())) {
                    favs.add(item);
                }
            }
            itemsAdapter  = new ItemsAdapter(favs,this,this,verticalShow);
            categoryName.setText("Favorites");
        } else {
            try {
                // The "ALL" name rides on the group's first movie, which a sort moves away.
                categoryName.setText(pos == 1 ? "ALL" : vodItems.get(0).getCategoryName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            itemsAdapter = new ItemsAdapter(vodItems,this,this,verticalShow);
        }

        // The new adapter goes to the visible grid only. The hidden grid keeps its old adapter
        // until the mode switch refills it.
        if (itemsGrid.getVisibility() != View.VISIBLE) {
            verticalItemsGrid.setAdapter(itemsAdapter);
            verticalItemsGrid.setNumColumns(6);
        }
        else {
            itemsGrid.setAdapter(itemsAdapter);
            itemsGrid.setNumRows(1);
        }

        TextView searchTextView = findViewById(R.id.searchTextView);
        // Removing the previous watcher first means only the latest category filters the search
        // box. Without it, each earlier watcher would also run and push its own results.
        searchTextView.removeTextChangedListener(searchWatcher);
        searchTextView.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<VodItem> resultList = new ArrayList<>();
                List<VodItem> shown = pos == 0 ? favs : vodItems;
                // Search filters the list shown for this category (the rebuilt favorites for the
                // favorites slot) and pushes the result into the adapter currently attached to the
                // visible grid.
                if (shown != null) {
                    for (VodItem item : shown) {
                        if (item.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                            resultList.add(item);
                        }
                    }
                }
                ItemsAdapter itemsAdapter = null;
                if (itemsGrid.getVisibility() == View.VISIBLE)
                    itemsAdapter = (ItemsAdapter)itemsGrid.getAdapter();
                else
                    itemsAdapter = (ItemsAdapter)verticalItemsGrid.getAdapter();

                itemsAdapter.updateItems(resultList);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * A Handler created with no Looper binds to the thread that constructs the activity. Any
     * message it receives shows the error and turns both favorites switches off.
     */
    private Handler favChannelsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            showMessage("ERROR","This feature is available only on certified Android TV 8.0+ devices, such as: Mi Box, NVIDIA Shield etc.",false);
            Switch buildFavChannel = findViewById(R.id.buildFavChannelSwitch);
            Switch updateFavSwitch = findViewById(R.id.updateFavChannelsSwitch);
            buildFavChannel.setChecked(false);
            updateFavSwitch.setChecked(false);
        }
    };

    /**
     * Any message it receives turns the channels switch off and shows a short toast.
     */
    private Handler channelsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Switch buildChannels = findViewById(R.id.buildChannelsSwitch);
            buildChannels.setChecked(false);
            Toast.makeText(Parsing.this,"Seems like ur device is not supporting this feature!",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The refresh runs each time the screen stops, but only while updateFavChannels, loaded from
     * vodPrefs in onCreate, is true.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (updateFavChannels) {
            Toast.makeText(this,"Updating Android TV Favorites Channel...", Toast.LENGTH_LONG).show();
            new FavoritesChannelUpdateTask().execute();
        }
    }


    /**
     * Runs refreshFavoritesChannel and then saveLeanbackChannels in the background. The order
     * matters, because the save writes the program ids produced by the refresh.
     */
    private class FavoritesChannelUpdateTask extends AsyncTask<File, Integer, Long> {
        @Override
        protected Long doInBackground(File... files) {
            // The result is always null; only the toast in onPostExecute signals that the task
            // finished.
            refreshFavoritesChannel();
            saveLeanbackChannels();
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Toast.makeText(Parsing.this,"Finished updating favorites channel", Toast.LENGTH_SHORT).show();
        }
    }
}

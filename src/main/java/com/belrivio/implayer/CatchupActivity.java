package com.belrivio.implayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.leanback.widget.VerticalGridView;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.bumptech.glide.Glide;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.im.ghost.R;
import com.infahash.InfaApplication;
import com.belrivio.implayer.adapters.ChannelsAdapter;
import com.belrivio.implayer.adapters.DatesAdapter;
import com.belrivio.implayer.adapters.DirectoryAdapter;
import com.belrivio.implayer.adapters.DownloadsAdapter;
import com.belrivio.implayer.adapters.ExternalPlayerAdapter;
import com.belrivio.implayer.adapters.GroupsAdapter2;
import com.belrivio.implayer.adapters.ProgramsAdapter;
import com.belrivio.implayer.api.ApiClient;
import com.belrivio.implayer.broadcast.DownloadReceiver;
import com.belrivio.implayer.guides.CatchupGuideActivity;
import com.belrivio.implayer.listener.ApiService;
import com.belrivio.implayer.listener.CatchupListener;
import com.belrivio.implayer.model.CatchupProgram;
import com.belrivio.implayer.model.Channel;
import com.belrivio.implayer.model.DownloadItem;
import com.belrivio.implayer.model.NasShare;
import com.belrivio.implayer.model.PopUpAnimation;
import com.belrivio.implayer.model.SlideAnimation;
import com.belrivio.implayer.model.tv.CatchupRecord;
import com.belrivio.implayer.tasks.NasRecordingTask;
import com.belrivio.implayer.utils.AppUtils;
import com.belrivio.implayer.utils.ChannelUriBuilder;
import com.belrivio.implayer.utils.SignatureUtil;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.orm.SugarContext;
import com.orm.SugarRecord;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

public class CatchupActivity extends Activity implements CatchupListener {

    private VerticalGridView channelsGrid, groupsGrid, programsGrid, downloaderGrid;
    private ChannelsAdapter channelsAdapter;
    private TextView categoryName, channelName, transformationText, searchText;
    private ImageView transformationImage, channelLogo;
    private String logTag = "CatchupLog";
    private List<Channel> channels = new ArrayList<>();
    private List<List<Channel>> channelGroups = new ArrayList<>();
    private List<String> groupNames = new ArrayList<>();
    private boolean channelFocused = false;
    private SharedPreferences prefs;
    private List<String> categoryIds = new ArrayList<>();
    private GroupsAdapter2 groupsAdapter;
    private Handler handler;
    private Dialog dialog;
    private String profileName = "";
    private int filePickerRequest=114;
    private List<DownloadItem> downloads = new ArrayList<>();
    private List<String> downloadKeys = new ArrayList<>();
    private boolean catchupChannelEnabled = false;
    /** The program fetch of the channel last focused. */
    private AsyncTask<String, Integer, List<CatchupProgram>> programsTask;

    private String nasHostname = "";
    private String nasDomain = "";
    private String nasFolder = "";
    private String nasUsername = "";
    private String nasPassword = "";
    private String nasShareName = "";
    String lastError = "";
    private boolean nasEnabled = false;
    private String downloadDir;
    private Channel currentChannel;
    private Fetch fetchManager;
    private int downloadId;
    ImageButton liveTvButton,vodButton,tvSeriesButton,downloadManagerButton,settingsButton,closeButton;
    private ImageButton voiceSearchButton;
    private String timeZone = "UTC";
    private String catchupType = "XC";
    private Retrofit retrofit;
    private boolean stalker;
    private String stalkerUrl, serverUrl;
    private String cookies = "";
    private String serverAddress = "";
    private  String hostName = "";
    private String referer = "";
    private String token = "";
    private String macAddress, randomKey = "";
    private ApiService stalkerService;
    private List<String> archiveDates;
    private List<String> selectedCategoryIds = new ArrayList<>();
    private List<String> hiddenNames;

    private String password;
    private String username;
    private String nickname;
    private SharedPreferences userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup);

        // receive data from intent
        serverUrl = getIntent().getStringExtra("url");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        nickname = getIntent().getStringExtra("nickname");
        catchupType = getIntent().getStringExtra("catchup_type");

        stalker = getIntent().getBooleanExtra("stalker", false);
        Log.d(logTag, "onCreate: " + catchupType);

        // profileName stays null. Concatenation turns it into "null", so loading and saving both
        // use "null_downloaded_list_fetch.json".
        profileName = null;


        // initViews must run before the tasks start. It loads hiddenNames, which both category
        // tasks read, and the download keys used to mark downloaded programs.
        initViews();

        // stalker
        if (stalker) {
            stalkerUrl = getIntent().getStringExtra("url");
            macAddress = getIntent().getStringExtra("mac");
            // String.replace removes every "c/" in the URL, not only the trailing one;
            // "host/portal/c/" becomes "host/portal/server/".
            serverAddress = stalkerUrl.replace("c/", "") + "server/";
            // The cookie carries the MAC and the device's time zone ID, and it is sent with every
            // portal call.
            cookies = "mac=" + macAddress + "; stb_lang=en; timezone=" + TimeZone.getDefault().getID();
            hostName = SignatureUtil.getHost(stalkerUrl);
            referer = stalkerUrl;
            // Retrofit requires a base URL ending in "/", which the "server/" suffix supplies.
            retrofit = new Retrofit.Builder()
                    .baseUrl(serverAddress)
                    .build();

            stalkerService = retrofit.create(ApiService.class);

            new StalkerChannelsTask().execute();
        } else {
            // Xtream
            new LiveCategoriesTask().execute();
        }

        // init downloader
        FetchConfiguration.Builder configBuilder = new FetchConfiguration.Builder(this);
        configBuilder.setDownloadConcurrentLimit(3);
        configBuilder.enableLogging(false);
        FetchConfiguration fetchConfig = configBuilder.build();
        // fetchManager is shared by startDownload and the downloads adapter and is closed in
        // onDestroy.
        fetchManager = Fetch.Impl.getInstance(fetchConfig);

        vodButton.setOnClickListener(v -> {

            Intent intent = AppUtils.getVodIntent(true, prefs.getString("default_vod_theme_new", "Apple"), CatchupActivity.this);

            // serverUrl is expected to end with "/", because endpoint names are appended directly:
            // "host/" gives "host/player_api.php".
            intent.putExtra("vod_link", serverUrl + "player_api.php");
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);

            startActivity(intent);
            // This activity finishes after launching the VOD screen, so Back there does not return
            // here.
            finish();
        });


        liveTvButton.setOnClickListener(v -> {

            Intent intent = new Intent();
            // The "catchup" result is returned whenever this screen closes normally: here, on
            // Back, and after a finishing message dialog.
            intent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, intent);
            finish();

        });


        tvSeriesButton.setOnClickListener(v -> {

            Intent intent = AppUtils.getVodIntent(false, prefs.getString("default_series_theme", "Apple"), CatchupActivity.this);

            intent.putExtra("vod_link", serverUrl + "player_api.php");
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("nickname", nickname);

            startActivity(intent);
            finish();
        });


        settingsButton.setOnClickListener(v -> showSettings());


        closeButton.setOnClickListener(v -> {

            // finishAffinity closes every activity in this task, not only this one.
            finishAffinity();
        });

        downloadManagerButton.setOnClickListener(v -> showDownloadManager());

        searchText.setVisibility(View.VISIBLE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    List<Channel> searchList = new ArrayList<>();
                    // Search always scans group 0, the full channel list, whichever group is on
                    // screen. Before channels have loaded, get(0) throws and the catch below
                    // leaves the grid as it is.
                    List<Channel> selectedGroup = channelGroups.get(0);
                    if (selectedGroup != null) {
                        for (Channel channel : selectedGroup) {
                            // Case-insensitive substring match; an empty query matches every
                            // channel.
                            if (channel.getName().toLowerCase().contains(s.toString().toLowerCase())) {
                                searchList.add(channel);
                            }
                        }
                    }
                    ChannelsAdapter channelsAdapterSearch = (ChannelsAdapter) channelsGrid.getAdapter();
                    channelsAdapterSearch.updateChannels(searchList);
                    categoryName.setText("Search");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voiceSearchButton.setOnClickListener(v -> {

            startVoiceSearch(1115);
        });
        // SugarContext is set up here and terminated in onDestroy. rebuildChannelPrograms needs it
        // to list and store CatchupRecord rows.
        SugarContext.init(CatchupActivity.this);
    }


    /**
     * Builds playable catch-up programs for one stream from the Xtream EPG response. Each program
     * carries a URL computed in server time, plus start and end calendars shifted to the device
     * zone. Output order follows the response array.
     */
    private List<CatchupProgram> parseXtreamPrograms(JSONObject jsonObject, String streamId) throws Exception {

        String base = serverUrl;
        JSONArray epgArray = jsonObject.optJSONArray(getString(R.string.nnn));
        List<CatchupProgram> programs = new ArrayList<>();
        // optJSONArray returns null when the key is absent, and length() then throws. The
        // exception reaches XtreamProgramsTask, which returns null and shows the no-programs
        // toast.
        for (int i = 0; i < epgArray.length(); i++) {
            JSONObject epgObject = epgArray.getJSONObject(i);

            int hasArchive = epgObject.getInt(getString(R.string.has));

            // Only entries whose archive flag is exactly 1 become programs; any other value is
            // skipped.
            if (hasArchive == 1) {

                // time
                String dateTime = epgObject.get(getString(R.string.s)).toString();
                String endTime = epgObject.get("end").toString();

                String programName = epgObject.getString(getString(R.string.title));
                String programDesc = epgObject.getString(getString(R.string.desc2));

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);


                // start and end date time
                long startMills = epgObject.getLong(getString(R.string.s_time));
                Calendar startCal = Calendar.getInstance();
                // The epoch fields are in seconds, so they are multiplied by 1000 before building
                // the Date.
                startCal.setTime(new Date(startMills * 1000));

                long endMills = epgObject.getLong(getString(R.string.e_time));
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(new Date(endMills * 1000));

                // Duration comes from the epoch fields, not from the text times. A start of 1,000
                // s and an end of 4,600 s give 3,600,000 ms, which is 60 minutes.
                long durationInMinutes = minutesBetween(startCal, endCal);


                // link
                Calendar startTime = Calendar.getInstance();
                startTime.setTime(format.parse(dateTime));
                String month = String.valueOf(startTime.get(Calendar.MONTH) + 1);
                String time = startTime.get(Calendar.HOUR_OF_DAY) + "-" + startTime.get(Calendar.MINUTE);
                if (Integer.valueOf(month) < 10) {
                    month = "0" + month;
                }
                // Only the month is zero-padded: month 3, day 7 at 09:05 becomes
                // "<year>-03-7:9-5". Day, hour and minute keep their natural width. The value
                // comes from the "start" text as the server sent it, not from the epoch fields.
                String formattedDateTime = startTime.get(Calendar.YEAR) + "-" + month + "-" + startTime.get(Calendar.DAY_OF_MONTH) + ":" + time;
                String finalUrl = AppUtils.buildCatchupUrl(catchupType, username, password, streamId, formattedDateTime, durationInMinutes, base);

                // start and end
                format.setTimeZone(TimeZone.getDefault());
                // The formatter was already in the device zone, so setting it just before these
                // parses changes nothing. The same strings give the same instants as startTime
                // above.
                Date date = format.parse(dateTime);
                Date endDate = format.parse(endTime);

                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(endDate);

                // adjust time zone
                long nowInMills = System.currentTimeMillis();
                // Both offsets are taken at the current instant, not at each program's start.
                // Today's daylight-saving state therefore applies to every program in the list,
                // including archive entries from before a clock change.
                int epgTimeIsAt = TimeZone.getTimeZone(timeZone).getOffset(nowInMills);
                int phoneTimeIsAt = TimeZone.getDefault().getOffset(nowInMills);
                // Integer division keeps whole hours only. A phone at UTC+2 with a server zone of
                // UTC gives (7,200,000 − 0) / 3,600,000 = 2. A phone at UTC+5:30 gives 19,800,000
                // / 3,600,000 = 5, so the remaining 30 minutes are dropped.
                int timeShiftToLocalTimeInHours = (phoneTimeIsAt - epgTimeIsAt) / 3600000;

                // Only the display calendars are shifted. The catch-up URL above was already built
                // from the unshifted server text, so these shifts must stay after buildCatchupUrl.
                cal1.add(Calendar.HOUR_OF_DAY, timeShiftToLocalTimeInHours);
                cal2.add(Calendar.HOUR_OF_DAY, timeShiftToLocalTimeInHours);

                CatchupProgram program = new CatchupProgram(finalUrl, programName, programDesc, cal1, cal2);
                programs.add(program);
            }
        }
        return programs;
    }

    /**
     * Fetches and parses one stream's catch-up in the background. Parameter 0 is the stream id;
     * any failure returns null.
     */
    public class XtreamProgramsTask extends AsyncTask<String, Integer, List<CatchupProgram>> {

        @Override
        protected List<CatchupProgram> doInBackground(String... params) {
            try {
                JSONObject playerData = fetchXtreamPrograms(params[0]);
                List<CatchupProgram> programs = parseXtreamPrograms(playerData, params[0]);
                for (CatchupProgram program : programs) {
                    if (currentChannel != null) {
                        program.setChannelLogo(currentChannel.getLogo());
                        program.setChannelName(currentChannel.getName());
                    }
                    // check if program downloaded
                    if (downloadKeys.contains(programKey(program))) {
                      program.setDownloaded(true); // set the program is downloaded
                    }
                }
                return programs;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CatchupProgram> programs) {
            // Loading is hidden on every outcome, including failure.
            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.GONE);
            LinearLayout programsLayout = findViewById(R.id.programsLayout);
            programsLayout.setVisibility(View.VISIBLE);

            // groupProgramsByDate is only called with a non-empty list.
            if (programs != null && !programs.isEmpty()) {
                try {
                    groupProgramsByDate(programs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }
        }
    }

    private JSONObject fetchXtreamPrograms(String channelId) throws JSONException {

        String base = serverUrl;
        try {
            URL url = new URL(base + getString(R.string.p_3));
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            // build data
            String postData = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_simple) + channelId;

            Log.d(logTag, "getCatchupProgramsJSON: " + base + " stream " + channelId);

            httpConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
            // writeBytes sends only the low byte of each char, so the form body goes out as
            // single-byte text.
            dataOutputStream.writeBytes(postData);
            dataOutputStream.flush();
            dataOutputStream.close();

            BufferedReader result = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line breaks, which JSON parsing does not need.
            while ((inputLine = result.readLine()) != null) {
                response.append(inputLine);
            }
            result.close();

            return new JSONObject(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    private long minutesBetween(Calendar start, Calendar end) {

        // Negative when end precedes start. toMinutes truncates, so 5,399,999 ms gives 89 minutes.
        long m = end.getTimeInMillis() - start.getTimeInMillis();

        long minutes = TimeUnit.MILLISECONDS.toMinutes(m);

        return minutes;
    }

    /**
     * Shows the date grid and the programs of the first date. Programs are reversed before
     * grouping, so for input in ascending time the first group is the latest date, and each group
     * lists its programs newest first. Days A, A, B give groups [B] and [A, A], with the A pair
     * reversed.
     */
    private void groupProgramsByDate(List<CatchupProgram> programs) {

        // group by date
        List<List<CatchupProgram>> catchupProgramsByDateList = new ArrayList<>();

        for (int i = 0; i < programs.size(); i++) {

            Calendar date = programs.get(i).getStart();

            if (i == 0) {
                List<CatchupProgram> catchupProgramList = new ArrayList<>();
                CatchupProgram program = programs.get(i);
                catchupProgramList.add(program);
                catchupProgramsByDateList.add(catchupProgramList);
            } else {
                int lastIndex = catchupProgramsByDateList.size() - 1;
                Calendar lastDate = catchupProgramsByDateList.get(lastIndex).get(0).getStart();

                // Day and month are compared without the year. This grouping only decides whether
                // the date grid is built at all.
                if (date.get(Calendar.DAY_OF_MONTH) == lastDate.get(Calendar.DAY_OF_MONTH) && date.get(Calendar.MONTH) == lastDate.get(Calendar.MONTH)) {
                    catchupProgramsByDateList.get(lastIndex).add(programs.get(i));
                } else {
                    List<CatchupProgram> catchupProgramList = new ArrayList<>();
                    catchupProgramList.add(programs.get(i));
                    catchupProgramsByDateList.add(catchupProgramList);
                }
            }
        }

        // list of dates
        List<String> dateList = new ArrayList<>();
        for (int i = 0; i < programs.size(); i++) {
            String date = AppUtils.formatDate(programs.get(i).getStart());
            dateList.add(date);
        }

        // date and time list
        List<Boolean> dateTimeList = new ArrayList<>();
        for (int i = 0; i < dateList.size(); i++) {
            if (i == 0) {
                dateTimeList.add(true);
            } else {
                try {
                    String dateOne = dateList.get(i);
                    String dateTwo = dateList.get(i - 1);
                    if (dateOne.equals(dateTwo)) {
                        dateTimeList.add(false);
                    } else {
                        dateTimeList.add(true);
                    }
                } catch (Exception e) {
                    dateTimeList.add(false);
                }
            }
        }

        // setup grid for dates and time
        if (!catchupProgramsByDateList.isEmpty()) {


            // grid adapter
            VerticalGridView datesGrid = findViewById(R.id.datesGridView);
            List<CatchupProgram> itemss = new ArrayList<>();

            // add
            for (int i = programs.size() - 1; i >= 0; i--) {
                itemss.add(programs.get(i));
            }

            List<List<CatchupProgram>> cpList = new ArrayList<>();
            for (int i = 0; i < itemss.size(); i++) {
                CatchupProgram program = itemss.get(i);
                String date = AppUtils.formatDate(program.getStart());
                boolean exists = false;
                if (!cpList.isEmpty()) {
                    for (List<CatchupProgram> cprogramsList : cpList) {
                        // Programs with equal formatted dates share one group even when they are
                        // not adjacent; groups keep first-seen order.
                        if (AppUtils.formatDate(cprogramsList.get(0).getStart()).equalsIgnoreCase(date)) {
                            cprogramsList.add(program);
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        List<CatchupProgram> pList = new ArrayList<>();
                        pList.add(program);
                        cpList.add(pList);
                    }
                } else {
                    List<CatchupProgram> pList = new ArrayList<>();
                    pList.add(program);
                    cpList.add(pList);
                }
            }

            DatesAdapter datesAdapter = new DatesAdapter(cpList, this, CatchupActivity.this);
            datesGrid.setAdapter(datesAdapter);
            // grid adapter
            List<CatchupProgram> itemsToAdd = cpList.get(0);

            // cpList.get(0) exists here because this method only runs with a non-empty list.
            ProgramsAdapter programsAdapter = new ProgramsAdapter(itemsToAdd, CatchupActivity.this, this);
            programsGrid.setAdapter(programsAdapter);
        }
    }

    private void initViews() {

        channelLogo = findViewById(R.id.channelLogo);
        channelName = findViewById(R.id.channelName);
        categoryName = findViewById(R.id.categoryName);
        transformationText = findViewById(R.id.transformationTextView);
        transformationImage = findViewById(R.id.transformationImageView);
        liveTvButton = findViewById(R.id.liveTvButton);
        vodButton = findViewById(R.id.vodButton);
        tvSeriesButton = findViewById(R.id.tvSeriesButton);
        downloadManagerButton = findViewById(R.id.downloadManagerButton);
        settingsButton = findViewById(R.id.settingsButton);
        closeButton = findViewById(R.id.closeButton);

        handler = new Handler();
        // saved values
        prefs = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        userPrefs = getSharedPreferences(profileName, 0);

        Log.d(logTag, "mNickName: " + profileName);
        downloadDir = prefs.getString("catchup_download_dir", "");
        downloaderGrid = findViewById(R.id.downloderVerticalGridView);
        // load list
        loadDownloadList();

        // search
        searchText = findViewById(R.id.searchTextView);
        voiceSearchButton = findViewById(R.id.voiceSearchButton);

        // catch-up channel
        catchupChannelEnabled = prefs.getBoolean("catchup_channel_enabled", false);
        // Each NAS setting falls back to the shared nas_* key, then to "", when no catch-up value
        // is saved.
        nasDomain = prefs.getString("catchup_nas_domain", prefs.getString("nas_domain", ""));
        nasShareName = prefs.getString("catchup_nas_share_name", prefs.getString("nas_share_name", ""));
        nasFolder = prefs.getString("catchup_nas_folder", prefs.getString("nas_folder", ""));
        nasHostname = prefs.getString("catchup_nas_hostname", prefs.getString("nas_hostname", ""));
        nasUsername = prefs.getString("catchup_nas_username", prefs.getString("nas_username", ""));
        nasPassword = prefs.getString("catchup_nas_password", prefs.getString("nas_password", ""));
        nasEnabled = prefs.getBoolean("catchup_enable_nas", false);

        // Hidden category names come from the prefs file named by the intent's nickname. It holds
        // a count, then one entry per index from 0 to count − 1; a missing entry reads as "".
        SharedPreferences hiddenPrefs = getSharedPreferences(nickname, 0);
        hiddenNames = new ArrayList<>();
        int hiddenNum = hiddenPrefs.getInt(getString(R.string.hidden_num1), 0); // 0 is the default value.
        for (int i = 0; i < hiddenNum; i++) {
            hiddenNames.add(hiddenPrefs.getString(getString(R.string.hidden1_) + i, ""));
        }
    }

    // events

    @Override
    public void onChannelSelected(boolean hasFocus, Channel channel) {

        channelFocused = hasFocus;

        if (hasFocus) {

            // Programs reload only when the focused channel's name differs from the one shown. Two
            // channels sharing a name therefore do not trigger a second fetch.
            if (!channel.getName().equals(channelName.getText().toString())) {
                // show loading and hide program
                LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);
                LinearLayout programsLayout = findViewById(R.id.programsLayout);
                programsLayout.setVisibility(View.GONE);

                // clear handler and set empty adapter
                handler.removeCallbacksAndMessages(null);
                List<CatchupProgram> itemss = new ArrayList<>();
                ProgramsAdapter programsAdapter = new ProgramsAdapter(itemss, CatchupActivity.this, this);
                // An empty adapter hides the previous channel's programs while the new fetch runs.
                programsGrid.setAdapter(programsAdapter);

                // fetch programs
                currentChannel = channel;
                // currentChannel is assigned just before this. The program tasks read it in the
                // background to stamp the channel name and logo on each program, so it must be set
                // before execute.
                // The previous channel's fetch, if still running, no longer fills the grid.
                if (programsTask != null) programsTask.cancel(false);
                if (stalker) {
                    programsTask = new StalkerProgramsTask().execute(String.valueOf(channel.getStalkerId()));
                } else {
                    programsTask = new XtreamProgramsTask().execute(String.valueOf(channel.getStreamId()));
                }
            }
        }
        channelName.setText(channel.getName());
        Glide.with(CatchupActivity.this).load(channel.getLogo()).into(channelLogo);
    }

    /**
     * Parameter 0 is the Stalker channel id. Programs for each date in archiveDates are fetched
     * and concatenated in that order.
     */
    public class StalkerProgramsTask extends AsyncTask<String, Integer, List<CatchupProgram>> {

        @Override
        protected List<CatchupProgram> doInBackground(String... params) {
            try {
                List<CatchupProgram> epg = new ArrayList<>();

                // stalker auth
                String responseData = ((ResponseBody) stalkerService.handshake(referer, hostName, cookies).execute().body()).string();
                // Every program fetch repeats the handshake and profile request, replacing token
                // and randomKey. A response without a "js" object throws, and the task returns
                // null.
                JSONObject jsonData = new JSONObject(responseData);
                token = "Bearer " + jsonData.optJSONObject("js").optString("token", "");
                // The random value is signed together with the MAC in the profile request that
                // follows, which also carries the current Unix time in seconds.
                randomKey = jsonData.optJSONObject("js").optString("random", "");
                Log.d(logTag, "Token received");

                // profile request with signature
                stalkerService.getProfile(referer, hostName, cookies, token, SignatureUtil.getSignature(macAddress, randomKey), String.valueOf(System.currentTimeMillis() / 1000)).execute();

                // archiveDates is filled by StalkerChannelsTask. This task starts only after a
                // channel gains focus, and that happens after the channels task has finished.
                for (String date : archiveDates) {

                    String vodResponseRes = ((ResponseBody) stalkerService.getArchivePrograms(referer, hostName, cookies, token, date, params[0], "0").execute().body()).string();
                    JSONObject jsonVod = new JSONObject(vodResponseRes);
                    epg.addAll(parseStalkerArchive(jsonVod));
                }

                for (CatchupProgram program : epg) {
                    if (currentChannel != null) {
                        program.setChannelLogo(currentChannel.getLogo());
                        program.setChannelName(currentChannel.getName());
                    }
                }

                return epg;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CatchupProgram> programs) {

            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            loadingLayout.setVisibility(View.GONE);
            LinearLayout programsLayout = findViewById(R.id.programsLayout);
            programsLayout.setVisibility(View.VISIBLE);

            if (programs != null && !programs.isEmpty()) {
                try {
                    groupProgramsByDate(programs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.c_no2), Toast.LENGTH_LONG).show();
            }
        }
    }

    private List<CatchupProgram> parseStalkerArchive(JSONObject jsonObject) throws Exception {

        JSONArray epgArray = jsonObject.optJSONObject("js").optJSONArray("data");
        List<CatchupProgram> programs = new ArrayList<>();

        for (int i = 0; i < epgArray.length(); i++) {

            JSONObject epgObject = epgArray.getJSONObject(i);
            int hasArchive = epgObject.optInt("mark_archive", 0);

            if (hasArchive == 1) {
                String startTime = epgObject.optString("time", "");
                String endTime = epgObject.optString("time_to", "");

                String programName = epgObject.optString("name", "");
                String programDesc = epgObject.optString("descr", "");

                String realID = epgObject.optString("real_id", "");
                String id = epgObject.optString("id", "");

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                // start and end date time
                long startMills = Long.valueOf(epgObject.optString("start_timestamp", ""));
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(new Date(startMills * 1000));

                long endMills = Long.valueOf(epgObject.optString("stop_timestamp", ""));
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(new Date(endMills * 1000));

                Calendar startTimeCal = Calendar.getInstance();
                startTimeCal.setTime(format.parse(startTime));

                // start and end
                Date date = format.parse(startTime);
                // Stalker start and end times are parsed in the device zone without the
                // server-zone shift applied on the Xtream path.
                Date endDate = format.parse(endTime);

                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(endDate);

                // add to list
                CatchupProgram program = new CatchupProgram(programName, programDesc, cal1, cal2, realID, id);
                // These programs are built without a link. playCatchup passes the archive id and
                // the portal session values to PlayerActivity instead.
                programs.add(program);
            }
        }

        return programs;
    }

    /**
     * Authenticates with the portal, then loads categories, all channels and archive dates.
     * Categories are appended to the shared name and id lists.
     */
    public class StalkerChannelsTask extends AsyncTask<String, Integer, List<Channel>> {

        @Override
        protected List<Channel> doInBackground(String... params) {
            try {
                Log.d(logTag, "Server: " + serverAddress);
                Log.d(logTag, "Cookies set");
                Log.d(logTag, "Host: " + hostName);
                Log.d(logTag, "Referer: " + referer);

                // stalker auth
                String responseData = ((ResponseBody) stalkerService.handshake(referer, hostName, cookies).execute().body()).string();
                JSONObject jsonData = new JSONObject(responseData);

                // save token
                token = "Bearer " + jsonData.optJSONObject("js").optString("token", "");
                randomKey = jsonData.optJSONObject("js").optString("random", "");
                Log.d(logTag, "Token received");

                // profile request with signature
                ((ResponseBody) stalkerService.getProfile(referer, hostName, cookies, token, SignatureUtil.getSignature(macAddress, randomKey), String.valueOf(System.currentTimeMillis() / 1000)).execute().body()).string();

                // get categories
                String categoryData = ((ResponseBody) stalkerService.getGenres(referer, hostName, cookies, token).execute().body()).string();

                JSONObject categoryJson = new JSONObject(categoryData);
                JSONArray jsonCategory = categoryJson.optJSONArray("js");
                for (int i = 0; i < jsonCategory.length(); i++) {
                    String catName = jsonCategory.getJSONObject(i).optString("title", "");
                    // The portal's "All" category is skipped, because group 0 already holds every
                    // channel.
                    if (!catName.equalsIgnoreCase("All")) {
                        groupNames.add(catName);
                        categoryIds.add(jsonCategory.getJSONObject(i).optString("id", ""));
                        // Ids of categories whose title appears in hiddenNames are collected and
                        // passed to the channel fetch below.
                        if (hiddenNames.contains(catName)) {
                            selectedCategoryIds.add(jsonCategory.getJSONObject(i).optString("id", ""));
                        }
                    }
                }

                // fetch and load all channels
                String channelsData = ((ResponseBody) stalkerService.getAllChannels(serverUrl, SignatureUtil.getHost(serverUrl), cookies, token).execute().body()).string();

                JSONObject channelsObject = new JSONObject(channelsData);
                List<Channel> channels = ApiClient.parseStalkerChannels(channelsObject, serverAddress, selectedCategoryIds);

                String datesData = ((ResponseBody) stalkerService.getArchiveDates(serverUrl, SignatureUtil.getHost(serverUrl), cookies, token).execute().body()).string();

                // load archive dates
                archiveDates = new ArrayList<>();
                JSONObject archiveDatesObject = new JSONObject(datesData);
                Date today = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // Each entry parses to midnight of its day. Today's date is therefore never after
                // "now" and is kept, while tomorrow's entry is dropped.
                for (int i = 0; i < archiveDatesObject.optJSONArray("js").length(); i++) {
                    String entry = archiveDatesObject.optJSONArray("js").optJSONObject(i).optString("f_mysql", "");
                    Date entryDate = simpleDateFormat.parse(entry);
                    if (!entryDate.after(today)) {
                        archiveDates.add(entry);
                    }
                }
                return channels;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure ends as an empty list. onPostExecute reports that in a dialog that
            // finishes the activity when dismissed.
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Channel> result) {
            if (!result.isEmpty()) {
                channels = result;
                // Group 0 is always the full channel list. setupChannelGrids appends the category
                // groups after it, and search, the first selection and the "All Channels" label
                // all rely on that index.
                channelGroups.add(channels);

                // setup
                setupChannelGrids();
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                LinearLayout gridLayout = findViewById(R.id.gridLayout);
                gridLayout.setVisibility(View.VISIBLE);
                LinearLayout searchLayout = findViewById(R.id.searchLayout);
                searchLayout.setVisibility(View.VISIBLE);

            } else {
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }
    }

    /**
     * Loads Xtream categories, then channels, then the server time zone, all on the background
     * thread.
     */
    public class LiveCategoriesTask extends AsyncTask<String, Integer, List<Channel>> {

        @Override
        protected List<Channel> doInBackground(String... params) {
            try {
                String baseUrl = serverUrl;
                String secondUrl = getString(R.string.u) + username + getString(R.string.p) + password + getString(R.string.ac_live);
                ApiClient apiClient = new ApiClient(baseUrl + getString(R.string.p2), secondUrl, getApplicationContext());

                // SHARED PREF
                JSONArray categories = fetchLiveCategories(username, password);
                if (!categories.equals("")) {
                    for (int i = 0; i < categories.length(); i++) {
                        String catName = categories.getJSONObject(i).getString("category_name");
                        String catId = categories.getJSONObject(i).getString("category_id");
                        groupNames.add(catName);
                        categoryIds.add(catId);
                        if (hiddenNames.contains(catName)) {
                            selectedCategoryIds.add(catId);
                        }
                    }
                }

                List<Channel> channelList = apiClient.getChannels(selectedCategoryIds);
                // Runs on the background thread after the channel fetch. The timeZone it sets is
                // read later by parseXtreamPrograms, and it stays "UTC" when the response lacks
                // server_info.
                loadTimeZone();
                return channelList;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<Channel> result) {
            if (!result.isEmpty()) {
                channels = result;
                // Same rule as the Stalker path: the full list goes in first as group 0, and
                // setupChannelGrids appends the category groups after it.
                channelGroups.add(channels);

                // setup
                setupChannelGrids();
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
                LinearLayout gridLayout = findViewById(R.id.gridLayout);
                gridLayout.setVisibility(View.VISIBLE);
                LinearLayout searchLayout = findViewById(R.id.searchLayout);
                searchLayout.setVisibility(View.VISIBLE);
            } else {
                showMessageDialog("Error", "No channels with catch-up were found!", true);
            }
        }
    }

    /**
     * POSTs the credentials to player_api.php. Any failure is swallowed here without logging.
     */
    private JSONArray fetchLiveCategories(String mUsername, String mPassword) throws JSONException {

        String base = serverUrl;
        String api_link = base + "player_api.php";
        try {
            URL url = new URL(api_link);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            // build data
            String postData = getString(R.string.u_4) + mUsername + getString(R.string.sa) + mPassword + getString(R.string.ytruty);

            httpConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
            dataOutputStream.writeBytes(postData);
            dataOutputStream.flush();
            dataOutputStream.close();

            BufferedReader result = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = result.readLine()) != null) {
                response.append(inputLine);
            }
            result.close();

            return new JSONArray(response.toString());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void loadTimeZone() throws JSONException {

        // get server time zone
        JSONObject serverInfo = fetchStalkerServerInfo();
        JSONObject userInfoJson = serverInfo.optJSONObject("server_info");
        if (userInfoJson != null) {
            String timeZoneApi = userInfoJson.optString("timezone", "UTC");
            timeZone = timeZoneApi;
        }

        Log.d(logTag, "setTimeZone: " + timeZone);

    }

    /**
     * Posts only the credentials; loadTimeZone reads server_info from the reply.
     */
    private JSONObject fetchStalkerServerInfo() throws JSONException {

        String base = serverUrl;
        try {
            URL url = new URL(base + getString(R.string.p_3));
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setUseCaches(false);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);

            // build data
            String postData = getString(R.string.u) + username + getString(R.string.p) + password;

            httpConnection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
            dataOutputStream.writeBytes(postData);
            dataOutputStream.flush();
            dataOutputStream.close();

            BufferedReader result = new BufferedReader(
                    new InputStreamReader(httpConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            while ((inputLine = result.readLine()) != null) {
                response.append(inputLine);
            }
            result.close();

            return new JSONObject(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Must run after group 0 was added, because the category groups are appended behind it.
     */
    private void setupChannelGrids() {

        groupsGrid = findViewById(R.id.groupsVerticalGridView);
        channelsGrid = findViewById(R.id.channelsVerticalGridView);
        programsGrid = findViewById(R.id.catchUpProgramsVerticalGridView);

        // get all channels with catch-up
        if (!groupNames.isEmpty()) {
            // channels
            for (int i = 0; i < categoryIds.size(); i++) {
                List<Channel> channelList = new ArrayList<>();
                String id = categoryIds.get(i);
                for (int j = 0; j < channels.size(); j++) {
                    // A channel whose category id matches no listed category appears only in group
                    // 0. Each matching channel has its group name overwritten with this category's
                    // name.
                    if (id.equals(channels.get(j).getCategoryId())) {
                        channels.get(j).setGroupName(groupNames.get(i));
                        channelList.add(channels.get(j));
                    }
                }
                // Empty categories are dropped, so every group past index 0 has at least one
                // channel. onGroupSelected relies on this to read the group name.
                if (!channelList.isEmpty()) {
                    channelGroups.add(channelList);
                }
            }
        }

        // adapters and click listener setup
        if (!channelGroups.isEmpty()) {
            groupsAdapter = new GroupsAdapter2(channelGroups, CatchupActivity.this, this);
            groupsGrid.setAdapter(groupsAdapter);

            channelsAdapter = new ChannelsAdapter(channelGroups.get(0), CatchupActivity.this, this);
            channelsGrid.setAdapter(channelsAdapter);

            // request focus
            channelsGrid.requestFocus();
            channelsGrid.setSelectedPosition(0);
            // Group 0 cannot be empty here, because onPostExecute only builds the grids for a
            // non-empty result. The first channel is loaded directly rather than waiting for a
            // focus event.
            onChannelSelected(true, channelGroups.get(0).get(0));
            categoryName.setText("All Channels");
        } else {
            Toast.makeText(this, "No catch-up channels were found!", Toast.LENGTH_LONG).show();
        }
        // show guide
        boolean guide = prefs.getBoolean("catchup_guide", false);
        // The flag is saved before the guide starts, so the guide shows only once per preference
        // file.
        if (!guide) {
            prefs.edit().putBoolean("catchup_guide", true).apply();
            Intent guideIntent = new Intent(CatchupActivity.this, CatchupGuideActivity.class);
            startActivity(guideIntent);
        }
    }

    @Override
    public void setChannelFocused(boolean hasFocus) {
        channelFocused = hasFocus;
    }

    @Override
    public void downloadProgram(CatchupProgram program) {
        // A download needs a local directory or NAS enabled. When both are set, NAS wins.
        if (downloadDir.isEmpty() && !nasEnabled) {
            showMessageDialog("ERROR", "Please set a download directory first at settings", false);
        } else {
            // make sure we have permission to create a file
            checkStoragePermission();
            // The storage permission result above is not consulted. Without the grant it only
            // shows the request, and the download still goes ahead.
            if (nasEnabled) {
                startNasDownload(program.getTitle(), program.getLink(), program);
            } else {
                // "A/B" starting at 1,000 ms is saved as "<downloadDir>/A_B_1000.mp4". Downloading
                // the same program twice targets the same file.
                File file = new File(downloadDir + "/" + fileNamePart(program.getTitle()) + "_" + program.getStart().getTimeInMillis() + ".mp4");
                startDownload(file, program.getTitle(), program.getLink(), program);
            }
        }
    }

    @Override
    public void playCatchup(CatchupProgram program) {

        // player choice
        String playerChoice = prefs.getString("default_player_catchup", "");

        // link
        String playableLink = program.getLink();
        Log.d(logTag, "tryCatchup: " + playableLink);

        // stalker archive
        if (program.isStalkerArchive()) {

            // use exo player
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("link", playableLink);
            i.putExtra("catchup", true);
            i.putExtra("name", program.getChannelName());
            i.putExtra("secondName", program.getTitle());
            i.putExtra("stalker", stalker);
            i.putExtra("host", hostName);
            i.putExtra("server", serverAddress);
            i.putExtra("referer", referer);
            i.putExtra("cookies", cookies);
            i.putExtra("mac", macAddress);
            // Stalker archive programs have no URL of their own. Playback is driven by the archive
            // id plus the portal session values above.
            i.putExtra("archive_id", program.getArchiveId()); // real ID
            i.putExtra("stalker_archive", true);
            startActivity(i);

        } else {
            // An empty preference means the built-in PlayerActivity. Otherwise it holds the
            // package name picked in showPlayerDialog.
            if (playerChoice.isEmpty()) {
                try {
                    Intent i = new Intent(this, PlayerActivity.class);
                    i.putExtra("link", playableLink);
                    i.putExtra("catchup", true);
                    i.putExtra("name", program.getChannelName());
                    i.putExtra("secondName", program.getTitle());
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    Intent mpvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(program.getLink()));
                    mpvIntent.setDataAndType(Uri.parse(playableLink), "video/*");
                    mpvIntent.setPackage(playerChoice);
                    startActivity(mpvIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Try again: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    // A failed launch clears the choice, so the next attempt falls back to the
                    // built-in player.
                    prefs.edit().putString("default_player_catchup", "").apply();
                }
            }
        }
    }

    @Override
    public void deleteDownload(DownloadItem item) {

        File file = new File(item.getPath());
        // NAS items leave the list at once, before the remote delete task has run and whatever its
        // outcome.
        if (item.isNas()) {
            // nas
            new NasRecordingTask(this, item.getNasDomain(), item.getNasFolder(), item.getNasShareName(), item.getNasUsername(), item.getNasPassword(), item.getNasHostname(), item.getFileName()).execute();
            downloads.remove(item);
            saveDownloadList();
        } else {
            // A local item is removed only when the file is gone afterwards, either deleted now or
            // already missing. If delete fails, the item stays listed.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    downloads.remove(item);
                    saveDownloadList();
                    Toast.makeText(this, "File deleted successfully!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "File does not exits!", Toast.LENGTH_SHORT).show();
                downloads.remove(item);
                saveDownloadList();
            }
        }
        // handler TV channel
        if (catchupChannelEnabled) {
            // The TV channel is rebuilt from the updated list, so the removed item disappears
            // there too.
            rebuildChannelPrograms();
        }
    }

    @Override
    public void playDownload(DownloadItem item) {

        try {
            // player choice
            String playerChoice = prefs.getString("default_player_catchup", "");

            // play
            if (item.isNas()) {
                // nas
                Log.d(logTag, "playDownloadedCatchup: ");
                // Stored NAS file names carry no extension; ".mp4" is added to match the extension
                // sent to DownloadReceiver.
                AppUtils.playNasFile(CatchupActivity.this, item.getChannelName(), item.getTitle(), item.getNasDomain(), item.getNasFolder(), item.getNasShareName(), item.getNasUsername(), item.getNasPassword(), item.getNasHostname(), item.getFileName() + ".mp4");
            } else {
                if (playerChoice.isEmpty()) {
                    try {
                        Intent i = new Intent(this, PlayerActivity.class);
                        i.putExtra("filePath", item.getPath());
                        i.putExtra("file", true);
                        i.putExtra("name", item.getChannelName());
                        Log.d(logTag, "playDownloadedCatchup: " + item.getPath());

                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        Intent mpvIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(item.getPath())));
                        mpvIntent.setDataAndType(Uri.fromFile(new File(item.getPath())), "video/*");
                        mpvIntent.setPackage(playerChoice);
                        startActivity(mpvIntent);

                    } catch (Exception e) {
                        Toast.makeText(this, "Try again: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        prefs.edit().putString("default_player_catchup", "").apply();
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGroupSelected(int position) {

        // adapter, grid
        channelsAdapter = new ChannelsAdapter(channelGroups.get(position), CatchupActivity.this, this);
        channelsGrid.setAdapter(channelsAdapter);

        // category name
        if (position == 0) {
            categoryName.setText("All Channels");
        } else {
            // Groups past index 0 always hold at least one channel, whose group name was set in
            // setupChannelGrids.
            categoryName.setText(channelGroups.get(position).get(0).getGroupName());
        }
    }

    @Override
    public void onPlayerChosen(PackageInfo packageInfo) {
        try {
            // save to shared preference
            prefs.edit().putString("default_player_catchup", packageInfo.packageName).apply();
            // The choice is saved before the dialog is cancelled. It therefore persists even when
            // this.dialog is null and cancel throws.
            dialog.cancel();
            Toast.makeText(this, "Player is set successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onProgramsLoaded(List<CatchupProgram> programs) {
        ProgramsAdapter programsAdapter = new ProgramsAdapter(programs, CatchupActivity.this, this);
        programsGrid.setAdapter(programsAdapter);
    }

    // save downloads

    private void loadDownloadList() {
        try {
            // saved list
            boolean oldList = new File(getFilesDir() + "/" + profileName + "_downloaded_list_fetch.json").exists();
            // No file means no downloads yet, and the list stays empty.
            if (oldList) {
                Calendar myCal;
                myCal = Calendar.getInstance();

                myCal = Calendar.getInstance();

                JSONObject savedJson = AppUtils.readJson(getFilesDir() + "/" + profileName + "_downloaded_list_fetch.json");
                // Keys are "0", "1" and so on in list order, as written by saveDownloadList. Each
                // value is a one-element array holding the item, and absent keys are skipped.
                for (int i = 0; i < savedJson.length(); i++) {
                    JSONArray ja = savedJson.optJSONArray(i + "");
                    if (ja != null) {
                        JSONObject jo = ja.optJSONObject(0);
                        // load data
                        String fileName = jo.optString("fileName");
                        String programName = jo.optString("title");
                        String desc = jo.optString("desc");
                        long startInMills = jo.optLong("startInMills");
                        int downloadId = jo.optInt("downloadID");
                        String path = jo.optString("path");

                        String channelName = jo.optString("channelName");
                        String channelLogo = jo.optString("channelLogo");

                        boolean isNas = jo.optBoolean("isNas", false);

                        // download item
                        DownloadItem dItem = new DownloadItem(fileName, startInMills, programName, desc, downloadId, path);
                        dItem.setChannelLogo(channelLogo);
                        dItem.setChannelName(channelName);

                        // nas
                        if (isNas) {
                            String nas_hostname = jo.optString("nas_hostname", "");
                            String nas_domain = jo.optString("nas_domain", "");
                            String nas_sharename = jo.optString("nas_sharename", "");
                            String nas_username = jo.optString("nas_username", "");
                            String nas_password = jo.optString("nas_password", "");
                            String nas_folder = jo.optString("nas_folder", "");
                            dItem.setNas(nas_hostname, nas_domain, nas_folder, nas_username, nas_password, nas_sharename);
                        }

                        // add
                        downloads.add(dItem);
                        // Keys restored here are built as programKey builds them (title and
                        // start), which XtreamProgramsTask compares against; a NAS download's
                        // fileName carries a time suffix instead.
                        downloadKeys.add(programName + "_" + startInMills);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String programKey(CatchupProgram program) {
        // The key is the title, an underscore, and the start in epoch milliseconds; "News" at
        // 1,000 ms gives "News_1000". Downloads and the downloaded check must build it the same
        // way.
        return program.getTitle() + "_" + program.getStart().getTimeInMillis();
    }

    private String fileNamePart(String title) {
        // Both slash kinds become underscores, so a title cannot add directory levels to a
        // download path.
        return title.replace('/', '_').replace('\\', '_');
    }

    private void saveDownloadList() {
        // Write failures are dropped silently, leaving the in-memory list ahead of the file.
        try {
            JSONObject downloadJson = new JSONObject();
            Calendar myCal;
            myCal = Calendar.getInstance();
            myCal = Calendar.getInstance();
            for (int i = 0; i < downloads.size(); i++) {
                JSONArray ja = new JSONArray();
                JSONObject jo = new JSONObject();
                DownloadItem item = downloads.get(i);
                jo.put("fileName", downloads.get(i).getFileName());
                jo.put("desc", downloads.get(i).getDescription());
                jo.put("title", downloads.get(i).getTitle());
                jo.put("startInMills", downloads.get(i).getStartInMills());
                jo.put("downloadID", downloads.get(i).getDownloadId());
                jo.put("channelName", downloads.get(i).getChannelName());
                jo.put("channelLogo", downloads.get(i).getChannelLogo());
                jo.put("path", downloads.get(i).getPath());
                jo.put("background", downloads.get(i).getBackground());

                // nas configuration
                jo.put("isNas", item.isNas());
                if (item.isNas()) {
                    jo.put("nas_hostname", item.getNasHostname());
                    jo.put("nas_domain", item.getNasDomain());
                    jo.put("nas_sharename", item.getNasShareName());
                    jo.put("nas_username", item.getNasUsername());
                    jo.put("nas_password", item.getNasPassword());
                    jo.put("nas_folder", item.getNasFolder());
                }

                ja.put(jo);
                // Index keys let the loader walk the items in order. The file is rewritten in full
                // on every change.
                downloadJson.put(String.valueOf(i), ja);
            }
            // save json
            AppUtils.writeJson(getFilesDir().getAbsolutePath().toString() + "/" + profileName + "_downloaded_list_fetch.json", downloadJson);

        } catch (Exception e) {
        }
    }

    /**
     * Creates the home-screen channel for downloaded catch-up: one channel and one preview program
     * per download. It then asks the system to make the channel browsable.
     */
    final void publishTvChannel() {

        try {
            androidx.tvprovider.media.tv.Channel.Builder builder = new androidx.tvprovider.media.tv.Channel.Builder();
            builder.setType(TvContract.Channels.TYPE_PREVIEW);
            builder.setDisplayName(nickname + " Downloaded Catch-Up");
            Bitmap bannerBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.myiptv_log);
            ContentResolver resolver = getContentResolver();
            Uri channelUri = resolver.insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
            // The channel id is kept in prefs so rebuildChannelPrograms and deleteTvChannel
            // address the same channel later.
            long channelId = ContentUris.parseId(channelUri);

            // set the logo of channel
            ChannelLogoUtils.storeChannelLogo(CatchupActivity.this, channelId, bannerBitmap);

            // add a preview program for every download
            for (DownloadItem item : downloads) {

                // link and file
                String outputUri = item.getPath();
                Uri parsedUri = Uri.parse(item.getChannelLogo());

                // create uri
                String isNasLink = "no";
                if (item.isNas()) {
                    isNasLink = "yes";
                }
                Uri channelDataUri = ChannelUriBuilder.buildDownloadUri(item.getChannelName(), nickname, channelId, outputUri, item.getStartInMills(), "catchup", isNasLink);

                // epg date time
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(item.getStartInMills());

                // build and insert program
                PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
                programBuilder.setChannelId(channelId);
                programBuilder.setType(TvContract.PreviewPrograms.TYPE_CHANNEL);
                programBuilder.setTitle(item.getChannelName());
                programBuilder.setDescription(item.getTitle() + " " + time.getTime().toString() + "\n" + item.getDescription());
                programBuilder.setPosterArtUri(parsedUri);
                programBuilder.setIntentUri(channelDataUri);
                programBuilder.setInternalProviderId(item.getChannelName());

                ContentResolver programResolver = this.getContentResolver();
                Uri programUri = programResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, programBuilder.build().toContentValues());
                long programId = ContentUris.parseId(programUri);

                // save the program id
                CatchupRecord record = new CatchupRecord(programId, item.getChannelName());
                // Each inserted program id is kept in a CatchupRecord. rebuildChannelPrograms
                // deletes exactly those ids before inserting new ones.
                record.save();
            }

            try {
                Intent myIntent = new Intent("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE");
                myIntent.putExtra("android.media.tv.extra.CHANNEL_ID", channelId);
                // The id and enabled flag are stored before the browsable request. Later downloads
                // therefore rebuild the channel even if that request is declined or no activity
                // handles it.
                prefs.edit().putLong("catchup_channel_id", channelId).apply();
                prefs.edit().putBoolean("catchup_channel_enabled", true).apply();
                catchupChannelEnabled = true;
                startActivityForResult(myIntent, 1110);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVoiceSearch(int rCode) {
        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Search");
        try {
            // Without a speech recognizer this throws ActivityNotFoundException, which is handled
            // below.
            startActivityForResult(voiceIntent, rCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    "Oops! First you must download \"Voice Search\" App from Store",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void startDownload(File file, String programName, String link, CatchupProgram program) {

        // create new download request
        Request request = new Request(link, file.getAbsolutePath());

        request.setPriority(Priority.HIGH);

        request.setNetworkType(NetworkType.ALL);

        // The item is recorded only in the enqueue callback, once fetchManager accepts the
        // request. On error only the dialog appears and nothing is saved.
        fetchManager.enqueue(request, enqueuedRequest -> {
            // The field is overwritten on every enqueue; NAS downloads reuse its latest value.
            downloadId = request.getId();

            Toast.makeText(this, program.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();
            // save this results
            DownloadItem dItem = new DownloadItem(programKey(program), program.getStart().getTimeInMillis(), program.getTitle(), program.getDescription(), downloadId, file.getAbsolutePath());
            dItem.setChannelName(program.getChannelName());
            dItem.setChannelLogo(program.getChannelLogo());
            downloads.add(dItem);
            downloadKeys.add(programKey(program));
            saveDownloadList();

            // handler TV channel
            if (catchupChannelEnabled) {
                rebuildChannelPrograms();
            }
        }, error -> showMessageDialog("ERROR", "Couldn't download the catch-up.\nERROR: " + error.toString(), false));
    }

    // nas storage
    private void startNasDownload(String programName, String outputUri, CatchupProgram program) {

        // download
        Intent intent = new Intent(this, DownloadReceiver.class);
        Calendar now = Calendar.getInstance();
        // No padding or separators: day 5, month 11 and hour 9 give "5119". Two downloads of the
        // same title within the same hour get the same file name.
        String mDay = "" + now.get(Calendar.DAY_OF_MONTH) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.HOUR_OF_DAY);
        // Colons are removed and slashes replaced before the time suffix is added.
        String file_name = fileNamePart(programName.trim().replaceAll(":", ""));
        String rnd = mDay.trim();

        String downloadedFileName = file_name + "_" + rnd;

        intent.setAction("implayer.downloading." + System.currentTimeMillis());
        intent.putExtra("actionId", "implayer.downloading." + System.currentTimeMillis());
        intent.putExtra(getString(R.string.r_link), outputUri);
        intent.putExtra("program", downloadedFileName);
        // The extension travels separately. playDownload appends ".mp4" to the stored name for NAS
        // items.
        intent.putExtra("extension", "mp4");
        intent.putExtra("nas_hostname", nasHostname);
        intent.putExtra("nas_folder", nasFolder);
        intent.putExtra("nas_share_name", nasShareName);
        intent.putExtra("nas_username", nasUsername);
        intent.putExtra("nas_password", nasPassword);
        intent.putExtra("nas_domain", nasDomain);
        sendBroadcast(intent);
        Toast.makeText(this, program.getTitle() + " download as been started, you can check it's progress at the Catch-Up Download Manager", Toast.LENGTH_LONG).show();
        // save this results
        DownloadItem dItem = new DownloadItem(downloadedFileName, program.getStart().getTimeInMillis(), program.getTitle(), program.getDescription(), downloadId, downloadedFileName);
        dItem.setChannelName(program.getChannelName());
        dItem.setChannelLogo(program.getChannelLogo());
        dItem.setNas(nasHostname, nasDomain, nasFolder, nasUsername, nasPassword, nasShareName);
        downloads.add(dItem);
        // The downloaded key is programKey, while the stored fileName is the time-suffixed name
        // built above.
        downloadKeys.add(programKey(program));
        saveDownloadList();

        // handler TV channel
        if (catchupChannelEnabled) {
            rebuildChannelPrograms();
        }
    }

    // tv channel

    private PreviewProgram buildPreviewProgram(DownloadItem item, long channelId) {
        // Builds the same preview program that publishTvChannel inserts, for use by
        // rebuildChannelPrograms.
        String outputUri = item.getPath();
        Uri parsedUri = Uri.parse(item.getChannelLogo());

        String isNasLink = "no";
        if (item.isNas()) {
            isNasLink = "yes";
        }
        Uri channelDataUri = ChannelUriBuilder.buildDownloadUri(item.getChannelName(), nickname, channelId, outputUri, item.getStartInMills(), "catchup", isNasLink);

        // epg date time
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(item.getStartInMills());

        // build the preview program
        PreviewProgram.Builder programBuilder = new PreviewProgram.Builder();
        programBuilder.setChannelId(channelId);
        programBuilder.setType(TvContract.PreviewPrograms.TYPE_CHANNEL);
        programBuilder.setTitle(item.getChannelName());
        programBuilder.setDescription(item.getTitle() + " " + time.getTime().toString() + "\n" + item.getDescription());
        programBuilder.setPosterArtUri(parsedUri);
        programBuilder.setIntentUri(channelDataUri);
        programBuilder.setInternalProviderId(item.getChannelName());

        return programBuilder.build();
    }

    /**
     * Replaces every preview program in the saved channel with one per current download, using the
     * records from earlier inserts.
     */
    private void rebuildChannelPrograms() {
        try {
            // Channel id as saved by publishTvChannel.
            long channelId = prefs.getLong("catchup_channel_id", 0);
            // delete programs
            List<CatchupRecord> recordList = SugarRecord.listAll(CatchupRecord.class);
            for (CatchupRecord item : recordList) {
                try {
                    // Old programs are deleted one at a time; one failed delete does not stop the
                    // rest.
                    getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(item.getProgramId()), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Records are cleared only after all deletes, because their ids are needed above.
            SugarRecord.deleteAll(CatchupRecord.class);
            // re create the channel
            for (DownloadItem item : downloads) {
                PreviewProgram program = buildPreviewProgram(item, channelId);
                ContentResolver programResolver = this.getContentResolver();
                Uri programUri = programResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, program.toContentValues());
                long programId = ContentUris.parseId(programUri);

                // save the program id
                CatchupRecord record = new CatchupRecord(programId, item.getChannelName());
                record.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTvChannel() {
        long channelId = prefs.getLong("catchup_channel_id", 0);
        // Uses the channel id stored by publishTvChannel.
        Uri channelUri = TvContractCompat.buildChannelUri(channelId);
        getContentResolver().delete(channelUri, null, null);
        prefs.edit().putBoolean("catchup_channel_enabled", false).apply();
        catchupChannelEnabled = false;
    }

    private void showDownloadDirDialog() {
        Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

        ImageView backgroundImage = dialogLayout.findViewById(R.id.imageView);
        View decorView = this.getWindow().getDecorView();

        TextView title = dialogLayout.findViewById(butterknife.R.id.title);
        TextView message = dialogLayout.findViewById(R.id.descTextView);

        title.setText("Download Directory");
        message.setText("Would you like to set SMB directory or local/external storage?");

        Button cancelButton = dialogLayout.findViewById(R.id.cancel);
        Button okButton = dialogLayout.findViewById(R.id.yes);
        okButton.setText("Local/External");
        cancelButton.setText("SMB");

        // blur background and set dialog view
        try {
            jp.wasabeef.blurry.Blurry.Composer blurEngine = jp.wasabeef.blurry.Blurry.with(this);
            blurEngine.radius(10);
            blurEngine.sampling(5);
            blurEngine.capture(decorView).into(backgroundImage);
        } catch (Exception e) {
        }
        dialog.setContentView(dialogLayout);
        dialog.show();
        okButton.setOnClickListener(view -> {
            dialog.cancel();
            // More than one external media directory means another storage volume is mounted. The
            // user then picks one of the app's own directories per volume instead of browsing.
            if (getExternalMediaDirs().length > 1) {
                showLocalDirPicker();
            }else{
                // folder picker starting at the external storage root
                Intent i = new Intent(CatchupActivity.this, FilePickerActivity.class);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                i.putExtra("nononsense.intent.MODE", 1);
                i.putExtra("nononsense.intent.START_PATH",
                        Environment.getExternalStorageDirectory().getPath());

                startActivityForResult(i, filePickerRequest);
            }
        });

        cancelButton.setOnClickListener(view -> {
            dialog.cancel();
            ((LinearLayout) findViewById(R.id.nasDirLayout)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.newHostNameEdit)).requestFocus();
            showNasSetup();
        });
    }

    private void showLocalDirPicker() {
        try {

            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View dialogLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

            ImageView backgroundImage = dialogLayout.findViewById(R.id.imageView);
            View decorView = this.getWindow().getDecorView();

            TextView title = dialogLayout.findViewById(butterknife.R.id.title);
            TextView message = dialogLayout.findViewById(R.id.descTextView);

            title.setText("Downloads Directory");
            message.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));

            RadioGroup directoriesRadioGroup = new RadioGroup(this);

            File[] mediaStorageDirs = getExternalFilesDirs("");
            for (int i = 0; i < mediaStorageDirs.length; i++) {
                // getExternalFilesDirs returns null entries for volumes that are not currently
                // available, and those are skipped.
                if (mediaStorageDirs[i] != null) {
                    try {
                        RadioButton r = new RadioButton(this);
                        r.setText(mediaStorageDirs[i].getAbsolutePath());
                        r.setBackground(this.getResources().getDrawable(R.drawable.switch_selector));
                        directoriesRadioGroup.addView(r);
                    } catch (Exception ignored) {
                    }
                }
            }
            directoriesRadioGroup.requestFocus();

            LinearLayout linearLayout = dialogLayout.findViewById(R.id.dirView);
            linearLayout.addView(directoriesRadioGroup);

            Button cancelButton = dialogLayout.findViewById(R.id.cancel);
            Button okButton = dialogLayout.findViewById(R.id.yes);
            // blur background and set dialog view
            try {
                jp.wasabeef.blurry.Blurry.Composer blurEngine = jp.wasabeef.blurry.Blurry.with(this);
                blurEngine.radius(10);
                blurEngine.sampling(5);
                blurEngine.capture(decorView).into(backgroundImage);
            } catch (Exception e) {
            }
            dialog.setContentView(dialogLayout);
            dialog.show();

            okButton.setText("Accept");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int selectedId = directoriesRadioGroup.getCheckedRadioButtonId();
                        // With nothing checked the id is -1, findViewById returns null, and the
                        // toast below is shown.
                        RadioButton question = dialogLayout.findViewById(selectedId);
                        if (question != null) {
                            String answerSelected = question.getText().toString();
                            TextView directoryText = findViewById(R.id.directoryTextView);
                            directoryText.setText(answerSelected);
                            // Choosing a local directory turns NAS off, both in prefs and in
                            // memory, because downloadProgram prefers NAS.
                            prefs.edit().putString("catchup_download_dir", answerSelected).apply();
                            prefs.edit().putBoolean("catchup_enable_nas", false).apply();
                            nasEnabled = false;
                            downloadDir = answerSelected;
                            dialog.cancel();
                        } else {
                            Toast.makeText(CatchupActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        } catch (Exception e) {
        }
    }

    private void showPlayerDialog() {

        List<String> ignoreList = new ArrayList<>();

        Dialog dialog = new Dialog(CatchupActivity.this, R.style.PauseDialog);
        View dialogLayout = getLayoutInflater().inflate(R.layout.external_player_vod_layout, null);
        List<PackageInfo> appsList = this.getPackageManager().getInstalledPackages(0);

        List<PackageInfo> appsVideoList = new ArrayList<>();

        Intent HTTPIntent = new Intent(Intent.ACTION_VIEW);
        HTTPIntent.setDataAndType(Uri.parse("link"), "video/*");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> mpvActivities = packageManager.queryIntentActivities(HTTPIntent, 8192);
        if (mpvActivities != null && mpvActivities.size() > 0) {
            for (int s = 0; s < mpvActivities.size(); s++) {
                String name = InfaApplication.infaLoadLabel(mpvActivities.get(s), packageManager).toString();
                if (!name.equalsIgnoreCase("iMPlayer") || !name.contains("iMPlayer")) {
                    ignoreList.add(name);
                }
            }
        }

        for (int p = 0; p < appsList.size(); p++) {
            PackageInfo info = appsList.get(p);
            String name = InfaApplication.infaLoadLabel(info.applicationInfo, this.getPackageManager()).toString();
            // skip system applications
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                for (String appName : ignoreList) {
                    if (appName.contains(name)) {
                        appsVideoList.add(info);
                        break;
                    }
                }
            }
        }

        // dialog window
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.LEFT;
        window.setAttributes(wlp);

        // setup recyclerview
        VerticalGridView listView = dialogLayout.findViewById(R.id.recyclerView);
        listView.setAdapter(new ExternalPlayerAdapter(appsVideoList, getApplicationContext(), this));

        listView.requestFocus();
        listView.smoothScrollToPosition(0);
        listView.scrollToPosition(0);

        // set view and show
        dialog.setContentView(dialogLayout);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog is stored so onPlayerChosen can close it. showNasShares uses the same field,
        // so whichever dialog opened last is the one closed.
        this.dialog = dialog;

        // scroll
        try {
            listView.smoothScrollToPosition(0);
            listView.setSelectedPosition(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CheckBox defaultPlayer = dialogLayout.findViewById(R.id.defaultPlayer);
        defaultPlayer.setVisibility(View.GONE);

        // The dialog is already shown and is closed again when no player qualifies.
        if (appsVideoList.isEmpty()) {
            dialog.cancel();
            Toast.makeText(this, "No players were found", Toast.LENGTH_SHORT).show();
        }
    }

    private void showMessageDialog(String titl, String msg, boolean finishAfter) {
        Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View dialogLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

        ImageView backgroundImage = dialogLayout.findViewById(R.id.imageView);
        View decorView = this.getWindow().getDecorView();

        TextView title = dialogLayout.findViewById(butterknife.R.id.title);
        TextView message = dialogLayout.findViewById(R.id.descTextView);

        title.setText(titl);
        message.setText(msg);

        Button cancelButton = dialogLayout.findViewById(R.id.cancel);
        Button okButton = dialogLayout.findViewById(R.id.yes);
        // blur background and set dialog view
        try {
            jp.wasabeef.blurry.Blurry.Composer blurEngine = jp.wasabeef.blurry.Blurry.with(this);
            blurEngine.radius(10);
            blurEngine.sampling(5);
            blurEngine.capture(decorView).into(backgroundImage);
        } catch (Exception e) {
        }
        dialog.setContentView(dialogLayout);
        dialog.show();

        okButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                if (finishAfter) {
                    Intent intent = new Intent();
                    intent.putExtra("result", "catchup");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void showDownloadManager() {

        if (downloads.isEmpty()) {
            showMessageDialog("ERROR", "No downloads were found!", false);
        } else {
            // layout
            LinearLayout downloadManager = findViewById(R.id.catchupDownloadManager);
            LinearLayout channelsDialog = findViewById(R.id.gridsLayout);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            Button backButton = findViewById(R.id.downloaderBackButton);
            ImageButton refresh = findViewById(R.id.refreshDownloads);
            // show download manager
            Animation a = new PopUpAnimation(downloadManager, 300, 0);
            downloadManager.startAnimation(a);
            Animation a2 = new SlideAnimation(channelsDialog, 300, 1);
            channelsDialog.startAnimation(a2);
            mainLayout.setVisibility(View.GONE);

            boolean hideProgress = userPrefs.getBoolean(getString(R.string.clock_style), true);
            // The adapter wraps the live downloads list. Refresh re-attaches the same adapter to
            // redraw it.
            DownloadsAdapter downloaderAdapter = new DownloadsAdapter(downloads, fetchManager, this, hideProgress, this);
            downloaderGrid.setAdapter(downloaderAdapter);
            downloaderGrid.requestFocus();
            downloaderGrid.setSelectedPosition(0);
            refresh.setOnClickListener(v -> {
                downloaderGrid.setAdapter(downloaderAdapter);
                downloaderGrid.requestFocus();
                downloaderGrid.setSelectedPosition(0);
                Toast.makeText(this, "Download list refreshed", Toast.LENGTH_SHORT).show();
            });

            backButton.setOnClickListener(v -> {
                mainLayout.setVisibility(View.VISIBLE);
                Animation anim = new PopUpAnimation(downloadManager, 300, 1);
                downloadManager.startAnimation(anim);
                Animation anim2 = new SlideAnimation(channelsDialog, 300, 0);
                channelsDialog.startAnimation(anim2);
            });
        }
    }

    private void showNasSetup() {
        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);
        nasDirLayout.setVisibility(View.VISIBLE);

        EditText hostNameEdit = findViewById(R.id.newHostNameEdit);
        EditText nasDomainEdit = findViewById(R.id.newNasDomainEdit);
        EditText nasUsernameEdit = findViewById(R.id.newNasUsernameEdit);
        EditText nasPasswordEdit = findViewById(R.id.newNasPasswordEdit);

        hostNameEdit.requestFocus();
        hostNameEdit.setText(nasHostname);
        nasDomainEdit.setText(nasDomain);
        nasUsernameEdit.setText(nasUsername);
        nasPasswordEdit.setText(nasPassword);

        Button nasSaveButton = findViewById(R.id.nasSaveButton);
        nasSaveButton.setOnClickListener(v -> {

            // Typed values replace the fields before validation and are kept even if it fails.
            // They reach prefs only in onNasDirectorySelected.
            nasDomain = nasDomainEdit.getText().toString();
            nasHostname = hostNameEdit.getText().toString();
            nasUsername = nasUsernameEdit.getText().toString();
            nasPassword = nasPasswordEdit.getText().toString();

            // Setup continues as long as any one of domain, share name or host name is filled. The
            // share name comes from the previous selection, not from this form.
            if (nasDomain.isEmpty() && nasShareName.isEmpty() && nasHostname.isEmpty()) {
                Toast.makeText(this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                new SmbShareListTask().execute();
            }
        });

        hostNameEdit.setText(nasHostname);
        nasDomainEdit.setText(nasDomain);
        nasUsernameEdit.setText(nasUsername);
        nasPasswordEdit.setText(nasPassword);
    }


    /**
     * Lists directories at the root of every share on nasHostname, first trying to create an
     * "implayer_catchup" folder in each share. Returns an empty list with errorMessage set when
     * nothing usable is found.
     */
    private class SmbShareListTask extends AsyncTask<File, Integer, List<NasShare>> {

        /**
         * Holds the latest failure text; it is shown only when no directory at all was found.
         */
        String errorMessage = "";

        @Override
        protected List<NasShare> doInBackground(File... paths) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();
            List<NasShare> sharesList = new ArrayList<>();
            Session session;
            List<String> names = new ArrayList<>();

            try {
                com.hierynomus.smbj.connection.Connection connection;
                try {
                    connection = smbClient.connect(nasHostname);
                } catch (IOException e) {
                    errorMessage = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return sharesList;
                }
                com.hierynomus.smbj.auth.AuthenticationContext ac = new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain);
                // With an empty username, the typed credentials are not used.
                session = connection.authenticate(nasUsername.isEmpty() ? com.hierynomus.smbj.auth.AuthenticationContext.anonymous() : ac);

                com.rapid7.client.dcerpc.transport.RPCTransport rpc = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session);
                com.rapid7.client.dcerpc.mssrvs.ServerService srvsvc = new com.rapid7.client.dcerpc.mssrvs.ServerService(rpc);

                List<com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0> shares = srvsvc.getShares0();

                for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0 info : shares) {
                    Log.d("CatchupLog", "doInBackground: " + info.toString());
                    String j = info.toString();
                    try {
                        // Each share name is read by removing the "NetShareInfo0" prefix from the
                        // entry's text and parsing the rest as JSON. Entries that fail to parse
                        // are skipped.
                        String d = j.replace("NetShareInfo0", "");
                        JSONObject dJson = new JSONObject(d);
                        String netName = dJson.optString("netName", "");
                        names.add(netName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (names.isEmpty()) {
                    errorMessage = "No shares were found";
                    return sharesList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return sharesList;
            }

            // Every failure path above returns, so session is always assigned when this loop runs.
            for (String shareName : names) {
                try (com.hierynomus.smbj.share.DiskShare s = (com.hierynomus.smbj.share.DiskShare) session.connectShare(shareName)) {
                    // create if we have create permission
                    if (!s.folderExists("implayer_catchup")) {
                        // Creating the folder fails without write access. The share's existing
                        // directories are still listed.
                        try {
                            s.mkdir("implayer_catchup");
                        } catch (SMBApiException e) {
                            e.printStackTrace();
                        }
                    }

                    for (FileIdBothDirectoryInformation fileInfo : s.list("")) {

                        String folderName = fileInfo.getFileName();
                        // Skip the current and parent directory entries.
                        if (".".equals(folderName) || "..".equals(folderName)) {
                            continue;
                        }
                        // Only directories become selectable targets.
                        if (com.hierynomus.protocol.commons.EnumWithValue.EnumUtils.isSet(fileInfo.getFileAttributes(), com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                            sharesList.add(new NasShare(folderName, shareName));
                        }
                    }
                } catch (Exception e) {
                    // A failing share is skipped, and the remaining shares are still listed.
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }
            try {
                session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sharesList;
        }

        @Override
        protected void onPostExecute(List<NasShare> result) {
            if (result.isEmpty()) {
                Toast.makeText(CatchupActivity.this, "ERROR: " + errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                showNasShares(result);
            }
        }
    }

    private void showNasShares(List<NasShare> allShares) {
        try {
            Dialog dialog = new Dialog(CatchupActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View dialogLayout = getLayoutInflater().inflate(R.layout.general_dialog, null);

            ImageView backgroundImage = dialogLayout.findViewById(R.id.imageView);
            View decorView = this.getWindow().getDecorView();

            TextView title = dialogLayout.findViewById(butterknife.R.id.title);
            TextView message = dialogLayout.findViewById(R.id.descTextView);

            title.setText("Choose directory");
            message.setText("Make sure to test the permissions before choosing a folder!");

            LinearLayout linearLayout = dialogLayout.findViewById(R.id.dirView);
            VerticalGridView folderGrid = new VerticalGridView(this);
            linearLayout.addView(folderGrid);
            folderGrid.setAdapter(new DirectoryAdapter(allShares, nasShareName, CatchupActivity.this, this));

            Button cancelButton = dialogLayout.findViewById(R.id.cancel);
            Button okButton = dialogLayout.findViewById(R.id.yes);
            // blur background and set dialog view
            try {
                jp.wasabeef.blurry.Blurry.Composer blurEngine = jp.wasabeef.blurry.Blurry.with(this);
                blurEngine.radius(10);
                blurEngine.sampling(5);
                blurEngine.capture(decorView).into(backgroundImage);
            } catch (Exception e) {
            }
            dialog.setContentView(dialogLayout);
            dialog.show();
            this.dialog = dialog;
            okButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(v -> dialog.cancel());
        } catch (Exception e) {
        }
    }

    @Override
    public void onNasDirectorySelected(NasShare share) {
        nasFolder = share.getFolder();
        nasShareName = share.getShareName();
        TextView directoryText = findViewById(R.id.directoryTextView);
        if (dialog != null) {
            dialog.cancel();
        }
        // Saving under the catchup_ keys makes initViews prefer them over the shared nas_* keys
        // from then on.
        prefs.edit().putBoolean("catchup_enable_nas", true)
                .putBoolean("catchup_new_nas_module", true)
                .putString("catchup_nas_domain", nasDomain)
                .putString("catchup_nas_share_name", nasShareName)
                .putString("catchup_nas_folder", nasFolder)
                .putString("catchup_nas_hostname", nasHostname)
                .putString("catchup_nas_username", nasUsername)
                .putString("catchup_nas_password", nasPassword).apply();
        nasEnabled = true;
        directoryText.setText("(NAS) " + nasDomain + "/" + nasShareName);
        Toast.makeText(this, getString(R.string.ser_dara) + ", you can start downloading!", Toast.LENGTH_SHORT).show();

        // hide remove grid view
        LinearLayout nasDirView = findViewById(R.id.nasDirLayout);
        nasDirView.setVisibility(View.GONE);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        nasLayout.requestFocus();
    }

    @Override
    public void onNasTestRequested(NasShare share) {
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        // The tested folder becomes the in-memory folder even if nothing is selected afterwards.
        // Prefs change only in onNasDirectorySelected.
        nasFolder = share.getFolder();
        nasShareName = share.getShareName();
        new SmbWriteTestTask().execute();
    }

    private class SmbWriteTestTask extends AsyncTask<File, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(File... paths) {
            com.hierynomus.smbj.SMBClient smbClient = new com.hierynomus.smbj.SMBClient();

            // Creates or overwrites "test.txt" in the chosen folder and leaves it there. True only
            // if the whole write and close completed.
            try (com.hierynomus.smbj.connection.Connection connection = smbClient.connect(nasHostname)) {
                // Unlike the share listing, this always passes the typed credentials, even when
                // the username is empty.
                Session session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));
                try (com.hierynomus.smbj.share.DiskShare share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(nasShareName)) {

                    final Set<com.hierynomus.msfscc.FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL);

                    final Set<SMB2CreateOptions> createOptions = new HashSet<>();
                    createOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    List<com.hierynomus.msdtyp.AccessMask> accessMasks = Arrays.asList(com.hierynomus.msdtyp.AccessMask.GENERIC_ALL);

                    OutputStream outputStream = share.openFile(nasFolder + "\\test.txt", new HashSet<>(accessMasks), fileAttributes, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF,
                            createOptions).getOutputStream();
                    String l = "Just making sure everything works :)";
                    outputStream.write(l.getBytes());
                    outputStream.flush();
                    outputStream.close();
                    return true;
                } catch (Exception e) {
                    lastError = e.getMessage();
                    return false;
                }
            } catch (IOException | SMBApiException e) {
                lastError = e.getMessage();
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(CatchupActivity.this, "Everything is good, you can select the folder", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CatchupActivity.this, getString(R.string.nas_error) + lastError, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showSettings() {
        LinearLayout loadingLayout = findViewById(R.id.settingsLayout);
        loadingLayout.setVisibility(View.VISIBLE);

        LinearLayout externalPlayerLayout = findViewById(R.id.externalPlayerLayout);
        LinearLayout clearPlayerLayout = findViewById(R.id.clearPlayerLayout);
        LinearLayout additionalDirLayout = findViewById(R.id.downloadDirLayout);
        LinearLayout guideLayout = findViewById(R.id.guideLayout);
        LinearLayout nasLayout = findViewById(R.id.nasLayout);
        Switch programsAsChannelSwitch = findViewById(R.id.buildChannelSwitch);

        programsAsChannelSwitch.setChecked(catchupChannelEnabled);

        TextView infoTextView = findViewById(R.id.settingsText);
        TextView directoryTextView = findViewById(R.id.directoryTextView);

        externalPlayerLayout.requestFocus();

        if (!downloadDir.isEmpty()) {
            directoryTextView.setText(downloadDir);
        } else {
            directoryTextView.setText("None");
        }

        if (nasEnabled) {
            // With NAS on, the NAS location replaces the local directory shown above.
            String resultA = nasDomain + "/" + nasShareName + "/" + nasFolder;
            directoryTextView.setText(resultA);
        }
        externalPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                infoTextView.setText("Choose the external player you would like to play catch-up with.");
            }

        });
        externalPlayerLayout.setOnClickListener(v -> showPlayerDialog());

        clearPlayerLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                infoTextView.setText("Clear the external player choice and use the app default player");
            }

        });
        clearPlayerLayout.setOnClickListener(v -> {
            prefs.edit().putString("default_player_catchup", "").apply();
            Toast.makeText(CatchupActivity.this, "Successfully cleared external player choice", Toast.LENGTH_SHORT).show();
        });

        additionalDirLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                infoTextView.setText("Choose the download directory for your catch-up");
            }

        });
        additionalDirLayout.setOnClickListener(v -> showDownloadDirDialog());

        nasLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                infoTextView.setText("Choose the download directory for your catch-up");
            }

        });
        nasLayout.setOnClickListener(v -> showNasSetup());

        guideLayout.setOnClickListener(v -> {
            Intent intent = new Intent(CatchupActivity.this, CatchupGuideActivity.class);
            startActivity(intent);
        });

        programsAsChannelSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (downloads.isEmpty()) {
                    Toast.makeText(CatchupActivity.this, "No downloads were found", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Toast.makeText(CatchupActivity.this, "Creating channel...", Toast.LENGTH_SHORT).show();
                        ChannelCreator channelCreator = new ChannelCreator(this);
                        // Start lengthy operation in a background thread
                        new Thread(channelCreator).start();
                    } catch (Exception e) {
                        // Only exceptions thrown while creating or starting the thread land here;
                        // failures inside the thread do not.
                        showMessageDialog("ERROR", "This feature is available only on certified Android TV devices, such as: Mi Box, NVIDIA Shield etc.", false);
                    }
                }
            } else {
                // Removes the channel whose id publishTvChannel saved.
                deleteTvChannel();
                Toast.makeText(CatchupActivity.this, "Channel deleted!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == filePickerRequest && resultCode == Activity.RESULT_OK) {
            List<Uri> files = Utils.getSelectedFilesFromResult(data);

            // Multiple selection is off, so at most one folder arrives. It replaces the download
            // directory and turns NAS off.
            for (Uri uri : files) {
                File file = Utils.getFileForUri(uri);
                String[] sg = file.getAbsolutePath().split("/");
                String name = sg[sg.length - 1];
                String answerSelected = file.getAbsolutePath();
                prefs.edit().putString("catchup_download_dir", answerSelected).apply();
                TextView directoryText = findViewById(R.id.directoryTextView);
                prefs.edit().putBoolean("catchup_enable_nas", false).apply();
                nasEnabled = false;
                downloadDir = answerSelected;
                directoryText.setText(answerSelected);
            }
        } else if (requestCode == 1115 && resultCode == RESULT_OK) {
            // Request code 1115 matches the startVoiceSearch call in onCreate. Results arrive best
            // match first, and setting the text triggers the search watcher.
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchText.setText(result.get(0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            SugarContext.terminate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // close downloader
        try {
            // Each shutdown step has its own catch, so a failure in one does not skip the other.
            fetchManager.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        LinearLayout groupsLayout = findViewById(R.id.groupsLayout); // group layout

        // Left from the channel grid slides the groups in. The flag is kept current by
        // onChannelSelected and setChannelFocused.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelFocused) {

            Animation a2 = new SlideAnimation(groupsLayout, 300, 0);
            groupsLayout.startAnimation(a2);
            groupsGrid.requestFocus();
            transformationText.setText("Channels");
            Glide.with(CatchupActivity.this).load(R.drawable.right_arrow).into(transformationImage);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        LinearLayout groupsLayout = findViewById(R.id.groupsLayout); // group layout

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right hides the groups and returns focus to the channels, but only while the
                // groups are showing.
                if (groupsLayout.getVisibility() == View.VISIBLE) {
                    transformationText.setText("Groups");
                    Animation zoomInAnimation = new SlideAnimation(groupsLayout, 300, 1);
                    groupsLayout.startAnimation(zoomInAnimation);
                    channelsGrid.requestFocus();
                    Glide.with(CatchupActivity.this).load(R.drawable.left_arrow).into(transformationImage);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                ImageButton liveTvButton = findViewById(R.id.liveTvButton);
                liveTvButton.requestFocus();
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                ImageButton settingsButton = findViewById(R.id.settingsButton);
                settingsButton.requestFocus();
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        LinearLayout settLayout = findViewById(R.id.settingsLayout);
        ImageButton b = findViewById(R.id.settingsButton);
        LinearLayout downloadManager = findViewById(R.id.catchupDownloadManager);
        LinearLayout nasDirLayout = findViewById(R.id.nasDirLayout);
        // Back closes the innermost open panel first: the NAS form, then settings, then the
        // download manager. The activity finishes only when none is open.
        if (settLayout.getVisibility() == View.VISIBLE) {
            if (nasDirLayout.getVisibility() == View.VISIBLE) {
                LinearLayout nasLayout = findViewById(R.id.nasLayout);
                nasDirLayout.setVisibility(View.GONE);
                nasLayout.requestFocus();
            } else {
                settLayout.setVisibility(View.GONE);
                b.requestFocus();
            }
        } else if (downloadManager.getVisibility() == View.VISIBLE) {
            LinearLayout channelsDialog = findViewById(R.id.gridsLayout);
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setVisibility(View.VISIBLE);
            Animation a = new PopUpAnimation(downloadManager, 300, 1);
            downloadManager.startAnimation(a);
            Animation a2 = new SlideAnimation(channelsDialog, 300, 0);
            channelsDialog.startAnimation(a2);
        } else {
            Intent intent = new Intent();
            intent.putExtra("result", "catchup");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public boolean checkStoragePermission() {
        // Runtime permission checks exist only from API 23; below that the manifest grant is
        // enough.
        if (Build.VERSION.SDK_INT >= 23) {//Android 6 upwards
            String TAG = "Permission error";
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "You have permission");
                return true;
            } else {
                Log.e(TAG, "You have asked for permission");
                // The request is asynchronous, so this returns false before the user answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //no runtime permission below api level 23
            String TAG = "Permission error";
            Log.e(TAG, "You already have the permission");
            return true;
        }
    }
}

/*
 * Runs the recordings screen on a TV layout. A side menu opens panels for scheduled recordings,
 * reminders, NAS setup and recording offsets, and lets the user pick where recordings are stored.
 * onCreate reads the nickname and email extras, then loadPreferences, loadSavedRecordings and
 * bindMenuButtons fill the fields that later click handlers and adapters read. Recordings live in
 * recording.json and reminders in a per-nickname JSON file in the app files directory; each save
 * rewrites the whole file from the in-memory list and can rebuild the pending alarm lists. NAS
 * work runs in AsyncTasks over SMB: a scan lists share folders for a picker, whose callbacks test
 * a folder or save it to preferences, and removing a NAS recording deletes its file on the share.
 */
package com.belrivio.implayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.VerticalGridView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.session.Session;
import com.im.ghost.R;
import com.belrivio.implayer.adapter.DirectoryAdapter;
import com.belrivio.implayer.adapter.RecordingAdapter;
import com.belrivio.implayer.adapter.ReminderAdapter;
import com.belrivio.implayer.guides.RecordingGuideActivity;
import com.belrivio.implayer.listener.RecordingListener;
import com.belrivio.implayer.model.NasShare;
import com.belrivio.implayer.model.Recording;
import com.belrivio.implayer.model.Reminder;
import com.belrivio.implayer.model.SlideAnimation;
import com.belrivio.implayer.sync.EntryMapper;
import com.belrivio.implayer.utils.AppUtils;
import com.nononsenseapps.filepicker.FilePickerActivity;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import jp.wasabeef.blurry.Blurry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is passed as both the context and the listener argument to the recording, reminder
 * and directory adapters, so the callbacks below act on its lists and fields. It also serves as
 * the item-selected listener for both offset spinners.
 */
public class RecordingActivity extends Activity implements RecordingListener, AdapterView.OnItemSelectedListener {
    /**
     * Read from the per-nickname preferences under "auto_reminder" (default false) and shown as
     * the state of the reminder panel's checkbox.
     */
    boolean autoReminder;

    private LinearLayout settingsLayout;
    private LinearLayout recordManagerLayout;
    private LinearLayout recordLayoutMenu;
    private LinearLayout recordingsLayout;
    private LinearLayout remindersLayout;
    private LinearLayout nasDirLayout;
    private VerticalGridView recordingsGridView;
    /**
     * App-wide preferences that hold the storage directory, the NAS flags and details, and the two
     * recording offsets.
     */
    private SharedPreferences prefs;
    /**
     * Local folder for recordings. It defaults to the public Downloads folder and is replaced by
     * the storage dialog or the folder picker, both of which also turn NAS off.
     */
    private String recordingDir;
    /**
     * The NAS fields are filled from preferences and the NAS panel. The scan and test tasks read
     * them directly on their background thread, so they must be set before a task is executed.
     * lastError holds the message from the last failed connection test.
     */
    private String nasHostname = "", nasDomain = "", nasFolder = "", nasShareName = "",  nasUsername = "", nasPassword = "", lastError = "";
    /**
     * nasEnabled together with newNasModuleEnabled decides whether the directory label shows the
     * domain and share or the older network_dir preference.
     */
    private boolean nasEnabled, newNasModuleEnabled, clockStyle;
    /**
     * These are the same list objects handed to the adapters. Reassigning a list means a new
     * adapter is needed, because the old adapter keeps its reference to the old list.
     */
    private List<Reminder> reminders = new ArrayList<>();
    private List<Recording> recordings = new ArrayList<>();
    /**
     * alarm_texts receives two strings per entry of alarm_times, channel name and then program
     * name, so time k pairs with texts 2k and 2k+1. reminder_texts and reminder_times use the same
     * layout.
     */
    private List<String> alarm_texts = new ArrayList<>();
    private List<Long> alarm_times = new ArrayList<>();
    private List<String> reminder_texts = new ArrayList<>();
    private List<Long> reminder_times = new ArrayList<>();
    /**
     * Holds the NAS directory picker once it is shown, so onNasShareSaved can close it after a
     * share is chosen.
     */
    private Dialog activeDialog;
    private FirebaseFirestore firestore;
    /**
     * Built once in loadPreferences and passed to EntryMapper.deleteRecording when a NAS recording
     * is removed.
     */
    private CollectionReference sharedListRef;
    /**
     * Taken from the launching intent. It names both the reminders file and reminderPrefs, so it
     * must be set before loadPreferences runs.
     */
    private String nickname;
    /**
     * Per-nickname preferences that hold the clock style and the auto-reminder switch.
     */
    SharedPreferences reminderPrefs;
    private Spinner startSpinner, endSpinner;
    /**
     * The NAS details of the recording last played or removed; a removal hands them to
     * NasFileDeleteTask's execute().
     */
    private String playHostname = "", playDomain, playUsername = "", playPassword = "", playShareName = "", playFolder = "", playFileName = "";
    /**
     * Taken from the launching intent and used for the remote settings lookup and for remote
     * deletion of recordings.
     */
    private String email = "";
    /**
     * Stays false until the listener in fetchRemoteSettings completes successfully, so a NAS
     * recording removed before then skips the remote delete.
     */
    private boolean remoteRecordingsEnabled = false;
    /**
     * Set to true only by onRecordingRemoved. It is handed back to the caller as the "changed"
     * extra when the user leaves through the exit item.
     */
    private boolean settingsChanged = false;
    /**
     * onItemSelected stores a spinner's selection only while that spinner's flag is set.
     */
    private boolean startOffsetFocused = false;
    /**
     * The focus listeners in showSettingsPanel set these flags, and each setup method clears its
     * own flag whenever the spinner is rebuilt.
     */
    private boolean endOffsetFocused = false;

    /**
     * Wires every side-menu item. It reads nasEnabled, prefs and the layout fields, so it must run
     * after loadPreferences; the handlers read recordingsGridView and the lists only when clicked.
     */
    private void bindMenuButtons() {
        var dirLayout = (LinearLayout) findViewById(R.id.dirLayout);
        var exitLayout = (LinearLayout) findViewById(R.id.exitLayout);
        var nasLayout = (LinearLayout) findViewById(R.id.nasLayout);
        var remindersManagerButton = (LinearLayout) findViewById(R.id.remindersManagerButton);
        var recordingManagerButton = (LinearLayout) findViewById(R.id.recordingManagerButton);
        var recordGuideLayout = (LinearLayout) findViewById(R.id.recordGuideLayout);
        var settingsMenuLayout = (LinearLayout) findViewById(R.id.settingsMenuLayout);

        // Gives the D-pad an initial target; onCreate requests the same focus again after the grid
        // is bound.
        recordingManagerButton.requestFocus();

        var dirTextView = (TextView) findViewById(R.id.dirTextView);

        // The label shows "(NAS) domain/share" for the newer NAS setup, the stored network_dir for
        // the older one, and otherwise the local folder followed by a slash.
        if (nasEnabled) {
            if (newNasModuleEnabled) {
                dirTextView.setText("(NAS) " + nasDomain + "/" + nasShareName);
            } else {
                dirTextView.setText("(NAS) " + prefs.getString("network_dir", ""));
            }
        } else {
            dirTextView.setText(recordingDir + "/");
        }

        Button clearAllButton = findViewById(R.id.clearAllButton);
        clearAllButton.setOnClickListener(view -> {
            // Only recordings and their alarms are cleared here. Reminders keep their own list,
            // file and clear button.
            recordings = new ArrayList<>();
            alarm_texts = new ArrayList<>();
            alarm_times = new ArrayList<>();
            // Removing the file means the next loadSavedRecordings finds nothing, and the next
            // save writes only what has been added since.
            File file = new File(getFilesDir() + "/recording.json");
            if (file.exists()) {
                file.delete();
            }
            // A fresh adapter is required because the lists were reassigned and the old adapter
            // still holds the old list.
            RecordingAdapter recordingsGridAdapter = new RecordingAdapter(recordings, this, clockStyle, this);
            recordingsGridView.setAdapter(recordingsGridAdapter);
        });

        recordGuideLayout.setOnClickListener(view -> {
            var intent = new Intent(this, RecordingGuideActivity.class);
            startActivity(intent);
        });

        dirLayout.setOnClickListener(view -> {
            // When more than one external media directory exists, the app's own dialog lists them.
            // Otherwise a folder picker opens at the external storage root and answers in
            // onActivityResult.
            if (getExternalMediaDirs().length > 1) {
                showStorageDirPicker();
            } else {
                var pickerIntent = new Intent(RecordingActivity.this, FilePickerActivity.class);
                pickerIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                pickerIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                pickerIntent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                pickerIntent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(pickerIntent, 1502);
            }
        });

        nasLayout.setOnClickListener(view -> {
            // Only the NAS panel is shown; the recordings and reminders panels are hidden and the
            // menu slides away.
            nasDirLayout.setVisibility(View.VISIBLE);
            recordingsLayout.setVisibility(View.GONE);
            remindersLayout.setVisibility(View.GONE);

            var slideOut = new SlideAnimation(recordLayoutMenu, 300, 1);
            recordLayoutMenu.startAnimation(slideOut);

            var hostNameEdit = (EditText) findViewById(R.id.newHostNameEdit);
            var nasDomainEdit = (EditText) findViewById(R.id.newNasDomainEdit);
            var nasUsernameEdit = (EditText) findViewById(R.id.newNasUsernameEdit);
            var nasPasswordEdit = (EditText) findViewById(R.id.newNasPasswordEdit);

            hostNameEdit.requestFocus();

            // Prefills the panel with the current values so that saving without edits keeps them.
            hostNameEdit.setText(nasHostname);
            nasDomainEdit.setText(nasDomain);
            nasUsernameEdit.setText(nasUsername);
            nasPasswordEdit.setText(nasPassword);

            Button nasSaveButton = findViewById(R.id.nasSaveButton);
            // setOnClickListener replaces any earlier handler, so opening the panel again does not
            // stack save actions.
            nasSaveButton.setOnClickListener(view2 -> {
                // put into fields
                nasDomain = nasDomainEdit.getText().toString();
                nasHostname = hostNameEdit.getText().toString();
                nasUsername = nasUsernameEdit.getText().toString();
                nasPassword = nasPasswordEdit.getText().toString();

                // The scan is skipped only when domain, share name and host name are all empty.
                // nasShareName here is the value loaded from preferences or picked earlier,
                // because the panel has no share field.
                if (nasDomain.isEmpty() && nasShareName.isEmpty() && nasHostname.isEmpty()) {
                    Toast.makeText(this, "Make sure to fill all the required fields!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Connecting to the server, please wait...", Toast.LENGTH_SHORT).show();
                    // The task reads the fields just assigned above, which is why they are copied
                    // before execute().
                    new NasShareScanTask().execute();
                }
            });

            if (nasEnabled && newNasModuleEnabled) {
                hostNameEdit.setText(nasHostname);
                nasDomainEdit.setText(nasDomain);
                nasUsernameEdit.setText(nasUsername);
                nasPasswordEdit.setText(nasPassword);
            }

        });

        exitLayout.setOnClickListener(view -> {
            // The caller can use "changed" to learn whether any recording was removed during this
            // visit.
            var resultIntent = new Intent();
            resultIntent.putExtra("changed", settingsChanged);

            setResult(RESULT_OK, resultIntent);
            finish();
        });

        recordingManagerButton.setOnClickListener(view -> {
            // The grid already has its adapter from onCreate, so this only swaps panels. An empty
            // list gives a toast instead.
            if (!recordings.isEmpty()) {
                nasDirLayout.setVisibility(View.GONE);
                recordingsLayout.setVisibility(View.VISIBLE);
                remindersLayout.setVisibility(View.GONE);

                var recordingsLinearLayout = (LinearLayout) findViewById(R.id.recordingManagerLinearLayout);

                recordingsLinearLayout.setVisibility(View.VISIBLE);

                var slideOut = new SlideAnimation(recordLayoutMenu, 500, 1);
                recordLayoutMenu.startAnimation(slideOut);

            } else {
                Toast.makeText(this, getString(R.string.no_recording), Toast.LENGTH_LONG).show();
            }
        });

        remindersManagerButton.setOnClickListener(view -> {
            // The reminder panel opens only when there is at least one reminder loaded from the
            // reminders file.
            if (!reminders.isEmpty()) {
                nasDirLayout.setVisibility(View.GONE);
                recordingsLayout.setVisibility(View.GONE);
                remindersLayout.setVisibility(View.VISIBLE);

                // Hide the side menu with an animation
                var slideOut = new SlideAnimation(recordLayoutMenu, 300, 1);
                recordLayoutMenu.startAnimation(slideOut);

                var remindersManagerLayout = (LinearLayout) findViewById(R.id.remindersManagerLayout);
                remindersManagerLayout.setVisibility(View.VISIBLE);

                Button remindersLayoutBackButton = findViewById(R.id.remindersLayoutBackButton);
                Button clearRemindersButton = findViewById(R.id.clearRemindersButton);
                VerticalGridView remindersGridView = findViewById(R.id.remindersManagerGridView);

                // A new adapter is built each time the panel opens, so it always reflects the
                // current reminders list.
                ReminderAdapter remindersGridAdapter = new ReminderAdapter(reminders, this, clockStyle, RecordingActivity.this);
                remindersGridView.setAdapter(remindersGridAdapter);
                remindersGridView.requestFocus();

                clearRemindersButton.setOnClickListener(view1 -> {
                    // Reassigning the lists clears them in memory; the adapter below is rebuilt
                    // for the same reason as in the recordings clear button.
                    reminders = new ArrayList<>();
                    reminder_texts = new ArrayList<>();
                    reminder_times = new ArrayList<>();
                    // The file name concatenates nickname, so a missing nickname extra gives
                    // "null_reminders.json".
                    File file = new File(getFilesDir().getAbsolutePath() + "/" + nickname + "_reminders.json");
                    if (file.exists()) {
                        file.delete();
                    }
                    ReminderAdapter clearedAdapter = new ReminderAdapter(reminders, this, clockStyle, RecordingActivity.this);
                    remindersGridView.setAdapter(clearedAdapter);
                });

                CheckBox reminderLayoutCheckBox = findViewById(R.id.reminderLayoutCheckBox);
                // The checkbox mirrors autoReminder; what a toggle does is left to the listener
                // object.
                reminderLayoutCheckBox.setChecked(autoReminder);
                reminderLayoutCheckBox.setOnCheckedChangeListener(new AutoReminderToggleListener(this));

            } else {
                Toast.makeText(this, getString(R.string.no_reminders), Toast.LENGTH_LONG).show();
            }

        });

        settingsMenuLayout.setOnClickListener(view -> {
            showSettingsPanel();
        });
    }

    /**
     * Swaps the recording manager for the settings panel and rebuilds both offset spinners each
     * time it opens. Rebuilding clears both focus flags before the focus listeners are attached.
     */
    private void showSettingsPanel() {
        TextView androidTvSettingsText = findViewById(R.id.androidTvSettingsText);

        settingsLayout.setVisibility(View.VISIBLE);
        recordManagerLayout.setVisibility(View.GONE);

        setupStartOffsetSpinner();
        setupEndOffsetSpinner();

        // The help text follows whichever spinner has focus, and the flag limits onItemSelected to
        // writing that spinner's preference.
        startSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                androidTvSettingsText.setText("Choose how many minutes before the program EPG start time the recording should start.");
                startOffsetFocused = true;
            } else {
                startOffsetFocused = false;
            }
        });

        endSpinner.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                androidTvSettingsText.setText("Choose how many minutes after the program EPG end time the recording should last.");
                endOffsetFocused = true;
            } else {
                endOffsetFocused = false;
            }
        });

        // Focusing the start spinner last fires its focus listener, so its help text is shown
        // first and its flag is set.
        startSpinner.requestFocus();
    }

    /**
     * The lookup runs asynchronously, so remoteRecordingsEnabled changes only when the listener
     * runs after a successful task. Any exception inside it is ignored and leaves the earlier
     * value in place.
     */
    private void fetchRemoteSettings() {
        firestore.a(getString(R.string.space2)).n(getString(R.string.update2)).f(getString(R.string.ggg)).n(email).i().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    if (task.getResult().j("enable")) {
                        remoteRecordingsEnabled = task.getResult().j("recordings");
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Binds the layout fields and loads every stored setting into fields. reminderPrefs is named
     * by nickname, so onCreate sets nickname first; the remote settings request is started last.
     */
    private void loadPreferences() {
        recordManagerLayout = findViewById(R.id.recordManagerLayout);
        recordLayoutMenu = findViewById(R.id.recordLayoutMenuLayout);

        prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        reminderPrefs = getSharedPreferences(nickname, MODE_PRIVATE);

        // The collection reference is built once here and reused by every remote deletion.
        firestore = FirebaseFirestore.f();
        sharedListRef = firestore.a("myiptvonline").n("list").f("list2");

        var defaultString = "";
        prefs.getString("network_dir", defaultString);
        prefs.getString("network_domain", defaultString);
        prefs.getString("network_user", defaultString);
        prefs.getString("network_pass", defaultString);

        // Each NAS value is an empty string when it was never saved; onNasShareSaved writes all of
        // these keys together.
        nasDomain = prefs.getString("nas_domain", defaultString);
        nasShareName = prefs.getString("nas_share_name", defaultString);
        nasFolder = prefs.getString("nas_folder", defaultString);
        nasHostname = prefs.getString("nas_hostname", defaultString);
        nasUsername = prefs.getString("nas_username", defaultString);
        nasPassword = prefs.getString("nas_password", defaultString);

        nasEnabled = prefs.getBoolean("enable_nas", false);
        newNasModuleEnabled = prefs.getBoolean("new_nas_module", false);

        String defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Without a saved "dir", recordings go to the public Downloads folder.
        recordingDir = prefs.getString("dir", defaultDir);
        // The clock style defaults to true and is passed to both adapters.
        clockStyle = reminderPrefs.getBoolean(getString(R.string.clock_style), true);
        autoReminder = reminderPrefs.getBoolean("auto_reminder", false);

        recordingsLayout = findViewById(R.id.recordingManagerLinearLayout);
        remindersLayout = findViewById(R.id.remindersManagerLayout);
        nasDirLayout = findViewById(R.id.nasDirLayout);

        settingsLayout = findViewById(R.id.settingsLayout);

        fetchRemoteSettings();
    }

    /**
     * Rebuilds the two lists and their pending alarms from the two JSON files. Each file is an
     * object whose keys "0", "1" and so on map to a one-element array holding the record.
     */
    private void loadSavedRecordings() {
        // Load Recordings
        try {
            var recordingsFile = new File(getFilesDir() + "/recording.json");

            if (recordingsFile.exists()) {
                var nowDate = Calendar.getInstance();
                Calendar alarmTime = Calendar.getInstance();
                JSONObject root = AppUtils.readJson(getFilesDir() + "/recording.json");

                // The loop treats root.length() as the number of keys, so keys must run from 0
                // without gaps, as the save methods write them. For example, with keys "0" and "2"
                // the length is 2: key 1 is skipped as null and key 2 is never read.
                for (int i = 0; i < root.length(); i++) {
                    JSONArray array = root.optJSONArray("" + i);
                    if (array != null) {
                        // Only the first element of each array is read.
                        JSONObject recordingObj = array.optJSONObject(0);
                        var actionId = recordingObj.optString("actionID");
                        var channelName = recordingObj.optString("channelName");
                        var programName = recordingObj.optString("programName");
                        var startDate = recordingObj.optLong("startDate");
                        var endDate = recordingObj.optLong("endDate");
                        var isCanceled = recordingObj.optBoolean("isCanceled");
                        var isStopped = recordingObj.optBoolean("isStopped");
                        var file = recordingObj.optString("file");
                        var id = recordingObj.optInt("id");
                        var logo = recordingObj.optString("logo");
                        // Records without these keys load as local recordings with an empty
                        // description.
                        var isNas = recordingObj.optBoolean("isNas", false);
                        var desc = recordingObj.optString("desc", "");
                        var startCalendar = Calendar.getInstance();
                        startCalendar.setTimeInMillis(startDate);
                        var endCalendar = Calendar.getInstance();
                        endCalendar.setTimeInMillis(endDate);
                        var recording = new Recording(channelName, programName, actionId, startCalendar, endCalendar);
                        recording.setStopped(isStopped);
                        recording.setCanceled(isCanceled);
                        recording.setFile(file);
                        recording.setId(id);
                        recording.setLogo(logo);
                        recording.setDesc(desc);
                        // NAS details, including the remote file name, are restored only for NAS
                        // records; local ones rely on "file".
                        if (isNas) {
                            String nasWriteDomain = recordingObj.optString("nas_domain", "");
                            String nasWriteHostname = recordingObj.optString("nas_hostname", "");
                            String nasWriteShareName = recordingObj.optString("nas_sharename", "");
                            String nasWriteUsername = recordingObj.optString("nas_username", "");
                            String nasWritePassword = recordingObj.optString("nas_password", "");
                            String nasWriteFolder = recordingObj.optString("nas_folder", "");
                            String fileName = recordingObj.optString("fileName", "");
                            recording.setNasInfo(nasWriteDomain, nasWriteHostname, nasWriteShareName, nasWriteUsername, nasWritePassword, nasWriteFolder, fileName);
                        }
                        recordings.add(recording);
                        // An alarm is kept only for recordings that are neither canceled nor
                        // stopped and whose start is still ahead. It is set one minute before the
                        // start, so a start of 20:00 gives 19:59.
                        if (!isCanceled && !isStopped) {
                            alarmTime.setTimeInMillis(startDate);

                            if (alarmTime.after(nowDate)) {
                                alarmTime.add(Calendar.MINUTE, -1);
                                alarm_texts.add(channelName);
                                alarm_times.add(alarmTime.getTimeInMillis());
                                alarm_texts.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One try block covers the whole file, so a bad record stops loading the rest but
            // keeps the recordings already added.
            e.printStackTrace();
        }

        // Load reminders
        try {
            var remindersFile = new File(getFilesDir() + "/" +nickname+"_reminders.json");

            if (remindersFile.exists()) {
                var nowDate = Calendar.getInstance();
                Calendar alarmTime = Calendar.getInstance();
                JSONObject root = AppUtils.readJson(getFilesDir() + "/" +nickname+"_reminders.json");
                for (int i = 0; i < root.length(); i++) {
                    JSONArray array = root.optJSONArray("" + i);
                    if (array != null) {
                        JSONObject reminderObj = array.optJSONObject(0);
                        var actionId = reminderObj.optString("actionID");
                        var channelName = reminderObj.optString("channelName");
                        var programName = reminderObj.optString("programName");
                        var startDate = reminderObj.optLong("startDate");
                        var isCanceled = reminderObj.optBoolean("isCanceled");
                        var id = reminderObj.optInt("id");
                        var logo = reminderObj.optString("logo");
                        var reminder = new Reminder(channelName, programName, startDate, actionId);
                        reminder.setCanceled(isCanceled);
                        reminder.setLogo(logo);
                        reminder.setId(id);
                        reminders.add(reminder);
                        // Unlike recordings, reminder alarms use the start time unchanged.
                        if (!isCanceled) {
                            alarmTime.setTimeInMillis(startDate);

                            if (alarmTime.after(nowDate)) {
                                reminder_texts.add(channelName);
                                reminder_times.add(startDate);
                                reminder_texts.add(programName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects to nasHostname, lists the server's shares, and collects the first-level folders of
     * each share as NasShare items for the picker. scanError carries the reason shown when nothing
     * is found.
     */
    private class NasShareScanTask extends AsyncTask<File, Integer, List<NasShare>> {
        String scanError = "";

        @Override
        protected List<NasShare> doInBackground(File... files) {
            com.hierynomus.smbj.SMBClient client = new com.hierynomus.smbj.SMBClient();
            List<NasShare> result = new ArrayList<>();
            Session session;
            List<String> shareNames = new ArrayList<>();

            try {
                com.hierynomus.smbj.connection.Connection connection;
                try {
                    // A failed connect returns the empty list at once, with the IOException
                    // message as the error.
                    connection = client.connect(nasHostname);
                } catch (IOException e) {
                    scanError = "Unknown HostName: " + e.getMessage();
                    e.printStackTrace();
                    return result;
                }
                // An empty user name signs in anonymously; otherwise the typed user name, password
                // and domain are used.
                session = connection.authenticate(nasUsername.isEmpty() ? com.hierynomus.smbj.auth.AuthenticationContext.anonymous() : new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));
                var srvSvc = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session);
                // The share names come from the server service over the SRVSVC pipe of the same
                // session.
                List<com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0> shareInfo0List = new com.rapid7.client.dcerpc.mssrvs.ServerService(srvSvc).getShares0();

                for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0 shareinfo0 : shareInfo0List) {
                    Log.d("Dana", "doInBackground: " + shareinfo0.toString());

                    var shareText = shareinfo0.toString();
                    try {
                        // The name is taken by stripping the class name from the object's text,
                        // parsing the rest as JSON and reading "netName". A share whose text does
                        // not parse is skipped, and one without netName adds an empty name.
                        shareText = shareText.replace("NetShareInfo0", "");
                        JSONObject jsonObject = new JSONObject(shareText);
                        shareNames.add(jsonObject.optString("netName", ""));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // With no share names there is nothing to browse, so the task ends with an error.
                if (shareNames.isEmpty()) {
                    scanError = "No shares were found";
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                scanError = e.getMessage();
                return result;
            }

            // Each share is opened on its own, so a failure on one records its message in
            // scanError and the loop moves on.
            for (var shareName : shareNames) {
                try (var share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(shareName)) {
                    String recordingFolder = "implayer_recording";
                    // Creates the recording folder in each share root when missing; a failure to
                    // create it is only logged.
                    if (!share.folderExists(recordingFolder)) {
                        try {
                            share.mkdir(recordingFolder);
                        } catch (SMBApiException error) {
                            error.printStackTrace();
                        }
                    }

                    // Only the share root is listed. The "." and ".." entries are skipped, and
                    // only directories become NasShare items, built from the folder name and its
                    // share.
                    for (FileIdBothDirectoryInformation entry : share.list("")) {
                        String entryName = entry.getFileName();
                        if (".".equals(entryName) || "..".equals(entryName)) continue;

                        if (com.hierynomus.protocol.commons.EnumWithValue.EnumUtils.isSet(entry.getFileAttributes(), com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY)) {
                            result.add(new NasShare(entryName, shareName));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    scanError = e.getMessage();
                }
            }

            try {
                // Closing the session ends the share work before the result goes to the UI thread.
                session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<NasShare> shares) {
            // Any folder found anywhere opens the picker, even when other shares failed; an empty
            // result shows the last error recorded.
            if (shares.isEmpty()) {
                Toast.makeText(RecordingActivity.this, "ERROR: " + scanError, Toast.LENGTH_SHORT).show();
            } else {
                showDirectoryPicker(shares);
            }
        }
    }

    /**
     * Shows the scanned folders in a full-screen dialog. Choosing, testing and saving go through
     * the adapter, whose listener argument is this activity, so onNasShareTestRequested and
     * onNasShareSaved handle the choice.
     */
    private void showDirectoryPicker(List<NasShare> nasShares) {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            var dialogView = getLayoutInflater().inflate(R.layout.general_dialog,null);

            ImageView imageView = dialogView.findViewById(R.id.imageView);
            View decorView = getWindow().getDecorView();

            TextView title = dialogView.findViewById(butterknife.R.id.title);
            TextView desc = dialogView.findViewById(R.id.descTextView);

            title.setText("Choose directory");
            desc.setText("Make sure to test the permissions before choosing a folder!");

            LinearLayout dirView = dialogView.findViewById(R.id.dirView);
            VerticalGridView verticalGridView = new VerticalGridView(this);
            dirView.addView(verticalGridView);

            // The current nasShareName is passed along with the list; the activity is given twice,
            // as it is to the other adapters.
            DirectoryAdapter adapter = new DirectoryAdapter(nasShares, nasShareName, this, this);
            verticalGridView.setAdapter(adapter);

            Button no = dialogView.findViewById(R.id.cancel);
            Button yes = dialogView.findViewById(R.id.yes);

            try {
                // The captured window is blurred behind the dialog. Any failure is ignored, so the
                // dialog still shows without the blur.
                Blurry.Composer composer = Blurry.with(this);
                composer.radius(10);
                composer.sampling(5);
                composer.capture(decorView).into(imageView);
            } catch (Exception e) {
            }

            dialog.setContentView(dialogView);
            dialog.show();
            // Kept so that onNasShareSaved can close this dialog.
            activeDialog = dialog;
            // The confirm button is hidden, so a folder is chosen from the list itself.
            yes.setVisibility(View.GONE);


            no.setOnClickListener(view -> {
                dialog.cancel();
            });
        } catch (Exception e) {
        }
    }

    /**
     * Lists every external media directory as a radio choice; accepting one makes it the local
     * recording folder and turns NAS off.
     */
    private void showStorageDirPicker() {
        try {
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            var dialogView = getLayoutInflater().inflate(R.layout.general_dialog,null);

            ImageView imageView = dialogView.findViewById(R.id.imageView);
            View decorView = getWindow().getDecorView();

            TextView title = dialogView.findViewById(butterknife.R.id.title);
            TextView desc = dialogView.findViewById(R.id.descTextView);

            title.setText(getString(R.string.rec_dir));
            desc.setText(getString(R.string.ext_strg) + "\n" + getString(R.string.ext_strg1));

            RadioGroup dirGroup = new RadioGroup(this);

            var dirs = getExternalMediaDirs();
            for (int i = 0; i < dirs.length; i++) {
                // Null entries in the directory array are skipped, so only available volumes are
                // offered.
                if (dirs[i] != null) {
                    try {
                        RadioButton dirButton = new RadioButton(this);
                        dirButton.setText(dirs[i].getAbsolutePath());
                        dirButton.setBackground(getResources().getDrawable(R.drawable.switch_selector));

                        dirGroup.addView(dirButton);
                    } catch (Exception e) {

                    }
                }
            }

            dirGroup.requestFocus();

            LinearLayout dirView = dialogView.findViewById(R.id.dirView);
            dirView.addView(dirGroup);

            Button no = dialogView.findViewById(R.id.cancel);
            Button yes = dialogView.findViewById(R.id.yes);
            try {
                Blurry.Composer composer = Blurry.with(this);
                composer.radius(10);
                composer.sampling(5);
                composer.capture(decorView).into(imageView);
            } catch (Exception e) {
            }

            dialog.setContentView(dialogView);
            dialog.show();
            // Unlike the NAS picker, this dialog keeps its confirm button and relabels it.
            yes.setText("Accept");

            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // With nothing checked the group returns -1, the lookup finds no view, and
                        // the user gets the "choose a directory first" toast.
                        RadioButton checkedButton = dialogView.findViewById(dirGroup.getCheckedRadioButtonId());
                        if (checkedButton != null) {
                            String dir = checkedButton.getText().toString();
                            var dirTextView = (TextView) findViewById(R.id.dirTextView);
                            dirTextView.setText(dir);
                            // These three separate edits store the folder and clear both NAS
                            // flags, matching the fields set just below.
                            prefs.edit().putString("dir", dir).apply();
                            prefs.edit().putBoolean("enable_nas", false).apply();
                            prefs.edit().putBoolean("new_nas_module", false).apply();
                            newNasModuleEnabled = false;
                            nasEnabled = false;
                            recordingDir = dir;
                            dialog.cancel();
                        } else {
                            Toast.makeText(RecordingActivity.this, getString(R.string.choose_dir_first), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites recording.json from the whole recordings list. With setAlarm true it also rebuilds
     * the alarm lists from scratch; with false it leaves them as they were.
     */
    private void saveRecordings(boolean setAlarm) {
        try {
            var rootObj = new JSONObject();

            if (setAlarm) {
                alarm_texts = new ArrayList<>();
                alarm_times = new ArrayList<>();
            }

            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            // Each recording is written under its list index as key, so the keys run 0 to size-1,
            // which is what the loader expects.
            for (int i = 0; i < recordings.size(); i++) {
                JSONArray array = new JSONArray();
                var recordingObj = new JSONObject();
                var recording = recordings.get(i);
                recordingObj.put("actionID", recordings.get(i).getActionId());
                recordingObj.put("channelName", recordings.get(i).getChannelName());
                recordingObj.put("startDate", recordings.get(i).getStartCalendar().getTimeInMillis());
                recordingObj.put("programName", recordings.get(i).getProgramName());
                recordingObj.put("endDate", recordings.get(i).getEndCalendar().getTimeInMillis());
                recordingObj.put("isCanceled", recordings.get(i).isCanceled());
                recordingObj.put("isStopped", recordings.get(i).isStopped());
                recordingObj.put("file", recordings.get(i).getFile());
                recordingObj.put("id", recordings.get(i).getId());
                recordingObj.put("logo", recordings.get(i).getLogo());
                recordingObj.put("isNas", recordings.get(i).isNas());
                recordingObj.put("desc", recording.getDesc());
                // fileName is written for every record, but the loader restores it only for NAS
                // records.
                recordingObj.put("fileName", recording.getFileName());
                if (recording.isNas()) {
                    recordingObj.put("nas_hostname", recording.getNasHostname());
                    recordingObj.put("nas_sharename", recording.getNasShareName());
                    recordingObj.put("nas_domain", recording.getNasDomain());
                    recordingObj.put("nas_username", recording.getNasUsername());
                    recordingObj.put("nas_password", recording.getNasPassword());
                    recordingObj.put("nas_folder", recording.getNasFolder());
                }

                if (setAlarm) {
                    if (!recordings.get(i).isStopped()) {
                        if (!recordings.get(i).isCanceled()) {
                            calendar.setTimeInMillis(recordings.get(i).getStartCalendar().getTimeInMillis());
                            // The same one-minute-early rule as the loader: a future start of
                            // 08:30 adds 08:29 to alarm_times.
                            if (calendar.after(now)) {
                                calendar.add(Calendar.MINUTE, -1);
                                alarm_texts.add(recordings.get(i).getChannelName());
                                alarm_times.add(calendar.getTimeInMillis());
                                alarm_texts.add(recordings.get(i).getProgramName());
                            }
                        }
                    }
                }

                array.put(recordingObj);
                rootObj.put("" + i, array);
            }

            // The file is replaced in full, so removing an item from the list and saving drops it
            // from storage.
            AppUtils.writeJson(getFilesDir().getAbsolutePath() + "/recording.json", rootObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the per-nickname reminders file from the reminders list, rebuilding the reminder
     * alarm lists when setAlarm is true. Failures are dropped without a log.
     */
    private void saveReminders(boolean setAlarm) {
        try {
            var rootObj = new JSONObject();
            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            if (setAlarm) {
                reminder_texts = new ArrayList<>();
                reminder_times = new ArrayList<>();
            }

            for (int i = 0; i < reminders.size(); i++) {
                JSONArray array = new JSONArray();
                var reminderObj = new JSONObject();
                reminderObj.put("actionID", reminders.get(i).getActionId());
                reminderObj.put("channelName", reminders.get(i).getChannelName());
                // The reminder time is stored under "startDate", the key the loader reads it from.
                reminderObj.put("startDate", reminders.get(i).getTime());
                reminderObj.put("programName", reminders.get(i).getProgramName());
                reminderObj.put("id", reminders.get(i).getId());
                reminderObj.put("isCanceled", reminders.get(i).isCanceled());
                reminderObj.put("logo", reminders.get(i).getLogo());

                if (setAlarm) {
                    if (!reminders.get(i).isCanceled()) {
                        calendar.setTimeInMillis(reminders.get(i).getTime());
                        // Reminders are kept for alarms at their own time, with no minute taken
                        // off.
                        if (calendar.after(now)) {
                            reminder_texts.add(reminders.get(i).getChannelName());
                            reminder_times.add(reminders.get(i).getTime());
                            reminder_texts.add(reminders.get(i).getProgramName());
                        }
                    }
                }

                array.put(reminderObj);
                rootObj.put("" + i, array);
            }
            AppUtils.writeJson(getFilesDir().getAbsolutePath() + "/"+nickname+"_reminders.json", rootObj);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the end-offset spinner with 19 choices from 0 to 90 minutes in steps of 5 and selects
     * the stored value. The flag is cleared first, so this selection is written back only if the
     * spinner has focus when onItemSelected runs.
     */
    public void setupEndOffsetSpinner() {
        endOffsetFocused = false;

        endSpinner = findViewById(R.id.endSpinner);

        List<Integer> offsetList = new ArrayList<Integer>();

        offsetList.add(0);
        offsetList.add(5);
        offsetList.add(10);
        offsetList.add(15);
        offsetList.add(20);
        offsetList.add(25);
        offsetList.add(30);
        offsetList.add(35);
        offsetList.add(40);
        offsetList.add(45);
        offsetList.add(50);
        offsetList.add(55);
        offsetList.add(60);
        offsetList.add(65);
        offsetList.add(70);
        offsetList.add(75);
        offsetList.add(80);
        offsetList.add(85);
        offsetList.add(90);

        // The adapter holds Integer items, and onItemSelected turns the selected item back into an
        // int through its text.
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_spinner_item, offsetList);
        adapter.setDropDownViewResource
                (android.R.layout
                        .simple_spinner_dropdown_item);
        endSpinner.setAdapter(adapter);

        endSpinner.setOnItemSelectedListener(this);

        // Without a stored value the offset is 0, which selects position 0.
        int storedOffset = prefs.getInt("recording_end_offset", 0);
        // Counts entries up to the first match; the list size when nothing matches
        int selectedPosition = 0;
        for (Integer offset : offsetList) {
            // offset is unboxed here, so the values compare as numbers. For example, a stored 30
            // gives position 6.
            if (offset == storedOffset) {
                break;
            }
            selectedPosition++;
        }

        endSpinner.setSelection(selectedPosition);
    }

    /**
     * Mirrors the end-offset setup for the "recording_start_offset" preference and the start
     * spinner, with the same 19 choices.
     */
    public void setupStartOffsetSpinner() {
        startOffsetFocused = false;

        startSpinner = findViewById(R.id.startSpinner);

        List<Integer> offsetList = new ArrayList<Integer>();

        offsetList.add(0);
        offsetList.add(5);
        offsetList.add(10);
        offsetList.add(15);
        offsetList.add(20);
        offsetList.add(25);
        offsetList.add(30);
        offsetList.add(35);
        offsetList.add(40);
        offsetList.add(45);
        offsetList.add(50);
        offsetList.add(55);
        offsetList.add(60);
        offsetList.add(65);
        offsetList.add(70);
        offsetList.add(75);
        offsetList.add(80);
        offsetList.add(85);
        offsetList.add(90);

        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.simple_spinner_item, offsetList);
        adapter.setDropDownViewResource
                (android.R.layout
                        .simple_spinner_dropdown_item);
        startSpinner.setAdapter(adapter);

        startSpinner.setOnItemSelectedListener(this);

        int storedOffset = prefs.getInt("recording_start_offset", 0);
        // Counts entries up to the first match; the list size when nothing matches
        int selectedPosition = 0;
        // The Integer unboxes for the numeric comparison; a stored 45 stops the count at position
        // 9.
        for (Integer offset : offsetList) {
            if (offset == storedOffset) {
                break;
            }
            selectedPosition++;
        }

        startSpinner.setSelection(selectedPosition);
    }

    @Override
    public void onNasShareTestRequested(NasShare nasShare) {
        Toast.makeText(this, "Connecting and writing a test file...", Toast.LENGTH_SHORT).show();
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();
        new ConnectionTestTask().execute();
    }

    @Override
    public void onNasShareSaved(NasShare nasShare) {
        nasFolder = nasShare.getFolder();
        nasShareName = nasShare.getShareName();

        Button nasSaveButton = findViewById(R.id.nasSaveButton);
        TextView dirTextView  = findViewById(R.id.dirTextView);

        if (activeDialog != null) {
            activeDialog.cancel();
        }

        // All NAS keys go in a single edit with one apply, so both flags and every detail are
        // stored together.
        prefs.edit()
                .putBoolean("enable_nas", true)
                .putBoolean("new_nas_module", true)
                .putString("nas_domain", nasDomain)
                .putString("nas_share_name", nasShareName)
                .putString("nas_folder", nasFolder)
                .putString("nas_hostname", nasHostname)
                .putString("nas_username", nasUsername)
                .putString("nas_password", nasPassword)
                .apply();

        nasEnabled = true;
        newNasModuleEnabled = true;

        dirTextView.setText("(NAS) "+nasDomain + "/" + nasShareName);
        Toast.makeText(this, getString(R.string.ser_dara) + ", you can start recording!", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onRecordingPlay(Recording recording) {
        if (recording.isNas()) {
            var fileToDownload = recording.getFileName();
            Log.d("Dana", "playRecording: " + fileToDownload);
            playHostname = recording.getNasHostname();
            playDomain = recording.getNasDomain();
            playUsername = recording.getNasUsername();
            playPassword = recording.getNasPassword();
            playShareName = recording.getNasShareName();
            playFolder = recording.getNasFolder();
            playFileName = recording.getFileName();

            AppUtils.playNasFile(this, recording.getChannelName(),
                    recording.getProgramName(), playDomain,
                    playFolder, playShareName, playUsername,
                    playPassword, playHostname, recording.getFileName());
        } else {
            var playerIntent = new Intent(this, PlayerActivity.class);
            playerIntent.putExtra("filePath", recording.getFile());
            playerIntent.putExtra("file", true);
            playerIntent.putExtra("name", recording.getChannelName());
            playerIntent.putExtra("secondName", recording.getProgramName());
            startActivity(playerIntent);
        }
    }

    @Override
    public void onRecordingsUpdated() {
        saveRecordings(true);
    }

    @Override
    public void onRemindersUpdated() {
        saveReminders(true);
    }

    @Override
    public void onRecordingRemoved(Recording recording, int index) {
        // The list is saved before the media is deleted, so the entry is gone from storage even
        // when the delete fails.
        recordings.remove(recording);
        onRecordingsUpdated();
        settingsChanged = true;

        try {
            if (recording.isNas()) {
                playHostname = recording.getNasHostname();
                playDomain = recording.getNasDomain();
                playUsername = recording.getNasUsername();
                playPassword = recording.getNasPassword();
                playShareName = recording.getNasShareName();
                playFolder = recording.getNasFolder();
                playFileName = recording.getFileName();
                // The argument order matches the indexes NasFileDeleteTask reads: hostname 0,
                // domain 1, username 2, password 3, share 4, folder 5, file name 6.
                new NasFileDeleteTask().execute(playHostname, playDomain, playUsername, playPassword, playShareName, playFolder, playFileName);

                if (remoteRecordingsEnabled) {
                    // The remote entry is removed only when the remote settings allowed
                    // recordings; the recording id goes as a string.
                    EntryMapper.deleteRecording(recording.getId()+"", sharedListRef, email, this);
                }
            } else {
                var file = new File(recording.getFile());
                // File.delete returns false for a missing file as well as a refused one, and both
                // give the same toast.
                if (!file.delete()) {
                    Toast.makeText(RecordingActivity.this, "Couldn't find file", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RecordingActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        nickname = getIntent().getStringExtra("nickname");
        email = getIntent().getStringExtra("email");

        loadPreferences();
        loadSavedRecordings();
        bindMenuButtons();

        // The grid field is assigned after bindMenuButtons; the clear handler reads it only on
        // click, when it is already set.
        recordingsGridView = findViewById(R.id.scheduledRecordingManagerVerticalGridView);

        RecordingAdapter recordingsGridAdapter = new RecordingAdapter(recordings, RecordingActivity.this, clockStyle, RecordingActivity.this);
        recordingsGridView.setAdapter(recordingsGridAdapter);

        var recordingManagerButton = (LinearLayout) findViewById(R.id.recordingManagerButton);
        recordingManagerButton.requestFocus();
    }

    /**
     * Shared by both offset spinners; each writes its own preference, and only while it has focus.
     * Items are Integers, so toString() followed by parseInt gives back the minutes value.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            String value;
            if (startOffsetFocused && adapterView == startSpinner) {
                value = adapterView.getItemAtPosition(position).toString();
                // parseInt of an Integer's text gives back the minutes; for example, position 3
                // yields "15" and then 15.
                int offset = Integer.parseInt(value);

                prefs.edit().putInt("recording_start_offset", offset).apply();
            } else if (endOffsetFocused && adapterView == endSpinner) {
                value = adapterView.getItemAtPosition(position).toString();
                int offset = Integer.parseInt(value);

                prefs.edit().putInt("recording_end_offset", offset).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Writes a short test file into the chosen folder to check that the typed credentials can
     * write there. It reports success or lastError through a toast.
     */
    private class ConnectionTestTask extends AsyncTask<File, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(File... files) {
            com.hierynomus.smbj.SMBClient client = new com.hierynomus.smbj.SMBClient();

            try (var connection = client.connect(nasHostname)) {
                // This test always signs in with the typed user name, password and domain, without
                // the anonymous fallback the scan uses.
                var session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(nasUsername, nasPassword.toCharArray(), nasDomain));
                try (var share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(nasShareName)) {
                    Set<com.hierynomus.msdtyp.AccessMask> permissions = new HashSet<>();
                    permissions.add(com.hierynomus.msdtyp.AccessMask.GENERIC_ALL);


                    Set<com.hierynomus.msfscc.FileAttributes> fileAttributes = new HashSet<>();
                    fileAttributes.add(com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL);

                    Set<SMB2CreateOptions> smb2CreateOptions = new HashSet<>();
                    smb2CreateOptions.add(SMB2CreateOptions.FILE_RANDOM_ACCESS);

                    // FILE_OVERWRITE_IF creates test.txt or replaces an existing one, so repeated
                    // tests leave a single file.
                    var file = share.openFile(nasFolder + "\\test.txt", permissions, fileAttributes, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, smb2CreateOptions);

                    OutputStream out = file.getOutputStream();

                    var testText = "Just making sure everything works :)";
                    out.write(testText.getBytes());

                    out.flush();
                    out.close();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    return false;
                }

            } catch (IOException | SMBApiException e) {
                lastError = e.getMessage();
                e.printStackTrace();
                return false;
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean connectionSuccessful) {
            if (connectionSuccessful) {
                Toast.makeText(RecordingActivity.this, getString(R.string.conn_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, getString(R.string.nas_error) + lastError, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes folder\fileName on the share, all given to execute() (hostname, domain, username,
     * password, share name, folder, file name) as the play fields held them when the recording
     * was removed. Any failure, including a missing file, ends in the "Couldn't find file" toast.
     */
    private class NasFileDeleteTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... nasDetails) {
            com.hierynomus.smbj.SMBClient client = new com.hierynomus.smbj.SMBClient();

            try (var connection = client.connect(nasDetails[0])) {
                var session = connection.authenticate(new com.hierynomus.smbj.auth.AuthenticationContext(nasDetails[2], nasDetails[3].toCharArray(), nasDetails[1]));
                try (var share = (com.hierynomus.smbj.share.DiskShare) session.connectShare(nasDetails[4])) {
                    try {
                        share.rm(nasDetails[5] + "\\" + nasDetails[6]);
                        // The share, session and connection are closed before returning true; the
                        // try-with-resources blocks close the share and connection again on exit.
                        share.close();
                        session.close();
                        connection.close();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } catch (IOException | SMBApiException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean successful) {
            if (successful) {
                Toast.makeText(RecordingActivity.this, "File deleted successfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(RecordingActivity.this, "Couldn't find file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Slide direction 0 brings the side menu in, 1 moves it out
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Pressing right while the menu is visible slides it away so the panel beside it
                // can take focus.
                if (recordLayoutMenu.getVisibility() == View.VISIBLE) {
                    var slideOut = new SlideAnimation(recordLayoutMenu, 300, 1);
                    recordLayoutMenu.startAnimation(slideOut);
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back first closes the settings panel. Otherwise it brings the hidden menu back
                // with focus, or hides a visible one.
                if (settingsLayout.getVisibility() == View.VISIBLE) {
                    settingsLayout.setVisibility(View.GONE);
                    recordManagerLayout.setVisibility(View.VISIBLE);
                } else if (recordLayoutMenu.getVisibility() != View.VISIBLE) {
                    var slideIn = new SlideAnimation(recordLayoutMenu, 300, 0);
                    recordLayoutMenu.startAnimation(slideIn);
                    recordLayoutMenu.requestFocus();
                } else {
                    var slideOut = new SlideAnimation(recordLayoutMenu, 300, 1);
                    recordLayoutMenu.startAnimation(slideOut);
                }

                break;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * The folder picker started from the directory menu answers under request code 1502 with one
     * folder. Like the storage dialog, it replaces the recording directory and turns NAS off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1502 && resultCode == RESULT_OK) {
            // Multiple selection is turned off when the picker is started, so one folder is
            // expected; with more, the last one would win.
            for (android.net.Uri uri : com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(data)) {
                String dir = com.nononsenseapps.filepicker.Utils.getFileForUri(uri).getAbsolutePath();
                ((TextView) findViewById(R.id.dirTextView)).setText(dir);
                prefs.edit().putString("dir", dir).putBoolean("enable_nas", false).putBoolean("new_nas_module", false).apply();
                newNasModuleEnabled = false;
                nasEnabled = false;
                recordingDir = dir;
            }
        }
    }
}

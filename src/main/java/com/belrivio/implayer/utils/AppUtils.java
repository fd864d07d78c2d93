package com.belrivio.implayer.utils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrivio.implayer.Listing;
import com.belrivio.implayer.Parsing;
import com.belrivio.implayer.PlayerActivity;
import com.belrivio.implayer.SeriesActivityApple;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: JSON files, image loading, NAS playback, the section
 * screens' intent, layout-change animations, the device's MAC address, and the catch-up link and
 * date label.
 */
public class AppUtils {

    /** Reads the whole file at path as one JSON object. */
    public static JSONObject readJson(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** Writes json to the file at path, replacing its content; an IOException comes back unchecked. */
    public static void writeJson(String path, JSONObject json) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Loads the image at url into view with Glide; a null or empty url leaves the view as it is. */
    public static void loadImage(ImageView view, String url, Context context) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }

    /**
     * Starts the player on a file of an SMB share: the player copies folder\fileName of shareName
     * on hostname and plays it, titled channelName and title.
     */
    public static void playNasFile(Context context, String channelName, String title, String domain, String folder,
                                   String shareName, String username, String password, String hostname,
                                   String fileName) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("nas", true);
        intent.putExtra("name", channelName);
        intent.putExtra("secondName", title);
        intent.putExtra("tempDomain", domain);
        intent.putExtra("tempFolder", folder);
        intent.putExtra("tempSharename", shareName);
        intent.putExtra("tempUsername", username);
        intent.putExtra("tempPassword", password);
        intent.putExtra("tempHostName", hostname);
        intent.putExtra("tempFileName", fileName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Loads the image at uri into view with Glide; a null uri leaves the view as it is. */
    public static void loadImage(ImageView view, Uri uri, Context context) {
        if (uri == null) {
            return;
        }
        Glide.with(context).load(uri).into(view);
    }

    /**
     * The intent of a section screen: movies (vod) open the movies screen; series open the Apple
     * series screen for theme "Apple" and the classic series screen (Listing) for any other theme.
     */
    public static Intent getVodIntent(boolean vod, String theme, Context context) {
        if (vod) {
            return new Intent(context, Parsing.class);
        }
        return new Intent(context, "Apple".equals(theme) ? SeriesActivityApple.class : Listing.class);
    }

    /**
     * Writes {key:[strings]} to the file {filesDir}/{nickname}{suffix}.json, replacing it. A
     * failure is logged only.
     */
    public static void saveStringList(List<String> list, String nickname, String key, String suffix, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put(key, new JSONArray(list));
            writeJson(context.getFilesDir() + "/" + nickname + suffix + ".json", json);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Animates the next changes of the group's children (shown, hidden, moved). */
    public static void animateLayout(ViewGroup group) {
        if (group != null) {
            group.setLayoutTransition(new LayoutTransition());
        }
    }

    /** Like animateLayout, each change taking durationMs. */
    public static void animateLayoutWithDuration(ViewGroup group, int durationMs) {
        if (group != null) {
            LayoutTransition transition = new LayoutTransition();
            transition.setDuration(durationMs);
            group.setLayoutTransition(transition);
        }
    }

    /**
     * The Xtream Codes catch-up (timeshift) link of a stream:
     * baseUrl + "timeshift/" + user + "/" + pass + "/" + durationMin + "/" + start + "/" + streamId
     * + ".ts". start is the program start in server time as the screen formats it
     * ("yyyy-MM-d:H-m"). type is the catch-up kind: "XC" (the Xtream Codes kind, the screen's
     * default) or none gives the ".ts" stream; any other value is taken as the stream's extension
     * (e.g. "m3u8").
     */
    public static String buildCatchupUrl(String type, String user, String pass, String streamId, String start,
                                         long durationMin, String baseUrl) {
        String extension = type == null || type.isEmpty() || type.equalsIgnoreCase("XC") ? "ts" : type;
        return baseUrl + "timeshift/" + user + "/" + pass + "/" + durationMin + "/" + start + "/" + streamId + "." + extension;
    }

    /** value density-independent pixels in pixels. */
    public static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /** The day label of a date, e.g. "Mon 05/02": equal labels mean the same day (of any year). */
    public static String formatDate(Calendar date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE dd/MM", Locale.ENGLISH);
        format.setTimeZone(date.getTimeZone());
        return format.format(date.getTime());
    }

    /** The hardware address of a network interface as "AA:BB:CC:DD:EE:FF", or "" when it has none. */
    public static String getMacAddress(String interfaceName) {
        try {
            byte[] mac = NetworkInterface.getByName(interfaceName).getHardwareAddress();
            StringBuilder text = new StringBuilder();
            for (byte b : mac) {
                text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }
}

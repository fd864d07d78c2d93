package com.belrivio.implayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.belrivio.implayer.PlayerActivity;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the screens: JSON files, image loading and NAS playback.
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
}

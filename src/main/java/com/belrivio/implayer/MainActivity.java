package com.belrivio.implayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.belrivio.implayer.utils.AppUtils;
import com.im.ghost.R;

/**
 * The start: one form for a source (Xtream, Plex, Stalker or Emby) and one button per screen. Each
 * button starts its screen with the extras that screen reads. The theme choice is kept in the
 * preferences the screens read ("default_vod_theme_new" and "default_series_theme", "Apple" by
 * default).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        var prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        RadioGroup themeGroup = findViewById(R.id.themeGroup);
        themeGroup.check("Apple".equals(prefs.getString("default_series_theme", "Apple")) ? R.id.themeApple : R.id.themeClassic);
        themeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String theme = checkedId == R.id.themeApple ? "Apple" : "Classic";
            prefs.edit().putString("default_vod_theme_new", theme).putString("default_series_theme", theme).apply();
        });

        findViewById(R.id.recordingsButton).setOnClickListener(view -> {
            var intent = new Intent(this, RecordingActivity.class);
            intent.putExtra("nickname", text(R.id.nicknameEdit));
            intent.putExtra("email", text(R.id.emailEdit));
            startActivity(intent);
        });
        findViewById(R.id.moviesButton).setOnClickListener(view -> startActivity(section(true)));
        findViewById(R.id.seriesButton).setOnClickListener(view -> startActivity(section(false)));
        findViewById(R.id.catchupButton).setOnClickListener(view -> startActivity(catchup()));
    }

    /**
     * The catch-up screen: an Xtream panel's base address (ending in "/") and account, with the
     * Xtream Codes catch-up kind; or, with the Stalker choice, the portal's address (ending in "/",
     * e.g. "http://host/stalker_portal/c/") and the MAC.
     */
    private Intent catchup() {
        var intent = new Intent(this, CatchupActivity.class);
        String url = text(R.id.urlEdit);
        intent.putExtra("url", url.endsWith("/") ? url : url + "/");
        intent.putExtra("username", text(R.id.usernameEdit));
        intent.putExtra("password", text(R.id.passwordEdit));
        intent.putExtra("nickname", text(R.id.nicknameEdit));
        intent.putExtra("catchup_type", "XC");
        if (((RadioGroup) findViewById(R.id.sourceGroup)).getCheckedRadioButtonId() == R.id.sourceStalker) {
            intent.putExtra("stalker", true);
            intent.putExtra("mac", text(R.id.macEdit));
        }
        return intent;
    }

    /**
     * The movies (vod) or series screen of the chosen theme, with the source's extras: an Xtream
     * panel's player_api.php address and account, a Plex server's address parts and token, or an
     * Emby server's address (ending in "/"), Connect token and Connect user id (each with the same
     * player_api.php address, which the screens cut their server base from).
     */
    private Intent section(boolean vod) {
        var prefs = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        var intent = AppUtils.getVodIntent(vod, prefs.getString(vod ? "default_vod_theme_new" : "default_series_theme", "Apple"), this);
        String url = text(R.id.urlEdit);
        intent.putExtra("nickname", text(R.id.nicknameEdit));
        // The screens take their server base from vod_link (the part before "player"), Plex too.
        intent.putExtra("vod_link", (url.endsWith("/") ? url : url + "/") + "player_api.php");
        int source = ((RadioGroup) findViewById(R.id.sourceGroup)).getCheckedRadioButtonId();
        if (source == R.id.sourceEmby) {
            intent.putExtra("emby", true);
            intent.putExtra("ip", url.endsWith("/") ? url : url + "/");
            intent.putExtra("token", text(R.id.macEdit));
            intent.putExtra("connectID", text(R.id.connectIdEdit));
        } else if (source == R.id.sourcePlex) {
            Uri server = Uri.parse(url);
            intent.putExtra("plex", true);
            intent.putExtra("scheme", server.getScheme());
            intent.putExtra("ip", server.getHost());
            intent.putExtra("port", String.valueOf(server.getPort() != -1 ? server.getPort() : "https".equals(server.getScheme()) ? 443 : 80));
            intent.putExtra("token", text(R.id.macEdit));
        } else {
            intent.putExtra("username", text(R.id.usernameEdit));
            intent.putExtra("password", text(R.id.passwordEdit));
        }
        return intent;
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}

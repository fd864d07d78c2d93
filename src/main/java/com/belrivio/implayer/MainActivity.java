package com.belrivio.implayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.im.ghost.R;

/**
 * The start: one form for a source and one button per screen. Each button starts its screen with
 * the extras that screen reads. The theme choice is kept in the preferences the screens read
 * ("default_vod_theme_new" and "default_series_theme", "Apple" by default).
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
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}

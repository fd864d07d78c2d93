package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;

import com.im.ghost.R;

/**
 * A short help screen for the catch-up screen: how to browse, play and download archived
 * programs. Started with no extras (on the first visit and from the settings); Back closes it.
 */
public class CatchupGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_guide);
    }
}

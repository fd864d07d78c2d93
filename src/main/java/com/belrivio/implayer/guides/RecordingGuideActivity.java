package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;

import com.im.ghost.R;

/**
 * A short help screen for the recording manager: what each menu entry does. Started from its
 * "Recording guide" entry with no extras; Back closes it.
 */
public class RecordingGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_guide);
    }
}

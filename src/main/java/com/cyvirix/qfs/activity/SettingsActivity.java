package com.cyvirix.qfs.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.cyvirix.qfs.R;

/**
 * Edits the preferences that ConfigHolder reads; a change takes effect at the next server start.
 */
public class SettingsActivity
        extends PreferenceActivity {

    private static final String TAG = SettingsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        addPreferencesFromResource(R.xml.preferences);
    }
}

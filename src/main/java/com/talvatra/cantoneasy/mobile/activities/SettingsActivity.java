/*
 * Shows the preferences from R.xml.preferences in a framework PreferenceFragment that fills the
 * window; it extends AppCompatActivity rather than BaseActivity, so it has no drawer.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.talvatra.cantoneasy.mobile.R;

/**
 * The settings that the app reads from the default SharedPreferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the framework fragment manager has already restored the fragment, so
        // replacing it again is skipped.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * Public and static so that the framework can recreate it without an activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}

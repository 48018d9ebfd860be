/*
 * Puts a QuizFragment into the shared drawer layout, adding it only on first creation.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.os.Bundle;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.QuizFragment;

/**
 * Hosts the quiz of due cards.
 */
public class QuizActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the fragment the manager restored keeps its own state.
        showFragment(savedInstanceState, new QuizFragment());
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_fragment; }
}

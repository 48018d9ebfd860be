/*
 * Shows the lookup fragment for one word id, read from "extra_word_id"; 0 is passed when the extra
 * is absent.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.os.Bundle;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.LookupFragment;

/**
 * Shows the online dictionary page of the word in "extra_word_id".
 */
public class LookupActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is built again on recreation, but showFragment only adds it on first
        // creation.
        showFragment(savedInstanceState,
                LookupFragment.newInstance(getIntent().getLongExtra("extra_word_id", 0)));
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_fragment; }
}

package com.talvatra.cantoneasy.mobile.activities;

import android.os.Bundle;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.WordDetailFragment;

/**
 * Shows one word, or one Unihan character by its code point, from the "extra_word_id" extra.
 */
public class WordDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the extra is missing. Word ids and code points arrive through the same long.
        showFragment(savedInstanceState,
                WordDetailFragment.newInstance(getIntent().getLongExtra("extra_word_id", 0)));
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_fragment; }
}

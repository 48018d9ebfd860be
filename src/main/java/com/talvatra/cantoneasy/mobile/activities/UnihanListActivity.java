/*
 * Shows the Unihan list fragment and, as its Callbacks, turns a selected row id into a
 * WordDetailActivity start.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.CardListFragment;
import com.talvatra.cantoneasy.mobile.fragments.UnihanListFragment;

/**
 * Lists every Unihan character; a tapped one opens its detail by code point.
 */
public class UnihanListActivity extends BaseActivity implements CardListFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(savedInstanceState, new UnihanListFragment());
    }

    @Override
    public void onItemSelected(long id) {
        Intent detailIntent = new Intent(this, WordDetailActivity.class);
        detailIntent.putExtra("extra_word_id", id);
        startActivity(detailIntent);
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_fragment; }
}

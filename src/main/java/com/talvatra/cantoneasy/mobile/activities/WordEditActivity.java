/*
 * Copies three intent extras into fragment arguments and shows a WordEditFragment with them. An
 * intent that carries no extras passes 0 for the id and null for both texts.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.content.Intent;
import android.os.Bundle;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.WordEditFragment;

/**
 * Edits the word of "extra_word_id", or a new word prefilled from "extra_chinese" and
 * "extra_english".
 */
public class WordEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The arguments are built even on recreation; in that case showFragment drops this
        // fragment, and the restored one keeps its own arguments.
        Bundle arguments = new Bundle();
        arguments.putLong(WordEditFragment.ARG_WORD_ID, intent.getLongExtra("extra_word_id", 0));
        arguments.putString(WordEditFragment.ARG_CHINESE, intent.getStringExtra("extra_chinese"));
        arguments.putString(WordEditFragment.ARG_ENGLISH, intent.getStringExtra("extra_english"));

        // Arguments are set before the fragment is added, so they are present when it is created.
        WordEditFragment fragment = new WordEditFragment();
        fragment.setArguments(arguments);
        showFragment(savedInstanceState, fragment);
    }

    @Override
    protected int getLayoutResource() { return R.layout.activity_fragment; }
}

/*
 * Shows the online dictionary page for one word or character in a WebView. newInstance stores the
 * entry id in the arguments, and onAttach creates the DictionaryHelper. Each onResume looks the
 * entry up and loads a page address built from its type and Chinese text.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

public class LookupFragment extends Fragment {

    /**
     * Argument key for the entry id; onResume loads nothing when no arguments were set.
     */
    public static final String ARG_WORD_ID = "arg_word_id";
    private static final String BASE_URL_WORD =
            "http://www.cantonese.sheik.co.uk/dictionary/words/";
    private static final String BASE_URL_CHARACTER =
            "http://www.cantonese.sheik.co.uk/dictionary/characters/";
    private DictionaryHelper mDictionaryHelper;
    private WebView mWebView;


    /**
     * Use this instead of the constructor so the id is kept in the arguments bundle and survives
     * the fragment being recreated.
     */
    public static LookupFragment newInstance(long wordId) {
        LookupFragment fragment = new LookupFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_WORD_ID, wordId);
        fragment.setArguments(args);
        return fragment;
    }

    public LookupFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_lookup,
                container,
                false);

        mWebView = (WebView) root.findViewById(R.id.lookup_webview);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDictionaryHelper = new DictionaryHelper(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(getArguments() != null)
            setWord(getArguments().getLong(ARG_WORD_ID));
    }

    /**
     * The Chinese text is appended as is, followed by a slash, and character and word entries go
     * to different base paths.
     */
    private void setWord(long id) {
        DefinitionInfo info = mDictionaryHelper.getDefinitionInfo(id);

        String url = null;
        // For a type other than character or word, url stays null and that null is passed to loadUrl.
        if(info.type == DefinitionInfo.TYPE_CHARACTER)
            url = BASE_URL_CHARACTER + info.chinese + "/";
        else if(info.type == DefinitionInfo.TYPE_WORD)
            url = BASE_URL_WORD + info.chinese + "/";

        Log.i("LookupFragment", "Loading url "+url);
        // mWebView is set in onCreateView, which runs before onResume, where this is reached.
        mWebView.loadUrl(url);

    }
}

/*
 * Edits one dictionary word: either an existing word loaded by id, or a new one prefilled from
 * Chinese and English arguments. The Chinese field drives a live romanisation preview in which
 * tone digits are shown as small superscripts. Saving happens in onPause through saveWord. The
 * save action only finishes the activity, and the discard action sets a flag before finishing so
 * that saveWord does nothing. The word id and the new-word flag survive recreation through the
 * instance state, and onStop of a finishing editor can then open the detail screen.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.helpers.RomanisationHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

public class WordEditFragment extends Fragment {
    /**
     * Argument keys. ARG_WORD_ID is also the instance-state key for the word id, and an id of 0
     * means no word, which is what Bundle.getLong returns for a missing key.
     */
    public static final String ARG_WORD_ID = "arg_word_id";
    public static final String ARG_CHINESE = "arg_chinese";
    public static final String ARG_ENGLISH = "arg_english";

    private static final String SAVED_NEW_WORD = "saved_new_word";

    private Activity mActivity;
    private DictionaryHelper mDictionaryHelper;
    private RomanisationHelper mRomanisationHelper;

    private EditText mChineseEdit;
    private EditText mEnglishEdit;
    private TextView mRomanisedText;
    private EditText mNotesEdit;

    /**
     * Null until a word is loaded or first saved; once set, saveWord updates this same object
     * instead of creating another.
     */
    private DefinitionInfo mWord;

    /**
     * Becomes false only once an existing word is loaded by id. While true, the onStop of a
     * finishing editor opens the detail screen for any word that has been saved.
     */
    private boolean mNewWord = true;
    /**
     * Set only by the discard action, just before finish, so the onPause that follows skips
     * saving.
     */
    private boolean mDontSave = false;

    public WordEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // onAttach runs before onCreate, so the dictionary helper already exists here. A saved id
        // of 0, which is also the default when none was stored, leaves mWord null.
        if (savedInstanceState != null) {
            long wordId = savedInstanceState.getLong(ARG_WORD_ID);
            if (wordId != 0) {
                mWord = mDictionaryHelper.getDefinitionInfo(wordId);
            }

            mNewWord = savedInstanceState.getBoolean(SAVED_NEW_WORD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_word_edit, container, false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mChineseEdit = (EditText) rootView.findViewById(R.id.edit_chinese);
        mEnglishEdit = (EditText) rootView.findViewById(R.id.edit_definition);
        mRomanisedText = (TextView) rootView.findViewById(R.id.romanised_text);
        mNotesEdit = (EditText) rootView.findViewById(R.id.edit_notes);

        // Recomputes the romanisation on every edit of the Chinese text, including text set by
        // setChinese, using the same digit wrapping as setRomanisation.
        mChineseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String romanisation = mRomanisationHelper.getRomanisation(editable.toString());
                // Wraps each run of digits in superscript and small tags before Html.fromHtml
                // renders them, so "nei5" becomes "nei<sup><small>5</small></sup>".
                String replaced = romanisation.replaceAll("(\\d+)", "<sup><small>$1</small></sup>");
                mRomanisedText.setText(Html.fromHtml(replaced));
            }
        });

        if (getArguments() != null) {
            long wordId = getArguments().getLong(ARG_WORD_ID);
            String chinese = getArguments().getString(ARG_CHINESE);
            String english = getArguments().getString(ARG_ENGLISH);

            // A non-zero id opens an existing word and ignores the text arguments. Otherwise any
            // given Chinese text is prefilled and focus moves to the English field, where the
            // definition is typed next.
            if (wordId != 0) {
                setWord(wordId);
            } else {
                if (chinese != null) {
                    setChinese(chinese);
                    mEnglishEdit.requestFocus();
                }
                if (english != null) {
                    setEnglish(english);
                }
            }
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Finishing leads to onPause, which does the actual save.
            getActivity().finish();
            return true;
        } else if (id == R.id.action_discard) {
            mDontSave = true;
            getActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_word, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The stored romanisation is set after setChinese, so it replaces the one computed from the
     * Chinese text. Only this path clears mNewWord.
     */
    private void setWord(long wordId) {
        mWord = mDictionaryHelper.getDefinitionInfo(wordId);
        setChinese(mWord.chinese);
        setRomanisation(mWord.romanisation);
        mEnglishEdit.setText(mWord.english);
        mNotesEdit.setText(mWord.note);

        mNewWord = false;
    }

    private void setChinese(String chinese) {
        mChineseEdit.setText(chinese);
        // Moves the cursor to the end of the prefilled text; chinese must be non-null here.
        mChineseEdit.setSelection(chinese.length());

        setRomanisation(mRomanisationHelper.getRomanisation(chinese));
    }

    private void setEnglish(String english) {
        mEnglishEdit.setText(english);
    }

    private void setRomanisation(String romanisation) {
        String replaced = romanisation.replaceAll("(\\d+)", "<sup><small>$1</small></sup>");
        mRomanisedText.setText(Html.fromHtml(replaced));
    }

    private void saveWord() {
        if (mDontSave) {
            return;
        }

        String chinese = mChineseEdit.getText().toString();
        String english = mEnglishEdit.getText().toString();
        String notes = mNotesEdit.getText().toString();

        // A word missing either Chinese or English is not stored, so an editor left blank or half
        // filled leaves the dictionary unchanged. Notes may be empty.
        if (english.length() == 0 || chinese.length() == 0) {
            return;
        }

        if (mWord == null) {
            // A new word is marked as saved before it is stored; later saves reuse the same
            // object.
            mWord = new DefinitionInfo();
            mWord.setSaved(true);
        }
        mWord.setChinese(chinese)
                .setEnglish(english)
                .setNote(notes);

        mDictionaryHelper.putDefinitionInfo(mWord);

        Log.i("WordEditFragment", "Word saved: " + mWord.chinese + "/" + mWord.english);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.mActivity = activity;
        mDictionaryHelper = new DictionaryHelper(mActivity);
        mRomanisationHelper = new RomanisationHelper(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveWord();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an existing word is recorded. For an unsaved new word the key stays absent, and
        // onCreate reads that as 0.
        if (mWord != null) {
            outState.putLong(ARG_WORD_ID, mWord.getId());
        }

        outState.putBoolean(SAVED_NEW_WORD, mNewWord);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStop follows onPause, so a new word saved there already has an id to show in the
        // detail screen. Only leaving the editor opens it, not a stop for another app or a
        // rotation.
        if (mNewWord && mWord != null && getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), WordDetailActivity.class);
            intent.putExtra("extra_word_id", mWord.getId());
            getActivity().startActivity(intent);
        }
    }
}

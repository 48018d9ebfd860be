/*
 * Displays one dictionary entry in detail and handles actions on it. onResume reads the word id
 * from the fragment arguments and calls setWord(long). That method loads the entry through
 * DictionaryHelper, falls back to UnihanHelper, and closes the host activity if both throw.
 * setWord(DefinitionInfo) then fills the views captured in onCreateView: it rebuilds the
 * character, word and phrase lists and shows or hides each section by entry type. The star button,
 * the play button and the options menu all act on mWord, so they expect setWord to have run first.
 * A preference listener registered in onCreate and removed in onDestroy reloads the entry whenever
 * any setting changes.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.SQLite2SVG;
import com.talvatra.cantoneasy.mobile.activities.LookupActivity;
import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.helpers.JyutpingPlayer;
import com.talvatra.cantoneasy.mobile.helpers.RomanisationHelper;
import com.talvatra.cantoneasy.mobile.helpers.UnihanHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;
import com.talvatra.cantoneasy.mobile.models.UnihanEntry;

/**
 * Shows one dictionary entry in full: a single character, a word or a phrase, each with its own
 * sections shown or hidden.
 */
public class WordDetailFragment extends Fragment {

    /**
     *  Log tag
     */
    public static final String LOG_TAG = "WordDetailFragemnt";

    /**
     * The fragment argument representing the Word ID that this fragment
     * represents.
     */
    public static final String ARG_WORD_ID = "word_id";

    /**
     * The Dictionary word this fragment is presenting.
     */
    private DefinitionInfo mWord;

    // --- Views
    private TextView mChineseText, mEnglishText, mRomanisedText, mNotesText, mUnihanText, mCangjieText, mFrequencyText;
    /**
     * Containers whose children setWord removes and rebuilds on every call, so rows from an
     * earlier entry never linger.
     */
    private ViewGroup mCharacterList, mExampleWords, mExamplePhrases;
    /**
     * Section wrappers that setWord first makes visible and then hides again where they do not
     * apply to the current entry type.
     */
    private View mUnihanView, mCangjieView, mFrequencyView, mPhrasesSection, mCharactersSection, mWordsSection, mNotesSection;
    /**
     * Rhyme finder group. Its click listener is attached in setWord and sends the current entry's
     * romanisation.
     */
    private View mFindRhymes;
    /**
     * Shows the stroke order drawing for character entries. It is hidden for words, for phrases
     * and whenever the drawing cannot be built.
     */
    private WebView mStrokeWebView;
    /**
     * Stays null if the layout has no star button, and every use checks for that.
     */
    private ImageButton mStarButton;

    /**
     * Held here because SharedPreferences keeps only weak references to its listeners; an
     * unreferenced listener is collected and stops hearing changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WordDetailFragment() {}

    /**
     * Stores the id in the arguments bundle so it survives re-creation by the fragment manager.
     * onResume reads it back from there.
     */
    public static WordDetailFragment newInstance(long wordId) {
        WordDetailFragment fragment = new WordDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_WORD_ID, wordId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

        // Any preference change reloads the current word so display settings such as romanisation
        // apply at once. A change before onResume has set mWord has no word to reload.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (mWord != null) {
                    setWord(mWord.getId());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the very object kept in mPreferenceListener. A new listener instance would
        // not match, and the registered one would keep firing.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_word_detail, container, false);

        mChineseText = (TextView) view.findViewById(R.id.word_title);
        mEnglishText = (TextView) view.findViewById(R.id.english_text);
        mRomanisedText = (TextView) view.findViewById(R.id.romanised_text);
        mNotesText = (TextView) view.findViewById(R.id.notes_text);
        mUnihanText = (TextView) view.findViewById(R.id.unihan_definition);
        mCangjieText = (TextView) view.findViewById(R.id.cangjie_text);
        mFrequencyText = (TextView) view.findViewById(R.id.frequency_text);

        mUnihanView = view.findViewById(R.id.unihan_group);
        mCangjieView = view.findViewById(R.id.cangjie_group);
        mFrequencyView = view.findViewById(R.id.frequency_group);
        mStarButton = (ImageButton) view.findViewById(R.id.star_btn);
        // Kept local because only its click listener needs it. Like the star button, it is
        // null-checked before a listener is set.
        ImageButton playButton = (ImageButton) view.findViewById(R.id.play_btn);
        mFindRhymes = view.findViewById(R.id.rhyme_group);

        mCharacterList = (ViewGroup) view.findViewById(R.id.character_list);
        mExampleWords = (ViewGroup) view.findViewById(R.id.related_word_list);
        mExamplePhrases = (ViewGroup) view.findViewById(R.id.related_phrases_list);

        mNotesSection = view.findViewById(R.id.notes_section);
        mCharactersSection = view.findViewById(R.id.characters_section);
        mWordsSection = view.findViewById(R.id.words_section);
        mPhrasesSection = view.findViewById(R.id.phrases_section);

        mStrokeWebView = (WebView) view.findViewById(R.id.stroke_webview);

        // The listener flips mWord.saved, updates the icon at once, then writes the whole entry
        // back through putDefinitionInfo. The save result is only logged, so the icon follows the
        // in-memory flag whatever the outcome. It expects setWord to have set mWord before the
        // first tap.
        if (mStarButton != null) {
            mStarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle saved state
                    mWord.saved = !mWord.saved;

                    mStarButton.setImageResource(mWord.saved ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp );

                    DictionaryHelper dh = new DictionaryHelper(getContext());
                    boolean sucess = dh.putDefinitionInfo(mWord);

                    Log.i("WordDetailFragment", sucess ? "Saving successful" : "Saving failed");
                }
            });
        }

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new player is made on each tap and is given the whole entry rather than
                    // just its romanisation.
                    JyutpingPlayer jp = new JyutpingPlayer(getContext());

                    jp.play(mWord);
                }
            });
        }

        return view;
    }

    /**
     * Takes an id rather than an object so that it can fall back to Unihan
     * @param id ID of the dictionary word
     */
    public void setWord(long id) {
        // The try also covers setWord(DefinitionInfo), so any RuntimeException, whether from the
        // lookup or while filling the views, triggers the Unihan lookup. If that also throws, the
        // error is logged and the host activity is finished, and the views keep whatever they
        // showed before.
        try {
            setWord(new DictionaryHelper(getContext()).getDefinitionInfo(id));
        } catch (RuntimeException e) {
            try {
                setWord(new UnihanHelper(getContext()).getDefinitionInfo(id));
            } catch (RuntimeException e2) {
                Log.e("WordDetailFragemnt", "Failed twice");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Change the dictionary word this fragment is presenting
     *
     * @param word the new word
     */
    public void setWord(DefinitionInfo word) {
        // Assigned before any view work, because the listeners and menu handlers read this field
        // when they are used.
        mWord = word;
        mChineseText.setText(mWord.chinese);
        mEnglishText.setText(mWord.english);

        // Every section is shown first, so one that an earlier word hid shows again; those that
        // do not apply to this word are hidden below.
        for (View section : new View[] {mNotesSection, mCharactersSection, mWordsSection, mPhrasesSection,
                mStrokeWebView, mUnihanView, mCangjieView, mFrequencyView, mFindRhymes}) {
            section.setVisibility(View.VISIBLE);
        }

        // Only a null note hides the section. An empty string still shows the section with empty
        // text.
        if (mWord.note == null) {
            mNotesSection.setVisibility(View.GONE);
        } else {
            mNotesText.setText(mWord.note);
        }

        RomanisationHelper romanisationHelper = new RomanisationHelper(getContext());
        // The stored romanisation is formatted afresh on every call, so a reload after a
        // preference change shows it in the current format.
        mRomanisedText.setText(romanisationHelper.format(mWord.romanisation));

        if (mStarButton != null) {
            mStarButton.setImageResource(mWord.saved ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp );
        }

        // --- Break down characters in word
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Remove any existing children
        mCharacterList.removeAllViews();

        // A single character has no parts to break down; longer entries get one row per code
        // point, so a character outside the BMP keeps its two UTF-16 chars together.
        if (mWord.type == DefinitionInfo.TYPE_CHARACTER) {
            // No need to break down if it's just a character
            mCharactersSection.setVisibility(View.GONE);
        } else {
            // length counts UTF-16 chars while i advances one code point at a time. For a word
            // made of a BMP character followed by a supplementary one, length is 3: i starts at 0,
            // moves to 1, then jumps by 2 to 3 and the loop ends.
            final int length = mWord.chinese.length();
            for (int i = 0; i < length; i = mWord.chinese.offsetByCodePoints(i, 1)) {
                // Character.toChars gives one or two chars, so charText always holds exactly one
                // whole code point.
                final String charText = new String(Character.toChars(mWord.chinese.codePointAt(i)));

                // Inflate view for character list item
                View view = inflater.inflate(R.layout.list_item_character, mCharacterList, false);

                TextView charTextView = (TextView) view.findViewById(R.id.character_text);
                charTextView.setText(charText);

                TextView definitionText = (TextView) view.findViewById(R.id.definition_text);
                // Each character is looked up on its own. A null result means the dictionary has
                // no entry for it.
                final DefinitionInfo finalDi = new DictionaryHelper(getContext()).findDefinitionInfo(charText);

                if (finalDi != null) {
                    definitionText.setText(finalDi.english);

                    if (finalDi.getId() != mWord.getId()) {
                        // Make it clickable, don't make unclickable if it's looking at itself
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getContext(), WordDetailActivity.class);
                                // Passes only the id, so the new screen loads the entry itself.
                                intent.putExtra("extra_word_id", finalDi.getId());

                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        });
                    }
                } else {
                    // Hint that this character exists but isn't defined
                    final DefinitionInfo unihanDi = new UnihanHelper(getContext()).findUnihanEntry(charText);
                    // TODO add as example?

                    if (unihanDi == null) {
                        // With no Unihan entry either, the row shows a prompt to add a definition
                        // instead of English text.
                        definitionText.setText(getResources().getText(R.string.add_definition));
                    } else {
                        definitionText.setText(unihanDi.english);
                    }

                    // The muted style marks every row without a dictionary entry, whether or not
                    // Unihan supplied text for it.
                    definitionText.setTextAppearance(getContext(), R.style.TextViewMutedText);
                    // Make it clickable
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the editor prefilled from Unihan when an entry exists.
                            // Otherwise the intent carries no extras at all.
                            Intent intent = new Intent(getContext(), WordEditActivity.class);

                            if (unihanDi != null) {
                                intent.putExtra("extra_chinese", unihanDi.chinese);
                                // English is added only when the Unihan entry has it. The Chinese
                                // text is always sent once the entry exists.
                                if (unihanDi.english != null) {
                                    intent.putExtra("extra_english", unihanDi.english);
                                }
                            }

                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.startActivity(intent);
                            }
                        }
                    });
                }

                // Add to list
                mCharacterList.addView(view);
            }
        }

        // --- Display related words and phrases
        DictionaryHelper helper = new DictionaryHelper(getContext());

        // === Words ===
        mExampleWords.removeAllViews();

        // Words list nothing here; for characters, matching words other than this one are
        // listed. Phrases get neither branch, so their list stays empty and is hidden by the
        // child count check.
        if (mWord.type == DefinitionInfo.TYPE_WORD) {
            mWordsSection.setVisibility(View.GONE);
        } else if (mWord.type == DefinitionInfo.TYPE_CHARACTER) {
            // Search
            for (final DefinitionInfo definitionInfo : helper.searchDefinitionInfos(mWord.chinese)) {
                if (definitionInfo.getId() == mWord.getId())
                    // This is us!
                    continue;

                // Only words are listed here. Phrases from the same search are picked up by the
                // phrase loop below.
                if (definitionInfo.type != DefinitionInfo.TYPE_WORD)
                    continue;

                // Inflate view for example list item
                View view = inflater.inflate(R.layout.list_item_word, mExampleWords, false);
                ((TextView) view.findViewById(R.id.word_text)).setText(definitionInfo.chinese);
                ((TextView) view.findViewById(R.id.definition_text)).setText(definitionInfo.english);

                // Make clickable
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), WordDetailActivity.class);
                        intent.putExtra("extra_word_id", definitionInfo.getId());

                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.startActivity(intent);
                        }
                    }
                });

                mExampleWords.addView(view);
            }
            // TODO Add some way of adding a new example
        }
        // Checked after the branches, so a character whose search finds no other word also hides
        // the section, and a phrase never shows an empty one.
        if (mExampleWords.getChildCount() == 0) {
            mWordsSection.setVisibility(View.GONE);
        }

        // === Phrases ===
        mExamplePhrases.removeAllViews();

        // Related phrases are only listed for single characters; the search results are filtered
        // to phrases.
        if (mWord.type == DefinitionInfo.TYPE_WORD || mWord.type == DefinitionInfo.TYPE_PHRASE) {
            mPhrasesSection.setVisibility(View.GONE);
        } else if (mWord.type == DefinitionInfo.TYPE_CHARACTER) {
            // Search
            for (final DefinitionInfo definitionInfo : helper.searchDefinitionInfos(mWord.chinese)) {
                if (definitionInfo.getId() == mWord.getId())
                    // This is us!
                    continue;

                // The same search on the character runs a second time here, and only phrases are
                // kept.
                if (definitionInfo.type != DefinitionInfo.TYPE_PHRASE)
                    continue;

                // Inflate view for example list item
                View view = inflater.inflate(R.layout.list_item_phrase, mExamplePhrases, false);
                ((TextView) view.findViewById(R.id.word_text)).setText(definitionInfo.chinese);
                ((TextView) view.findViewById(R.id.definition_text)).setText(definitionInfo.english);

                // Make clickable
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), WordDetailActivity.class);
                        intent.putExtra("extra_word_id", definitionInfo.getId());

                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.startActivity(intent);
                        }
                    }
                });

                mExamplePhrases.addView(view);
            }
            // TODO Add some way of adding a new example
        }
        // A character with no other phrases in the search results ends up here with an empty list
        // and loses the section.
        if (mExamplePhrases.getChildCount() == 0) {
            mPhrasesSection.setVisibility(View.GONE);
        }

        // --- Display stroke order
        if (mWord.type == DefinitionInfo.TYPE_CHARACTER) {
            // Stroke order is drawn only for the first char, so this relies on character entries
            // being exactly one character.
            char firstChar = mWord.chinese.charAt(0);
            // Any RuntimeException while building or loading the SVG hides the web view, and the
            // rest of the screen still fills in.
            try {
                String svgString = new SQLite2SVG(getContext()).getSVG(firstChar);
                mStrokeWebView.loadData(svgString, "image/svg+xml", null);
            } catch (RuntimeException pe) {
                mStrokeWebView.setVisibility(View.GONE);
            }
        } else {
            mStrokeWebView.setVisibility(View.GONE);
        }

        // --- Display Unihan and Cangjie
        UnihanHelper uh = new UnihanHelper(getContext());

        if (mWord.type == DefinitionInfo.TYPE_CHARACTER) {
            // One Unihan entry supplies both the definition and the Cangjie code, so a missing
            // entry hides both groups together.
            UnihanEntry entry = uh.findUnihanEntry(mWord.chinese);

            if (entry != null) {
                mUnihanText.setText(entry.english);
                mCangjieText.setText(entry.cangjie);
            } else {
                mUnihanView.setVisibility(View.GONE);
                mCangjieView.setVisibility(View.GONE);
            }

            // A rank of 0 counts as no frequency data and hides the row. Any other rank is shown
            // as a plain number, for example 12 shows as "12".
            if (mWord.rank != 0) {
                mFrequencyText.setText(String.valueOf(mWord.rank));
            } else {
                mFrequencyView.setVisibility(View.GONE);
            }
        } else {
            mUnihanView.setVisibility(View.GONE);
            mCangjieView.setVisibility(View.GONE);
            mFrequencyView.setVisibility(View.GONE);

            // Rhyme lookup is offered only for single characters.
            mFindRhymes.setVisibility(View.GONE);
        }


        // Set on every call, even when the group is hidden. It reads mWord when tapped, so it
        // always uses the entry currently shown.
        mFindRhymes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getContext(), WordListActivity.class);
                intent.putExtra("EXTRA_RHYME", mWord.romanisation);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads mWord.saved to choose the star icon, so it expects setWord to have run before the
        // menu is built.
        inflater.inflate(R.menu.menu_single_word, menu);

        MenuItem starMenuItem = menu.findItem(R.id.action_star);
        if (starMenuItem != null) {
            starMenuItem.setIcon(mWord.saved ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp );
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fetched once here. Every branch that starts or finishes an activity checks it for null,
        // since a detached fragment has none.
        Activity activity = getActivity();
        int itemId = item.getItemId();

        Log.d("WordDetailFragment", "onOptionsItemSelected");

        // Each handled item returns true to mark the event consumed. Items not matched here go to
        // the superclass.
        if (itemId == R.id.action_speak) {
            JyutpingPlayer jp = new JyutpingPlayer(getContext());

            jp.play(mWord);

            return true;
        } else if (itemId == R.id.action_edit) {
            Intent editIntent = new Intent(getContext(), WordEditActivity.class);
            editIntent.putExtra("extra_word_id", mWord.getId());

            if (activity != null) {
                activity.startActivity(editIntent);
            }

            return true;
        } else if (itemId == R.id.action_copy) {
            Context context = getContext();
            if (context != null) {
                // Copy to clipboard
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The clip has no label and holds only the entry's Chinese text.
                    ClipData clip = ClipData.newPlainText(null, mWord.chinese);
                    clipboard.setPrimaryClip(clip);

                    // Show toast
                    Toast.makeText(getContext(), R.string.text_copied, Toast.LENGTH_SHORT).show();
                }
            }

            return true;
        } else if (itemId == R.id.action_lookup) {
            Intent lookupIntent = new Intent(getContext(), LookupActivity.class);
            lookupIntent.putExtra("extra_word_id", mWord.getId());
            if (activity != null) {
                activity.startActivity(lookupIntent);
            }

            return true;
        } else if (itemId == R.id.action_delete) {
            // Delete this definition and close activity
            DictionaryHelper dh = new DictionaryHelper(getContext());
            // Deletes by the entry's id field, then finishes the host without checking whether the
            // delete succeeded.
            dh.deleteDefiniton(mWord.id);

            if (activity != null) {
                activity.finish();
            }

            return true;
        } else if (itemId == R.id.action_star) {
            // Same toggle as the star button, but it updates the menu item's icon. The save result
            // becomes the return value, so a failed save reports the item as not handled.
            mWord.saved = !mWord.saved;
            item.setIcon(mWord.saved ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_outline_white_24dp );

            DictionaryHelper dh = new DictionaryHelper(getContext());

            return dh.putDefinitionInfo(mWord);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null) {
            // getLong gives 0 when the key is missing, so arguments without a word id make setWord
            // load id 0. Because this runs in onResume, the entry and all its lists are reloaded
            // each time the fragment comes back to the foreground.
            long wordId = getArguments().getLong(ARG_WORD_ID);
            setWord(wordId);
        }
    }
}

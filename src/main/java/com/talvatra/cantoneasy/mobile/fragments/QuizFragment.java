/*
 * Runs a quiz over the cards that are currently due, showing one card at a time in a
 * CardRecyclerLayout. Showing a card starts a timer. Two preferences, both on by default, decide
 * whether an answer's difficulty is set automatically from correctness and elapsed time and
 * whether the next card follows at once. When difficulty is not automatic, the difficulty the user
 * picks records the answer. Running out of cards reloads the due cursor, and the current position
 * is saved and reapplied after the cursor reloads on resume.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.helpers.QuizCardHelper;
import com.talvatra.cantoneasy.mobile.models.Card;
import com.talvatra.cantoneasy.mobile.views.CardRecyclerLayout;
import com.talvatra.cantoneasy.mobile.views.QuizCardView;

public class QuizFragment extends Fragment {

    private static final String PREF_AUTO_DIFFICULTY = "quiz_auto_difficulty";
    private static final String PREF_AUTO_ADVANCE = "quiz_auto_advance";
    private static final String KEY_CURSOR_POSITION = "key_cursor_position";

    private CardRecyclerLayout mCardRecycler;

    private QuizCardHelper mQuizCardHelper;

    /**
     * Set in onCardShown and read in onCardAnswered to measure how long the answer took.
     */
    long mTimerStart;

    /**
     * -1 means there is no saved position to reapply.
     */
    private int mPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mQuizCardHelper = new QuizCardHelper(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCardRecycler = new CardRecyclerLayout(getContext());
        mCardRecycler.setCallbackListener(new CardRecyclerLayout.CallbackListener() {
            @Override
            public void onCursorReachedEnd() {
                // The layout has run out of cards, so whatever is due now is loaded.
                refreshCursor();
            }
        });
        mCardRecycler.setQuizCardCallbacks(new QuizCardView.QuizCardCallbacks() {
            @Override
            public void onCardShown(QuizCardView view) {
                mTimerStart = System.currentTimeMillis();
            }

            @Override
            public void onCardAnswered(QuizCardView view, Card card, boolean answeredCorrectly) {
                QuizCardHelper helper = new QuizCardHelper(getContext());

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean auto_difficulty = preferences.getBoolean(PREF_AUTO_DIFFICULTY, true);
                boolean auto_advance = preferences.getBoolean(PREF_AUTO_ADVANCE, true);

                // With automatic difficulty off, nothing is recorded here; the answer is stored
                // later in onDifficultySet with the difficulty the user picks.
                if(auto_difficulty){
                    long lapsed = System.currentTimeMillis() - mTimerStart;
                    // Difficulty is derived from correctness and the milliseconds elapsed since
                    // onCardShown.
                    int difficulty = QuizCardHelper.getDifficulty(answeredCorrectly, lapsed);

                    Log.d("QuizFragment", "Answered in "+lapsed+" milliseconds. Difficulty: "+difficulty);

                    helper.answerCard(answeredCorrectly, card, difficulty);

                    view.setDifficulty(difficulty);

                    // Shows the next card when more remain, otherwise reloads the due cards.
                    if(auto_advance) {
                        if (mCardRecycler.hasMoreCards())
                            mCardRecycler.showNextCard();
                        else
                            refreshCursor();
                    }
                }
            }

            @Override
            public void onDifficultySet(QuizCardView view, Card card, int difficulty) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean auto_difficulty = preferences.getBoolean(PREF_AUTO_DIFFICULTY, true);
                boolean auto_advance = preferences.getBoolean(PREF_AUTO_ADVANCE, true);

                // With automatic difficulty the answer is already stored, so only its difficulty
                // changes; without it the answer is recorded here for the first time, using the
                // correctness the view kept.
                if(auto_difficulty)
                    mQuizCardHelper.amendDifficulty(card, difficulty);
                else {
                    boolean correct = view.getAnsweredCorrectly();
                    mQuizCardHelper.answerCard(correct, card, difficulty);
                }

                // onCardAnswered has already moved on when automatic difficulty and auto-advance
                // are both on, so the card is then advanced here only when no cards remain.
                if(!auto_advance || !auto_difficulty)
                    mCardRecycler.showNextCard();
                else if(!mCardRecycler.hasMoreCards())
                    mCardRecycler.showNextCard();
            }
        });

        return mCardRecycler;
    }

    private void refreshCursor() {
        Cursor cursor = mQuizCardHelper.getDueCursor();
        mCardRecycler.setCursor(cursor);
        Log.i("QuizFragment", cursor.getCount()+" due cards.");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCursor();

        // mPosition is restored in onActivityCreated and applied only after refreshCursor has
        // loaded the cursor, because the position refers to that cursor. It is applied once; a
        // later resume starts from the due cards as they are then.
        if(mPosition != -1)
            mCardRecycler.setPosition(mPosition);
        mPosition = -1;
    }

    public void refreshList() {
        refreshCursor();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_quiz, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_add:
                // Asks the helper for 10 new cards and reports how many it added; both menu
                // actions reload the due cursor so the quiz reflects the change.
                int added = mQuizCardHelper.addNewCards(10);
                Toast.makeText(getContext(), "Added "+added+" new words", Toast.LENGTH_SHORT).show();
                refreshList();
                return true;
            case R.id.action_clear:
                int deleted = mQuizCardHelper.removeWords();
                Toast.makeText(getContext(), "Removed "+deleted+" words", Toast.LENGTH_SHORT).show();
                refreshList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onActivityCreated reads this back into mPosition, and onResume applies it after the
        // cursor reloads.
        outState.putInt(KEY_CURSOR_POSITION, mCardRecycler.getPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null){
            // Restore the previously serialized cursor position.
            mPosition = savedInstanceState.getInt(KEY_CURSOR_POSITION, -1);
        }
    }
}

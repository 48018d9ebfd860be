/*
 * Drives the quiz screen and its scheduling through Robolectric. Each test starts QuizActivity
 * once so its database exists, seeds quiz rows with dueCard or raw SQL, then starts the screen
 * again so those rows show as cards. User actions go through menu items, button clicks and
 * hand-built touch events. Results are read back from the shown QuizCardView, toasts, the
 * notification manager and the quiz table. The last tests skip the screen and call QuizCardHelper
 * directly, checking the intervals, easiness factors and difficulties it computes.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.talvatra.cantoneasy.mobile.activities.QuizActivity;
import com.talvatra.cantoneasy.mobile.helpers.QuizCardHelper;
import com.talvatra.cantoneasy.mobile.models.Card;
import com.talvatra.cantoneasy.mobile.views.CardRecyclerLayout;
import com.talvatra.cantoneasy.mobile.views.QuizCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz, and the scheduling that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    /**
     * Reads due_date for the definition straight from the quiz table, in the same milliseconds as
     * currentTimeMillis. If one definition has several rows, only the first one returned counts,
     * so callers seed a single row.
     */
    private static long dueDate(int definitionId) {
        Cursor cursor = database().rawQuery("SELECT due_date FROM quiz WHERE definitions_id = ?", new String[]{String.valueOf(definitionId)});
        cursor.moveToFirst();
        return cursor.getLong(0);
    }

    @Test
    public void addGivesEachNewWordOneCardPerVariant() {
        QuizActivity quiz = start(QuizActivity.class);

        shadowOf(quiz).clickMenuItem(R.id.action_add);

        // Four variants a word, each its own row.
        assertEquals("Added 40 new words", ShadowToast.getTextOfLatestToast());
        assertEquals(40, count("quiz"));
        // Forty rows over ten distinct definition ids gives the four rows per word.
        assertEquals(10, (int) android.database.DatabaseUtils.longForQuery(database(),
                "SELECT count(DISTINCT definitions_id) FROM quiz", null));
    }

    @Test
    public void anOverdueCardAnsweredEasyIsDueADayFromNow() {
        // Difficulty is picked by hand, so the easy button decides the step rather than the
        // answer's timing.
        setPreference("quiz_auto_difficulty", false);
        start(QuizActivity.class); // creates the database
        dueCard(11, 1); // 茶, overdue since 1970
        // The second start sees the seeded row, which the first start could not show.
        QuizActivity quiz = start(QuizActivity.class);
        QuizCardView card = shownCard(quiz);

        // The answers' order is not fixed, so each of the three buttons is checked and only the
        // one reading tea is pressed.
        for (int id : new int[]{R.id.answer1_button, R.id.answer2_button, R.id.answer3_button}) {
            Button button = (Button) card.findViewById(id);
            if (button.getText().toString().equals("tea")) {
                button.performClick();
            }
        }
        card.findViewById(R.id.easy_btn).performClick();

        // A tolerance of ten percent either side, 77,760,000 to 95,040,000 ms, absorbs the time
        // the test takes between answering and reading the clock.
        long day = 24 * 60 * 60 * 1000L;
        long wait = dueDate(11) - System.currentTimeMillis();
        assertTrue("due in " + wait + " ms", wait > 0.9 * day && wait < 1.1 * day);
    }

    @Test
    public void withoutAutomaticDifficultyTheDifficultyPickedShowsTheNextCard() {
        setPreference("quiz_auto_difficulty", false);
        start(QuizActivity.class);
        dueCard(11, 1); // 茶
        dueCard(7, 2);  // 水
        QuizActivity quiz = start(QuizActivity.class);
        QuizCardView card = shownCard(quiz);

        card.findViewById(R.id.answer1_button).performClick();
        card.findViewById(R.id.medium_btn).performClick();
        // Idling lets the switch to the next card run before the check; 茶 was due at 1 and 水 at 2,
        // so 水 comes second.
        idle();

        assertEquals("水", text(shownCard(quiz), R.id.question_text));
    }

    @Test
    public void theSameCardShowsAfterRecreation() {
        start(QuizActivity.class);
        dueCard(11, 1); // 茶
        dueCard(7, 2);  // 水
        dueCard(8, 3);  // 人
        // A controller, rather than start(), keeps hold of the activity so it can be recreated
        // below.
        ActivityController<QuizActivity> controller = Robolectric.buildActivity(QuizActivity.class).setup();
        idle();
        CardRecyclerLayout recycler = (CardRecyclerLayout) shownCard(controller.get()).getParent();
        // Moves past the first card directly, so the state under test is the position, not any
        // answer.
        recycler.showNextCard();
        idle();
        assertEquals("水", text(shownCard(controller.get()), R.id.question_text));

        // Recreate destroys and rebuilds the activity as a configuration change does, with saved
        // state; controller.get() then returns the new instance.
        controller.recreate();
        idle();

        assertEquals("水", text(shownCard(controller.get()), R.id.question_text));
    }

    /** A quick vertical fling beside the cards, in the padding that no card covers. */
    private static void fling(View recycler, float fromY, float toY) {
        // The three events share one down time and come 10 ms apart, so the whole move spans 20
        // ms; x of 5 is the padding spot.
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, fromY, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5, (fromY + toY) / 2, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5, toY, 0));
        idle();
    }

    @Test
    public void aCardFlungBackThenForwardAgainIsShownAgain() {
        start(QuizActivity.class);
        dueCard(11, 1); // 茶
        dueCard(7, 2);  // 水
        dueCard(8, 3);  // 人
        QuizActivity quiz = start(QuizActivity.class);
        CardRecyclerLayout recycler = (CardRecyclerLayout) shownCard(quiz).getParent();
        // Starts on the second card, 水, so there is one to go back to.
        recycler.showNextCard();
        idle();

        // Moving the finger down, from 100 to 400, goes back a card; moving it up goes forward
        // again.
        fling(recycler, 100, 400);
        assertEquals("茶", text(shownCard(quiz), R.id.question_text));
        fling(recycler, 400, 100);

        assertEquals("水", text(shownCard(quiz), R.id.question_text));
        // Position 1 is the second card, counted from 0, so the two flings neither added nor
        // skipped a place.
        assertEquals(1, recycler.getPosition());
    }

    @Test
    public void aSlowDragOfTheShownCardIntoTheTopThirtyPercentShowsTheNextCard() {
        start(QuizActivity.class);
        dueCard(11, 1); // 茶
        dueCard(7, 2);  // 水
        QuizActivity quiz = start(QuizActivity.class);
        QuizCardView card = shownCard(quiz);
        View recycler = (View) card.getParent();
        // The touch starts on the prompt's centre, in the recycler's coordinates, so it lands on
        // the shown card.
        float[] prompt = centreIn(recycler, card.findViewById(R.id.prompt_text));
        float x = prompt[0], y = prompt[1];
        // Ten percent of the height lies inside the top thirty percent that the test is about.
        float top = recycler.getHeight() * 0.1f;

        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger reaches the target in 100 ms and stays there 900 ms more before lifting,
        // which keeps the drag slow.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, top, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, top, 0)); // held still
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, x, top, 0));
        idle();

        assertEquals("水", text(shownCard(quiz), R.id.question_text));
    }

    @Test
    public void aWrongAnswerKeepsTheNotificationOfCardsWaitingUntilTheSettingIsOff() {
        start(QuizActivity.class);
        dueCard(11, 1); // 茶
        dueCard(7, 2);  // 水
        QuizActivity quiz = start(QuizActivity.class);
        QuizCardView card = shownCard(quiz);

        // Picks a wrong button: answer2 when answer1 reads tea, otherwise answer1.
        card.findViewById(((Button) card.findViewById(R.id.answer1_button)).getText().toString().equals("tea")
                ? R.id.answer2_button : R.id.answer1_button).performClick();

        NotificationManager manager = (NotificationManager) quiz.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one read here for waiting cards; both seeded cards still count
        // after the wrong answer.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("You have 2 cards to do.", shadowOf(notification).getContentText().toString());
        // The saved intent is the one inside the PendingIntent, so this checks where tapping the
        // notification leads.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(QuizActivity.class.getName(), opens.getComponent().getClassName());

        // Turning the setting off, with no other call, is expected to cancel the notification.
        setPreference("notifications_cards_waiting", false);
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void aWritingCardIsRevealedThenMarkedByTheUser() {
        start(QuizActivity.class);
        // Raw SQL instead of dueCard, so the row can take other question and answer types;
        // interval and easiness_factor are left unset.
        database().execSQL("INSERT INTO quiz (definitions_id, question_type, answer_type, due_date) VALUES (11, 12, 16, 1)");
        QuizActivity quiz = start(QuizActivity.class);
        QuizCardView card = shownCard(quiz);
        // answer1 is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(quiz.getString(R.string.prompt_write), text(card, R.id.prompt_text));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.answer1_button).getVisibility());

        card.findViewById(R.id.answer2_button).performClick(); // Reveal
        assertEquals("茶", text(card, R.id.answer2_button));
        assertEquals(View.VISIBLE, card.findViewById(R.id.answer3_button).getVisibility());
        // The difficulty buttons stay gone until the user marks the revealed answer.
        assertEquals(View.GONE, card.findViewById(R.id.difficulty_buttons).getVisibility());

        card.findViewById(R.id.answer3_button).performClick(); // Correct
        assertTrue(card.getAnsweredCorrectly());
        assertEquals(View.VISIBLE, card.findViewById(R.id.difficulty_buttons).getVisibility());
    }

    @Test
    public void clearRemovesEveryCardAndItsNotification() {
        start(QuizActivity.class);
        dueCard(11, 1);
        QuizActivity quiz = start(QuizActivity.class);
        shadowOf(quiz).clickMenuItem(R.id.action_add); // notifies: 茶 is overdue

        shadowOf(quiz).clickMenuItem(R.id.action_clear);

        // 41 is the 40 rows added plus the one seeded with dueCard.
        assertEquals("Removed 41 words", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("quiz"));
        // With no rows left, no card is shown and the empty state's text appears instead.
        assertNull(shownCard(quiz));
        assertNotNull(findText(quiz.findViewById(R.id.fragment_container), "Congratulations!\nNo more cards."));
        NotificationManager manager = (NotificationManager) quiz.getSystemService(Context.NOTIFICATION_SERVICE);
        // The overdue notification raised by the add is cancelled along with the rows.
        assertNull(shadowOf(manager).getNotification(1));
    }

    /**
     * Builds a Card from the first row of the helper's due cursor; the caller must have seeded a
     * due row for there to be one to read.
     */
    private Card firstDueCard(QuizCardHelper helper) {
        Cursor cursor = helper.getDueCursor();
        cursor.moveToFirst();
        return helper.createCard(cursor);
    }

    @Test
    public void intervalsGrowFromNothingToADayToSixDaysThenByTheEasinessFactor() {
        start(QuizActivity.class);
        dueCard(11, 1);
        // The helper is used on its own with the application context, so these steps run without
        // the screen.
        QuizCardHelper helper = new QuizCardHelper(RuntimeEnvironment.getApplication());
        Card card = firstDueCard(helper);
        // Intervals are in seconds here, unlike due dates in milliseconds: 86,400 to a day.
        int day = 24 * 60 * 60;

        helper.answerCard(true, card, 5);
        assertEquals(day, card.getInterval());
        assertEquals(2.6, card.getEasinessFactor(), 1e-9);
        helper.answerCard(true, card, 5);
        assertEquals(6 * day, card.getInterval());
        helper.answerCard(true, card, 4);
        assertEquals(2.7, card.getEasinessFactor(), 1e-9);
        // Six days times 2.7 is 518,400 × 2.7 = 1,399,680 seconds, truncated to int.
        assertEquals((int) (6 * day * 2.7), card.getInterval());
        // A hard pass keeps the interval; a failure starts over and is due again at once.
        helper.answerCard(true, card, 3);
        assertEquals((int) (6 * day * 2.7), card.getInterval());
        // The hard pass takes 0.14 off the factor, from 2.7 to 2.56, and leaves the interval
        // alone.
        assertEquals(2.56, card.getEasinessFactor(), 1e-9);
        helper.answerCard(false, card, 0);
        assertEquals(0, card.getInterval());
        assertTrue(card.getDueDate().getTime() <= System.currentTimeMillis());
        // Five answers so far, the failure included; the failure resets the consecutive count to
        // 0.
        assertEquals(5, card.getTestCount());
        assertEquals(0, card.getConsecutiveCount());
        // Three more failures from 2.56 are expected to leave the factor at exactly 1.3.
        for (int i = 0; i < 3; i++) {
            helper.answerCard(false, card, 0);
        }
        assertEquals(1.3, card.getEasinessFactor(), 1e-9);
        // Reading the card back from the database and comparing intervals shows that answerCard
        // stored the change.
        assertEquals(card.getInterval(), firstDueCard(helper).getInterval());
    }

    @Test
    public void amendingTheDifficultyUndoesTheLastStepFirst() {
        start(QuizActivity.class);
        dueCard(11, 1);
        QuizCardHelper helper = new QuizCardHelper(RuntimeEnvironment.getApplication());
        Card card = firstDueCard(helper);
        // One easy pass gives an interval of a day and a factor of 2.6.
        helper.answerCard(true, card, 5);

        // Amending to 3 undoes the easy step back to 2.5, then applies the hard step's 0.14 loss,
        // giving 2.36; the first-pass interval for a 3 is 0.
        helper.amendDifficulty(card, 3);

        assertEquals(0, card.getInterval());
        assertEquals(2.36, card.getEasinessFactor(), 1e-9);
        // Still one row, so the amend updates the card rather than adding one.
        assertEquals(1, count("quiz"));
    }

    @Test
    public void difficultyComesFromTheAnswerAndItsTime() {
        // Correct answers at 1000 and 5000 ms rate 5 and 4, while 5001 ms, one past the limit,
        // drops to 3; wrong answers rate 2 when quick and 0 when slow.
        assertEquals(5, QuizCardHelper.getDifficulty(true, 1000));
        assertEquals(4, QuizCardHelper.getDifficulty(true, 5000));
        assertEquals(3, QuizCardHelper.getDifficulty(true, 5001));
        assertEquals(2, QuizCardHelper.getDifficulty(false, 800));
        assertEquals(0, QuizCardHelper.getDifficulty(false, 9000));
    }
}

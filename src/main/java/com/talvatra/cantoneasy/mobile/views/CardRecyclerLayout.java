/*
 * Shows a vertical stack of quiz cards built from cursor rows. The user advances by dragging a
 * card upward or flinging up, and steps back by flinging down. Five card views are reused as a
 * ring: index marks the current slot, and the slots around it hold the previous, next and upcoming
 * cards, which moveToPosition places at fixed heights. showNextCard reads the row under the cursor
 * into the next slot, preloads the following row into the upcoming slot, then rotates index, so
 * afterwards the cursor sits one row past the shown card. No cards appear until setCursor is
 * called, and a centered message replaces them when rows run out.
 */
package com.talvatra.cantoneasy.mobile.views;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.SimpleAnimatorListener;
import com.talvatra.cantoneasy.mobile.helpers.QuizCardHelper;
import com.talvatra.cantoneasy.mobile.models.Card;

/**
 * Card views are added as children lazily and placed by setting their y, not by RelativeLayout
 * rules.
 */
public class CardRecyclerLayout extends RelativeLayout {

    private static final String LOG_TAG = "CardRecyclerLayout";

    private final Context mContext;
    private final QuizCardHelper mCardHelper;
    private final View.OnTouchListener mCardViewTouchListener;
    private final GestureDetector mGestureDetector;
    private final TextView mMessageText;
    /**
     * Kept so card views created later by createCardView get the same callbacks as the existing
     * ones.
     */
    QuizCardView.QuizCardCallbacks mCallbacks;
    /**
     * Notified when showNextCard runs out of rows in a cursor that is not empty.
     */
    CallbackListener mCallbackListener;
    /**
     * Set by GestureListener.onScroll and cleared by the up event in onTouchEvent, which then
     * reports that event as handled.
     */
    private boolean mIsScrolling;

    /**
     * Slot in cards holding the current card; it only moves one step at a time and wraps within 0
     * to cards.length - 1.
     */
    int index = 0;
    private final QuizCardView[] cards;

    /**
     * Used both as offsets from index when picking a slot and as targets for moveToPosition.
     */
    private static final int POSITION_PREVIOUS = -1;
    private static final int POSITION_CURRENT = 0;
    private static final int POSITION_NEXT = 1;
    private static final int POSITION_UPCOMING = 2;

    private static final int DEFAULT_SIZE = 5;
    /**
     * Owned by this layout: setCursor closes the cursor it replaces.
     */
    private Cursor mCursor;

    public interface CallbackListener {
        void onCursorReachedEnd();
    }

    public CardRecyclerLayout(Context context) {
        super(context);

        mContext = context;
        mCardHelper = new QuizCardHelper(context);

        cards = new QuizCardView[DEFAULT_SIZE];

        // Padding is 16dp on each side; at density 2.0 that is 32 pixels.
        float scale = getResources().getDisplayMetrics().density;
        int scaledPadding = (int) (scale * 16);
        setPadding(scaledPadding, 0, scaledPadding, 0);

        // LayoutTransition animates children as they are added or change visibility; older devices
        // get plain changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition = new LayoutTransition();
            setLayoutTransition(transition);
        }

        // Hidden until setHasMoreCards(false) shows the end message in the middle of the layout.
        mMessageText = new TextView(context);
        LayoutParams messageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageLayoutParams.addRule(CENTER_IN_PARENT, TRUE);
        mMessageText.setLayoutParams(messageLayoutParams);
        mMessageText.setVisibility(View.GONE);
        addView(mMessageText);

        mGestureDetector = new GestureDetector(mContext, new GestureListener());
        // One listener is shared by every card view; mDownY and mViewY hold the start of the drag
        // in progress.
        mCardViewTouchListener = new View.OnTouchListener() {
            float mDownY;
            float mViewY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen Y is used so the delta stays correct while the view itself
                        // moves under the finger.
                        mDownY = event.getRawY();
                        mViewY = view.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The card follows the finger: a drag 50 pixels upward from a view at y
                        // 300 gives a delta of 50 and sets y to 250.
                        float deltaY = mDownY - event.getRawY();
                        view.setY(mViewY - deltaY);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Dragging the current card into the top 30% advances to the next card
                        double threshold = getTop() + getHeight() * 0.3;
                        if (isCurrentCardView(view) && event.getRawY() < threshold) {

                            showNextCard();
                            return true;
                        }
                        break;
                }

                Log.d(LOG_TAG, "CardView.onTouchListener");
                // Every event not consumed above also feeds the gesture detector, so flings that
                // start on a card reach GestureListener.
                return mGestureDetector.onTouchEvent(event);
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, and its onDown returns true, so this layout keeps
        // receiving the rest of any gesture that starts on it.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
                if (mIsScrolling) {
                    mIsScrolling = false;
                    Log.d(LOG_TAG, "scroll stop");

                    return true;
                }
        }

        return false;
    }

    public void setCallbackListener(CallbackListener listener) {
        mCallbackListener = listener;
    }

    public void setQuizCardCallbacks(QuizCardView.QuizCardCallbacks callbacks) {
        mCallbacks = callbacks;

        // Views that already exist get the new callbacks here; views not yet created pick them up
        // in createCardView.
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                cards[i].setQuizCardCallbacks(callbacks);
            }
        }
    }

    public void setCursor(final Cursor cursor) {
        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = cursor;
        // A new cursor normally starts before its first row, which showNextCard moves to row 0
        // before reading.
        showNextCard();
    }

    public void showNextCard() {
        if (mCursor == null) {
            setHasMoreCards(false);
            return;
        }

        // The view leaving the top is hidden and snapped below the screen without animation, ready
        // to be reused.
        QuizCardView previousCardView = getPreviousCardView();
        if (previousCardView.getCard() != null) {
            previousCardView.setVisibility(GONE);
            moveToPosition(previousCardView, POSITION_UPCOMING, false);
        }

        QuizCardView currentCardView = getCurrentCardView();
        if (currentCardView.getCard() != null) {
            // The centred card slides up so only its lower edge peeks at the top.
            moveToPosition(currentCardView, POSITION_PREVIOUS, true);
        }

        // Reached once the cursor is empty or past its last row; index is left unchanged here.
        if (!hasMoreCards()) {
            setHasMoreCards(false);

            // An empty cursor shows the message without telling the listener.
            if (mCursor.getCount() > 0) {
                if (mCallbackListener != null) {
                    mCallbackListener.onCursorReachedEnd();
                }
            }
            return;
        }

        setHasMoreCards(true);

        final QuizCardView nextView = getNextCardView();

        if (mCursor.isBeforeFirst()) {
            mCursor.moveToFirst();
        }

        Card card = mCardHelper.createCard(mCursor);
        nextView.setCard(card);
        nextView.setVisibility(VISIBLE);
        // The callback runs when the 800 ms slide into the centre ends, not when the card is set.
        moveToPosition(nextView, POSITION_CURRENT, true, new SimpleAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCallbacks != null) {
                    mCallbacks.onCardShown(nextView);
                }
            }
        });

        // The following row is preloaded into the upcoming slot so it peeks at the bottom, and the
        // cursor stays on it, so the next call reads the same row into the next slot. With 3 rows,
        // the third call shows row 2, moveToNext fails, and the fourth call finds the cursor after
        // last.
        if (mCursor.moveToNext()) {
            card = mCardHelper.createCard(mCursor);
            QuizCardView upcomingView = getUpcomingCardView();
            upcomingView.setCard(card);
            moveToPosition(upcomingView, POSITION_NEXT, true);
            upcomingView.setVisibility(VISIBLE);
        }

        moveIndexToNext();
    }

    /**
     * Shifts the cards one step down and rotates the index back. The cursor steps back one row
     * too, so the next showNextCard() shows the card that was current again.
     */
    private void showPreviousCard() {
        // Each view shifts one position down: the card above returns to the centre, the centred
        // one drops to peek at the bottom, and the one that was peeking is pushed fully below.
        QuizCardView previousCardView = getPreviousCardView();
        if (previousCardView.getCard() != null) {
            moveToPosition(previousCardView, POSITION_CURRENT,true);
        }

        QuizCardView currentCardView = getCurrentCardView();
        if (currentCardView.getCard() != null) {
            moveToPosition(currentCardView, POSITION_NEXT, true);
        }

        QuizCardView upcomingCardView = getNextCardView();
        if (upcomingCardView.getCard() != null) {
            moveToPosition(upcomingCardView, POSITION_UPCOMING, true);
        }

        mCursor.moveToPrevious();
        moveIndexToPrevious();
    }

    private void moveIndexToNext() {
        index = ((index + 1) % cards.length);
    }

    private void moveIndexToPrevious() {
        // Adding cards.length first keeps the result non-negative, because Java's % keeps the sign
        // of the dividend: index 0 gives (0 - 1 + 5) % 5 = 4, not -1.
        index = (index - 1 + cards.length) % cards.length;
    }

    /**
     * New views start GONE and stay invisible until showNextCard sets a card and makes them
     * visible.
     */
    private QuizCardView createCardView() {
        QuizCardView cardView = new QuizCardView(mContext);
        cardView.setQuizCardCallbacks(mCallbacks);
        cardView.setOnTouchListener(mCardViewTouchListener);
        cardView.setVisibility(View.GONE);
        return cardView;
    }

    private boolean isCurrentCardView(View cardView) {
        return cards[index] == cardView;
    }

    /**
     * The parameter shadows the field index. A slot's view is created and added as a child on
     * first use, so at most cards.length views ever exist.
     */
    private QuizCardView getCardView(int index) {
        if (cards[index] == null) {
            cards[index] = createCardView();
            addView(cards[index]);
        }

        return cards[index];
    }

    private QuizCardView getPreviousCardView() {
        return getCardView((index - 1 + cards.length) % cards.length);
    }

    private QuizCardView getCurrentCardView() {
        return getCardView(index);
    }

    private QuizCardView getNextCardView() {
        return getCardView((index + 1) % cards.length);
    }

    private QuizCardView getUpcomingCardView() {
        return getCardView((index + 2) % cards.length);
    }

    private void moveToPosition(View view, int position, boolean animated) {
        moveToPosition(view, position, animated, null);
    }

    private void moveToPosition(View view, int position, boolean animated, Animator.AnimatorListener listener) {
        // staggerSize, 64dp, is how much of the previous and next cards stays on screen.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        float staggerSize = 64 * scale;

        ViewGroup parent = (ViewGroup) view.getParent();
        float parentHeight = parent.getHeight();
        // Before the first layout pass, heights are 0, so fixed sizes stand in to keep the
        // positions apart.
        if (parentHeight == 0) {
            parentHeight = 1000; // Not laid out yet; use a default
        }

        float viewHeight = view.getHeight();
        if (viewHeight == 0) {
            viewHeight = 400; // Not laid out yet; use a default
        }

        // A y of 0 is read as never positioned, so the animation starts from the bottom edge of
        // the parent.
        float currentY = view.getY();
        if (currentY == 0) {
            currentY = parentHeight;
        }

        float targetY = 0;
        float targetZ = 0;
        // Example with parent 1000, card 400 and density 2 (stagger 128): previous -272, current
        // 300, next 872, upcoming 1272.
        switch (position) {
            case POSITION_PREVIOUS:
                targetY = -(viewHeight) + staggerSize;
                break;
            case POSITION_CURRENT:
                targetY = (parentHeight - viewHeight) / 2;
                // Only the current card gets z 1, so it draws above the cards it overlaps.
                targetZ = 1;
                break;
            case POSITION_NEXT:
                targetY = parentHeight - staggerSize;
                break;
            case POSITION_UPCOMING:
                targetY = parentHeight + viewHeight - staggerSize;
                break;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setZ(targetZ);
        } else {
            // Without setZ, raising the current card to the top of the child order gives the same
            // stacking.
            if (targetZ > 0) {
                view.bringToFront();
            }

        }

        if (animated) {
            // The animation runs from currentY, which may be the substituted bottom edge rather
            // than where the view is drawn.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "y", currentY, targetY);
            anim.setDuration(800);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
            if (listener != null) {
                anim.addListener(listener);
            }
        } else {
            view.setY(targetY);
        }

    }

    private void animateViewToY(View view, float pos) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "y", pos);
        anim.setDuration(500);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    private void scrollCards(float offset) {
        // The upcoming slot is not moved; it stays below the screen while the other three follow
        // the finger.
        QuizCardView child = getPreviousCardView();
        child.setY(child.getY() + offset);

        child = getCurrentCardView();
        child.setY(child.getY() + offset);

        child = getNextCardView();
        child.setY(child.getY() + offset);
    }

    private void setHasMoreCards(boolean hasMoreCards) {
        if (hasMoreCards) {
            mMessageText.setVisibility(View.GONE);
        } else {
            mMessageText.setText("Congratulations!\nNo more cards.");
            mMessageText.setVisibility(View.VISIBLE);
        }
    }

    public boolean hasMoreCards() {
        // A cursor still before its first row counts as having more cards.
        return mCursor != null && mCursor.getCount() != 0 && !mCursor.isAfterLast();
    }

    public int getPosition() {
        // The cursor sits one row past the shown card, so showing row 2 with the cursor on row 3
        // returns 2.
        return this.mCursor.getPosition() - 1;
    }

    public void setPosition(int position) {

        if (mCursor != null) {
            // showNextCard() shows the row under the cursor and then advances, so setPosition(2)
            // shows row 2 and getPosition() then reads 2 again. A position that cannot be reached
            // falls back to the first row.
            if (!mCursor.moveToPosition(position)) {
                mCursor.moveToFirst();
            }
            showNextCard();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * ViewConfiguration gives these thresholds in pixels scaled for the device.
         */
        ViewConfiguration vc = ViewConfiguration.get(mContext);

        int minVelocity = vc.getScaledMinimumFlingVelocity();
        float touchSlop = vc.getScaledTouchSlop();

        private float downY;

        @Override
        public boolean onDown(MotionEvent e) {
            downY = e.getY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) {
            // e0 is the down event; deltaY is positive when the finger moved up.
            float deltaY = e0.getY() - e1.getY();
            // A fling needs both enough speed and more travel than the touch slop; a slow or tiny
            // flick does nothing but is still reported as handled.
            if (Math.abs(velocityY) > minVelocity && Math.abs(deltaY) > touchSlop) {
                // Positive velocityY is a downward fling, which steps back; an upward fling
                // advances.
                if (velocityY > 0) {
                    showPreviousCard();
                } else {
                    showNextCard();
                }
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            CardRecyclerLayout.this.mIsScrolling = true;

            // distanceY is the previous finger position minus the current one, so negating it
            // moves the cards with the finger: a 10-pixel drag down gives distanceY -10 and moves
            // each card +10.
            scrollCards(-distanceY);

            return true;
        }
    }
}

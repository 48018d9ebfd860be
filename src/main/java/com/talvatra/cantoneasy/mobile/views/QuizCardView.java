/*
 * Shows one quiz flashcard with a prompt, a question and three answer buttons, then asks the
 * learner how hard it was. setCard fills the texts from a Card and puts the correct answer on a
 * random button. For production cards it instead shows only a reveal button, then wrong and
 * correct buttons. An answer click stores whether it was right, reports it through
 * QuizCardCallbacks, colours and locks the buttons and shows the difficulty row. A difficulty
 * click then reports a level, raised by 3 when the answer was right.
 */
package com.talvatra.cantoneasy.mobile.views;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.helpers.QuizCardHelper;
import com.talvatra.cantoneasy.mobile.models.Card;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

public class QuizCardView extends FrameLayout {

    /**
     * Receives events from this view; it is optional, and the click handlers skip the calls when
     * no listener is set.
     */
    public interface QuizCardCallbacks {
        void onCardShown(QuizCardView quizCard);
        void onCardAnswered(QuizCardView quizCard, Card card, boolean answerCorrect);
        void onDifficultySet(QuizCardView quizCard, Card card, int difficulty);
    }

    private final QuizCardHelper mCardHelper;
    private QuizCardCallbacks mCallbacks;

    private Card mCard;
    /**
     * Result of the latest answer click; the difficulty handler reads it to decide whether to add
     * 3 to the level.
     */
    private boolean mAnsweredCorrectly;

    private final TextView mPromptText;
    private final TextView mQuestionText;
    private final Button mAnswer1Btn;
    private final Button mAnswer2Btn;
    private final Button mAnswer3Btn;
    private final LinearLayout mDifficultyButtons;
    private final RadioButton mDifficultyEasyBtn;
    private final RadioButton mDifficultyMediumBtn;
    private final RadioButton mDifficultyHardBtn;
    /**
     * Index 0 to 2 of the button that holds the correct answer, or -1 for a production card, where
     * there is no right button to find.
     */
    private int mCorrectAnswer;
    /**
     * The correct answer text as built before the buttons were shuffled, so the reveal button can
     * show it after the swap.
     */
    private CharSequence mAnswer;

    /**
     * Maps a question type and an answer type to a prompt string resource; the array is sized from
     * the largest constants, and pairs not listed below keep the value 0.
     */
    private final static int[][] prompts = new int[Card.QUESTION_TYPE_ENGLISH_ROMANISATION +1][Card.ANSWER_TYPE_PRODUCTION +1];
    static {
        prompts[Card.QUESTION_TYPE_CHINESE][Card.ANSWER_TYPE_ENGLISH] = R.string.prompt_text_meaning;
        prompts[Card.QUESTION_TYPE_CHINESE][Card.ANSWER_TYPE_ROMANISATION] = R.string.prompt_text_say;
        prompts[Card.QUESTION_TYPE_CHINESE][Card.ANSWER_TYPE_ENGLISH_ROMANISATION] = R.string.prompt_text_meaning;
        prompts[Card.QUESTION_TYPE_CHINESE_ROMANISATION][Card.ANSWER_TYPE_ENGLISH] = R.string.prompt_text_meaning;
        prompts[Card.QUESTION_TYPE_ENGLISH][Card.ANSWER_TYPE_CHINESE] = R.string.prompt_text_translate;
        prompts[Card.QUESTION_TYPE_ENGLISH][Card.ANSWER_TYPE_CHINESE_ROMANISATION] = R.string.prompt_text_translate;
        prompts[Card.QUESTION_TYPE_ENGLISH_ROMANISATION][Card.ANSWER_TYPE_PRODUCTION] = R.string.prompt_write;
    }

    public QuizCardView(final Context context) {
        super(context);

        mCardHelper = new QuizCardHelper(context);

        // inflate the child views from layout
        LayoutInflater inflater = LayoutInflater.from(context);

        // Passing this as the root attaches the layout to this frame, and the returned group is
        // this view, so the lookups below search the inflated children.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.card_quiz, this);

        mPromptText = (TextView) v.findViewById(R.id.prompt_text);
        mQuestionText = (TextView)v.findViewById(R.id.question_text);
        // Tapping the question opens the word's detail screen; it does nothing until setCard has
        // given the view a card.
        mQuestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCard != null) {
                    // Open the detail screen for this word
                    Intent intent = new Intent();
                    intent.setClass(context, WordDetailActivity.class);
                    intent.putExtra("extra_word_id", mCard.getDefinition().getId());
                    context.startActivity(intent);
                }
            }
        });
        mAnswer1Btn = (Button)v.findViewById(R.id.answer1_button);
        mAnswer2Btn = (Button)v.findViewById(R.id.answer2_button);
        mAnswer3Btn = (Button)v.findViewById(R.id.answer3_button);
        // Each listener captures its button index, which answerButton compares with
        // mCorrectAnswer.
        mAnswer1Btn.setOnClickListener(answerButton(0));
        mAnswer2Btn.setOnClickListener(answerButton(1));
        mAnswer3Btn.setOnClickListener(answerButton(2));
        mDifficultyButtons = (LinearLayout)v.findViewById(R.id.difficulty_buttons);
        mDifficultyEasyBtn = (RadioButton)v.findViewById(R.id.easy_btn);
        mDifficultyMediumBtn = (RadioButton)v.findViewById(R.id.medium_btn);
        mDifficultyHardBtn = (RadioButton)v.findViewById(R.id.hard_btn);
        // Easy sends 2 and hard sends 0, the same values setDifficulty reads back before the +3
        // offset for correct answers.
        mDifficultyEasyBtn.setOnClickListener(difficultyButton(2));
        mDifficultyMediumBtn.setOnClickListener(difficultyButton(1));
        mDifficultyHardBtn.setOnClickListener(difficultyButton(0));
    }

    public void setQuizCardCallbacks(QuizCardCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Rebuilds every text and resets every button state, so one view can be reused for card after
     * card; card must not be null.
     */
    public void setCard(Card card) {
        mCard = card;

        DefinitionInfo def = mCard.getDefinition();
        int questionType = card.getQuestionType();
        int answerType = card.getAnswerType();
        // Production cards need no distractors, so they keep an empty array; only the production
        // branch below runs for them and it reads no wrong answer.
        DefinitionInfo[] wrongAnswers = new DefinitionInfo[0];
        if (answerType != Card.ANSWER_TYPE_PRODUCTION) {
            // The choice branches below read indexes 0 and 1 of this array, so the helper must
            // return at least two slots; a null slot becomes an empty button.
            wrongAnswers = mCardHelper.getWrongAnswers(mCard);
        }

        mPromptText.setText(prompts[questionType][answerType]);

        if(answerType == Card.ANSWER_TYPE_PRODUCTION){
            // The right answer is always first
            mCorrectAnswer = -1;
        }else{
            // Find out which answer button will have the correct answer
            mCorrectAnswer = (int)(3 * Math.random());
        }

        // Index 0 always gets the correct answer first; indexes 1 and 2 get the wrong ones until
        // the swap below.
        CharSequence[] buttonTexts = new CharSequence[3];

        // Set the question text (the prompt)
        if (questionType == Card.QUESTION_TYPE_CHINESE) {
            mQuestionText.setText(def.chinese);
        } else if (questionType == Card.QUESTION_TYPE_ENGLISH) {
            mQuestionText.setText(def.english);
        } else if (questionType == Card.QUESTION_TYPE_CHINESE_ROMANISATION) {
            mQuestionText.setText(new SpannableStringBuilder(def.chinese + "\n").append(formatRomanisation(def.romanisation)));
        } else if (questionType == Card.QUESTION_TYPE_ENGLISH_ROMANISATION) {
            mQuestionText.setText(new SpannableStringBuilder(def.english + "\n").append(formatRomanisation(def.romanisation)));
        }

        // Set the button texts (the possible answers)
        if(answerType == Card.QUESTION_TYPE_ENGLISH){
            buttonTexts[0] = def.english;
            buttonTexts[1] = (wrongAnswers[0] != null) ? wrongAnswers[0].english : "";
            buttonTexts[2] = (wrongAnswers[1] != null) ? wrongAnswers[1].english : "";
        }else if(answerType == Card.QUESTION_TYPE_CHINESE){
            buttonTexts[0] = def.chinese;
            buttonTexts[1] = (wrongAnswers[0] != null) ? wrongAnswers[0].chinese : "";
            buttonTexts[2] = (wrongAnswers[1] != null) ? wrongAnswers[1].chinese : "";
        }else if(answerType == Card.QUESTION_TYPE_ROMANISATION){
            buttonTexts[0] = formatRomanisation(def.romanisation);
            buttonTexts[1] = (wrongAnswers[0] != null) ? formatRomanisation(wrongAnswers[0].romanisation) : "";
            buttonTexts[2] = (wrongAnswers[1] != null) ? formatRomanisation(wrongAnswers[1].romanisation) : "";
        }else if(answerType == Card.QUESTION_TYPE_CHINESE_ROMANISATION){
            buttonTexts[0] = new SpannableStringBuilder(def.chinese + "\n").append(formatRomanisation(def.romanisation));
            buttonTexts[1] = (wrongAnswers[0] != null) ? new SpannableStringBuilder(wrongAnswers[0].chinese + "\n").append(formatRomanisation(wrongAnswers[0].romanisation)) : "";
            buttonTexts[2] = (wrongAnswers[1] != null) ? new SpannableStringBuilder(wrongAnswers[1].chinese + "\n").append(formatRomanisation(wrongAnswers[1].romanisation)) : "";
        }else if(answerType == Card.QUESTION_TYPE_ENGLISH_ROMANISATION){
            buttonTexts[0] = new SpannableStringBuilder(def.english + "\n").append(formatRomanisation(def.romanisation));
            buttonTexts[1] = (wrongAnswers[0] != null) ? new SpannableStringBuilder(wrongAnswers[0].english + "\n").append(formatRomanisation(wrongAnswers[0].romanisation)) : "";
            buttonTexts[2] = (wrongAnswers[1] != null) ? new SpannableStringBuilder(wrongAnswers[1].english + "\n").append(formatRomanisation(wrongAnswers[1].romanisation)) : "";
        }else if(answerType == Card.ANSWER_TYPE_PRODUCTION){
            buttonTexts[0] = def.chinese;
        }

        // Keep track of the (unrandomized) answer separately
        mAnswer = buttonTexts[0];

        // Randomize which button has the correct answer
        if(mCorrectAnswer != -1){
            CharSequence tmp = buttonTexts[mCorrectAnswer];
            buttonTexts[mCorrectAnswer] = buttonTexts[0];
            buttonTexts[0] = tmp;
        }

        mAnswer1Btn.setText(buttonTexts[0]);
        mAnswer2Btn.setText(buttonTexts[1]);
        mAnswer3Btn.setText(buttonTexts[2]);
        // Clears the red and green highlights and re-enables the buttons after a previous answer,
        // and hides the difficulty row until this card is answered.
        mAnswer1Btn.setBackgroundColor(0);
        mAnswer2Btn.setBackgroundColor(0);
        mAnswer3Btn.setBackgroundColor(0);
        mAnswer1Btn.setEnabled(true);
        mAnswer2Btn.setEnabled(true);
        mAnswer3Btn.setEnabled(true);
        mDifficultyButtons.setVisibility(GONE);

        // In production mode the first, second and third buttons become wrong, reveal and correct.
        // Only reveal is visible until it is pressed, so the learner has to recall the answer
        // before judging it.
        if(answerType == Card.ANSWER_TYPE_PRODUCTION){
            mAnswer1Btn.setText(R.string.wrong);
            mAnswer2Btn.setText(R.string.reveal);
            mAnswer3Btn.setText(R.string.correct);

            mAnswer1Btn.setVisibility(INVISIBLE);
            mAnswer3Btn.setVisibility(INVISIBLE);
        }else{
            mAnswer1Btn.setVisibility(VISIBLE);
            mAnswer3Btn.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows romanisation in grey and makes each run of digits a small superscript. For example,
     * "nei5 hou2" shows as nei and hou, each followed by a raised tone digit. raw must not be
     * null, since replaceAll is called on it.
     */
    private Spanned formatRomanisation(String raw){
        return Html.fromHtml("<font color=\"#999999\">" + raw.replaceAll("(\\d+)", "<sup><small>$1</small></sup>") + "</font>");
    }

    /**
     * Checks the difficulty radio button matching the given level
     * (0 hard, 1 medium, 2 easy; plus 3 when answered correctly)
     * @param difficultyLevel the stored difficulty level
     */
    public void setDifficulty(int difficultyLevel) {
        // Values 3 to 5 are the same levels as 0 to 2, shifted by 3 for a correct answer, so both
        // check the same radio button; any other value leaves the buttons unchanged.
        switch (difficultyLevel) {
            case 2:
            case 5:
                mDifficultyEasyBtn.setChecked(true);
                break;
            case 1:
            case 4:
                mDifficultyMediumBtn.setChecked(true);
                break;
            case 0:
            case 3:
                mDifficultyHardBtn.setChecked(true);
                break;
        }
    }

    /**
     * @param btn The index of the button in the view
     * @return a listener handling a click on that answer button
     */
    private OnClickListener answerButton(final int btn) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a production card the reveal button shows the answer and returns before any
                // callback. Only the later wrong or correct press counts as the answer, and the
                // third button means correct.
                if(mCorrectAnswer == -1){
                    if(btn == 1){
                        // Treat the reveal button differently
                        mAnswer2Btn.setText(mAnswer);
                        mAnswer2Btn.setEnabled(false);

                        // Also reveal the correct/wrong options
                        mAnswer1Btn.setVisibility(VISIBLE);
                        mAnswer3Btn.setVisibility(VISIBLE);

                        return;
                    }
                    mAnsweredCorrectly = (btn == 2);
                }else{
                    mAnsweredCorrectly = (btn == mCorrectAnswer);
                }

                // The listener is told before the colours change, so it sees the result while the
                // buttons are still enabled.
                if(mCallbacks != null) {
                    mCallbacks.onCardAnswered(QuizCardView.this, mCard, mAnsweredCorrectly);
                }

                if(!mAnsweredCorrectly) {
                    view.setBackgroundColor(0xFFFF8080);
                }

                // mCorrectAnswer is -1 on production cards, so no switch case matches and no
                // button is marked green.
                View correctButton = null;
                switch(mCorrectAnswer) {
                    case 0:
                        correctButton = mAnswer1Btn;
                        break;
                    case 1:
                        correctButton = mAnswer2Btn;
                        break;
                    case 2:
                        correctButton = mAnswer3Btn;
                        break;
                }

                if(correctButton != null){
                    correctButton.setBackgroundColor(0xFF80FF80);
                }

                // Locking all three buttons stops a second answer, and with it a second
                // onCardAnswered, for the same card; setCard enables them again.
                mAnswer1Btn.setEnabled(false);
                mAnswer2Btn.setEnabled(false);
                mAnswer3Btn.setEnabled(false);

                // Display the difficulty buttons
                mDifficultyButtons.setVisibility(VISIBLE);
            }
        };
    }

    private OnClickListener difficultyButton(final int difficulty) {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a correct answer then Easy reports 2 + 3 = 5, and a wrong answer
                // then Hard reports 0. The flag comes from the latest answer click, and the row is
                // only shown after one.
                int d = difficulty;

                if(mCallbacks != null){
                    if(mAnsweredCorrectly) {
                        // Correct answers are reported shifted by 3
                        d += 3;
                    }
                    mCallbacks.onDifficultySet(QuizCardView.this, mCard, d);
                }
            }
        };
    }

    /**
     * Holds the result of the latest answer click on this view, or false if no answer has been
     * given yet.
     */
    public boolean getAnsweredCorrectly() {
        return mAnsweredCorrectly;
    }
}

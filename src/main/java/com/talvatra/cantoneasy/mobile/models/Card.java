/*
 * Holds one flashcard for a DefinitionInfo: which form is shown as question and answer, stored as
 * bit flags, plus spaced-repetition state (test dates, interval, easiness factor and counters).
 * answer() records a test at a given time and updates the counters. setIntervalAndEasiness then
 * derives the due date from that previous test date, so a previous test date must be set first.
 * The interval and easiness values are computed outside this class.
 */
package com.talvatra.cantoneasy.mobile.models;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class Card {

    /**
     * Question types are powers of two so they combine with |. For example, CHINESE_ROMANISATION
     * is 1|4 = 5. Answer types reuse the same bits, and PRODUCTION uses its own bit, 16. These
     * fields are static but not final.
     */
    public static int QUESTION_TYPE_CHINESE         = 1;
    public static int QUESTION_TYPE_SOUND           = 2;
    public static int QUESTION_TYPE_ROMANISATION    = 4;
    public static int QUESTION_TYPE_ENGLISH         = 8;
    public static int QUESTION_TYPE_CHINESE_ROMANISATION = QUESTION_TYPE_CHINESE | QUESTION_TYPE_ROMANISATION;
    public static int QUESTION_TYPE_ENGLISH_ROMANISATION = QUESTION_TYPE_ENGLISH | QUESTION_TYPE_ROMANISATION;
    public static int ANSWER_TYPE_PRODUCTION        = 16;
    public static int ANSWER_TYPE_CHINESE           = QUESTION_TYPE_CHINESE;
    public static int ANSWER_TYPE_ROMANISATION      = QUESTION_TYPE_ROMANISATION;
    public static int ANSWER_TYPE_ENGLISH           = QUESTION_TYPE_ENGLISH;
    public static int ANSWER_TYPE_CHINESE_ROMANISATION = ANSWER_TYPE_CHINESE| ANSWER_TYPE_ROMANISATION;
    public static int ANSWER_TYPE_ENGLISH_ROMANISATION = ANSWER_TYPE_ENGLISH | ANSWER_TYPE_ROMANISATION;

    /**
     * Has no setter; getId reads this public field directly.
     */
    public long id;

    private DefinitionInfo mWord;

    /**
     * A new card asks with Chinese and expects English.
     */
    private int mQuestionType = QUESTION_TYPE_CHINESE;
    private int mAnswerType = ANSWER_TYPE_ENGLISH;

    private Date mFirstTestDate;
    private Date mPrevTestDate;
    private Date mDueDate;
    /**
     * Counted in seconds, because setIntervalAndEasiness adds it with Calendar.SECOND.
     */
    private int mInterval = 0;
    private double mEasinessFactor = 0.0;
    private int mTestCount = 0;
    private int mCorrectCount = 0;
    private int mConsecutiveCount = 0;
    private int mDifficulty = 0;

    public Card(DefinitionInfo word)
    {
        mWord = word;
    }

    public long getId() {
        return id;
    }

    public DefinitionInfo getDefinition()
    {
        return mWord;
    }

    public int getQuestionType() {
        return mQuestionType;
    }

    public int getAnswerType()
    {
        return mAnswerType;
    }

    public Date getFirstTestDate()
    {
        return mFirstTestDate;
    }

    public Date getPrevTestDate()
    {
        return mPrevTestDate;
    }

    public Date getDueDate()
    {
        return mDueDate;
    }

    public int getInterval()
    {
        return mInterval;
    }

    public double getEasinessFactor()
    {
    return mEasinessFactor;
    }

    public int getTestCount()
    {
        return mTestCount;
    }

    public int getCorrectCount()
    {
        return mCorrectCount;
    }

    public int getConsecutiveCount()
    {
        return mConsecutiveCount;
    }

    public Card setQuestionType(int questionType) {
        mQuestionType = questionType;
        return this;
    }

    public Card setAnswerType(int answerType)
    {
        mAnswerType = answerType;
        return this;
    }

    public Card setFirstTestDate(Date firstTestDate)
    {
        mFirstTestDate = firstTestDate;
        return this;
    }

    public Card setPrevTestDate(Date prevTestDate)
    {
        mPrevTestDate = prevTestDate;
        return this;
    }

    public Card setDueDate(Date dueDate)
    {
        mDueDate = dueDate;
        return this;
    }

    public Card setInterval(int interval)
    {
        mInterval = interval;
        return this;
    }

    public Card setEasinessFactor(double easiness)
    {
        mEasinessFactor = easiness;
        return this;
    }

    public Card setTestCount(int testCount)
    {
        mTestCount = testCount;
        return this;
    }

    public Card setCorrectCount(int correctCount)
    {
        mCorrectCount = correctCount;
        return this;
    }

    public Card setConsecutiveCount(int consecutiveCount)
    {
        mConsecutiveCount = consecutiveCount;
        return this;
    }

    /**
     * Both outcomes set the previous test date to now and increment the test count. A correct
     * answer also increments the correct and consecutive counts; a wrong one resets the
     * consecutive streak to 0. The first test date and due date are left unchanged.
     */
    public Card answer(boolean correct, Date now)
    {
        if(correct)
            answerCorrect(now);
        else
            answerIncorrect(now);
        return this;
    }

    private Card answerCorrect(Date now)
    {
        mPrevTestDate = now;
        mTestCount++;
        mCorrectCount++;
        mConsecutiveCount++;
        return this;
    }

    private Card answerIncorrect(Date now)
    {
        mPrevTestDate = now;
        mTestCount++;
        mConsecutiveCount = 0;
        return this;
    }

    /**
     * mPrevTestDate must be non-null, or Calendar.setTime throws NullPointerException. Example:
     * interval 86400 gives a jitter of ±6480 seconds, so the due date falls 79920 to 92880 seconds
     * after the previous test.
     */
    public Card setIntervalAndEasiness(int interval, double easiness)
    {
        mInterval = interval;
        mEasinessFactor = easiness;

        Calendar cal = Calendar.getInstance();
        cal.setTime(mPrevTestDate);

        // Spread due dates by up to +/-7.5% of the interval
        double jitter = (Math.random() * 0.15) - 0.075;
        // The int cast truncates the jittered offset toward zero.
        cal.add(Calendar.SECOND, (int) (interval + (jitter * interval)));

        mDueDate = cal.getTime();

        Log.d("Card", "New interval and easiness factor set: " + interval + ", " + easiness);

        return this;
    }

    /**
     * Neither answer() nor setIntervalAndEasiness changes this value.
     */
    public int getDifficulty()
    {
        return mDifficulty;
    }

    public Card setDifficulty(int difficulty)
    {
        mDifficulty = difficulty;
        return this;
    }

    /**
     * The copy shares the same DefinitionInfo and Date objects. id, the test, correct and
     * consecutive counts, and difficulty are not copied, so they keep their defaults.
     */
    public Card copy()
    {
        Card newCard = new Card(mWord);

        newCard
                .setQuestionType(mQuestionType)
                .setAnswerType(mAnswerType)
                .setFirstTestDate(mFirstTestDate)
                .setPrevTestDate(mPrevTestDate)
                .setDueDate(mDueDate)
                .setInterval(mInterval)
                .setEasinessFactor(mEasinessFactor);

        return newCard;
    }

}

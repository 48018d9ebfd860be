/*
 * Stores and schedules spaced-repetition quiz cards in the quiz table, where each row links to a
 * dictionary definition. Cards are created singly by addCard, or four at a time for random
 * definitions that have no card yet. They are read back, earliest due first, through getCursor and
 * createCard. Answering a card changes its easiness factor and interval in seconds. The due date
 * then moves forward and putCard writes the row. That method inserts when the card id is 0 and
 * updates otherwise. Each change to the due set calls showNotification, which re-counts due cards
 * and posts or clears one status notification.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.talvatra.cantoneasy.mobile.CursorIterable;
import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.activities.QuizActivity;
import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.models.Card;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QuizCardHelper {
    private static final String LOG_TAG = "CardHelper";

    private static final String PREF_ADD_NEW = "quiz_add_new_cards";
    private static final String PREF_DAILY_INFLUX = "quiz_daily_influx";

    private static final String PREF_SHOW_NOTIFICATION = "notifications_cards_waiting";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Milliseconds; a new card's due time is shifted by a random amount within ±15 seconds of now.
     */
    private static final int TIME_UNCERTAINTY = 30000; // 30 seconds

    /**
     * Intervals are in seconds; setNewInterval multiplies by 1000 to get milliseconds for the due
     * date.
     */
    private static final int INTERVAL_0 = 0; // NOW i.e. 0
    private static final int INTERVAL_1 = 24*60*60; // DAY in seconds
    private static final int INTERVAL_SOON = 10*60; // 10 MINUTES in seconds
    private static final int INTERVAL_2 = 6*INTERVAL_1; // SIX DAYS

    /**
     * Used when a card's stored factor is 0, meaning no factor has been set yet.
     */
    private static final double DEFAULT_EASINESS_FACTOR = 2.5;

    private final Context mContext;
    private final DictionaryHelper mDictionaryHelper;

    private DBHelper mDBHelper;

    /**
     * Held here because SharedPreferences keeps only weak references to its listeners; an
     * unreferenced listener is collected and stops hearing changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

    public QuizCardHelper(Context context) {
        mContext = context;

        mDictionaryHelper = new DictionaryHelper(mContext);

        mDBHelper = new DBHelper(mContext);

        // Each instance registers its own listener, and it lives as long as this object holds it.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        if(PREF_SHOW_NOTIFICATION.equals(key)) {
                            showNotification();
                        }
                    }
                });
    }

    /**
     * getDueCursor has a row limit of 5, so this count is never more than 5.
     */
    private int getDueCount() {
        Cursor cursor = getDueCursor();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int addDailyCards() {
        int cardsAdded = 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean enabled = sharedPreferences.getBoolean(PREF_ADD_NEW, false);
        if(enabled) {
            String influxString = sharedPreferences.getString(PREF_DAILY_INFLUX, null);
            // The list preference is stored as a string; parseInt throws on a non-numeric value,
            // and an unset value means 10.
            int influx = influxString != null ? Integer.parseInt(influxString) : 10;

            cardsAdded = addNewCards(influx);
        }

        return cardsAdded;
    }

    /**
     * Takes up to numberToAdd definitions that have no card and tries four question/answer
     * variants for each, so the result can reach four times numberToAdd.
     */
    public int addNewCards(int numberToAdd) {
        Cursor cursor = getNewCursor(numberToAdd);
        Log.d(LOG_TAG, "Cursor has " + cursor.getCount() + " items");

        CardIterable it = new CardIterable(cursor);

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int cardCount = 0;

        // Get date and add random error of up to 15 seconds either way
        Date now = new Date();

        // Each variant is put as a copy, which has no id yet, so each gets its own row; a variant
        // that the unique index refuses is not counted.
        for(Card card : it) {
            // Math.random() is in [0,1), so error is in [-15000, 15000) ms; all four variants of
            // one definition share this due date.
            int error = (int) (Math.random() * TIME_UNCERTAINTY - TIME_UNCERTAINTY / 2);
            Date dueDate = new Date(now.getTime() + error);

            int qType = Card.QUESTION_TYPE_CHINESE;
            int aType = Card.ANSWER_TYPE_ENGLISH;

            // The same Card object is changed and copied for each variant, so every insert gets
            // the settings made just before it.
            card.setDueDate(dueDate).setAnswerType(aType).setQuestionType(qType);

            if(putCard(db, card.copy()))
                cardCount++;

            qType = Card.QUESTION_TYPE_ENGLISH;
            aType = Card.ANSWER_TYPE_CHINESE;

            card.setDueDate(dueDate).setAnswerType(aType).setQuestionType(qType);

            if(putCard(db, card.copy()))
                cardCount++;

            qType = Card.QUESTION_TYPE_ENGLISH;
            aType = Card.ANSWER_TYPE_CHINESE_ROMANISATION;

            card.setDueDate(dueDate).setAnswerType(aType).setQuestionType(qType);

            if(putCard(db, card.copy()))
                cardCount++;

            qType = Card.QUESTION_TYPE_CHINESE_ROMANISATION;
            aType = Card.ANSWER_TYPE_ENGLISH;

            card.setDueDate(dueDate).setAnswerType(aType).setQuestionType(qType);

            if(putCard(db, card.copy()))
                cardCount++;
        }

        // Refreshes the count, as the new cards are due at once.
        showNotification();

        return cardCount;
    }

    /**
     * The quiz id is aliased to quiz___id so createCard can tell it apart from the definition's
     * own _id. Rows come earliest due first, and at most 5 are returned.
     */
    private Cursor getCursor(String selection, String[] selectionArgs, String groupBy, String having) {
        String tables = mDictionaryHelper.getTableString() +
            " JOIN quiz ON quiz.definitions_id = definitions._id";

        String[] projection = mDictionaryHelper.getColumnArray(new String[] {
                "quiz._id AS quiz___id",
                "quiz.question_type",
                "quiz.answer_type",
                "quiz.first_test_date",
                "quiz.prev_test_date",
                "quiz.due_date",
                "quiz.interval",
                "quiz.easiness_factor",
                "quiz.test_count",
                "quiz.correct_count",
                "quiz.consecutive_count",
        });

        // Get DB and query
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        String sortOrder = "quiz.due_date";
        String limit = "5";

        return db.query(tables, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public Cursor getDueCursor() {
        Date now = new Date();

        // due_date holds epoch milliseconds, as putCard writes them; a stored 0 (no date) is
        // always due.
        String selection = "quiz.due_date <= "+now.getTime();

        return getCursor(selection, null, null, null);
    }

    /**
     * The left join keeps definitions with no quiz row, and "quiz._id IS null" keeps only those.
     * The rows are then picked in random order.
     */
    private Cursor getNewCursor(int numberToAdd) {
        String tables = mDictionaryHelper.getTableString() +
                " LEFT OUTER JOIN quiz ON quiz.definitions_id = definitions._id";

        String[] projection = mDictionaryHelper.getColumnArray();

        String selection = "quiz._id IS null";

        String orderBy = "random()";
        String limit = String.valueOf(numberToAdd);

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        return db.query(tables, projection, selection, null, null, null, orderBy, limit);
    }

    /**
     * Picks two random distractor definitions that have at least one card. They must share the
     * target's type, but differ in both Chinese and English. The first subquery also requires the
     * same Chinese length; the second does not. The six arguments bind three placeholders in each
     * subquery in turn. The UNION drops identical rows, and the outer limit keeps two. If fewer
     * than two rows come back, the array is returned with null entries.
     */
    public DefinitionInfo[] getWrongAnswers(Card targetCard) {
        DefinitionInfo targetInfo = targetCard.getDefinition();

        String tables = mDictionaryHelper.getTableString()+" JOIN quiz ON quiz.definitions_id = definitions._id";

        String selection = "definitions.chinese != ? AND definitions.english != ? AND definitions.type = ? AND " +
                "length(definitions.chinese) = "+targetInfo.chinese.length();

        String selectionArgs[] = new String[] {
                // Preferentially return similar DefinitionInfos with the same length in Chinese
                targetInfo.chinese,
                targetInfo.english,
                String.valueOf(targetInfo.type),
                targetInfo.chinese,
                targetInfo.english,
                String.valueOf(targetInfo.type),
        };

        SQLiteQueryBuilder queryBuilder1 = new SQLiteQueryBuilder();
        queryBuilder1.setTables(tables);
        String[] projection = mDictionaryHelper.getColumnArray();
        String sortOrder = "random()";
        String limit = "2";
        String rawSelect1 = queryBuilder1.buildQuery(projection, selection, null, null, sortOrder, limit);

        SQLiteQueryBuilder queryBuilder2 = new SQLiteQueryBuilder();
        queryBuilder2.setTables(tables);
        String selection2 = "definitions.chinese != ? AND definitions.english != ? AND definitions.type = ?";
        String rawSelect2 = queryBuilder2.buildQuery(projection, selection2, null, null, sortOrder, limit);

        SQLiteQueryBuilder queryBuilder3 = new SQLiteQueryBuilder();
        String[] selectList = new String[] { "SELECT * FROM ("+rawSelect1+")", "SELECT * FROM ("+rawSelect2+")" };
        String sql = queryBuilder3.buildUnionQuery(selectList,null,"2");

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, selectionArgs);

        DefinitionInfo[] definitions = new DefinitionInfo[2];

        if(cursor.getCount() != 2) {
            cursor.close();
            return definitions;
        }

        if(cursor.moveToNext())
            definitions[0] = mDictionaryHelper.createDefinitionInfo(cursor);

        if(cursor.moveToNext())
            definitions[1] = mDictionaryHelper.createDefinitionInfo(cursor);

        cursor.close();
        return definitions;
    }

    /**
     * A card with id 0 is inserted and gets the new row id; any other id updates that row. Returns
     * false when the insert gives -1 or the update does not match exactly one row. Null dates are
     * stored as 0, which createCard reads back as null.
     */
    private boolean putCard(SQLiteDatabase db, Card card) {
        ContentValues values = new ContentValues();
        values.put("definitions_id", card.getDefinition().getId());
        values.put("question_type", card.getQuestionType());
        values.put("answer_type", card.getAnswerType());

        Date date;

        date = card.getFirstTestDate();
        values.put("first_test_date", date != null ? date.getTime() : 0);

        date = card.getPrevTestDate();
        values.put("prev_test_date", date != null ? date.getTime() : 0);

        date = card.getDueDate();
        values.put("due_date", date != null ? date.getTime() : 0);

        values.put("interval", card.getInterval());
        values.put("easiness_factor", card.getEasinessFactor());
        values.put("test_count", card.getTestCount());
        values.put("correct_count", card.getCorrectCount());
        values.put("consecutive_count", card.getConsecutiveCount());

        long db_id = card.getId();

        if(db_id == 0) {
            Log.d(LOG_TAG, "Inserting new card: " + card.getDefinition().chinese);

            db_id = db.insert("quiz", "_id", values);
            if (db_id == -1)
                return false;

            card.id = db_id;
        } else {
            // Update DB, make sure only one was matched
            long count = db.update("quiz", values, "_id = ?", new String[]{String.valueOf(db_id)});
            if(count != 1)
                return false;
        }

        return true;
    }

    /**
     * Deletes every quiz row, keeping the definitions; the returned count is the number of rows
     * removed.
     */
    public int removeWords() {
        int removed = mDBHelper.getWritableDatabase().delete("quiz", null, null);
        showNotification();
        return removed;
    }

    /**
     * Each column is optional: getColumnIndex gives -1 when it is absent, so this works both for
     * the definition-only rows of getNewCursor and for the full rows of getCursor.
     */
    public Card createCard(Cursor cursor) {
        DefinitionInfo definition = mDictionaryHelper.createDefinitionInfo(cursor);

        Card card = new Card(definition);

        int i;
        i = cursor.getColumnIndex("quiz___id");
        if(i != -1)
            card.id = cursor.getInt(i);

        i = cursor.getColumnIndex("question_type");
        if(i != -1)
            card.setQuestionType(cursor.getInt(i));

        i = cursor.getColumnIndex("answer_type");
        if(i != -1)
            card.setAnswerType(cursor.getInt(i));

        i = cursor.getColumnIndex("first_test_date");
        if(i != -1) {
            long tm = cursor.getLong(i);
            // 0 means no date, matching how putCard stores null.
            if(tm != 0)
                card.setFirstTestDate(new Date(tm));
        }

        i = cursor.getColumnIndex("prev_test_date");
        if(i != -1) {
            long tm = cursor.getLong(i);
            if(tm != 0)
                card.setPrevTestDate(new Date(tm));
        }

        i = cursor.getColumnIndex("due_date");
        if(i != -1) {
            long tm = cursor.getLong(i);
            if(tm != 0)
                card.setDueDate(new Date(tm));
        }

        i = cursor.getColumnIndex("interval");
        if(i != -1)
            card.setInterval(cursor.getInt(i));

        i = cursor.getColumnIndex("easiness_factor");
        if(i != -1)
            card.setEasinessFactor(cursor.getDouble(i));

        i = cursor.getColumnIndex("test_count");
        if(i != -1)
            card.setTestCount(cursor.getInt(i));

        i = cursor.getColumnIndex("correct_count");
        if(i != -1)
            card.setCorrectCount(cursor.getInt(i));

        i = cursor.getColumnIndex("consecutive_count");
        if(i != -1)
            card.setConsecutiveCount(cursor.getInt(i));

        return card;
    }

    /**
     * The order matters: card.answer runs first, then the first-test date is set, and
     * setNewInterval then changes the schedule. Only after that is the row saved, and the
     * notification then sees the new due date.
     */
    public void answerCard(boolean correct, Card card, int difficulty) {
        Date date = new Date();
        card.answer(correct, date);

        if(card.getFirstTestDate() == null)
            card.setFirstTestDate(date);

        Log.d(LOG_TAG, "Card Answered: " + card.getDefinition().chinese+" Difficulty: "+ difficulty);

        setNewInterval(card, difficulty);

        putCard(mDBHelper.getWritableDatabase(), card);

        showNotification();
    }

    private void setNewInterval(Card card, int difficulty) {
        card.setDifficulty(difficulty);

        Log.d(LOG_TAG, "Previous Interval and Easiness Factor: "+card.getInterval()+", "+ card.getEasinessFactor());

        double easinessFactor = calculateNewEasinessFactor(card.getEasinessFactor(), difficulty);
        card.setEasinessFactor(easinessFactor);

        int interval = calculateNewInterval(card.getInterval(), easinessFactor, difficulty);
        card.setInterval(interval);

        Log.d("Card", "New interval and easiness factor set: "+interval+", "+ easinessFactor);

        Date dueDate = new Date();

        // Difficulty below 4 makes the card due immediately. Otherwise the next due date is
        // the interval from now.
        if(difficulty < 4) {
            // Card wasn't passed so expect the card again now
            dueDate.setTime(dueDate.getTime()+ INTERVAL_0);
        } else {
            // Spreads reviews: a one-day interval of 86400 s lands between 79920 s and 92880 s
            // from now.
            double random = (Math.random() * 0.15 - 0.075); // Random 7.5% (max)
            double scale = interval * (1 + random);
            double diff = scale * 1000;
            dueDate.setTime(dueDate.getTime() + (long)diff);
        }

        card.setDueDate(dueDate);

        Log.d(LOG_TAG, "Card is due next: "+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(card.getDueDate()));
    }

    /**
     * Adds 0.1 - (5-q)(0.08 + (5-q)·0.02): q=5 gives +0.1, q=4 gives 0, q=3 gives -0.14, q=0 gives
     * -0.8. The result never drops below 1.3.
     */
    private double calculateNewEasinessFactor(double easinessFactor, int difficulty) {
        if(easinessFactor == 0)
            easinessFactor = DEFAULT_EASINESS_FACTOR;

        int q = difficulty;

        double nextEasiness = easinessFactor + (0.1 - (5 - q)*(0.08 + (5 - q)*0.02));

        nextEasiness = Math.max(nextEasiness, 1.3);

        return nextEasiness;
    }

    /**
     * Undoes the last difficulty step, then reschedules with difficultyAppraisal and saves; it
     * does not refresh the notification.
     */
    public void amendDifficulty(Card card, int difficultyAppraisal) {
        double currentEasiness = card.getEasinessFactor();
        int currentInterval = card.getInterval();
        double q = card.getDifficulty();

        // Revert to the easiness factor before the last calculation
        double amendedEasiness = currentEasiness + (0.8 - q*0.28 + q*q*0.02);

        int amendedInterval;

        if(currentInterval == INTERVAL_1) {
            amendedInterval = INTERVAL_0;
        } else if (currentInterval == INTERVAL_2) {
            amendedInterval = INTERVAL_1;
        } else {
            // Longer intervals were multiplied by the current factor, so dividing by it gives the
            // previous one: 864000 s at 2.5 becomes 345600 s.
            amendedInterval = (int)(currentInterval / currentEasiness);
        }

        card.setInterval(amendedInterval);
        card.setEasinessFactor(amendedEasiness);

        setNewInterval(card, difficultyAppraisal);

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        putCard(db, card);
    }

    /**
     * getDueCount is capped at 5 by getCursor, so the count shown is at most 5. The fixed id means
     * each call replaces the earlier notification. It is cancelled when nothing is due or the
     * preference, which defaults to on, is off.
     */
    public void showNotification() {
        int dueCount = getDueCount();

        NotificationManager nManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(nManager == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean showNotification = prefs.getBoolean(PREF_SHOW_NOTIFICATION, true);

        if(dueCount > 0 && showNotification) {
            Intent intent = new Intent(mContext, QuizActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.ic_add_white_24dp)
                    .setContentTitle("Cantoneasy Quiz")
                    .setContentText("You have " + dueCount + " cards to do.")
                    .setNumber(dueCount)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(pendingIntent);

            nManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            nManager.cancel(NOTIFICATION_ID);
        }
    }
    /**
     * Inserts one new card due now, shifted by up to ±15 seconds. Returns false when the insert is
     * refused.
     */
    public boolean addCard(DefinitionInfo definition, int questionType, int answerType) {
        Date date = new Date();
        int error = (int) ((Math.random() - 0.5) * TIME_UNCERTAINTY);
        Date dueDate = new Date(date.getTime() + error);

        Card card = new Card(definition);
        card.setDueDate(dueDate)
                .setQuestionType(questionType)
                .setAnswerType(answerType);

        return putCard(mDBHelper.getWritableDatabase(), card);
    }

    // Failed cards start over, hard passes keep their interval, easy passes grow
    private int calculateNewInterval(int currentInterval, double newEasinessFactor, int q) {

        // Below 3 the interval resets to 0. A score of 3 keeps it, and 4 or more steps 0 to one
        // day and then to six days. Beyond that it multiplies by the factor: 518400 s at 2.6 gives
        // 1347840 s, about 15.6 days.
        if(q < 3)
            return INTERVAL_0;

        if(q < 4)
            return currentInterval;

        if(currentInterval == INTERVAL_0)
            return INTERVAL_1;

        if(currentInterval == INTERVAL_1)
            return INTERVAL_2;

        return (int) (currentInterval*newEasinessFactor);
    }

    /**
     * Within 1 s scores 5, up to 5 s scores 4, and slower scores 3. Non-reverse cards lose 3,
     * giving 2, 1 or 0.
     */
    public static int getDifficulty(boolean reverseCard, long msTaken) {
        int difficulty = 5;

        if(msTaken > 1000)
            difficulty = 4;

        if(msTaken > 5000)
            difficulty = 3;

        if(!reverseCard) {
            difficulty -= 3;
        }

        return difficulty;
    }

    // Iterable class that creates cards from cursor
    public class CardIterable extends CursorIterable<Card> {
        CardIterable(Cursor cursor) {
            super(cursor);
        }
        protected Card createItem(Cursor cursor) {
            return createCard(cursor);
        }
    }

}

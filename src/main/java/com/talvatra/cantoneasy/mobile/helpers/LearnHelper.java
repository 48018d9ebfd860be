/*
 * Plans a daily batch of new characters to learn and turns each one into quiz cards. A progress
 * offset is kept in the default shared preferences. Characters are read in order of frequency
 * rank, starting after the rows already taken. Each character gets a dictionary definition, reused
 * if one exists. It then gets two cards through QuizCardHelper. The offset then moves on by the
 * number of rows read.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.models.Card;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

public class LearnHelper {
    private static final String LOG_TAG = "LearnHelper";

    private static final String PREF_PROGRESS = "preference_progress";

    private final Context mContext;
    private final DictionaryHelper mDictionaryHelper;
    /**
     * Built here, so it registers its own listener that refreshes the notification when that
     * preference changes.
     */
    private final QuizCardHelper mCardHelper;

    /**
     * Batch size for each daily call; getNextLearnings uses it as the SQL row count.
     */
    private int mDailyLearnLimit = 10;

    public LearnHelper(Context context) {
        mContext = context;
        mDictionaryHelper = new DictionaryHelper(context);
        mCardHelper = new QuizCardHelper(context);
    }

    /**
     * The progress goes up by the rows read, not by the cards stored, so a character whose cards
     * were refused is not offered again.
     */
    public void addDailyLearning() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        int progress = preferences.getInt(PREF_PROGRESS, 0);

        Cursor cursor = getNextLearnings(progress);
        int newCards = cursor.getCount();

        addDefinitions(cursor);
        cursor.close();

        // Written after the cursor is used up, so the next call starts at the following rank.
        preferences.edit().putInt(PREF_PROGRESS, progress+newCards).apply();
    }

    private Cursor getNextLearnings(int progress) {
        DBHelper dbHelper = new DBHelper(mContext);

        // The tables are given the Unihan prefix, so they are looked up in the database or schema
        // of that name within the connection DBHelper opens.
        String tables = "Unihan.frequency " +
                "JOIN Unihan.unihan " +
                "ON Unihan.frequency.code_point = Unihan.unihan.code_point";

        String[] projection = new String[]{
                "Unihan.unihan.character",
                "Unihan.unihan.kDefinition"
        };

        String order = "Unihan.frequency.rank";
        // SQLite reads "offset,count": with progress 20 and the limit of 10 this returns ranks 21
        // to 30.
        String limit = progress+","+mDailyLearnLimit;

        return dbHelper.getReadableDatabase()
                .query(tables, projection, null, null, null, null, order, limit);
    }

    /**
     * Returns the number of rows handled, whether or not their cards were stored.
     */
    private int addDefinitions(Cursor cursor) {
        int added = 0;

        while(cursor.moveToNext()) {
            String character = cursor.getString(cursor.getColumnIndexOrThrow("character"));
            String english = cursor.getString(cursor.getColumnIndexOrThrow("kDefinition"));

            // An existing entry is used as it is, so its English text is kept rather than
            // overwritten with kDefinition.
            DefinitionInfo definitionInfo = mDictionaryHelper.findDefinitionInfo(character);
            if(definitionInfo == null) {
                definitionInfo = new DefinitionInfo()
                        .setChinese(character)
                        .setEnglish(english);

                mDictionaryHelper.putDefinitionInfo(definitionInfo);
            }

            int cardsAdded = 0;

            // addCard reports false when the insert is refused, so cardsAdded counts only stored
            // cards and is logged for that purpose alone.
            if(mCardHelper.addCard(definitionInfo, Card.QUESTION_TYPE_CHINESE_ROMANISATION, Card.ANSWER_TYPE_ENGLISH))
                cardsAdded++;
            if(mCardHelper.addCard(definitionInfo, Card.QUESTION_TYPE_ENGLISH_ROMANISATION, Card.ANSWER_TYPE_PRODUCTION))
                cardsAdded++;

            Log.d(LOG_TAG, "Added "+cardsAdded+" cards for "+character);

            added++;
        }

        return added;
    }
}

/*
 * Gives the Cantonese romanisation of a word, in the scheme held in preferences, which is Jyutping
 * or Yale. It first looks for the whole word in the romanisation table. On a miss it builds both
 * schemes from the rows for the single characters. It then stores them under the word, so the next
 * lookup finds them. The chosen scheme is kept in a field. A preference listener updates it, and
 * setInstanceRomanisationType changes it for this instance only. format turns runs of digits into
 * superscripts for display.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;

import com.talvatra.cantoneasy.mobile.db.DBHelper;

public class RomanisationHelper {
    private final static String LOG_TAG = "RomanisationHelper";
    private static final String PREFERNCE_ROMANISATION_TYPE = "preference_romanisation_type";

    public final static int ROMANISATION_TYPE_JYUTPING = 1;
    public final static int ROMANISATION_TYPE_YALE = 2;

    private final Context mContext;
    DBHelper mDBHelper;

    /**
     * Read by getRomanisationTypeColumn and buildRomanisation to choose which scheme to return.
     */
    private int mRomanistationType;

    /**
     * Held here because SharedPreferences keeps only weak references to its listeners; an
     * unreferenced listener is collected and stops hearing changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

    public RomanisationHelper(Context context) {
        mContext = context;

        // Initialise Database
        mDBHelper = new DBHelper(context);

        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        getRomanisationPreference(prefs);

        // Setup listener
        prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(PREFERNCE_ROMANISATION_TYPE.equals(key)) {
                    getRomanisationPreference(sharedPreferences);
                }
            }
        });
    }

    /**
     * parseInt throws if the stored string is not numeric.
     */
    private void getRomanisationPreference(SharedPreferences sharedPreferences) {
        String romanisationTypeString = sharedPreferences.getString(PREFERNCE_ROMANISATION_TYPE, null);
        // The preference is stored as a string. An unset value means Jyutping.
        mRomanistationType = (romanisationTypeString != null) ? Integer.parseInt(romanisationTypeString) : ROMANISATION_TYPE_JYUTPING;
    }

    public int getRomanisationType() {
        return mRomanistationType;
    }

    /**
     * Writing the preference also fires this instance's listener, which parses the same value
     * back.
     */
    public void setRomanisationType(int type) {
        mRomanistationType = type;

        // Stored as a string, as it is read back with getString
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString(PREFERNCE_ROMANISATION_TYPE, String.valueOf(type))
                .apply();
    }

    /**
     * Not written to preferences, so it holds only until the preference next changes.
     */
    public void setInstanceRomanisationType(int type) {
        mRomanistationType = type;
    }

    /**
     * A whole-word row is used when present; otherwise buildRomanisation makes and stores one. Its
     * own cursors are closed inside it.
     */
    public String getRomanisation(String word) {
        String[] columns = new String[] { getRomanisationTypeColumn() };

        Cursor cursor = mDBHelper.getReadableDatabase()
                .query("Unihan.romanisation", columns, "character = ?", new String[]{word}, null, null, null);

        String text;
        if(cursor.moveToFirst()) {
            text = cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
        } else {
            text = buildRomanisation(word);
        }

        cursor.close();

        return text;
    }

    /**
     * Both schemes are built together, so the stored row serves either setting. A character with a
     * row adds a space and its romanisation. A character without one is added as it is, with no
     * space. The leading space is trimmed off. The return value is Yale for any type other than
     * Jyutping.
     */
    public String buildRomanisation(String word) {
        String[] columns = new String[] { "jyutping", "yale" };

        String[] characters = word.split("");

        StringBuilder fullJyutping = new StringBuilder(characters.length*6);
        StringBuilder fullYale = new StringBuilder(characters.length*6);

        for(String character : characters) {
            Cursor cursor = mDBHelper.getReadableDatabase()
                    .query("Unihan.romanisation", columns, "character = ?", new String[]{character}, null, null, null);

            if(cursor.moveToFirst()) {
                String jyutping = cursor.getString(cursor.getColumnIndexOrThrow("jyutping"));
                String yale = cursor.getString(cursor.getColumnIndexOrThrow("yale"));

                fullJyutping.append(" ").append(jyutping);
                fullYale.append(" ").append(yale);
            } else {
                fullJyutping.append(character);
                fullYale.append(character);
            }

            cursor.close();
        }

        String jyutping = fullJyutping.toString().trim();
        String yale = fullYale.toString().trim();

        // Stores the result under the whole word, so getRomanisation finds it directly the next
        // time.
        setRomanisation(word, jyutping, yale);

        return mRomanistationType != ROMANISATION_TYPE_JYUTPING ? yale : jyutping;
    }

    private void setRomanisation(String character, String jyutping, String yale) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("character", character);
        contentValues.put("jyutping", jyutping);
        contentValues.put("yale", yale);

        // CONFLICT_REPLACE removes any row that clashes on a unique constraint and writes this one
        // instead.
        mDBHelper.getWritableDatabase().insertWithOnConflict("Unihan.romanisation", "_id", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Any type other than 1 or 2 falls back to the Jyutping column.
     */
    public String getRomanisationTypeColumn() {
        return mRomanistationType == ROMANISATION_TYPE_JYUTPING
                ? "jyutping"
                : mRomanistationType == ROMANISATION_TYPE_YALE
                    ? "yale"
                    : "jyutping";
    }

    public String getRomanisationTypeFullColumn() {
        return "Unihan.romanisation."+getRomanisationTypeColumn();
    }

    public CharSequence format(String text) {
        if(text == null)
            return null;

        // Each run of digits becomes a superscript: "ab12" becomes
        // "ab<sup><small>12</small></sup>", which Html.fromHtml turns into styled text.
        String htmlNumbers = text.replaceAll("(\\d+)", "<sup><small>$1</small></sup>");

        return Html.fromHtml(htmlNumbers);
    }
}

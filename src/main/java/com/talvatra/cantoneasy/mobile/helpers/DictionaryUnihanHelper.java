/*
 * Searches for a single Chinese character, or for syllables that rhyme with one, across both the
 * user's definitions and the Unihan character table, returning one merged cursor. A text query
 * longer than one character is handed to DictionaryHelper.getCursor instead. Otherwise two SELECTs
 * are built, one over DictionaryHelper's table string and column list and one over Unihan.unihan
 * with columns placed to match position for position. The two are joined with UNION and sorted by
 * starred, score and frequency rank. A Unihan row is kept only when no definition exists for that
 * character.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.util.Log;

import com.talvatra.cantoneasy.mobile.db.DBHelper;

import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DictionaryUnihanHelper
{
    private static final String LOG_TAG = "DictionaryUnihanHelper";

    private final Context mContext;
    private final DictionaryHelper mDictionaryHelper;
    private final RomanisationHelper mRomanisationHelper;

    public DictionaryUnihanHelper(Context context)
    {
        mContext = context;
        mDictionaryHelper = new DictionaryHelper(mContext);
        mRomanisationHelper = new RomanisationHelper(mContext);
    }

    /**
     * Both public entry points return the raw cursor, which the caller must close.
     */
    public Cursor getQueryCursor(String query)
    {
        return getCursor(query, null);
    }

    public Cursor getRhymeCursor(String rhyme)
    {
        return getCursor(null, rhyme);
    }

    /**
     * If a query longer than one character is passed, it will default back to normal
     */
    private Cursor getCursor(
            String query,
            String rhyme
    ) {
        // A null or one-character query, or a null query with a rhyme, takes the union path below.
        if (query != null && query.length() > 1) {
            // Default back to normal method if non single chinese character is inputted
            return mDictionaryHelper.getCursor(query);
        }
        String definitionsMatchTable = mDictionaryHelper.getTableString();
        String[] matchColumns = mDictionaryHelper.getColumnArray();

        // The score column goes right after DictionaryHelper's columns. With the eight base
        // columns it sits at index 8, which is ordinal 9 in ORDER BY.
        int scoreColId = matchColumns.length;

        String[] definitionsSelectColumns = new String[scoreColId + 1];
        System.arraycopy(matchColumns, 0, definitionsSelectColumns, 0, matchColumns.length);
        // Text search has no score, so both halves select the constant 0 in that slot. The rhyme
        // branch replaces it.
        definitionsSelectColumns[scoreColId] = "0";


        String unihanMatchTable = "Unihan.unihan"
                + " LEFT JOIN definitions"
                + " ON definitions.chinese = Unihan.unihan.character"

                + " LEFT JOIN Unihan.romanisation"
                + " ON Unihan.unihan.character = Unihan.romanisation.character"

                + " LEFT JOIN Unihan.frequency"
                + " ON Unihan.unihan.code_point = Unihan.frequency.code_point";

        // Slot by slot these match getColumnArray: code_point stands in for the id, kDefinition
        // for English, starred is 0, type is 1 and the note is null. A missing rank becomes
        // 1000000, so such rows sort after ranked ones.
        String[] unihanSelectColumns = new String[] {
                "Unihan.unihan.code_point",
                "Unihan.unihan.character",
                "Unihan.unihan.kDefinition",
                "0",
                "1",
                mRomanisationHelper.getRomanisationTypeFullColumn(),
                "null",
                "IFNULL(Unihan.frequency.rank, 1000000)",
                "0",
        };

        String definitionsSelection;
        String unihanSelection;
        String[] selectionVars;
        // An empty query gives "%%", which matches every definition row. A query of "好" returns
        // the definition rows that contain it anywhere, plus the Unihan row for exactly that
        // character when no definition row has it as chinese.
        if (query != null) {
            // Text search
            definitionsSelection = "definitions.chinese LIKE ?"
                    + " OR definitions.english LIKE ?"
                    + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?";
            selectionVars = new String[] {
                    "%" + query + "%",  // Chinese
                    "%" + query + "%",  // English
                    "%" + query + "%",  // Romanisation
                    query               // Unihan character
            };

            unihanSelection = "definitions._id IS null"
                            + " AND Unihan.unihan.character = ?";
        } else if (rhyme != null) {
            // Rhyme search.

            Pattern pattern = Pattern.compile("([bcdfghjklmnpstwz]*([aeiou]+[gkmnpt]*))\\d$");
            Matcher matcher = pattern.matcher(rhyme);
            String rhymeInitial;
            String rhymeFinal;
            // For "hoeng1", group 1 is "hoeng" and group 2 is "oeng". The trailing \d$ requires a
            // tone digit at the end.
            if (matcher.find()) {
                rhymeInitial = matcher.group(1);
                rhymeFinal = matcher.group(2);
            } else {
                // A syllable the pattern cannot split, such as m4 or ng5, is its own initial and
                // final; an empty final would match every syllable.
                rhymeInitial = rhyme.replaceAll("\\d", "");
                rhymeFinal = rhymeInitial;
            }
            // Each pattern ends in "_" for one tone digit. "hoeng_" matches the same syllable in
            // any single-digit tone, and "%oeng_" matches any syllable with that final.
            String searchFinal = "%" + rhymeFinal + "_";
            String searchInitial = rhymeInitial + "_";

            // Exact match scores highest, then same syllable with another tone, then same final
            final String scoreSelect = "(100 * ("
                    + mRomanisationHelper.getRomanisationTypeFullColumn() + " = ?"
                    + ") + 10 * ("
                    + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                    + ") + 1 * ("
                    + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                    + ") ) as score";
            // The three terms add up: "hoeng1" itself scores 111 because it also satisfies both
            // LIKE patterns, "hoeng2" scores 11 and "soeng1" scores 1.
            definitionsSelectColumns[scoreColId] = scoreSelect;
            unihanSelectColumns[scoreColId] = scoreSelect;

            // The definitions side is limited to type 1 rows, the same value the Unihan side puts
            // in its type slot.
            definitionsSelection = "(" + mRomanisationHelper.getRomanisationTypeFullColumn() + " = ?"
                            + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                            + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                    + ")"
                    + " AND definitions.type = 1";
            unihanSelection = "definitions._id IS null"
                            + " AND ("
                            + mRomanisationHelper.getRomanisationTypeFullColumn() + " = ?"
                            + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                            + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?"
                    + ")";
            // SQLite binds ? placeholders in order of appearance, and the score expression in each
            // SELECT list comes before that half's WHERE clause. Each half therefore takes rhyme,
            // initial and final twice, 12 values in all, against 4 for a text search.
            selectionVars = new String[] {
                    // Definitions query
                    rhyme,
                    searchInitial,
                    searchFinal,
                    rhyme,
                    searchInitial,
                    searchFinal,
                    // Unihan query
                    rhyme,
                    searchInitial,
                    searchFinal,
                    rhyme,
                    searchInitial,
                    searchFinal,
            };
        } else {
            throw new RuntimeException("You need to provide a query or a rhyme!");
        }

        String totalDefQuery;
        String totalUniQuery;
        String totalQuery;

        // One builder is reused, and setTables is changed before the second buildQuery so each
        // half gets its own FROM clause.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(definitionsMatchTable);
        totalDefQuery = builder.buildQuery(definitionsSelectColumns, definitionsSelection, null, null, null, null);
        totalDefQuery = "SELECT * FROM (" + totalDefQuery + ")";
        builder.setTables(unihanMatchTable);
        totalUniQuery = builder.buildQuery(unihanSelectColumns, unihanSelection, null, null, null, null);
        totalUniQuery = "SELECT * FROM (" + totalUniQuery + ")";

        // ORDER BY ordinals count from 1. Column 4 is starred, so starred definitions lead, then
        // rows with a higher score, then rows with a lower rank from column 8.
        String sortBy = "4 DESC, "
                + Integer.toString(scoreColId + 1) + " DESC,  " // Score column
                + "8 ASC"; // Frequency rank
        totalQuery = builder.buildUnionQuery(new String[] { totalDefQuery, totalUniQuery }, sortBy, null);

        Log.d(LOG_TAG, totalQuery);
        // All three branches log the same comma-joined arguments. String.join and StringJoiner are
        // used only on the API levels that provide them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(LOG_TAG, String.join(",", selectionVars));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StringJoiner joiner = new StringJoiner(",");
            for (int i = 0; i < selectionVars.length; i++) {
                joiner.add(selectionVars[i]);
            }
            Log.d(LOG_TAG, joiner.toString());
        } else {
            StringBuilder selectionVarsInfo = new StringBuilder();
            for (int i = 0; i < selectionVars.length; i++) {
                if (i > 0) {
                    selectionVarsInfo.append(",");
                }
                selectionVarsInfo.append(selectionVars[i]);
            }
            Log.d(LOG_TAG, selectionVarsInfo.toString());
        }

        // The query runs through a fresh DBHelper, and the returned cursor is the caller's to
        // close.
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(totalQuery, selectionVars);
    }
}

/*
 * Builds and runs SQLite queries over the user's definitions table, joined with notes and with the
 * romanisation and frequency tables in the Unihan schema, and turns result rows into
 * DefinitionInfo objects. The sort order lives in two fields that the constructor loads from
 * shared preferences and setOrdering writes back. Each public cursor query goes through the
 * four-argument private getCursor, which appends the ORDER BY, and then the six-argument one,
 * which runs it. createDefinitionInfo reads the columns named by getColumnArray, so the two must
 * change together, and DictionaryUnihanHelper reuses the table string and column list to build its
 * union query.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talvatra.cantoneasy.mobile.CursorIterable;
import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import java.util.Date;

/**
 * A helper class to provide the logic around creating database cursors for
 * various
 * filters and sorting methods as well as some convenience logic for handling
 * existing items
 */
public class DictionaryHelper {

    private static final String LOG_TAG = "DictionaryHelper";

    // Ordering options
    public final static int ORDER_BY_DATABASE = 0;
    public final static int ORDER_BY_CHARACTER = 1;
    public final static int ORDER_BY_ROMANISATION = 2;
    public final static int ORDER_BY_FREQUENCY = 3;
    /**
     * Still honoured: choosing it adds an inner join on Unihan.unihan in getTableString and sorts
     * by that table's kDefaultSortKey.
     */
    @Deprecated
    public final static int ORDER_BY_RADICAL_STROKE = 4;
    public final static int ORDER_BY_DATE_ADDED = 5;

    // Ordering preferences
    private final static String PREF_SORT_ORDER = "preference_sort_order";
    /**
     * Together with PREF_SORT_ORDER, the key under which setOrdering stores the sort type and
     * direction in the default shared preferences.
     */
    private final static String PREF_SORT_ASC = "preference_sort_ascending";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    /**
     * Every read query opens its database through this instance, while putDefinitionInfo and
     * deleteDefiniton each create their own DBHelper.
     */
    private final DBHelper dbHelper;
    private final RomanisationHelper mRomanisationHelper;

    /**
     * These defaults, newest-added first, apply only when the preferences hold no saved choice,
     * because the constructor overwrites them from preferences.
     */
    private int mOrdering = ORDER_BY_DATE_ADDED;
    private boolean mOrderingAsc = false;

    public DictionaryHelper(Context context)
    {
        mContext = context;
        dbHelper = new DBHelper(mContext);
        mRomanisationHelper = new RomanisationHelper(mContext);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // This runs after mSharedPreferences is assigned, and a stored value replaces the field
        // default: a saved 3 with true gives ascending frequency order.
        mOrdering = mSharedPreferences.getInt(PREF_SORT_ORDER, mOrdering);
        mOrderingAsc = mSharedPreferences.getBoolean(PREF_SORT_ASC, mOrderingAsc);
    }

    /**
     * The change affects only later queries, and cursors already returned keep their order.
     * apply() updates the in-memory preferences at once, so a DictionaryHelper built afterwards
     * reads the same choice.
     */
    public void setOrdering(int type, boolean ascending)
    {
        mOrdering = type;
        mOrderingAsc = ascending;

        mSharedPreferences.edit()
                .putInt(PREF_SORT_ORDER, type)
                .putBoolean(PREF_SORT_ASC, ascending)
                .apply();
    }

    public int getOrdering()
    {
        return mOrdering;
    }
    public boolean isOrderingAsc()
    {
        return mOrderingAsc;
    }


    /**
     * Returns every definition unfiltered, still in the current order.
     */
    public Cursor getCursor()
    {
        Log.d(LOG_TAG, "Full query");
        return getCursor(null, null, null, null);
    }

    /**
     * Matches rows whose starred column equals 1 for true or 0 for false.
     */
    public Cursor getCursor(boolean starred)
    {
        Log.d(LOG_TAG, "Starred query");
        String selection = "definitions.starred = ?";
        String[] selectionArgs = new String[] { starred ? "1" : "0" };

        return getCursor(selection, selectionArgs, null, null);
    }

    /**
     * Does a substring match on Chinese, English or the current romanisation column. The query is
     * wrapped in % wildcards and bound three times, so "hou" becomes "%hou%" for each. SQLite's
     * LIKE ignores ASCII case, so "HOU" matches too.
     */
    public Cursor getCursor(String query)
    {
        String selection = "definitions.chinese LIKE ?"
                        + " OR definitions.english LIKE ?"
                        + " OR " + mRomanisationHelper.getRomanisationTypeFullColumn() + " LIKE ?";
        String[] selectionArgs = new String[] {
                "%" + query + "%",
                "%" + query + "%",
                "%" + query + "%", // Romanisation
        };

        Log.d(LOG_TAG, "(" + selectionArgs[0] + ") " +selection);
        return getCursor(selection, selectionArgs, null, null);
    }

    private Cursor getCursor(
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having)
    {
        String orderColumn;
        // Every branch puts starred rows first and then sorts by the chosen key. The direction
        // suffix added below applies only to the final key, so starred rows lead whatever
        // mOrderingAsc holds.
        if (mOrdering == ORDER_BY_ROMANISATION) {
            orderColumn = "definitions.starred DESC, " + mRomanisationHelper.getRomanisationTypeFullColumn();
        } else if (mOrdering == ORDER_BY_FREQUENCY) {
            // "rank IS null" is 0 for ranked rows and 1 for unranked ones and is always sorted
            // ascending, so rows without a frequency rank come after ranked ones in either
            // direction.
            orderColumn = "definitions.starred DESC, "
                    + "Unihan.frequency.rank IS null, "
                    + "Unihan.frequency.rank";
        } else if (mOrdering == ORDER_BY_RADICAL_STROKE) {
            orderColumn = "definitions.starred DESC, "
                    + "Unihan.unihan.kDefaultSortKey";
        } else if (mOrdering == ORDER_BY_CHARACTER) {
            orderColumn = "definitions.starred DESC, definitions.chinese";
        } else if (mOrdering == ORDER_BY_DATE_ADDED){
            orderColumn = "definitions.starred DESC, definitions.date_created";
        } else {
            // ORDER_BY_DATABASE and any unrecognised value end up here.
            orderColumn = "definitions.starred DESC, definitions._id";
        }

        // With ORDER_BY_CHARACTER and ascending false, the result is "definitions.starred DESC,
        // definitions.chinese DESC".
        orderColumn += mOrderingAsc ? " ASC" : " DESC";

        return getCursor(selection, selectionArgs, groupBy, having, orderColumn, null);
    }

    /**
     * Logs the SQL that SQLiteQueryBuilder builds from the same parts, then runs the query on the
     * readable database from dbHelper. It returns null when the query throws SQLiteException. The
     * caller owns any cursor returned and must close it.
     */
    private Cursor getCursor(
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit)
    {
        String tableString = getTableString();
        String[] columnArray = getColumnArray();

        Log.d(LOG_TAG, SQLiteQueryBuilder.buildQueryString(
                false,
                tableString,
                columnArray,
                selection,
                groupBy,
                having,
                orderBy,
                limit
        ));

        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            cursor = db.query(
                    tableString,
                    columnArray,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit
            );
        } catch (SQLiteException e) {
            // Any SQLiteException lands here, and the method then returns the still-null cursor.
            Log.w(LOG_TAG, "Tried to access a closed database");
        }
        return cursor;
    }

    /**
     * This FROM clause is shared with DictionaryUnihanHelper. The LEFT joins keep definitions that
     * have no romanisation, note or frequency row, and those columns then come back null.
     */
    public String getTableString() {
        // For radical-stroke order only, the inner JOIN on the first character drops definitions
        // whose first character has no Unihan.unihan row, so this order can return fewer rows than
        // the others.
        if (mOrdering == ORDER_BY_RADICAL_STROKE)
        {
            return   "definitions"
                    + " LEFT JOIN Unihan.romanisation"
                    + " ON definitions.chinese = Unihan.romanisation.character"
                    + " LEFT JOIN notes"
                    + " ON definitions._id = notes.definitions_id"
                    + " LEFT OUTER JOIN Unihan.frequency"
                    + " ON definitions.chinese = Unihan.frequency.character"
                    + " JOIN Unihan.unihan"
                    + " ON substr(definitions.chinese,1,1) = Unihan.unihan.character";
        }

        return "definitions"
                + " LEFT JOIN Unihan.romanisation"
                + " ON definitions.chinese = Unihan.romanisation.character"
                + " LEFT JOIN notes"
                + " ON definitions._id = notes.definitions_id"
                + " LEFT OUTER JOIN Unihan.frequency"
                + " ON definitions.chinese = Unihan.frequency.character"
                ;
    }

    public String[] getColumnArray() {
        return getColumnArray(null);
    }

    /**
     * Other code relies on the column positions. DictionaryUnihanHelper appends a score at index
     * 8, sorts by ordinals 4 (starred) and 8 (rank), and its Unihan-side column list must line up
     * with these one for one. createDefinitionInfo reads the id through the definitions___id
     * alias.
     */
    public String[] getColumnArray(String[] extraColumns) {
        String[] array =  new String[] {
                "definitions._id AS definitions___id",
                "definitions.chinese",
                "definitions.english",
                "definitions.starred",
                "definitions.type",
                mRomanisationHelper.getRomanisationTypeFullColumn(),
                "notes.note",
                "Unihan.frequency.rank",
        };

        // Extra columns go after the eight fixed ones, so indexes 0 to 7 keep their meaning. Null
        // or empty input returns the base array.
        if (extraColumns != null && extraColumns.length > 0) {
            String[] newArray = new String[array.length + extraColumns.length];

            System.arraycopy(array, 0, newArray, 0, array.length);
            System.arraycopy(extraColumns, 0, newArray, array.length, extraColumns.length);

            array = newArray;
        }

        return array;
    }

    /**
     * Looks up one row by primary key through the ordered query path. It throws RuntimeException
     * when no row matches, unlike findDefinitionInfo, which returns null. The cursor is closed
     * before the check, so it is not left open on the throw path.
     */
    public DefinitionInfo getDefinitionInfo(long id) {
        Cursor cursor = this.getCursor(
                "definitions._id = ?",
                new String[]{ String.valueOf(id) },
                null,
                null
        );

        DefinitionInfo defInfo = createDefinitionInfo(cursor);
        cursor.close();

        if (defInfo == null) {
            throw new RuntimeException("No word exists with ID " + id);
        }

        return defInfo;
    }

    /**
     * Does an exact match on the chinese column. If several rows share it, the first one in the
     * current sort order is returned, which means a starred row wins. Returns null when nothing
     * matches.
     */
    public DefinitionInfo findDefinitionInfo(String chinese)
    {
        Cursor cursor = this.getCursor(
                "definitions.chinese = ?",
                new String[] { chinese },
                null,
                null
        );
        DefinitionInfo defInfo = createDefinitionInfo(cursor);
        cursor.close();
        return defInfo;
    }

    /**
     * Reads the cursor's current row and moves to the first row only if the cursor has not been
     * moved yet. A cursor already positioned, as during DefinitionInfoIterable iteration, is read
     * where it stands. It returns null only for an empty, unmoved cursor.
     */
    public DefinitionInfo createDefinitionInfo(Cursor cursor)
    {
        if (cursor.isBeforeFirst()) {
            boolean hasItem = cursor.moveToFirst();
            if ( ! hasItem) {
                return null;
            }
        }

        // Base definition info
        int id = cursor.getInt(cursor.getColumnIndexOrThrow("definitions___id"));
        // SQLite names an unaliased column in the result by its bare column name, so
        // "definitions.chinese" is read back as "chinese".
        String chinese = cursor.getString(cursor.getColumnIndexOrThrow("chinese"));
        String english = cursor.getString(cursor.getColumnIndexOrThrow("english"));
        // If null, build in-instance
        String romanisation = cursor.getString(cursor.getColumnIndexOrThrow(mRomanisationHelper.getRomanisationTypeColumn()));
        boolean saved = cursor.getInt(cursor.getColumnIndexOrThrow("starred")) == 1;
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        // rank comes from the left-joined frequency table and is null for words that have no rank
        // there.
        int frequency = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));

        // When the romanisation join found no row, RomanisationHelper builds the romanisation from
        // the characters instead.
        if (romanisation == null) {
            romanisation = mRomanisationHelper.buildRomanisation(chinese);
        }

        // Unknown type: derive it from the length (1 character, 2 word, 3 phrase)
        if (type == DefinitionInfo.TYPE_UNKNOWN) {
            // Length counts UTF-16 units: "你好" has length 2 and becomes TYPE_WORD, while an empty
            // string falls to TYPE_PHRASE.
            switch (chinese.length()) {
                case 1:
                    type = DefinitionInfo.TYPE_CHARACTER;
                    break;
                case 2:
                    type = DefinitionInfo.TYPE_WORD;
                    break;
                default:
                    type = DefinitionInfo.TYPE_PHRASE;
                    break;
            }
        }

        DefinitionInfo defInfo = new DefinitionInfo(id)
                .setChinese(chinese)
                .setEnglish(english)
                .setRomanisation(romanisation)
                .setSaved(saved)
                .setType(type)
                .setRank(frequency);

        // getColumnIndex returns -1 when the column is absent, so cursors whose column list lacks
        // notes.note still work. A null note from the left join is passed on as null.
        int position = cursor.getColumnIndex("note");
        if (position > -1) {
            defInfo.setNote(cursor.getString(position));
        }

        return defInfo;
    }

    /**
     * Convenience method that attempts to handle all the edge cases
     * Inserts the definition if it has no id yet, otherwise updates it,
     * and stores a non-empty note alongside
     */
    public boolean putDefinitionInfo(DefinitionInfo definitionInfo){
        ContentValues values = new ContentValues();

        // The type is always recomputed from the length of chinese, using the same rule as
        // createDefinitionInfo, and overwrites whatever the caller set.
        Log.d(LOG_TAG, "Saving character, deciding type, length is " + definitionInfo.chinese.length());
        // 1 character, 2 word, 3 phrase
        switch (definitionInfo.chinese.length()) {
            case 1:
                definitionInfo.type = DefinitionInfo.TYPE_CHARACTER;
                break;
            case 2:
                definitionInfo.type = DefinitionInfo.TYPE_WORD;
                break;
            default:
                definitionInfo.type = DefinitionInfo.TYPE_PHRASE;
                break;
        }

        values.put("chinese", definitionInfo.chinese);
        values.put("english", definitionInfo.english);
        // Android stores a Boolean ContentValues entry as the integer 1 or 0, which is what
        // getCursor(boolean) and createDefinitionInfo compare against.
        values.put("starred", definitionInfo.saved);
        values.put("type", definitionInfo.type);

        // The timestamp is in milliseconds since the epoch. On insert, the same value also goes
        // into date_created, the column that ORDER_BY_DATE_ADDED sorts on.
        long dateTimeStamp = new Date().getTime();
        values.put("date_modified", dateTimeStamp);

        boolean success = true;
        // An id of 0 means the definition has not been stored yet.
        long newId = definitionInfo.getId();
        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase writableDatabase = dbHelper.getReadableDatabase();

        writableDatabase.beginTransaction();
        if (newId == 0) {
            values.put("date_created", dateTimeStamp);
            // insert returns the new row id, or -1 on failure.
            newId = writableDatabase.insert("definitions", "_id", values);
            if(newId == -1)
                success = false;
        } else {
            int rows = writableDatabase.update(
                    "definitions",
                    values,
                    "_id = ?",
                    new String[]{ String.valueOf(definitionInfo.id) });
            // Exactly one row must change, so an id with no matching row (0 rows updated) counts
            // as failure.
            if(rows != 1)
                success = false;
        }

        // Notes handling
        String note = definitionInfo.note;
        // A note is written only when the definition write worked and the note has text. A null or
        // empty note leaves any stored note untouched.
        if (success && note != null && note.length() > 0) {
            definitionInfo.id = newId;
            values = new ContentValues();
            values.put("definitions_id", definitionInfo.id);
            values.put("note", note);
            writableDatabase.insertWithOnConflict("notes", "_id", values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }

        // The transaction is marked successful whatever success holds, so the boolean return value
        // is the only signal of a failed insert or update.
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        dbHelper.close();
        // The id is written back so the caller can reuse the object for a later update. After a
        // failed insert it becomes -1.
        definitionInfo.id = newId;
        return success;
    }

    /**
     * Matches only the chinese column, unlike getCursor(String), which also searches English and
     * romanisation. The returned iterable holds the cursor.
     */
    public DefinitionInfoIterable searchDefinitionInfos(String query) {
        Cursor cursor = getCursor(
                "definitions.chinese LIKE ?",
                new String[] {"%" + query + "%"},
                null,
                null
        );
        Log.d(LOG_TAG, "Cursor has " + cursor.getCount() + " items");
        return new DefinitionInfoIterable(cursor);
    }

    /**
     * This is an inner, non-static class, so createItem can call the enclosing helper's
     * createDefinitionInfo with its romanisation settings. Each item is built from the row
     * CursorIterable has moved the cursor to.
     */
    public class DefinitionInfoIterable extends CursorIterable<DefinitionInfo>
    {
        DefinitionInfoIterable(Cursor cursor) {
            super(cursor);
        }

        @Override
        protected DefinitionInfo createItem(Cursor cursor)
        {
            return DictionaryHelper.this.createDefinitionInfo(cursor);
        }
    }

    /**
     * Deletes by primary key and shows a short toast only when a row was actually removed. An
     * unknown id produces no visible result.
     */
    public void deleteDefiniton(final long id)
    {
        final String table = "definitions";
        final String whereClause = "_id = ?";
        final String[] whereArgs =  new String[] { String.valueOf(id) };

        DBHelper dbHelper = new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int result = db.delete(
                table,
                whereClause,
                whereArgs
        );

        if(result > 0) {
            Toast.makeText(mContext, R.string.deleted_definition, Toast.LENGTH_SHORT).show();
        }
    }
}

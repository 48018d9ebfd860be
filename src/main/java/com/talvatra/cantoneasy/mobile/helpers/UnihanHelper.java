/*
 * Reads single-character data from the attached "Unihan" SQLite tables in three ways: a cursor
 * over every character joined to its romanisation, a lookup of one character's definition and
 * Cangjie code, and a detailed row by code point joined to romanisation and frequency rank. Each
 * method opens its own readable database through DBHelper. RomanisationHelper supplies the
 * romanisation column that is read. DictionaryHelper turns the detailed row into a DefinitionInfo.
 */
package com.talvatra.cantoneasy.mobile.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;
import com.talvatra.cantoneasy.mobile.models.UnihanEntry;

public class UnihanHelper {

    private final Context mContext;
    private final RomanisationHelper mRomanisationHelper;
    private DictionaryHelper mDictionaryHelper;

    public UnihanHelper(Context context) {
        mContext = context;
        mDictionaryHelper = new DictionaryHelper(context);
        mRomanisationHelper = new RomanisationHelper(context);
    }

    /**
     * Lists all Unihan rows. The LEFT JOIN keeps characters that have no romanisation row, with
     * null in that column. The caller owns the returned cursor and must close it; the database is
     * left open so the cursor stays readable.
     */
    public Cursor getCursor()
    {
        // The fourth column name comes from RomanisationHelper, so which romanisation is read
        // depends on its setting.
        String[] columns = new String[] {
                "Unihan.unihan.code_point",
                "Unihan.unihan.character",
                "Unihan.unihan.kDefinition",
                mRomanisationHelper.getRomanisationTypeFullColumn(),
        };

        SQLiteDatabase db = new DBHelper(mContext).getReadableDatabase();

        String joinedTables = "Unihan.unihan LEFT JOIN " +
                "Unihan.romanisation " +
                "ON " +
                "Unihan.unihan.character = " +
                "Unihan.romanisation.character";

        Cursor c = db.query(joinedTables, columns, null, null, null, null, null);

        return c;
    }

    /**
     * Matches the character exactly, and the "1" limit returns at most one row. Returns null when
     * nothing matches. The cursor and database are closed on both paths before returning.
     */
    public UnihanEntry findUnihanEntry(String searchTerms)
    {
        String  tableName       = "Unihan.unihan";
        String[] columns        = new String[] {
            tableName + ".character",
            tableName + ".kDefinition",
            tableName + ".kCangjie",
        };
        String selection        = tableName + ".character = ?";
        String[] selectionArgs  = new String[] {searchTerms};

        SQLiteDatabase db = new DBHelper(mContext).getReadableDatabase();

        Cursor cursor = db.query(tableName,columns,selection,selectionArgs,null,null,null,"1");

        if(cursor.moveToNext())
        {
            UnihanEntry unihanEntry;
            String chinese      = cursor.getString(cursor.getColumnIndexOrThrow("character"));
            String english      = cursor.getString(cursor.getColumnIndexOrThrow("kDefinition"));
            String cangjie      = cursor.getString(cursor.getColumnIndexOrThrow("kCangjie"));

            unihanEntry = new UnihanEntry();

            // setCangjie comes first in the chain because it returns UnihanEntry, while the
            // inherited setters return DefinitionInfo.
            unihanEntry
                .setCangjie(cangjie)
                .setChinese(chinese)
                .setEnglish(english);


            cursor.close();
            db.close();

            return unihanEntry;
        }
        else
        {
            cursor.close();
            db.close();
            return null;
        }
    }

    /**
     * Get all the verbose information about the entry
     * @param id Word ID
     * @return The definition row, if found
     */
    public DefinitionInfo getDefinitionInfo(long id) {

        DefinitionInfo info;

        String tableName = "Unihan.unihan";
        // The inner JOIN drops any code point without a romanisation row, so such an id yields no
        // row. The LEFT OUTER JOIN keeps characters that have no frequency entry, leaving rank
        // null.
        String joinedTables = tableName
                + " JOIN "
                + "Unihan.romanisation"
                + " ON "
                + "Unihan.unihan.character"
                + " = "
                + "Unihan.romanisation.character"
                + " LEFT OUTER JOIN "
                + "Unihan.frequency"
                + " ON "
                + "Unihan.unihan.code_point"
                + " = "
                + "Unihan.frequency.code_point"
                ;


        // The aliases and null placeholders (starred, type, note) give the Unihan row the column
        // names that DictionaryHelper.createDefinitionInfo reads for dictionary rows.
        String[] columns        = new String[] {
            tableName + ".code_point AS definitions___id",
            tableName + ".character AS chinese",
            tableName + ".kDefinition AS english",
            "null AS starred",
            "null AS type",
            mRomanisationHelper.getRomanisationTypeFullColumn(),
            "null AS note",
            "Unihan.frequency.rank",
        };
        String selection        = tableName + ".code_point = ?";
        String[] selectionArgs  = new String[] {String.valueOf(id)};

        SQLiteDatabase db = new DBHelper(mContext).getReadableDatabase();
        Cursor cursor = db.query(
            joinedTables,
            columns,
            selection,
            selectionArgs,
            null,
            null,
            null
        );

        // Conversion must happen before the cursor and database are closed, since a closed cursor
        // can no longer be read.
        info = mDictionaryHelper.createDefinitionInfo(cursor);
        cursor.close();
        db.close();

         return info;
    }
}

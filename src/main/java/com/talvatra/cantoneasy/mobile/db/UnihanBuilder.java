/*
 * Builds a unihan table from a tab-separated asset holding one field per line, keyed by a "U+"
 * hexadecimal code point. build reads lines in order, and readLine turns each into a column name,
 * a value and a code point. Consecutive lines for the same code point are gathered in one
 * ContentValues, which insertCharacter writes once the code point changes. insertCharacter derives
 * kDefaultSortKey from kRSUnicode through getDefaultSortKey, then inserts a new row or updates an
 * existing one. The whole load runs in one transaction, while createIndices is a separate call
 * that adds unique indexes on character and sort key.
 */
package com.talvatra.cantoneasy.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UnihanBuilder {

    private static final String LOG_TAG = "UnihanBuilder";

    /**
     * IF NOT EXISTS lets build run against an existing table, where insertCharacter then updates
     * rows instead of inserting them.
     */
    private static final String create_unihan =
    "CREATE TABLE IF NOT EXISTS unihan(code_point INTEGER PRIMARY KEY ASC,\n" +
            "character TEXT,\n" +
            "kDefaultSortKey INTEGER,\n" +
            "kCangjie TEXT,\n" +
            "kCantonese TEXT,\n" +
            "kDefinition TEXT,\n" +
            "kFrequency INTEGER,\n" +
            "kGradeLevel INTEGER,\n" +
            "kKangXi TEXT,\n" +
            "kRSUnicode NUMBER,\n" +
            "kSimplifiedVariant TEXT,\n" +
            "kTraditionalVariant TEXT" +
    ");";

    public static boolean build(Context context, String assetFile, SQLiteDatabase db) {

        long t1 = System.currentTimeMillis();

        Log.i(LOG_TAG,
                "Building database '"+db+"' from table '"+assetFile+"'...");

        db.execSQL("BEGIN");
        db.execSQL(create_unihan);

        try {

            InputStream in = context.getAssets().open(assetFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            int lineCount = 0;
            int unicodePoint = 0;
            // Starts at 1, so the final log subtracts 1 to report the number of rows actually
            // written.
            int characterCount = 1;
            ContentValues cv = new ContentValues();
            String[] colValPair = new String[2];

            String line;
            line = reader.readLine();
            while(line != null){
                // Counts every line read, including comments and blanks, so the progress log and
                // toast follow position in the file rather than characters.
                lineCount++;

                if(lineCount % 1000 == 0)
                    Log.v(LOG_TAG, "Read line "+lineCount+"; inserted "+characterCount);

                if(lineCount % 10000 == 0)
                    Toast.makeText(context, "Upgrading database (3) "+lineCount, Toast.LENGTH_SHORT).show();

                if(line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '\n') {
                    line = reader.readLine();
                    continue;
                }

                int cp = readLine(line, colValPair);

                // A change of code point flushes the pending values. A line that readLine rejects
                // returns 0, which also flushes; later fields for that same code point are then
                // written by a second call that updates the row already inserted.
                if(unicodePoint != 0 && cp != unicodePoint){
                    if(insertCharacter(db, unicodePoint, cv))
                        characterCount++;
                    cv.clear();
                }

                // colValPair is reused across lines, so the null check only matters before the
                // first accepted line; a 0 result leaves unicodePoint at the previous code point.
                if(cp != 0 && colValPair[0] != null) {
                    cv.put(colValPair[0], colValPair[1]);
                    unicodePoint = cp;
                }

                line = reader.readLine();
            }
            // The last gathered character is written here, inside the count expression, so this
            // log line cannot be removed without losing that row.
            Log.d(LOG_TAG, "Read "+lineCount+" lines; inserted "+(characterCount + (insertCharacter(db, unicodePoint, cv)?1:0)-1)+" characters");

            db.execSQL("COMMIT");
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
            db.execSQL("ROLLBACK");
            return false;
        } catch (RuntimeException e) {
            // An SQL error re-thrown by insertCharacter ends the load and takes the half-built
            // table with it.
            if (db.inTransaction()) {
                db.execSQL("ROLLBACK");
            }
            throw e;
        }

        long t2 = System.currentTimeMillis();
        Log.i(LOG_TAG, String.format(
                "Successfully created unihan table %s in %.3f seconds",
                assetFile,
                (t2 - t1) / 1000f
        ));
        return true;
    }

    /**
     * Returns false for empty values or a constraint failure; any other SQLite error is logged and
     * rethrown, which build turns into a rollback. Checking for an existing code_point lets fields
     * split across several flushes merge into one row. A new row also gets code_point and the
     * character built from it.
     */
    private static boolean insertCharacter(SQLiteDatabase db, int unicodePoint, ContentValues cv) {
        if(cv.size() == 0){
            return false;
        }

        if(cv.containsKey("kRSUnicode")) {
            // Example: code point 0x4E01 with kRSUnicode "1.1" gives 1 + (1 << 17) + (1 << 23) =
            // 8519681; a result of 0 leaves any kDefaultSortKey value read from the file in place.
            int key = getDefaultSortKey(unicodePoint, cv.getAsString("kRSUnicode"));
            if(key != 0){
                cv.put("kDefaultSortKey", key);
            }
        }

        boolean retval = true;
        String up = String.valueOf(unicodePoint);
        String ch = null;

        String[] where = new String[]{up};
        String[] fields = new String[]{"code_point"};

        Cursor cursor = db.query(
                "unihan",
                fields,
                "code_point = ?",
                where,
                null, null, null);

        boolean exists = cursor.getCount() == 1;
        cursor.close();

        try {
            ch = String.valueOf(Character.toChars(unicodePoint));

            if (exists) {
                // Counts as success only when exactly one row changed.
                retval = db.update("unihan", cv, "code_point = ?", where) == 1;
            } else {
                cv.put("code_point", unicodePoint);
                cv.put("character", ch);
                retval = db.insertOrThrow("unihan", null, cv) != -1;
            }
        } catch (SQLiteConstraintException e) {
            Log.e(LOG_TAG, "Duplicate character: "+unicodePoint+" ("+ch+")\n"+e.getMessage());
            retval = false;
        }catch (SQLiteException e) {
            Log.e(LOG_TAG, "SQL problem when adding character: "+unicodePoint+" ("+ch+")");
            throw e;
        }

        return retval;
    }


    /**
     * Packs the number before the dot into bits 23 and up and the number after it from bit 17, and
     * adds an offset of the code point within its listed block in the low bits; code points
     * outside those blocks add no offset. Returns 0 when the first kRSUnicode entry does not split
     * into two parts.
     */
    private static int getDefaultSortKey(int cp, String RSUnicode) {

        int key = 0;

        if(cp >= 0x4E00 && cp <= 0x9FFF)
            key = cp - 0x4E00;  // CJK
        else if(cp >= 0x3400 && cp <= 0x4DFF)
            key = 0x5200 + (cp - 0x3400);  // extension A
        else if(cp >= 0x20000 && cp <= 0x2F7FF)
            key = 0x6C00 + (cp - 0x20000);  // extension B
        else if(cp >= 0xF900 && cp <= 0xFAFF)
            key = 0x1F600 + (cp - 0xF900);  // compatability
        else if(cp >= 0x2F800 && cp <= 0x2FFFF)
            key = 0x1F800 + (cp - 0x2F800);  // compatability supplement

        // Only the first whitespace-separated entry is used, and an apostrophe just before the dot
        // is dropped, so "9'.3 9.3" gives parts "9" and "3".
        String[] parts = RSUnicode.split("\\s+")[0].split("'?\\.");

        if(parts.length != 2)
            return 0;   // Invalid RSUnicode entry

        try {
            key += Integer.parseInt(parts[1]) << 17;
            key += Integer.parseInt(parts[0]) << 23;
        } catch(NumberFormatException e){
            // Invalid RSUnicode entry
            Log.e(LOG_TAG, "Improperly formatted number: "+RSUnicode);
        }

        return key;
    }

    /**
     * Fills colValPair with the column name and the value to store, and returns the code point. It
     * returns 0 for a line that is not exactly three tab-separated fields, names a field that is
     * not a table column, or holds a malformed variant. Example: "U+9787<tab>kDefinition<tab>..."
     * returns 0x9787 = 38791.
     */
    private static int readLine(String line, String[] colValPair) {

        // Example line:
        // U+9787	kDefinition	tap against the ground by striking the heel repeatedly

        String[] words = line.split("\\t+");
        if(words.length != 3)
            return 0;

        int columnId = -1;

        switch(words[1]){
            case "kDefaultSortKey":
                columnId = 0;
                break;
            case "kCangjie":
                columnId = 1;
                break;
            case "kCantonese":
                columnId = 2;
                break;
            case "kDefinition":
                columnId = 3;
                break;
            case "kFrequency":
                columnId = 4;
                break;
            case "kGradeLevel":
                columnId = 5;
                break;
            case "kKangXi":
                columnId = 6;
                break;
            case "kRSUnicode":
                columnId = 7;
                break;
            case "kSimplifiedVariant":
                columnId = 8;
                break;
            case "kTraditionalVariant":
                columnId = 9;
                break;
        }

        // Most fields are stored as given. The variant fields hold "U+" code points, and only the
        // first is kept, converted to decimal text, so "U+4E7E U+5E72" becomes "20094".
        switch (columnId){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                colValPair[0] = words[1];
                colValPair[1] = words[2];
                break;
            case 8:
            case 9:
                try {
                    colValPair[0] = words[1];
                    colValPair[1] = String.valueOf(Integer.parseInt(words[2].split("\\s+")[0].substring(2), 16));
                } catch (NumberFormatException e){
                    Log.e(LOG_TAG, "Improperly formatted number "+words[1]+": "+words[2]);
                    return 0;
                }
                break;
            default:
                return 0;
        }

        // A first field that is not "U+" followed by hex makes parseInt throw, which build catches
        // as a RuntimeException, rolling back and rethrowing.
        return Integer.parseInt(words[0].substring(2), 16);
    }

    /**
     * Meant for a filled table. Either unique index fails if two rows share a character or a sort
     * key, though SQLite allows several rows with a null kDefaultSortKey.
     */
    public static void createIndices(SQLiteDatabase db){
        long t1 = System.currentTimeMillis();

        String sql = "CREATE UNIQUE INDEX unihan_character ON unihan(character)";
        db.execSQL(sql);
        sql = "CREATE UNIQUE INDEX unihan_default_sort_key ON unihan(kDefaultSortKey)";
        db.execSQL(sql);

        long t2 = System.currentTimeMillis();
        Log.i(LOG_TAG, String.format(
                "Created unihan indices in %.3f seconds",
                (t2 - t1) / 1000f
        ));
    }
}

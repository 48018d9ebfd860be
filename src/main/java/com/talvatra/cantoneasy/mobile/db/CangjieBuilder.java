/*
 * Builds the cangjie_chars and cangjie_codes SQLite tables from a space-separated asset file
 * inside one transaction. build reads the asset line by line, skips blank and '#' lines, and
 * passes each remaining line to insert_line along with a running char_index. insert_line writes
 * one character row and then one code row per code it finds, and it reports success so build
 * advances the index only for inserted characters. That keeps the stored indexes contiguous from
 * 1. After COMMIT, build adds a unique index on the character and an index on (code, version).
 */
package com.talvatra.cantoneasy.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CangjieBuilder {
    /**
     * char_index is assigned by the builder, not generated by SQLite, so code rows can reference
     * it before any lookup.
     */
    private static final String create_chars = "CREATE TABLE cangjie_chars(char_index INTEGER PRIMARY KEY ASC,\n" +
            "chchar TEXT,\n" +
            "simpchar TEXT, zh INTEGER,\n" +
            "big5 INTEGER, hkscs INTEGER,\n" +
            "zhuyin INTEGER, kanji INTEGER,\n" +
            "hiragana INTEGER, katakana INTEGER,\n" +
            "punct INTEGER, symbol INTEGER);";

    /**
     * Has no key of its own: one character may own many rows here, one per code, linked through
     * char_index.
     */
    private static final String create_codes = "CREATE TABLE cangjie_codes(char_index INTEGER, version INTEGER,\n" +
            "code TEXT, frequency INTEGER,\n" +
            "FOREIGN KEY(char_index) REFERENCES cangjie_chars(char_index));";


    /**
     * Returns true only when the character row was inserted. A constraint failure on a code row is
     * not caught here and propagates to build as a RuntimeException.
     */
    private static boolean insert_line(
            SQLiteStatement char_stmt,
            SQLiteStatement code_stmt,
            String line,
            int char_index) {
        String[] cols = line.split(" ");

        // The split is on single spaces, so a doubled space creates an empty field and changes the
        // count, and the line is skipped.
        if (cols.length != 15)
            return false;

        String chchar       = cols[0];
        String simpchar     = cols[1];
        String zh           = cols[2];
        String big5         = cols[3];
        String hkscs        = cols[4];
        String zhuyin       = cols[5];
        String kanji        = cols[6];
        String hiragana     = cols[7];
        String katakana     = cols[8];
        String punct        = cols[9];
        String symbol       = cols[10];
        String codes        = cols[11];
        String alt_codes    = cols[12];
        String space_code   = cols[13];
        String frequency    = cols[14];

        // "NA" marks a missing value, so a missing simplified form is stored as an empty string,
        // and the token "SPACE" becomes a one-space code.
        if (simpchar.equals("NA")) simpchar = "";
        if (space_code.equals("SPACE")) space_code = " ";

        // A line with none of the three code fields is rejected before anything is written, so it
        // uses up no char_index.
        if (codes.equals("NA") && alt_codes.equals("NA")
                && space_code.equals("NA"))
            return false;

        // Bind positions follow the column order of create_chars; the fields are bound as text and
        // the INTEGER columns' affinity converts numeric strings.
        char_stmt.bindLong(1, char_index);
        char_stmt.bindString(2, chchar);
        char_stmt.bindString(3, simpchar);
        char_stmt.bindString(4, zh);
        char_stmt.bindString(5, big5);
        char_stmt.bindString(6, hkscs);
        char_stmt.bindString(7, zhuyin);
        char_stmt.bindString(8, kanji);
        char_stmt.bindString(9, hiragana);
        char_stmt.bindString(10, katakana);
        char_stmt.bindString(11, punct);
        char_stmt.bindString(12, symbol);

        try {
            char_stmt.execute();
        }
        catch(SQLiteConstraintException e) {
            // Returning false leaves char_index unchanged for the next line and writes no code
            // rows for this one.
            Log.w("CangjieBuilder", "Couldn't insert " + chchar);
            return false;
        }

        // A comma list yields one row per code, so "ab,cd" becomes two rows with version 3 that
        // share char_index and frequency.
        if (!codes.equals("NA")) {
            if (codes.contains(",")) {
                String[] temp = codes.split(",");
                for(String c : temp) {
                    code_stmt.bindLong(1, char_index);
                    code_stmt.bindLong(2, 3);
                    code_stmt.bindString(3, c);
                    code_stmt.bindString(4, frequency);
                    code_stmt.execute();
                }
            }
            else {
                code_stmt.bindLong(1, char_index);
                code_stmt.bindLong(2, 3);
                code_stmt.bindString(3, codes);
                code_stmt.bindString(4, frequency);
                code_stmt.execute();
            }
        }

        // Alternative codes are stored exactly like the main codes, also with version 3.
        if (!alt_codes.equals("NA")) {
            if (alt_codes.contains(",")) {
                String[] temp = alt_codes.split(",");
                for(String c : temp) {
                    code_stmt.bindLong(1, char_index);
                    code_stmt.bindLong(2, 3);
                    code_stmt.bindString(3, c);
                    code_stmt.bindString(4, frequency);
                    code_stmt.execute();
                }
            }
            else {
                code_stmt.bindLong(1, char_index);
                code_stmt.bindLong(2, 3);
                code_stmt.bindString(3, alt_codes);
                code_stmt.bindString(4, frequency);
                code_stmt.execute();
            }
        }

        // The space code is stored with version 0, and after the SPACE substitution it may be a
        // single space.
        if (!space_code.equals("NA")) {
            code_stmt.bindLong(1, char_index);
            code_stmt.bindLong(2, 0);
            code_stmt.bindString(3, space_code);
            code_stmt.bindString(4, frequency);
            code_stmt.execute();
        }

        return true;
    }

    public static boolean build(
            Context context,
            String filename,
            SQLiteDatabase db) {

        long t0 = System.currentTimeMillis();

        Log.i("CangjieBuilder", "Building database '" + db + "' from table '" +
                filename + "'...");

        db.execSQL("PRAGMA foreign_keys = ON;");
        // The CREATE TABLE statements run inside the transaction, so a ROLLBACK also removes the
        // tables.
        db.execSQL("BEGIN");

        db.execSQL(create_chars);
        db.execSQL(create_codes);

        // Compiled once and rebound for every line in insert_line.
        SQLiteStatement char_stmt =
                db.compileStatement("INSERT INTO cangjie_chars VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
        SQLiteStatement code_stmt =
                db.compileStatement("INSERT INTO cangjie_codes VALUES(?,?,?,?)");

        try {
            InputStream stream = context.getAssets().open(filename);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(stream));

            String line;
            int lines_read = 0;
            // Starts at 1 and advances only on success, so after the loop char_index - 1 is the
            // number of characters inserted.
            int char_index = 1;

            while((line = reader.readLine()) != null) {
                lines_read++;
                if (lines_read % 1000 == 0)
                    Log.v("CangjieBuilder", "Read line " + lines_read);
                if (lines_read % 10000 == 0)
                    Toast.makeText(context, "Upgrading database (2) " + lines_read, Toast.LENGTH_SHORT).show();

                // Skipped lines still count in lines_read, which drives the progress log every
                // 1000 lines and the toast every 10000.
                if (line.length() == 0 || line.charAt(0) == '#'
                        || line.charAt(0) == '\n')
                    continue;

                if (insert_line(char_stmt, code_stmt, line, char_index))
                    char_index++;
            }

            Log.i("CangjieBuilder", "Read " + lines_read + " lines; inserted " +
                    (char_index - 1) + " characters");
            char_stmt.close();
            code_stmt.close();

            db.execSQL("COMMIT");
            reader.close();

            // Runs after COMMIT, so a duplicate chchar in the file makes this statement throw,
            // with no transaction left to undo the data.
            db.execSQL("CREATE UNIQUE INDEX cangjie_chchar on cangjie_chars(chchar);");
            db.execSQL("CREATE INDEX cangjie_codes_version on cangjie_codes(code, version);");
        } catch (IOException e) {
            e.printStackTrace();
            // An asset that cannot be opened or read undoes the partial tables, and the failure is
            // returned as false.
            db.execSQL("ROLLBACK");
            return false;
        } catch (RuntimeException e) {
            // A failed insert ends the load and takes the half-built tables with it; the indexes
            // that run after the COMMIT have no transaction left to roll back.
            if (db.inTransaction()) {
                db.execSQL("ROLLBACK");
            }
            throw e;
        }

        // Elapsed milliseconds divided by 1000, so 2500 ms logs as 2.500 seconds.
        Log.i("CangjieBuilder", String.format("Successfully created cangjie database in %.3f seconds",
                (System.currentTimeMillis() - t0) / 1000.0f));
        return true;
    }
}

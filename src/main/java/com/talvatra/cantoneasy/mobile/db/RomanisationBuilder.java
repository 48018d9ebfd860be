/*
 * Loads a comma-separated asset of character, Jyutping and Yale readings into a new romanisation
 * table inside one transaction. build creates the table, compiles one insert statement and hands
 * each data line to insert_line, which binds the four columns and runs it. The unique index on
 * character is added only after the commit. Blank lines and lines starting with '#' are skipped,
 * and an IOException rolls the transaction back and returns false.
 */
package com.talvatra.cantoneasy.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RomanisationBuilder {

    /**
     * CREATE TABLE has no IF NOT EXISTS, so the romanisation table must not exist yet when build
     * runs.
     */
    private static final String create_romanisation =
        "CREATE TABLE romanisation (_id INTEGER PRIMARY KEY, " +
                                   "character TEXT, " +
                                   "jyutping TEXT, " +
                                   "yale TEXT);";

    /**
     * Returns false, leaving the statement untouched, unless the line splits into exactly three
     * fields; String.split drops trailing empty fields, so "a,b," yields two and is rejected.
     */
    private static boolean insert_line(SQLiteStatement stmt, String line, int id){
        String[] bits = line.split(",");
        if(bits.length != 3)
            return false;

        String character = bits[0];
        String jyutping = bits[1];
        String yale = bits[2];

        // The one compiled statement is rebound and executed for every row, and id becomes the _id
        // primary key.
        stmt.bindLong(1, id);
        stmt.bindString(2, character);
        stmt.bindString(3, jyutping);
        stmt.bindString(4, yale);

        stmt.execute();

        return true;
    }

    public static boolean build(Context context, String assetFile, SQLiteDatabase db) {

        Log.i("RomanisationBuilder",
                "Building database '"+db+"' from table '"+assetFile+"'...");

        long t1 = System.currentTimeMillis();

        String line;
        SQLiteStatement stmt;

        db.execSQL("BEGIN");
        db.execSQL(create_romanisation);

        stmt = db.compileStatement("INSERT INTO romanisation VALUES(?,?,?,?)");

        try {

            InputStream in = context.getAssets().open(assetFile);
            BufferedReader csv = new BufferedReader(new InputStreamReader(in));

            line = csv.readLine();
            // Counts data lines only, starting at 1, and is passed as _id; a line that insert_line
            // rejects still uses up its number.
            int lineNum = 1;
            while(line != null){
                if(line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '\n') {
                    // ignore line
                    line = csv.readLine();
                    continue;
                }
                insert_line(stmt, line, lineNum);
                lineNum++;

                if(lineNum % 1000 == 0)
                    Log.v("RomanisationBuilder", "Read line "+lineNum);

                if(lineNum % 10000 == 0)
                    Toast.makeText(context, "Upgrading database (1) "+lineNum, Toast.LENGTH_SHORT).show();

                line = csv.readLine();
            }
            stmt.close();
            db.execSQL("COMMIT");
            csv.close();

            // Runs outside the load transaction, and the unique index cannot be created if any
            // character appears in more than one row.
            db.execSQL("CREATE UNIQUE INDEX romanisation_index ON romanisation(character ASC);");

        } catch (IOException e) {
            e.printStackTrace();
            db.execSQL("ROLLBACK");
            return false;
        }

        long t2 = System.currentTimeMillis();

        Log.i("RomanisationBuilder", String.format(
                "Successfully created romanisation database in %.3f seconds",
                (t2 - t1)/1000f
        ));
        return true;
    }

}

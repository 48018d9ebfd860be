/*
 * Loads a tab-separated character frequency list from an app asset into a new frequency table in
 * the given database. build wraps the table creation and all inserts in one transaction, feeding
 * each data line through insert_line with a single compiled INSERT, and creates a unique index on
 * character after the commit. insert_line returns the cumulative percentage it read, and build
 * passes that back in with the next line so that each row's own percent can be derived.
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

public class FrequencyBuilder {

  /**
   * Schema of the table. The traditional column is declared here but left null by the INSERT that
   * build compiles.
   */
  private static final String create_frequency =
      "CREATE TABLE frequency (" +
      DBContract.Frequency._ID + " INTEGER PRIMARY KEY," + "\n" +
      "character TEXT," + "\n" +
      "traditional TEXT," + "\n" +
      "frequency NUMBER," + "\n" +
      "percent NUMBER," + "\n" +
      "cumulative_percent NUMBER);";


  private static float insert_line (SQLiteStatement insStmt, String line,
      float prevCumulative) {

    // Fields are, in order, id, character, frequency and cumulative percentage; any extra fields
    // are ignored.
    String[] split = line.split("\\t");

    // id, character, frequency and cumulative percentage are all required
    if (split.length < 4) {
      return prevCumulative;
    }

    // A non-numeric id, frequency or cumulative value throws NumberFormatException, which build
    // catches as a RuntimeException and rolls back.
    int     id          = Integer.parseInt(split[0]);
    String  character   = split[1];
    int     frequency   = Integer.parseInt(split[2]);
    float   cumulative  = Float.parseFloat(split[3]);
    // The row's percent is the rise in the cumulative figure since the last inserted line; for
    // example, 12.5 after 10.0 gives 2.5. The first line is measured from 0, and a skipped short
    // line leaves the previous figure in place.
    float   percent     = cumulative - prevCumulative;

    insStmt.bindLong(1, id);
    insStmt.bindString(2, character);
    insStmt.bindLong(3, frequency);
    insStmt.bindDouble(4, percent);
    insStmt.bindDouble(5, cumulative);

    insStmt.execute();

    return cumulative;
  }

  public static boolean build(Context context, String filename, SQLiteDatabase db) {

    long start = System.currentTimeMillis();

    Log.i("FrequencyBuilder", "Building database '" + db + "' from table '" +
        filename + "'...");

    // BEGIN comes before CREATE TABLE, so a rollback removes the table as well as any rows already
    // inserted.
    db.execSQL("BEGIN");

    db.execSQL(create_frequency);
    SQLiteStatement insStmt = db.compileStatement(
        "INSERT INTO frequency(_id,character,frequency," +
        "percent,cumulative_percent) VALUES(?,?,?,?,?)"
    );


    try {
      InputStream in = context.getAssets().open(filename);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      String line = reader.readLine();
      float cumulative = 0;
      int id = 1;
      while (line != null) {
        // Blank lines and lines starting with # are skipped. The id counter counts only lines that
        // reach insert_line and drives the progress log and toast, while the stored _id comes from
        // the file's first field.
        if (!line.isEmpty() && line.charAt(0) != '#' && line.charAt(0) != '\n') {
          cumulative = insert_line(insStmt, line, cumulative);

          id++;

          if (id % 1000 == 0) {
            Log.d("FrequencyBuilder", "Read line " + id);
          }

          if (id%10000 == 0 ) {
            Toast.makeText(
                context,
                "Upgrading database (4) " + id,
                Toast.LENGTH_SHORT
            ).show();
          }
        }

        line = reader.readLine();
      }
      insStmt.close();

      db.execSQL("COMMIT");
      reader.close();

      // A character that appears twice in the file makes this index creation fail.
      db.execSQL("CREATE UNIQUE INDEX frequency_character ON frequency" +
          "(character ASC)");

    } catch (IOException e) {
      e.printStackTrace();
      db.execSQL("ROLLBACK");
      return false;
    } catch (RuntimeException e) {
      // A bad line ends the load and takes the half-built table with it; the index that runs
      // after the COMMIT has no transaction left to roll back.
      if (db.inTransaction()) {
        db.execSQL("ROLLBACK");
      }
      throw e;
    }


    Log.i("FrequencyBuilder", String.format(
        "Successfully created frequency database in %.3f seconds",
        ((float) (System.currentTimeMillis() - start)) / 1000
    ));

    return true;
  }
}

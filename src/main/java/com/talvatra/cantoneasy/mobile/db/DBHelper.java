/*
 * Opens the app's SQLite database, dictionary.db, and builds and migrates its schema. It also
 * tries to attach a second database, unihan.db, under the schema name Unihan on each database its
 * two getters return. On first creation, onCreate runs the create.sql and sample.sql assets line
 * by line, and for older files onUpgrade runs each version step in order. The getters attach
 * Unihan after the framework has opened the connection, copying unihan.db out of the assets the
 * first time. Static helpers copy the database file to and from the public Downloads directory,
 * sharing copyFile with the asset copies.
 */
package com.talvatra.cantoneasy.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {
  private static final String LOG_TAG = "DBHelper";

  // If you change the database schema, you must increment the database version.
  // onUpgrade assumes that every older version runs through each of its "oldVersion < n" steps
  // in order.
  private static final int DATABASE_VERSION = 8;
  private static final String DATABASE_NAME = "dictionary.db";

  /**
   * Kept for attachUnihan, execSQLFile and copyDatabase, which need the assets and the database
   * path after the constructor has returned.
   */
  private Context mContext;

  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    mContext = context;
  }

  /**
   * super opens or creates the file and runs onCreate or onUpgrade first, so those schema steps
   * see only the main database. getAttachedDbs lists the main database too, so a count below two
   * means Unihan is not attached yet. The check matters because attaching a second time under the
   * same name on the same connection is an SQLite error.
   */
  @Override
  public SQLiteDatabase getWritableDatabase() {
    SQLiteDatabase db = super.getWritableDatabase();

    if (db.getAttachedDbs().size() < 2) {
      attachUnihan(mContext, db);
    }

    return db;
  }

  /**
   * Same attach check as in getWritableDatabase. When a writable connection is already open, super
   * hands that one back and the check finds Unihan already in place.
   */
  @Override
  public SQLiteDatabase getReadableDatabase() {
    SQLiteDatabase db = super.getReadableDatabase();

    if (db.getAttachedDbs().size() < 2) {
      attachUnihan(mContext, db);
    }

    return db;
  }

  /**
   * Connect Unihan to the databse and copy if necessary.
   *
   * @param context    The application context
   * @param db         The database to attach to
   */
  private static void attachUnihan(Context context, SQLiteDatabase db) {
    try {
      // unihan.db is placed in the same directory as dictionary.db, found as the parent of the
      // main database's path.
      File unihanFile = context.getDatabasePath(DATABASE_NAME).getParentFile();
      String unihanPath = unihanFile.getAbsolutePath() + "/unihan.db";
      unihanFile = new File(unihanPath);

      // The asset is copied only when no file exists; after that the existing file is attached as
      // it stands.
      if (!unihanFile.exists()) {
        InputStream unihanIn = context.getAssets().open("databases/unihan.db");
        OutputStream unihanOut = new FileOutputStream(unihanPath);

        try {
          copyFile(unihanIn, unihanOut);
        } catch (IOException e) {
          // A partial copy would pass the exists() check on every later open, so it is removed.
          unihanFile.delete();
          throw e;
        }
      }

      // The path is passed as a bound argument, and the schema name Unihan is what the
      // Unihan.-prefixed names in DBContract depend on.
      db.execSQL("ATTACH DATABASE ? AS Unihan", new String[]{unihanPath});

      Log.d(LOG_TAG, "Attached " + unihanPath);

    } catch (IOException io) {
      // A failure is only logged, so the caller still receives the database without Unihan. The
      // next getter call then sees fewer than two attached databases and tries again.
      Log.e(LOG_TAG, io.getMessage());
    }
  }


  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(LOG_TAG, "Creating database");

    // create.sql runs first, then sample.sql, on the same database. Each file must hold one
    // complete SQL statement per line because execSQLFile executes it line by line.
    execSQLFile(db, "create.sql");
    execSQLFile(db, "sample.sql");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each step runs when the stored version is below its number. A version 2 file therefore takes
    // all three steps in order, while a version 5 file takes only the last.
    if(oldVersion < 3) { createQuizTable(db); }
    if(oldVersion < 4) {
      // The new column starts out null, and the three updates then classify the existing rows by
      // the length of chinese; for example, a two-character entry gets TYPE_WORD (2). The same
      // ContentValues object is reused, each put replacing the previous type value.
      db.execSQL("ALTER TABLE definitions ADD COLUMN type NUMERIC");

      ContentValues values = new ContentValues();
      values.put("type", DBContract.Dictionary.TYPE_CHARACTER);
      db.update("definitions", values, "length(chinese) = 1", null);

      values.put("type", DBContract.Dictionary.TYPE_WORD);
      db.update("definitions", values, "length(chinese) = 2", null);

      values.put("type", DBContract.Dictionary.TYPE_PHRASE);
      db.update("definitions", values, "length(chinese) > 2", null);
    }

    if (oldVersion < 8) {
      // Drop out previous tables
      db.execSQL("DROP TABLE chars");
      db.execSQL("DROP TABLE codes");
      db.execSQL("DROP TABLE frequency");
      db.execSQL("DROP TABLE romanisation");
      db.execSQL("DROP TABLE strokes");
      db.execSQL("DROP TABLE unihan");
    }
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only the quiz table is undone on a downgrade; the type column added by the version 4 step
    // stays.
    if(newVersion < 3) { db.execSQL("DROP TABLE " + DBContract.Quiz.TABLE_NAME); }
  }

  /**
   * Called from onUpgrade for files older than version 3. It creates the quiz table and its unique
   * index together in one transaction.
   */
  private void createQuizTable(SQLiteDatabase db) {
    db.beginTransaction();
    db.execSQL("CREATE TABLE " + DBContract.Quiz.TABLE_NAME + " (" +
        DBContract.Quiz._ID + "  INTEGER PRIMARY KEY," +
        DBContract.Quiz.COLUMN_NAME_DICTIONARY_ID + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_QUESTION_TYPE + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_ANSWER_TYPE + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_FIRST_TEST_DATE + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_PREV_TEST_DATE + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_DUE_DATE + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_INTERVAL + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_EASINESS_FACTOR + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_TEST_COUNT + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_CORRECT_COUNT + " NUMERIC," +
        DBContract.Quiz.COLUMN_NAME_CONSECUTIVE_COUNT + " NUMERIC)"
    );
    // One quiz row is allowed per definition for each pair of question type and answer type;
    // inserting a second row with the same three values fails.
    db.execSQL("CREATE UNIQUE INDEX question_type ON " + DBContract.Quiz.TABLE_NAME + " (" +
        DBContract.Quiz.COLUMN_NAME_DICTIONARY_ID + ", " +
        DBContract.Quiz.COLUMN_NAME_QUESTION_TYPE + ", " +
        DBContract.Quiz.COLUMN_NAME_ANSWER_TYPE + ")"
    );

    db.setTransactionSuccessful();
    db.endTransaction();
  }

  private void execSQLFile(SQLiteDatabase db, String filename) {
    long start = System.currentTimeMillis();

    try {
      InputStream in = mContext.getAssets().open(filename);
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));

      // Each line is passed whole to execSQL, so a statement cannot span lines. A missing or
      // unreadable asset is turned into a RuntimeException naming the file.
      String line = reader.readLine();
      while (line != null) {
        db.execSQL(line);
        line = reader.readLine();
      }
      reader.close();

      Log.d("Executed file", filename);

    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException("SQL file missing: " + filename);
    }

    Log.i(LOG_TAG, String.format("Successfully executed %s in %.3f seconds",
        filename,
        ((float) (System.currentTimeMillis() - start)) / 1000));
  }

  /**
   * Copies the asset named filename over the database file of the same name. On an IOException it
   * deletes any partly written file, so that file is not later opened as a database, and returns
   * false.
   */
  private boolean copyDatabase(String filename) {
    File dbPath = mContext.getDatabasePath(filename);
    Log.d(LOG_TAG, "Copy destination: " + dbPath.getAbsolutePath());

    try {
      InputStream in = mContext.getAssets().open(filename);
      OutputStream out = new FileOutputStream(dbPath);

      copyFile(in, out);

      return true;
    } catch (IOException e) {
      Log.w(LOG_TAG, "Error Copying database. Rolling back.");
      if (dbPath.exists()) {
        if (!dbPath.delete()) {
          Log.w(LOG_TAG, "Unable to delete " + dbPath.getAbsolutePath());
        }
      }

      return false;
    }
  }

  private static void copyFile(InputStream in, OutputStream out) throws
      IOException {

    byte[] buffer = new byte[4096];
    int read, amount;
    amount = 0;

    // Progress is logged only when the running total lands exactly on a multiple of 400 KiB, for
    // example after 100 full 4096-byte reads. Both streams are closed whether or not it succeeds.
    try {
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);

        amount += read;
        if (amount % (1024 * 400) == 0) {
          Log.d(LOG_TAG, String.format("Written %s bytes", amount));
        }
      }

      out.flush();
    } finally {
      out.close();
      in.close();
    }
  }

  public static boolean exportDatabase(Context context) {
    return backupRestoreDatabase(context, true);
  }

  public static boolean restoreDatabase(Context context) {
    return backupRestoreDatabase(context, false);
  }

  /**
   * Export copies dictionary.db from the app's database path into the public Downloads directory;
   * restore copies the file of that name from Downloads back over the app's database. Either way
   * the target is overwritten. The method returns false when the source is missing or the copy
   * fails.
   */
  private static boolean backupRestoreDatabase(Context context, boolean export){
    File externDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    File in,out;
    if (export) {
      in = context.getDatabasePath(DATABASE_NAME);
      out = new File(externDir, DATABASE_NAME);
    } else {
      in = new File(externDir, DATABASE_NAME);
      out = context.getDatabasePath(DATABASE_NAME);
    }

    Log.d(LOG_TAG, (export ? "Export destination: " : "Restore from: ")
        + out.getAbsolutePath());

    if (!in.exists()){
      Log.w(LOG_TAG, in.getAbsolutePath() + " does not exist");
      return false;
    }

    OutputStream os = null;
    try {
      // Created in both directions. On a restore it already exists, since the source file inside
      // it was found.
      externDir.mkdirs();

      InputStream is = new FileInputStream(in);
      os = new FileOutputStream(out);

      copyFile(is, os);

      return true;
    } catch (IOException ioe) {
      Log.w(LOG_TAG, "Error Copying database. Rolling back.");
      Log.w(LOG_TAG, ioe.getMessage());
      // Only a target that was opened for writing has been touched; an unreadable source leaves
      // it as it was.
      if (os != null && out.exists()) {
        if (!out.delete()) {
          Log.w(LOG_TAG, "Couldn't delete " + out.getAbsolutePath());
        }
      }

      return false;
    }
  }


}

/*
 * Checks the four reference-table builders against small text assets in an in-memory database,
 * then checks that opening a version-2 dictionary.db through DictionaryHelper upgrades it. setUp
 * gives each test a new empty database. rows flattens a query into pipe-joined strings so that a
 * whole table compares as one list. assertUnique proves that a unique index exists by requiring an
 * insert to fail.
 */
package com.talvatra.cantoneasy.mobile;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.talvatra.cantoneasy.mobile.db.CangjieBuilder;
import com.talvatra.cantoneasy.mobile.db.FrequencyBuilder;
import com.talvatra.cantoneasy.mobile.db.RomanisationBuilder;
import com.talvatra.cantoneasy.mobile.db.UnihanBuilder;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talvatra.cantoneasy.mobile.TestScreens.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The reference tables built from their text assets (src/test/assets), and an older
 * dictionary.db upgraded.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBuildTest {

    private Context mContext;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // create(null) opens an in-memory database, so every test starts empty and nothing is left
        // on disk.
        mDb = SQLiteDatabase.create(null);
    }

    /**
     * Each row becomes its columns joined with "|". A SQL NULL comes back as a null String, which
     * StringBuilder.append writes as "null", while an empty string adds nothing, as in "2|明|".
     */
    private List<String> rows(String sql) {
        Cursor cursor = mDb.rawQuery(sql, null);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    /**
     * The insert must hit a unique constraint; if it succeeds, fail's AssertionError is raised,
     * and the SQLiteConstraintException catch does not catch it.
     */
    private void assertUnique(String insert) {
        try {
            mDb.execSQL(insert);
            fail("the unique index let in " + insert);
        } catch (SQLiteConstraintException expected) {
        }
    }

    @Test
    public void unihanMergesEachCodePointsFieldsAndSkipsOthers() {
        // Index creation is a separate call after the build, and the assertUnique check below
        // depends on it.
        assertTrue(UnihanBuilder.build(mContext, "unihan.txt", mDb));
        UnihanBuilder.createIndices(mDb);

        // Each code point ends up as one row, and fields it has no value for stay NULL; 麼, for
        // example, has only a definition and a simplified variant.
        assertEquals(Arrays.asList(
                "19968|一|8388608|jat1|one; a, an; alone|1|null",
                "19979|下|8650763|null|under, underneath, below; down|1.2|null",
                "40636|麼|null|null|interrogative particle|null|20040"),
                rows("SELECT code_point, character, kDefaultSortKey, kCantonese, kDefinition, kRSUnicode, kSimplifiedVariant FROM unihan ORDER BY code_point"));
        // Code point 1 is not yet present, so the refusal can only come from the character column,
        // because 一 is already stored.
        assertUnique("INSERT INTO unihan (code_point, character) VALUES (1, '一')");
    }

    @Test
    public void romanisationSkipsCommentsAndBadLines() {
        assertTrue(RomanisationBuilder.build(mContext, "romanisation.csv", mDb));

        // The bad line is not inserted but uses up an id.
        assertEquals(Arrays.asList("1|一|jat1|yat1", "2|下|haa6|ha6", "4|茶|caa4|cha4"),
                rows("SELECT * FROM romanisation ORDER BY _id"));
        // 茶 already has row 4, so a second row with the same character is refused.
        assertUnique("INSERT INTO romanisation (character) VALUES ('茶')");
    }

    @Test
    public void frequencyKeepsEachRowsShareOfTheCumulativePercent() {
        assertTrue(FrequencyBuilder.build(mContext, "frequency.txt", mDb));

        // percent is rounded to two places so that floating-point values compare as fixed text: 的
        // gives 4.09.
        assertEquals(Arrays.asList("1|的|7922684|4.09", "2|一|3050722|1.57", "3|是|2615490|1.35"),
                rows("SELECT _id, character, frequency, round(percent, 2) FROM frequency ORDER BY _id"));
        assertUnique("INSERT INTO frequency (character) VALUES ('一')");
    }

    @Test
    public void cangjieSplitsCodesAndSkipsCharactersWithoutAny() {
        assertTrue(CangjieBuilder.build(mContext, "cangjie.txt", mDb));

        // simpchar comes back as an empty string, not NULL, for every character.
        assertEquals(Arrays.asList("1|日|", "2|明|", "3|、|"), rows("SELECT char_index, chchar, simpchar FROM cangjie_chars ORDER BY char_index"));
        // Ordered by rowid, which is insertion order: 明 gets three codes, and 、 gets version 0
        // with a single space as its code.
        assertEquals(Arrays.asList("1|3|a", "2|3|ab", "2|3|bm", "2|3|b", "3|0| "),
                rows("SELECT char_index, version, code FROM cangjie_codes ORDER BY rowid"));
        // char_index 9 is unused, so the refusal comes from chchar 日 being stored already.
        assertUnique("INSERT INTO cangjie_chars (char_index, chchar) VALUES (9, '日')");
    }

    @Test
    public void aMissingAssetOrABadLineRollsTheBuildBack() {
        // Each builder returns false rather than throwing when its asset cannot be opened.
        assertFalse(UnihanBuilder.build(mContext, "missing.txt", mDb));
        assertFalse(RomanisationBuilder.build(mContext, "missing.txt", mDb));
        assertFalse(FrequencyBuilder.build(mContext, "missing.txt", mDb));
        assertFalse(CangjieBuilder.build(mContext, "missing.txt", mDb));
        try {
            // build does not catch a failed number parse; the NumberFormatException reaches the
            // caller.
            FrequencyBuilder.build(mContext, "frequency_bad.txt", mDb); // a count that is not a number
            fail("the bad line was loaded");
        } catch (NumberFormatException expected) {
        }

        // Even after the thrown exception, no transaction is left open and no table remains, so
        // every failed build rolled back its table creation as well; android_metadata is created
        // by Android itself.
        assertFalse(mDb.inTransaction());
        assertEquals(new ArrayList<String>(), rows("SELECT name FROM sqlite_master WHERE name != 'android_metadata'"));
    }

    @Test
    public void aVersionTwoDictionaryIsUpgraded() {
        // The file goes where DictionaryHelper opens dictionary.db, and mkdirs makes sure its
        // directory exists first.
        File path = mContext.getDatabasePath("dictionary.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE definitions (_id INTEGER PRIMARY KEY, chinese TEXT, english TEXT, starred NUMERIC, date_created NUMERIC, date_modified NUMERIC)");
        old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, definitions_id NUMERIC UNIQUE, note TEXT)");
        // The old reference tables are created empty; none of them appear in the table list after
        // the upgrade.
        for (String table : new String[]{"chars", "codes", "frequency", "romanisation", "strokes", "unihan"}) {
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY)");
        }
        // Four starred rows of one, two and three characters, plus one with empty Chinese, to
        // check the type the upgrade gives each length.
        old.execSQL("INSERT INTO definitions (chinese, english, starred) VALUES ('茶', 'tea', 1), ('飲茶', 'yum cha', 1), ('飲杯茶', 'have a cup of tea', 1), ('', 'nothing', 1)");
        // Version 2 makes DictionaryHelper treat the file as old and upgrade it the first time it
        // opens it.
        old.setVersion(2);
        old.close();

        // Creating the helper does not open the file; the getCount query below does, and all four
        // starred rows survive the upgrade.
        DictionaryHelper helper = new DictionaryHelper(mContext);
        assertEquals(4, helper.getCursor(true).getCount());

        mDb = database();
        // The types 1, 2 and 3 follow the length of the Chinese, and the empty string is left
        // NULL.
        assertEquals(Arrays.asList("茶|1", "飲茶|2", "飲杯茶|3", "|null"), rows("SELECT chinese, type FROM definitions ORDER BY _id"));
        assertEquals(Arrays.asList("definitions", "notes", "quiz"),
                rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata' ORDER BY name"));
        // The first quiz row goes in without a problem; the identical insert below is refused, so
        // the three columns are unique together.
        mDb.execSQL("INSERT INTO quiz (definitions_id, question_type, answer_type) VALUES (1, 1, 8)");
        assertUnique("INSERT INTO quiz (definitions_id, question_type, answer_type) VALUES (1, 1, 8)");
        // The dictionary file no longer holds a romanisation table, yet 茶 still reads as caa4.
        assertEquals("caa4", helper.findDefinitionInfo("茶").romanisation);
    }
}

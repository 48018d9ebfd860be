/*
 * Holds string constants naming the SQLite tables and columns the app reads and writes, with one
 * nested class per table. Most classes give each column a bare name for use inside its own table
 * and a table-qualified full name for queries that join several tables. Many also give an alias
 * ending in ___id, which lets a joined result carry several _id columns under distinct names.
 * Names prefixed with Unihan. point into the database that DBHelper attaches under the schema name
 * Unihan, so they resolve only on a connection where that attach has run. _ID in every class comes
 * from BaseColumns and is the column _id.
 */
package com.talvatra.cantoneasy.mobile.db;

import android.provider.BaseColumns;

public class DBContract {
  /**
   * Columns of the definitions table: chinese, english, type, starred and the two date columns,
   * plus the _id key that the definitions_id columns of categories, images, notes and quiz refer
   * to by name.
   */
  public static abstract class Dictionary implements BaseColumns {
    public static final String TABLE_NAME      = "definitions";

    /**
     * COLUMN_FULL_ forms add the definitions. prefix so a column stays unambiguous when another
     * table in the same query has one of the same name. COLUMN_ALIAS_ID, definitions___id, has no
     * dot, so it can label definitions._id in a select list where a joined row also holds
     * categories._id or notes._id and a cursor reads columns by name.
     */
    public static final String COLUMN_NAME_CHINESE       = "chinese",
                               COLUMN_FULL_CHINESE       = "definitions.chinese",
                               COLUMN_NAME_ENGLISH       = "english",
                               COLUMN_FULL_ENGLISH       = "definitions.english",
                               COLUMN_NAME_TYPE          = "type",
                               COLUMN_FULL_TYPE          = "definitions.type",
                               COLUMN_NAME_STARRED       = "starred",
                               COLUMN_FULL_STARRED       = "definitions.starred",
                               COLUMN_NAME_DATE_CREATED  = "date_created",
                               COLUMN_FULL_DATE_CREATED  = "definitions.date_created",
                               COLUMN_NAME_DATE_MODIFIED = "date_modified",
                               COLUMN_FULL_DATE_MODIFIED = "definitions.date_modified",
                               COLUMN_FULL_ID            = "definitions._id",
                               COLUMN_ALIAS_ID           = "definitions___id";

    /**
     * Codes stored in the type column. DBHelper.onUpgrade fills the column by the length of
     * chinese: one character gives TYPE_CHARACTER (1), two give TYPE_WORD (2) and more give
     * TYPE_PHRASE (3). A row none of those updates match, such as one with an empty chinese, keeps
     * a null rather than TYPE_UNKNOWN (0).
     */
    public static final int    TYPE_UNKNOWN   = 0,
                               TYPE_CHARACTER = 1,
                               TYPE_WORD      = 2,
                               TYPE_PHRASE    = 3;
  }

  /**
   * Categories table: a uri column, which this class calls COLUMN_NAME_CATEGORY, together with a
   * definitions_id column naming the definitions row it belongs to.
   */
  public static abstract class Categories implements BaseColumns {
    public static final String TABLE_NAME      = "categories";

    public static final String COLUMN_NAME_CATEGORY      = "uri",
                               COLUMN_FULL_CATEGORY      = "categories.uri",
                               COLUMN_NAME_DICTIONARY_ID = "definitions_id",
                               COLUMN_FULL_DICTIONARY_ID = "categories.definitions_id",
                               COLUMN_FULL_ID            = "categories._id",
                               COLUMN_ALIAS_ID           = "categories___id";
  }

  /**
   * Images table, laid out like categories with a uri column and a definitions_id column. Both
   * classes have a column named uri, so in a query over both tables only the full names,
   * categories.uri and images.uri, tell them apart.
   */
  public static abstract class Images implements BaseColumns {
    public static final String TABLE_NAME      = "images";

    public static final String COLUMN_NAME_URI           = "uri",
                               COLUMN_FULL_URI           = "images.uri",
                               COLUMN_NAME_DICTIONARY_ID = "definitions_id",
                               COLUMN_FULL_DICTIONARY_ID = "images.definitions_id",
                               COLUMN_FULL_ID            = "images._id",
                               COLUMN_ALIAS_ID           = "images___id";
  }

  /**
   * Notes table: note text in the note column, attached to a definitions row through
   * definitions_id. Its full and alias names carry the notes prefix, like those of the other
   * per-definition tables.
   */
  public static abstract class Notes implements BaseColumns {
    public static final String TABLE_NAME      = "notes";

    public static final String COLUMN_NAME_NOTE          = "note",
                               COLUMN_FULL_NOTE          = "notes.note",
                               COLUMN_NAME_DICTIONARY_ID = "definitions_id",
                               COLUMN_FULL_DICTIONARY_ID = "notes.definitions_id",
                               COLUMN_FULL_ID            = "notes._id",
                               COLUMN_ALIAS_ID           = "notes___id";
  }

  /**
   * Romanisation table in the attached Unihan database, giving jyutping and yale spellings for
   * each character. The table name already carries the Unihan schema, so the full names have three
   * parts. COLUMN_NAME_CHINESE is the column character, not chinese as it is in definitions.
   */
  public static abstract class Romanisation implements BaseColumns {
    public static final String TABLE_NAME       = "Unihan.romanisation";

    public static final String COLUMN_NAME_JYUTPING      = "jyutping",
                               COLUMN_FULL_JYUTPING      = "Unihan.romanisation.jyutping",
                               COLUMN_NAME_YALE          = "yale",
                               COLUMN_FULL_YALE          = "Unihan.romanisation.yale",
                               COLUMN_NAME_CHINESE       = "character",
                               COLUMN_FULL_CHINESE       = "Unihan.romanisation.character",
                               COLUMN_FULL_ID            = "Unihan.romanisation._id",
                               COLUMN_ALIAS_ID           = "Unihan.romanisation___id";
  }

  /**
   * Main table of the attached Unihan database, with code_point and character columns and one
   * column for each Unihan property it keeps: kCantonese, kDefinition, kFrequency, kCangjie, the
   * variant fields and others. Each field has a bare form and a schema.table.column full form.
   * Unlike the dictionary tables, there is no alias constant for _id.
   */
  public static abstract class Unihan implements BaseColumns {
    public static final String TABLE_NAME                    = "Unihan.unihan",
                               COLUMN_NAME_CODE_POINT        = "code_point",
                               COLUMN_FULL_CODE_POINT        = "Unihan.unihan.code_point",
                               COLUMN_NAME_CHARACTER         = "character",
                               COLUMN_FULL_CHARACTER         = "Unihan.unihan.character",
                               COLUMN_NAME_CANTONESE         = "kCantonese",
                               COLUMN_FULL_CANTONESE         = "Unihan.unihan.kCantonese",
                               COLUMN_NAME_DEFINITION        = "kDefinition",
                               COLUMN_FULL_DEFINITION        = "Unihan.unihan.kDefinition",
                               COLUMN_NAME_DEFAULT_SORT_KEY  = "kDefaultSortKey",
                               COLUMN_FULL_DEFAULT_SORT_KEY  = "Unihan.unihan.kDefaultSortKey",
                               COLUMN_NAME_GRADE_LEVEL       = "kGradeLevel",
                               COLUMN_FULL_GRADE_LEVEL       = "Unihan.unihan.kGradeLevel",
                               COLUMN_NAME_FREQUENCY         = "kFrequency",
                               COLUMN_FULL_FREQUENCY         = "Unihan.unihan.kFrequency",
                               COLUMN_NAME_KANG_XI           = "kKangXi",
                               COLUMN_FULL_KANG_XI           = "Unihan.unihan.kKangXi",
                               COLUMN_NAME_RS_UNICODE        = "kRSUnicode",
                               COLUMN_FULL_RS_UNICODE        = "Unihan.unihan.kRSUnicode",
                               COLUMN_NAME_CANGJIE           = "kCangjie",
                               COLUMN_FULL_CANGJIE           = "Unihan.unihan.kCangjie",
                               COLUMN_NAME_TRADITIONAL_VARIANT
                                                             = "kTraditionalVariant",
                               COLUMN_FULL_TRADITIONAL_VARIANT
                                                             = "Unihan.unihan.kTraditionalVariant",
                               COLUMN_NAME_SIMPLIFIED_VARIANT
                                                             = "kSimplifiedVariant",
                               COLUMN_FULL_SIMPLIFIED_VARIANT
                                                             = "Unihan.unihan.kSimplifiedVariant",
                               COLUMN_FULL_ID                = "Unihan.unihan._id";
  }

  /**
   * Frequency table in the Unihan schema, with character, code_point and rank columns. The full
   * names are built by concatenating onto TABLE_NAME, so COLUMN_FULL_RANK reads
   * Unihan.frequency.rank and follows any change to TABLE_NAME.
   */
  public static class Frequency implements BaseColumns {
    public static final String TABLE_NAME        = "Unihan.frequency",
                               COLUMN_NAME_CHARACTER
                                                 = "character",
                               COLUMN_NAME_CODE_POINT
                                                 = "code_point",
                               COLUMN_NAME_RANK  = "rank",
                               COLUMN_FULL_CHARACTER
                                                 = TABLE_NAME + "." + COLUMN_NAME_CHARACTER,
                               COLUMN_FULL_CODE_POINT
                                                 = TABLE_NAME + "." + COLUMN_NAME_CODE_POINT,
                               COLUMN_FULL_RANK  = TABLE_NAME + "." + COLUMN_NAME_RANK;
  }

  /**
   * Strokes table: code_point and ordinal columns with type, is_radical, path, is_continuation and
   * direction. It has no schema prefix, so every derived name starts with strokes. For example,
   * COLUMN_ALIAS_ID is strokes___id and COLUMN_FULL_PATH is strokes.path.
   */
  public static class Strokes implements BaseColumns {
    public static final String TABLE_NAME        = "strokes",
                               COLUMN_NAME_CODE_POINT
                                                 = "code_point",
                               COLUMN_NAME_ORDINAL
                                                 = "ordinal",
                               COLUMN_NAME_TYPE  = "type",
                               COLUMN_NAME_IS_RADICAL
                                                 = "is_radical",
                               COLUMN_NAME_PATH  = "path",
                               COLUMN_NAME_IS_CONTINUATION
                                                 = "is_continuation",
                               COLUMN_NAME_DIRECTION
                                                 = "direction",
                               COLUMN_ALIAS_ID   = TABLE_NAME + "___id",
                               COLUMN_FULL_ID    = TABLE_NAME + "._id",
                               COLUMN_FULL_CODE_POINT
                                                 = TABLE_NAME + "." + COLUMN_NAME_CODE_POINT,
                               COLUMN_FULL_ORDINAL
                                                 = TABLE_NAME + "." + COLUMN_NAME_ORDINAL,
                               COLUMN_FULL_TYPE  = TABLE_NAME + "." + COLUMN_NAME_TYPE,
                               COLUMN_FULL_IS_RADICAL
                                                 = TABLE_NAME + "." + COLUMN_NAME_IS_RADICAL,
                               COLUMN_FULL_PATH  = TABLE_NAME + "." + COLUMN_NAME_PATH,
                               COLUMN_FULL_IS_CONTINUATION
                                                 = TABLE_NAME + "." + COLUMN_NAME_IS_CONTINUATION,
                               COLUMN_FULL_DIRECTION
                                                 = TABLE_NAME + "." + COLUMN_NAME_DIRECTION;
  };

  /**
   * Cangjie code table in the Unihan schema, with char_index, code, version and frequency columns.
   * CangjieChars has a column with the same name, char_index. Only _id gets full and alias forms
   * here, and both carry the three-part Unihan.cangjie_codes prefix.
   */
  public static class CangjieCodes implements BaseColumns {
    public static final String TABLE_NAME        = "Unihan.cangjie_codes",
                               COLUMN_NAME_INDEX
                                                 = "char_index",
                               COLUMN_NAME_CODE  = "code",
                               COLUMN_NAME_VERSION
                                                 = "version",
                               COLUMN_NAME_FREQUENCY
                                                 = "frequency",
                               COLUMN_ALIAS_ID   = TABLE_NAME + "___id",
                               COLUMN_FULL_ID    = TABLE_NAME + "._id";
  }

  /**
   * Cangjie character table in the Unihan schema, with char_index, chchar, symbol, punct,
   * simpchar, big5, hkscs, zh, zhuyin, hiragana, katakana and kanji columns.
   * COLUMN_NAME_TRADITIONAL and COLUMN_NAME_CHARACTER are both chchar, so their full forms are the
   * same string, Unihan.cangjie_chars.chchar, and the two can be used interchangeably.
   */
  public static class CangjieChars implements BaseColumns {
    public static final String TABLE_NAME        = "Unihan.cangjie_chars",
                               COLUMN_NAME_INDEX
                                                 = "char_index",
                               COLUMN_NAME_TRADITIONAL
                                                 = "chchar",
                               COLUMN_NAME_CHARACTER
                                                 = "chchar",
                               COLUMN_NAME_SYMBOL
                                                 = "symbol",
                               COLUMN_NAME_PUNTUATION
                                                 = "punct",
                               COLUMN_NAME_SIMPLIFIED
                                                 = "simpchar",
                               COLUMN_NAME_BIG5  = "big5",
                               COLUMN_NAME_HKSCS = "hkscs",
                               COLUMN_NAME_ZH    = "zh",
                               COLUMN_NAME_ZHUYIN
                                                 = "zhuyin",
                               COLUMN_NAME_HIRAGANA
                                                 = "hiragana",
                               COLUMN_NAME_KATAKANA
                                                 = "katakana",
                               COLUMN_NAME_KANJI = "kanji",
                               COLUMN_ALIAS_ID   = TABLE_NAME + "___id",
                               COLUMN_FULL_ID    = TABLE_NAME + "._id",
                               COLUMN_FULL_TRADITIONAL
                                                 = TABLE_NAME + "." + COLUMN_NAME_TRADITIONAL,
                               COLUMN_FULL_CHARACTER
                                                 = TABLE_NAME + "." + COLUMN_NAME_CHARACTER;
  }

  /**
   * Quiz table: per definition and per question and answer type, it holds test dates, due date,
   * interval, easiness factor and test counts. DBHelper.createQuizTable builds it from these
   * names. It declares every column except _id as NUMERIC and adds a unique index on
   * definitions_id, question_type and answer_type, which limits the table to one row for each such
   * triple.
   */
  public static abstract class Quiz implements BaseColumns {
    public static final String TABLE_NAME        = "quiz";

    public static final String COLUMN_NAME_DICTIONARY_ID
                                                 = "definitions_id",
                               COLUMN_FULL_DICTIONARY_ID
                                                 = "quiz.definitions_id",
                               COLUMN_NAME_QUESTION_TYPE
                                                 = "question_type",
                               COLUMN_FULL_QUESTION_TYPE
                                                 = "quiz.question_type",
                               COLUMN_NAME_ANSWER_TYPE
                                                 = "answer_type",
                               COLUMN_FULL_ANSWER_TYPE
                                                 = "quiz.answer_type",
                               COLUMN_NAME_FIRST_TEST_DATE
                                                 = "first_test_date",
                               COLUMN_FULL_FIRST_TEST_DATE
                                                 = "quiz.first_test_date",
                               COLUMN_NAME_PREV_TEST_DATE
                                                 = "prev_test_date",
                               COLUMN_FULL_PREV_TEST_DATE
                                                 = "quiz.prev_test_date",
                               COLUMN_NAME_DUE_DATE
                                                 = "due_date",
                               COLUMN_FULL_DUE_DATE
                                                 = "quiz.due_date",
                               COLUMN_NAME_INTERVAL
                                                 = "interval",
                               COLUMN_FULL_INTERVAL
                                                 = "quiz.interval",
                               COLUMN_NAME_EASINESS_FACTOR
                                                 = "easiness_factor",
                               COLUMN_FULL_EASINESS_FACTOR
                                                 = "quiz.easiness_factor",
                               COLUMN_NAME_TEST_COUNT
                                                 = "test_count",
                               COLUMN_FULL_TEST_COUNT
                                                 = "quiz.test_count",
                               COLUMN_NAME_CORRECT_COUNT
                                                 = "correct_count",
                               COLUMN_FULL_CORRECT_COUNT
                                                 = "quiz.correct_count",
                               COLUMN_NAME_CONSECUTIVE_COUNT
                                                 = "consecutive_count",
                               COLUMN_FULL_CONSECUTIVE_COUNT
                                                 = "quiz.consecutive_count",
                               COLUMN_FULL_ID    = "quiz._id",
                               COLUMN_ALIAS_ID   = "quiz___id";
  }


}

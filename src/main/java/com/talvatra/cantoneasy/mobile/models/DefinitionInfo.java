/*
 * Plain data for one dictionary entry: Chinese text, romanisation, English, a saved flag, a type
 * code, a note and a frequency rank. Chained setters return this so an entry can be filled in one
 * expression.
 */
package com.talvatra.cantoneasy.mobile.models;

public class DefinitionInfo {
    /**
     * Codes stored in type. Entries that are never set stay TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CHARACTER = 1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_PHRASE = 3;

    public long id;
    public String chinese;
    public String romanisation;
    public String english;
    public boolean saved = false;
    public int type = TYPE_UNKNOWN;
    public String note;
    public int rank;

    public DefinitionInfo(){
        // Empty default constructor
    }

    /**
     * Takes an int, which is widened into the long id. With no setId, this constructor or the
     * public field is the only way to set the id.
     */
    public DefinitionInfo(int id){
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public DefinitionInfo setChinese(String chinese) {
        this.chinese = chinese;
        return this;
    }

    public DefinitionInfo setEnglish(String english) {
        this.english = english;
        return this;
    }

    public DefinitionInfo setRomanisation(String romanisation) {
        this.romanisation = romanisation;
        return this;
    }

    public DefinitionInfo setSaved(boolean saved) {
        this.saved = saved;
        return this;
    }

    public DefinitionInfo setType(int type) {
        this.type = type;
        return this;
    }

    public DefinitionInfo setNote(String note) {
        this.note = note;
        return this;
    }

    public DefinitionInfo setRank(int rank) {
        this.rank = rank;
        return this;
    }
}

package com.talvatra.cantoneasy.mobile;

import android.content.Context;
import android.database.Cursor;

import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryUnihanHelper;
import com.talvatra.cantoneasy.mobile.helpers.RomanisationHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talvatra.cantoneasy.mobile.TestScreens.database;
import static org.junit.Assert.assertEquals;

/**
 * The rules under search, rhymes, sorting, word types and romanisation.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryRulesTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads only the chinese column, from the cursor's current position to its end.
     */
    private static List<String> chinese(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndexOrThrow("chinese")));
        }
        return rows;
    }

    @Test
    public void rhymesRankTheSameSyllableThenAnotherToneThenTheSameFinal() {
        // Unihan names the schema of the reference tables.
        database().execSQL("INSERT INTO Unihan.unihan (code_point, character, kDefinition) VALUES (26597, '查', 'investigate'), (21449, '叉', 'crotch; fork')");
        // 查 has the same syllable as caa4, and 叉 the same syllable with another tone.
        database().execSQL("INSERT INTO Unihan.romanisation (character, jyutping, yale) VALUES ('查', 'caa4', 'cha4'), ('叉', 'caa1', 'cha1')");
        // 家 as an unstarred dictionary character, to check it is not listed twice.
        database().execSQL("INSERT INTO definitions (chinese, english, starred, type) VALUES ('家', 'home', 0, 1)");

        List<String> rhymes = chinese(new DictionaryUnihanHelper(mContext).getRhymeCursor("caa4"));

        // Starred dictionary entries lead; then by score and by frequency rank.
        assertEquals(Arrays.asList("茶", "查", "叉", "下", "也", "他"), rhymes.subList(0, 6));
        // 家 once, from the dictionary; words that end in -aa are not characters.
        assertEquals(1, Collections.frequency(rhymes, "家"));
        assertEquals(0, Collections.frequency(rhymes, "飲茶"));
    }

    @Test
    public void frequencyOrderPutsWordsWithoutARankLast() {
        DictionaryHelper helper = new DictionaryHelper(mContext);

        helper.setOrdering(DictionaryHelper.ORDER_BY_FREQUENCY, true);
        List<String> starred = chinese(helper.getCursor(true));
        assertEquals(Arrays.asList("人", "你", "好"), starred.subList(0, 3));
        // The seven starred characters have a rank; the starred words after them have none.
        for (int i = 0; i < starred.size(); i++) {
            // The message names the word. Exactly the first seven entries are single characters.
            assertEquals(starred.get(i), i < 7, starred.get(i).length() == 1);
        }

        helper.setOrdering(DictionaryHelper.ORDER_BY_ROMANISATION, true);
        assertEquals("茶", chinese(helper.getCursor(true)).get(0)); // caa4
    }

    @Test
    public void typeFollowsTheLengthOfTheChinese() {
        DictionaryHelper helper = new DictionaryHelper(mContext);
        // Index 0 is unused, so types[length] lines up with the length; words[0] is never stored.
        int[] types = new int[4];
        String[] words = {"", "杯", "茶杯", "一杯茶"};
        for (int length = 1; length <= 3; length++) {
            DefinitionInfo word = new DefinitionInfo().setChinese(words[length]).setEnglish("cup");
            helper.putDefinitionInfo(word);
            // Read back by id, so the type is the one that was stored.
            types[length] = helper.getDefinitionInfo(word.getId()).type;
        }
        assertEquals(DefinitionInfo.TYPE_CHARACTER, types[1]);
        assertEquals(DefinitionInfo.TYPE_WORD, types[2]);
        assertEquals(DefinitionInfo.TYPE_PHRASE, types[3]);

        // A row stored without a type gets one from its length when read.
        database().execSQL("UPDATE definitions SET type = NULL WHERE chinese = '大學生'");
        assertEquals(DefinitionInfo.TYPE_PHRASE, helper.findDefinitionInfo("大學生").type);
    }

    @Test
    public void romanisationIsBuiltFromTheCharactersKeptAndGivenInYale() {
        RomanisationHelper helper = new RomanisationHelper(mContext);

        // Characters are joined with a space.
        assertEquals("caa4 bui1", helper.getRomanisation("茶杯"));
        // An unknown character stays as it is.
        assertEquals("caa4?", helper.buildRomanisation("茶?"));
        // A stored reading wins over the characters' own (生 alone is saang1 too, 學生 is stored).
        assertEquals("hok6 saang1", helper.getRomanisation("學生"));

        helper.setRomanisationType(RomanisationHelper.ROMANISATION_TYPE_YALE);
        assertEquals("cha4 bui1", helper.getRomanisation("茶杯")); // kept from the first build
        assertEquals("yam2 seui2", helper.buildRomanisation("飲水"));
        // The setting persists, so a new helper reads the Yale column too.
        assertEquals("yale", new RomanisationHelper(mContext).getRomanisationTypeColumn());
    }
}

/*
 * Drives the word editor opened from the list's add button under Robolectric and checks what ends
 * up in the dictionary store. Each test opens a blank editor through openBlankEditor, fills both
 * fields with type, then ends the editor either through a menu item or by pausing and stopping it.
 * Results are read back through a new DictionaryHelper built on the list activity, or through the
 * editor's shadow for any activity it started.
 */
package com.talvatra.cantoneasy.mobile;

import android.content.Intent;
import android.widget.EditText;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a word from the list's add button.
 */
@RunWith(RobolectricTestRunner.class)
public class WordEditTest {

    /**
     * Set on every openBlankEditor call, so it always holds the most recent list; it serves as the
     * context for reading the store after the editor has stopped.
     */
    private WordListActivity mList;

    private ActivityController<WordEditActivity> openBlankEditor() {
        mList = start(WordListActivity.class);
        mList.findViewById(R.id.add_button).performClick();
        // Robolectric records started activities instead of launching them, so the add button's
        // intent is taken from the list's shadow and replayed into a new WordEditActivity.
        Intent intent = shadowOf(mList).getNextStartedActivity();
        ActivityController<WordEditActivity> edit = Robolectric.buildActivity(WordEditActivity.class, intent).setup();
        // Lets posted work finish before the test reads or writes any field.
        idle();
        return edit;
    }

    private static void type(ActivityController<WordEditActivity> edit, String chinese, String english) {
        ((EditText) edit.get().findViewById(R.id.edit_chinese)).setText(chinese);
        ((EditText) edit.get().findViewById(R.id.edit_definition)).setText(english);
    }

    @Test
    public void saveStoresTheNewStarredWordAndOpensIt() {
        ActivityController<WordEditActivity> edit = openBlankEditor();
        assertEquals("", text(edit.get(), R.id.edit_chinese));

        type(edit, "茶杯", "teacup");
        // The romanisation is already shown after typing, before anything is saved.
        assertEquals("caa4 bui1", text(edit.get(), R.id.romanised_text));
        shadowOf(edit.get()).clickMenuItem(R.id.action_save);
        assertTrue(edit.get().isFinishing());
        // Pausing and stopping runs the rest of the lifecycle after finishing, before the store is
        // read.
        edit.pause().stop();

        DefinitionInfo saved = new DictionaryHelper(mList).findDefinitionInfo("茶杯");
        assertEquals("teacup", saved.english);
        assertTrue(saved.saved);
        assertEquals(DefinitionInfo.TYPE_WORD, saved.type);
        WordDetailActivity detail = follow(edit.get(), WordDetailActivity.class);
        assertEquals("茶杯", text(detail, R.id.word_title));
    }

    @Test
    public void switchingToAnotherAppSavesTheNewWordButOpensNothing() {
        ActivityController<WordEditActivity> edit = openBlankEditor();
        type(edit, "茶杯", "teacup");

        // Without pressing save, pause then stop stands in for leaving the app: the word must be
        // stored, yet no detail screen may be started.
        edit.pause().stop();

        assertEquals("teacup", new DictionaryHelper(mList).findDefinitionInfo("茶杯").english);
        assertNull(shadowOf(edit.get()).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldOrDiscardSavesNothing() {
        // The row count taken before all three editors must match the count taken after them, so
        // none of them may add a row.
        int words = count("definitions");

        ActivityController<WordEditActivity> edit = openBlankEditor();
        type(edit, "茶杯", "");
        edit.pause().stop();
        // A missing definition both stores nothing and opens nothing.
        assertNull(shadowOf(edit.get()).getNextStartedActivity());

        edit = openBlankEditor();
        type(edit, "", "teacup");
        edit.pause().stop();

        edit = openBlankEditor();
        type(edit, "茶杯", "teacup");
        // Discard filled both fields, so only the menu choice keeps this word out of the store.
        shadowOf(edit.get()).clickMenuItem(R.id.action_discard);
        edit.pause().stop();

        assertEquals(words, count("definitions"));
    }
}

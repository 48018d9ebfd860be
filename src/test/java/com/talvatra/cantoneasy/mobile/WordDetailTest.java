package com.talvatra.cantoneasy.mobile;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 12 from a word's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class WordDetailTest {

    private static ActivityController<WordDetailActivity> openWord(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class).putExtra("extra_word_id", id);
        ActivityController<WordDetailActivity> controller = Robolectric.buildActivity(WordDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void editShowsTheChangedWordAndItsNewNoteOnReturn() {
        ActivityController<WordDetailActivity> detail = openWord(19); // 你好, no note
        assertEquals(View.GONE, detail.get().findViewById(R.id.notes_section).getVisibility());

        shadowOf(detail.get()).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(detail.get()).getNextStartedActivity();
        detail.pause();
        ActivityController<WordEditActivity> edit = Robolectric.buildActivity(WordEditActivity.class, editIntent).setup();
        ((EditText) edit.get().findViewById(R.id.edit_definition)).setText("hello; how do you do");
        ((EditText) edit.get().findViewById(R.id.edit_notes)).setText("Said at any time of day.");
        edit.pause().stop().destroy();
        detail.resume();
        idle();

        assertEquals("hello; how do you do", text(detail.get(), R.id.english_text));
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.notes_section).getVisibility());
        assertEquals("Said at any time of day.", text(detail.get(), R.id.notes_text));
    }
}

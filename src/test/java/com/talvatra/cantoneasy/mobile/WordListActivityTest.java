package com.talvatra.cantoneasy.mobile;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordListActivityTest {

    @Test
    public void newInstallListsTheSampleStarredWordsWithRomanisation() {
        WordListActivity activity = Robolectric.buildActivity(WordListActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);
        assertEquals(14, list.getAdapter().getItemCount());

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.chinese_text)).getText().toString());
        }
        // Newest first: the two starred phrases, then 飲茶 (the sample's dates).
        assertEquals("好耐冇見", shown.get(0));
        assertEquals("飲茶", shown.get(2));
        assertFalse(shown.contains("佢"));

        TextView romanised = (TextView) list.getChildAt(2).findViewById(R.id.romanised_text);
        assertEquals("jam2 caa4", romanised.getText().toString());
        Spanned spanned = (Spanned) romanised.getText();
        assertEquals(2, spanned.getSpans(0, spanned.length(), SuperscriptSpan.class).length);
    }

    @Test
    public void theStarOnACardSavesItAndTheRestOfTheCardOpensTheWord() {
        WordListActivity activity = start(WordListActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);

        tap(list, list.getChildAt(0).findViewById(R.id.star_btn)); // 好耐冇見, id 37
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new DictionaryHelper(activity).getDefinitionInfo(37).saved);

        tap(list, list.getChildAt(1).findViewById(R.id.chinese_text)); // 你食咗飯未呀, id 34
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(34, detail.getLongExtra("extra_word_id", 0));
    }
}

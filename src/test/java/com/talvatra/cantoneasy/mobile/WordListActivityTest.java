/*
 * Checks the word list screen under Robolectric: the starred sample words shown on a new install,
 * live and intent-driven search, the fallback card that offers to add an unknown query, the sort
 * dialog, star and open taps on cards, the two-pane layout on large screens, and the rhyme list
 * reached from a word's detail. Searches reach the activity as ACTION_SEARCH intents built by
 * searchIntent, either at start or through newIntent on a running controller. Sort order and
 * starred state are checked by reading them back through DictionaryHelper, not only from the
 * screen.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.fragments.WordDetailFragment;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The word list: the starred words, search, sort, opening a word, rhymes.
 */
@RunWith(RobolectricTestRunner.class)
public class WordListActivityTest {

    /**
     * Builds the same shape the search framework delivers: action ACTION_SEARCH with the query in
     * SearchManager.QUERY.
     */
    private static Intent searchIntent(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static WordListActivity search(String query) {
        return start(WordListActivity.class, searchIntent(query));
    }

    @Test
    public void newInstallListsTheSampleStarredWordsWithRomanisation() {
        WordListActivity activity = start(WordListActivity.class);

        List<String> shown = listed(activity);
        // Fourteen starred sample words appear on a fresh install.
        assertEquals(14, shown.size());
        // Newest first: the two starred phrases, then 飲茶 (the sample's dates).
        assertEquals(Arrays.asList("好耐冇見", "你食咗飯未呀", "飲茶"), shown.subList(0, 3));
        // Only starred words are listed, so 佢 must be absent.
        assertFalse(shown.contains("佢"));

        // Child 2 is the third card, 飲茶 in the order checked above.
        TextView romanised = (TextView) ((RecyclerView) activity.findViewById(R.id.card_list))
                .getChildAt(2).findViewById(R.id.romanised_text);
        assertEquals("jam2 caa4", romanised.getText().toString());
        Spanned spanned = (Spanned) romanised.getText();
        // Two superscript spans, matching the two syllables in "jam2 caa4".
        assertEquals(2, spanned.getSpans(0, spanned.length(), SuperscriptSpan.class).length);
    }

    @Test
    public void typingInTheSearchViewFindsEnglishChineseAndRomanisation() {
        WordListActivity activity = start(WordListActivity.class);
        View decor = activity.getWindow().getDecorView();
        // Clicking the action item expands the search action so the SearchView can be found in the
        // decor.
        find(decor, ActionMenuItemView.class).performClick();
        SearchView searchView = find(decor, SearchView.class);

        // Passing false sets the text without submitting, so this exercises filtering as the user
        // types; idle lets the filter finish.
        searchView.setQuery("tea", false);
        idle();
        assertEquals(Arrays.asList("茶", "飲杯茶"), listed(activity));

        // A romanisation query matches every word holding that syllable, whatever its position in
        // the word.
        searchView.setQuery("hok6", false);
        idle();
        assertTrue(listed(activity).containsAll(Arrays.asList("學", "學生", "大學", "大學生", "我唔係學生")));
    }

    @Test
    public void oneCharacterAlsoFindsUnihanCharactersNotInTheDictionary() {
        // Built with a controller rather than start so that a second search can be delivered to
        // the same activity through newIntent.
        ActivityController<WordListActivity> controller = Robolectric.buildActivity(WordListActivity.class, searchIntent("生")).setup();
        idle();
        List<String> shown = listed(controller.get());

        // The dictionary's words with 生, and 生 itself from Unihan.
        assertEquals(4, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("學生", "大學生", "我唔係學生", "生")));

        // A character the dictionary has comes only once, from the dictionary. (The search
        // reaches the open list as a new intent.)
        controller.newIntent(searchIntent("茶"));
        idle();
        shown = listed(controller.get());
        // Three results, not four: 茶 is not listed a second time from Unihan.
        assertEquals(3, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("茶", "飲茶", "飲杯茶")));
    }

    @Test
    public void noMatchOffersToAddTheQuery() {
        WordListActivity activity = search("xyz");

        View addCard = activity.findViewById(R.id.unknown_subtext);
        // The add card is two levels above the subtext view; it is shown only because "xyz"
        // matched nothing.
        assertEquals(View.VISIBLE, ((View) addCard.getParent().getParent()).getVisibility());
        assertEquals("Click to add xyz to your words", text(activity, R.id.unknown_subtext));

        ((View) addCard.getParent().getParent()).performClick();
        WordEditActivity edit = follow(activity, WordEditActivity.class);
        assertEquals("xyz", text(edit, R.id.edit_chinese));
    }

    @Test
    public void sortByCharacterThenTheSameAgainFlipsItAndIsKept() {
        WordListActivity activity = start(WordListActivity.class);

        // The first choice selects character order ascending; choosing the same option again
        // reverses it.
        chooseSort(activity, 0);
        chooseSort(activity, 0);

        List<String> shown = listed(activity);
        assertEquals("飲茶", shown.get(0));
        assertEquals("人", shown.get(shown.size() - 1));
        DictionaryHelper saved = new DictionaryHelper(activity);
        assertEquals(DictionaryHelper.ORDER_BY_CHARACTER, saved.getOrdering());
        // Both the order and its direction are stored, so they are kept beyond this screen.
        assertFalse(saved.isOrderingAsc());

        // Another order starts ascending: by romanisation, caa4 first.
        chooseSort(activity, 1);
        assertEquals("茶", listed(activity).get(0));
    }

    /**
     * Opens the sort menu, takes the newest dialog, asserts it offers four options, and clicks one
     * by position; position 0 is character order and 1 is romanisation, as the tests use them.
     */
    private static void chooseSort(WordListActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.action_sort_mode);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, option, option);
        idle();
    }

    @Test
    public void theStarOnACardSavesItAndTheRestOfTheCardOpensTheWord() {
        WordListActivity activity = start(WordListActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);

        tap(list, list.getChildAt(0).findViewById(R.id.star_btn)); // 好耐冇見, id 37
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first card starts starred, so tapping its star unstars it in the store without
        // opening anything.
        assertFalse(new DictionaryHelper(activity).getDefinitionInfo(37).saved);

        tap(list, list.getChildAt(1).findViewById(R.id.chinese_text)); // 你食咗飯未呀, id 34
        WordDetailActivity detail = follow(activity, WordDetailActivity.class);
        assertEquals("你食咗飯未呀", text(detail, R.id.word_title));
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheWordOpensBesideTheList() {
        WordListActivity activity = start(WordListActivity.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);

        tap(list, list.getChildAt(2).findViewById(R.id.chinese_text)); // 飲茶

        // No activity is started; the word is shown in WordDetailFragment inside the list's own
        // container instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        WordDetailFragment detail = (WordDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.word_detail_container);
        assertEquals("飲茶", text(detail.getView(), R.id.word_title));
    }

    @Test
    public void rhymesOfACharacterListBestMatchFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class).putExtra("extra_word_id", 11L); // 茶
        WordDetailActivity detail = start(WordDetailActivity.class, intent);
        // Tapping the rhyme group opens a word list of the rhymes for this character.
        detail.findViewById(R.id.rhyme_group).performClick();
        WordListActivity rhymes = follow(detail, WordListActivity.class);

        // 茶 caa4 itself, then the Unihan characters in -aa by frequency: 下 haa6, 也 jaa5, 他 taa1.
        List<String> shown = listed(rhymes);
        assertEquals(Arrays.asList("茶", "下", "也", "他"), shown.subList(0, 4));
    }
}

/*
 * Exercises the word detail screen with Robolectric. Each test opens a word by the id passed as
 * extra_word_id and acts on it through buttons, menu items or taps. It then checks the views, the
 * dictionary through DictionaryHelper, the clipboard, toasts, and the activity the detail asked to
 * start. Screens the detail opens are started with follow(), or by hand in editAndReturn, which
 * takes the detail through pause and resume around the editor's life. Sound tests swap in a media
 * info provider that records each source the player prepares.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.view.View;
import android.widget.EditText;

import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.LookupActivity;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A word's detail: opening, starring, adding, editing, deleting, copying, hearing and looking up
 * a word.
 */
@RunWith(RobolectricTestRunner.class)
public class WordDetailTest {

    /**
     * Returns the controller rather than the activity, so tests can pause and resume the detail
     * later.
     */
    private static ActivityController<WordDetailActivity> openWord(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordDetailActivity.class).putExtra("extra_word_id", id);
        ActivityController<WordDetailActivity> controller = Robolectric.buildActivity(WordDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void editShowsTheChangedWordAndItsNewNoteOnReturn() {
        ActivityController<WordDetailActivity> detail = openWord(19); // 你好, no note
        // With no note, the notes section is gone; the edit below changes that.
        assertEquals(View.GONE, detail.get().findViewById(R.id.notes_section).getVisibility());

        editAndReturn(detail, edit -> {
            ((EditText) edit.findViewById(R.id.edit_definition)).setText("hello; how do you do");
            ((EditText) edit.findViewById(R.id.edit_notes)).setText("Said at any time of day.");
        });

        assertEquals("hello; how do you do", text(detail.get(), R.id.english_text));
        // The detail is read only after editAndReturn has resumed it, which is when it shows the
        // edit.
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.notes_section).getVisibility());
        assertEquals("Said at any time of day.", text(detail.get(), R.id.notes_text));
    }

    @Test
    public void anEditThatTurnsAWordIntoACharacterShowsFindRhymesOnReturn() {
        ActivityController<WordDetailActivity> detail = openWord(23); // 香港
        // A two-character word has no rhyme group; the group should appear once the edit makes it
        // a single character.
        assertEquals(View.GONE, detail.get().findViewById(R.id.rhyme_group).getVisibility());

        editAndReturn(detail, edit -> {
            ((EditText) edit.findViewById(R.id.edit_chinese)).setText("港");
            ((EditText) edit.findViewById(R.id.edit_definition)).setText("harbour");
        });

        assertEquals("港", text(detail.get(), R.id.word_title));
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.rhyme_group).getVisibility());
    }

    /** Edit from the detail's menu, the editor filled as given and left, then back on the detail. */
    private static void editAndReturn(ActivityController<WordDetailActivity> detail, Consumer<WordEditActivity> fill) {
        // The edit item starts the editor through an intent, which is taken here and used to build
        // the editor by hand.
        shadowOf(detail.get()).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(detail.get()).getNextStartedActivity();
        // Pausing the detail before the editor starts, and resuming it only after the editor is
        // destroyed, follows the order Android uses when one activity covers another and is then
        // left.
        detail.pause();
        ActivityController<WordEditActivity> edit = Robolectric.buildActivity(WordEditActivity.class, editIntent).setup();
        fill.accept(edit.get());
        // Leaving the editor goes through pause, stop and destroy with no button pressed, so
        // anything the editor keeps must happen within those steps.
        edit.pause().stop().destroy();
        detail.resume();
        idle();
    }

    private static WordDetailActivity open(long id) {
        return openWord(id).get();
    }

    @Test
    public void aWordShowsItsCharactersWithTheirDefinitionsOrUnihanGlosses() {
        WordDetailActivity detail = open(20); // 早晨, not starred in the characters

        assertEquals("早晨", text(detail, R.id.word_title));
        assertEquals("good morning", text(detail, R.id.english_text));
        assertEquals("zou2 san4", text(detail, R.id.romanised_text));
        assertEquals("Said until about noon.", text(detail, R.id.notes_text));
        ViewGroup characters = (ViewGroup) detail.findViewById(R.id.character_list);
        assertEquals(2, characters.getChildCount());
        // The first character, 早, has no definition of its own, so its gloss comes from Unihan and
        // is drawn in the muted colour.
        TextView gloss = (TextView) characters.getChildAt(0).findViewById(R.id.definition_text);
        assertEquals("early; soon; morning", gloss.getText().toString());
        assertEquals(detail.getResources().getColor(R.color.text_muted), gloss.getCurrentTextColor());
        // Neither the stroke view nor the rhyme group shows for a two-character word.
        assertEquals(View.GONE, detail.findViewById(R.id.stroke_webview).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rhyme_group).getVisibility());

        // Tapping the undefined character opens the editor, filled with the character and its
        // gloss, so a definition can be made.
        characters.getChildAt(0).performClick();
        WordEditActivity edit = follow(detail, WordEditActivity.class);
        assertEquals("早", text(edit, R.id.edit_chinese));
        assertEquals("early; soon; morning", text(edit, R.id.edit_definition));
    }

    @Test
    public void aDefinedCharacterOfAWordOpensItsOwnDetail() {
        WordDetailActivity detail = open(19); // 你好
        ViewGroup characters = (ViewGroup) detail.findViewById(R.id.character_list);
        assertEquals("you", text(characters.getChildAt(0), R.id.definition_text));

        // A character with its own definition opens its own detail instead of the editor.
        characters.getChildAt(0).performClick();

        assertEquals("你", text(follow(detail, WordDetailActivity.class), R.id.word_title));
    }

    @Test
    public void aCharacterShowsItsWordsPhrasesUnihanCangjieAndFrequency() {
        WordDetailActivity detail = open(10); // 學

        // A single character has no characters section; its related words and phrases are listed
        // instead.
        assertEquals(View.GONE, detail.findViewById(R.id.characters_section).getVisibility());
        assertEquals(Arrays.asList("大學", "學生"), rows(detail, R.id.related_word_list));
        assertEquals(Arrays.asList("大學生", "我唔係學生"), rows(detail, R.id.related_phrases_list));
        assertEquals("learning, knowledge; school", text(detail, R.id.unihan_definition));
        assertEquals("HBND", text(detail, R.id.cangjie_text));
        assertEquals("30", text(detail, R.id.frequency_text));

        ((ViewGroup) detail.findViewById(R.id.related_word_list)).getChildAt(0).performClick();
        assertEquals("大學", text(follow(detail, WordDetailActivity.class), R.id.word_title));
    }

    private static List<String> rows(WordDetailActivity detail, int listId) {
        // Reads word_text from each child of the given list, in order.
        ViewGroup list = (ViewGroup) detail.findViewById(listId);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            words.add(text(list.getChildAt(i), R.id.word_text));
        }
        return words;
    }

    @Test
    public void aUnihanOnlyCharacterFromASearchOpensByCodePoint() {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), WordListActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "生");
        WordListActivity list = start(WordListActivity.class, search);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.card_list);
        // The row is found by its Chinese in the adapter's cursor, then scrolled to so its view
        // holder exists; findViewHolderForAdapterPosition gives null for rows not laid out.
        int unihanRow = listed(list).indexOf("生");
        rows.scrollToPosition(unihanRow);
        idle();

        // A tap made of touch events on the list, as a finger would give it.
        tap(rows, rows.findViewHolderForAdapterPosition(unihanRow).itemView);
        WordDetailActivity detail = follow(list, WordDetailActivity.class);

        assertEquals("生", text(detail, R.id.word_title));
        // The English, romanisation and Cangjie come from Unihan data, since this character opens
        // by code point rather than by a word id.
        assertEquals("life, living, lifetime; birth", text(detail, R.id.english_text));
        assertEquals("saang1", text(detail, R.id.romanised_text));
        assertEquals("HQM", text(detail, R.id.cangjie_text));
    }

    @Test
    public void theStarButtonAndTheStarItemSaveTheStar() {
        WordDetailActivity detail = open(3); // 佢, not starred

        // The button and the menu item each toggle the saved flag, which is read back through a
        // fresh DictionaryHelper: set, then cleared.
        detail.findViewById(R.id.star_btn).performClick();
        assertTrue(new DictionaryHelper(detail).getDefinitionInfo(3).saved);

        shadowOf(detail).clickMenuItem(R.id.action_star);
        assertFalse(new DictionaryHelper(detail).getDefinitionInfo(3).saved);
    }

    @Test
    public void deleteRemovesTheWordAndCloses() {
        WordDetailActivity detail = open(3);

        shadowOf(detail).clickMenuItem(R.id.action_delete);

        // Looking the Chinese up again gives null once the word is deleted.
        assertNull(new DictionaryHelper(detail).findDefinitionInfo("佢"));
        assertEquals("Word deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void copyPutsTheChineseOnTheClipboard() {
        WordDetailActivity detail = open(25); // 飲茶

        shadowOf(detail).clickMenuItem(R.id.action_copy);

        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item holds the word's Chinese.
        assertEquals("飲茶", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** The sounds that the word's play button prepares; once all are ready, the chain asks for audio focus. */
    private static List<DataSource> playedSounds(long id) {
        final List<DataSource> sources = new ArrayList<>();
        // Records every source the player is given; each one reports a 300 ms duration and a 10 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 10);
        });
        WordDetailActivity detail = open(id);

        detail.findViewById(R.id.play_btn).performClick();
        // 100 ms of looper time lets the delayed preparations finish, so the chain can request
        // focus.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        AudioManager audioManager = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
        // A focus request shows that the chain started once every sound was ready.
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        return sources;
    }

    @Test
    public void playPreparesEachSyllableAndStartsTheChain() {
        List<DataSource> sources = playedSounds(25); // 飲茶, jam2 caa4

        Context context = RuntimeEnvironment.getApplication();
        // Raw resources are addressed as android.resource URIs built from the package and the
        // resource id, one per syllable, in order.
        String prefix = "android.resource://com.talvatra.cantoneasy/";
        assertEquals(Arrays.asList(
                DataSource.toDataSource(context, Uri.parse(prefix + R.raw.jam2)),
                DataSource.toDataSource(context, Uri.parse(prefix + R.raw.caa4))), sources);
    }

    @Test
    public void aLongPhraseWithASyllableWithoutASoundPlaysTheFirstTenThatHaveOne() {
        // jat1 has no sound; the eleven syllables after it all have one.
        DefinitionInfo phrase = new DefinitionInfo().setChinese("一今日天氣好好你食咗飯未").setEnglish("one long phrase");
        // Storing the phrase gives it the id that playedSounds opens.
        new DictionaryHelper(RuntimeEnvironment.getApplication()).putDefinitionInfo(phrase);

        // Eleven syllables have sounds but only ten are prepared: the first syllable, without a
        // sound, is skipped and the rest are cut at ten.
        assertEquals(10, playedSounds(phrase.getId()).size());
    }

    @Test
    public void lookupLoadsTheCharacterPage() {
        WordDetailActivity detail = open(11); // 茶

        // The lookup item opens its own activity, whose WebView is expected to load the
        // character's page.
        shadowOf(detail).clickMenuItem(R.id.action_lookup);
        LookupActivity lookup = follow(detail, LookupActivity.class);

        WebView page = (WebView) lookup.findViewById(R.id.lookup_webview);
        assertEquals("http://www.cantonese.sheik.co.uk/dictionary/characters/茶/", shadowOf(page).getLastLoadedUrl());
    }
}

/*
 * Drives each drawer job under Robolectric. Each test starts from the word list using TestScreens
 * helpers, triggers a drawer item, the daily alarm or a preference, and then checks the screen,
 * the database, a notification or a toast. The backup tests run AsyncTasks on the calling thread
 * so their results arrive before the assertions. The restore test installs a SecurityManager that
 * turns System.exit into an exception, and allowExit removes it after every test.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.talvatra.cantoneasy.mobile.activities.QuizActivity;
import com.talvatra.cantoneasy.mobile.activities.SettingsActivity;
import com.talvatra.cantoneasy.mobile.activities.UnihanListActivity;
import com.talvatra.cantoneasy.mobile.activities.WordDetailActivity;
import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.views.QuizCardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import static com.talvatra.cantoneasy.mobile.TestScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quiz, daily learning, the Unihan list, settings and backup, each from the drawer item, alarm
 * or setting that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    @After
    public void allowExit() {
        // Runs even when a test fails between installing the manager and removing it, so later
        // tests can exit normally.
        System.setSecurityManager(null);
    }

    @Test
    public void quizItemShowsADueCard() {
        WordListActivity list = start(WordListActivity.class);
        // Word id 11 is 茶, the same id the settings test opens.
        dueCard(11, 1); // 茶, due since long ago

        selectDrawerItem(list, R.id.menu_quiz);
        QuizActivity quiz = follow(list, QuizActivity.class);

        QuizCardView card = shownCard(quiz);
        assertEquals("茶", text(card, R.id.question_text));
        // The card asks for the meaning of the Chinese shown.
        assertEquals(quiz.getString(R.string.prompt_text_meaning), text(card, R.id.prompt_text));
    }

    @Test
    public void dailyAlarmAddsCharactersToTheDictionaryAndTheQuiz() throws Exception {
        setPreference("quiz_add_new_cards", true);
        // The influx is stored as the string "2", the form a list preference keeps.
        setPreference("quiz_daily_influx", "2");
        // Starting the list runs BaseActivity.onCreate, which schedules the alarm that is read
        // back below.
        start(WordListActivity.class);
        int definitions = count("definitions");
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The day-long interval shows that this is the repeating alarm
        // DailyLearningReceiver.schedule sets.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // Sending the alarm's PendingIntent delivers the broadcast to DailyLearningReceiver; idle
        // then lets the queued work finish.
        alarm.operation.send();
        idle();

        // The ten most frequent characters, of which 中 and 人 were there already, two cards
        // each; then two more words with their four cards each, as the settings ask.
        assertEquals(definitions + 8, count("definitions"));
        // The quiz count is checked as a total, not a difference, so the starting data holds no
        // quiz rows: 20 is ten characters with two cards each, and 8 is two words with four cards
        // each.
        assertEquals(20 + 8, count("quiz"));
    }

    @Test
    public void allCharactersListsUnihanAndOpensATappedCodePoint() {
        WordListActivity list = start(WordListActivity.class);
        selectDrawerItem(list, R.id.menu_all_characters);
        UnihanListActivity characters = follow(list, UnihanListActivity.class);

        // The Unihan list uses the same card_list RecyclerView id as the other lists.
        RecyclerView rows = (RecyclerView) characters.findViewById(R.id.card_list);
        // Every Unihan row becomes one adapter item.
        assertEquals(count("Unihan.unihan"), rows.getAdapter().getItemCount());
        // Ordered by code point: 一 first.
        assertEquals("一", rowTexts(characters, R.id.chinese_text).get(0));

        // The tapped row's id reaches UnihanListActivity.onItemSelected, which opens the detail
        // screen with it as "extra_word_id".
        tap(rows, rows.getChildAt(0));
        WordDetailActivity detail = follow(characters, WordDetailActivity.class);
        assertEquals("一", text(detail, R.id.word_title));
        // The detail screen shows the character's Unihan definition, since this code point has no
        // dictionary entry of its own.
        assertEquals("one; a, an; alone", text(detail, R.id.english_text));
    }

    @Test
    public void settingYaleRefreshesTheListAndTheDetail() {
        WordListActivity list = start(WordListActivity.class);
        // The detail screen is started directly, so the list and the detail are both alive when
        // the setting changes.
        WordDetailActivity detail = start(WordDetailActivity.class,
                new Intent(list, WordDetailActivity.class).putExtra("extra_word_id", 11L)); // 茶
        selectDrawerItem(list, R.id.menu_settings);
        SettingsActivity settings = follow(list, SettingsActivity.class);

        // SettingsActivity places its fragment in android.R.id.content through the framework
        // fragment manager, so it is looked up there.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference romanisation = (ListPreference) fragment.findPreference("preference_romanisation_type");
        // The app must hold its own preference listeners: SharedPreferences' are weak.
        System.gc();
        // Value "2" selects Yale, as the expected texts below show; setValue stores it and
        // notifies listeners.
        romanisation.setValue("2");
        idle();

        // 飲茶: Jyutping jam2 caa4, Yale yam2 cha4.
        assertEquals("yam2 cha4", rowTexts(list, R.id.romanised_text).get(2));
        // The already open detail screen for 茶 refreshes too, not only the list.
        assertEquals("cha4", text(detail, R.id.romanised_text));
    }

    @Test
    public void backUpThenRestore() {
        // Runnable::run makes each AsyncTask do its background work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The backup file is dictionary.db in the public Downloads folder.
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dictionary.db");
        WordListActivity list = start(WordListActivity.class);

        // Before any backup exists, restore can only report an error.
        selectDrawerItem(list, R.id.menu_restore);
        assertEquals("Error restoring database", ShadowToast.getTextOfLatestToast());

        // The copy runs at once here; its notification shows until the result comes back.
        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_backup, 0);
        // The item is triggered through the menu, so onNavigationItemSelected runs just as it does
        // for a tap.
        NotificationManager manager = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 shows this text while the copy has not yet reported back.
        assertEquals("Backing up Database", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
        idle();
        // Once the queued result is handled, the notification is gone.
        assertNull(shadowOf(manager).getNotification(1));
        assertEquals("Database backed up", ShadowToast.getTextOfLatestToast());
        // A non-empty file shows that the database was actually copied.
        assertTrue(backup.length() > 0);

        // Deleting 茶 after the backup lets the restore prove itself by bringing 茶 back.
        database().execSQL("DELETE FROM definitions WHERE chinese = '茶'");
        // The restore ends the process once it has relaunched the list; here it may not.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Throwing stops System.exit from ending the test run; the catch around the
                // restore takes the exception.
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission lets every other check pass, so exit is the only thing
            // refused.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            selectDrawerItem(list, R.id.menu_restore);
        } catch (SecurityException expected) {
        }
        // Removed right away so that later steps can exit normally; allowExit does the same if the
        // test fails before this point.
        System.setSecurityManager(null);

        assertEquals("Database Restored", ShadowToast.getTextOfLatestToast());
        // The restore relaunches the word list.
        assertEquals(WordListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A new helper reads 茶 from the restored database.
        assertNotNull(new DictionaryHelper(list).findDefinitionInfo("茶"));
    }

    @Test
    public void aBackupThatCannotBeReadLeavesTheDictionaryAsItWas() {
        // The same executor override as above, so the failed restore reports back before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WordListActivity list = start(WordListActivity.class);
        // Something stands in the backup's place, but it cannot be opened as a file.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dictionary.db").mkdirs();

        // The directory stands in the backup's place, so opening it as a file fails.
        selectDrawerItem(list, R.id.menu_restore);

        assertEquals("Error restoring database", ShadowToast.getTextOfLatestToast());
        // After the failed restore, the app's own database file is still in place.
        assertTrue(list.getDatabasePath("dictionary.db").exists());
    }
}

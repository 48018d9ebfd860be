/*
 * Gathers the helpers that the tests share: starting activities with Robolectric and draining the
 * main looper, following the intent an activity last started, sending touches, finding views in a
 * tree, and reaching the app's preferences and database. Each start runs the full setup life cycle
 * and then idle(), so views and posted work are in place before a test reads them. The database
 * helpers open the app's database through DBHelper on every call, so rows seeded here are seen by
 * screens started afterwards.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.adapters.CursorRecyclerViewAdapter;
import com.talvatra.cantoneasy.mobile.db.DBHelper;
import com.talvatra.cantoneasy.mobile.views.QuizCardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as a user does it: start a screen, pick a drawer item, tap a view.
 */
final class TestScreens {

    /**
     * There are no instances; every member is static.
     */
    private TestScreens() {
    }

    static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the wanted class and the intent found, printed as null if none was started.
        if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
            throw new AssertionError("Expected " + activityClass.getSimpleName() + ", got " + intent);
        }
        return start(activityClass, intent);
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(getMainLooper()).idle();
    }

    static void selectDrawerItem(Activity activity, int itemId) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        // Acts on the menu item as if it were chosen in the drawer, without opening the drawer.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The centre of the view, in its parent's coordinates. */
    static float[] centreIn(View parent, View view) {
        int[] parentAt = new int[2], viewAt = new int[2];
        parent.getLocationInWindow(parentAt);
        view.getLocationInWindow(viewAt);
        // Subtracting the window positions leaves the view's place inside the parent, and half its
        // size is added. For example, a parent at 0,100 and a 200 by 40 view at 20,160 gives 120,
        // 80.
        return new float[]{viewAt[0] - parentAt[0] + view.getWidth() / 2f, viewAt[1] - parentAt[1] + view.getHeight() / 2f};
    }

    /** A tap, as a finger gives it, at the centre of the view, in its parent's coordinates. */
    static void tap(View parent, View view) {
        float[] at = centreIn(parent, view);
        float x = at[0], y = at[1];
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, so the parent's own touch handling sees a
        // tap instead of a direct performClick.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The text of the given view in each row that the list shows. */
    static List<String> rowTexts(Activity activity, int textId) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);
        List<String> texts = new ArrayList<>();
        // Reads only the children laid out on screen, unlike listed(), which walks the whole
        // cursor.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The Chinese of every row of the list, as its adapter holds them. */
    static List<String> listed(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_list);
        Cursor cursor = ((CursorRecyclerViewAdapter) list.getAdapter()).getCursor();
        List<String> chinese = new ArrayList<>();
        // Rewinding to before the first row makes the loop read every row, whatever position the
        // adapter left the cursor at.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            chinese.add(cursor.getString(cursor.getColumnIndexOrThrow("chinese")));
        }
        return chinese;
    }

    /** The first view of the given class, depth first. */
    static <T extends View> T find(View root, Class<T> viewClass) {
        // Returns null when no view matches, since casting null succeeds.
        return viewClass.cast(find(root, view -> viewClass.isInstance(view)));
    }

    /** The first visible TextView that shows the given text, depth first. */
    static TextView findText(View root, String text) {
        // Only the text view's own visibility is checked, so a visible view inside a hidden parent
        // still matches.
        return (TextView) find(root, view -> view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().equals(text));
    }

    /**
     * Pre-order depth-first search: the root is tested before its children, and the first match in
     * child order wins.
     */
    private static View find(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int textId) {
        return ((TextView) activity.findViewById(textId)).getText().toString();
    }

    static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    /** The quiz card in front, the one that CardRecyclerLayout raises. */
    static QuizCardView shownCard(Activity quiz) {
        // The container's first child is the card recycler; the shown card is the visible
        // QuizCardView raised above the rest with z over 0, and null means none is shown.
        ViewGroup recycler = (ViewGroup) quiz.findViewById(R.id.fragment_container);
        recycler = (ViewGroup) recycler.getChildAt(0);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (child instanceof QuizCardView && child.getVisibility() == View.VISIBLE && child.getZ() > 0) {
                return (QuizCardView) child;
            }
        }
        return null;
    }

    static void setPreference(String key, String value) {
        // commit() writes at once, so a screen started next reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    static SQLiteDatabase database() {
        // A new DBHelper on each call, reaching the same database that the screens use for seeding
        // and reading.
        return new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** A card for the word, question Chinese, answer English, due at the given time. */
    static void dueCard(int definitionId, long dueDate) {
        // Interval 0 and easiness factor 2.5 are the starting values; a small due date such as 1
        // is long past, so the card is due at once.
        database().execSQL("INSERT INTO quiz (definitions_id, question_type, answer_type, due_date, interval, easiness_factor)"
                + " VALUES (?, 1, 8, ?, 0, 2.5)", new Object[]{definitionId, dueDate});
    }

    static int count(String table) {
        // Counts every row of the table.
        return (int) android.database.DatabaseUtils.queryNumEntries(database(), table);
    }
}

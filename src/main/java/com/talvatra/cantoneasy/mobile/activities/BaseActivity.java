/*
 * Gives each drawer screen one shell. onCreate sets the drawer layout, inflates the subclass's own
 * layout into its content frame, wires the navigation view and the up-button toggle, and makes
 * sure the daily learning alarm is set. Subclasses then call showFragment after super.onCreate, so
 * their layout must contain a fragment_container. A drawer item either starts another screen or
 * runs a backup or restore task, and any item that is handled closes the drawer.
 */
package com.talvatra.cantoneasy.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.talvatra.cantoneasy.mobile.BackupRestorer;
import com.talvatra.cantoneasy.mobile.DailyLearningReceiver;
import com.talvatra.cantoneasy.mobile.R;

/**
 * Puts the subclass's layout inside the navigation drawer and handles the drawer's items.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set in onCreate and read by onOptionsItemSelected, so options can only be handled once
     * onCreate has run.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * The subclass layout that is inflated into content_frame; each screen shown here returns
     * activity_fragment.
     */
    protected abstract int getLayoutResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Must come after setContentView, because content_frame exists only once activity_base is
        // in place; the inflated views are attached to that frame.
        getLayoutInflater().inflate(getLayoutResource(), (ViewGroup) findViewById(R.id.content_frame));

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both accessibility description strings for opening and closing the drawer are app_name.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(mDrawerToggle);
        // getSupportActionBar is used without a null check, so the theme must supply an action bar
        // for the home button to drive the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called after the listener is added so the indicator matches the drawer's current open or
        // closed state.
        mDrawerToggle.syncState();

        // Runs every time any drawer screen is created; schedule returns early when the alarm's
        // PendingIntent already exists, so the first scheduled time is kept.
        DailyLearningReceiver.schedule(this);
    }

    /**
     * Adds the screen's fragment on first creation; after recreation the fragment manager has
     * already restored it.
     */
    protected void showFragment(Bundle savedInstanceState, Fragment fragment) {
        // Calling this again with a null bundle on the same activity would add a second fragment
        // to the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer; every other item
        // falls through to the activity.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // All three word-list items open the same WordListActivity, and nothing in the intent
            // tells them apart.
            case R.id.menu_characters:
            case R.id.menu_phrases:
            case R.id.menu_words:
                startActivity(new Intent(this, WordListActivity.class));
                break;
            case R.id.menu_quiz:
                startActivity(new Intent(this, QuizActivity.class));
                break;
            case R.id.menu_all_characters:
                startActivity(new Intent(this, UnihanListActivity.class));
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_backup:
                new BackupRestorer(this).execute(false);
                break;
            case R.id.menu_restore:
                // The Boolean selects restore
                new BackupRestorer(this).execute(true);
                break;
            default:
                // An unknown item returns false without closing the drawer.
                return false;
        }

        // Reached only for handled items, after the new screen has been started or the backup or
        // restore task launched.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }
}

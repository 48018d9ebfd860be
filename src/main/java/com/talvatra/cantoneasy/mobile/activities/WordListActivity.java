package com.talvatra.cantoneasy.mobile.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.fragments.CardListFragment;
import com.talvatra.cantoneasy.mobile.fragments.SortDialogFragment;
import com.talvatra.cantoneasy.mobile.fragments.WordDetailFragment;
import com.talvatra.cantoneasy.mobile.fragments.WordListFragment;

/**
 * An activity representing a list of words. This activity has different presentations for
 * handset and tablet-size devices. On handsets, the activity presents a list of items, which when
 * touched, lead to a {@link WordDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a {@link
 * CardListFragment} and the item details (if present) is a {@link WordDetailFragment}.
 * <p/>
 * This activity also implements the required {@link CardListFragment.Callbacks} interface to
 * listen for item selections.
 */
public class WordListActivity extends BaseActivity
        implements CardListFragment.Callbacks,
		   SortDialogFragment.SortDialogListener
{
    /**
     * Intent extra read in onCreate; when present, its value is passed to the list fragment under
     * the argument key "rhyme".
     */
    public static final String EXTRA_RHYME = "EXTRA_RHYME";
   
    /**
     * Tag used both to add the list fragment and to find it again after recreation, so both uses
     * must keep the same value.
     */
    private static final String FRAGMENT_TAG = "fragment_list";

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    
    private WordListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The detail container view will be present only in the
        // large-screen layouts. If this view is present, then the
        // activity should be in two-pane mode.
        if (findViewById(R.id.word_detail_container) != null) {
            mTwoPane = true;
        }
        
	// Only build a new fragment on first creation; after recreation the fragment manager has
	// already restored it, and adding another would stack a duplicate.
	if(savedInstanceState == null) {
	    mFragment = new WordListFragment();

	    Bundle arguments = new Bundle();
            Intent intent = getIntent();
    
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		arguments.putString(SearchManager.QUERY,
				    intent.getStringExtra(SearchManager.QUERY));
	    }

	    // A search query and a rhyme filter can both be present, and then both are passed to the
	    // fragment.
	    if (intent.getStringExtra(EXTRA_RHYME) != null) {
		arguments.putString("rhyme",
				    intent.getStringExtra(EXTRA_RHYME));
	    }

        // Set arguments
	    mFragment.setArguments(arguments);
    
	    // Add the fragment
	    getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.word_list_container, mFragment, FRAGMENT_TAG)
		.commit();
	}
	else {
	    // Re-acquire the restored fragment so sort callbacks reach the live instance; this can be
	    // null if no fragment with the tag was restored.
	    mFragment = (WordListFragment)getSupportFragmentManager()
		.findFragmentByTag(FRAGMENT_TAG);
	}

    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);

	// Only search intents replace the list; any other intent delivered here leaves the current
	// fragment and its arguments untouched.
	String action = intent.getAction();
	if (Intent.ACTION_SEARCH.equals(action)) {
	    // get the search query
	    String query = intent.getStringExtra(SearchManager.QUERY);
            Bundle arguments = new Bundle();
            arguments.putString(SearchManager.QUERY, query);

	    // instatiate our fragment which displays results.
	    mFragment = new WordListFragment();
	    // A fresh fragment replaces the old one entirely, so a rhyme filter from the launching
	    // intent is dropped on a new search.
	    mFragment.setArguments(arguments);

	    // Add the fragment
	    getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.word_list_container, mFragment, FRAGMENT_TAG)
		.commit();
	}
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Selecting the current section only closes the drawer and reports the item as handled;
        // other items go to the base class.
        switch (id)
        {
            case R.id.menu_characters:
            case R.id.menu_phrases:
            case R.id.menu_words:
                
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawers();
              return true;
        }

        return super.onNavigationItemSelected(item);
    }

    /**
     * Callback method from {@link CardListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(long id) {
        // mTwoPane is set only when the detail container exists in the inflated layout.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            WordDetailFragment fragment = WordDetailFragment.newInstance(id);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.word_detail_container, fragment).commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, WordDetailActivity.class);
            // The detail activity reads the word id from this key, so both sides must agree on the
            // string.
            detailIntent.putExtra("extra_word_id", id);
            startActivity(detailIntent);
        }
    }

	@Override
	public void OnSortOptionClick(int option) {
		// The fragment reference can be null after recreation, so sort clicks are ignored until a
		// list exists.
		if (mFragment != null) {
			mFragment.setSortOrder(option);
		}
	}

    @Override
    protected int getLayoutResource() { return R.layout.activity_word_list; }
}

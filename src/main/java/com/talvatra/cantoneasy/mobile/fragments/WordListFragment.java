/*
 * Lists dictionary words as cards: search results for a query, words rhyming with a given rhyme,
 * or the whole list, with the query taking precedence. search, clearSearch and setSortOrder update
 * this state and then call the inherited refreshCursor. Any shared preference change also triggers
 * refreshCursor. When a search finds no rows, an extra card offers to add the query as a new word,
 * and a floating button opens a blank word editor. The preference listener registered in onCreate
 * is unregistered in onDestroy.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.activities.WordEditActivity;
import com.talvatra.cantoneasy.mobile.adapters.CursorRecyclerViewAdapter;
import com.talvatra.cantoneasy.mobile.adapters.DictionaryListAdapter;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryUnihanHelper;

public class WordListFragment extends CardListFragment {
    private static final String LOG_TAG = "WordListFragment";

    /**
     * Argument keys read in onCreate. getCursor uses at most one of them, the query first.
     */
    public static final String ARG_QUERY = "query";
    public static final String ARG_RHYME = "rhyme";

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private int mActivatedPosition = ListView.INVALID_POSITION;

    private DictionaryHelper mDictionaryHelper;
    private DictionaryUnihanHelper mDictionaryUnihanHelper;

    private SearchView mSearchView;
    /**
     * Sort column and direction. They are loaded from the dictionary helper and written back to it
     * by setSortOrder.
     */
    private int mSortOrder;
    private boolean mSortOrderAsc;
    /**
     * Card placed under the list that appears when a cursor has no rows; it stays null until
     * onCreateView runs.
     */
    private View emptySearchCard;
    private TextView emptySearchSubtext;

    /* Search query */
    private String mQuery;
    private String mRhyme;

    /**
     * Held here because SharedPreferences keeps only weak references to its listeners; an
     * unreferenced listener is collected and stops hearing changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

    public WordListFragment() {
    }

    /**
     * An empty arguments bundle leaves both query and rhyme null, so the full word list is shown.
     */
    public static WordListFragment newInstance() {
        WordListFragment fragment = new WordListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            mQuery = args.getString(ARG_QUERY);
            mRhyme = args.getString(ARG_RHYME);
        }

        // Both helpers take the context. The stored sort order read next seeds the toggle logic in
        // setSortOrder.
        mDictionaryHelper = new DictionaryHelper(getContext());
        mDictionaryUnihanHelper = new DictionaryUnihanHelper(getContext());

        mSortOrder = mDictionaryHelper.getOrdering();
        mSortOrderAsc = mDictionaryHelper.isOrderingAsc();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any preference change at all reloads the list, whichever key changed. The reload is
        // posted so that the romanisation helpers' own listeners have seen the change first.
        preferences.registerOnSharedPreferenceChangeListener(mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCursor();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same listener object that onCreate registered, so preference changes stop
        // reloading a destroyed fragment.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass layout is cast to ViewGroup so the empty-search card can be added to it
        // as a child.
        ViewGroup innerView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Inflated against the parent for layout params but not attached, then added by hand and
        // kept hidden until getCursor finds no rows.
        emptySearchCard = LayoutInflater.from(getContext())
                .inflate(R.layout.list_item_unknown, innerView, false);

        emptySearchCard.setVisibility(View.GONE);
        innerView.addView(emptySearchCard);

        emptySearchCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WordEditActivity.class);
                // Prefills the edit screen with the current query, which WordEditActivity hands
                // to WordEditFragment as its Chinese argument.
                intent.putExtra("extra_chinese", mQuery);
                getActivity().startActivity(intent);
            }
        });

        emptySearchSubtext = (TextView) innerView.findViewById(R.id.unknown_subtext);

        // Opens the editor with no extras, so WordEditFragment starts a blank new word.
        FloatingActionButton fab = (FloatingActionButton) innerView.findViewById(R.id.add_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), WordEditActivity.class);
                getActivity().startActivity(intent);
            }
        });

        return innerView;
    }

    @Override
    protected Cursor getCursor() {
        Cursor cursor;

        // If both query and rhyme are set, only the query is searched. If neither is set, the
        // dictionary helper's full cursor is used.
        if (mQuery != null) {
            Log.i(LOG_TAG, "Searching for " + mQuery);
            cursor = mDictionaryUnihanHelper.getQueryCursor(mQuery);
        } else if (mRhyme != null) {
            Log.i(LOG_TAG, "Rhyming for " + mRhyme);
            cursor = mDictionaryUnihanHelper.getRhymeCursor(mRhyme);
        } else {
            cursor = mDictionaryHelper.getCursor(true);
        }

        // isAdded guards getResources, which needs an attached fragment. For example, a query with
        // zero rows shows the card with the query in its message, and a later query with rows
        // hides it again. A null cursor counts as empty.
        if (emptySearchCard != null && isAdded()) {
            emptySearchCard.setVisibility((cursor == null || cursor.getCount() == 0) ? View.VISIBLE : View.GONE);
            // The message is rebuilt on every query; with no query it names none.
            String msg = getResources().getString(R.string.click_to_add_to_definitions, mQuery != null ? mQuery : "");
            emptySearchSubtext.setText(msg);
        }

        return cursor;
    }

    @Override
    protected CursorRecyclerViewAdapter getCardListAdapter() {
        Log.d(LOG_TAG, "getCardListAdapter()");
        // The adapter starts from a freshly built cursor and the id column named by
        // getIdColumnName.
        return new DictionaryListAdapter(getContext(), getCursor(), getIdColumnName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_my_words, menu);

        Activity activity = getActivity();
        if (activity != null) {
            // The search view is only wired when a SearchManager is available; the menu is
            // inflated either way.
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                MenuItem searchItem = menu.findItem(R.id.action_search);
                mSearchView = (SearchView) searchItem.getActionView();
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(activity.getComponentName());
                mSearchView.setSearchableInfo(searchableInfo);
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        WordListFragment.this.search(query);
                        mSearchView.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // A rebuilt menu restores the text of a collapsed search view, which
                        // would replace a new search's query; only typing in it searches.
                        if (searchItem.isActionViewExpanded())
                            WordListFragment.this.search(newText);
                        // Returning false leaves SearchView's default handling of text changes in
                        // place.
                        return false;
                    }
                });
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Expansion is always allowed; the search itself starts only from typing
                        // or submitting.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Collapsing drops the query, so the list returns to the rhyme results or
                        // the full list.
                        clearSearch();
                        return true;
                    }
                });

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_word_list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_sort_mode) {
            // The dialog is shown through the activity's fragment manager under the tag
            // "sort_dialog".
            new SortDialogFragment().show(getActivity().getSupportFragmentManager(), "sort_dialog");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void search(String query) {
        // An empty query becomes null, so getCursor falls back to rhyme or full-list mode. For
        // example, erasing the search box shows all words again.
        mQuery = query.length() == 0 ? null : query;
        refreshCursor();
    }

    private void clearSearch() {
        mQuery = null;
        refreshCursor();
    }

    public void setSortOrder(int sortOrder) {
        // Choosing the current order flips its direction, while a different order starts
        // ascending. For example, with order 1 ascending, choosing 1 gives 1 descending, and then
        // choosing 2 gives 2 ascending. The choice is persisted before the list reloads.
        if (mSortOrder == sortOrder) {
            mSortOrderAsc = !mSortOrderAsc;
        } else {
            mSortOrderAsc = true;
        }
        mSortOrder = sortOrder;

        mDictionaryHelper.setOrdering(mSortOrder, mSortOrderAsc);
        refreshCursor();
    }

    @Override
    protected String getIdColumnName() {
        // Passed to DictionaryListAdapter in getCardListAdapter as the cursor column for item ids.
        return "definitions___id";
    }
}

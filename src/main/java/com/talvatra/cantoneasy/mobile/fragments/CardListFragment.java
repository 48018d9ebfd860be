/*
 * Base fragment that shows cards from a database cursor in a vertical RecyclerView and reports
 * clicks to its host activity by row id. A subclass supplies the cursor, the id column name and
 * the adapter. onAttach captures the host as context and Callbacks, onCreateView builds the list
 * and attaches the adapter, and onResume reloads the cursor into it. A click moves the adapter's
 * cursor to the clicked position and passes that row's id to the host.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.RecyclerItemClickListener;
import com.talvatra.cantoneasy.mobile.adapters.CursorRecyclerViewAdapter;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public abstract class CardListFragment extends Fragment
        implements RecyclerItemClickListener.OnItemClickListener {

    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private Context mContext;
    private RecyclerView recyclerView;
    private Callbacks mCallbacks;
    private CursorRecyclerViewAdapter mViewAdapter;
    private int mActivatedPosition = -1;

    /**
     * Called on every resume and refresh, and the result is handed to the adapter through
     * changeCursor.
     */
    protected abstract Cursor getCursor();
    protected abstract String getIdColumnName();
    /**
     * Called once per onCreateView; the result is kept for cursor swaps and click lookups.
     */
    protected abstract CursorRecyclerViewAdapter getCardListAdapter();

    public CardListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayout(), container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.card_list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        VerticalRecyclerViewFastScroller fastScroller =
                (VerticalRecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);

        // Connect the recycler to the scroller (to let the scroller scroll the list)
        if(fastScroller != null) {
            fastScroller.setRecyclerView(recyclerView);

            // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
            recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
        }

        mViewAdapter = getCardListAdapter();
        recyclerView.setAdapter(mViewAdapter);

        // mContext is set in onAttach, which runs before onCreateView, so it is not null here.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, this));


        return rootView;
    }

    /**
     * Subclasses may return another layout, which must still hold a RecyclerView with id
     * card_list; the fast scroller is optional.
     */
    protected int getLayout(){
        return R.layout.fragment_card_list;
    }

    /**
     * Uses mViewAdapter, so it only works once onCreateView has run.
     */
    protected void refreshCursor() {
        mViewAdapter.changeCursor(getCursor(), getIdColumnName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        mContext = activity;
        mCallbacks = (Callbacks) activity;
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshCursor();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the reference to the detached activity's callbacks.
        mCallbacks = null;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {

        void onItemSelected(long id);

    }

    @Override
    public void onItemClick(View view, int position) {
        // Notify the active listener of the selected item.
        if (mCallbacks != null) {
            // After onDetach mCallbacks is null and clicks are ignored. The id is read with
            // getInt, so it is limited to the int range before being widened to long.
            Cursor cursor = mViewAdapter.getCursor();
            cursor.moveToPosition(position);

            long id = cursor.getInt(cursor.getColumnIndexOrThrow(getIdColumnName()));
            mCallbacks.onItemSelected(id);
        }
    }
}

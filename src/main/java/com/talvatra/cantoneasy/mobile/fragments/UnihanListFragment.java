/*
 * Lists Unihan entries as cards by giving CardListFragment a cursor, an adapter and "code_point"
 * as the id column. onAttach must create mUnihanHelper before getCursor or getCardListAdapter
 * runs, because both read it.
 */
package com.talvatra.cantoneasy.mobile.fragments;

import android.app.Activity;
import android.database.Cursor;

import com.talvatra.cantoneasy.mobile.adapters.CursorRecyclerViewAdapter;
import com.talvatra.cantoneasy.mobile.adapters.UnihanListAdapter;
import com.talvatra.cantoneasy.mobile.helpers.UnihanHelper;

public class UnihanListFragment extends CardListFragment {
    private UnihanHelper mUnihanHelper;

    @Override
    protected String getIdColumnName() {
        return "code_point";
    }

    @Override
    protected Cursor getCursor() {
        return mUnihanHelper.getCursor();
    }

    @Override
    protected CursorRecyclerViewAdapter getCardListAdapter() {
        // Takes a cursor from getCursor and passes the same id column name the base class is
        // given.
        return new UnihanListAdapter(getActivity(), getCursor(), getIdColumnName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mUnihanHelper = new UnihanHelper(activity);
    }
}

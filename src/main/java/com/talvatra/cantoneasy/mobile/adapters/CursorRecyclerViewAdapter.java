package com.talvatra.cantoneasy.mobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor: one item a row, its id read from the named id column.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH> {

	private Cursor mCursor;
	private int mRowIdColumn;

	public CursorRecyclerViewAdapter(Context context, Cursor cursor, String idColumn) {
		mCursor = cursor;
		// A null cursor is allowed and gives column -1 and no items. A cursor without idColumn
		// throws IllegalArgumentException.
		mRowIdColumn = cursor != null ? cursor.getColumnIndexOrThrow(idColumn) : -1;
		// Stable ids come from the id column, so its values must be unique within the cursor.
		setHasStableIds(true);
	}

	public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the cursor give NO_ID.
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIdColumn);
		}
		return RecyclerView.NO_ID;
	}

	@Override
	public void onBindViewHolder(VH viewHolder, int position) {
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position " + position);
		}
		onBindViewHolder(viewHolder, mCursor);
	}

	/**
	 * Replaces the cursor and closes the old one.
	 */
	public void changeCursor(Cursor cursor, String idColumn) {
		Cursor old = swapCursor(cursor, idColumn);
		if (old != null) {
			old.close();
		}
	}

	/**
	 * Replaces the cursor and returns the old one, unclosed.
	 */
	public Cursor swapCursor(Cursor cursor, String idColumn) {
		// For the same cursor, returns null so changeCursor does not close the one still shown.
		// idColumn is then ignored.
		if (cursor == mCursor) {
			return null;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		// The index is read again, because the new cursor may place the id column elsewhere.
		mRowIdColumn = cursor != null ? cursor.getColumnIndexOrThrow(idColumn) : -1;
		notifyDataSetChanged();
		return old;
	}
}

/*
 * Adapts a Cursor to a for-each loop, and subclasses turn the current row into an item through
 * createItem. The iterator moves the shared cursor, so iteration starts from wherever the cursor
 * currently sits.
 */
package com.talvatra.cantoneasy.mobile;

import android.database.Cursor;

import java.util.Iterator;

public abstract class CursorIterable<T> implements Iterable<T> {

	Cursor mCursor;

	public CursorIterable(Cursor cursor) {
		mCursor = cursor;
	}

	public Iterator<T> iterator() {
		return new Iterator<T>() {
			public boolean hasNext() {
				// An empty cursor ends at once; otherwise another row exists until the cursor sits
				// on its last row.
				return mCursor.getCount() > 0 && !mCursor.isLast();
			}

			public T next() {
				if (mCursor.moveToNext()) {
					return createItem(mCursor);
				}
				return null;
			}

			public void remove() {
				throw new RuntimeException("You cannot remove items from a cursor");
			}
		};
	}

	public int getCount () {
		return mCursor.getCount();
	}

	protected abstract T createItem (Cursor cursor);
}

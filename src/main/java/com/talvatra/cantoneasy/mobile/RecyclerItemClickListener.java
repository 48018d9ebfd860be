package com.talvatra.cantoneasy.mobile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reports a single tap on a RecyclerView row with the row's view and adapter position. A tap on a
 * clickable view inside the row, such as a star, goes to that view instead.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final OnItemClickListener mListener;
	private final GestureDetector mGestureDetector;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		mListener = listener;
		// onTouchEvent returns true only on the up of a single tap. Downs, moves and scrolls
		// return false, so the list still scrolls.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
		View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
		// Returning true takes the tap from the row's children. Returning false leaves every other
		// event to them and to scrolling.
		if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)
				&& !hitsClickableView(child, e.getX() - child.getLeft(), e.getY() - child.getTop())) {
			mListener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
			return true;
		}
		return false;
	}

	/**
	 * Whether the point, in the view's own coordinates, falls on a clickable view inside it.
	 */
	private static boolean hitsClickableView(View view, float x, float y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Walks from the last child down, since later children draw on top and the topmost hit
			// should win.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
						&& y >= child.getTop() && y < child.getBottom()) {
					// Only the first visible child under the point decides. A non-clickable one is
					// searched in turn, with the point shifted into its coordinates.
					return child.isClickable() || hitsClickableView(child, x - child.getLeft(), y - child.getTop());
				}
			}
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}

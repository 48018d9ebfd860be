/*
 * Binds rows of a Unihan character cursor to the plain definition card. Each row shows the
 * character, its "kDefinition" text and a romanisation read from the column RomanisationHelper
 * names and then formatted by it. Every row uses the same layout with the star button hidden.
 */
package com.talvatra.cantoneasy.mobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.helpers.RomanisationHelper;

public class UnihanListAdapter extends CursorRecyclerViewAdapter<UnihanListAdapter.UnihanViewHolder> {

	private final Context mContext;
	private final RomanisationHelper mRomanisation;
	private Cursor mCursor;

	public UnihanListAdapter(Context context, Cursor cursor, String currentFilter) {
		super(context, cursor, currentFilter);
		mContext = context;
		mCursor = cursor;
		mRomanisation = new RomanisationHelper(context);
	}

	@Override
	public void onBindViewHolder(UnihanViewHolder holder, Cursor cursor)
	{
		// Column indexes are resolved on every bind, and the romanisation column name is requested
		// from the helper each time rather than fixed at construction.
		String chinese = cursor.getString(cursor.getColumnIndexOrThrow("character"));
		String english = cursor.getString(cursor.getColumnIndexOrThrow("kDefinition"));
		String romanisation = cursor.getString(cursor.getColumnIndexOrThrow(mRomanisation.getRomanisationTypeColumn()));

		holder.vChinese.setText(chinese);
		holder.vEnglish.setText(english);
		holder.vRomanisation.setText(mRomanisation.format(romanisation));
	}

	@Override
	public UnihanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.card_definition, parent, false);
		// GONE removes the star from the layout entirely, and the holder never looks it up.
		v.findViewById(R.id.star_btn).setVisibility(View.GONE);

		return new UnihanViewHolder(v);
	}

	public static class UnihanViewHolder extends RecyclerView.ViewHolder {
		protected TextView vChinese;
		protected TextView vEnglish;
		protected TextView vRomanisation;
		protected ImageView vSpeak;

		public UnihanViewHolder(View v) {
			super(v);
			vChinese = (TextView) v.findViewById(R.id.chinese_text);
			vEnglish = (TextView) v.findViewById(R.id.english_text);
			vRomanisation = (TextView) v.findViewById(R.id.romanised_text);
		}
	}

}

/*
 * Binds rows of a dictionary cursor to RecyclerView cards and picks a card layout for each row
 * from its "type" column. The adapter keeps its own cursor reference and the index of the "type"
 * column, and both the constructor and swapCursor refresh them. That lets getItemViewType seek a
 * row by position and report its type, which onCreateViewHolder then maps to a layout.
 * onBindViewHolder turns each row into a DefinitionInfo through DictionaryHelper and wires the
 * star button to flip and store the saved flag.
 */
package com.talvatra.cantoneasy.mobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.cantoneasy.mobile.R;
import com.talvatra.cantoneasy.mobile.helpers.DictionaryHelper;
import com.talvatra.cantoneasy.mobile.helpers.RomanisationHelper;
import com.talvatra.cantoneasy.mobile.models.DefinitionInfo;

public class DictionaryListAdapter extends CursorRecyclerViewAdapter<DictionaryListAdapter.WordViewHolder> {

	private final Context mContext;
    private final DictionaryHelper mDictionaryHelper;
    private final RomanisationHelper mRomanisationHelper;
	/**
	 * Copy of the cursor the superclass holds, kept so getItemViewType can seek rows by position;
	 * swapCursor must keep it current.
	 */
	private Cursor mCursor;
	/**
	 * Found once per cursor; getColumnIndexOrThrow makes a cursor without a "type" column fail in
	 * the constructor or in swapCursor, not while laying out rows.
	 */
	private int mRowTypeColumn;

	public DictionaryListAdapter(Context context, Cursor cursor, String currentFilter) {
		super(context, cursor, currentFilter);
		mContext = context;
		mCursor = cursor;
        mDictionaryHelper = new DictionaryHelper(context);
        mRomanisationHelper = new RomanisationHelper(context);

		if (mCursor != null)
			mRowTypeColumn = mCursor.getColumnIndexOrThrow("type");
	}

	@Override
	public void onBindViewHolder(final WordViewHolder viewHolder, Cursor cursor)
	{
		// The star saves the item's new state as the detail's star does.
		final DefinitionInfo item = mDictionaryHelper.createDefinitionInfo(cursor);
		viewHolder.vChinese.setText(item.chinese);
        viewHolder.vEnglish.setText(item.english);
		viewHolder.vRomanisation.setText(mRomanisationHelper.format(item.romanisation));
		viewHolder.vStarred.setImageDrawable(getStarDrawable(item.saved));

		viewHolder.vStarred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captures the item built for this bind, so a click changes that
				// object, redraws the star from it and passes it to putDefinitionInfo; rebinding
				// the holder installs a new listener in place of the old one.
				item.saved = !item.saved;
				viewHolder.vStarred.setImageDrawable(getStarDrawable(item.saved));
				mDictionaryHelper.putDefinitionInfo(item);
			}
		});
	}

	@Override
	public Cursor swapCursor(Cursor cursor, String currentFilter) {
		// The local cursor and column index are updated before delegating, so they already match
		// the new cursor when the superclass swap runs.
		mCursor = cursor;

		if (mCursor != null)
			mRowTypeColumn = mCursor.getColumnIndexOrThrow("type");

		return super.swapCursor(cursor, currentFilter);
	}

	/**
	 * The view type is the row's "type" value: a character gets the character card, a phrase the
	 * phrase card, any other value the default word card.
	 */
	@Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final int layout;

		switch (viewType)
		{
            case DefinitionInfo.TYPE_CHARACTER:
                layout = R.layout.card_definition_character;
                break;
            case DefinitionInfo.TYPE_PHRASE:
                layout = R.layout.card_definition_phrase;
                break;
            default:
                layout = R.layout.card_definition;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
				.inflate(layout, parent, false);
		return new WordViewHolder(v);
	}

	@Override
	public int getItemViewType(int position) {
		// moveToPosition returns false for positions outside the cursor, for example position 5 on
		// a five-row cursor.
		if (mCursor != null && mCursor.moveToPosition(position))
			return mCursor.getInt(mRowTypeColumn);

		// A null cursor or an out-of-range position falls back to the unknown type, which selects
		// the default word layout.
		return DefinitionInfo.TYPE_UNKNOWN;
	}

	private Drawable getStarDrawable(boolean saved) {
        // A saved item gets the light blue star and any other item the grey one; this runs on
        // every bind and on every star click.
        return mContext.getResources().getDrawable(saved ? R.drawable.ic_star_light_blue_24dp : R.drawable.ic_star_grey600_24dp);
	}

	/**
	 * All three card layouts from onCreateViewHolder must provide these four view ids.
	 */
	public static class WordViewHolder extends RecyclerView.ViewHolder {
        TextView vChinese;
        TextView vEnglish;
		TextView vRomanisation;
		protected ImageView vStarred;

		WordViewHolder(View itemView) {
			super(itemView);
			this.vChinese = (TextView)itemView.findViewById(R.id.chinese_text);
			this.vEnglish = (TextView)itemView.findViewById(R.id.english_text);
			this.vRomanisation = (TextView)itemView.findViewById(R.id.romanised_text);
			this.vStarred = (ImageView)itemView.findViewById(R.id.star_btn);
		}
	}

}

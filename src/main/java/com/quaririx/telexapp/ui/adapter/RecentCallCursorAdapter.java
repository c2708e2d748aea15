/*
 * Shows recent calls as two-text rows: the caller's name on the left, or the number when the name
 * is empty, and a formatted date on the right. newView inflates a row, applies the shared font and
 * stores a ViewHolder as the row's tag. bindView fetches that holder again on every bind. It also
 * copies the row's id, number and phone-call flag into the holder, so a click handler can read
 * them from the view.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.quaririx.telexapp.DateUtils;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;

public class RecentCallCursorAdapter extends CursorAdapter {

	private Typeface font;
	
	public RecentCallCursorAdapter(Context context, Cursor c) {
		super(context, c, false);
		// The font is loaded from assets once per adapter, and every row created by newView shares
		// it.
		font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View rowView = inflater.inflate(R.layout.recent_view, parent, false);
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.name = (TextView) rowView.findViewById(R.id.leftElem);
		viewHolder.name.setTypeface(font);
		viewHolder.date = (TextView) rowView.findViewById(R.id.rightElem);
		viewHolder.date.setTypeface(font);

		// bindView reads this tag back, so the tag must be set before the row is returned.
		rowView.setTag(viewHolder);

		return rowView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		// Columns are read by position: 1 is the name, 2 the number, 3 the date, 4 the id and 5
		// the call flag. The cursor's projection must keep this order.
		String name = cursor.getString(1);
		holder.number = cursor.getString(2);
		if (StringUtils.isNullOrEmpty(name)) {
			name = holder.number;
		}
		holder.id = cursor.getLong(4);
		// Any positive value counts as a phone call, and zero or a negative value does not.
		holder.isPhoneCall = cursor.getInt(5) > 0;
		
		holder.name.setText(name);
		holder.date.setText(DateUtils.getTextDate(cursor.getLong(3)));
	}

	public static class ViewHolder {
		public TextView name;
		public TextView date;
		
		public long id;
		public String number;
		public boolean isPhoneCall;
	}

}

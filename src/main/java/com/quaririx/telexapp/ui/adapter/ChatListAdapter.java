/*
 * Binds each row of a chat-list cursor to a row view, reading columns by fixed index, so the
 * query's column order must match those indexes. newView builds a ViewHolder once per view, and
 * bindView reuses it on every recycle. Conference rows, where column 8 is above zero, also show
 * the last sender's name and member icons taken from multiChatIconsMap, keyed by the chat id in
 * column 0.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.DateUtils;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatListAdapter extends CursorAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private Map<Long, List<String>> multiChatIconsMap;

	public ChatListAdapter(Context context, Cursor cursor, Map<Long, List<String>> multiChatIconsMap) {
		super(context, cursor, false);
		this.multiChatIconsMap = multiChatIconsMap;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_view, null, false);
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		holder.chatName = (TextView) convertView.findViewById(R.id.chatName);
		holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);
		holder.notReaded = (TextView) convertView.findViewById(R.id.unread);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.date = (TextView) convertView.findViewById(R.id.date);
		holder.icons = (LinearLayout) convertView.findViewById(R.id.icons);
		holder.friendIcons = new ArrayList<ImageView>();
		// The icon slots are the children of the icons container, and the cast requires every
		// child to be an ImageView.
		int iconsCount = holder.icons.getChildCount();
		for (int i = 0; i < iconsCount; i++) {
			holder.friendIcons.add((ImageView) holder.icons.getChildAt(i));
		}
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		final boolean isConference = cursor.getInt(8) > 0;
		holder.isConference = isConference;

		String lastMessage = cursor.getString(4);
		if (isConference) {
			holder.icons.setVisibility(View.VISIBLE);
			holder.name.setVisibility(View.VISIBLE);

			if (lastMessage != null) {
				String lastName = cursor.getString(7);
				// A sender id of 0 in column 9 shows the "me" string; otherwise the name gets a
				// colon, and a null name stays null.
				if (cursor.getLong(9) == 0) {
					lastName = context.getString(R.string.me);
				} else if (lastName != null) {
					lastName += ":";
				}
				holder.name.setText(lastName);
			} else {
				holder.name.setText("");
			}

			showFriendIcons(holder.friendIcons, cursor.getLong(0));
		} else {
			holder.icons.setVisibility(View.GONE);
			holder.name.setVisibility(View.GONE);
		}

		holder.chatName.setText(cursor.getString(1));

		String stringDate = "";
		long date = cursor.getLong(5);
		// A date of zero or less shows an empty label.
		if (date > 0) {
			stringDate = DateUtils.getTextDate(date);
		}
		holder.date.setText(stringDate);

		int content_type = cursor.getInt(10);
		// Any non-zero content type replaces the message text with "MMS".
		if (content_type != 0) {
			lastMessage = "MMS";
		}
		holder.lastMessage.setText(lastMessage);

		int notRead = cursor.getInt(3);
		if (notRead > 0) {
			holder.notReaded.setText(String.valueOf(notRead));
			holder.notReaded.setVisibility(View.VISIBLE);
		} else {
			holder.notReaded.setVisibility(View.GONE);
		}
		imageLoader.displayImage(cursor.getString(6), holder.avatar,
				isConference ? TelexApplication.GROUP_IMAGE_OPTIONS : TelexApplication.CONTACT_IMAGE_OPTIONS);
	}

	private void showFriendIcons(List<ImageView> friendIcons, long id) {
		// All slots are hidden first because a recycled row may still show another chat's icons.
		// For example, 3 icons and 4 slots show the first 3 slots and leave the fourth hidden; a
		// chat with no entry shows none.
		List<String> icons = multiChatIconsMap.get(id);

		for (ImageView imageView : friendIcons) {
			imageView.setVisibility(View.GONE);
		}
		if (icons != null && !icons.isEmpty()) {
			int iconsSize = icons.size();
			int i = 0;
			for (ImageView imageView : friendIcons) {
				if (i >= iconsSize) {
					break;
				}
				imageView.setVisibility(View.VISIBLE);
				imageLoader.displayImage(icons.get(i), imageView, TelexApplication.CONTACT_IMAGE_OPTIONS);
				i++;
			}
		}
	}

	public static class ViewHolder {
		public ImageView avatar;
		public TextView lastMessage;
		public TextView chatName;
		public TextView notReaded;
		public TextView name;
		public TextView date;
		public LinearLayout icons;
		public boolean isConference;
		public List<ImageView> friendIcons;
	}
}

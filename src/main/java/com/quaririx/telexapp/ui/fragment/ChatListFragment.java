/*
 * Shows the chat list from DataProvider in a ListFragment and refreshes it when a new message
 * arrives. onCreateView builds the adapter once. onResume swaps in a fresh cursor and registers
 * this fragment as DataProvider's new-message listener, and onPause clears that listener, so
 * updates are only received while resumed. newMessage posts the cursor swap through runOnUiThread
 * instead of touching the adapter directly.
 */
package com.quaririx.telexapp.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.listener.NewMessageListener;
import com.quaririx.telexapp.ui.adapter.ChatListAdapter;

import java.util.List;
import java.util.Map;

public class ChatListFragment extends ListFragment implements NewMessageListener {

	private CursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The icon map is read only here, so later refreshes through dataSetChanged change the
		// cursor but not this map.
		Map<Long, List<String>> multiChatIconsMap = DataProvider.getMultichatIconsMap();
		Cursor cursor = DataProvider.getChatList();
		adapter = new ChatListAdapter(getActivity(), cursor, multiChatIconsMap);
		setListAdapter(adapter);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		ChatListAdapter.ViewHolder holder = (ChatListAdapter.ViewHolder) view.getTag();
		// The id is the row id the CursorAdapter reports for this position, and the conference
		// flag comes from the holder ChatListAdapter left on the row.
		ActivityNavigator.openChatScreen(getActivity(), id, holder.isConference);
	}

	private void dataSetChanged() {
		// changeCursor closes the previous cursor, so each refresh releases the old query result.
		adapter.changeCursor(DataProvider.getChatList());
	}

	@Override
	public void newMessage(long id, String jid, int logId, long time, long contactId, int account) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dataSetChanged();
			}
		});

	}
	
	@Override
	public void isReadReceived(long packetId, long isRead, String jid) {}

	@Override
	public void onPause() {
		super.onPause();
		DataProvider.setNewMessageListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing before re-registering picks up any message stored while the fragment was
		// paused and not listening.
		dataSetChanged();
		DataProvider.setNewMessageListener(this);
	}
	
	@Override
	public void onDestroyView() {
		// Closes the list's cursor together with its view.
		adapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_list_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.newChat:
			createNewChat();
			handled = true;
			break;
		
		default:
			// Items other than newChat are passed to the superclass, and its result is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	private void createNewChat() {
		ActivityNavigator.openInviteFriendsScreen(getActivity(), null);
	}
}

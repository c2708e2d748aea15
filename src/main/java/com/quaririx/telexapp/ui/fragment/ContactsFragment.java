/*
 * Lists contacts from DataProvider, filters them as the user types, and lets one row at a time
 * show chat, call and video controls after a long press. activatedView tracks that single row.
 * showControls hides the previous row's controls first, and any scroll state change hides them. A
 * plain tap on a row that is not a separator asks the hosting TabActivity to show that contact's
 * detail.
 */
package com.quaririx.telexapp.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.adapter.ContactsArrayAdapter;
import com.quaririx.telexapp.ui.adapter.ContactsArrayAdapter.ViewHolder;

import java.util.List;

public class ContactsFragment extends Fragment implements OnItemLongClickListener,
		TextWatcher, OnScrollListener, OnItemClickListener {

	private ListView listView;
	private List<TelexEntity> contacts;
	private EditText textEdit;
	private Activity context;

	private ContactsArrayAdapter arrayAdapter;
	
	/**
	 * Null when no row is showing controls.
	 */
	private View activatedView;
	
	/**
	 * Every row's buttons share this listener. It reads the contact from activatedView, which is
	 * set whenever the buttons are visible, because only the activated row shows them.
	 */
	private OnClickListener controlsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) activatedView.getTag();
			Utils.displayDialAndChatChooser(context, v.getId(), (TelexInternalContact) holder.telexContact);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts, container, false);
		context = getActivity();
		listView = (ListView) rootView.findViewById(R.id.contacts_list);
		textEdit = (EditText) rootView.findViewById(R.id.searchEdit);
		init();
		return rootView;
	}

	/**
	 * Method for initialize
	 */
	private void init() {
		// The Telex contacts are loaded first and passed to getContacts, which returns the list
		// the adapter shows.
		List<TelexEntity> telexContacts = DataProvider.getTelexContacts(null);
		contacts = DataProvider.getContacts(telexContacts);
		arrayAdapter = new ContactsArrayAdapter(context, contacts, controlsListener);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		textEdit.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Not implemented
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Not implemented
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit refilters the adapter with the whole current text. Android's Filter runs the
		// work off the UI thread and publishes the results later.
		arrayAdapter.getFilter().filter(s.toString());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showControls(view);
		// Returning true consumes the long press, so onItemClick does not also open the detail
		// screen.
		return true;
	}
	
	private void showControls(View view) {
		// Long-pressing the already activated row does nothing, so its controls stay shown.
		if (activatedView != view) {
			hideControls();
			ViewHolder holder = (ViewHolder) view.getTag();
			view.setBackgroundColor(getResources().getColor(R.color.application_main_color));
			hide(holder.telexIcon);
			unHide(holder.chatButton);
			unHide(holder.callButton);
			unHide(holder.videoCallButton);
			activatedView = view;
		}
	}
	
	private void hideControls() {
		if (activatedView != null) {
			ViewHolder holder = (ViewHolder) activatedView.getTag();
			activatedView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			// The Telex icon is restored only for Telex contacts, so other rows keep it hidden.
			if (holder.telexContact.isTelexContact()) {
				unHide(holder.telexIcon);
			}
			hide(holder.chatButton);
			hide(holder.callButton);
			hide(holder.videoCallButton);
			activatedView = null;
		}
	}
	
	public static void hide(View view) {
		view.setVisibility(View.GONE);
	}

	public static void unHide(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// ListView reuses row views while scrolling, so a highlighted view could come to show
		// another contact. Hiding the controls on any scroll state change avoids that.
		hideControls();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Not implemented
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openContactDetail(position);
	}

	private void openContactDetail(int position) {
		// Separator positions are header rows with no contact behind them, so taps on them are
		// ignored.
		if (!arrayAdapter.isSeparator(position)) {
			// The cast requires the fragment to be hosted by TabActivity.
			TabActivity tabActivity = (TabActivity) getActivity();
			TelexInternalContact contact = arrayAdapter.getContact(position);
			tabActivity.showContactsDetailFragment(contact);
		}
	}

}

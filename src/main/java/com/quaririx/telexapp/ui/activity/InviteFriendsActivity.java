/*
 * Lets the user pick contacts, then either returns them to the caller or opens a chat. A positive
 * "requestCode" extra selects the first behaviour; otherwise one contact opens that contact's chat
 * and several open group settings. The listed contacts leave out the ids in the "exclude" extra.
 * The first contact whose jid contains the "include" extra is taken off the list and added to
 * every selection.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends SelectableFriendsActivity {
	private TextView chatInviteButton;
	private boolean isRequest;
	private TelexContact contactToInclude;
	
	@Override
	protected View getControlPanel(LayoutInflater inflater) {
		View controlsContainer = inflater.inflate(R.layout.chat_invite_friends_controls_view, null, false);
		chatInviteButton = (TextView) controlsContainer.findViewById(R.id.inviteChatButton);
		chatInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onInviteClick();
			}
		});
		
		// isRequest is set only here, so it stays false until the control panel has been built.
		isRequest = getIntent().getIntExtra("requestCode", 0) > 0;
		
		return controlsContainer;
	}

	private void onInviteClick() {
		ArrayList<TelexContact> selectedContacts = getSelectedUser();
		
		// The pinned contact is added on every click, even when the user picked no one.
		if (contactToInclude != null) {
			selectedContacts.add(contactToInclude);
		}
		// In request mode the list goes back under "contacts" on the starting intent, via
		// setResult.
		if (isRequest) {
			getIntent().putExtra("contacts", selectedContacts);
			setResult(Activity.RESULT_OK, getIntent() );
		} else {
			// With zero contacts nothing is opened, but the activity still finishes.
			if (selectedContacts.size() > 1) {
				Intent intent = new Intent (this, GroupSettingsActivity.class);
				intent.putExtra("contacts", selectedContacts);
				startActivity(intent);
			} else if (selectedContacts.size() == 1) {
				//open chat screen for the selected contact
				long chatId = DataProvider.findOrCreateChat(selectedContacts.get(0).getJid(), false);
				ActivityNavigator.openChatScreen(this, chatId, false);
			}			
		}
		finish();
	}
	
	@Override
	protected void onSelectedUsersUpdate(int count) {
		// Example: count 2 with a pinned contact gives "Chat with 3 friends"; in request mode the
		// same count gives "Add 2 friends".
		String caption = isRequest ? "Add " + count + " friends" : "Chat with " + (contactToInclude != null ? count+1 : count) + " friends";
		chatInviteButton.setText(caption);
	}
	
	@Override
	protected List<TelexEntity> getContacts() {
		Intent intent = getIntent();
		
		long[] excludeArray = intent.getLongArrayExtra("exclude");
		// Stays null when no "exclude" extra was given, and that null is what DataProvider
		// receives.
		List<Long> excludes = null;
		if (excludeArray != null) {
			excludes = new ArrayList<Long>();
			for (long item : excludeArray) {
				excludes.add(item);
			}
		}
		List<TelexEntity> contacts = DataProvider.getTelexContacts(excludes);
		
		String contactToInclude = intent.getStringExtra("include"); 
		if (!StringUtils.isNullOrEmpty(contactToInclude)) {
			for (TelexEntity entity : contacts) {
				TelexContact contact = (TelexContact)entity;
				if (contact.getJid().contains(contactToInclude)) {
					this.contactToInclude = contact;
					// The loop stops right after this removal, so only the first matching contact
					// is pinned and iteration never continues over the changed list.
					contacts.remove(contact);
					break;
				}
			}
		}
		
		
		return contacts;
	}
}

/*
 * Settings of a group chat: its participants, its name and its notifications. Opened with the
 * "contacts" extra for a new group, or with "contacts" and "chat" for an existing one. Saving a new
 * group makes its room, invites the friends and opens the chat; leaving an existing group returns
 * result code 1, which closes the chat screen.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.ui.adapter.ParticipantsArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class GroupSettingsActivity extends ActionBarActivity implements View.OnClickListener {

	private static final int ADD_FRIENDS_REQUEST = 1;
	/**
	 * Result code that tells MultiChatActivity the user left the group.
	 */
	private static final int LEFT_GROUP = 1;

	private ArrayList<TelexContact> contacts;
	private final List<TelexContact> addedContacts = new ArrayList<TelexContact>();
	private TelexChat chat;
	private EditText groupNameEdit;
	private CheckBox notificationsBox;
	private ArrayAdapter<TelexContact> participantsAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_settings);
		contacts = (ArrayList<TelexContact>) getIntent().getSerializableExtra(ApplicationConstants.CONTACTS);
		chat = (TelexChat) getIntent().getSerializableExtra(ApplicationConstants.CHAT);

		groupNameEdit = (EditText) findViewById(R.id.groupName);
		notificationsBox = (CheckBox) findViewById(R.id.notifications);
		participantsAdapter = new ParticipantsArrayAdapter(this, contacts);
		((ListView) findViewById(R.id.participants)).setAdapter(participantsAdapter);
		findViewById(R.id.addFriendsButton).setOnClickListener(this);
		findViewById(R.id.saveButton).setOnClickListener(this);
		View leaveButton = findViewById(R.id.leaveButton);
		leaveButton.setOnClickListener(this);

		if (chat == null) {
			List<String> names = new ArrayList<String>();
			for (TelexContact contact : contacts) {
				names.add(contact.getName());
			}
			groupNameEdit.setText(TextUtils.join(", ", names));
			notificationsBox.setChecked(true);
			leaveButton.setVisibility(View.GONE);
		} else {
			groupNameEdit.setText(chat.getName());
			notificationsBox.setChecked(chat.isNotificationEnabled());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.addFriendsButton:
			addFriends();
			break;
		case R.id.saveButton:
			save();
			break;
		case R.id.leaveButton:
			leave();
			break;
		default:
			break;
		}
	}

	private void addFriends() {
		long[] exclude = new long[contacts.size()];
		for (int i = 0; i < exclude.length; i++) {
			exclude[i] = contacts.get(i).getId();
		}
		Intent intent = new Intent(this, InviteFriendsActivity.class);
		intent.putExtra(ApplicationConstants.REQUEST_CODE, ADD_FRIENDS_REQUEST);
		intent.putExtra(ApplicationConstants.EXCLUDE, exclude);
		startActivityForResult(intent, ADD_FRIENDS_REQUEST);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ADD_FRIENDS_REQUEST && resultCode == RESULT_OK) {
			List<TelexContact> selected = (List<TelexContact>) data.getSerializableExtra(ApplicationConstants.CONTACTS);
			for (TelexContact contact : selected) {
				if (!containsJid(contact.getJid())) {
					contacts.add(contact);
					addedContacts.add(contact);
				}
			}
			participantsAdapter.notifyDataSetChanged();
		}
	}

	private boolean containsJid(String jid) {
		for (TelexContact contact : contacts) {
			if (jid.equals(contact.getJid())) {
				return true;
			}
		}
		return false;
	}

	private void save() {
		Connection connection = LinphoneService.instance().getCurrentConnection();
		String name = groupNameEdit.getText().toString();
		try {
			if (chat == null) {
				String nick = StringUtils.getLoginFromJID(connection.getUser());
				String room = nick + System.currentTimeMillis() + ApplicationConstants.CONFERENCE + "." + connection.getServiceName();
				MultiUserChat multiUserChat = new MultiUserChat(connection, room);
				multiUserChat.join(nick);
				configureRoom(multiUserChat, name);
				inviteToRoom(connection, multiUserChat, contacts);

				chat = new TelexChat();
				chat.setChatUrl(room);
				chat.setName(name);
				chat.setNotificationEnabled(notificationsBox.isChecked());
				long chatId = DataProvider.saveTelexChat(chat);
				DataProvider.updateNotificationList();
				ActivityNavigator.openChatScreen(this, chatId, true);
			} else {
				inviteToRoom(connection, new MultiUserChat(connection, chat.getChatUrl()), addedContacts);
				chat.setName(name);
				chat.setNotificationEnabled(notificationsBox.isChecked());
				DataProvider.saveTelexChat(chat);
				DataProvider.updateNotificationList();
			}
			finish();
		} catch (XMPPException e) {
			e.printStackTrace();
			ToastManager.showNoNetworkConnection(this);
		}
	}

	/**
	 * Makes the room persistent and members-only, with the members' real JIDs visible to members,
	 * so that they can read its member list.
	 */
	private void configureRoom(MultiUserChat multiUserChat, String name) throws XMPPException {
		Form form = multiUserChat.getConfigurationForm().createAnswerForm();
		form.setAnswer("muc#roomconfig_roomname", name);
		form.setAnswer("muc#roomconfig_persistentroom", true);
		form.setAnswer("muc#roomconfig_membersonly", true);
		form.setAnswer("muc#roomconfig_whois", Collections.singletonList("anyone"));
		multiUserChat.sendConfigurationForm(form);
	}

	/**
	 * Makes each friend a member with its login reserved as its nickname (the nickname a member
	 * list reports), then invites it.
	 */
	private void inviteToRoom(Connection connection, MultiUserChat multiUserChat, List<TelexContact> friends) throws XMPPException {
		for (TelexContact friend : friends) {
			MUCAdmin grant = new MUCAdmin();
			grant.setTo(multiUserChat.getRoom());
			grant.setType(IQ.Type.SET);
			MUCAdmin.Item item = new MUCAdmin.Item("member", null);
			item.setJid(friend.getJid());
			item.setNick(StringUtils.getLoginFromJID(friend.getJid()));
			grant.addItem(item);

			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(grant.getPacketID()));
			connection.sendPacket(grant);
			IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (answer == null || answer.getError() != null) {
				throw new XMPPException("Membership of " + friend.getJid() + " not granted");
			}
			multiUserChat.invite(friend.getJid(), ApplicationConstants.INVITATION);
		}
	}

	private void leave() {
		Connection connection = LinphoneService.instance().getCurrentConnection();
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(chat.getChatUrl() + "/" + StringUtils.getLoginFromJID(connection.getUser()));
		connection.sendPacket(presence);
		DataProvider.deleteChat(chat.getId());
		setResult(LEFT_GROUP);
		finish();
	}
}

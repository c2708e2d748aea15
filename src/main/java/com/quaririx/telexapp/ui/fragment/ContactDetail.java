/*
 * Shows one contact: its name, photo, chat, call and video buttons, and a list of its phone
 * numbers and emails read from the device contacts provider. setContact must supply the contact
 * before the view is created, because init reads it; on recreation the contact comes back from
 * saved state. Only a positive internal id produces the provider queries, otherwise just the
 * contact's own name and photo URL are shown. The edit menu opens the system editor or insert
 * form, and refreshData runs again on return. Tapping a list row starts an email or a dial,
 * depending on whether its text is a valid email.
 */
package com.quaririx.telexapp.ui.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.Validator;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.database.TableConstants;
import com.quaririx.telexapp.entity.TelexInternalContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDetail extends Fragment implements OnClickListener {

	/**
	 * RIGHT_ELEM and LEFT_ELEM are the SimpleAdapter map keys: RIGHT_ELEM holds the phone or email
	 * value, shown in rightElem, and LEFT_ELEM holds its type label, shown in leftElem.
	 */
	public static final String RIGHT_ELEM = "first";
	public static final String LEFT_ELEM = "second";

	private static final String CONTACT = "contact";
	private static final int EDIT_CONTACT_REQUEST = 10;

	/**
	 * refreshData reads this projection by index: 0 is the name, 1 the thumbnail and 2 the
	 * has-phone flag.
	 */
	private static final String[] CONTACT_COLUMNS = { 
		TableConstants.NAME_FROM_CONTACTS,
		TableConstants.THUMBNAIL_FROM_CONTACTS, 
		ContactsContract.Data.HAS_PHONE_NUMBER, };

	private static final String[] PHONE_COLUMNS = { ContactsContract.CommonDataKinds.Phone.NUMBER, 
		ContactsContract.CommonDataKinds.Phone.TYPE };
	
	private static final String[] EMAIL_COLUMNS = { ContactsContract.CommonDataKinds.Email.DATA,
		ContactsContract.CommonDataKinds.Email.TYPE};
	

	private Context context;
	private TextView textView;
	private ImageView photo;
	private View callButton;
	private View chatButton;
	private View videoCallButton;
	private ListView listView;

	/**
	 * Holds the single selection argument used by every provider query. It stays null when the
	 * contact has no positive internal id, and then no query runs.
	 */
	private String[] contactId;
	private TelexInternalContact contact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contact_detail, container, false);
		context = rootView.getContext();
		textView = (TextView) rootView.findViewById(R.id.leftElem);
		photo = (ImageView) rootView.findViewById(R.id.picture);
		chatButton = rootView.findViewById(R.id.chatButton);
		callButton = rootView.findViewById(R.id.callButton);
		videoCallButton = rootView.findViewById(R.id.videoCallButton);
		listView = (ListView) rootView.findViewById(R.id.dataList);
		listView.setOnItemClickListener(listener);
		setHasOptionsMenu(true);
		
		// Without saved state, contact is whatever setContact supplied. A restored null is
		// replaced by an empty contact so that init can still call its getters.
		if (savedInstanceState != null) {
			contact = (TelexInternalContact) savedInstanceState.getSerializable(CONTACT);
			if (contact == null) {
				contact = new TelexInternalContact();
			}
		}
		
		init();

		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(CONTACT, contact);
	}
	
	private void init() {
		chatButton.setOnClickListener(this);
		callButton.setOnClickListener(this);
		videoCallButton.setOnClickListener(this);
		// An id of 0 or below leaves contactId unset, so the contact is shown only from its own
		// fields.
		if (contact.getInternalId() > 0) {
			contactId = new String[] { String.valueOf(contact.getInternalId()) };
		}
		refreshData();
	}
	
	private void refreshData() {
		String name = contact.getName();
		String photoUrl = contact.getPhotoThumbnailUrl();
		if (contactId != null) {
			// Cleared first, so removed phones and emails, or a contact no longer found, leave
			// no rows behind.
			listView.setAdapter(null);
			Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_COLUMNS, Contacts._ID + " = ?", contactId, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The provider's name and thumbnail replace the contact's own values only when
					// a matching row exists; otherwise the earlier values stay.
					name = cursor.getString(0);
					photoUrl = cursor.getString(1);
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					// HAS_PHONE_NUMBER is 0 when the contact has no numbers, and then the phone
					// query is skipped. Emails are always queried.
					int phones = cursor.getInt(2);
					if (phones > 0) {
						addPhonesToList(list);
					}
					addEmailsToList(list);
					// With no phones or emails the list stays empty.
					if (list.size() > 0) {
						SimpleAdapter simpleAdapter = new SimpleAdapter(context, list, R.layout.contact_detail_list_view, 
							new String[] { RIGHT_ELEM, LEFT_ELEM }, new int[] {	R.id.rightElem,	R.id.leftElem });
						listView.setAdapter(simpleAdapter);
					}
				}
				// The cursor is closed whether or not a row was found.
				cursor.close();
			}
		}
		
		textView.setText(name);
		ImageLoader.getInstance().displayImage(photoUrl, photo, TelexApplication.CONTACT_IMAGE_OPTIONS);
	}
	
	private void addEmailsToList(List<Map<String, String>> list) {
		Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI, EMAIL_COLUMNS, Email.CONTACT_ID + " = ?", contactId, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String email = cursor.getString(0);
				int type = cursor.getInt(1);
				// getTypeLabelResource maps the stored type code to a string resource, and getText
				// loads its localized label to show beside the address.
				list.add(createDataMap(email, getText(Email.getTypeLabelResource(type))));
			}
			cursor.close();
		}
	}

	private void addPhonesToList(List<Map<String, String>> list) {
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PHONE_COLUMNS, Phone.CONTACT_ID + " = ?", contactId, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String phone = cursor.getString(0);
				int type = cursor.getInt(1);
				list.add(createDataMap(phone, getText(Phone.getTypeLabelResource(type))));
			}
			cursor.close();
		}
	}
	
	private Map<String, String> createDataMap(String value, CharSequence type) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(RIGHT_ELEM, value);
		// SimpleAdapter binds plain strings, so the label CharSequence is converted here.
		map.put(LEFT_ELEM, type.toString());
		return map;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacd_detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.editContact:
			editContactClick();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void editContactClick() {
		Intent intent;
		// A contact already in the device contacts is opened in the system editor. Otherwise an
		// insert form is prefilled with the JID as the email and with the name.
		if (contact.getInternalId() > 0) {
			// Edit
			intent = new Intent(Intent.ACTION_EDIT);
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getInternalId());
			intent.setData(uri);
		} else {
			// Insert
			intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getJid());
			intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
		}
		// The result code is ignored: onActivityResult refreshes on any outcome, including cancel.
		startActivityForResult(intent, EDIT_CONTACT_REQUEST);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT_CONTACT_REQUEST:
			refreshData();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setContact(TelexInternalContact contact) {
		this.contact = contact;
	}
	
	private OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's rightElem holds the phone number or email value placed there by
			// createDataMap.
			TextView viewById = (TextView) view.findViewById(R.id.rightElem);
			String text = viewById.getText().toString();
			if (Validator.validEmail(text)) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", text, null));
				startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
			} else {
				// Everything except digits, # and + is stripped before validation; for example "+1
				// (555) 010-0199" becomes "+15550100199".
				String number = text.replaceAll("[^\\d#+]", "");
				if (Validator.isPhoneNumberValid(number)) {
					// The number is stored as recent before the dial chooser opens, together with
					// this contact's internal id.
					DataProvider.saveRecentNumber(number);
					Utils.createDialChooser(getActivity(), number, contact.getInternalId());
				} else {
					ToastManager.showShortToast(R.string.invaid_number_format, getActivity());
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The clicked button's id tells Utils whether to chat, call or video call this contact.
		Utils.displayDialAndChatChooser(getActivity(), v.getId(), contact);
	}
	
}

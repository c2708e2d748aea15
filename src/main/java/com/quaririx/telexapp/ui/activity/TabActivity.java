/*
 * Hosts five tabs: dialer, recents, friends, chats and settings. A TabHost serves only as the tab
 * strip and a ViewPager shows the content, and each one's change listener moves the other to the
 * same index. The contacts slot at position 2 can be swapped by the adapter between the contacts
 * list and a contact detail; the up button and the back key return it to the list. Confirming the
 * logout dialog signs out of the chat connection and stops the service on a worker thread. While
 * resumed, the activity registers itself as the application's current activity.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.AlertManager;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.ui.fragment.ChatListFragment;
import com.quaririx.telexapp.ui.fragment.ContactDetail;
import com.quaririx.telexapp.ui.fragment.ContactsFragment;
import com.quaririx.telexapp.ui.fragment.DialerFragment;
import com.quaririx.telexapp.ui.fragment.RecentFragment;
import com.quaririx.telexapp.ui.fragment.SettingsActivity;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Activity to manage main Tabs screen
 *
 */
public class TabActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, DialogInterface.OnClickListener {
	/**
	 * A started activity that returns this result code also makes this activity finish; see
	 * onActivityResult.
	 */
	public final static int CLOSE = RESULT_FIRST_USER;
	public final static int CONTACTS_TAB = 2;
	/**
	 * Indexed by tab position in createTabs, so the order must match getItem and
	 * getTranslatedTabs, and the array must have TAB_COUNT entries.
	 */
	private static final int[] tabDrawables = { R.drawable.tab_dialer_selector, R.drawable.tab_recents_selector, R.drawable.tab_friends_selector, R.drawable.tab_chats_selector, R.drawable.tab_settings_selector };
	private AppSectionsPagerAdapter appSectionsPagerAdapter;
	private ViewPager viewPager;
	private TabHost tabHost;
	/**
	 * Static so the static nested adapter can toggle the up arrow. init assigns it, so it holds
	 * the bar of the most recently created instance.
	 */
	private static ActionBar actionBar;
	private SettingsCache cache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		cache = SettingsCacheFactory.getSettingsCache(this);
		if (cache.isFirstLogin()) {
			handleFirstLogin();
		}
		init();
		createTabs();
		// Without a "TabNumber" extra the pager opens on position 3, the chats tab.
		int tabNumber = getIntent().getIntExtra("TabNumber", 3);

		viewPager.setCurrentItem(tabNumber);
		// when activity is shown, the soft keyboard will be hidden by default
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void handleFirstLogin() {
		cache.setIsFirstLogin(false);
		ActivityNavigator.openWelcomeActivity(this);
	}

	private void init() {
		// Titles must be in place before createTabs reads getPageTitle. The array has five
		// entries, so setTabName accepts it.
		AppSectionsPagerAdapter.setTabName(getTranslatedTabs());
		appSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
		appSectionsPagerAdapter.setReplaceListener(new FragmentReplaceListener() {
			@Override
			public void onFragmentChange() {
				hideIME();
			}
		});

		tabHost = (TabHost) findViewById(R.id.tabHost);
		// setup() is required before tabs can be added to a TabHost that was found by id.
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		actionBar = getSupportActionBar();

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(appSectionsPagerAdapter);
		viewPager.setOnPageChangeListener(this);
	}

	private void createTabs() {
		for (int i = 0; i < appSectionsPagerAdapter.getCount(); i++) {
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + i);

			// Every tab points at the same content id because the ViewPager, not the TabHost,
			// displays the pages.
			View view = getLayoutInflater().inflate(R.layout.tab_layout, null);
			TextView textView = (TextView) view.findViewById(R.id.tabLabel);
			ImageView imageView = (ImageView) view.findViewById(R.id.tabIcon);
			imageView.setImageResource(tabDrawables[i]);

			textView.setText(appSectionsPagerAdapter.getPageTitle(i));
			tabSpec.setIndicator(view);
			tabSpec.setContent(R.id.tabContent);
			tabHost.addTab(tabSpec);
		}
	}

	private String[] getTranslatedTabs() {
		String[] name = { getString(R.string.dialer), getString(R.string.recents),
				getString(R.string.friends), getString(R.string.chats), getString(R.string.settings) };
		return name;
	}

	/**
	 *
	 * This adapter manages the current fragment of the contacts tab and notifies about its changes
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		private static final int TAB_COUNT = 5;
		private FragmentReplaceListener replaceListener;
		private Fragment contactsFragment;
		private FragmentManager fragmentManager;
		private static String[] tabName = { "DIALER", "RECENTS", "CONTACTS", "SETTINGS", "CHAT" };

		/**
		 * Hides the keyboard through the listener, swaps the contacts slot to a detail for this
		 * contact and shows the up arrow.
		 */
		public void showContactsDetailFragment(TelexInternalContact contact) {
			if (replaceListener != null) {
				replaceListener.onFragmentChange();
			}
			ContactDetail detail = new ContactDetail();
			detail.setContact(contact);
			changeFragment(detail);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		/**
		 * Set arrays of tab names
		 *
		 * @param tabName
		 */
		public static void setTabName(String[] tabName) {
			// An array of any other length is ignored, and the previous names stay.
			if (tabName.length == TAB_COUNT) {
				AppSectionsPagerAdapter.tabName = tabName;
			}
		}

		public void onBackPressed() {
			changeFragment(new ContactsFragment());
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		public boolean isBackRequired() {
			return contactsFragment instanceof ContactDetail;
		}

		/**
		 * Removes the old fragment at once and then calls notifyDataSetChanged. The pager asks
		 * getItemPosition, gets POSITION_NONE for contact fragments, and calls getItem(2), which
		 * returns the new contactsFragment. If the slot was never created, contactsFragment is
		 * null and nothing changes.
		 */
		private void changeFragment(Fragment fragment) {
			if (contactsFragment != null) {
				fragmentManager.beginTransaction().remove(contactsFragment).commit();
				// the removal must be done before the pager looks the page's fragment up again
				fragmentManager.executePendingTransactions();
				contactsFragment = fragment;
				notifyDataSetChanged();
			}
		}

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
			case 0:
				fragment = new DialerFragment();
				break;

			case 1:
				fragment = new RecentFragment();
				break;

			case CONTACTS_TAB:
				// The held fragment is returned so a swap made by changeFragment is what the pager
				// shows. The other positions build a new fragment each time getItem is called.
				if (contactsFragment == null) {
					contactsFragment = new ContactsFragment();
				}
				fragment = contactsFragment;
				break;

			case 3:
				fragment = new ChatListFragment();
				break;

			default:
				fragment = new SettingsActivity();
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabName[position];
		}

		/**
		 * Notify adapter about changed fragment.
		 *
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-request contact fragments. -1 equals
			// PagerAdapter.POSITION_UNCHANGED, so every other page stays where it is.
			if ((object instanceof ContactsFragment) || (object instanceof ContactDetail)) {
				return POSITION_NONE;
			}
			return -1;
		}

		public void setReplaceListener(FragmentReplaceListener replaceListener) {
			this.replaceListener = replaceListener;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			appSectionsPagerAdapter.onBackPressed();
			break;
		case R.id.logout:
			logoutAction();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void logoutAction() {
		AlertManager.showLogoutDialog(this, this);
	}

	private void logout() {
		Thread logout = new Thread(new Runnable() {

			@Override
			public void run() {
				// The cache is marked signed out first, so it stays signed out even if sending or
				// disconnecting fails below.
				cache.setAuthenticated(false);
				try {
					// An unavailable presence with empty status and priority 1 is sent before
					// disconnecting. Any failure, such as a missing connection, is printed and
					// logout continues.
					Presence presence = new Presence(Presence.Type.unavailable, "", 1, Presence.Mode.away);
					Connection connection = LinphoneService.instance().getCurrentConnection();
					connection.sendPacket(presence);
					connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs on the worker thread: it stops the service, opens login and finishes this
				// activity.
				stopService(new Intent(TabActivity.this, LinphoneService.class));
				ActivityNavigator.openLoginScreen(TabActivity.this);
				finish();
			}
		});
		logout.start();
	}

	@Override
	public void onBackPressed() {
		// Inside a contact detail, back returns to the contacts list instead of leaving the
		// activity.
		if (viewPager.getCurrentItem() == CONTACTS_TAB
				&& appSectionsPagerAdapter.isBackRequired()) {
			appSectionsPagerAdapter.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tab_activity_actions, menu);
		return true;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// do nothing
	}

	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
		// The up arrow appears only on the contacts tab while it shows a detail.
		actionBar.setDisplayHomeAsUpEnabled(position == CONTACTS_TAB
				&& appSectionsPagerAdapter.isBackRequired());
		hideIME();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// do nothing
	}

	public void hideIME() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The pager's onPageSelected then sets the tab again to this same index, which keeps the
		// two views in step.
		int pos = tabHost.getCurrentTab();
		viewPager.setCurrentItem(pos);
	}

	public void showContactsDetailFragment(TelexInternalContact contact) {
		appSectionsPagerAdapter.showContactsDetailFragment(contact);
	}

	@Override
	protected void onPause() {
		// The application holds this activity only between onResume and onPause, and null
		// otherwise.
		TelexApplication.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TelexApplication.setCurrentActivity(this);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == CLOSE) {
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is not checked, so any dialog button wired to this listener logs out.
		logout();
	}
}

package com.quaririx.telexapp.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.async.ReconnectionTask;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.dto.Config;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.listener.GroupInvitationListener;
import com.quaririx.telexapp.listener.IncomingFileListener;
import com.quaririx.telexapp.listener.MessageReadListener;
import com.quaririx.telexapp.listener.XmppPacketListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * Keeps the signed-in session: the one XMPP connection with its listeners, the contacts taken from
 * its roster, and the SIP account.
 */
public class LinphoneService extends Service {

	private static final int XMPP_PORT = 5222;
	private static volatile LinphoneService instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile XMPPConnection connection;
	private volatile boolean connected;
	private volatile boolean error;
	private volatile boolean sipEnabled;
	private SettingsCache cache;

	public static LinphoneService instance() {
		return instance;
	}

	public static boolean isReady() {
		return instance != null;
	}

	/**
	 * Signs the user out: stops the service, clears the signed-in flag and opens login.
	 */
	public static void dropUser(Context context) {
		context.stopService(new Intent(context, LinphoneService.class));
		SettingsCacheFactory.getSettingsCache(context).setAuthenticated(false);
		ActivityNavigator.openLoginScreen(context);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cache = SettingsCacheFactory.getSettingsCache(this);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isConnected()) {
			error = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, "xmpp-connect").start();
		}
		return START_NOT_STICKY;
	}

	private void connect() {
		try {
			Config config = cache.getConfig();
			ConnectionConfiguration configuration = new ConnectionConfiguration(config.getXmpp(), XMPP_PORT, config.getXmpp());
			configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			configuration.setReconnectionAllowed(false);
			XMPPConnection xmpp = new XMPPConnection(configuration);
			xmpp.connect();
			xmpp.login(config.getXmppLogin(), config.getXmppPassword());
			connection = xmpp;
			registerListeners(xmpp);
			synchronizeContacts(xmpp.getRoster());
			DataProvider.updateNotificationList();
			sipEnabled = LinphoneCallController.getInstance().startLinphone(this, LinphoneManagerPreferences.createLinphonePreferences(
					"sip:" + config.getSipLogin() + "@" + config.getSip(), config.getSipPasword()));
			cache.setAuthenticated(true);
			connected = true;
		} catch (Exception e) {
			e.printStackTrace();
			error = true;
		}
	}

	private void registerListeners(final XMPPConnection xmpp) {
		ProviderManager providers = ProviderManager.getInstance();
		providers.addExtensionProvider(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
		providers.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());

		xmpp.addPacketListener(new XmppPacketListener(),
				new OrFilter(new PacketTypeFilter(Message.class), new PacketTypeFilter(Presence.class)));
		final MessageReadListener messageReadListener = new MessageReadListener();
		xmpp.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
				messageReadListener.onReceiptReceived(packet.getFrom(), packet.getTo(), receipt.getId());
			}
		}, new PacketExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));
		MultiUserChat.addInvitationListener(xmpp, new GroupInvitationListener());

		FileTransferManager fileTransferManager = new FileTransferManager(xmpp);
		fileTransferManager.addFileTransferListener(new IncomingFileListener(this));
		TelexApplication.setFileTransferManager(fileTransferManager);

		xmpp.getRoster().addRosterListener(new RosterListener() {
			@Override
			public void entriesAdded(Collection<String> addresses) {
				synchronizeContacts(xmpp.getRoster());
			}

			@Override
			public void entriesUpdated(Collection<String> addresses) {
				synchronizeContacts(xmpp.getRoster());
			}

			@Override
			public void entriesDeleted(Collection<String> addresses) {
			}

			@Override
			public void presenceChanged(Presence presence) {
			}
		});
		xmpp.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onConnectionLost();
					}
				});
			}

			@Override
			public void connectionClosed() {
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
	}

	private void onConnectionLost() {
		Activity activity = TelexApplication.getCurrentActivity();
		ToastManager.showConnectionLost(activity != null ? activity : this);
		if (activity != null) {
			new ReconnectionTask(activity).execute();
		}
	}

	/**
	 * Stores the roster's people as contacts (rooms on the roster are left out), each matched to the
	 * phone-book contact whose number is its login.
	 */
	private void synchronizeContacts(Roster roster) {
		try {
			List<TelexInternalContact> contacts = new ArrayList<TelexInternalContact>();
			for (RosterEntry entry : roster.getEntries()) {
				String jid = entry.getUser();
				if (jid.contains(ApplicationConstants.CONFERENCE)) {
					continue;
				}
				String login = StringUtils.getLoginFromJID(jid);
				TelexInternalContact contact = DataProvider.getInternalContactByPhone(login);
				if (contact == null) {
					contact = new TelexInternalContact();
					contact.setName(entry.getName() != null ? entry.getName() : login);
				}
				contact.setJid(jid);
				contacts.add(contact);
			}
			DataProvider.updateContactData(contacts);
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastManager.showCannotSynchronize(LinphoneService.this);
				}
			});
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public Connection getCurrentConnection() {
		return connection;
	}

	/**
	 * True once the session is set up, while its connection is signed in.
	 */
	public boolean isConnected() {
		return connected && connection.isConnected() && connection.isAuthenticated();
	}

	public boolean isError() {
		return error;
	}

	public boolean isSipEnabled() {
		return sipEnabled;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		connected = false;
		LinphoneManager.getInstance().stopLinphone();
		if (connection != null) {
			connection.disconnect();
		}
		super.onDestroy();
	}
}

/*
 * Static helpers that sit between screens, the local data layer, the call controller and the XMPP
 * connection. Contact and chat buttons go through displayDialAndChatChooser into startCallOrChat,
 * which picks chat, SMS, an in-app voice call or a dial chooser. That chooser in turn leads to
 * sipCall or phoneCall. restRequest sends JSON to the REST service with one shared header map and
 * parses the reply into the caller's response type. Incoming XMPP file offers are accepted or
 * rejected by file extension, and both call notifications share one notification id.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.dto.BaseResponse;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.listener.LoadCompleteListener;
import com.quaririx.telexapp.nofification.FileLoadNotifier;

import datadroid.exception.ConnectionException;
import datadroid.network.NetworkConnection;
import datadroid.network.NetworkConnection.ConnectionResult;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class Utils {
	
	/**
	 * Shared by every restRequest, so each request is sent as JSON; it is filled once in the
	 * static block and not changed afterwards.
	 */
	private static final HashMap<String, String> headerMap = new HashMap<String, String>();
	static{
		headerMap.put("Content-Type", "application/json");
	}
	
	/**
	 * Keys each contact by its internal id. Every element must be a TelexInternalContact or the
	 * cast throws ClassCastException, and a later contact with a repeated id replaces the earlier
	 * one.
	 */
	public static Map<Long, TelexContact> createMapFromList(
			final List<TelexEntity> telexContacts) {
		Map<Long, TelexContact> telexContactMap = new HashMap<Long, TelexContact>();
		for (TelexEntity telexEntity : telexContacts) {
			TelexInternalContact telexContact = (TelexInternalContact) telexEntity;
			telexContactMap.put(telexContact.getInternalId(), telexContact);
		}
		return telexContactMap;
	}
	
	/**
	 * Maps room nickname to JID and skips affiliates whose nickname is null or empty; when two
	 * share a nickname the later one wins.
	 */
	public static Map<String, String> createAffiliateMap( Collection<Affiliate> users) {
        HashMap<String, String> affiliateMap = new HashMap<String, String>();
        String nickname;
        for (Affiliate user : users) {
            nickname = user.getNick();
            if (!StringUtils.isNullOrEmpty(nickname)) {
                affiliateMap.put(nickname, user.getJid());
            }
        }
        return affiliateMap;
    }
	
	/**
	 * Builds a name from at most the first three items that service discovery returns, each cut to
	 * its login part and joined by comma and space, so items a, b, c, d give "a, b, c". No items
	 * give an empty string, and a discovery failure falls back to the login part of the chat JID
	 * itself.
	 */
	public static String createChatNameFromChatOccupants( final Connection connection, final String chatJID ) {
        ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(connection);
        StringBuilder stringBuilder = new StringBuilder();
        int index;
        String discoveredItemJID;
        try {
			DiscoverItems discoverItems = discoManager.discoverItems( chatJID );
			Iterator<DiscoverItems.Item> iterator = discoverItems.getItems();

			index = 0;
			while( iterator.hasNext() && index < 3) {
			    DiscoverItems.Item item = iterator.next();
			    // Strips the room part first, then the JID domain, leaving the bare login.
			    discoveredItemJID = StringUtils.getLoginFromMUCId(item.getEntityID());
			    discoveredItemJID = StringUtils.getLoginFromJID(discoveredItemJID);
			    if( index > 0 ) {
			        stringBuilder.append(", ");
			    }
			    stringBuilder.append(discoveredItemJID);
			    ++ index;
			}
			
		} catch (XMPPException e) {
			e.printStackTrace();
			return StringUtils.getLoginFromJID(chatJID);
		}
        return stringBuilder.toString();
    }
	
	public static void createDialChooser(final Activity context,
			final String number, final long contactId) {

		// Entry order matters: position 0 in the picker goes to the in-app call and any other
		// position goes to the phone dialer.
		String[] items = { context.getString(R.string.quaririx),
				context.getString(R.string.phone) };
		AlertManager.showListPicker(context, items, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					sipCall(context, number, contactId);
				} else {
					phoneCall(context, number);
				}
			}
		});

	}
	
	/**
	 * Saves the number to recent numbers before handing a tel: URI to the dialer.
	 */
	private static void phoneCall(final Context context, final String number) {
		DataProvider.saveRecentNumber(number);
		ActivityNavigator.gotoActionCall(context, Uri.fromParts("tel", number, null));
	}

	private static void sipCall(final Activity context, final String number,
			final long id) {
		// fetch some basic info for number if we have it
		TelexContact contact = DataProvider.getTelexContactFromPhoneBook(id, number);
        // Removes spaces, parentheses and hyphens so the number can serve as the call address,
        // turning "+1 (555) 010-99" into "+155501099". The looked-up contact is used directly, so
        // it must be non-null.
        contact.setJid(number.replaceAll("[\\s()-]+", ""));
		LinphoneCallController.getInstance().makeVoiceCall(context, contact);
	}
	
	/**
	 * Plays a raw resource once. The player releases itself on completion, so callers keep no
	 * reference to it.
	 */
	public static void playRawSound(final Context context, final int id){
        final MediaPlayer mp = MediaPlayer.create(context, id);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }
	
	public static void showIncomingNotification(final Context context, final Intent notifIntent) {
		showCallNotification(context, notifIntent, R.string.incoming_call);
	}

	public static void showOutgoingNotification(final Context context, final Intent notifIntent) {
		showCallNotification(context, notifIntent, R.string.outgoing_call);
	}

	/**
	 * Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its extras
	 * with those of the newest intent. Ongoing stops the user from swiping the notice away.
	 */
	private static void showCallNotification(final Context context, final Intent notifIntent, final int caption) {
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(context.getString(caption))
		.setSmallIcon(R.drawable.small_icon)
		.setContentIntent(PendingIntent.getActivity(context, 1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT))
		.setOngoing(true);
		
		// A fixed id means incoming and outgoing notices replace each other instead of stacking.
		notificationManager.notify(ApplicationConstants.CALL_NOTIFICATION_ID, builder.build());
	}
	
	/**
	 * Serialises request to JSON only when it is non-null, runs the connection and parses the body
	 * into clazz with Gson. Callers read HTTP status codes from the ConnectionException and treat
	 * a null result as a failed request.
	 */
	public static <T extends BaseResponse> T restRequest(final Context context, final Object request, final String path, final Class<T> clazz) throws ConnectionException{
		Gson gson = new Gson();
		NetworkConnection networkConnection = new NetworkConnection(context, path);
		networkConnection.setHeaderList(headerMap);
		if(request != null){
			String postText = gson.toJson(request);
			networkConnection.setPostText(postText);
		}
		
		ConnectionResult res = networkConnection.execute();
		return gson.fromJson(res.body, clazz);
	}
	
	/**
	 * Any part of a second counts as a whole one: 1500 ms gives 2000, while 1000 ms stays 1000
	 * and 0 stays 0. The int cast limits the result to about 2.1 billion seconds.
	 */
	public static long roundUpToSeconds(final long millis){
		return (int)Math.ceil(millis / 1000.0) * 1000L;
	} 
	
	public static void displayDialAndChatChooser(final Activity activity, final int viewId, final TelexInternalContact telexContact){
		
		// Video calls stop here with a notice before any numbers are loaded.
		if(viewId == R.id.videoCallButton){
			ToastManager.showComingSoon(activity);
			return;
		}
		
		final boolean isTelexContact = telexContact.isTelexContact();
		// The list is appended to below, so it must be mutable. A Telex contact's JID goes last
		// and is later told apart from phone numbers by its "@".
		final List<String> numbers = DataProvider.getUserNumbers(telexContact.getInternalId());
		
		if(isTelexContact){
			numbers.add(telexContact.getJid());
		}
		
		final int numbersCount = numbers.size();
		// Several entries open a picker whose chosen position indexes straight into numbers; one
		// entry goes straight through, and none shows a no-phone notice.
		if(numbersCount > 1){
			AlertManager.showPhonePicker(activity, numbers, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					dialog.dismiss();
					startCallOrChat(activity, numbers.get(position), viewId, telexContact);
				}
			});
		}else if(numbersCount > 0){
			startCallOrChat(activity, numbers.get(0), viewId, telexContact);
		}else{
			ToastManager.showContactHasNoPhone(activity);
		}
	}
	

	/**
	 * An "@" marks the entry as a JID. Chat buttons open the in-app chat for a JID and the SMS app
	 * for a number, while call buttons start an in-app voice call for a JID and offer the dial
	 * chooser for a number. Any other view id does nothing.
	 */
	private static void startCallOrChat(final Activity activity, final String number, final int viewId, final TelexInternalContact contact){
		final boolean isJID = number.contains("@");
		switch(viewId){
		case R.id.chatButton: 
			if(isJID){
				openChat(activity, number);
			}else{
				startSMSActivity(activity, number);
			}
			break;
		case R.id.callButton:
			if(isJID){
				makeVoiceCall(activity, contact);
			}else{
				createDialChooser(activity, number, contact.getInternalId());
			}
			
			break;
		}
	}

	private static void startSMSActivity(final Context context,
			final String number) {
		try{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		    // NEW_TASK lets the intent start from a context that is not an activity.
		    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    sendIntent.setData(Uri.parse("sms:" + number));
		    context.startActivity(sendIntent);
		}catch (Exception e) {
			 ToastManager.showContactHasNoAccount(context);
		}
	   

	}

	
	private static void makeVoiceCall(final Activity activity, final TelexContact contact){
		LinphoneCallController.getInstance().makeVoiceCall(activity, contact);
	}
	
	private static void openChat(final Activity context, final String JID){
		// Reuses the existing chat for this JID or creates one, then opens the screen by that
		// chat's id.
		long chatId = DataProvider.findOrCreateChat(JID, false);
		ActivityNavigator.openChatScreen(context, chatId, false);
	}
	
	public static void receiveFile(final FileTransferRequest fileTransferRequest, final LoadCompleteListener loadCompleteListener) {
		// Keeps only the last path component of the sender's name, so "dir/photo.JPG" is saved as
		// "photo.JPG" in downloads.
		final String filename = new File(fileTransferRequest.getFileName()).getName();
		final int fileType = getFileType(filename);
		// Only video, audio and image files, which all have positive codes, are accepted; -1 leads
		// to rejection.
		if(fileType > 0){
			IncomingFileTransfer transfer = fileTransferRequest.accept();
			// The notifier gets the file type and target path before the transfer starts, and then
			// watches the transfer's progress.
			FileLoadNotifier fileLoadNotifier = new FileLoadNotifier(LinphoneService.instance(), 0l, loadCompleteListener);
			fileLoadNotifier.setFileType(fileType);
			File receivedFile = DataProvider.getFileFromDownloads(filename);
			fileLoadNotifier.setFilePath(receivedFile.getAbsolutePath());
			try {
				// A failure to receive after the offer was accepted is only logged, and the
				// notifier is not started.
				transfer.recieveFile(receivedFile);
				fileLoadNotifier.monitorProgress( transfer );
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} else{
			rejectRequest(fileTransferRequest);
		}
	}
	
	public static void rejectRequest(final FileTransferRequest fileTransferRequest){
		// Accepts null so callers can pass a missing request.
		if(fileTransferRequest != null){
			fileTransferRequest.reject();
		}
	}
	
	
	// 1 - video, 2 - audio, 3 - image, -1 - unsupported
	private static int getFileType(final String fileName){
		// The first matching group wins: "Clip.MOV" gives 1, while "notes.txt" stays -1.
		int type = -1;
		if(haveResolution(fileName, ".mp4", ".mov", ".mkv", ".m4v")){
			type = 1;
		}else if(haveResolution(fileName, ".mp3", ".3gp")){
			type = 2;
		}else if(haveResolution(fileName, ".jpg", ".jpeg", ".png")){
			type = 3;
		}
		
		return type;
	}
	
	private static boolean haveResolution(final String fileName, final String ... resolutions){
		boolean have = false;
		for(String resolution : resolutions){
			// Lower-casing with a fixed English locale makes the match case-insensitive whatever
			// the device locale, so the extensions passed in must be lower case.
			if(fileName.toLowerCase(Locale.ENGLISH).endsWith(resolution)){
				have = true;
				break;
			}
		}
		
		return have;
	}
}

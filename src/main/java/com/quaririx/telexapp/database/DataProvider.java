/*
 * Static access point that other code calls for stored chats, messages, contacts, recent calls and
 * media files. init must be called once with the application before the other methods, since it
 * sets the shared dbService and context fields they rely on. Most methods just forward to
 * DbService. The rest query the device contacts through the content resolver and merge those rows
 * with contacts the app already knows. They also pick storage folders for recordings, photos,
 * video and downloads, and create or delete cached video thumbnails named by the hash code of the
 * media path.
 */
package com.quaririx.telexapp.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.TelexContactComparator;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.SimpleChatMessage;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.listener.NewMessageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

public class DataProvider {
	/**
	 * Subfolder names under QuariRixFiles; getExternalTelexDirectory maps any other type string to
	 * DOWNLOADS.
	 */
	public static final String DOWNLOADS = "Downloads";
	public static final String PICTURES = "Pictures";
	public static final String RECORDS = "Records";
	public static final String VIDEO = "Video";

    /**
     * The class holds only static members and cannot be instantiated from outside.
     */
    private DataProvider() {
	}

    /**
     * Both fields stay null until init runs, so any call that reads them before then throws a
     * NullPointerException.
     */
    private static TelexApplication context;
    private static DbService dbService;
	/**
	 * getContacts reads this projection by index: 0 is the contact id, 2 the name and 3 the
	 * thumbnail; LOOKUP_KEY at index 1 is not read.
	 */
	private static final String[] CONTACT_COLUMNS = {BaseColumns._ID, ContactsContract.Data.LOOKUP_KEY, TableConstants.NAME_FROM_CONTACTS, TableConstants.THUMBNAIL_FROM_CONTACTS};
	/**
	 * getInternalContactByPhone reads this as 0 contact id, 1 name, 2 thumbnail.
	 */
	private static final String[] CONTACT_COLUMNS_PHONE = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, TableConstants.NAME_FROM_CONTACTS, TableConstants.THUMBNAIL_FROM_CONTACTS};

    public static void init(TelexApplication application) {
		dbService = new DbService(application);
		context = application;

	}



	public static Cursor getChatList() {
		return dbService.getChatList();
	}

	public static void save(Message message, boolean isOutgoing) {
		dbService.save(message, isOutgoing);
	}

	public static TelexChat getChat(long chatID) {
		return dbService.getChat(chatID);
	}

	public static Collection<? extends ChatMessage> getChatMessages(long chatID) {
		return dbService.getChatMessages(chatID);
	}

	/**
	 * Forwards to DbService.save with a fixed false as its last argument.
	 */
	public static void save(Message message,boolean isOutgoing, long chatID) { dbService.save(message,isOutgoing, chatID,false);
	}

	/**
	 * Changes the caller's list: each phone-book contact whose id is a key in the map takes the id
	 * and jid of the matching TelexContact, and that TelexContact is removed from telexContacts.
	 * Whatever is left is appended, so app contacts with no phone-book match still appear.
	 */
	public static List<TelexEntity> getContacts(final List<TelexEntity> telexContacts) {
		Map<Long, TelexContact> telexContactMap = Utils.createMapFromList(telexContacts);
		final List<TelexEntity> contactList = new ArrayList<>();

		ContentResolver contactResolver = context.getContentResolver();
		// Only contacts with a phone number and a non-null name are returned; the comparator sort
		// afterwards decides the final order.
		Cursor cursor = contactResolver.query(
				ContactsContract.Contacts.CONTENT_URI,
				CONTACT_COLUMNS,
				    ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1' AND " +
                    TableConstants.NAME_FROM_CONTACTS + " IS NOT NULL ",
                null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(2);
				if (name != null) {
					TelexInternalContact contact = new TelexInternalContact();
                    long id = cursor.getLong(0);
                    contact.setInternalId(id);
					contact.setName(name);
					if (telexContactMap.containsKey(id)) {
						TelexContact bufferContact = telexContactMap.get(id);
						contact.setId(bufferContact.getId());
						contact.setJid(bufferContact.getJid());
                        // Removing the matched entry keeps the later addAll from adding the same
                        // person twice. For example, with map keys 5 and 9 and only contact 5 in
                        // the phone book, the result holds the merged contact 5 plus the
                        // TelexContact for 9.
                        telexContacts.remove(bufferContact);
					}
					contact.setPhotoThumbnailUrl(cursor.getString(3));
					contactList.add(contact);
				}
			}
            // Runs only when the cursor is non-null; if the query returns null, the method returns
            // an empty list and the app contacts are not added.
            contactList.addAll(telexContacts);
			Collections.sort(contactList, new TelexContactComparator());
			cursor.close();
		}
		return contactList;
	}

	public static long findOrCreateChat(String name, boolean isGroupChat) {
		return dbService.findOrCreateChat(name, isGroupChat);
	}

	public static long saveMessage(long chatID, String path, int type, int duration) {
		// Fills the remaining DbService.saveMessage parameters with 0, false and null.
		return dbService.saveMessage(chatID, 0, path, type, false, duration, null);
	}

    public static void saveMessage(String phone, String path, int type, int duration) {
        dbService.saveMessage(phone, path, type, duration);
    }

	public static void setNewMessageListener(NewMessageListener newMessageListener) {
		dbService.setNewMessageListener(newMessageListener);
	}

	public static NewMessageListener getNewMessageListener() {
		return dbService.getNewMessageListener();
	}

	/**
	 * Prefers the app's external cache and falls back to the internal cache when
	 * getExternalCacheDir returns null, as it does when external storage is unavailable.
	 */
	public static File getCacheDirectory() {
		File directory = context.getExternalCacheDir();
		if (directory == null) {
			directory = context.getCacheDir();
		}
		return directory;
	}

    public static void createThumbnail(String videoFileName) {
        // The thumbnail is named by the decimal hashCode of the video path, the same key
        // deleteMedia uses through getFileFromCache; a hash of -42 gives a file named "-42".
        File thumbnailFile = new File(getCacheDirectory(), String.valueOf(videoFileName.hashCode()));
        try {
            if (!thumbnailFile.exists()) {
                thumbnailFile.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(thumbnailFile);
            // createVideoThumbnail can return null for an unreadable video; the resulting
            // exception is caught below, after the stream is closed, and the empty file stays.
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFileName, MediaStore.Images.Thumbnails.MINI_KIND);
                // FileOutputStream truncates the file, so each call replaces any earlier thumbnail
                // with a JPEG at quality 90.
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getFileForRecord() {
        File directory = getFilesDirectory(RECORDS);
        // Names come from the current time in milliseconds, so two calls in the same millisecond
        // get the same path.
        return new File(directory, System.currentTimeMillis() + ".3gp").getAbsolutePath();
    }

    public static String getFileForVideo() {
        File directory = getFilesDirectory(VIDEO);
        return new File(directory, System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * Returns the File itself rather than a path string, unlike the record and video variants.
     */
    public static File getFileForPhoto() {
        File directory = getFilesDirectory(PICTURES);
        return new File(directory, System.currentTimeMillis() + ".jpg");
    }

	public static File getFileFromDownloads(String name) {
		File directory = getFilesDirectory(DOWNLOADS);
		// The timestamp is put directly in front of the name with no separator: a time of 123 and
		// "a.pdf" give "123a.pdf".
		return new File(directory, System.currentTimeMillis() + name);
	}


	/**
	 * Uses the external QuariRixFiles subfolder only when storage is mounted and a type is given;
	 * otherwise all types share the internal files directory.
	 */
	private static File getFilesDirectory(String fileType) {
		File directory;
		String state = Environment.getExternalStorageState();
		// A null fileType always falls back to the internal files directory, which also shields
		// the String switch in getExternalTelexDirectory from null.
		if (Environment.MEDIA_MOUNTED.equals(state) && fileType != null) {
			directory = getExternalTelexDirectory(fileType);
		} else {
			directory = context.getFilesDir();
		}
		return directory;
	}


	private static File getExternalTelexDirectory(String fileType) {
		File publicDirectory = Environment.getExternalStorageDirectory();
		// The folder sits at the root of shared external storage, not in an app-specific
		// directory; the results of mkdirs are ignored, so the path is returned even if creation
		// fails.
		File folder = new File(publicDirectory, "QuariRixFiles");
		if (!folder.exists()) {
			folder.mkdirs();
		}

        String dirName;

        switch (fileType) {
            case RECORDS:
                dirName = RECORDS;
                break;
            case PICTURES:
                dirName = PICTURES;
                break;
            case VIDEO:
                dirName = VIDEO;
                break;
            default:
                dirName = DOWNLOADS;
                break;
        }

        folder = new File(folder, dirName);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * mediaUrl is used as a file name inside the cache directory; deleteMedia passes the hash
	 * string of a stored path here.
	 */
	public static File getFileFromCache(String mediaUrl) {
		return new File(getCacheDirectory(), mediaUrl);
	}

    public static List<TelexEntity> getTelexContacts(List<Long> excludes) {
        return dbService.getTelexContacts(excludes);
    }

    public static void saveGroupChatMessage(String body, String chatUrl, String sender, String packetID) {
        dbService.saveGroupChatMessage(body, chatUrl, sender, packetID);
    }

    public static void saveGroupChat(String url, String name) {
        dbService.saveGroupChat(url, name);
    }

    public static void saveGroupChatMessage(String path, long chatID, int mediaType, String packet) {
        dbService.saveGroupChatMessage(path,chatID,mediaType,packet);
    }

    public static long saveTelexChat(TelexChat telexChat) {
        return dbService.saveNewGroupChat(telexChat);
    }

    public static void deleteChat(long chatID) {
        dbService.deleteChat(chatID);
    }

    public static Map<Long, TelexContact> updateTelexChatInfo(Map<String, String> jidChatId,  long chatId) {
     return dbService.updateTelexChatInfo(jidChatId, chatId);
    }

    public static Map<Long, List<String>> getMultichatIconsMap() {
        return dbService.getMultiChatIconsMap();
    }

    public static void setChatMessagesAsRead(long chatID) {
        dbService.setChatMessagesAsRead(chatID);
    }

    public static void updateNotificationList() {
        dbService.updateNotificationList();
    }

    public static void createAndSetAccount(String jid) {
        dbService.createAndSetAccount(jid);
    }

    /**
     * Returns the length in milliseconds from MediaPlayer.getDuration, or 0 when the source cannot
     * be read with an IOException; the player is released on every path.
     */
    public static int getDurationFromAudioFile(String name) {
        int duration = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(name);
            mp.prepare();
            duration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            mp.release();
        }
        return duration;
    }

    public static TelexContact getTelexContact(String jid) { return dbService.getTelexContact(jid);     }

    /**
     * An id of 0 or less returns an empty list without querying.
     */
    public static List<String> getUserNumbers(long id) {
        List<String> phoneNumbers = new ArrayList<>();
        if (id > 0) {
        // The contact id is bound through the ? placeholder instead of being joined into the
        // selection string.
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(id)}, null);

        while (phones.moveToNext()) {
            String phoneNumber = phones.getString(0);
            phoneNumbers.add(phoneNumber);
        }
        phones.close();
        }
        return phoneNumbers;
    }

    /**
     * Reads column 0 as the id, 1 as the path and 2 as the type; rows whose file no longer exists
     * on disk are skipped, so the list can be shorter than the cursor.
     */
    public static List<SimpleChatMessage> getChatMediaHistory(long chatID) {
        List<SimpleChatMessage> historyList = new ArrayList<>();
        Cursor media = dbService.getChatMediaHistoryCursor(chatID);
        if(media != null) {
            while (media.moveToNext()) {
                String mediaPath = media.getString(1);
                if(new File(mediaPath).exists()) {
                    SimpleChatMessage chatMessage = new SimpleChatMessage();
                    chatMessage.setId(media.getLong(0));
                    chatMessage.setMessage(mediaPath);
                    chatMessage.setType(media.getInt(2));
                    historyList.add(chatMessage);
                }
            }
            media.close();
        }
        return historyList;
    }

    public static Cursor getMessagesByIDs(List<Long> selected) {
        return dbService.getMessagesByIDs(selected);
    }

    /**
     * For each selected message, deletes the cached thumbnail named by the hashCode of its stored
     * path (column 1), then deletes the message row by its id (column 0); the media file at that
     * path is left on disk.
     */
    public static void deleteMedia(List<Long> checked) {
        Cursor media = dbService.getMessagesByIDs(checked);
        boolean isRecordExist = media.moveToFirst();
        while (isRecordExist) {
            String mediaPath = media.getString(1);
            File fileForDel = getFileFromCache(String.valueOf(mediaPath.hashCode()));
            if(fileForDel != null) {
                fileForDel.delete();
            }
            dbService.deleteMessage(media.getLong(0));
            isRecordExist = media.moveToNext();
        }
        media.close();
    }

    public static void deleteMessage(long messageID) {
        dbService.deleteMessage(messageID);
    }

    public static void setMessageRead(String receiptId) { dbService.setMessageRead(receiptId); }

    public static void setMessageRead(long messageID) { dbService.setMessageRead(messageID); }

    public static List<String> getMediaPaths(List<Long> ids) {
        return dbService.getMediaPaths(ids);
    }

    public static void saveRecentNumber(String number) {
        dbService.saveRecentNumber(number);
    }

    public static void saveRecentCall(long userId, String text, boolean isPhoneCall) {
        dbService.saveRecentCall(userId, text, isPhoneCall);
    }

    public static Cursor getRecentCursor() {
        return dbService.getRecentCursor();
    }

    public static TelexContact getTelexContact(long internalId, String userName) {
        return dbService.getTelexContact(internalId, userName);
    }

    public static TelexContact getTelexContactFromPhoneBook(long internalId, String number) {
        return dbService.getTelexContactFromPhoneBook(internalId, number);
    }

    public static void closeDatabase() {
        dbService.close();
    }

    /**
     * Collects every non-empty number in the phone book across all contacts, duplicates included;
     * the CONTACT_ID column is fetched but not read.
     */
    public static List<String> getPhones() {
        List<String> phoneNumbers = new ArrayList<>();
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if(phones != null) {
            while (phones.moveToNext()) {
                String phoneNumber = phones.getString(1);
                if(!StringUtils.isNullOrEmpty(phoneNumber)) {
                    phoneNumbers.add(phoneNumber);
                }
            }

            phones.close();
        }
        return phoneNumbers;
    }

    public static void updateContactData(List<TelexInternalContact> contactBuffer) {
        dbService.updateContactData(contactBuffer);
    }

    /**
     * Matches the NUMBER column exactly, so the phone string must be stored in the same format;
     * returns null when nothing matches or the cursor is null.
     */
    public static TelexInternalContact getInternalContactByPhone(String phone) {
        TelexInternalContact contact = null;
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                CONTACT_COLUMNS_PHONE,
                ContactsContract.CommonDataKinds.Phone.NUMBER  + " = ?",
                new String[]{phone}, null);
        if (phones != null) {
            // On a fresh cursor moveToNext moves to the first row, and only that row is used when
            // several contacts share the number.
            if (phones.moveToNext()) {
                contact = new TelexInternalContact();
                contact.setInternalId(phones.getLong(0));
                contact.setName(phones.getString(1));
                contact.setPhotoThumbnailUrl(phones.getString(2));
            }
            phones.close();
        }
        return contact;
    }
}

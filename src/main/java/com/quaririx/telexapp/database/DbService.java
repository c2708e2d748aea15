/*
 * Stores and reads the app's local SQLite data: accounts, chats, messages, contacts, the
 * chat_contact membership table and recent calls. The constructor opens a writable database
 * through DBHelper. createAndSetAccount then sets currentAccount, which most chat and contact
 * queries and inserts use as their account_id. Incoming and outgoing messages pass through save or
 * saveMessage, which resolve or create the chat, skip rows whose packet id is already stored,
 * raise a notification for chats in notificationList and report each new row to the
 * NewMessageListener. One-to-one chats join notificationList when created, and
 * updateNotificationList or setNotificationList replace that list wholesale.
 */
package com.quaririx.telexapp.database;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.listener.NewMessageListener;
import com.quaririx.telexapp.ui.activity.AbstractChatActivity;
import com.quaririx.telexapp.ui.activity.ChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

/**
 * Local storage of chats, messages, contacts and recent calls.
 */
public class DbService {
    /**
     * Column order is fixed because getTelexContactFromCursor and getTelexContacts read by
     * position: _id is 0, Name 1, jid 2, pictureUrl 3 and contact_id 4.
     */
    private static final String[] TELEX_CONTACT_COLUMNS = {"_id", "Name", "jid",
            "pictureUrl", "contact_id"};
    /**
     * Projection for getChatMediaHistoryCursor, so callers find _id, message and type at positions
     * 0 to 2.
     */
    private static final String[] MEDIA_HISTORY_COLUMNS = {"_id", "message",
            "type"};
    /**
     * The database.
     */
    private SQLiteDatabase database;

    /**
     * Told of every message row inserted by saveMessage and of read receipts in setMessageRead;
     * saveMessage skips the call while it is null.
     */
    private NewMessageListener messageListener;

    /**
     * Ids of chats whose incoming text messages raise a notification. createChatRow appends to it,
     * and setNotificationList swaps in the caller's list without copying, so later appends land in
     * that list.
     */
    private List<Long> notificationList = new ArrayList<>();

    /**
     * Single builder shared by every notify call; title, icon and auto-cancel are set once in the
     * constructor, and only text, ticker and intent change per message.
     */
    private NotificationCompat.Builder builder;

    private Context context;

    /**
     * Row id of the account chosen by createAndSetAccount; it stays 0 until that call, so chats
     * and contacts written earlier get account_id 0.
     */
    private long currentAccount;

    private NotificationManager notificationManager;

    /**
     * Instantiates a new database service.
     */
    public DbService(Context context) {
        // getWritableDatabase opens the database through the helper, creating or upgrading it if
        // needed; the connection stays open until close.
        DBHelper mDbHelper = new DBHelper(context);
        this.context = context;
        database = mDbHelper.getWritableDatabase();
        notificationManager =
                (NotificationManager) context .getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.incoming_message))
                .setSmallIcon(R.drawable.small_icon).setAutoCancel(true);
    }

    /**
     * The shared builder, notification id 1 and request code 1 are reused for every message, so
     * each new notification replaces the previous one and its tap opens the latest chat only.
     * FLAG_UPDATE_CURRENT puts the latest chat id into the pending intent that is reused.
     */
    private void notify(String text, long chatId) {
        builder.setContentText(text);
        builder.setTicker(text);

        // The chat to open travels as the chatId extra of the activity intent.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chatId", chatId);

        PendingIntent p = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(p);

        notificationManager.notify(1, builder.build());

        // The sound plays on every call, alongside the replaced notification.
        Utils.playRawSound(context, R.raw.incoming_message);
    }

    /**
     * Sets the new message listener.
     *
     * @param listener the new message listener
     */
    public void setNewMessageListener(NewMessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Drop data.
     */
    public void dropData() {
        // drop messages
        database.execSQL("DELETE FROM message");
        // drop chats
        database.execSQL("DELETE FROM chat");
        // drop contacts
        database.execSQL("DELETE FROM contact");
    }

    /**
     * Insert or update.
     *
     * @param tableName   the table name
     * @param cv          the values to store
     * @param whereClause the clause selecting the row to update
     * @param whereArgs   the arguments of the clause
     */
    private void insertOrUpdate(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        // try update
        int rowCount = database.update(tableName, cv, whereClause, whereArgs);
        // if update statement has not affected anything
        if (rowCount == 0) {
            // insert
            database.insert(tableName, null, cv);
        }
    }

    /**
     * Gets the Chat list.
     *
     * @return the Chat list
     */
    public Cursor getChatList() {
        // This local builder hides the notification builder field for the rest of the method. The
        // query yields one row per chat of the current account: its id, name and url, the unread
        // count, the text, date, sender and type of its newest message, its picture, the sender's
        // contact name and the conference flag.
        StringBuilder builder = new StringBuilder();
        // select top chat info
        builder.append("SElECT  ch._id as _id, ch.Name, ch.chatURL , ");
        // count is null, not 0, for chats with no unread incoming message, because the counting
        // subquery has no row for them and the join is outer.
        builder.append("mes.count , me.message , me.date as lastUpdate,  ");
        builder.append("ch.pictureUrl , cont.Name , ch.conference , me.outgoing , me.type FROM ");

        builder.append("chat ch ");

        // selects unread messages counter
        builder.append(" LEFT OUTER JOIN ");
        builder.append("( SELECT m.chatID as chatID, count(m._id) as count FROM message m WHERE ");
        // Unread means isRead is '0' and outgoing is not 0, so messages the user sent are never
        // counted.
        builder.append("m.isRead = '0' AND m.outgoing<>'0' GROUP BY m.chatID ) mes ON ch._id = mes.chatID ");

        // selects message with max id for chat
        builder.append(" LEFT OUTER JOIN ( SELECT m.chatID as chatID, MAX(m._id) as last FROM message m GROUP BY m.chatID ) last ON ");
        // The newest message is the one with the highest _id, not the latest date; the two agree
        // as long as rows are inserted in time order.
        builder.append("ch._id = last.chatID ");

        // selects top message
        builder.append(" LEFT OUTER JOIN message me ");
        builder.append(" ON me._id = last.last ");

        // select contact name
        builder.append(" LEFT OUTER JOIN contact cont ");
        // outgoing holds a sender contact id for group messages, so this join gives the sender's
        // name; cont.Name is null when no contact row has that id.
        builder.append(" ON cont._id = me. outgoing ");

        builder.append("WHERE ch.account_id = '");
        builder.append(currentAccount);
        builder.append("' ");

        // Chats without messages have a null lastUpdate, and SQLite sorts nulls lowest, so they
        // come last.
        builder.append("ORDER BY lastUpdate DESC");

        // The caller owns the returned cursor and must close it.
        Cursor cursor = database.rawQuery(builder.toString(), null);

        return cursor;
    }

    /**
     * Get all chat media history images by chatID
     **/
    public Cursor getChatMediaHistoryCursor(long chatID) {
        // Rows of the chat whose type is 1 or 3, in no set order; the caller closes the cursor.
        return database.query("message", MEDIA_HISTORY_COLUMNS,
                "chatID = ? AND type IN ('3', '1')",
                new String[]{String.valueOf(chatID)}, null, null, null);
    }

    /**
     * Save.
     *
     * @param message   the message
     * @param isOutcome the is outcome
     */
    public void save(Message message, boolean isOutcome) {
        // A chat id of -1 makes the other overload resolve the chat from the message's address;
        // the message is stored unread unless its chat is open.
        save(message, isOutcome, -1, false);
    }

    /**
     * An outgoing packet is stored with outgoing 0, addressed by its recipient and keyed by its
     * packet id, so a resent packet is not stored twice. An incoming one is stored with outgoing
     * -1, addressed by its sender and with no packet id, so it is never deduplicated.
     */
    public void save(Message message, boolean isOutcome, long chatId, boolean isRead) {
        String contactString = null;
        long outgoing = -1;
        String targetId = null;
        // if this is outcome message
        if (isOutcome) {
            outgoing = 0;
            contactString = message.getTo();
            targetId = message.getPacketID();
        } else {
            contactString = message.getFrom();
        }
        // resolve the chat when no id was given
        if (chatId < 0) {
            // Any chatId of 0 or more is used as given, without checking that the chat exists.
            chatId = findOrCreateChat(contactString, false);
        }
        // Type 0 and length -1 store a plain text message with no length column.
        saveMessage(chatId, outgoing, message.getBody(), 0, isRead, -1, targetId);
    }

    /**
     * Stores one message row and returns its id. If packageId is non-empty and already in the
     * table, the existing row's id is returned and nothing is inserted, notified or reported.
     * outgoing is 0 for the user's own messages, -1 for incoming one-to-one messages and a contact
     * id for group messages; any non-zero value counts as incoming here.
     */
    public long saveMessage(long chatId, long outgoing, String body, int type, boolean isRead, int length, String packageId) {
        long messageId = -1;
        if (!StringUtils.isNullOrEmpty(packageId)) {
            // Only the first match is used if several rows share the package id.
            Cursor cursor = database.query("message", new String[]{"_id"}, "package_id = ?", new String[]{packageId}, null, null, null);
            if (cursor.moveToFirst()) {
                messageId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (messageId < 0) {
            // Compared with the chat shown by the chat screen, so a message for the open chat
            // neither notifies nor stays unread.
            boolean isCurrentChat = AbstractChatActivity.getCurrentChatId() == chatId;

            if (outgoing != 0) {
                // A notification needs all four: incoming, chat not open, type 0 and the chat in
                // notificationList. Example: an incoming text for chat 7 while chat 3 is open
                // notifies only if 7 is in the list.
                if (!isCurrentChat && type == 0) {
                    if (notificationList.contains(chatId)) {
                        notify(body, chatId);
                    }
                }
                if (isCurrentChat) {
                    // Overrides the caller's isRead, so incoming messages for the open chat are
                    // stored as read.
                    isRead = true;
                }
            }
            ContentValues cv = getMessageContentValues(body, outgoing, chatId, type, isRead, length, packageId);
            // insert returns -1 on failure, and that -1 is still passed to the listener and
            // returned.
            messageId = database.insert("message", null, cv);
            if (messageListener != null) {
                messageListener.newMessage(messageId, body, type, outgoing, chatId, length);
            }
        }
        return messageId;
    }

    /**
     * Saves an incoming message from the given jid.
     *
     * @param jid     the jid
     * @param message the message
     */
    public void saveMessage(String jid, String message, int type, int length) {
        // The jid is cut to its bare address and a missing chat is created as one-to-one; the
        // message is stored as incoming (-1), unread unless its chat is open, and with no package
        // id.
        long chatId = findOrCreateChat(jid, false);
        saveMessage(chatId, -1, message, type, false, length, null);
    }

    /**
     * Columns left out take their table defaults: isRead is written only as 1, length only when
     * positive and package_id only when non-null.
     */
    private ContentValues getMessageContentValues(String message, long outgoing,
                                                  long chatId, int type, boolean isRead, int length, String packageId) {
        ContentValues cv = new ContentValues();
        cv.put("message", message);
        cv.put("outgoing", outgoing);
        cv.put("chatID", chatId);
        // The date is the local time of storing, in milliseconds since the epoch, not the time the
        // message was sent.
        cv.put("date", new java.util.Date().getTime());
        cv.put("type", type);
        if (isRead) {
            cv.put("isRead", 1);
        }
        if (length > 0) {
            cv.put("length", length);
        }
        if (packageId != null) {
            cv.put("package_id", packageId);
        }
        return cv;
    }

    /**
     * Gets the chat.
     *
     * @param id the id
     * @return the chat
     */
    public TelexChat getChat(long id) {
        // A null projection returns all columns, so indices 0 to 3 and 6 depend on the chat
        // table's column order; index 6 is read as the notification flag.
        Cursor cursor = database.query("chat", null,
                "_id = '" + id + "'", null, null, null, null);
        TelexChat chat = null;
        // Returns null when no chat has this id.
        if (cursor.moveToFirst()) {
            chat = new TelexChat();
            chat.setId(cursor.getLong(0));
            chat.setName(cursor.getString(1));
            chat.setChatUrl(cursor.getString(2));
            chat.setPicture(cursor.getString(3));
            chat.setNotificationEnabled(cursor.getInt(6) > 0);
        }
        cursor.close();
        return chat;
    }

    /**
     * Find or create chat by jid.
     *
     * @param jid the jid
     * @return the chat id.
     */
    public long findOrCreateChat(String jid, boolean isGroup) {
        // Drops any resource part: "user@host/res" becomes "user@host", and a jid without a slash
        // is kept whole.
        String[] nameTokens = jid.split("/");
        String realName = nameTokens[0];
        long result;
        StringBuilder builder = new StringBuilder();
        String querySelect = "chatURL = ?";
        builder.append(querySelect);
        builder.append(" AND account_id = ?");
        // The lookup is limited to the current account, so the same address can have one chat per
        // account.
        Cursor cursor = database.query("chat",
                new String[]{"_id"},
                builder.toString(), new String[]{realName, String.valueOf(currentAccount)}, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        } else {
            // A missing chat is created, so a chat id is returned unless that insert fails and
            // yields -1.
            result = createChatWithContactThumbnail(realName, isGroup);
        }
        cursor.close();
        return result;
    }

    /**
     * Creates a chat for the jid, taking name and thumbnail picture url from
     * the matching contact if there is one.
     *
     * @param jid - jid
     * @return the new chat id
     */
    private long createChatWithContactThumbnail(String jid, boolean isConference) {
        // The chat's name stays the bare jid when no contact of the current account has that jid.
        String name = jid;
        String pictureUrl = null;
        StringBuilder builder = new StringBuilder();

        String querySelect = "jid = ?";
        builder.append(querySelect);

        builder.append(" AND account_id");
        builder.append(" = ").append(currentAccount);

        Cursor cursor = database.query("contact",
                new String[]{"Name",
                        "pictureUrl"}, builder.toString(), new String[]{jid},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                pictureUrl = cursor.getString(1);
            }
            cursor.close();
        }
        // Group chats get conference 1 and one-to-one chats 0; createChatRow derives the
        // notification flag from it.
        return createChatRow(name, jid, pictureUrl, isConference ? 1 : 0);
    }

    /**
     * Creates record in chat table for given params
     *
     * @param name          name from contact
     * @param jid           jid
     * @param pictureUrl    pictureUrl
     * @param isConference  is_conference flag
     * @return new CHAT_ID after insert
     */
    private long createChatRow(String name, String jid, String pictureUrl, int isConference) {
        // Notifications start enabled only for one-to-one chats (isConference 0); the new id also
        // joins notificationList, so the first incoming text can notify without reloading the
        // list.
        boolean notification = isConference < 1;
        ContentValues cv = getChatContentValues(name, jid, pictureUrl, isConference, notification);
        long chatId = database.insert("chat", null, cv);
        if (notification) {
            this.notificationList.add(chatId);
        }
        return chatId;
    }

    /**
     * pictureUrl is left to the column default when null; account_id is always the current
     * account, also on updates through saveNewGroupChat.
     */
    private ContentValues getChatContentValues(String name, String jid, String pictureUrl,
                                               int isConference, boolean notification) {
        ContentValues cv = new ContentValues();
        cv.put("Name", name);
        cv.put("chatURL", jid);
        if (pictureUrl != null) {
            cv.put("pictureUrl", pictureUrl);
        }
        cv.put("conference", isConference);
        cv.put("notification", notification ? 1 : 0);
        cv.put("account_id", currentAccount);
        return cv;
    }

    /**
     * Gets the chat message list.
     *
     * @param id the id
     * @return the chat message list
     */
    public List<ChatMessage> getChatMessages(long id) {
        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        // No ORDER BY is given, so rows come in whatever order SQLite returns for this query; an
        // empty list means the chat has no messages.
        Cursor cursor = database.query("message", new String[]{
                        "message", "outgoing",
                        "type", "length", "_id", "isRead", "date"},
                "chatID = '" + id + "'", null, null, null,
                null);

        while (cursor.moveToNext()) {
            // Indices follow the projection above: message 0, outgoing 1, type 2, length 3, _id 4,
            // isRead 5, date 6.
            ChatMessage chatMessage = new ChatMessage(cursor.getString(0));
            chatMessage.setOutgoing(cursor.getLong(1));
            chatMessage.setType(cursor.getInt(2));
            chatMessage.setLength(cursor.getInt(3));
            chatMessage.setId(cursor.getLong(4));
            chatMessage.setRead(cursor.getInt(5) > 0);
            chatMessage.setTimestamp(cursor.getLong(6));
            chatMessages.add(chatMessage);
        }

        cursor.close();
        return chatMessages;
    }

    /**
     * Saves a new contact with given {@code name} and {@code jid} in DB or
     * updates the contact of the current account with that jid if it already
     * exists.
     *
     * @param name         the name
     * @param jid          the jid
     * @param contactId    the id of the contact from the address book
     * @param pictureThumb the thumbnail photo URL
     */
    public void saveOrUpdateContact(String name, String jid, long contactId, String pictureThumb) {
        // fromRoster true leaves from_roster out, so an update keeps its stored value and an
        // insert takes the column default.
        ContentValues cv = getContactContentValues(name, jid, contactId, pictureThumb, true);
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("jid");
        whereBuilder.append(" = ?");
        whereBuilder.append(" AND ");
        whereBuilder.append("account_id");
        whereBuilder.append(" = ");
        whereBuilder.append(currentAccount);
        // Updates first and inserts only when no row of this account has the jid, so a second call
        // with the same jid overwrites name, contact_id and picture instead of adding a row.
        insertOrUpdate("contact", cv, whereBuilder.toString(), new String[]{jid});
    }

    /**
     * Only saveContact passes false, which marks its contacts with from_roster 0.
     */
    private ContentValues getContactContentValues(String name, String jid,
                                                  long contactId, String pictureThumb, boolean fromRoster) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", contactId);
        cv.put("Name", name);
        cv.put("jid", jid);
        cv.put("pictureUrl", pictureThumb);
        cv.put("account_id", currentAccount);
        if (!fromRoster) {
            cv.put("from_roster", 0);
        }
        return cv;
    }

    /**
     * gets contacts list
     *
     * @return contacts list
     */
    public List<TelexEntity> getTelexContacts(List<Long> idsForExclude) {
        // Only contacts of the current account; idsForExclude is turned into an SQL list by
        // StringUtils.listToQueryLine and those _id values are skipped, while a null list excludes
        // nothing.
        String skipQuery = "account_id = " + currentAccount;
        if (idsForExclude != null) {
            skipQuery += " AND _id NOT IN " + StringUtils.listToQueryLine(idsForExclude);
        }
        List<TelexEntity> contacts = new ArrayList();
        Cursor c = database.query("contact",
                TELEX_CONTACT_COLUMNS, skipQuery, null, null, null, "Name ASC");
        while (c.moveToNext()) {
            // Each row becomes a TelexInternalContact whose internal id is the contact_id column,
            // the address-book id stored by saveOrUpdateContact.
            TelexInternalContact contact = new TelexInternalContact();
            contact.setId(c.getLong(0));
            contact.setInternalId(c.getLong(4));
            contact.setName(c.getString(1));
            contact.setJid(c.getString(2));
            contact.setPhotoThumbnailUrl(c.getString(3));
            contacts.add(contact);
        }
        c.close();
        return contacts;
    }

    /**
     * Stores a group message whose body is the first argument: chatURL names the group chat,
     * created as a conference chat if missing, and contactName is looked up as a nickname in
     * chat_contact to find the sender.
     */
    public void saveGroupChatMessage(String jid, String chatURL, String contactName, String packetID) {
        long chatID = findOrCreateChat(chatURL, true);

        long contactID = findSender(contactName);

        // The sender's contact id goes into outgoing; an unknown nickname gives -1, stored like an
        // incoming one-to-one message. The row is unread unless its chat is open, and a known
        // packetID is not stored twice.
        saveMessage(chatID, contactID, jid, 0, false, -1, packetID);
    }

    private long findSender(String nickname) {
        // The nickname is matched across all chats and the first row found wins.
        Cursor cursor = database.query("chat_contact", new String[]{"contact_id"},
                "nickname = ?", new String[]{nickname}, null, null, null);
        long result = -1;
        if (cursor.moveToNext()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a conference chat with notifications off only when no chat of any account has this
     * url; an existing chat is left unchanged, and the new chat is not added to notificationList.
     */
    public void saveGroupChat(String groupChatJid, String groupChatName) {
        String whereClause = "chatURL = ?";
        Cursor cursor = database.query("chat", new String[]{"_id"}, whereClause, new String[]{groupChatJid}, null, null, null);
        if (!cursor.moveToFirst()) {
            ContentValues cv = getChatContentValues(groupChatName, groupChatJid, null, 1, false);
            database.insert("chat", null, cv);
        }
        cursor.close();
    }

    /**
     * Stored as already read. contactID goes into outgoing, so 0 marks the message as the user's
     * own: no notification and never counted as unread.
     */
    public void saveGroupChatMessage(String jid, long id, int contactID, String packetID) {
        saveMessage(id, contactID, jid, 0, true, -1, packetID);
    }

    /**
     * A positive id updates that row with the chat's name, url, picture and notification flag;
     * otherwise a new conference row is inserted. Returns the row id, or -1 if the insert fails.
     */
    public long saveNewGroupChat(TelexChat chat) {
        String name = chat.getName();
        String groupUrl = chat.getChatUrl();
        String picture = chat.getPicture();
        ContentValues cv = getChatContentValues(name, groupUrl, picture, 1, chat.isNotificationEnabled());
        long sel_id = chat.getId();
        if (sel_id > 0) {
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("_id").append(" = ");
            whereBuilder.append("'").append(sel_id).append("'");
            // notificationList is not changed here; updateNotificationList or setNotificationList
            // must follow for a changed flag to take effect.
            database.update("chat", cv, whereBuilder.toString(), null);
        } else {
            sel_id = database.insert("chat", null, cv);
            // records event in message table.
            saveGroupChatMessage(context.getResources().getString(R.string.group_chat_created), sel_id, 0, null);
        }
        return sel_id;
    }

    public void deleteChat(long id) {
        // Messages go first and the chat after; the two deletes run outside a transaction, and
        // chat_contact rows of the chat are left in place.
        String chatIdCondition = " = '" + id + "'";
        database.delete("message",
                "chatID" + chatIdCondition, null);
        database.delete("chat",
                "_id" + chatIdCondition, null);
    }

    /**
     * Rebuilds the members of group chat chatID in one transaction and returns them keyed by
     * contact id. A contact of the current account is a member if its jid is a key of
     * nicknameByJid or it sent a message in the chat. Example: keys a and b, a stored as contact
     * 5, b missing: b is inserted as a new contact, say 9, and chat_contact gets (chatID, 5, a's
     * nickname) and (chatID, 9, b's nickname).
     */
    public Map<Long, TelexContact> updateTelexChatInfo(Map<String, String> nicknameByJid, long chatID) {
        Map<Long, TelexContact> telexContacts = new HashMap<>();
        List<String> jidList = new ArrayList<>(nicknameByJid.keySet());
        String[] jidArgs = jidList.toArray(new String[jidList.size()]);
        // One placeholder per jid, e.g. three jids give "(?, ?, ?)", bound in order from jidArgs.
        String jidListLine = "(" + TextUtils.join(", ", Collections.nCopies(jidArgs.length, "?")) + ")";
        StringBuilder builder;
        try {
            database.beginTransaction();
            // selecting contact ids
            builder = new StringBuilder();
            builder.append("(jid IN ").append(jidListLine);
            builder.append(" OR _id IN");
            builder.append(" ( SELECT DISTINCT outgoing");
            builder.append(" FROM message");
            builder.append(" WHERE ");
            builder.append("chatID");
            // Senders come from the outgoing column, which holds contact ids for group messages.
            builder.append(" = ").append(chatID).append(" )");
            builder.append(") AND account_id");
            builder.append(" = ").append(currentAccount);
            Cursor c = database.query("contact",
                    TELEX_CONTACT_COLUMNS, builder.toString(), jidArgs, null, null, null);
            while (c.moveToNext()) {
                TelexContact contact = getTelexContactFromCursor(c);
                telexContacts.put(contact.getId(), contact);
                // Whatever is left in jidList afterwards has no contact row in this account.
                jidList.remove(contact.getJid());
            }
            c.close();
            // members not found in the contact table are saved as non-roster contacts
            for (String jid : jidList) {
                String name = nicknameByJid.get(jid);
                // saveContact stores contact_id -1 and from_roster 0, and the new row id keys the
                // map.
                long contactId = saveContact(name, jid);
                TelexContact contact = new TelexContact();
                contact.setJid(jid);
                contact.setName(name);
                contact.setId(contactId);
                telexContacts.put(contactId, contact);
            }
            // removing this chat's records from chat_contact table
            String chatContactTableChardID = "chatID = '" + chatID + "'";
            // Old memberships are deleted before the new ones are inserted, so the table ends up
            // holding just this call's members for the chat.
            database.delete("chat_contact", chatContactTableChardID, null);

            for (TelexContact contact : telexContacts.values()) {
                // Members found only through past messages are not keys of nicknameByJid, so their
                // nickname is stored as null.
                database.insert("chat_contact", null,
                        getIdPairContentValues(chatID, contact.getId(), nicknameByJid.get(contact.getJid())));
            }
            // If an exception comes before this line, endTransaction rolls back every delete and
            // insert above and the exception propagates.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return telexContacts;
    }

    private long saveContact(String name, String jid) {
        ContentValues cv = getContactContentValues(name, jid, -1, null, false);
        return database.insert("contact", null, cv);
    }

    /**
     * Reads by the positions of TELEX_CONTACT_COLUMNS; contact_id at position 4 is not read.
     */
    private TelexContact getTelexContactFromCursor(Cursor c) {
        TelexContact contact = new TelexContact();
        contact.setId(c.getLong(0));
        contact.setName(c.getString(1));
        contact.setPhotoThumbnailUrl(c.getString(3));
        contact.setJid(c.getString(2));
        return contact;
    }

    private ContentValues getIdPairContentValues(long chatID, Long contactID, String nickname) {
        ContentValues cv = new ContentValues();
        cv.put("chatID", chatID);
        cv.put("contact_id", contactID);
        cv.put("nickname", nickname);
        return cv;
    }

    /**
     * Maps each conference chat id to the picture urls of its members. Rows come ordered by chat
     * id, and a new list is started whenever the chat id differs from the previous row's.
     */
    public Map<Long, List<String>> getMultiChatIconsMap() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT chat.").append("_id");
        builder.append(", contact.").append("pictureUrl");
        builder.append(" FROM ").append("chat").append(" chat");
        builder.append(" INNER JOIN ").append("chat_contact").append(" chat_contact ON ");
        builder.append("chat_contact.").append("chatID").append(" = chat.").append("_id");
        builder.append(" INNER JOIN ").append("contact").append(" contact ON ");
        builder.append("chat_contact.").append("contact_id").append(" = ");
        builder.append("contact.").append("_id");
        // Only conference chats of every account; a chat with no chat_contact row joined to a
        // contact is absent from the map.
        builder.append("  WHERE chat.CONFERENCE > 0");
        builder.append(" ORDER BY chat._id");
        Cursor cursor = database.rawQuery(builder.toString(), null);
        Map<Long, List<String>> map = new HashMap<Long, List<String>>();
        long chatID = -1;
        List<String> list = null;
        while (cursor.moveToNext()) {
            long chat_id = cursor.getLong(0);
            // Example: rows (4, a), (4, b), (9, c) give {4: [a, b], 9: [c]}; the grouping relies
            // on the ORDER BY, since a repeated chat id after another one would replace its
            // earlier list.
            if (chat_id != chatID) {
                chatID = chat_id;
                list = new ArrayList<String>();
                map.put(chatID, list);
            }
            list.add(cursor.getString(1));
        }
        cursor.close();
        return map;
    }

    /**
     * Marks every incoming message of the chat as read; the user's own messages (outgoing 0) are
     * left as they are.
     */
    public void setChatMessagesAsRead(long chatID) {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);
        StringBuilder builder = new StringBuilder();
        builder.append("chatID").append(" = '").append(chatID);
        builder.append("' AND ").append("outgoing").append(" <> ");
        builder.append("'").append(0).append("'");
        database.update("message", cv, builder.toString(), null);
    }

    /**
     * Rebuilds notificationList from all chats whose flag is set or that are one-to-one, so
     * one-to-one chats are listed even when their flag is 0.
     */
    public void updateNotificationList() {
        List<Long> chats = new ArrayList<>();
        String selection = "notification = '1' OR conference = '0'";
        Cursor cursor = database.query("chat", new String[]{"_id"}, selection, null, null, null, null);
        while (cursor.moveToNext()) {
            chats.add(cursor.getLong(0));
        }
        cursor.close();
        setNotificationList(chats);
    }

    public void setNotificationList(List<Long> chatIdList) {
        this.notificationList = chatIdList;
    }

    /**
     * Finds the account row by jid, inserting one with a null Name when absent, and makes it
     * current; it must run before account-scoped reads and writes.
     */
    public void createAndSetAccount(String name) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("jid").append(" = ?");
        Cursor cursor = database.query(TableConstants.ACCOUNT_TABLE, new String[]{"_id"}, whereBuilder.toString(),
                new String[]{name}, null, null, null);
        long result = -1;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(0);
        }
        if (result < 0) {
            ContentValues cv = getAccountValues(name, null);
            // If this insert fails, currentAccount becomes -1.
            result = database.insert(TableConstants.ACCOUNT_TABLE, null, cv);
        }
        this.currentAccount = result;
        cursor.close();
    }

    private ContentValues getAccountValues(String jid, String name) {
        ContentValues cv = new ContentValues();
        cv.put("jid", jid);
        cv.put("Name", name);
        return cv;
    }

    /**
     * Matches any contact whose jid starts with userName followed by @, in any account, and takes
     * the first; SQLite's LIKE ignores ASCII case. Without a match, a placeholder with userName as
     * both name and jid is returned.
     */
    public TelexContact getTelexContact(String userName) {
        Cursor cursor = database.query("contact", TELEX_CONTACT_COLUMNS,
                "jid like ?", new String[]{userName + "@%"}, null, null, null);
        TelexContact result;
        if (cursor.moveToFirst()) {
            result = getTelexContactFromCursor(cursor);
        } else {
            result = new TelexContact();
            result.setName(userName);
            result.setJid(userName);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a quoted IN list, e.g. ids 4 and 7 give ('4', '7'), and returns _id and message for
     * those rows; the caller closes the cursor.
     */
    public Cursor getMessagesByIDs(List<Long> selected) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append("'").append(TextUtils.join("', '", selected));
        builder.append("')");
        String selectedReqLine = builder.toString();
        String sql = "SELECT m._id as _id, m.message"
                + " FROM message"
                + " m WHERE m._id IN " + selectedReqLine;
        return database.rawQuery(sql, null);
    }

    /**
     * Deletes one message row by id; the listener is not told.
     */
    public void deleteMessage(long messageID) {
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ");
        builder.append("message");
        builder.append(" WHERE ").append("_id");
        builder.append(" = '").append(messageID).append("'");
        database.execSQL(builder.toString());
    }

    /**
     * Handles a read receipt for packet targetId: the chat id comes from the first message with
     * that package_id, all such messages are marked read, and if any row changed the listener gets
     * the chat id. The listener is called without a null check, so one must be set before receipts
     * arrive.
     */
    public void setMessageRead(String targetId) {
        String[] targetIdW = new String[]{targetId};
        Cursor cursor = database.query("message", new String[]{"chatID"},
                "package_id = ?", targetIdW, null, null, null);
        if (cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("isRead", 1);
            int count = database.update("message", cv, "package_id = ?", targetIdW);
            if (count > 0) {
                messageListener.isReadReceived(0, cursor.getLong(0), targetId);
            }
        }
        cursor.close();
    }

    /**
     * Marks one message read by row id, without telling the listener.
     */
    public void setMessageRead(long message) {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);
        database.update("message", cv, "_id = ?", new String[]{String.valueOf(message)});
    }

    /**
     * Returns the message column of the selected rows as paths, in the cursor's order rather than
     * that of selected.
     */
    public List<String> getMediaPaths(List<Long> selected) {
        List<String> paths = new ArrayList<>();
        Cursor messagesCursor = getMessagesByIDs(selected);
        while (messagesCursor.moveToNext()) {
            paths.add(messagesCursor.getString(1));
        }
        messagesCursor.close();
        return paths;
    }

    /**
     * Records a dialled number as a phone call with no contact, so contact_id stays empty.
     */
    public void saveRecentNumber(String number) {
        saveRecentCall(-1, number, true);
    }

    /**
     * contact_id is left out for -1 and duration for a length of 0 or less; date is the current
     * time in milliseconds.
     */
    private ContentValues getRecentContentValue(long contactId, String text, int length, boolean isCall) {
        ContentValues cv = new ContentValues();
        if (contactId > -1) {
            cv.put("contact_id", contactId);
        }
        if (length > 0) {
            cv.put("duration", length);
        }
        cv.put("text", text);
        cv.put("date", new java.util.Date().getTime());
        cv.put("is_phone_call", isCall ? 1 : 0);
        return cv;
    }

    /**
     * Always passes length 0, so entries stored here have no duration.
     */
    public void saveRecentCall(long receivedContact_id, String contact, boolean isPhoneCall) {
        ContentValues cv = getRecentContentValue(receivedContact_id, contact, 0, isPhoneCall);
        database.insert("recent", null, cv);
    }

    /**
     * Every recent entry of all accounts, newest first, with the contact's name when contact_id
     * matches a contact and null otherwise; the caller closes the cursor.
     */
    public Cursor getRecentCursor() {
        StringBuilder builder = new StringBuilder();
        // select recent entries with contact names
        builder.append("SELECT  rec._id as _id, contact.Name, rec.text, rec.date as time , ");
        builder.append("rec.contact_id, rec.is_phone_call FROM ");

        builder.append("recent rec");


        builder.append(" LEFT OUTER JOIN contact contact ON rec.contact_id = contact._id  ");


        builder.append("ORDER BY time DESC");

        Cursor cursor = database.rawQuery(builder.toString(), null);

        return cursor;
    }

    /**
     * Looks a contact up by row id; when none exists, a placeholder carrying the given id and jid
     * but no name is returned.
     */
    public TelexContact getTelexContact(long id, String jid) {
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" ").append("_id").append(" = ?");
        Cursor cursor = database.query("contact", TELEX_CONTACT_COLUMNS,
                whereBuilder.toString(), new String[]{String.valueOf(id)}, null, null, null);
        TelexContact result = null;
        if (cursor.moveToFirst()) {
            result = getTelexContactFromCursor(cursor);
        } else {
            result = new TelexContact();
            result.setId(id);
            result.setJid(jid);
        }
        cursor.close();
        return result;
    }

    /**
     * Reads name and thumbnail from the device contacts provider for the address-book id; the
     * phone number becomes the name when no contact has that id.
     */
    public TelexContact getTelexContactFromPhoneBook(long id, String phoneNumber) {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                TableConstants.NAME_FROM_CONTACTS, TableConstants.THUMBNAIL_FROM_CONTACTS};
        StringBuilder whereBuilder = new StringBuilder();
        String[] selectionArgs = new String[]{String.valueOf(id)};
        whereBuilder.append(ContactsContract.PhoneLookup._ID).append(" = ?");
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, projection,
                whereBuilder.toString(), selectionArgs, null);
        TelexInternalContact contact = new TelexInternalContact();
        contact.setInternalId(id);
        // A null cursor leaves the name unset, unlike an empty one.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contact.setPhotoThumbnailUrl(cursor.getString(2));
                contact.setName(cursor.getString(1));
            } else {
                contact.setName(phoneNumber);
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Gets the new message listener.
     *
     * @return the new message listener
     */
    public NewMessageListener getNewMessageListener() {
        return messageListener;
    }

    /**
     * Close.
     */
    public void close() {
        // The connection is shared by every method here, so the service cannot be used for
        // database work after this call.
        database.close();
    }

    /**
     * Saves or updates all given contacts in one transaction.
     *
     * @param receivedContactList the contacts to store
     */
    public void updateContactData(List<TelexInternalContact> receivedContactList) {
        // All contacts are written in one transaction, so a failure part-way rolls back every
        // earlier contact of the list and the exception propagates.
        try {
            database.beginTransaction();
            for (TelexInternalContact telexContact : receivedContactList) {
                saveOrUpdateContact(telexContact.getName(), telexContact.getJid(), telexContact.getInternalId()
                        , telexContact.getPhotoThumbnailUrl());
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}

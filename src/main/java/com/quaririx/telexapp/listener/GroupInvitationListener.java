/*
 * Accepts every multi-user chat invitation automatically: it joins the room, then records it in
 * the server-side roster and in local storage so it appears among chats. An XMPPException from any
 * step stops the steps after it and is only printed.
 */
package com.quaririx.telexapp.listener;

import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupInvitationListener implements InvitationListener {
   
    @Override
    public void invitationReceived(Connection connection, String room, String inviter, String reason, String password, Message message) {
       MultiUserChat multiUserChat = new MultiUserChat(connection, room);
       String newRoomName = StringUtils.getLoginFromJID(connection.getUser());
       try {
           // The nickname comes from this connection's own user, and the invitation's password is
           // passed through unchanged.
           multiUserChat.join(newRoomName, password);
           String chatName = Utils.createChatNameFromChatOccupants(connection, room);
           connection.getRoster().createEntry(room, chatName, new String[0]);
           DataProvider.saveGroupChat(room, chatName);
       } catch (XMPPException e) {
           e.printStackTrace();
       }  
    }

}

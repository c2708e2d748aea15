/*
 * Extends the chat adapter for group chats. Each message's sender is looked up in a
 * caller-supplied map keyed by the message's getOutgoing() value, and the contact found gives the
 * row's avatar URL and, on incoming rows, a name-plus-says label.
 */
package com.quaririx.telexapp.ui.adapter;

import android.view.View;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.ui.activity.AbstractChatActivity;

import java.util.ArrayList;
import java.util.Map;

public class MultiUserChatAdapter extends ChatAdapter {

    private Map<Long,TelexContact> contactImageMap;

    public MultiUserChatAdapter(AbstractChatActivity context, ArrayList<ChatMessage> entries, TelexChat telexChat, Map<Long,TelexContact> imageMap) {
        super(context, entries, telexChat);
        contactImageMap = imageMap;
    }

    @Override
    protected String getAvatar(int position) {
        TelexContact contact = getContactByPosition(position);
        // Stays null when no contact is found, so the base adapter gets no avatar URL for that
        // row.
        String avatarUrl = null;
        if (contact != null) {
            avatarUrl = contact.getPhotoThumbnailUrl();
        }
        return avatarUrl;
    }

    @Override
    protected void bindView(ViewHolder holder, int position, int type) {
        // The base binding runs first, so the label changes below override whatever it set.
        super.bindView(holder, position, type);
        // type 1 is an incoming message
        if (type == 1) {
            TelexContact contact = getContactByPosition(position);
            if (contact != null) {
                holder.ownerName.setText(contact.getName() + getContext().getString(R.string.says));
                holder.ownerName.setVisibility(View.VISIBLE);
            }
            else {
                // The label is hidden when the sender is unknown, so a recycled row never shows a
                // name left over from an earlier row.
                holder.ownerName.setVisibility(View.GONE);
            }
        }
        else {
            // Other rows only recolor and show the label; its text stays as the base binding left
            // it.
            holder.ownerName.setTextColor(getContext().getResources().getColor(R.color.chatCloud));
            holder.ownerName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A key that is missing from the map gives null, which both callers handle.
     */
    private TelexContact getContactByPosition(int position) {
        return contactImageMap.get(getItem(position).getOutgoing());
    }

}

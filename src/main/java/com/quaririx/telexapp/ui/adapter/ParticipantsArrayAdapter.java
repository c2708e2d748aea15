/*
 * Shows a group's participants as rows of avatar and name. Rows are reused through a ViewHolder
 * kept as the view tag, and avatars load through the shared image loader with the app's contact
 * image options.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.entity.TelexContact;

import java.util.List;

public class ParticipantsArrayAdapter extends ArrayAdapter<TelexContact> {

    public static class ViewHolder {
        public ImageView avatar;
        public TextView name;
    }

    public ParticipantsArrayAdapter(Context context, List<TelexContact> participants) {
        super(context, 0, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with false applies the parent's layout params without attaching
            // the row, because ListView attaches rows itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_participant_view, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.groupParticipantName);
            holder.avatar = (ImageView) convertView.findViewById(R.id.groupParticipantImage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem reads ArrayAdapter's own list, which here is the participants list passed to the
        // constructor.
        TelexContact contact = getItem(position);

        holder.name.setText(contact.getName());
        // Loaded on every bind, so the loader replaces any avatar left on a reused row.
        ImageLoader.getInstance().displayImage(contact.getPhotoThumbnailUrl(),
                holder.avatar, TelexApplication.CONTACT_IMAGE_OPTIONS);

        return convertView;
    }

}

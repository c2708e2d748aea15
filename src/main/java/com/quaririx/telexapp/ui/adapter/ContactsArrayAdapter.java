/*
 * Backs a sectioned contact list in which each row is either a letter separator or a contact.
 * Contact rows show a picture, a name and a marker that appears only when isTelexContact() is
 * true, plus chat, call and video call buttons that all report to one shared click listener. The
 * adapter keeps the caller's full list and a working copy; getItem, getCount and every row lookup
 * read the copy, and a ContactIndexer built over that copy answers the SectionIndexer calls. A
 * filter pass builds a new copy from the full list on a worker thread, then publishResults swaps
 * it in, re-indexes it and refreshes the list.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.entity.EntityType;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexInternalContact;
import com.quaririx.telexapp.entity.TelexLetterSeparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsArrayAdapter extends ArrayAdapter<TelexEntity> implements SectionIndexer {

    /**
     * ListView uses these ids to pick a recycle bin, so they must stay in the range 0 to
     * getViewTypeCount() - 1; separators use 0 and contacts use 1.
     */
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_CONTACT = 1;

    /**
     * Cached child views of one row, stored as the row's tag so that reused rows skip
     * findViewById; separator rows fill only separator, and contact rows fill the other view
     * fields.
     */
    public static class ViewHolder {
        public TelexContact telexContact;
        public TextView separator;
        public TextView name;
        public ImageView picture;
        public ImageView telexIcon;
        public ImageView callButton;
        public ImageView videoCallButton;
        public ImageView chatButton;
    }
    
    private LayoutInflater inflater;

    private ContactIndexer indexer;
    
    private View.OnClickListener buttonListener;

    /**
     * Working copy that every position refers to; publishResults replaces it after each filter
     * pass.
     */
    private List<TelexEntity> entries;
    /**
     * The caller's list, held by reference, so each filter pass starts from whatever that list
     * holds at that moment.
     */
    private List<TelexEntity> originEntries;
    
    private Filter filter;

    public ContactsArrayAdapter(Context context, List<TelexEntity> entries, View.OnClickListener listener) {
        // No list goes to ArrayAdapter, so its own storage stays empty, and getItem and getCount
        // are overridden to read entries instead.
        super(context, 0);
        originEntries = entries;
        this.entries = new ArrayList<TelexEntity>(entries);
        this.inflater = LayoutInflater.from(context);
        this.indexer = new ContactIndexer();
        // Sections are built once here from the unfiltered copy, so fast scroll works before any
        // filtering has happened.
        this.indexer.indexContacts(this.entries);
        this.buttonListener = listener;
    }

    @Override
    public TelexEntity getItem(int position) {
        return entries.get(position);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public int getPositionForSection(int secIndex) {
        return indexer.getPositionForSection(secIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }

    /**
     * The position must be a contact row, because separator rows hold TelexLetterSeparator objects
     * and the cast would throw.
     */
    public TelexInternalContact getContact(int position) {
        return (TelexInternalContact) entries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        ViewHolder holder;
        // A new row is inflated only when ListView has no recycled view of the same type; because
        // getItemViewType keeps the types apart, a reused view always has the matching holder
        // fields.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_CONTACT:
                    convertView = inflater.inflate(R.layout.contact_view, null);
                    holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                    holder.name = (TextView) convertView.findViewById(R.id.leftElem);
                    holder.telexIcon = (ImageView) convertView.findViewById(R.id.telexIcon);
                    holder.chatButton = (ImageView) convertView.findViewById(R.id.chatButton);
                    // All three buttons share one listener, so that listener must tell them apart
                    // from the clicked view.
                    holder.chatButton.setOnClickListener(buttonListener);
                    holder.callButton = (ImageView) convertView.findViewById(R.id.callButton);
                    holder.callButton.setOnClickListener(buttonListener);
                    holder.videoCallButton = (ImageView) convertView.findViewById(R.id.videoCallButton);
                    holder.videoCallButton.setOnClickListener(buttonListener);

                    break;
                case TYPE_SEPARATOR:
                default:
                    convertView = inflater.inflate(R.layout.list_separator, null);
                    holder.separator = (TextView) convertView.findViewById(R.id.separator);

                    break;
            }
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        TelexEntity entity = getItem(position);

        if (rowType == TYPE_CONTACT) {
            TelexContact contact = (TelexContact) entity;
            // The bound contact is written again on every bind, because a recycled holder may
            // still hold the contact of an earlier row.
            holder.telexContact = contact;
            
            holder.name.setText(contact.getName());
            String url = contact.getPhotoThumbnailUrl();
            // The image is loaded on every bind, including reused rows, so the loader replaces any
            // picture left over from the previous contact.
            ImageLoader.getInstance().displayImage(url, holder.picture, TelexApplication.CONTACT_IMAGE_OPTIONS);
            // Visibility is set in both branches, because a recycled row may still show the marker
            // from a contact it displayed earlier.
            if (contact.isTelexContact()) {
                holder.telexIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.telexIcon.setVisibility(View.GONE);
            }
        }
        else {
            TelexLetterSeparator entry = (TelexLetterSeparator) entity;
            holder.separator.setText(entry.getTextLine());
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return isSeparator(position) ? TYPE_SEPARATOR : TYPE_CONTACT ;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Separator rows report themselves as disabled, so they cannot be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    public boolean isSeparator(int position) {
        return getItem(position).getType() == EntityType.SEPARATOR;
    }
    
    @Override
    public Filter getFilter() {
        // One filter is created lazily and then reused, so every query runs through the same
        // ContactFilter instance.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }
    
    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<TelexEntity> values;
            // A null or empty query restores a copy of the full list, which makes sure later swaps
            // never hand originEntries itself to the display.
            if (constraint == null || constraint.length() == 0) {
                values = new ArrayList<TelexEntity>(originEntries);
            }
            else {
                values = new ArrayList<TelexEntity>();
                // Both the query and each name are lowercased with the default locale, so the
                // query "an" matches "Anna" and "Dan" but not "Bob".
                String strConstraint = constraint.toString().toLowerCase(Locale.getDefault());
                for (TelexEntity entity : originEntries) {
                    TelexContact contact = (TelexContact) entity;
                    String name = contact.getName().toLowerCase(Locale.getDefault());
                    if (name.contains(strConstraint)) {
                        values.add(entity);
                    }
                }
            }
            results.values = values;
            results.count = values.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list from performFiltering is swapped in and indexed on the UI thread, so
            // sections always match the displayed list.
            entries = (List<TelexEntity>) results.values;
            indexer.indexContacts(entries);
            notifyDataSetChanged();
        }
    }


}

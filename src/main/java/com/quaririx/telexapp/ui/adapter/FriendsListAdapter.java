/*
 * Shows contacts under letter separators, with a selection marker on each contact row, so that
 * several friends can be picked in a ListView. The adapter keeps no selection state of its own and
 * reads the ListView's check state instead. It keeps the caller's list plus a working copy that
 * getItem, getCount and a ContactIndexer use, and its filter rebuilds that copy from the full list
 * by case-insensitive name match. getSelectedUsers maps the ListView's checked positions onto the
 * working copy, so its result depends on what is shown at the time of the call.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.entity.EntityType;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.entity.TelexLetterSeparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendsListAdapter extends ArrayAdapter<TelexEntity> implements SectionIndexer {

    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_CONTACT = 1;
    private LayoutInflater inflater;
    private List<TelexEntity> entities;
    private List<TelexEntity> originEntities;
    private ContactIndexer indexer;
    /**
     * The list this adapter feeds; it supplies the check state for both getView and
     * getSelectedUsers.
     */
    private ListView parentListView;

    private Filter filter;

    public FriendsListAdapter(Context context, List<TelexEntity> objects, ListView friendsList) {
        // ArrayAdapter receives the list, but getItem and getCount are overridden to read
        // entities, so the filtered copy is what ListView sees.
        super(context, 0, objects);
        inflater = LayoutInflater.from(context);
        originEntities = objects;
        entities = new ArrayList<TelexEntity>(objects);
        indexer = new ContactIndexer();
        parentListView = friendsList;
        indexer.indexContacts(entities);
    }

    /**
     * Needs the ListView to be in a choice mode, because getCheckedItemPositions returns null when
     * the choice mode is none. Keys are positions in the current entities list, and entries that
     * are present but false are skipped; for example, {2: true, 5: false} returns only the contact
     * at position 2.
     */
    public ArrayList<TelexContact> getSelectedUsers() {
        SparseBooleanArray checkedArray = parentListView.getCheckedItemPositions();
        ArrayList<TelexContact> result = new ArrayList<TelexContact>();

        int size = checkedArray.size();

        for (int i = 0; i < size; i++) {
            if (checkedArray.valueAt(i)) {
                result.add((TelexContact) entities.get(checkedArray.keyAt(i)));
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_CONTACT:
                    convertView = inflater.inflate(R.layout.chat_invite_friend_view, null);
                    holder.picture = (ImageView) convertView.findViewById(R.id.friendAvatar);
                    holder.name = (TextView) convertView.findViewById(R.id.friendName);
                    // Held as a plain View, and its selected state rather than a checked state
                    // shows the choice.
                    holder.checkBox = convertView.findViewById(R.id.friendState);
                    break;
                case TYPE_SEPARATOR:
                default:
                    convertView = inflater.inflate(R.layout.list_separator, null);
                    holder.separator = (TextView) convertView.findViewById(R.id.separator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TelexEntity entity = getItem(position);

        if (rowType == TYPE_CONTACT) {
            final TelexContact contact = (TelexContact) entity;
            holder.name.setText(contact.getName());
            String url = contact.getPhotoThumbnailUrl();
            // The check state is read from the ListView on each bind, so a recycled row shows the
            // state of its new position and not of its old one.
            boolean selected = parentListView.isItemChecked(position);
            holder.checkBox.setSelected(selected);
            ImageLoader.getInstance().displayImage(url, holder.picture, TelexApplication.CONTACT_IMAGE_OPTIONS);
        } else {
            TelexLetterSeparator entry = (TelexLetterSeparator) entity;
            holder.separator.setText(entry.getTextLine());
        }

        return convertView;
    }

    @Override
    public TelexEntity getItem(int position) {
        return entities.get(position);
    }

    @Override
    public int getCount() {
        return entities.size();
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
     * Separators and contacts inflate different layouts, so the type keeps recycled separator
     * views from being bound as contact rows.
     */
    @Override
    public int getItemViewType(int position) {
        return isSeparator(position) ? TYPE_SEPARATOR : TYPE_CONTACT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Disabled separator rows cannot be clicked, so they never become checked positions.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    public boolean isSeparator(int position) {
        return getItem(position).getType() == EntityType.SEPARATOR;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<TelexEntity> values;
            if (constraint == null || constraint.length() == 0) {
                // An empty or null query restores a copy of the full list, so originEntities is
                // never handed out for display.
                values = new ArrayList<TelexEntity>(originEntities);
            } else {
                values = new ArrayList<TelexEntity>();
                // The query and each name are lowercased with the default locale, so "AL" matches
                // "Alice" and "Sal".
                String strConstraint = constraint.toString().toLowerCase(Locale.getDefault());
                for (TelexEntity entity : originEntities) {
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
            // Indexed on the UI thread together with the swap, so sections match the shown list.
            entities = (List<TelexEntity>) results.values;
            indexer.indexContacts(entities);
            notifyDataSetChanged();
        }
    }

    /**
     * Cached child views of one row, stored as the row's tag; separator rows fill only separator.
     */
    public static class ViewHolder {
        public TextView separator;
        public TextView name;
        public ImageView picture;
        public View checkBox;
    }
}

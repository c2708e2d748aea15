/*
 * Shows chat media as thumbnails, taking the file path from each message's text, with a play icon
 * on videos and an overlay on selected items. getView inflates or reuses a row and passes it to
 * bindView, which picks the image source by message type and sets both overlays' visibility. The
 * selection is a map shared with the caller and checked only by message id.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.SimpleChatMessage;
import com.quaririx.telexapp.ui.widget.SquareFrameLayout;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MediaHistoryAdapter extends ArrayAdapter<SimpleChatMessage> {

    /**
     * Owned by the caller and held by reference; only the presence of a message id as a key is
     * read, so changes the caller makes appear on the next bind.
     */
    private final Map<Long,Integer> selectedMap;
    private LayoutInflater inflater;

    public MediaHistoryAdapter(Context context, List<SimpleChatMessage> entries, Map<Long,Integer> selectedIds) {
        super(context, 0, entries);
        inflater = LayoutInflater.from(context);
        selectedMap = selectedIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.media_history_item_view, null);
            holder.mediaObjectView = (ImageView) convertView.findViewById(R.id.mediaObjectView);
            holder.videoPlayButton = (ImageView) convertView.findViewById(R.id.videoPlayButton);
            holder.selectedSquare = (SquareFrameLayout) convertView.findViewById(R.id.mediaObjectSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding is separate from inflation, so reused and new rows follow the same path.
        bindView(holder, position);

        return convertView;
    }

    private void bindView(ViewHolder holder, int position) {
        SimpleChatMessage item = getItem(position);
        String filePath = item.getMessage();
        int itemType = item.getType();
        // type 1 is a video; its thumbnail lives in the cache
        if (itemType == 1) {
            // The cache key is the decimal string of the path's hashCode, so the same path always
            // finds the same cached thumbnail, and two paths with an equal hash share one file.
            File cacheFile = DataProvider.getFileFromCache(String.valueOf(filePath.hashCode()));
            ImageLoader.getInstance().displayImage(Uri.fromFile(cacheFile).toString(), holder.mediaObjectView, TelexApplication.MEDIA_IMAGE_OPTIONS);
            // Visibility and isVideo are set in both branches, because a recycled row may keep the
            // values from the item it showed before.
            holder.videoPlayButton.setVisibility(View.VISIBLE);
            holder.isVideo = true;
        } else {
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(filePath),
                    holder.mediaObjectView, TelexApplication.MEDIA_IMAGE_OPTIONS);
            holder.videoPlayButton.setVisibility(View.GONE);
            holder.isVideo = false;
        }
        // A selected item's id shows the overlay, and any other id hides it, so an overlay left on
        // a reused row is cleared.
        if (selectedMap.containsKey(item.getId())) {
            holder.selectedSquare.setVisibility(View.VISIBLE);
        } else {
            holder.selectedSquare.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        public ImageView mediaObjectView;
        public ImageView videoPlayButton;
        public SquareFrameLayout selectedSquare;
        public boolean isVideo;
    }
}

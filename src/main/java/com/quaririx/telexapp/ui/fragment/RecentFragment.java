/*
 * Shows recent calls from a database cursor in a list and calls the tapped entry again. Each row
 * carries a ViewHolder tag with its id, number and call type. Phone-call rows are saved again as a
 * recent call and then opened in the dialer through a tel: URI. Other rows are looked up as a
 * contact and called as a voice call through the shared call controller. The context field is set
 * in onCreateView and read by the click listener.
 */
package com.quaririx.telexapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.ui.adapter.RecentCallCursorAdapter;

public class RecentFragment extends Fragment {

    /**
     * Holds the root view's context once onCreateView has run, and is null before that.
     */
    private Context context;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // This cast works only if the adapter stores its ViewHolder as the tag of every row
            // view.
            RecentCallCursorAdapter.ViewHolder holder = (RecentCallCursorAdapter.ViewHolder) view.getTag();
            String number = holder.number;

            if (holder.isPhoneCall) {
                DataProvider.saveRecentCall(holder.id, number, true);
                ActivityNavigator.gotoActionCall(context, Uri.fromParts("tel", holder.number, null));
            } else {
                // The contact is found from both the row id and the number that the adapter
                // stored.
                TelexContact contact = DataProvider.getTelexContact(holder.id, number);
                LinphoneCallController.getInstance().makeVoiceCall(getActivity(), contact);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.recent, container, false);

        // The context must be set here, before any row can be tapped, because the listener reads
        // it.
        context = rootView.getContext();

        ListView listView = (ListView) rootView.findViewById(R.id.recent_calls_view);
        listView.setOnItemClickListener(listener);
        Cursor cursor = DataProvider.getRecentCursor();
        listView.setAdapter(new RecentCallCursorAdapter(context, cursor));

        return rootView;
    }
}

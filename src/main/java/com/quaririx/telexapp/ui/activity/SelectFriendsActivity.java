/*
 * Supplies the shared selectable friends screen with a control panel holding clear-all, select-all
 * and continue buttons, and gives it an empty contact list.
 */
package com.quaririx.telexapp.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.entity.TelexEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class SelectFriendsActivity extends SelectableFriendsActivity {
    private TextView chatInviteButton;

    @Override
    protected View getControlPanel(LayoutInflater inflater) {
        // Inflated without a parent; the base class adds the returned view to its own container.
        View panel = inflater.inflate(R.layout.select_friends_view, null, false);

        TextView clearAllFriendsButton = (TextView) panel.findViewById(R.id.clearAllFriends);
        TextView selectAllFriendsButton = (TextView) panel.findViewById(R.id.selectAllFriends);
        TextView continueButton = (TextView) panel.findViewById(R.id.continueWithSelectedFriends);
        clearAllFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deselectAll also hides the base class's control panel, while selectAll instead
                // reports the new count through onSelectedUsersUpdate.
                deselectAll();
            }
        });

        selectAllFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return panel;
    }

    @Override
    protected void onSelectedUsersUpdate(int selectedCount) {
    }

    @Override
    protected List<TelexEntity> getContacts() {
        return new ArrayList<TelexEntity>();
    }
}

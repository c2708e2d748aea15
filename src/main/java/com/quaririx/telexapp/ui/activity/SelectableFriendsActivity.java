/*
 * Base screen for picking several contacts from a filterable list in multiple-choice mode.
 * onCreate builds the list, asks the subclass for its control panel view and then for its
 * contacts, and wraps the contacts in a FriendsListAdapter. A tap shows the control panel only
 * while at least one row is checked and reports the count to the subclass. Typing in the search
 * box clears every check before filtering. The screen registers itself as the app's current
 * activity while resumed.
 */
package com.quaririx.telexapp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.entity.TelexEntity;
import com.quaririx.telexapp.ui.adapter.FriendsListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableFriendsActivity extends ActionBarActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private ListView friendsList;
    /**
     * The R.id.controlPanel view whose visibility follows the selection; it is a different view
     * from controlPanelContainer, which holds the subclass's panel.
     */
    private LinearLayout controlPanel;
    private EditText searchEdit;
    private FriendsListAdapter friendsListAdapter;
    private LinearLayout controlPanelContainer;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In multiple-choice mode the ListView flips the row's checked state before calling this
        // listener, so this value is the state after the tap.
        boolean isContactChecked = friendsList.isItemChecked(position);
        FriendsListAdapter.ViewHolder holder = (FriendsListAdapter.ViewHolder) view.getTag();
        // The row's checkbox is made to mirror the list's checked state for this position.
        holder.checkBox.setSelected(isContactChecked);
        int selectedCount = getSelectedCount();
        if (selectedCount > 0) {
            controlPanel.setVisibility(View.VISIBLE);
        } else {
            controlPanel.setVisibility(View.GONE);
        }
        onSelectedUsersUpdate(selectedCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectable_frineds_list_view);
        friendsList = (ListView) findViewById(R.id.friendsList);
        friendsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        friendsList.setOnItemClickListener(this);
        controlPanel = (LinearLayout) findViewById(R.id.controlPanel);
        searchEdit = (EditText) findViewById(R.id.searchFriends);
        searchEdit.addTextChangedListener(this);
        // The subclass panel is built before loadFriends, so getControlPanel runs before
        // getContacts and before any list callback.
        initControlPanel();
        loadFriends();
    }

    private void initControlPanel() {
        controlPanelContainer = (LinearLayout) findViewById(R.id.controlPanelContainer);

        LayoutInflater inflater = LayoutInflater.from(this);
        View controlPanel = getControlPanel(inflater);
        controlPanelContainer.addView(controlPanel);
    }

    private void loadFriends() {
        List<TelexEntity> telexContacts = getContacts();
        // The adapter also gets the ListView; filtering and getSelectedUsers go through the
        // adapter.
        friendsListAdapter = new FriendsListAdapter(getBaseContext(), telexContacts, friendsList);
        friendsList.setAdapter(friendsListAdapter);
    }

    protected abstract List<TelexEntity> getContacts();

    protected abstract View getControlPanel(LayoutInflater inflater);

    protected abstract void onSelectedUsersUpdate(int selectedUserCount);

    @Override
    public void afterTextChanged(Editable s) {
        // Checks are kept by position, so they are cleared first; otherwise rows moved by the
        // filter would take the checks of the rows that held those positions before.
        deselectAll();
        friendsListAdapter.getFilter().filter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void selectAll() {
        setSelection(true);
        onSelectedUsersUpdate(getSelectedCount());
    }

    public void deselectAll() {
        setSelection(false);
        controlPanel.setVisibility(View.GONE);
    }

    private void setSelection(boolean selected) {
        int count = friendsListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Separator rows are never checked, so counts reflect contact rows only.
            if (!friendsListAdapter.isSeparator(i)) {
                friendsList.setItemChecked(i, selected);
            }
        }
    }

    public int getSelectedCount() {
        int selectedContacts = 0;
        // ListView.getCheckedItemCount exists only from API 11. The fallback counts only true
        // values, since the array can also hold positions that were unchecked; e.g. {0:true,
        // 2:false, 5:true} gives 2.
        if (ApplicationConstants.IS_GREATER_11API) {
            selectedContacts = friendsList.getCheckedItemCount();
        } else {
            SparseBooleanArray checkedArray = friendsList.getCheckedItemPositions();
            int size = checkedArray.size();
            for (int i = 0; i < size; i++) {
                if (checkedArray.valueAt(i)) {
                    selectedContacts++;
                }
            }
        }
        return selectedContacts;
    }

    @SuppressWarnings("unused")
    public ArrayList<TelexContact> getSelectedUser() {
        return friendsListAdapter.getSelectedUsers();
    }

    @Override
    protected void onPause() {
        // Cleared while paused and set again on resume, so the app's current activity points here
        // only while the screen is in the foreground.
        TelexApplication.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        TelexApplication.setCurrentActivity(this);
        super.onResume();
    }
}

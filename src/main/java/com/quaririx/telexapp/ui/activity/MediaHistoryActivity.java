/*
 * Shows a grid of a chat's photos and videos. A tap opens one item, or, in selection mode, marks
 * it for delete, share with friends, or sending to an activity whose name contains "facebook".
 * Selection is kept in selectedMap, keyed by message id, with each item's position in
 * chatMediaHistory as the value. The same map is given to MediaHistoryAdapter, so
 * notifyDataSetChanged redraws the marks. loadGrid rebuilds the list and adapter from DataProvider
 * and runs again after a delete; updateGrid only refreshes the count text and redraws the grid.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.SimpleChatMessage;
import com.quaririx.telexapp.ui.adapter.MediaHistoryAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaHistoryActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	private GridView grid;
	private Menu menu;
	/**
	 * True while taps select items instead of opening them; it changes only in
	 * onSelectMediaObjectsPressed.
	 */
	private boolean isSelectedMode = false;
	private LinearLayout mediaHistoryContentContainer;
	private TextView infoTextView;
	private LinearLayout selectedModeContainer;
	private View mediaDeleteButton;
	private View mediaShareButton;
	private View mediaFacebookButton;
	private List<SimpleChatMessage> chatMediaHistory;
	/**
	 * Null until loadGrid finds at least one media message.
	 */
	private ArrayAdapter cursorAdapter;
	/**
	 * Message id → position in chatMediaHistory; positions go stale when the list is reloaded, so
	 * the map is cleared before a reload after a delete.
	 */
	private Map<Long, Integer> selectedMap = new HashMap<Long, Integer>();
	private long chatId;
	public static final String SELECTED_ITEMS = "SelectedItems";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_history);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		grid = (GridView) findViewById(R.id.gridView);

		mediaHistoryContentContainer = (LinearLayout) findViewById(R.id.mediaHistoryContentContainer);
		infoTextView = (TextView) findViewById(R.id.infoTextView);
		selectedModeContainer = (LinearLayout) findViewById(R.id.selectedModeContainer);
		mediaDeleteButton = findViewById(R.id.mediaDeleteButton);
		mediaShareButton = findViewById(R.id.mediaShareButton);
		mediaFacebookButton = findViewById(R.id.mediaFacebookButton);

		mediaDeleteButton.setOnClickListener(deleteButtonClickListener);
		mediaShareButton.setOnClickListener(shareButtonClickListener);
		mediaFacebookButton.setOnClickListener(facebookButtonClick);

		// A missing extra gives 0, for which loadGrid loads nothing and chatMediaHistory stays
		// null.
		chatId = getIntent().getLongExtra("chatId", 0);

		loadGrid();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.selectMediaObjects:
			onSelectMediaObjectsPressed();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			// Unknown items are also reported as handled.
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onSelectMediaObjectsPressed changes this menu's item icon, so the menu must be created
		// before selection mode is toggled.
		this.menu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.media_history_menu, menu);
		return true;
	}

	private void onSelectMediaObjectsPressed() {
		MenuItem selectMediaObjectsMenuItem = menu
				.findItem(R.id.selectMediaObjects);
		// The content area's weight goes from 1 to 0.9 in selection mode to make room for the
		// now-visible button bar; width and height are copied from the current params.
		ViewGroup.LayoutParams params = mediaHistoryContentContainer
				.getLayoutParams();
		if (isSelectedMode) {
			isSelectedMode = false;
			selectMediaObjectsMenuItem
					.setIcon(R.drawable.select_media_object);
			selectedModeContainer.setVisibility(View.GONE);
			mediaHistoryContentContainer
					.setLayoutParams(new LinearLayout.LayoutParams(
							params.width, params.height, 1f));
			// Leaving selection mode drops every selection.
			deselectAllItems();
		} else {
			isSelectedMode = true;
			selectMediaObjectsMenuItem
					.setIcon(R.drawable.select_media_object_pressed);
			selectedModeContainer.setVisibility(View.VISIBLE);
			mediaHistoryContentContainer
					.setLayoutParams(new LinearLayout.LayoutParams(
							params.width, params.height, 0.9f));
		}
	}

	private void deselectAllItems() {
		selectedMap.clear();
		// Without an adapter no grid was ever shown, so there is nothing to redraw.
		if (null != cursorAdapter) {
			updateGrid();
		}
	}

	private void loadGrid() {
		if (chatId > 0) {
			chatMediaHistory = DataProvider.getChatMediaHistory(chatId);
			// With no items the grid is emptied and the info text says so; the click listener is
			// attached only when there are items.
			if (chatMediaHistory.size() > 0) {
				cursorAdapter = new MediaHistoryAdapter(this,
						chatMediaHistory, selectedMap);
				grid.setAdapter(cursorAdapter);
				grid.setOnItemClickListener(this);
				updateInfoText();
			} else {
				infoTextView.setText(R.string.no_media_history_items);
				grid.setAdapter(null);
				cursorAdapter = null;
			}
		}
	}

	private void updateGrid() {
		updateInfoText();
		// The adapter reads selectedMap directly, so a redraw is enough to show selection changes.
		cursorAdapter.notifyDataSetChanged();
	}

	// if no one message selected, set counts for all messages. If any messate
	// selected, set text for selected messages
	private void updateInfoText() {
		String text;
		if (selectedMap.size() > 0) {
			// The values are positions, which getCountString uses to look up each selected
			// message.
			text = getCountString(selectedMap.values());
		} else {
			text = getCountString(null);
		}
		infoTextView.setText(text);
	}

	// get counts of pictures and videos in selected or all messages
	private String getCountString(Collection<Integer> selectedIndexList) {
		int picturesCount = 0;
		int videosCount = 0;
		if (selectedIndexList != null) {
			for (Integer index : selectedIndexList) {
				// Type 1 counts as a video and any other type as a picture, which matches the mime
				// type chosen in onItemClick.
				if (chatMediaHistory.get(index).getType() == 1) {
					videosCount++;
				} else {
					picturesCount++;
				}
			}
		} else {
			for (SimpleChatMessage message : chatMediaHistory) {
				if (message.getType() == 1) {
					videosCount++;
				} else {
					picturesCount++;
				}
			}
		}
		// The arguments go videos first, pictures second.
		return createCountString(videosCount, picturesCount);
	}

	// Create string with counts
	private String createCountString(int videosCount, int picturesCount) {
		boolean isPictures = false;
		boolean isVideos = false;

		if (videosCount > 0) {
			isVideos = true;
		}

		if (picturesCount > 0) {
			isPictures = true;
		}

		StringBuilder stringBuilder = new StringBuilder();
		if (isPictures) {
			stringBuilder.append(picturesCount);
			stringBuilder.append(" ");
			if (picturesCount > 1) {
				stringBuilder.append(getString(R.string.photos_select));
			} else {
				stringBuilder.append(getString(R.string.photo_select));
			}
		}
		// Example: 2 pictures and 1 video give "2 " + photos_select + ", 1 " + video_select; with
		// nothing counted the string is empty.
		if (isPictures && isVideos) {
			stringBuilder.append(", ");
		}
		if (isVideos) {
			stringBuilder.append(videosCount);
			stringBuilder.append(" ");
			if (videosCount > 1) {
				stringBuilder.append(getString(R.string.videos_select));
			} else {
				stringBuilder.append(getString(R.string.video_select));
			}
		}

		return stringBuilder.toString();
	}

	private View.OnClickListener deleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<Long> selectedIds = getSelectedItems();
			// With nothing selected, no dialog appears; deletion runs only from the dialog's
			// positive button.
			if (selectedIds.size() > 0) {
				new AlertDialog.Builder(MediaHistoryActivity.this)
						.setTitle("Delete Media Object")
						.setMessage(R.string.delete_media_confirmation)
						.setPositiveButton(
								android.R.string.yes,
								new DeleteClickButtonListener(selectedIds))
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		}
	};
	private View.OnClickListener facebookButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			// Only activities that accept a JPEG send are searched.
			facebookIntent.setType("image/jpeg");

			boolean activityFound = false;
			Context context = v.getContext();
			List<ResolveInfo> resolveInfoList = context.getPackageManager()
					.queryIntentActivities(facebookIntent, 0);
			for (ResolveInfo resolveInfo : resolveInfoList) {
				// The first resolved activity whose class name contains "facebook" gets the
				// intent, and the loop then stops.
				if (resolveInfo.activityInfo.name.contains("facebook")) {
					activityFound = true;
					// Facebook Activity Found
					List<Long> selectedIds = getSelectedItems();
					List<String> mediaPaths = DataProvider
							.getMediaPaths(selectedIds);
					for (String mediaPath : mediaPaths) {
						File filePath = new File(mediaPath);
						if (filePath.exists()) {
						    Uri imageUri = Uri.fromFile( filePath );
							// EXTRA_STREAM holds one Uri, so each existing file replaces the one
							// before and the last existing path is the one sent; missing files are
							// skipped.
							facebookIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						}						
					}
					ActivityInfo activity = resolveInfo.activityInfo;
					ComponentName name = new ComponentName(
							activity.applicationInfo.packageName, activity.name);
					// The intent names that component directly, so no chooser is shown.
					facebookIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					facebookIntent.setComponent(name);
					startActivity(facebookIntent);
					break;
				}
			}
			if (!activityFound) {
				// Facebook not installed
				ToastManager.showInstallFacebook();
			}
		}
	};

	private View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<Long> selectedIds = getSelectedItems();
			// The ids go to ShareFriendsActivity under request code 1, which onActivityResult
			// checks for.
			if (selectedIds.size() > 0) {
				Intent intent = new Intent(v.getContext(),
						ShareFriendsActivity.class);
				intent.putExtra(SELECTED_ITEMS, selectedIds);
				startActivityForResult(intent, 1);
			}
		}
	};

	/**
	 * A tap on an already selected message removes it, so each tap toggles that item.
	 */
	private void handleSelection(long id, int arrayId) {
		if (selectedMap.containsKey(id)) {
			selectedMap.remove(id);
		} else {
			selectedMap.put(id, arrayId);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes chatMediaHistory directly, the same list the adapter was built
		// from.
		SimpleChatMessage message = chatMediaHistory.get(position);
		if (isSelectedMode) {
			handleSelection(message.getId(), position);
			updateGrid();
		} else {
			String mediaPath = message.getMessage();
			Intent intent = new Intent(Intent.ACTION_VIEW);

			Uri uri = Uri.fromFile(new File(mediaPath));
			if (message.getType() == 1) {
				intent.setDataAndType(uri, "video/*");
			} else {
				intent.setDataAndType(uri, "image/*");
			}
			startActivity(intent);
		}
	}

	private ArrayList<Long> getSelectedItems() {
		// The ids are copied into a new list, so the caller's list does not change when
		// selectedMap does.
		return new ArrayList<Long>(selectedMap.keySet());
	}

	private class DeleteClickButtonListener implements DialogInterface.OnClickListener {
		private List<Long> mediaIDs;

		public DeleteClickButtonListener(List<Long> mediaIDs) {
			this.mediaIDs = mediaIDs;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Selection is cleared before the reload because the stored positions would no longer
			// match the new list.
			DataProvider.deleteMedia(mediaIDs);
			// if mediaFiles was deleted from resource, remove all selections.
			selectedMap.clear();
			loadGrid();
			dialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sharing needs a selection, and a selection exists only in selection mode, so this toggle
		// leaves that mode and clears the selection after a successful share.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			onSelectMediaObjectsPressed();
			ToastManager.showFileSentOk();
		}
	}

	@Override
	protected void onPause() {
		// The current activity is cleared while paused and set again in onResume.
		TelexApplication.setCurrentActivity(null);
		super.onPause();
	}

	@Override
	protected void onResume() {
		TelexApplication.setCurrentActivity(this);
		super.onResume();
	}
}

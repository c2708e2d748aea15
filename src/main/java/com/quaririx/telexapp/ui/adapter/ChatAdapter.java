/*
 * Renders a chat's messages in a list, with one row layout for outgoing and one for incoming
 * messages, showing text, a video thumbnail, an audio control or an image by message type. Taps on
 * media views reach onClick through the ViewHolder kept in the view's tag. Images and videos open
 * in an external viewer, while audio plays through one shared MediaPlayer with a
 * MessageCountDownTimer counting down the row's duration. activeMessage and activeHolder remember
 * what is playing so a later tap can restore its label or stop it, and bindView hands the running
 * timer over to recycled rows. releasePlayer stops playback and frees the player.
 */
package com.quaririx.telexapp.ui.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.DateUtils;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.ui.activity.AbstractChatActivity;

import java.io.File;
import java.util.ArrayList;

public class ChatAdapter extends ArrayAdapter<ChatMessage> implements OnClickListener {
	/**
	 * These values are returned as view types and must stay within 0 to getViewTypeCount() minus
	 * one.
	 */
	protected static final int TYPE_OUTGOING = 0, TYPE_INCOMING = 1;
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long dayLength = 1000 * 60 * 60 * 24;
	/**
	 * Timestamp last reported to the activity as the date; it starts at 0, so the first bound
	 * message with an epoch-millisecond timestamp is always reported.
	 */
	private long currentDate;
	private ArrayList<ChatMessage> messages;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private final TelexChat telexChat;
	/**
	 * Set after playAudioMessage returns; that method catches its own exceptions, so these are
	 * updated even when playback failed.
	 */
	private ViewHolder activeHolder;
	private MediaPlayer mediaPlayer;
	private MessageCountDownTimer messageTimer;
	private ChatMessage activeMessage;

	public ChatAdapter(AbstractChatActivity context, ArrayList<ChatMessage> objects, TelexChat chat) {
		super(context, 0);
		inflater = LayoutInflater.from(context);
		this.telexChat = chat;
		messages = objects;
	}

	@Override
	public void onClick(View v) {
		// bindView sets the tag only on the media view used by the row's type, so taps on a view
		// with a null tag are ignored.
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			ChatMessage message = getItem(holder.position);
			Uri uri = getUriFromPath(message.getMessage());
			switch (v.getId()) {
			case R.id.picture:
			case R.id.videoPlayButton:
				// type 3 is an image message
				if (message.getType() == 3) {
					showImage(uri);
					break;
				}
				// Any type other than 3 that reaches here, including a video, opens as video.
				playVideo(uri);
				break;
			case R.id.audioPlayButton:
				playAudioMessage(uri, holder, message);
				activeMessage = message;
				activeHolder = holder;
				break;
			default:
				break;
			}
		}
	}

	private void showImage(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "image/*");
		getContext().startActivity(intent);
	}

	private void playAudioMessage(Uri uri, ViewHolder holder, ChatMessage message) {
		try {
			final long length = message.getLength();
			// A running countdown is stopped before any new playback or toggle.
			if (messageTimer != null) {
				messageTimer.cancel();
				messageTimer = null;
			}

			if (mediaPlayer != null) {
				handleAudioPlaying(uri, message, holder, length);
			} else {
				// first time
				mediaPlayer = MediaPlayer.create(getContext(), uri);
				startPlayingAndTimer(holder, length);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ToastManager.showImpossiblePlay(getContext());
		}
	}

	/**
	 * If audio is playing it is stopped; tapping the same message again only stops it, while
	 * tapping another message, or any message when nothing plays, resets the player to the new uri
	 * and starts it. For example, tapping A, then A again, stops A; tapping A, then B, stops A and
	 * plays B.
	 */
	private void handleAudioPlaying(Uri uri, ChatMessage message, ViewHolder holder, long length) throws Exception {
		boolean needReset = true;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			// restore the full duration of the previously playing message
			if (activeHolder != null && getItem(activeHolder.position) == activeMessage) {
				checkViewAndSetDuration(activeHolder.duration, Utils.roundUpToSeconds(activeMessage.getLength()));
			}

			if (activeMessage != message) {
				needReset = true;
			} else {
				needReset = false;
			}

		}

		if (needReset) {
			// set another message
			mediaPlayer.reset();
			mediaPlayer.setDataSource(getContext(), uri);
			// prepare blocks until the player is ready, so start can follow at once.
			mediaPlayer.prepare();
			startPlayingAndTimer(holder, length);
		}
	}

	private void checkViewAndSetDuration(final TextView durationView, long roundedLength) {
		// Skips views that are not currently on screen.
		if (durationView != null && durationView.isShown()) {
			formatAndSetDuration(durationView, roundedLength);
		}
	}

	private void startPlayingAndTimer(final ViewHolder holder, long length) {
		mediaPlayer.start();
		// The timer counts down the message length in steps of ApplicationConstants.SECOND for
		// this holder.
		messageTimer = new MessageCountDownTimer(length, ApplicationConstants.SECOND, holder);
		messageTimer.start();
	}

	/**
	 * Stops the audio message that is playing and frees the player; the chat screen calls this
	 * when it closes.
	 */
	public void releasePlayer() {
		// The timer is cancelled before the player is released.
		if (messageTimer != null) {
			messageTimer.cancel();
			messageTimer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void formatAndSetDuration(final TextView duration, long time) {
		String durationString = DateUtils.DURATION_FORMAT.format(time);
		duration.setText(durationString);
	}

	private void playVideo(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		getContext().startActivity(intent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is read before inflating because the list recycles views per type, so a reused
		// view always has the matching layout.
		final int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_OUTGOING:
				convertView = inflater.inflate(R.layout.owner_chat_view, null);
				// Only the outgoing layout has the read marker; incoming holders leave isRead
				// null, and bindView reads it only for outgoing rows.
				holder.isRead = convertView.findViewById(R.id.isRead);
				break;
			case TYPE_INCOMING:
				convertView = inflater.inflate(R.layout.chat_view, null);
				break;
			}
			holder.ownerName = (TextView) convertView.findViewById(R.id.ownerName);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);
			// Listeners are attached once per inflated view; the holder in the tag tells onClick
			// which message a tap belongs to.
			holder.picture.setOnClickListener(this);
			holder.videoPlayButton = convertView.findViewById(R.id.videoPlayButton);
			holder.videoPlayButton.setOnClickListener(this);
			holder.audioPlayButton = convertView.findViewById(R.id.audioPlayButton);
			holder.audioPlayButton.setOnClickListener(this);
			holder.soundControl = convertView.findViewById(R.id.soundControlView);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			// Colours are set only at inflation, because a view keeps its type for life.
			setColors(holder, type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindView(holder, position, type);
		return convertView;
	}

	private void setColors(ViewHolder holder, int type) {
		Resources resources = getContext().getResources();
		switch (type) {
		case TYPE_OUTGOING:
			holder.message.setTextColor(resources.getColor(android.R.color.white));
			break;
		default:
			break;
		}

	}

	protected void bindView(ViewHolder holder, int position, final int type) {
		ChatMessage message = getItem(position);
		final String content = message.getMessage();

		// Stored on every bind, because views are recycled, so onClick and the timer look up the
		// right message.
		holder.position = position;
		switch (message.getType()) {
		case 0: // text
			holder.message.setText(content);
			holder.hideWithout(holder.message);
			break;
		case 1: // video
			holder.videoPlayButton.setTag(holder);
			// The thumbnail of a video row is not tappable; only the play button carries the
			// holder.
			holder.picture.setTag(null);
			// The thumbnail is looked up in the cache under the hash code of the message content.
			File file = DataProvider.getFileFromCache(String.valueOf(content.hashCode()));
			imageLoader.displayImage(Uri.fromFile(file).toString(), holder.picture, TelexApplication.MEDIA_IMAGE_OPTIONS);
			holder.hideWithout(holder.videoPlayButton);
			break;
		case 2: // audio
			holder.audioPlayButton.setTag(holder);
			long length;
			// When the running timer belongs to this position, it is pointed at this recycled
			// holder and the remaining time is shown instead of the full length.
			if (messageTimer != null && messageTimer.getPosition() == position) {
				messageTimer.setHolder(holder);
				length = messageTimer.getLastTime();
			} else {
				length = Utils.roundUpToSeconds(message.getLength());
			}
			formatAndSetDuration(holder.duration, length);
			holder.hideWithout(holder.soundControl);
			break;
		case 3: // image
			holder.picture.setTag(holder);
			imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(content), holder.picture, TelexApplication.MEDIA_IMAGE_OPTIONS);
			holder.hideWithout(holder.picture);
			break;
		default:
			break;
		}
		// Incoming rows show the chat's picture; outgoing rows show the read marker instead.
		if (type != TYPE_OUTGOING) {
			imageLoader.displayImage(getAvatar(position), holder.avatar, TelexApplication.CONTACT_IMAGE_OPTIONS);
		} else {
			holder.isRead.setVisibility(message.isRead() ? View.VISIBLE : View.INVISIBLE);
		}
		final long timestamp = message.getTimestamp();
		holder.timestamp.setText(DateUtils.getTextDate(timestamp));
		updateDate(timestamp);
	}

	private void updateDate(final long timestamp) {
		// Reports only when the timestamp is more than a day away from the last reported one, not
		// at calendar-day changes. For example, after reporting 10:00 on one day, 09:00 the next
		// day is not reported, but 10:01 is.
		if (Math.abs(currentDate - timestamp) > dayLength) {
			currentDate = timestamp;
			((AbstractChatActivity) getContext()).updateDate(currentDate);
		}
	}

	/**
	 * Returns the chat's picture for every position, ignoring pos.
	 */
	protected String getAvatar(int pos) {
		return telexChat.getPicture();
	}

	@Override
	public int getItemViewType(int position) {
		// A getOutgoing value of 0 selects the outgoing layout; any other value selects the
		// incoming one.
		return getItem(position).getOutgoing() == 0 ? TYPE_OUTGOING : TYPE_INCOMING;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * The message body of media messages is used as a local file path.
	 */
	public Uri getUriFromPath(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * The superclass is built without items, so getItem and getCount read the messages list
	 * directly; changes to that list need notifyDataSetChanged.
	 */
	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	protected class ViewHolder {

		public int position;
		public TextView ownerName;
		public TextView message;
		public ImageView picture;
		public View videoPlayButton;
		public View audioPlayButton;
		public TextView duration;
		public TextView timestamp;
		public ImageView avatar;
		public View isRead;
		public View soundControl;

		/**
		 * Hides the four content views other than the given one and shows it. A video row also
		 * shows picture, so the thumbnail stays visible behind the play button.
		 */
		public void hideWithout(View view) {
			if (message != view) {
				hide(message);
			}

			if (picture != view) {
				hide(picture);
			}
			if (videoPlayButton != view) {
				hide(videoPlayButton);
			}
			if (soundControl != view) {
				hide(soundControl);
			}
			show(view);
			if (view == videoPlayButton) {
				show(picture);
			}
		}

		public void show(View view) {
			view.setVisibility(View.VISIBLE);
		}

		public void hide(View view) {
			view.setVisibility(View.GONE);
		}
	}
}

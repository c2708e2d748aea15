/*
 * Base screen for one chat conversation. It binds the chat layout and loads the chat and its
 * stored messages from DataProvider, using the id in the launching intent. Transport is left to
 * subclasses through createChatAdapter, sendMessage, sendFile and createChat. Photos, gallery
 * picks, videos and hold-to-talk audio all follow one path: the file path is kept in pathBuffer,
 * saved as a local message to get an id, then handed to sendFile. The activity registers itself as
 * DataProvider's new-message listener and as the listener for its own buttons, dialog and action
 * mode.
 */
package com.quaririx.telexapp.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaririx.telexapp.ActivityNavigator;
import com.quaririx.telexapp.AlertManager;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.TelexApplication;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.entity.ChatMessage;
import com.quaririx.telexapp.entity.TelexChat;
import com.quaririx.telexapp.entity.TelexContact;
import com.quaririx.telexapp.linphone.LinphoneCallController;
import com.quaririx.telexapp.linphone.LinphoneService;
import com.quaririx.telexapp.listener.LoadCompleteListener;
import com.quaririx.telexapp.listener.NewMessageListener;
import com.quaririx.telexapp.ui.adapter.ChatAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public abstract class AbstractChatActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener,
        NewMessageListener, DialogInterface.OnClickListener, LoadCompleteListener, AdapterView.OnItemLongClickListener,
        ActionMode.Callback {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the values
     * only need to differ from one another.
     */
    private static final int VIDEO_REQUEST = 1;
    private static final int PHOTO_REQUEST = 2;
    private static final int PIC_IMAGE = 3;
    /**
     * Built once when the class loads, using the device locale at that moment, and shared by all
     * instances through updateDate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMMM yyyy", Locale.getDefault());
    public static final String CHAT_ID = "chatId";
    /**
     * Pending incoming transfer, set from outside this class. When it is non-null, the send-file
     * dialog's positive button accepts it instead of sending a recording.
     */
    public static FileTransferRequest fileTransferRequest = null;
    private View holdAndTalkButton;
    private View takeVideoButton;

    protected TelexChat telexChat;
    /**
     * Static, so getCurrentChatId can report the open chat without an instance. It is -1 when no
     * chat screen is alive and 0 if the intent lacked CHAT_ID.
     */
    protected static long chatId = -1;
    /**
     * Backing list for chatAdapter; every change to it is followed by notifyDataSetChanged.
     */
    protected ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

    private MediaRecorder mediaRecorder;
    /**
     * Path of the file currently being captured or picked. It is set by takePhoto, the gallery
     * result and startRecording, consumed by sendPhoto or the dialog handler, then nulled.
     */
    private String pathBuffer;
    protected ChatAdapter chatAdapter;
    private TextView dateView;
    private TextView sendButton;
    private ListView chatList;
    protected EditText chatInput;
    protected ImageView plusButton;
    private View takePhotoButton;
    private View pickPhotoButton;
    private LinearLayout controlsPanel;
    private View callButton;
    private View videoCallButton;
    /**
     * Position in messages of the long-clicked message, or -1 when none is selected.
     */
    private int selectedMessage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        dateView = (TextView) findViewById(R.id.date);
        sendButton = (TextView) findViewById(R.id.sendButton);
        plusButton = (ImageView) findViewById(R.id.plusButton);
        chatInput = (EditText) findViewById(R.id.chatInput);
        chatList = (ListView) findViewById(R.id.chatList);
        controlsPanel = (LinearLayout) findViewById(R.id.controlPanel);
        takeVideoButton = findViewById(R.id.takeVideoButton);
        holdAndTalkButton = findViewById(R.id.holdAndTalkButton);
        takePhotoButton = findViewById(R.id.takePhotoButton);
        pickPhotoButton = findViewById(R.id.galleryButton);
        callButton = findViewById(R.id.phoneCallButton);
        videoCallButton = findViewById(R.id.videoCallButton);
        chatId = getIntent().getLongExtra(CHAT_ID, 0);
        // Runs only after every view is found, because init wires listeners onto them.
        init();
    }

    /**
     * Order matters: the chat must be loaded before its name becomes the title, and the adapter
     * must be set before refreshChat calls notifyDataSetChanged on it. Without a chat the screen
     * is already finishing and nothing else is set up.
     */
    protected void init() {
        loadChat();
        if (telexChat == null) {
            return;
        }
        setTitle(telexChat.getName());
        setChatAdapter(createChatAdapter());
        refreshChat();
        sendButton.setOnClickListener(this);
        // Always scrolling and stacking from the bottom opens the conversation at the newest
        // message. Single choice mode lets a long-clicked row stay selected.
        chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chatList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        chatList.setStackFromBottom(true);
        chatList.setOnItemLongClickListener(this);
        plusButton.setOnClickListener(this);
        takeVideoButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        pickPhotoButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        holdAndTalkButton.setOnTouchListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DataProvider.setNewMessageListener(this);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plusButton:
                showControls();
                break;
            case R.id.sendButton:
                sendMessageClick();
                break;
            case R.id.takeVideoButton:
                takeVideo();
                break;
            case R.id.takePhotoButton:
                takePhoto();
                break;
            case R.id.videoCallButton:
                ToastManager.showComingSoon(this);
                break;
            case R.id.phoneCallButton:
                phoneCallClick();
                break;
            case R.id.galleryButton:
                pickPhotoClick();
                break;
        }
    }

    /**
     * Builds a temporary contact from the chat's url, name and picture so the voice call
     * controller can show and dial the peer.
     */
    private void phoneCallClick() {
        TelexContact contact = new TelexContact();
        contact.setJid(telexChat.getChatUrl());
        contact.setName(telexChat.getName());
        contact.setPhotoThumbnailUrl(telexChat.getPicture());
        LinphoneCallController.getInstance().makeVoiceCall(this, contact);
    }

    private void pickPhotoClick() {
        Intent galleryIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );
        startActivityForResult(
                galleryIntent,
                PIC_IMAGE
        );
    }

    /**
     * Proceeds only if some camera app can handle the intent. The file is created up front and its
     * path remembered, because the camera writes to EXTRA_OUTPUT and sendPhoto later reads
     * pathBuffer rather than the result intent.
     */
    private void takePhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File photoFile = DataProvider.getFileForPhoto();
                if(!photoFile.exists())
                photoFile.createNewFile();
                pathBuffer = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, PHOTO_REQUEST);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void takeVideo() {
        Intent takeVideoIntent = new Intent(this, VideoRecorderActivity.class);
        startActivityForResult(takeVideoIntent, VIDEO_REQUEST);
    }

    /**
     * Toggles the attachment panel. When opening it, the soft keyboard is hidden first so the
     * panel is not covered.
     */
    private void showControls() {
        boolean showed = controlsPanel.getVisibility() == View.VISIBLE;
        if (showed) {
            controlsPanel.setVisibility(View.GONE);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            controlsPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty input is ignored. The field is cleared only after sendMessage returns.
     */
    private void sendMessageClick() {
        final String message = chatInput.getEditableText().toString();
        if (!StringUtils.isNullOrEmpty(message)) {
            sendMessage(message);
            chatInput.setText("");
        }
    }

    protected abstract ChatAdapter createChatAdapter();

    protected abstract void sendMessage(String message);

    /**
     * Appends a message built from the given fields and stamps it with the local current time. It
     * then refreshes the list and plays the outgoing sound on every call.
     */
    public void  addMessageToChat(long messageId, String message, long outgoing, int type, int length, String packageId, boolean read) {
        ChatMessage chatMessage = new ChatMessage(message);
        chatMessage.setId(messageId);
        chatMessage.setOutgoing(outgoing);
        chatMessage.setType(type);
        chatMessage.setLength(length);
        chatMessage.setPackageId(packageId);
        chatMessage.setTimestamp(new Date().getTime());
        chatMessage.setRead(read);
        messages.add(chatMessage);
        chatAdapter.notifyDataSetChanged();
        Utils.playRawSound(this, R.raw.outgoing_message);
    }

    /**
     * Cancelled or failed results are ignored. Video results carry the path in the filePath extra,
     * camera photos rely on the pathBuffer set before launch, and gallery picks resolve the
     * content uri to a file path first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case VIDEO_REQUEST:
                    sendVideo(data.getStringExtra("filePath"));
                    break;
                case PHOTO_REQUEST:
                    sendPhoto();
                    break;
                case PIC_IMAGE:
                    pathBuffer = getFilePath(data.getData());
                    sendPhoto();
                    break;
            }
        }
    }

    /**
     * Saves the photo as a type 3 message with duration -1, and the returned id lets sendFile
     * refer to that stored row. pathBuffer is cleared afterwards so a later result cannot resend
     * the same file.
     */
    private void sendPhoto() {
        if (!StringUtils.isNullOrEmpty(pathBuffer)) {
            // message type 3: image
            final long fakeMessageId = addMessage(pathBuffer, 3, -1);
            sendFile(pathBuffer, fakeMessageId);
            pathBuffer = null;
        }
    }

    /**
     * The thumbnail is created before the video message is saved and sent.
     */
    private void sendVideo(String path) {
        DataProvider.createThumbnail(path);
        // message type 1: video
        final long fakeMessageId = addMessage(path, 1, -1);
        sendFile(path, fakeMessageId);
    }

    protected abstract void sendFile(String path, long messageId);

    /**
     * Returns the id that DataProvider.saveMessage gives the stored message under the current
     * static chatId.
     */
    private long addMessage(String path, int type, int duration) {
      return  DataProvider.saveMessage(chatId, path, type, duration);
    }

    /**
     * Queries the MediaStore DATA column of the picked row, reads its first row as the file path
     * and closes the cursor before returning.
     */
    private String getFilePath(Uri path) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(path, filePathColumn, null, null, null);
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Hold-to-talk: pressing starts recording, and releasing stops it and opens the send dialog.
     * Any failure frees the recorder, shows a toast and deletes the partial file. Returning true
     * consumes the event so the view keeps receiving the matching ACTION_UP.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startRecording();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                stopRecording();
                askAndSendFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            ToastManager.showImpossibleToRecord(this);
            deleteFileFromPathBuffer();
        }
        return true;
    }

    private void deleteFileFromPathBuffer() {
        if (pathBuffer != null) {
            File file = new File(pathBuffer);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The dialog reports its chosen button back to onClick(DialogInterface, int) on this activity.
     */
    private void askAndSendFile() {
        AlertManager.showSendFileAlert(this, this);
    }

    @Override
    protected void onPause() {
        // Cleared so the application sees no chat in the foreground while this one is paused.
        TelexApplication.setCurrentActivity(null);
        super.onPause();
    }

    /**
     * Takes back its own chat id, which a chat screen opened over it has replaced, marks messages
     * read and reloads them, then re-registers as listener in case another screen replaced it,
     * and reloads the chat entity. Last, it lets the subclass set up its session; if that throws,
     * the user is dropped from the linphone service.
     */
    @Override
    protected void onResume() {
        chatId = getIntent().getLongExtra(CHAT_ID, 0);
        refreshChat();
        TelexApplication.setCurrentActivity(this);
        DataProvider.setNewMessageListener(this);
        loadChat();
        try {
            createChat();
        } catch (Exception e) {
            e.printStackTrace();
            LinphoneService.dropUser(this);
        }
        super.onResume();
    }

    protected abstract void createChat() throws Exception;

    /**
     * Marks the stored messages read before loading them, then replaces the whole list with
     * DataProvider's messages for chatId.
     */
    protected void refreshChat() {
        DataProvider.setChatMessagesAsRead(chatId);
        messages.clear();
        messages.addAll(DataProvider.getChatMessages(chatId));
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * If no chat exists for chatId, it shows a toast, returns RESULT_FIRST_USER to the caller and
     * finishes.
     */
    private void loadChat() {
        telexChat = DataProvider.getChat(chatId);
        if (telexChat == null) {
            ToastManager.showImpossibleRestore(this);
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        }
    }

    /**
     * Setters run in the order MediaRecorder expects: source, format, output file, encoder, then
     * prepare and start. The output path is kept so the recording can be sent or deleted later.
     */
    private void startRecording() throws Exception {
        pathBuffer = DataProvider.getFileForRecord();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(pathBuffer);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    /**
     * The null check makes this a no-op when no recorder was started. Exceptions from stop
     * propagate to onTouch, which handles them.
     */
    private void stopRecording() throws Exception {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * On the positive button, a pending transfer is accepted; otherwise the recording in
     * pathBuffer is sent only if its duration is above zero, and discarded with a toast if not.
     * Any other button rejects the pending transfer. Every branch leaves fileTransferRequest null,
     * so pathBuffer is always cleared at the end.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (fileTransferRequest != null) {
                Utils.receiveFile(fileTransferRequest, this);
                fileTransferRequest = null;
            } else {
                int duration = DataProvider.getDurationFromAudioFile(pathBuffer);
                if (duration > 0) {
                    // message type 2: audio
                    long fakeMessageId = addMessage(pathBuffer, 2, duration);
                    sendFile(pathBuffer, fakeMessageId);
                } else {
                    ToastManager.showRecordDurationToSmall(this);
                    deleteFileFromPathBuffer();
                }
            }
        } else {
            Utils.rejectRequest(fileTransferRequest);
            fileTransferRequest = null;
        }
        if (fileTransferRequest == null) {
            pathBuffer = null;
        }
    }

    /**
     * Stores a received file as a message from the peer. For video (type 1) a thumbnail is made
     * first, and for audio (type 2) the duration is read; other types keep duration 0. A failed
     * load only plays the error sound.
     */
    @Override
    public void onLoadComplete(String peerId, String waPath, int messageType, long messageId, boolean success) {
        if (success) {
            if (messageType == 1) {
                DataProvider.createThumbnail(waPath);
            }
            int duration = 0;
            if (messageType == 2) {
                duration = DataProvider.getDurationFromAudioFile(waPath);
            }
            DataProvider.saveMessage(peerId, waPath, messageType, duration);
        } else {
            Utils.playRawSound(AbstractChatActivity.this, R.raw.error_message);
        }
    }

    /**
     * Unregisters only if this instance is still the listener, so a newer chat screen that
     * replaced it keeps its registration. chatId is reset, so getCurrentChatId reports no open
     * chat, only while it is still this screen's; a newer screen keeps its own. The audio player
     * is released.
     */
    @Override
    protected void onDestroy() {
        if (DataProvider.getNewMessageListener() == this) {
            DataProvider.setNewMessageListener(null);
        }
        if (chatId == getIntent().getLongExtra(CHAT_ID, 0)) {
            chatId = -1;
        }
        if (chatAdapter != null) {
            chatAdapter.releasePlayer();
        }
        super.onDestroy();
    }

    protected String getChatUrl() {
        return telexChat.getChatUrl();
    }

    public void setChatAdapter(ChatAdapter chatAdapter) {
        this.chatAdapter = chatAdapter;
        chatList.setAdapter(chatAdapter);
    }

    /**
     * The argument is treated as epoch milliseconds and shown as weekday, day, full month name and
     * year in the device locale.
     */
    public void updateDate(long messageItemId) {
        Date date = new Date(messageItemId);
        dateView.setText(dateFormat.format(date));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                homeButtonClick();
                break;
            case R.id.deleteMessage:
                deleteSelectedMessage();
                break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Removes the message by list position, deletes the stored row by the removed message's id,
     * and clears the selection. It does nothing when no message is selected.
     */
    private void deleteSelectedMessage() {
        if (selectedMessage >= 0) {
            DataProvider.deleteMessage(messages.remove(selectedMessage).getId());
            selectedMessage = -1;
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the main screen explicitly rather than relying on the back stack, then closes this
     * chat.
     */
    private void homeButtonClick() {
        ActivityNavigator.openMainScreen(this);
        finish();
    }

    public static long getCurrentChatId() {
        return chatId;
    }

    /**
     * Starts the action mode with its delete item, marks the row selected and records its position.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        startSupportActionMode(this);
        view.setSelected(true);
        selectedMessage = position;
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.chat_message_action_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Deleting from the action menu also closes the action mode; other items are reported as
        // handled and nothing else is done.
        if (menuItem.getItemId() == R.id.deleteMessage) {
            deleteSelectedMessage();
            actionMode.finish();
        }
        return true;
    }

    /**
     * The selected position is kept when the action mode closes.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }
}

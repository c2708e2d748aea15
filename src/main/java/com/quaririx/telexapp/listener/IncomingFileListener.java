/*
 * Handles incoming file offers and their completion. A new request is stored and handed at once to
 * Utils.receiveFile, with this object as the completion callback, and onLoadComplete then saves
 * the received file as a message. onClick answers a confirmation dialog by accepting or rejecting
 * the stored request.
 */
package com.quaririx.telexapp.listener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.Utils;
import com.quaririx.telexapp.database.DataProvider;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public class IncomingFileListener implements FileTransferListener, OnClickListener, LoadCompleteListener {

	private Context context;
	private FileTransferRequest request;
	
    public IncomingFileListener(Context context) {
        this.context = context;
    }

	@Override
	public void fileTransferRequest(FileTransferRequest fileTransferRequest) {
		request = fileTransferRequest;
		Utils.receiveFile(request, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE){
        	Utils.receiveFile(request, this);
        } else {
        	Utils.rejectRequest(request);
        }
        // Cleared after either answer, so the stored request belongs to one offer only.
        request = null;
	}

	@Override
	public void onLoadComplete(String peer, String filePath, int fileType, long messageId, boolean success) {
		if (success) {
			// 1 = image attachment
			if (fileType == 1) {
				DataProvider.createThumbnail(filePath);
			}
			int duration = 0;
			// 2 = voice attachment
			if (fileType == 2) {
				duration = DataProvider.getDurationFromAudioFile(filePath);
			} 
			// Files of other types are saved with a duration of 0; only voice files get a measured
			// duration.
			DataProvider.saveMessage(peer, filePath, fileType, duration);
		} else {
			Utils.playRawSound(context, R.raw.error_message);
		}
		
	}

}

/*
 * Shows a progress notification for one file transfer and reports its outcome. monitorProgress
 * builds the notification and starts a background thread running run, which polls the transfer
 * once per ApplicationConstants.SECOND until it is done, then tells the listener and posts a final
 * status. setFilePath and setFileType are only read in run when the listener is called, so they
 * need to be set before the transfer finishes.
 */
package com.quaririx.telexapp.nofification;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.listener.LoadCompleteListener;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

public class FileLoadNotifier implements Runnable {

	private NotificationCompat.Builder builder;
	private Context context;
	private NotificationManager notificationManager;
	private FileTransfer transfer;
	private String filePath;
	private int fileType;
	private long messageId;
	private LoadCompleteListener listener;
	
	public FileLoadNotifier(Context context, long messageId, LoadCompleteListener listener) {
		this.context = context;
		this.listener = listener;
		this.messageId = messageId;
	}
	
    public void monitorProgress(FileTransfer transfer) {
    	this.transfer = transfer;
    	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
    	builder = new NotificationCompat.Builder(context);
    	builder.setContentTitle(context.getString(R.string.file_transferring))
	    .setContentText(context.getString(R.string.transfer_in_progress))
	    .setSmallIcon(R.drawable.icon)
	    .setAutoCancel(false);
    	Thread thread = new Thread(this);
    	thread.start();
	}

	@Override
	public void run() {
		double progress = 0;
		try {
			
			// Progress is a fraction from 0 to 1; 0.37 shows as 37 of 100. Notification id 0 is
			// shared, so concurrent transfers overwrite one notification.
			while (!transfer.isDone() && progress < 1) {
				if (ApplicationConstants.IS_GREATER_11API) {
					builder.setProgress(100, (int)(100 * progress), false);
					notificationManager.notify(0, builder.build());
				}
				Thread.sleep(ApplicationConstants.SECOND);
				progress = transfer.getProgress();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		FileTransfer.Status status = transfer.getStatus();
		String statusText;
		boolean isSuccess;
		// Only error, cancelled and refused count as failure; any other final status, including
		// one still in progress after an interrupt, is reported as success.
		if (status == FileTransfer.Status.error || status == FileTransfer.Status.cancelled
				|| status == FileTransfer.Status.refused) {
			isSuccess = false;
			statusText = context.getString(R.string.error_while_tansferring);
		} else {
			isSuccess = true;
			statusText = context.getString(R.string.transfer_complete);
		}
		if (listener != null) {
			listener.onLoadComplete(transfer.getPeer(), filePath, fileType, messageId, isSuccess);
		}
		if (ApplicationConstants.IS_GREATER_11API) {
			builder.setContentText(statusText).setProgress(0,0,false);
			// A transfer still in progress here is cancelled before the final notification.
			if (status == FileTransfer.Status.in_progress) {
				transfer.cancel();
			}
			builder.setAutoCancel(true);
			notificationManager.notify(0, builder.build());
		}
	}
	
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}

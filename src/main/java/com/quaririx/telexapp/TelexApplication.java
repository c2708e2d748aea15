/*
 * The Application subclass, which sets up process-wide services. onCreate initializes
 * DataProvider, hands this application context to ToastManager, and configures the global
 * ImageLoader with memory and disk caching as defaults. It also exposes three image option
 * presets, plus static holders for the file transfer manager and the current activity that other
 * classes set and read. onTerminate stops LinphoneService and closes the database.
 */
package com.quaririx.telexapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quaririx.telexapp.database.DataProvider;
import com.quaririx.telexapp.linphone.LinphoneService;

import org.jivesoftware.smackx.filetransfer.FileTransferManager;

public class TelexApplication extends Application {

	/**
	 * Null until setFileTransferManager is called.
	 */
	private static FileTransferManager fileTransferManager;
	public static final DisplayImageOptions CONTACT_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_contact_picture)
			.showImageForEmptyUri(R.drawable.default_contact_picture)
			.showImageOnFail(R.drawable.default_contact_picture)
			.build();

	public static final DisplayImageOptions GROUP_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_group_picture)
			.showImageForEmptyUri(R.drawable.default_group_picture)
			.showImageOnFail(R.drawable.default_group_picture)
			.build();

	/**
	 * RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory; EXIF
	 * orientation is applied when decoding.
	 */
	public static final DisplayImageOptions MEDIA_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();

	/**
	 * Read by AlertManager's deprecated dialogs; it stays whatever was last set, and null until
	 * someone calls setCurrentActivity.
	 */
	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		DataProvider.init(this);
		// The stored application context is what ToastManager's no-argument toast methods use.
		ToastManager.init(this);

		// ImageLoader must be initialized once before any display call; this runs before any
		// activity is created.
		ImageLoader.getInstance()
				.init(new ImageLoaderConfiguration.Builder(this)
						.defaultDisplayImageOptions(
								new DisplayImageOptions.Builder().cacheInMemory(true)
										.cacheOnDisc(true).build())
						.build());
	}

	public static FileTransferManager getFileTransferManager() {
		return fileTransferManager;
	}

	public static void setFileTransferManager(FileTransferManager fileTransferManager) {
		TelexApplication.fileTransferManager = fileTransferManager;
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		TelexApplication.currentActivity = currentActivity;
	}

	@Override
	public void onTerminate() {
		// Android only calls onTerminate in emulated environments, so on devices this cleanup does
		// not run through here.
		stopService(new Intent(this, LinphoneService.class));

		DataProvider.closeDatabase();

		super.onTerminate();
	}
}

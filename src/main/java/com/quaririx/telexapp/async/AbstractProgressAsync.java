package com.quaririx.telexapp.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;

/**
 * A background task started from a screen, showing a progress dialog while it runs.
 */
public abstract class AbstractProgressAsync<Params, Result> extends AsyncTask<Params, Void, Result> {

	protected Activity context;
	protected SettingsCache cache;
	protected ProgressDialog progressDialog;

	public AbstractProgressAsync(Activity context) {
		this.context = context;
		this.cache = SettingsCacheFactory.getSettingsCache(context);
		this.progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		progressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
	}
}

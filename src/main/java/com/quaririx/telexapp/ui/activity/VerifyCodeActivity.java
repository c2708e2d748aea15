/*
 * Counts down how long an entered verification code may still be sent, and shows the remaining
 * seconds on a ring. The user can submit the typed code or, once the countdown ends, ask for a new
 * one. Timestamp, lifetime in seconds and phone number come from the starting intent. The network
 * work is left to VerifyCodeTask and VerifyPhoneTask.
 */
package com.quaririx.telexapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.quaririx.telexapp.ApplicationConstants;
import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.ToastManager;
import com.quaririx.telexapp.async.VerifyCodeTask;
import com.quaririx.telexapp.async.VerifyPhoneTask;
import com.quaririx.telexapp.ui.widget.ProgressWheel;

public class VerifyCodeActivity extends ActionBarActivity implements View.OnClickListener {

	public final static String LIFETIME = "lifetime";
	public final static String TIMESTAMP = "timestamp";
	public final static String PHONE_NUMBER = "phonenumber";

	private EditText codeEdit;
	private ProgressWheel progressBar;
	private View continueButton;
	private View resendButton;
	private long timestamp;
	private int lifetime;
	private CountDownTimer timer;
	private String phoneNumber;
	private boolean timerFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_code);
		progressBar = (ProgressWheel) findViewById(R.id.progressBar);
		codeEdit = (EditText) findViewById(R.id.verificationCode);
		continueButton = findViewById(R.id.continueButton);
		resendButton = findViewById(R.id.resendButton);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// Without extras the window starts now and lasts 1 second.
		timestamp = intent.getLongExtra(TIMESTAMP, System.currentTimeMillis());
		lifetime = intent.getIntExtra(LIFETIME, 1);
		phoneNumber = intent.getStringExtra(PHONE_NUMBER);
		init();
	}

	private void init() {
		continueButton.setOnClickListener(this);
		resendButton.setOnClickListener(this);
		// With a lifetime of 60 the factor is 6 degrees per second, so 45 s left gives 360 - 270 =
		// 90 degrees filled. The timeout counts from the given timestamp, so time already spent
		// elsewhere is subtracted. A timeout of zero or less makes CountDownTimer call onFinish at
		// once.
		final double progressFactor = 360.0 / lifetime;
		long timeout = timestamp + lifetime * ApplicationConstants.SECOND - System.currentTimeMillis();
		timer = new CountDownTimer(timeout, ApplicationConstants.SECOND) {
			@Override
			public void onTick(long millisUntilFinished) {
				int remainingTime = (int) (millisUntilFinished / ApplicationConstants.SECOND);
				progressBar.setText(String.valueOf(remainingTime) + "s");
				int circleAngle = 360 - (int) (progressFactor * remainingTime);
				progressBar.setProgress(circleAngle);
			}

			@Override
			public void onFinish() {
				progressBar.setProgress(360);
				progressBar.setText("0s");
				timerFinished = true;
			}
		};
		// Cleared before start so resend stays blocked until onFinish runs.
		timerFinished = false;
		timer.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			timer.cancel();
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.continueButton:
			// The countdown goes on, so resend opens when it ends even if this code fails.
			continueClick();
			break;
		case R.id.resendButton:
			resendClick();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	private void resendClick() {
		// Resend works only after the countdown ended, and an empty or null phone number sends
		// nothing.
		if (timerFinished) {
			if (!StringUtils.isNullOrEmpty(phoneNumber)) {
				VerifyPhoneTask verifyPhoneTask = new VerifyPhoneTask(this);
				verifyPhoneTask.execute(phoneNumber);
			}
		} else {
			ToastManager.showShortToast(R.string.countdownIsStillGoing, this);
		}
	}

	private void continueClick() {
		String code = codeEdit.getText().toString();
		// An empty code shows a prompt instead of starting the task.
		if (!StringUtils.isNullOrEmpty(code)) {
			VerifyCodeTask verifyCodeTask = new VerifyCodeTask(this);
			verifyCodeTask.execute(code);
		} else {
			ToastManager.showEnterReceivedCode(this);
		}
	}
}

/*
 * A settings screen with a switch, three text fields and buttons to restore defaults, save, log
 * out and show the privacy policy. The switch shows whether the OutgoingCallInterceptor receiver
 * is enabled in the PackageManager, and manageReceiver writes each change back. The text fields
 * are loaded from the settings cache. Saving runs isValid first and then passes the three field
 * values to cache.save in a Bundle. onCreateView sets context and cache before initWidgets,
 * because initWidgets and every listener it installs read both fields.
 */
package com.quaririx.telexapp.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quaririx.telexapp.R;
import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.Validator;
import com.quaririx.telexapp.cache.SettingsCache;
import com.quaririx.telexapp.cache.SettingsCacheFactory;
import com.quaririx.telexapp.logging.LoggerFactory;
import com.quaririx.telexapp.receiver.OutgoingCallInterceptor;
import com.quaririx.telexapp.ui.Eula;
import com.quaririx.telexapp.ui.activity.TabActivity;
import com.quaririx.telexapp.ui.widget.OldSwitch;

public class SettingsActivity extends Fragment {

    /**
     * Tag used for each debug log line in this screen.
     */
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private OldSwitch oldSwitch;
    private EditText phoneNumberEditText;
    private EditText prefixEditText;
    private EditText accessNumberEditText;
    private SettingsCache cache;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LoggerFactory.obtainLogger(TAG).d("onCreateView# started");
        View rootView = inflater.inflate(R.layout.preferences, container,
                false);

        this.context = rootView.getContext();
        // The cache must exist before initWidgets runs, because initWidgets fills the fields from
        // it.
        this.cache = SettingsCacheFactory.getSettingsCache(rootView
                .getContext());
        initWidgets(rootView);

        initAboutButtons(rootView);

        LoggerFactory.obtainLogger(TAG).d("onCreateView# finished");
        return rootView;
    }

    private void initAboutButtons(View rootView) {

        rootView.findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eula.showPrivacyPolicy(context);
            }
        });
    }



    protected void initWidgets(View rootView) {
        ComponentName receiver = new ComponentName(context,
                OutgoingCallInterceptor.class);
        PackageManager pm = context.getPackageManager();
        int state = pm.getComponentEnabledSetting(receiver);
        // Only the explicit ENABLED state counts as on. A receiver whose state was never set at
        // runtime reports COMPONENT_ENABLED_STATE_DEFAULT, so the switch shows off.
        boolean receiverIsOn = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        oldSwitch = (OldSwitch) rootView
                .findViewById(R.id.receiver_status);
        // The switch is set before the listener is attached. That way this first updateView does
        // not call manageReceiver and rewrite the state it just read.
        oldSwitch.setSwitchOn(receiverIsOn);
        oldSwitch
                .setStatusChangeListener(new OldSwitch.StatusChangeListener() {

                    @Override
                    public void onStatusChange(boolean status) {
                        // Runs on every tap and on every later setSwitchOn call, even when the
                        // value is unchanged.
                        manageReceiver(status);

                    }
                });

        phoneNumberEditText = (EditText) rootView.findViewById(R.id.my_phone);
        phoneNumberEditText.setText(cache.getPhoneNumber());

        prefixEditText = (EditText) rootView.findViewById(R.id.prefix);
        prefixEditText.setText(cache.getPrefix());

        accessNumberEditText = (EditText) rootView
                .findViewById(R.id.access_number);
        accessNumberEditText.setText(cache.getAccessNumber());

        Button restoreButton = (Button) rootView
                .findViewById(R.id.restore_defaults);
        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoggerFactory.obtainLogger(TAG).d("restore-onClick# started");

                // Restoring only refills the fields. Nothing is stored until Save is pressed.
                phoneNumberEditText.setText(cache.getDefaultPhoneNumber());
                prefixEditText.setText(cache.getDefaultPrefix());
                accessNumberEditText.setText(cache
                        .getDefaultAccessNumber());

                LoggerFactory.obtainLogger(TAG).d("restore-onClick# finished");
            }
        });

        Button saveButton = (Button) rootView.findViewById(R.id.save_settings);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LoggerFactory.obtainLogger(TAG).d("save-onClick# started");
                // When input is invalid, the press is only logged and the fields keep what the
                // user typed.
                if (!isValid()) {
                    LoggerFactory.obtainLogger(TAG)
                            .d("save-onClick# preferences data is invalid and thus can't be saved");
                } else {

                    // Values are saved exactly as typed, with no trimming. The key strings are
                    // literals here, so the compiler does not check them against the cache.
                    Bundle bundle = new Bundle();
                    bundle.putString("com.quaririx.telexapp.cache.SettingsCache.PhoneNumber", phoneNumberEditText
                            .getText().toString());
                    bundle.putString("com.quaririx.telexapp.cache.SettingsCache.Prefix", prefixEditText
                            .getText().toString());
                    bundle.putString("com.quaririx.telexapp.cache.SettingsCache.AccessNumber",
                            accessNumberEditText.getText().toString());
                    cache.save(bundle);

                    LoggerFactory.obtainLogger(TAG).d("save-onClick# finished");
                }

            }
        });

        Button logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast assumes the host activity is a TabActivity. Any other host throws
                // ClassCastException on tap.
                TabActivity activity = (TabActivity) getActivity();
                activity.logoutAction();
            }
        });
    }

    private void manageReceiver(boolean status) {
        ComponentName receiver = new ComponentName(context,
                OutgoingCallInterceptor.class);
        PackageManager pm = context.getPackageManager();

        // true maps to ENABLED and false maps to DISABLED, so the receiver never goes back to the
        // DEFAULT state. DONT_KILL_APP keeps the app process alive after the change.
        int status_code = status ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(receiver, status_code,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The phone number must pass Validator. The prefix and access number are rejected only when
     * StringUtils.isNull reports them, and their content is not checked in any other way. The
     * first failing check returns false at once.
     */
    private boolean isValid() {
        String phoneNumber = phoneNumberEditText.getText().toString();
        String accessNumber = accessNumberEditText.getText().toString();

        if (!Validator.isPhoneNumberValid(phoneNumber)) {
            return false;
        }

        if (StringUtils.isNull(prefixEditText.getText().toString())) {
            return false;
        }

        if (StringUtils.isNull(accessNumber)) {
            return false;
        }
        return true;
    }

}

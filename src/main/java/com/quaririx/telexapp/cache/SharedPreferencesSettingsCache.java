/*
 * Stores the app's settings in one private SharedPreferences file named by CACHE_KEY, and every
 * setter commits synchronously. The dialing values fall back to built-in defaults when nothing is
 * stored, and the phone number first tries the device's own line number. The boolean flags read as
 * false until set, except first login, which reads as true. Server settings are written in pieces
 * by saveConfig, savePasswords and saveToken, and getConfig reassembles them into one Config.
 * checkFirstRun is what creates the application key that getApplicationKey returns.
 */
package com.quaririx.telexapp.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.quaririx.telexapp.StringUtils;
import com.quaririx.telexapp.dto.Config;
import com.quaririx.telexapp.dto.ConfigResponse;
import com.quaririx.telexapp.dto.Credentials;
import com.quaririx.telexapp.logging.LoggerFactory;

import java.util.UUID;

public class SharedPreferencesSettingsCache implements SettingsCache {
    private static final String TAG = SharedPreferencesSettingsCache.class.getSimpleName();
    /**
     * Returned by getDefaultAccessNumber and written by save when the Bundle has no access number.
     */
    private static final String DEFAULT_ACCESS_NUMBER_VALUE = "5555550100";
    private static final String DEFAULT_PREFIX_VALUE = "0";
    /**
     * Used when neither a stored number nor the device's line number is available.
     */
    private static final String DEFAULT_PHONE_NUMBER_VALUE = "9999999999";
    private static final String FIRST_RUN = "firstRun";
    private static final String APP_KEY = "applicationKey";
    private static final String OVERLAY_DISPLAYED = "overlayDisplayed";
    private static final String IS_NUMBER_VERIFIED = "isNumberVerified";
    private static final String TOKEN = "token";
    private static final String XMPP_DOMAIN = "xmppDomain";
    private static final String SIP_DOMAIN = "sipDomain";
    private static final String XMPP_PASSWORD = "xmppPassword";
    private static final String SIP_PASSWORD = "sipPassword";
    private static final String SIP_LOGIN = "sipLogin";
    private static final String XMPP_LOGIN = "xmppLogin";
    private static final String SERVICE_URL = "serviceURL";
    private static final String AGREE_TERMS = "sawTerms";

    /**
     * Kept so that getDefaultPhoneNumber can reach the telephony service.
     */
    private Context context;
    private SharedPreferences cache;


    public SharedPreferencesSettingsCache(Context context) {
        this.context = context;
        // MODE_PRIVATE restricts the file to this app. Instances created separately by the factory
        // open the same file and so see each other's writes.
        cache = context.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE);
    }

    @Override
    public String getPhoneNumber() {
        LoggerFactory.obtainLogger(TAG).d("getPhoneNumber# started");
        String number = cache.getString(PHONE_NUMBER_KEY, null);
        // The default is computed on each call and is not written back, so the stored key stays
        // empty until a save.
        if(StringUtils.isNull(number)) {
            number = getDefaultPhoneNumber();
            LoggerFactory.obtainLogger(TAG).d(
                    "getPhoneNumber# cached " + PHONE_NUMBER_KEY + " is null, returning default " + number);
        } else {
            LoggerFactory.obtainLogger(TAG).d(
                    "getPhoneNumber# finished");
        }
        return number;
    }

    @Override
    public String getPrefix() {
        LoggerFactory.obtainLogger(TAG).d("getPrefix# started");
        String prefix = cache.getString(PREFIX_KEY, null);
        // As with the phone number, the fallback prefix is returned but not stored.
        if(StringUtils.isNull(prefix)) {
            prefix = getDefaultPrefix();
            LoggerFactory.obtainLogger(TAG).d(
                    "getPrefix# cached " + PREFIX_KEY + " is null, returning default " + prefix);
        } else {
            LoggerFactory.obtainLogger(TAG).d(
                    "getPrefix# finished");
        }
        return prefix;
    }

    @Override
    public String getAccessNumber() {
        LoggerFactory.obtainLogger(TAG).d("getAccessNumber# started");
        String accessNumber = cache.getString(ACCESS_NUMBER_KEY, null);
        if(StringUtils.isNull(accessNumber)) {
            accessNumber = getDefaultAccessNumber();
            LoggerFactory.obtainLogger(TAG).d(
                    "getAccessNumber# cached " + ACCESS_NUMBER_KEY + " is null, returning default " + accessNumber);
        } else {
            LoggerFactory.obtainLogger(TAG).d(
                    "getAccessNumber# finished");
        }
        return accessNumber;
    }


    @Override
    public String getDefaultPhoneNumber() {
        TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can yield null or an empty string on many devices, which is why the check
        // below covers both.
        String number = telMngr.getLine1Number();
        LoggerFactory.obtainLogger(TAG).d("getDefaultPhoneNumber# number is " + number);
        if (StringUtils.isNullOrEmpty(number)) {
            number = DEFAULT_PHONE_NUMBER_VALUE;
        }
        return number;
    }

    @Override
    public String getDefaultPrefix() {
        return DEFAULT_PREFIX_VALUE;
    }

    @Override
    public String getDefaultAccessNumber() {
        return DEFAULT_ACCESS_NUMBER_VALUE;
    }


    @Override
    public void saveCurrentPhoneNumber(String number) {
        SharedPreferences.Editor editor = cache.edit();
        savePhoneNumber(number, editor);
        // commit writes synchronously, so the new number is readable as soon as this returns.
        editor.commit();
    }

    /**
     * Shared by saveCurrentPhoneNumber and save, so both store the default rather than an empty
     * value when the number is null or empty.
     */
    private void savePhoneNumber(String number, SharedPreferences.Editor editor) {
        if(!StringUtils.isNullOrEmpty(number)) {
            editor.putString(PHONE_NUMBER_KEY, number);
            LoggerFactory.obtainLogger(TAG).d("save# saved " + PHONE_NUMBER_KEY + " is " + number);
        } else {
            editor.putString(PHONE_NUMBER_KEY, DEFAULT_PHONE_NUMBER_VALUE);
            LoggerFactory.obtainLogger(TAG).d("save# saved " + PHONE_NUMBER_KEY + " is null, saving default " + DEFAULT_PHONE_NUMBER_VALUE);
        }
    }

    @Override
    public void save(Bundle bundle) {
        LoggerFactory.obtainLogger(TAG).d("save# started");
        SharedPreferences.Editor editor = cache.edit();
        // A key absent from the bundle writes the default over any value stored earlier rather
        // than keeping it. Phone number, prefix and access number go out in one commit.
        savePhoneNumber(bundle.getString(PHONE_NUMBER_KEY), editor);
        String prefix = bundle.getString(PREFIX_KEY);
        // This check uses StringUtils.isNull rather than the isNullOrEmpty used for the phone
        // number, so the two fields may treat an empty string differently.
        if(!StringUtils.isNull(prefix)) {
            editor.putString(PREFIX_KEY, prefix);
        } else {
            editor.putString(PREFIX_KEY, DEFAULT_PREFIX_VALUE);
            LoggerFactory.obtainLogger(TAG).d("save# saved " + PREFIX_KEY + " is null, saving default " + DEFAULT_PREFIX_VALUE);
        }
        String accessNumber = bundle.getString(ACCESS_NUMBER_KEY);
        if(!StringUtils.isNull(accessNumber)) {
            editor.putString(ACCESS_NUMBER_KEY, accessNumber);
        } else {
            editor.putString(ACCESS_NUMBER_KEY, DEFAULT_ACCESS_NUMBER_VALUE);
            LoggerFactory.obtainLogger(TAG).d("save# saved " + ACCESS_NUMBER_KEY + " is null, saving default " + DEFAULT_ACCESS_NUMBER_VALUE);
        }

        editor.commit();

        LoggerFactory.obtainLogger(TAG).d("save# finished");
    }

    @Override
    public boolean isFirstLogin() {
        // A missing key reads as true, so a fresh install counts as a first login until
        // setIsFirstLogin(false) runs.
        return cache.getBoolean(IS_FIRST_LOGIN_KEY, true);
    }

    @Override
    public boolean isUserAuthenticated() {
        return cache.getBoolean(IS_USER_AUTHENTICATED, false);
    }

    @Override
    public void setIsFirstLogin(boolean val) {
        LoggerFactory.obtainLogger(TAG).d("setIsFirstLogin# started");
        cache.edit().putBoolean(IS_FIRST_LOGIN_KEY, val).commit();
        LoggerFactory.obtainLogger(TAG).d("setIsFirstLogin# finished");
    }

    @Override
    public void saveCredentials(String login, String password) {
        SharedPreferences.Editor editor = cache.edit();
        editor.putString(LOGIN, login);
        editor.putString(PASSWORD, password);

        editor.commit();
    }

    @Override
    public void setAgreeWithTerms(boolean val) {
        cache.edit().putBoolean(AGREE_TERMS, val).commit();
    }

    @Override
    public boolean isAgreeWithTerms() {
        return cache.getBoolean(AGREE_TERMS, false);
    }

    @Override
    public Credentials getCredentials() {
        // A missing login or password comes back as an empty string rather than null.
        return new Credentials(cache.getString(LOGIN, ""), cache.getString(PASSWORD, ""));
    }

    @Override
    public void setAuthenticated(boolean val) {
        cache.edit().putBoolean(IS_USER_AUTHENTICATED, val).commit();
    }

    @Override
    public boolean checkFirstRun() {
        // The flag starts true when absent, so only the very first call enters this branch.
        boolean res = cache.getBoolean(FIRST_RUN, true);
        if (res) {
            SharedPreferences.Editor editor = cache.edit();
            editor.putBoolean(FIRST_RUN, false);
            // The cleared flag and the new random key go out in one commit. Later calls therefore
            // keep the same key instead of making another.
            editor.putString(APP_KEY, UUID.randomUUID().toString());
            editor.commit();
        }
        return res;
    }

    @Override
    public String getApplicationKey() {
        // "Mobile Device" is what callers get before checkFirstRun has generated a key.
        return cache.getString(APP_KEY, "Mobile Device");
    }

    @Override
    public boolean isOverlayDisplayed() {
        return cache.getBoolean(OVERLAY_DISPLAYED, false);
    }

    @Override
    public void setOverlayDisplayed(boolean val) {
        cache.edit().putBoolean(OVERLAY_DISPLAYED, val).commit();
    }

    @Override
    public boolean isNumberVirified() {
        return cache.getBoolean(IS_NUMBER_VERIFIED, false);
    }

    @Override
    public String getToken() {
        return cache.getString(TOKEN, "");
    }

    @Override
    public void saveConfig(ConfigResponse config) {
        SharedPreferences.Editor editor = cache.edit();
        // Only domains and logins are written here. The passwords come from savePasswords and the
        // token from saveToken.
        editor.putString(SIP_DOMAIN, config.getSip());
        editor.putString(SIP_LOGIN, config.getSipLogin());

        editor.putString(XMPP_DOMAIN, config.getXmpp());
        editor.putString(XMPP_LOGIN, config.getXmppLogin());
        editor.commit();
    }

    @Override
    public Config getConfig() {
        // Each getString falls back to the field's current value in a fresh Config, so any key
        // that was never saved keeps Config's own default.
        Config config = new Config();
        config.setSip(cache.getString(SIP_DOMAIN, config.getSip()));
        config.setSipLogin(cache.getString(SIP_LOGIN, config.getSipLogin()));
        config.setSipPasword(cache.getString(SIP_PASSWORD, config.getSipPasword()));

        config.setXmpp(cache.getString(XMPP_DOMAIN, config.getXmpp()));
        config.setXmppLogin(cache.getString(XMPP_LOGIN, config.getXmppLogin()));
        config.setXmppPassword(cache.getString(XMPP_PASSWORD, config.getXmppPassword()));
        // Reads the same TOKEN key as getToken and saveToken.
        config.setToken(cache.getString(TOKEN, config.getToken()));
        return config;
    }

    @Override
    public void setNumberValidated(boolean val) {
        cache.edit().putBoolean(IS_NUMBER_VERIFIED, val).commit();
    }

    @Override
    public void saveToken(String token) {
        cache.edit().putString(TOKEN, token).commit();
    }

    @Override
    public void saveServiceUrl(String url) {
        cache.edit().putString(SERVICE_URL, url).commit();
    }

    @Override
    public String getServiceUrl() {
        return cache.getString(SERVICE_URL, "");
    }

    @Override
    public void savePasswords(String password) {
        SharedPreferences.Editor editor = cache.edit();
        // One value is stored for both SIP and XMPP, so getConfig returns matching passwords for
        // the two.
        editor.putString(SIP_PASSWORD, password);
        editor.putString(XMPP_PASSWORD, password);
        editor.commit();
    }
}

/*
 * Defines the persisted settings the app reads and writes: the dialing values (phone number,
 * prefix, access number) with their defaults, login and authentication flags, credentials, a
 * token, a service URL and SIP/XMPP connection settings. The key constants serve two roles. The
 * implementation uses them as storage keys, and save(Bundle) also uses them to look values up in
 * the incoming Bundle.
 */
package com.quaririx.telexapp.cache;

import android.os.Bundle;

import com.quaririx.telexapp.dto.Config;
import com.quaririx.telexapp.dto.ConfigResponse;
import com.quaririx.telexapp.dto.Credentials;

public interface SettingsCache {
    /**
     * Names the SharedPreferences file that the implementation opens.
     */
    public static final String CACHE_KEY = "com.quaririx.telexapp.cache.SettingsCache.CACHE_KEY";

    public static final String PREFIX_KEY = "com.quaririx.telexapp.cache.SettingsCache.Prefix";
    public static final String PHONE_NUMBER_KEY = "com.quaririx.telexapp.cache.SettingsCache.PhoneNumber";
    public static final String ACCESS_NUMBER_KEY = "com.quaririx.telexapp.cache.SettingsCache.AccessNumber";
    /**
     * Unlike the neighbouring keys, this one is not qualified with the class path.
     */
    public static final String IS_USER_AUTHENTICATED = "IsAuthenticated";
    public static final String IS_FIRST_LOGIN_KEY = "com.quaririx.telexapp.cache.SettingsCache.IsFirstRun";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";

    String getPhoneNumber();

    String getPrefix();

    String getAccessNumber();

    boolean isFirstLogin();

    void setIsFirstLogin(boolean val);

    /**
     * Reads phone number, prefix and access number from the Bundle under the matching key
     * constants.
     */
    void save(Bundle bundle);

    String getDefaultPhoneNumber();

    String getDefaultPrefix();

    String getDefaultAccessNumber();

    void saveCurrentPhoneNumber(String number);

    Credentials getCredentials();

    void setAuthenticated(boolean val);

    boolean isUserAuthenticated();

    /**
     * Returns true on the first call only.
     */
    boolean checkFirstRun();

    String getApplicationKey();

    boolean isOverlayDisplayed();

    void setOverlayDisplayed(boolean val);

    boolean isNumberVirified();

    String getToken();

    void saveConfig(ConfigResponse config);

    Config getConfig();

    void setNumberValidated(boolean val);

    void saveToken(String token);

    void saveServiceUrl(String url);

    String getServiceUrl();

    void savePasswords(String password);

    void saveCredentials(String login,String password);

    void setAgreeWithTerms(boolean val);

    boolean isAgreeWithTerms();
}

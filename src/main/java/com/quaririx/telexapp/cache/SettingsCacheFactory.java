/*
 * Creates a new SharedPreferences-backed SettingsCache on each call.
 */
package com.quaririx.telexapp.cache;

import android.content.Context;

public class SettingsCacheFactory {
    public static SettingsCache getSettingsCache(Context cntx) {
        return new SharedPreferencesSettingsCache(cntx);
    }
}

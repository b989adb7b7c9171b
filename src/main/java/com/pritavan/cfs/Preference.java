/*
 * Wraps one private SharedPreferences file for typed reads and writes of app settings. Getters
 * return 0, "" or false when the key is missing, so a stored default and a missing key read the
 * same; Settings relies on this to seed its defaults. Each setter opens a fresh editor and writes
 * the single value at once.
 */
package com.pritavan.cfs;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    public final String PREFS_NAME = "sgl";

    public Preference(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean sharedPreferenceExist (String key){
        if(preferences.contains(key)){
            return true;
        }
        else {
            return false;
        }
    }

    public void setInt(String key, int value) {
        // A new editor per call keeps each setter's change to just its own key.
        editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
        editor.commit();
    }

    public int getInt (String key) {

        // 0 for a missing key; Settings treats a ScanFor of 0 as unset and replaces it with 2.
        int intReturn = 0;

        if(sharedPreferenceExist(key)) {
            intReturn = preferences.getInt(key, 0);
        }

        return intReturn;
    }

    public void setStr(String key, String value) {
        editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        editor.commit();
    }

    public String getStr (String key) {

        String strReturn = "";

        if(sharedPreferenceExist(key)) {
            strReturn = preferences.getString(key, "");
        }

        return strReturn;
    }

    public void setBool(String key, boolean value) {
        editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        editor.commit();
    }

    public boolean getBool (String key) {

        boolean booleanReturn = false;

        if(sharedPreferenceExist(key)) {
            booleanReturn = preferences.getBoolean(key, false);
        }

        return booleanReturn;
    }

}

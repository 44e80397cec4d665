/*
 * Keeps integer lists in the default shared preferences, each stored under its key as one
 * comma-joined string: a list of 3 and 14 is written as "3,14" and read back by splitting on
 * commas and parsing each piece, so a missing key gives an empty list.
 */
package com.CalnoNor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

public class TinyDB {
    private SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public void putListInt(String key, ArrayList<Integer> intList, Context context) {
        // commit() writes synchronously, so a getListInt right after sees the new list.
        preferences.edit().putString(key, TextUtils.join(",", intList)).commit();
    }

    public ArrayList<Integer> getListInt(String key, Context context) {
        ArrayList<Integer> intList = new ArrayList<Integer>();
        // An absent key falls back to an empty string, for which TextUtils.split returns no
        // pieces; a non-numeric piece makes parseInt throw.
        for (String value : TextUtils.split(preferences.getString(key, ""), ",")) {
            intList.add(Integer.parseInt(value));
        }
        return intList;
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}

package com.talbevan.uclient;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PrefsStore {
    private final SharedPreferences prefs;

    public PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The id is made from local time fields plus a random int. Calendar months are zero-based, so
     * January gives 0.
     */
    private String generateId() {
        Random random = new Random();
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return "" + "0." + Integer.toString(calendar.get(Calendar.YEAR)) + '_' +
                Integer.toString(calendar.get(Calendar.MONTH)) + '_' +
                Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)) + '_' +
                Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + '_' +
                Integer.toString(calendar.get(Calendar.MINUTE)) + '_' +
                Integer.toString(calendar.get(Calendar.SECOND)) + '_' +
                Integer.toString(Math.abs(random.nextInt()));
    }

    /**
     * Synchronized so that concurrent first calls cannot generate and store two different ids.
     * Once stored, the same id is always returned.
     */
    public synchronized String getOrCreateId() {
        String id = getValue(-1);
        if (id == null) {
            id = generateId();
            putValue(-1, id);
        }
        return id;
    }

    public String getValue(int valueCode) {
        // Keys are the code as a decimal string, so -1 becomes "-1". Codes -1 and -2 hold the id
        // and alt id, so other callers must avoid them.
        return prefs.getString(Integer.toString(valueCode), null);
    }

    public void putValue(int valueCode, String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(Integer.toString(valueCode), value);
        // apply writes to disk asynchronously, but later reads through the same preferences
        // already see the value.
        prefsEditor.apply();
    }

    public void setAltId(String value) {
        putValue(-2, value);
    }

    public String getAltId() {
        return getValue(-2);
    }

    public void setGcmRegId(String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("gcmRegId", value);
        prefsEditor.apply();
    }

    public void markFirstRunDone() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("firstRun", false);
        prefsEditor.apply();
    }

    public boolean isFirstRun() {
        // This returns true until markFirstRunDone has been called.
        return prefs.getBoolean("firstRun", true);
    }

    public String getGcmRegId() {
        return prefs.getString("gcmRegId", null);
    }
}

/*
 * Stores and reads the app's small persistent settings (login token, default-print flag, printer
 * Bluetooth MAC and network IP) in one private SharedPreferences file, through a single shared
 * instance. getInstance must be called with a Context before any other method, because every
 * accessor reads the static context kept from the first call. The device identifier lives apart,
 * in a second preferences file, and is cached in a static field after its first read.
 */
package com.quaverio.cbad.labelprinter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SharedPrefManager {
    private static final String SHARED_PREF_NAME = "LPSharedPref";
    private static final String USERNAME = "keyusername";
    private static final String DEFAULT_PRINTING = "defaultprinting";
    private static final String CSRF_TOKEN = "token";
    private static final String HOST_NAME = "hostname";
    private static final String PORT_NUMBER = "portnumber";
    private static final String PRINTER_BLUETOOTH_MAC_ADDRESS = "bluetoothMacAddress";
    private static final String PRINTER_NETWORK_IP_ADDRESS = "printerNetworkIpAdress";
    private static final String UNIQUE_ID = "UNIQUE_ID";

    /**
     * Static and set only when the single instance is built, so the context passed to later
     * getInstance calls is never stored.
     */
    private static Context mCtx;
    private static SharedPrefManager mInstance;
    private static String uniqueID;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * Lazily builds the one instance; synchronized so two threads racing on the first call cannot
     * each construct one.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * getToken already sees the new value. Any exception goes to the app's shared handler instead
     * of reaching the caller.
     */
    public void saveToken(String token) {
        try {
            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CSRF_TOKEN, token);
            editor.apply();
        } catch (Exception ex) {
            MyApp.SharedObject().handleException(ex);
        }
    }

    /**
     * Returns null when no token has been saved or after logout removed it.
     */
    public String getToken() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CSRF_TOKEN, null);
    }

    public void saveDefaultPrintOption(boolean value) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DEFAULT_PRINTING, value);
        editor.apply();
    }

    /**
     * Returns false until saveDefaultPrintOption has stored a value.
     */
    public boolean getDefaultPrintOption() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DEFAULT_PRINTING, false);
    }

    /**
     * Removes only the username and token; printer addresses, the print option and the device id
     * survive a logout.
     */
    public void logout() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(USERNAME);
        editor.remove(CSRF_TOKEN);
        editor.apply();
    }

    public void saveBluetoothMAC(String mac) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PRINTER_BLUETOOTH_MAC_ADDRESS, mac);
        editor.apply();
    }

    public void saveNetworkIP(String ip) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PRINTER_NETWORK_IP_ADDRESS, ip);
        editor.apply();
    }

    /**
     * Both address getters return null until the matching save method has run.
     */
    public String getBluetoothMAC() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PRINTER_BLUETOOTH_MAC_ADDRESS, null);
    }

    public String getNetworkIP() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PRINTER_NETWORK_IP_ADDRESS, null);
    }

    /**
     * Reads the id once per process from its own preferences file, named like its key. If none is
     * stored, a random UUID is generated and saved, so later processes read back the same string.
     */
    public String getUUID() {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = mCtx.getSharedPreferences(UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }
}

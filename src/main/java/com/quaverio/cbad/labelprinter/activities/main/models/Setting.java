/*
 * Keeps app settings as static fields with built-in defaults, which SetProperties overwrites from
 * a JSON object key by key. Keys missing from the object keep their current value, and each
 * applied change is logged. All keys share one try block, so a value that cannot be read as the
 * expected type stops processing there: earlier keys stay applied and later ones are unchanged.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

import com.quaverio.cbad.labelprinter.MyApp;

import org.json.JSONObject;

public class Setting {

    /**
     * Static and non-final, so any code may read or change these fields and every reader sees the
     * latest value.
     */
    public static int SyncLogsRecordsLimit = 1000;
    public static int SyncInterval = 120000;
    public static String XmlFormat = "asn_lbl.zpl";
    public static int XmlPrintWriteTimeout = 20000;
    public static int SessionTimeout = 600000;
    public static String OtpFillFrom = "ExampleCorp";
    public static String DiscoveryBroadcastAddress = "255.255.255.255";
    public static String DiscoveryMulticastAddress = "224.0.1.55";

    public static void SetProperties( JSONObject jsonObject){

        // The whole object is logged before any key is checked; a null argument throws here,
        // outside the try.
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating from database values " + jsonObject.toString(), "I", "MEDIUM", "Method");

        try {

            if (jsonObject.has("SyncLogsRecordsLimit")) {
                // getInt also accepts a numeric string, e.g. "500" becomes 500; a non-numeric
                // value throws JSONException, which the catch below handles.
                SyncLogsRecordsLimit = jsonObject.getInt("SyncLogsRecordsLimit");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating SyncLogsRecordsLimit to - " + SyncLogsRecordsLimit, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("SyncInterval")) {
                SyncInterval = jsonObject.getInt("SyncInterval");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating SyncInterval to - " + SyncInterval, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("XmlFormat")) {
                // getString also converts non-string values, e.g. the number 5 becomes "5".
                XmlFormat = jsonObject.getString("XmlFormat");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating XmlFormat to - " + XmlFormat, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("XmlPrintWriteTimeout")) {
                XmlPrintWriteTimeout = jsonObject.getInt("XmlPrintWriteTimeout");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating XmlPrintWriteTimeout to - " + XmlPrintWriteTimeout, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("SessionTimeout")) {
                SessionTimeout = jsonObject.getInt("SessionTimeout");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating SessionTimeout to - " + SessionTimeout, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("OtpFillFrom")) {
                OtpFillFrom = jsonObject.getString("OtpFillFrom");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating OtpFillFrom to - " + OtpFillFrom, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("DiscoveryBroadcastAddress")) {
                DiscoveryBroadcastAddress = jsonObject.getString("DiscoveryBroadcastAddress");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating DiscoveryBroadcastAddress to - " + DiscoveryBroadcastAddress, "I", "MEDIUM", "Method");
            }

            if (jsonObject.has("DiscoveryMulticastAddress")) {
                DiscoveryMulticastAddress = jsonObject.getString("DiscoveryMulticastAddress");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Setting - Updating DiscoveryMulticastAddress to - " + DiscoveryMulticastAddress, "I", "MEDIUM", "Method");
            }

        }catch (Exception e){
            MyApp.SharedObject().handleException(e);
        }
    }
}

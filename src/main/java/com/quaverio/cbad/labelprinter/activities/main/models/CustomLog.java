/*
 * Builds log entries that carry the calling source location, UTC date and time, device and user
 * identifiers. singleLog returns an entry as JSON, while createLog saves it as a Couchbase Lite
 * document in the log database with IsSynced false. Both methods first call setCommonFields, which
 * overwrites the shared fields for that call, so one instance serves many log calls. The
 * transaction ID set in the constructor stays the same for the life of the instance.
 */
package com.quaverio.cbad.labelprinter.activities.main.models;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.SharedPrefManager;
import com.couchbase.lite.MutableDocument;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CustomLog {
    private String id;
    private String logDate;
    private String logTime;
    private int intDate;
    private String logSystem;
    private String environment;
    /**
     * Device UUID followed by the UTC timestamp at construction, so instances made in different
     * milliseconds on one device get distinct IDs.
     */
    private String device_transaction_id;
    private String logUser;
    private String logProgram;
    private String device_id;
    private String sessionId;

    // Constructor
    public CustomLog() {

        // get current date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        String time = sdf.format(calendar.getTime());

        // setting device transaction id
        device_transaction_id = SharedPrefManager.getInstance(MyApp.getAppContext()).getUUID() + time;
    }

    // Methods
    public JSONObject singleLog(String logtype, String step, String message, String messageType, String importance, String logprogramtype) {
        // Carries the same fields as createLog except Date and IsSynced; if a put fails, the error
        // is handled and the partly filled object is still returned.
        JSONObject jsonLog = new JSONObject();
        setCommonFields();

        try {
            jsonLog.put("Id", id);
            jsonLog.put("LogType", logtype);
            jsonLog.put("Step", step);
            jsonLog.put("Message", message);
            jsonLog.put("MessageType", messageType);
            jsonLog.put("Importance", importance);
            jsonLog.put("Logprogram", logProgram);
            jsonLog.put("LogprogramType", logprogramtype);
            jsonLog.put("Logsystem", logSystem);
            jsonLog.put("Environment", environment);
            jsonLog.put("DeviceTransactionId", device_transaction_id);
            jsonLog.put("Loguser", logUser);
            jsonLog.put("Logdate", logDate);
            jsonLog.put("Logtime", logTime);
            jsonLog.put("DeviceId", device_id);
        } catch(Exception e) {
            MyApp.SharedObject().handleException(e);
        }

        return jsonLog;
    }

    public void createLog(String logtype, String step, String message, String messageType, String importance, String logprogramtype) {

        setCommonFields();
        // Date stores the yyyyMMdd value as an int, so entries can be compared by day numerically;
        // each new document starts with IsSynced false.
        MutableDocument doc = new MutableDocument()
                .setString("Id", id)
                .setString("LogType", logtype)
                .setString("Step", step)
                .setString("Message", message)
                .setString("MessageType", messageType)
                .setString("Importance", importance)
                .setString("Logprogram", logProgram)
                .setString("LogprogramType", logprogramtype)
                .setString("Logsystem", logSystem)
                .setString("Environment", environment)
                .setString("DeviceTransactionId", device_transaction_id)
                .setString("Loguser", logUser)
                .setString("Logdate", logDate)
                .setString("Logtime", logTime)
                .setString("DeviceId", device_id)
                .setInt("Date",intDate)
                .setBoolean("IsSynced", false);
        try {
            // A failed save is passed to handleException and is not retried.
            MyApp.SharedObject().LogDatabase().save(doc);
        } catch (Exception e) {

            MyApp.SharedObject().handleException(e);
        }
    }

    private void setCommonFields() {

        // frame 4 is the caller of the log method; frame 5 when the call went through SharedObject
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The indices count frames from the getStackTrace call itself, so adding another method
        // between the caller and setCommonFields shifts which frame is recorded.
        if (elements[4].getFileName() != null && elements[4].getFileName().contains("SharedObject"))
            logProgram = elements[5].getFileName() + "/" + elements[5].getMethodName() + ":" + elements[5].getLineNumber();
        else logProgram = elements[4].getFileName() + "/" + elements[4].getMethodName() + ":" + elements[4].getLineNumber();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat onlyDate = new SimpleDateFormat("yyyyMMdd", Locale.US);
        onlyDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One Calendar instance feeds logDate, logTime and intDate, so all three describe the same
        // instant, even across midnight.
        logDate = onlyDate.format(calendar.getTime());

        SimpleDateFormat dateWithTime = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.US);
        dateWithTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        logTime = dateWithTime.format(calendar.getTime());

        // Eight digits always fit in an int, so this parse cannot overflow.
        intDate = Integer.valueOf(onlyDate.format(calendar.getTime()));
        id = "";
        device_id = SharedPrefManager.getInstance(MyApp.getAppContext()).getUUID();
        logSystem = "MOBILE";
        environment = "ANDROID";

        // A missing username gives an empty string rather than null.
        if (MyApp.SharedObject().getUsername() != null)
            logUser = MyApp.SharedObject().getUsername();
        else logUser = "";
    }

    /**
     * Unlike the other fields, setCommonFields does not refresh this value.
     */
    public String getDevice_transaction_id() {

        return device_transaction_id;
    }
}

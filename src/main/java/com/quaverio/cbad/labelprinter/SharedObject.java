/*
 * Central helper reached through MyApp.SharedObject(). It keeps the session username and lazily
 * opens three local Couchbase Lite databases (main, log and setting) that share one configuration.
 * It builds the app's toasts and dialogs, and it calls the backend through MAS. Log upload runs
 * sendLogstoServer, then getLogsInJson, then the POST; on success it runs updateLogSynced and
 * deleteLogs. Settings flow from fetchSettingFromServer into the setting database and then through
 * readSettingFromDatabase into Setting. Request failures go through handleMAGError, which turns
 * them into Message lists for the dialogs or for logErrorMessage. getDefaultHeader reads the log
 * field directly, so getCustomLog or resetLogTransactionID must run before it.
 */
package com.quaverio.cbad.labelprinter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaverio.cbad.labelprinter.activities.login.LoginActivity;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.adapters.MessageAdapter;
import com.quaverio.cbad.labelprinter.activities.main.models.CustomLog;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrderLineItem;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;
import com.quaverio.cbad.labelprinter.activities.main.models.ShipmentNotification;
import com.quaverio.cbad.labelprinter.activities.setting.fragments.Setting_menu_fragment;
import com.ca.mas.core.auth.otp.OtpUtil;
import com.ca.mas.core.auth.otp.model.OtpResponseHeaders;
import com.ca.mas.core.clientcredentials.ClientCredentialsServerException;
import com.ca.mas.core.error.MAGException;
import com.ca.mas.core.error.TargetApiException;
import com.ca.mas.core.oauth.OAuthServerException;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASRequestBody;
import com.ca.mas.foundation.MASResponse;
import com.ca.mas.foundation.MASUser;
import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared app-wide, so the database handles, the CustomLog and the username below
 * are shared by every screen that calls it.
 */
public class SharedObject {
    /**
     * Main database named "labelPrinter". Database() opens it on first use, and deleteDatabase
     * sets it back to null.
     */
    private Database database;
    /**
     * Created once by whichever of the three database getters runs first, from the application
     * context, then reused by the other two.
     */
    private DatabaseConfiguration databaseConfiguration;
    private Database logDatabase;
    /**
     * Current CustomLog used by every createLog call. Its getDevice_transaction_id is what
     * getDefaultHeader sends as the t_id header, so replacing it changes the ID sent with later
     * requests.
     */
    private CustomLog log;
    private Database settingDatabase;
    /**
     * Held only in memory. It is sent as x-sa-username by getDefaultHeader and set to null after a
     * successful logout, so requests made before saveUsername or after logout carry a null
     * username.
     */
    private String username;
    private static final int REQUEST_PERMISSION_MULTIPLE = 0;
    /**
     * Request code passed to requestPermissions. The activity's permission-result callback
     * receives it to tell the location request apart.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 1;
    public static Toast toastGlobal;

    public void saveUsername(String username){
        this.username=username;
    }

    public String getUsername(){
        return this.username;
    }

    /**
     * Asynchronous logout. The local session is cleared only in onSuccess; on failure the user
     * stays signed in and sees the error dialog.
     */
    public void logout(final Context context) {
        getCustomLog().createLog("TECHNICAL", "START", "Starting User logout", "I", "LOW", "Method");
        MainActivity.progressBar.setVisibility(View.GONE);
        // Pending MAS requests are cancelled before the logout call, so their callbacks are not
        // left to run against a session that is being torn down.
        MAS.cancelAllRequests();
        MASUser.getCurrentUser().logout(new MASCallback<Void>() {
           @Override
           public void onSuccess(Void result) {
               try {
                   getCustomLog().createLog("TECHNICAL", "START", "Logout Sucess", "I", "LOW", "Method");
                   // Clears the stored preferences, the shared cookie store and the in-memory
                   // username before opening the login screen, so nothing from the old session
                   // carries into the next login.
                   SharedPrefManager.getInstance(context).logout();
                   MyApp.getCookieManager().getCookieStore().removeAll();
                   username=null;
                   Intent intent = new Intent(context, LoginActivity.class);
                   // CLEAR_TASK together with NEW_TASK wipes the whole back stack, so Back cannot
                   // return to screens of the old session. NEW_TASK also allows starting from a
                   // context that is not an activity.
                   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   context.startActivity(intent);
               }catch(Exception ex){
                   MyApp.SharedObject().handleException(ex);
               }
           }

           @Override
           public void onError(Throwable e) {
               try {
                   getCustomLog().createLog("TECHNICAL", "END", "User logout failed", "E", "LOW", "Method");
                   // "Logout" is the display name. handleMAGError uses it only in the OAuth error
                   // text.
                   List<Message> messageList=MyApp.SharedObject().handleMAGError(e,"Logout");
                   MyApp.SharedObject().logErrorMessage(messageList);
                   showError(context, "Error",messageList);
               }catch(Exception ex){
                   MyApp.SharedObject().handleException(ex);
               }

           }
       });
    }

    /**
     * Returns the open main database and opens it on first call. If opening throws, the error is
     * logged, null is returned, and the next call tries again because the field is still null.
     */
    public Database Database() {
        if(database==null){
            try {
                if(databaseConfiguration==null){
                    databaseConfiguration= new DatabaseConfiguration(MyApp.getAppContext());
                }
                database = new Database("labelPrinter",databaseConfiguration);
            }catch (CouchbaseLiteException cblEx){
                handleException(cblEx);
            }

        }
        return database;
    }

    /**
     * Deletes the database files only if this process has opened them through Database(). Setting
     * the field to null makes the next Database() call create a fresh, empty database.
     */
    public void deleteDatabase(){
        try {
            if (database != null) {
                database.delete();
                database=null;
            }
        }catch (CouchbaseLiteException cblEx){
            handleException(cblEx);

        }
    }

    /**
     * Same lazy pattern for the database named "logDatabase". That name is also the key under
     * which SelectResult.all() returns rows in getLogsInJson, so the two must stay in step.
     */
    public Database LogDatabase() {
        if(logDatabase==null){
            try {
                if(databaseConfiguration==null){
                    databaseConfiguration= new DatabaseConfiguration(MyApp.getAppContext());
                }
                logDatabase = new Database("logDatabase",databaseConfiguration);
            }catch (CouchbaseLiteException cblEx){
                handleException(cblEx);
            }

        }
        return logDatabase;
    }

    /**
     * Lazy handle to "settingDatabase". readSettingFromDatabase reads result rows under this same
     * name.
     */
    public Database getSettingDatabase() {
        if(settingDatabase==null){
            try {
                if(databaseConfiguration==null){
                    databaseConfiguration= new DatabaseConfiguration(MyApp.getAppContext());
                }
                settingDatabase = new Database("settingDatabase",databaseConfiguration);
            }catch (CouchbaseLiteException cblEx){
                MyApp.SharedObject().handleException(cblEx);
            }

        }
        return settingDatabase;
    }

    /**
     * Used by fetchSettingFromServer to drop every stored setting before saving the fresh set. It
     * has no effect if the setting database has not been opened yet.
     */
    public void deleteSettingDatabase(){
        try {
            if (settingDatabase != null) {
                settingDatabase.delete();
                settingDatabase=null;
            }
        }catch (CouchbaseLiteException cblEx){
            handleException(cblEx);

        }
    }

    /**
     * Recursively turns a JSON object into plain Java maps and lists that Couchbase can store. It
     * skips any "__metadata" key, whatever its case, and collapses wrapper objects whose first key
     * is "results" into that array. For example, {"Set":{"results":[{"A":"1","__metadata":{}}]}}
     * becomes {"Set":[{"A":"1"}]}.
     */
    public Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            // The key test ignores case, so "__Metadata" is dropped too.
            if(!key.equalsIgnoreCase("__metadata")) {

                Object value = object.get(key);

                if(value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }

                else if(value instanceof JSONObject) {
                    JSONObject innerobject = (JSONObject) value;
                    // Only the first key in iteration order is checked. An object that has
                    // "results" as a later key is converted as an ordinary map, keeping "results"
                    // as a nested entry.
                    if (innerobject.keys().next().equalsIgnoreCase("results")) {
                        value = toList((JSONArray) innerobject.get("results"));
                    }else{
                        value = toMap(innerobject);
                    }
                }
                // Scalars, including JSONObject.NULL, are stored unchanged.
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Array counterpart of toMap. Nested objects go back through toMap, so metadata stripping and
     * results collapsing apply at every depth.
     */
    private List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }



    /**
     * Rebuilds model objects from a stored Couchbase Array. Every element must be a Dictionary, or
     * the cast throws. Missing keys leave the matching field null.
     */
    public List<PurchaseOrderLineItem> readPurchaseOrderLineItemSetFromDatabase(Array purchaseOrderLineItemSet){
        List<PurchaseOrderLineItem> purchaseOrderLineItemList=new ArrayList<>();
        for (Object object:purchaseOrderLineItemSet){
            Dictionary dictionary= (Dictionary) object;
            Map<String,Object> map=dictionary.toMap();
            PurchaseOrderLineItem purchaseOrderLineItem = new PurchaseOrderLineItem();
            purchaseOrderLineItem.setUnloadingPoints((String) map.get("UnloadingPoints"));
            purchaseOrderLineItem.setMaterial((String) map.get("Material"));
            purchaseOrderLineItem.setDeliveryPriority((String) map.get("DeliveryPriority"));
            purchaseOrderLineItem.setPurchaseorderLineitem((String) map.get("PurchaseorderLineitem"));
            purchaseOrderLineItem.setMaterialDescription((String) map.get("MaterialDescription"));
            purchaseOrderLineItem.setUnitOfMeasurement((String)  map.get("UnitOfMeasurement"));
            purchaseOrderLineItem.setQuantity((String) map.get("Quantity"));
            // With no ShippingNotificationSet entry, the line item gets null, not an empty list.
            // Callers have to handle both.
            List<ShipmentNotification> shippingNotificationSet =null;
            ArrayList<Object> shipmentNotification=(ArrayList<Object>) map.get("ShippingNotificationSet");
            if(shipmentNotification!=null) {
                shippingNotificationSet = MyApp.SharedObject().readShipmentNotificationSetFromDatabase(shipmentNotification);
            }
            purchaseOrderLineItem.setShippingNotificationSet(shippingNotificationSet);
            purchaseOrderLineItemList.add(purchaseOrderLineItem);
        }
        return purchaseOrderLineItemList;
    }

    /**
     * Each entry must be a Map. Only its ShipmentNotification value is read; any other keys are
     * ignored.
     */
    private List<ShipmentNotification> readShipmentNotificationSetFromDatabase(ArrayList<Object> shipmentNotificationSet){
        List<ShipmentNotification> shipmentNotificationList=new ArrayList<>();
        for (Object object:shipmentNotificationSet){
            Map<String,String> map= (Map<String, String>) object;
            ShipmentNotification shipmentNotification =new ShipmentNotification();
            shipmentNotification.setShipmentNotification(map.get("ShipmentNotification"));
            shipmentNotificationList.add(shipmentNotification);
        }
        return shipmentNotificationList;
    }

    /**
     * Shows a long toast at the top of the screen, stretched across its full width, using the
     * custom toast layout with the given colour as background. Failures are logged and never
     * thrown to the caller.
     */
    public void showToast(String msg,int color, Context context){
        try {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li != null) {
                View view = li.inflate(R.layout.toast, null);
                TextView txtView = view.findViewById(R.id.toast_txt);
                txtView.setText(msg);

                view.setBackgroundColor(color);
                // The toast is built on the application context, so it does not hold on to the
                // calling activity.
                Toast toast = new Toast(context.getApplicationContext());
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);

                toast.show();
            }
        }catch (Exception ex){
            MyApp.SharedObject().handleException(ex);
        }
    }

    /**
     * Red error dialog. It cannot be cancelled, so it closes only through OK. Every message is
     * prefixed with a space and followed by a blank line; messages "A" and "B" give " A\n\n
     * B\n\n". An empty list gives an empty body.
     */
    public  void showError(Context context,String title,List<Message> errorMessageList) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);

        // A transparent window background means only the layout's own backgrounds show around the
        // content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleTextView = dialog.findViewById(R.id.dialog_txt_title);
        titleTextView.setText(title);
        ImageView image = dialog.findViewById(R.id.dialog_image);
        image.setImageResource(R.drawable.ic_error_outline);

        ConstraintLayout layoutTitle = dialog.findViewById(R.id.dialog_txt_header);
        layoutTitle.setBackgroundResource(R.drawable.dialog_top_red);

        String message="";
        for (Message iterator:errorMessageList) {
            message=String.format("%s %s\n\n",message,iterator.getMessage());
        }

        TextView messageTextView = dialog.findViewById(R.id.dialog_txt_message);
        messageTextView.setText(message);


        // The code row appears only for a single message with a non-null code. With two or more
        // messages no code is shown, even if each has one.
        if(errorMessageList.size()==1 && errorMessageList.get(0).getCode()!=null) {
            TextView errorCode_messageTextView = dialog.findViewById(R.id.dialog_error_code);
            errorCode_messageTextView.setText(errorMessageList.get(0).getCode());
            errorCode_messageTextView.setVisibility(View.VISIBLE);
        }


        TextView ok = dialog.findViewById(R.id.dialog_btn_ok);
        ok.setTextColor(context.getColor(R.color.redColor));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Green counterpart of showError that takes plain strings. It has no error-code row and joins
     * the strings the same way: a leading space and a trailing blank line for each.
     */
    public void showSuccess(Context context,String title,List<String> messageList) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleTextView = dialog.findViewById(R.id.dialog_txt_title);
        titleTextView.setText(title);

        ConstraintLayout layoutTitle = dialog.findViewById(R.id.dialog_txt_header);
        layoutTitle.setBackgroundResource(R.drawable.dialog_top_green);

        ImageView image = dialog.findViewById(R.id.dialog_image);
        image.setImageResource(R.drawable.ic_done);
        String message="";
        for (String iterator:messageList) {
            message=String.format("%s %s\n\n",message,iterator);
        }
        TextView messageTextView = dialog.findViewById(R.id.dialog_txt_message);
        messageTextView.setText(message);

        TextView ok = dialog.findViewById(R.id.dialog_btn_ok);
        ok.setTextColor(context.getColor(R.color.colorPrimary));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Edit dialog for the printer address. The flag picks the Bluetooth MAC or the network IP,
     * both for the prefilled value and for validation. OK closes the dialog only after a valid
     * save or a clear; invalid input keeps it open and shows a red toast.
     */
    public  void showUpdate(final Context context,String title,final boolean bluetooth) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_with_input);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleTextView = dialog.findViewById(R.id.dialog_with_input_txt_title);
        titleTextView.setText(title);

        final EditText valueEditText = dialog.findViewById(R.id.dialog_with_input_txt);

        if(bluetooth){
            // Prefilled with the stored value, so the user edits the current address.
            valueEditText.setText(SharedPrefManager.getInstance(context).getBluetoothMAC());
        }else{
            valueEditText.setText(SharedPrefManager.getInstance(context).getNetworkIP());
        }


        TextView ok = dialog.findViewById(R.id.dialog_with_input_btn_ok);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value=valueEditText.getText().toString();
                if(bluetooth){
                    // An empty field clears the stored MAC by saving null. The settings screen
                    // label is then refreshed from storage.
                    if (value.equals("")) {
                        SharedPrefManager.getInstance(context).saveBluetoothMAC(null);
                        // Setting_menu_fragment.mac is a static view, so the settings fragment
                        // must have set it before this dialog is confirmed.
                        Setting_menu_fragment.mac.setText(SharedPrefManager.getInstance(context).getBluetoothMAC());
                        dialog.dismiss();
                    } else {
                        // Accepts six hex pairs in either case. The separator is captured once and
                        // reused through \1, so it is ":" or "-" throughout, or absent.
                        // "00:1a:2b:3c:4d:5e", "00:1A:2b:3c:4d:5e" and "001a2b3c4d5e" pass;
                        // "00:1a-2b:3c:4d:5e" (mixed) fails. The MAC is saved upper-case and
                        // colon-separated, the only form getRemoteDevice accepts.
                        if (value.matches("(?i)[0-9a-f]{2}([-:]?)[0-9a-f]{2}(\\1[0-9a-f]{2}){4}$")) {
                            // For input "00-1a-2b-3c-4d-5e": upper-casing gives
                            // "00-1A-2B-3C-4D-5E" and removing separators gives "001A2B3C4D5E".
                            // The (..)(?!$) replacement then adds ":" after each pair except the
                            // last, because the lookahead fails at the end, giving
                            // "00:1A:2B:3C:4D:5E".
                            SharedPrefManager.getInstance(context).saveBluetoothMAC(value.toUpperCase(Locale.US).replaceAll("[-:]", "").replaceAll("(..)(?!$)", "$1:"));
                            Setting_menu_fragment.mac.setText(SharedPrefManager.getInstance(context).getBluetoothMAC());
                            dialog.dismiss();
                        }else{
                            showToast("Invalid MAC address ",context.getColor(R.color.redColor),context);
                        }

                    }
                }else {
                    if (value.equals("")) {
                        SharedPrefManager.getInstance(context).saveNetworkIP(null);
                        Setting_menu_fragment.ip.setText(SharedPrefManager.getInstance(context).getNetworkIP());
                        dialog.dismiss();
                    } else {

                        if (Patterns.IP_ADDRESS.matcher(value).matches()) {
                            SharedPrefManager.getInstance(context).saveNetworkIP(value);
                            Setting_menu_fragment.ip.setText(SharedPrefManager.getInstance(context).getNetworkIP());
                            dialog.dismiss();
                        } else {
                            showToast( "Invalid IP address", context.getColor(R.color.redColor),context);
                        }
                    }
                }
            }
        });


        TextView cancel = dialog.findViewById(R.id.dialog_with_input_btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Like showError but meant for an expired session. OK dismisses the dialog and then logs out
     * with the same context, which clears the session and opens the login screen. It has no
     * error-code row.
     */
    public  void showSessionEnded(final Context context,String title,List<Message> errorMessageList) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView titleTextView = dialog.findViewById(R.id.dialog_txt_title);
        titleTextView.setText(title);
        ImageView image = dialog.findViewById(R.id.dialog_image);
        image.setImageResource(R.drawable.ic_error_outline);

        ConstraintLayout layoutTitle = dialog.findViewById(R.id.dialog_txt_header);
        layoutTitle.setBackgroundResource(R.drawable.dialog_top_red);

        String message="";
        for (Message iterator:errorMessageList) {
            message=String.format("%s %s\n\n",message,iterator.getMessage());
        }
        TextView messageTextView = dialog.findViewById(R.id.dialog_txt_message);
        messageTextView.setText(message);

        TextView ok = dialog.findViewById(R.id.dialog_btn_ok);
        ok.setTextColor(context.getColor(R.color.redColor));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().logout(context);

            }
        });

        dialog.show();
    }

    /**
     * Cancelable dialog that fills the screen and shows each Message as a row through
     * MessageAdapter, instead of joining them into one text block.
     */
    public void showFullScreen(Context context,String title,List<Message> errorMessage) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.full_screen_dialog);

        if (dialog.getWindow() != null) {
            // Without this setLayout call the window would wrap its content instead of filling the
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        ListView listView = dialog.findViewById(R.id.dialog_list);
        listView.setAdapter(new MessageAdapter(context,R.layout.full_screen_dialog,errorMessage));

        TextView titleTextView = dialog.findViewById(R.id.txt_title);
        titleTextView.setText(title);

        TextView btn = dialog.findViewById(R.id.full_screen_dialog_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    /**
     * Lazy accessor. All calls until the next reset share one instance, so their entries share the
     * transaction ID that getDefaultHeader sends.
     */
    public CustomLog  getCustomLog() {
        if (log == null) {
            log = new CustomLog();
        }
        return log;
    }

    /**
     * Reads the field without creating it, so it needs getCustomLog or resetLogTransactionID to
     * have run first.
     */
    private String getCustomLogTransactionID(){
        return log.getDevice_transaction_id();
    }

    /**
     * Swaps in a new CustomLog, so later entries and request headers use the new instance's
     * transaction ID.
     */
    public void resetLogTransactionID(){
        log = new CustomLog();
    }

    /**
     * Uploads one batch of unsynced logs. The reset comes first, so the upload's own entries and
     * its t_id header belong to a fresh log instance.
     */
    public void sendLogstoServer(){
        resetLogTransactionID();
        getCustomLog().createLog("TECHNICAL", "START", "Sending logs to server", "I", "MEDIUM", "Method");
        // With zero days, every unsynced log dated today (UTC) or earlier qualifies. The two
        // summary entries can make the array up to limit + 2 long.
        JSONArray logsSet= getLogsInJson(0,Setting.SyncLogsRecordsLimit);
        // The count here includes the two summary entries.
        getCustomLog().createLog("TECHNICAL", "START", logsSet.length()+" logs selected", "I", "MEDIUM", "Method");
        JSONObject logsSetJObject=new JSONObject();
        try {
            logsSetJObject.put("LogSet",logsSet);
        } catch (JSONException e) {
            handleException(e);
        }
        // The backend base path plus the "LogSet" entity name, used as a relative path with no
        // scheme or host.
        String path = MyApp.SharedObject().getSAPBackendUrl() +"LogSet";
        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(path);
        MASRequest.MASRequestBuilder request = new MASRequest.MASRequestBuilder(uriBuilder.build());

            for (Map.Entry<String, String> entry : getDefaultHeader().entrySet()) {
                request.header(entry.getKey(), entry.getValue());

            }
            // X-CSRF-Token override the entry value
            request.header("X-CSRF-Token",SharedPrefManager.getInstance(MyApp.getAppContext()).getToken());
            request.post(MASRequestBody.jsonBody(logsSetJObject));

        // The custom handler makes MAS deliver both callbacks on the main thread.
        MAS.invoke(request.build(), new MASCallback<MASResponse<JSONObject>>() {

            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    getCustomLog().createLog("TECHNICAL", "PROCESS", "Logs sent to backend Success", "I", "MEDIUM", "Method");
                    // Only a JSON response is processed. Any other content type is logged, and
                    // nothing is marked synced or deleted.
                    if(response.getBody().getContentType().contains("application/json")) {
                        // Expects {"d":{"LogSet":{"results":[{"DocumentID":...}]}}}. Only the IDs
                        // the server echoes back are marked synced; others stay unsynced and are
                        // sent again next time.
                        JSONArray logsResponseJArray = response.getBody().getContent().getJSONObject("d").getJSONObject("LogSet").getJSONArray("results");
                        ArrayList<String> syncedLogIds = new ArrayList<>();
                        for (int i = 0; i < logsResponseJArray.length(); i++) {
                            syncedLogIds.add(logsResponseJArray.getJSONObject(i).getString("DocumentID"));
                        }
                        updateLogSynced(syncedLogIds);
                        // Pruning runs after marking, so logs synced just now can be deleted once
                        // they are more than five days old. Logs still unsynced are kept.
                        deleteLogs(5, Setting.SyncLogsRecordsLimit);
                    }
                    else{
                        getCustomLog().createLog("TECHNICAL", "END", "Not in json format ("+ response.getBody().getContentType() + ")", "E", "MEDIUM", "Method");
                    }
                }catch (Exception ex){
                    handleException(ex);
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    // On failure nothing is marked, so the same logs qualify again on the next
                    // upload.
                    getCustomLog().createLog("TECHNICAL", "PROCESS", "Failed to sent logs", "I", "MEDIUM", "Method");
                    List<Message> messageList = MyApp.SharedObject().handleMAGError(e, "setting_fragment");
                    logErrorMessage(messageList);
                }catch (Exception ex){
                    handleException(ex);
                }
            }
        });

    }

    /**
     * Builds the upload array from unsynced logs dated on or before today minus daysOlderThan. It
     * returns whatever was collected before any exception, possibly without the summary entries.
     */
    private JSONArray getLogsInJson(int daysOlderThan, int limit){
        JSONArray logsJArray=new JSONArray();
        try {
            // The cutoff is a yyyyMMdd number in UTC. Fixed-width digits make numeric order equal
            // calendar order, so lessThanOrEqualTo works as a date comparison.
            Calendar calDate = Calendar.getInstance();
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            calDate.add(Calendar.DATE, -daysOlderThan);
            int logDate= Integer.valueOf(sdFormat.format((calDate.getTime())));
            Expression where = Expression.property("Date").lessThanOrEqualTo(Expression.intValue(logDate)).and(Expression.property("IsSynced").equalTo(Expression.booleanValue(false)));

            // Newest Logtime first. When more than limit logs qualify, the newest are sent now and
            // older ones wait for later batches.
            Query query = QueryBuilder.select(SelectResult.expression(Meta.id),SelectResult.all()).from(DataSource.database(MyApp.SharedObject().LogDatabase())).where(where).orderBy(Ordering.expression(Expression.property("Logtime")).descending()).limit(Expression.intValue(limit));
            getCustomLog().createLog("TECHNICAL", "PROCESS", "Selecting logs from database, Before:"+logDate+", limit:"+limit, "I", "MEDIUM", "Method");

            ResultSet result=  query.execute();
            for (Result rs: result) {
                // SelectResult.all() puts each document under the database name, and Meta.id comes
                // back as "id".
                Dictionary logDic = rs.getDictionary("logDatabase");
                JSONObject logJSONObject = new JSONObject(logDic.toMap());
                // Local fields used only for filtering are removed. DocumentID is added so the
                // response can name the documents to mark synced.
                logJSONObject.remove("Date");
                logJSONObject.remove("IsSynced");
                logJSONObject.put("DocumentID",rs.getString("id"));
                logsJArray.put(logJSONObject);
            }
            // Two summary entries are appended after the query rows: the main and log database
            // document counts. They are built by singleLog, not read from the log database.
            logsJArray.put(getCustomLog().singleLog("TECHNICAL", "START", "POCount:"+MyApp.SharedObject().Database().getCount(), "I", "LOW", "Method"));
            logsJArray.put(getCustomLog().singleLog("TECHNICAL", "START", "LogsCount:"+MyApp.SharedObject().LogDatabase().getCount(), "I", "LOW", "Method"));


        }catch (Exception ex){
            handleException(ex);
        }
        return logsJArray;
    }

    /**
     * Marks each returned document as synced. Each ID has its own try, so a failing ID is skipped
     * without logging and the rest are still updated.
     */
    private void updateLogSynced(ArrayList<String> logSet) {
        getCustomLog().createLog("TECHNICAL", "PROCESS", "Updating isSynced true for sent logs", "I", "LOW", "Method");
        for (int i = 0; i < logSet.size(); i++) {
            MutableDocument mutableDocument =null;
            try {
                mutableDocument = MyApp.SharedObject().LogDatabase().getDocument(logSet.get(i)).toMutable();
                if (mutableDocument != null) {
                    mutableDocument.setBoolean("IsSynced", true);
                    MyApp.SharedObject().LogDatabase().save(mutableDocument);
                }
            }catch (Exception ex){
            }
        }
    }

    /**
     * Deletes synced logs dated strictly before today minus latestRecords days, oldest first, at
     * most limit per call. Unsynced logs are never deleted here.
     */
    private void deleteLogs(int latestRecords,int limit){
        try {
            Calendar calDate = Calendar.getInstance();
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            sdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            calDate.add(Calendar.DATE, -latestRecords);
            // The cutoff is computed the same way as in getLogsInJson. With 5, a log dated exactly
            // five days ago (UTC) is kept because the test is strict.
            int logDate= Integer.valueOf(sdFormat.format((calDate.getTime())));
            getCustomLog().createLog("TECHNICAL", "PROCESS", "Deleting logs from database, before:"+logDate+", Limit:"+limit, "I", "LOW", "Method");

            Expression where = Expression.property("Date").lessThan(Expression.intValue(logDate)).and(Expression.property("IsSynced").equalTo(Expression.booleanValue(true)));

            Query query = QueryBuilder.select(SelectResult.expression(Meta.id)).from(DataSource.database(MyApp.SharedObject().LogDatabase())).where(where).orderBy(Ordering.expression(Expression.property("Logtime"))).limit(Expression.intValue(limit));
            ResultSet result=  query.execute();
            for (Result rs: result) {
                // Each matching document is fetched by ID again so it can be deleted as a whole
                // document.
                MutableDocument mutableDocument = MyApp.SharedObject().LogDatabase().getDocument(rs.getString("id")).toMutable();
                if (mutableDocument != null) {
                    MyApp.SharedObject().LogDatabase().delete(mutableDocument);
                }
            }
            getCustomLog().createLog("TECHNICAL", "PROCESS", "Deleting logs from database Sucess", "I", "LOW", "Method");
        }catch (Exception ex){
            handleException(ex);
        }

    }

    /**
     * Joins all message texts into one error entry, each preceded by a space: ["A","B"] becomes "
     * A B".
     */
    public void logErrorMessage(List<Message> messageList) {
        String errorMessageConcat="";
        for (Iterator<Message> it = messageList.iterator(); it.hasNext(); ){
            Message message = it.next();
            errorMessageConcat=String.format("%s %s",errorMessageConcat, message.getMessage());
        }
        getCustomLog().createLog("TECHNICAL", "END", errorMessageConcat, "E", "MEDIUM", "Method");
    }

    /**
     * Logs that an exception occurred and its message, then returns a one-element list with the
     * generic message. Callers that ignore the return value only get the log entries.
     */
    public List<Message> handleException(Exception ex){
        getCustomLog().createLog("TECHNICAL", "PROCESS", "Exception Raised", "E", "MEDIUM", "Method");
        List<Message> messageList = new ArrayList<>();
        messageList.add(getGenericMessage());
        getCustomLog().createLog("TECHNICAL", "PROCESS", ex.getMessage(), "E", "MEDIUM", "Method");
        return messageList;
    }

    /**
     * Returns a new SO001 Message on every call, so callers can add it to their own lists.
     */
    public Message getGenericMessage(){
        return new Message("SO001","error","Unexpected error, Please try again if error still persist please contact System Administrator");
    }

    /**
     * Headers attached to every backend request in this class. The username can be null, and t_id
     * is the current CustomLog's transaction ID.
     */
    public Map<String,String> getDefaultHeader(){

        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss" , Locale.US);
        String logTime=  sdFormat.format((Calendar.getInstance().getTime()));

        Map<String, String> headers = new HashMap<>();

        headers.put("x-sa-appid", MAS.APP_ID);
        headers.put("x-sa-username",username);

        headers.put("accept","application/json");
        headers.put("environment","ANDROID");
        headers.put("device",SharedPrefManager.getInstance(MyApp.getAppContext()).getUUID());
        headers.put("t_id",MyApp.SharedObject().getCustomLogTransactionID());

        return headers;
    }

    /**
     * Returns null when the active network looks usable; otherwise it returns a user-facing
     * explanation. With no active network, the text depends only on whether the Wi-Fi radio is on.
     * Wi-Fi without validated internet names the SSID, disconnected cellular gets its own text,
     * and any other transport is treated like no network.
     */
    private String checkDeviceNetworkStatus(){
        StringBuilder stringBuilder=new StringBuilder();
        String MESSAGE="MESSAGE:";

        String WIFI_ENABLED_MESSAGE=MESSAGE+" You are not connceted to any WiFi network and 4G/LTE is DISABLED (OFF). Please, connect to WiFi network or enable 4G/LTE (ON).\n";
        String WIFI_CELLULAR_DISABLED_MESSAGE=MESSAGE+" Your WiFi is DISABLED (OFF) and 4G/LTE is DISABLED (OFF). Please, enable WiFi network (ON) or enable 4G/LTE (ON).\n";
        String WIFI_NO_INTERNERT_MESSAGE=MESSAGE+" Your connceted to '*message-1*' SSID. However, you are NOT connected to Internet. Please, connect to another WiFi network or conncet to CELLULAR (4G/LTE) network.\n";
        String CELLULAR_NO_INTERNERT_MESSAGE=MESSAGE+" You are not connceted to any WiFi network or WiFi is DISABLED (OFF) and 4G/LTE is not connected to the internet. Please, enable WiFi network (ON) or connect to WiFi network or check 4G/LTE connection.\n";

       ConnectivityManager cm = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null ){
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            WifiManager wifiManager = (WifiManager) MyApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // A null capabilities object means there is no active network.
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {

                    // A Wi-Fi transport that reports not connected falls through to return null,
                    // so it is treated as usable.
                    if(activeNetwork.isConnected()) {

                        WifiManager wm = (WifiManager) MyApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
                        String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;

                        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            // String.valueOf turns a missing SSID into the text "null".
                            stringBuilder.append(WIFI_NO_INTERNERT_MESSAGE.replace("*message-1*",String.valueOf(ssid)));
                            return stringBuilder.toString();
                        }
                    }
                    return null;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (!activeNetwork.isConnected()) {
                        stringBuilder.append(CELLULAR_NO_INTERNERT_MESSAGE);
                        return stringBuilder.toString();
                    }
                    return null;
                }else {
                   if (wifiManager != null) {
                       if (wifiManager.isWifiEnabled()) {
                           stringBuilder.append(WIFI_ENABLED_MESSAGE);
                       } else {
                           stringBuilder.append(WIFI_CELLULAR_DISABLED_MESSAGE);
                       }
                       return stringBuilder.toString();
                   }
                   return null;
               }


            } else{
                if (wifiManager != null ) {
                    if(wifiManager.isWifiEnabled() ) {
                        stringBuilder.append(WIFI_ENABLED_MESSAGE);
                    }else{
                        stringBuilder.append(WIFI_CELLULAR_DISABLED_MESSAGE);
                    }
                    return stringBuilder.toString();
                }
                return null;
               }
        }
        return null;
   }




    /**
     * Requests fine location only when it is not yet granted. Both branches make the same request
     * with REQUEST_PERMISSION_LOCATION, and the answer arrives in the activity's permission-result
     * callback.
     */
    public void requestLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSION_LOCATION);
            }
        }
    }

    /**
     * Maps a MAS failure to messages by the type of its cause, not of e itself, and the first
     * matching branch wins. UnknownHostException is an IOException, so its branch has to come
     * before the IOException branch. displayName appears only in the OAuth branch text.
     */
    public List<Message> handleMAGError(Throwable e,String displayName) {
        List<Message> messageList=new ArrayList<>();

        if(e.getCause() instanceof TargetApiException){
            TargetApiException targetApiException=(TargetApiException) e.getCause();
            MASResponse<JSONObject> taErrorResponse= targetApiException.getResponse();

            String error="";
            // The first x-ca-err header value is used only for the log line. An empty string means
            // the header was absent.
            List<String> xCAErrValue = taErrorResponse.getHeaders().get("x-ca-err");
            if (xCAErrValue!=null && xCAErrValue.size() > 0) {
                error = xCAErrValue.get(0);
            }
            try {
                // The header comes back as a list, so its toString is bracketed text like
                // "[application/json]". The contains checks below still match inside it.
                String contentType = taErrorResponse.getHeaders().get("content-type").toString();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Request response " + taErrorResponse.getResponseCode() + " " + taErrorResponse.getResponseMessage() + " of Content-Type "+ contentType + " X-CA-ERR " + error, "E", "LOW", "Method");
                if(contentType!=null && contentType.contains("application/json")) {

                    JSONObject errorJobject = null;
                    JSONObject jsonInnerError = null;
                    try {
                        // The JSON body is parsed again from its string form. The expected error
                        // shape is
                        // {"error":{"code":..,"message":{"value":..},"innererror":{"errordetails":[..]}}}.
                        errorJobject = new JSONObject(taErrorResponse.getBody().getContent().toString());
                        JSONObject jsonErrorObject = errorJobject.optJSONObject("error");
                        jsonInnerError = jsonErrorObject == null ? null : jsonErrorObject.optJSONObject("innererror");
                        if(jsonInnerError==null) {
                            getCustomLog().createLog("TECHNICAL", "END", "json but not sap json error", "E", "LOW", "Method");
                            messageList.add(new Message("SO002", "error", "Unexpected error, Please try again if error still persist please contact System Administrator"));
                            return messageList;
                        }
                        // Each errordetails entry becomes its own Message with code, severity and
                        // text. A missing field throws and is handled by the catch below.
                        JSONArray jsonError = jsonInnerError.getJSONArray("errordetails");
                        if(jsonError.length() > 0) {
                            for (int i = 0; i < jsonError.length(); i++) {
                                JSONObject errorDetail = jsonError.getJSONObject(i);
                                Message message = new Message(errorDetail.getString("code"), errorDetail.getString("severity"), errorDetail.getString("message"));
                                messageList.add(message);
                            }
                        } else {
                            // With empty details the top-level error is used instead.
                            // {"code":"X","message":{"value":"V"}} gives Message("X","error","V").
                            String errorCode = errorJobject.getJSONObject("error").getString("code");
                            String errorMessage = errorJobject.getJSONObject("error").getJSONObject("message").getString("value");
                            // The authorization text is replaced with friendlier wording while the
                            // server's code is kept.
                            if (errorMessage.contains("No authorization to access Service")) {
                                errorMessage = " You are not authorized to access the application service, please contact system administrator";
                            }
                            Message message =new Message(errorCode, "error", errorMessage);
                            messageList.add(message);
                        }
                    } catch (Exception ex) {
                        // the generic message is only added once the SAP inner error was found
                        if(jsonInnerError!=null) {
                            getCustomLog().createLog("TECHNICAL", "END", ex.getMessage(), "E", "LOW", "Method");
                            messageList.add(MyApp.SharedObject().getGenericMessage());
                        }else{
                            getCustomLog().createLog("TECHNICAL", "END", ex.getMessage(), "E", "LOW", "Method");
                        }
                    }


                }else if(contentType.contains("text/html") || contentType.contains("text/plain")) {
                    // The body is decoded as UTF-8 from its raw bytes. Text containing
                    // "<html><head>" is treated as an HTML error page and logged, not shown. Any
                    // other text is shown verbatim under MB-SRE03.
                    String responseText = new String(taErrorResponse.getBody().getRawContent(), StandardCharsets.UTF_8);
                    if(responseText.contains("<html><head>")){
                        getCustomLog().createLog("TECHNICAL", "END", responseText, "E", "LOW", "Method");
                        if (responseText.contains("You do not have the permissions")){
                            messageList.add(new Message("PTL001","error","You are not authorized, Please try again if error still persist please contact System Administrator"));
                        }else{
                            messageList.add(getGenericMessage());
                        }
                    }else{
                        messageList.add(new Message("MB-SRE03","error",responseText));
                    }
                }else if(contentType.contains("application/xml")) {
                    // An XML body is logged in full, and the user sees only the fixed SNC001 text.
                    String responseText = new String(taErrorResponse.getBody().getRawContent(), StandardCharsets.UTF_8);
                    getCustomLog().createLog("TECHNICAL", "END", responseText, "E", "LOW", "Method");
                    messageList.add(new Message("SNC001","error","Unexpected error, Please try again if error still persist please contact System Administrator"));
                }
                else{
                    // For any other content type the body's string form is shown as is.
                    String responseText = taErrorResponse.getBody().getContent().toString();
                    messageList.add(new Message("MB-SRE05","error",responseText));
                }

            } catch (Exception e1) {
                // If anything above throws, the list returned may be empty or hold only what was
                // added before the failure.
                handleException(e1);
            }

        }else if (e.getCause() instanceof ClientCredentialsServerException) {
            ClientCredentialsServerException ccError = (ClientCredentialsServerException) e.getCause();
            OtpResponseHeaders.X_CA_ERROR x_ca_error = OtpResponseHeaders.X_CA_ERROR.UNKNOWN;
            List<String> xCAErrValue = ccError.getResponse().getHeaders().get("x-ca-err");
            String error=null;
            if(xCAErrValue!=null && xCAErrValue.size() > 0) {
                // The header code becomes both the Message code (null when the header is absent)
                // and, through OtpUtil, an enum used only in the log line.
                error = xCAErrValue.get(0);
                x_ca_error= OtpUtil.convertOtpErrorCodeToEnum(error);
            }
            MASResponse<JSONObject> ccErrorResponse= ccError.getResponse();
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Request response " + ccErrorResponse.getResponseCode() + " " + ccErrorResponse.getResponseMessage() + " X-CA-ERR "+ x_ca_error, "E", "LOW", "Method");

            messageList.add(new Message(error,"error","Error when trying to authenticate, please try again"));

        }else if (e.getCause() instanceof OAuthServerException) {
            OAuthServerException oaError = (OAuthServerException) e.getCause();
            OtpResponseHeaders.X_CA_ERROR x_ca_error = OtpResponseHeaders.X_CA_ERROR.UNKNOWN;
            String error=null;
            List<String> xCAErrValue = oaError.getResponse().getHeaders().get("x-ca-err");
            if(xCAErrValue!=null && xCAErrValue.size() > 0) {
                error = xCAErrValue.get(0);
                x_ca_error= OtpUtil.convertOtpErrorCodeToEnum(error);
            }
            MASResponse<JSONObject> oaErrorResponse= oaError.getResponse();

            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Request response " + oaErrorResponse.getResponseCode() + " " + oaErrorResponse.getResponseMessage() + " X-CA-ERR " + x_ca_error, "E", "LOW", "Method");


            // Builds a detailed message. For displayName "Logout", an HTTP 401 and header code
            // "c", it reads "Error Logout : <body> Error Code: 401 Error Message: <reason>
            // X-CA-Err-Code: c <enum>".
            String responseText = new String(oaErrorResponse.getBody().getRawContent(), StandardCharsets.UTF_8);
            StringBuilder errorMessage= new StringBuilder();
            errorMessage.append("Error "+displayName+ " : "+responseText+" ");
            errorMessage.append("Error Code: "+oaErrorResponse.getResponseCode());
            errorMessage.append(" Error Message: "+oaErrorResponse.getResponseMessage());
            errorMessage.append(" X-CA-Err-Code: "+error+" "+x_ca_error);
            messageList.add(new Message("AE001","error",errorMessage.toString()));

        }else if (e.getCause() instanceof UnknownHostException)    {
            UnknownHostException unHostEx = (UnknownHostException) e.getCause();
            // The device's network state is checked first, so the message can tell a local
            // connectivity problem apart from a server problem.
            String deviceNetworkErrorMsg= MyApp.SharedObject().checkDeviceNetworkStatus();
            if(deviceNetworkErrorMsg==null) {
                String hostErrorMessage=unHostEx.getMessage();
                // With a usable device network, a resolve failure becomes "Destination server is
                // unreachable" under MB001. Any other host error keeps its own text.
                if(unHostEx.getMessage().contains("Unable to resolve host")){
                    hostErrorMessage="Destination server is unreachable";
                }
                messageList.add(new Message("MB001","error", hostErrorMessage));
            }else{
                // With a network problem, a resolve failure still gets MB002 "Destination server
                // is unknown". The network explanation is shown only for other host errors, under
                // MB003.
                if(unHostEx.getMessage().contains("Unable to resolve host")){
                    messageList.add(new Message("MB002","error","Destination server is unknown"));
                }else{
                    messageList.add(new Message("MB003","error",deviceNetworkErrorMsg));
                }
            }

        }else if (e.getCause() instanceof MAGException) {
            MAGException magEx = (MAGException) e.getCause();
            messageList.add(new Message("MB-NCE01","error", magEx.getMessage()));

        }else if (e.getCause() instanceof IOException) {
            IOException ioEx = (IOException) e.getCause();
            // Connection failures get fixed text, and the outer exception's message is what is
            // logged. Other IO errors show the cause's own message, which may be null.
            if(ioEx.getMessage() != null && ioEx.getMessage().contains("Failed to connect")) {
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", e.getMessage(), "E", "LOW", "Method");
                messageList.add(new Message("MB-NCE01","error","Destination server is unknown"));

            }else{
               messageList.add(new Message("MB-NCE01","error",ioEx.getMessage()));
            }
        }else{
            // Any other cause is logged and mapped to the generic SO001 message.
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", e.getMessage(), "E", "LOW", "Method");
            messageList.add(getGenericMessage());
        }

        return messageList;
    }


    //show keyboard
    public void showKeyboard(Context context){
        // toggleSoftInput with SHOW_FORCED shows the keyboard and keeps it up until it is hidden
        // explicitly. Because it is a toggle, calling it while the keyboard is already showing
        // hides it.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        }
    }
    //hide keyboard
    public void closeKeyboard(Context context){
        // Also a toggle, with SHOW_IMPLICIT as the show flag. It hides the keyboard when it is
        // showing, and the result depends on the state at the time of the call.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Fetches all settings with a GET to "SettingSet" and replaces the local setting database with
     * the result. A failed request or a non-JSON response leaves the stored settings and the
     * Setting values as they were.
     */
    public void fetchSettingFromServer(){
        try {
            getCustomLog().createLog("TECHNICAL", "START", "Fetching Setting from backend", "I", "MEDIUM", "Method");
            String path = MyApp.SharedObject().getSAPBackendUrl() +"SettingSet";
            Uri.Builder uriBuilder = new Uri.Builder().encodedPath(path);
            MASRequest.MASRequestBuilder request = new MASRequest.MASRequestBuilder(uriBuilder.build());
            // Only the default headers are sent. Unlike the log upload, no X-CSRF-Token is added.
            for (Map.Entry<String, String> entry : getDefaultHeader().entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
            MAS.invoke(request.build(), new MASCallback<MASResponse<JSONObject>>() {
                @Override
                public Handler getHandler() {
                    return new Handler(Looper.getMainLooper());
                }
                @Override
                public void onSuccess(MASResponse<JSONObject> response) {
                    try{
                        getCustomLog().createLog("TECHNICAL", "PROCESS", "Setting fetched from backend Success", "I", "MEDIUM", "Method");
                        if(response.getBody().getContentType().contains("application/json")) {
                            // Expects {"d":{"results":[...]}}. The old settings are deleted only
                            // after this array has been read successfully.
                            JSONArray jSetting = response.getBody().getContent().getJSONObject("d").getJSONArray("results");
                            deleteSettingDatabase();
                            for (int i = 0; i < jSetting.length(); i++) {
                                JSONObject object = jSetting.getJSONObject(i);
                                // Each row goes through toMap, so "__metadata" is dropped before
                                // saving.
                                Map<String, Object> settingMap = MyApp.SharedObject().toMap(object);
                                // The Zkey value is the document ID. Rows with the same Zkey
                                // overwrite each other and the last one wins; a row without Zkey
                                // throws and ends the loop, leaving only the rows saved so far.
                                MutableDocument mutableDocument= new MutableDocument(object.getString("Zkey"),settingMap);
                                try {
                                    // A failed save is logged and the loop goes on with the next
                                    // row.
                                    getSettingDatabase().save(mutableDocument);
                                } catch (CouchbaseLiteException e) {
                                    e.printStackTrace();
                                    MyApp.SharedObject().handleException(e);
                                }

                        }
                            getCustomLog().createLog("TECHNICAL", "PROCESS", getSettingDatabase().getCount()+" Setting values saved ", "I", "MEDIUM", "Method");
                            // Pushes the newly saved values into Setting straight away, so
                            // in-memory settings match the database.
                            readSettingFromDatabase();
                        }else{
                            getCustomLog().createLog("TECHNICAL", "END", "Not in json format ("+ response.getBody().getContentType() + ")", "E", "MEDIUM", "Method");
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        handleException(ex);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    try {
                        getCustomLog().createLog("TECHNICAL", "PROCESS", "Settings fetched from backend Failed", "I", "MEDIUM", "Method");
                        List<Message> messageList = MyApp.SharedObject().handleMAGError(e, "Zkey");
                        logErrorMessage(messageList);
                    }catch (Exception ex){
                        handleException(ex);
                    }

                }
            });
        }catch (Exception ex){
            handleException(ex);
        }

    }

    /**
     * Builds one JSON object mapping each Zkey to its Value and hands it to Setting.SetProperties.
     * Both Zkey and Value are read with getString, which yields null for a value that is not a
     * string. JSONObject.put with a null value leaves that key out.
     */
    public void readSettingFromDatabase(){
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Reading Setting from database", "I", "MEDIUM", "Method");
        Query query = QueryBuilder.select(SelectResult.expression(Meta.id),SelectResult.all()).from(DataSource.database(MyApp.SharedObject().getSettingDatabase()));
        try {
            ResultSet results=query.execute();
            JSONObject jSetting=new JSONObject();
            for(Result result: results){
                // Rows are keyed by the database name because of SelectResult.all().
                Dictionary docResult = result.getDictionary("settingDatabase");
                jSetting.put(docResult.getString("Zkey"),docResult.getString("Value"));
            }
            Setting.SetProperties(jSetting);
        } catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    /**
     * Relative base path that the callers extend with an entity set name, such as "LogSet" or
     * "SettingSet", before building a MAS request.
     */
    public String getSAPBackendUrl(){
        return "/sa/z/sap/opu/odata/SAP/ZLOGISTICS_SRV/";
    }
}

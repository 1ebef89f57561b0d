/*
 * Hosts the main screen: it wires up the shared top bar and progress bar, loads the purchase order
 * fragment into the container, and runs an inactivity timer and a session check. The views and the
 * current order, line item, shipment notification and package array sit in public static fields,
 * so other code can reach them through the class rather than through an instance. The countdown is
 * not started in onCreate. The first user interaction starts it, each later interaction restarts
 * it, and reaching zero logs the user out. Coming back to the screen through onRestart asks the
 * backend for its settings to test whether the session still holds.
 */
package com.quaverio.cbad.labelprinter.activities.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.fragments.PurchaseOrder_fragment;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrder;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrderLineItem;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;
import com.quaverio.cbad.labelprinter.activities.main.models.ShipmentNotification;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;
import com.ca.mas.core.auth.AuthenticationException;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * This is represent main features for all workflow and set initial objects such as actionbar, progressbar
 * and overriding some of lifecycle of activities such as OnBackPressed, onUserInteraction and onrestart
 */
public class MainActivity extends AppCompatActivity {

    public static ProgressBar progressBar;
    public static ConstraintLayout backButton;
    public static TextView topsubtitle, toptitle;
    public static PurchaseOrder purchaseOrder;
    public static PurchaseOrderLineItem purchaseOrderLineItem;
    public static ShipmentNotification shipmentNotification;
    public static JSONArray packageJsonArray;
    private CountDownTimer countDownTimer;
    /**
     * Elapsed-realtime stamp of the last settings click that was let through, read and updated
     * only by preventFastMulticlick.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Counts down the whole session timeout and ticks once per sync interval. It stays idle
        // until onUserInteraction first starts it.
        countDownTimer = new CountDownTimer(Setting.SessionTimeout, Setting.SyncInterval) {
            // Ticks whose remaining time is at or above this value are skipped, which drops the
            // tick CountDownTimer fires right at start. With a 600000 ms timeout and a 60000 ms
            // interval, delay is 540000: the first tick (about 600000 left) sends nothing, and
            // later ticks (under 540000) push the logs.
            double delay = Setting.SessionTimeout - Setting.SyncInterval;

            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < delay)
                    MyApp.SharedObject().sendLogstoServer();
             }

            public void onFinish() {
                // Reached only when no interaction has restarted the timer for the full timeout.
                MyApp.SharedObject().logout(getApplicationContext());
            }
        };

        progressBar = findViewById(R.id.activity_main_progressBar);
        Button settingButton = findViewById(R.id.top_bar_btn_setting);
        backButton = findViewById(R.id.top_bar_btn_back);
        toptitle = findViewById(R.id.top_bar_txt_title);
        topsubtitle = findViewById(R.id.top_bar_txt_subtitle);

        toptitle.setVisibility(View.VISIBLE);
        topsubtitle.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (preventFastMulticlick()) {
                    return;
                }
                Intent showSetting = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(showSetting);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The top bar back button goes through the same path as the system back key, so
                // both update the bar the same way.
                onBackPressed();
            }
        });

        MyApp.SharedObject().requestLocationPermission(this);

        Fragment fragment = new PurchaseOrder_fragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is swapped in with replace and without addToBackStack, so this root
        // fragment never counts as a back stack entry; onBackPressed relies on that.
        fragmentTransaction.replace(R.id.activity_main_fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means popping returns to the root fragment, so the title and subtitle are
        // shown and the back button hidden first. Higher counts only log and pop. At 0 nothing
        // happens, so back never closes this activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 1) {
            toptitle.setVisibility(View.VISIBLE);
            topsubtitle.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            super.onBackPressed();
        } else if (count != 0) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Navigating to previous fragment", "I", "MEDIUM", "Method");
            super.onBackPressed();
        }
    }

    // Restart timer when user interact with activity
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Cancel then start resets the countdown to the full timeout; the very first call is what
        // starts the timer at all.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    // The timer would otherwise outlive this screen and log out from it later.
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    /***
     * handle session when user come back to the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        MyApp.SharedObject().resetLogTransactionID();
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Checking session", "I", "LOW", "Method");
        Uri.Builder urlBuilder;
        // encodedPath takes the backend base URL plus the SettingSet resource as given. Only
        // whether the call succeeds or fails is used; the response body is ignored.
        urlBuilder = new Uri.Builder().encodedPath(MyApp.SharedObject().getSAPBackendUrl() + "SettingSet");
        MASRequest.MASRequestBuilder requestBuilder = new MASRequest.MASRequestBuilder(urlBuilder.build());
        // Every default header is copied onto the request before it is built.
        for (Map.Entry<String, String> entry : MyApp.SharedObject().getDefaultHeader().entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }

        MAS.invoke(requestBuilder.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                // Callbacks are posted to the main looper, so onError can show the session dialog
                // directly.
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> masResponse) {
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Session is Valid", "I", "LOW", "Method");
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Session is not Valid", "E", "LOW", "Method");

                    List<Message> messageList = new ArrayList<>();
                    // Only an AuthenticationException cause carrying HTTP 401 ends the session in
                    // the UI; other authentication codes leave just the log entry above. Any other
                    // failure is mapped by handleMAGError and logged.
                    if (throwable.getCause() instanceof AuthenticationException) {
                        if (((AuthenticationException) throwable.getCause()).getResponse().getResponseCode() == 401) {
                            messageList.add(new Message("MB004", "error", "Your session is expired, please login again"));
                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Your session is ended !", "E", "MEDIUM", "Method");
                            MyApp.SharedObject().showSessionEnded(MainActivity.this, "Error", messageList);
                        }
                    } else {
                        messageList = MyApp.SharedObject().handleMAGError(throwable, "Session");
                        MyApp.SharedObject().logErrorMessage(messageList);
                    }
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }

            }
        });
    }

    // Returns true when the click comes too soon after the previous one and should be ignored
    private boolean preventFastMulticlick() {
        // mLastClickTime moves only on clicks that are let through, so the 1200 ms window counts
        // from the last accepted click. For example, clicks at 5000, 5800 and 6300 ms are
        // accepted, ignored (800 ms gap) and accepted (1300 ms gap).
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200) {
            return true;

        } else mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}

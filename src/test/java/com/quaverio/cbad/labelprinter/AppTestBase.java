package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;



import androidx.fragment.app.Fragment;

import com.ca.mas.foundation.MAS;
import com.quaverio.cbad.labelprinter.activities.login.LoginActivity;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.GatewayServer;
import stubs.StandIns;
import stubs.ZebraPrinter;

/**
 * Runs the app from its launcher activity against the gateway and printer stand-ins, which are
 * started once in-process. Text is laid out for real (native graphics), so a test can see cut text;
 * one mode for all keeps one sandbox, whose stand-ins then start once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static GatewayServer gateway;
    protected static ZebraPrinter printer;
    protected static final String USER = "operator1", PASSWORD = "Welcome1";
    protected static final String PRINTER_MAC = "00:22:58:AA:BB:CC";

    @Before
    public void startStandIns() throws Exception {
        synchronized (AppTestBase.class) {
            if (gateway == null) {
                gateway = new GatewayServer(StandIns.GATEWAY_PORT, Paths.get("stubs", "data"));
                gateway.start();
                printer = new ZebraPrinter();
                printer.start(StandIns.PRINTER_PORT, StandIns.DISCOVERY_PORT);
            }
        }
        printer.clear();
        // Screens ignore taps within 1.2 s of the last one, counted from boot; a device has been up longer.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
        // The preferences singleton keeps the context of the process it was made in.
        ReflectionHelpers.setStaticField(SharedPrefManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SharedPrefManager.class, "uniqueID", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Idles the main looper until cond holds, or fails after 40 s. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper for ms of real time, long enough for an answer that must not come to show up if it does. */
    protected static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("the end of the wait", () -> System.currentTimeMillis() > end);
    }

    /** Starts the activity the manifest declares as launcher, as the host does. */
    protected static LoginActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (LoginActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Password step: fills the login form and waits for the one-time-code dialog. */
    protected static Dialog passwordStep(LoginActivity login, String user, String password) {
        type(login, R.id.activity_login_username, user);
        type(login, R.id.activity_login_password, password);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        waitFor("one-time code dialog", () -> latestDialogWith(R.id.dialog_one_time_password_txt) != null);
        return latestDialogWith(R.id.dialog_one_time_password_txt);
    }

    /** Signs in with the code the gateway issued and opens MainActivity as the app asks. */
    protected static MainActivity signIn() throws Exception {
        return signIn(USER, PASSWORD);
    }

    protected static MainActivity signIn(String user, String password) throws Exception {
        LoginActivity login = launch();
        Dialog otp = passwordStep(login, user, password);
        ((TextView) otp.findViewById(R.id.dialog_one_time_password_txt)).setText(gateway.otpFor(MAS.OTP_AUTHTOKEN));
        otp.findViewById(R.id.dialog_one_time_password_btn_ok).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return openMain(shadowOf(login).getNextStartedActivity());
    }

    protected static MainActivity openMain(Intent intent) {
        assertTrue(intent.getComponent().getClassName().endsWith("MainActivity"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("purchase orders", () -> !main.findViewById(R.id.activity_main_progressBar).isShown()
                && text(main, R.id.fragment_purchase_order_txt_count).startsWith("("));
        return main;
    }

    /** Taps the settings button of the top bar and opens the screen it asks for. */
    protected static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.top_bar_btn_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("SettingActivity"));
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** The intent of the activity started from the application context, once there is one. */
    protected static Intent waitForStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor("started activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view of the fragment on top of MainActivity's stack. */
    protected static View top(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).requireView();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the search box of the topmost fragment. */
    protected static void search(MainActivity main, String query) {
        ((SearchView) top(main).findViewById(R.id.search_bar_srchview)).setQuery(query, false);
    }

    /** Taps row position of the list with the given id, in the topmost fragment. */
    protected static void tapRow(MainActivity main, int listId, int position) {
        ListView list = top(main).findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first order, its first line item and the ASN in row asnRow. */
    protected static void openPackages(MainActivity main, int asnRow) {
        tapRow(main, R.id.list_purchase_order, 0);
        tapRow(main, R.id.list_line_item, 0);
        tapRow(main, R.id.list_asn, asnRow);
        waitFor("packages", () -> top(main).findViewById(R.id.list_package) != null);
    }

    protected static Dialog latestDialogWith(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /** The message text of the latest showing error/success dialog, or null. */
    protected static String dialogMessage() {
        Dialog dialog = latestDialogWith(R.id.dialog_txt_message);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_txt_message)).getText().toString();
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        return view == null ? null : ((TextView) view.findViewById(R.id.toast_txt)).getText().toString();
    }

    /** Lets the printer stand-in serve the (one) Bluetooth socket Robolectric hands the app. */
    protected static void printerOnBluetooth() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread thread = new Thread(() -> printer.serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()));
        thread.setDaemon(true);
        thread.start();
    }
}

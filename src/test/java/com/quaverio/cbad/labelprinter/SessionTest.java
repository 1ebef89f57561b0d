/*
 * Checks the three ways a session ends: the inactivity timer of MainActivity, the session check
 * when the activity comes back, and sign-out from the settings screen. Time is moved forward with
 * idleFor on the Robolectric main looper by Setting.SessionTimeout, so no test waits in real time.
 * assertSignedOut holds the shared idea of signed out: a login intent that clears the task, and no
 * current user, stored token or cookies. The failing sign-out test stops the gateway and starts a
 * new one afterwards.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.ca.mas.foundation.MASUser;
import com.quaverio.cbad.labelprinter.activities.login.LoginActivity;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;

import stubs.GatewayServer;
import stubs.StandIns;

/** The session timer, the session check on return, and sign-out. */
public class SessionTest extends AppTestBase {

    private static void assertSignedOut(Intent intent) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(MASUser.getCurrentUser());
        assertNull(SharedPrefManager.getInstance(MyApp.getAppContext()).getToken());
        assertTrue(MyApp.getCookieManager().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void inactivityTimerSendsLogsThenSignsOut() throws Exception {
        MainActivity main = signIn();
        // The server's settings give a 600000 ms timeout and a 120000 ms sync interval; waiting
        // first makes the timer use these values.
        waitFor("settings", () -> Setting.SessionTimeout == 600000 && Setting.SyncInterval == 120000);
        // Log ids received before the timeout, so a larger count afterwards shows that logs were
        // sent during sign-out.
        int before = gateway.receivedLogIds().size();
        // User interaction starts the inactivity timer that idleFor then runs out.
        main.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Setting.SessionTimeout));
        assertSignedOut(waitForStartedActivity());
        assertTrue(gateway.receivedLogIds().size() > before);
    }

    @Test
    public void closedMainScreenNoLongerSignsOutOnItsTimer() throws Exception {
        signIn();
        waitFor("settings", () -> Setting.SessionTimeout == 600000);
        // A second MainActivity is built, touched and destroyed; its timer must not fire after
        // destroy.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onUserInteraction();
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Setting.SessionTimeout));
        // Gives background work time to run in case the timer had fired anyway.
        settle(1500);
        assertNotNull(MASUser.getCurrentUser());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void returningWithAnEndedSessionShowsSessionEndedAndSignsOut() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the progress bar to hide so the first order load is done before the sessions
        // are expired.
        waitFor("orders", () -> !main.get().findViewById(R.id.activity_main_progressBar).isShown());
        gateway.expireSessions();
        // Restarting the paused activity triggers the session check against the now expired
        // session.
        main.pause().stop().restart();
        waitFor("session ended dialog", () -> dialogMessage() != null);
        assertTrue(dialogMessage().contains("Your session is expired, please login again"));
        // Only pressing OK in the session-ended dialog signs out.
        latestDialogWith(R.id.dialog_btn_ok).findViewById(R.id.dialog_btn_ok).performClick();
        assertSignedOut(waitForStartedActivity());
    }

    @Test
    public void signOutFromSettings() throws Exception {
        SettingActivity settings = openSettings(signIn());
        settings.findViewById(R.id.fragment_setting_menu_btn_sign_out).performClick();
        // peekNextStartedActivity waits without taking the intent, so getNextStartedActivity below
        // still returns it.
        waitFor("login screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
        assertSignedOut(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void failedSignOutShowsErrorAndKeepsTheUser() throws Exception {
        SettingActivity settings = openSettings(signIn());
        // With the gateway stopped, the sign-out request fails to connect.
        gateway.stop();
        try {
            settings.findViewById(R.id.fragment_setting_menu_btn_sign_out).performClick();
            waitFor("error dialog", () -> dialogMessage() != null);
            Dialog error = latestDialogWith(R.id.dialog_txt_message);
            assertTrue(error.isShowing());
            assertTrue(MASUser.getCurrentUser() != null);
            assertNull(shadowOf(settings).getNextStartedActivity());
        } finally {
            // Replaces the stopped gateway with a new one on the same port and data folder, even
            // if an assertion failed.
            gateway = new GatewayServer(StandIns.GATEWAY_PORT, Paths.get("stubs", "data"));
            gateway.start();
        }
    }
}

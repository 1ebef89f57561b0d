/*
 * Covers the two-step login: username and password on LoginActivity, then a one-time code in a
 * dialog, after which the main screen opens. passwordStep types the credentials, presses login and
 * returns the code dialog. Failures must leave the user on the login screen with the button
 * enabled and show the gateway's own message. Cancelling the code dialog empties the app's cookie
 * store.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.ca.mas.foundation.MAS;
import com.quaverio.cbad.labelprinter.activities.login.LoginActivity;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;

import org.junit.Test;

import java.net.URI;

public class SignInTest extends AppTestBase {

    @Test
    public void passwordThenOneTimeCodeOpensMainScreen() throws Exception {
        MainActivity main = signIn();
        // MyApp records the signed-in username.
        assertEquals(USER, MyApp.SharedObject().getUsername());
        assertEquals("( 2 )", text(main, R.id.fragment_purchase_order_txt_count));
    }

    @Test
    public void emptyFieldsShowFieldErrorsAndSendNothing() throws Exception {
        LoginActivity login = launch();
        // Empty fields are caught before any request: the error sits on the field itself.
        login.findViewById(R.id.activity_login_btn_login).performClick();
        assertEquals("Please enter your username", ((TextView) login.findViewById(R.id.activity_login_username)).getError().toString());

        type(login, R.id.activity_login_username, USER);
        login.findViewById(R.id.activity_login_btn_login).performClick();
        assertEquals("Please enter your password", ((TextView) login.findViewById(R.id.activity_login_password)).getError().toString());
        // A field error leaves the login button enabled for another try.
        assertTrue(login.findViewById(R.id.activity_login_btn_login).isEnabled());

        // The password step succeeds, and OK with an empty code raises an error on the code field
        // while the dialog stays open.
        Dialog otp = passwordStep(login, USER, PASSWORD);
        otp.findViewById(R.id.dialog_one_time_password_btn_ok).performClick();
        assertEquals("Please enter OTP code", ((TextView) otp.findViewById(R.id.dialog_one_time_password_txt)).getError().toString());
        assertTrue(otp.isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = launch();
        type(login, R.id.activity_login_username, USER);
        type(login, R.id.activity_login_password, "wrong");
        login.findViewById(R.id.activity_login_btn_login).performClick();
        waitFor("error dialog", () -> dialogMessage() != null);
        // The dialog text is the server's message, not a fixed one from the app.
        assertTrue(dialogMessage(), dialogMessage().contains("Invalid username or password"));
        TextView message = latestDialogWith(R.id.dialog_txt_message).findViewById(R.id.dialog_txt_message);
        // The laid-out text must fit inside the view's height minus its padding, so a long server
        // message is not cut off.
        assertTrue("message cut", message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom());
        assertTrue(login.findViewById(R.id.activity_login_btn_login).isEnabled());
    }

    @Test
    public void wrongCodeShowsLoginFailedAndStaysOnLoginScreen() throws Exception {
        LoginActivity login = launch();
        Dialog otp = passwordStep(login, USER, PASSWORD);
        // otpFor gives the code the gateway issued for this login; the test types a different six
        // digits, 111111 when the real one is 000000, so the code is always wrong.
        String code = gateway.otpFor(MAS.OTP_AUTHTOKEN);
        ((TextView) otp.findViewById(R.id.dialog_one_time_password_txt)).setText(code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.dialog_one_time_password_btn_ok).performClick();
        waitFor("error dialog", () -> dialogMessage() != null);
        assertTrue(dialogMessage(), dialogMessage().contains("Invalid one-time code"));
        // No activity is started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cancelInCodeDialogClearsCookies() throws Exception {
        LoginActivity login = launch();
        Dialog otp = passwordStep(login, USER, PASSWORD);
        // A cookie added after the password step shows that cancel clears the whole store.
        MyApp.getCookieManager().getCookieStore().add(URI.create("http://localhost:18080/"), new java.net.HttpCookie("SASESSION", "left-over"));
        otp.findViewById(R.id.dialog_one_time_password_btn_cancel).performClick();
        assertTrue(MyApp.getCookieManager().getCookieStore().getCookies().isEmpty());
        assertTrue(login.findViewById(R.id.activity_login_btn_login).isEnabled());
    }
}

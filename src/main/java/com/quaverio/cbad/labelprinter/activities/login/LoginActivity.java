/*
 * Runs a two-step sign-in screen: the username and password are posted to an init_login endpoint,
 * and a returned otptoken opens a one-time-password dialog. The code entered there drives
 * MASUser.login, then a portal_sso request, and only after both succeed is MainActivity started
 * and this screen finished. The steps pass state through the static MAS fields APP_ID,
 * OTP_AUTHTOKEN, USER_NAME and OTP and through the still-filled username and password fields, so
 * each request relies on the step before it having set them. One lazily built loader dialog,
 * driven through showProgress, covers every network wait, and outcomes are written to the app's
 * custom log.
 */
package com.quaverio.cbad.labelprinter.activities.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.ca.mas.core.conf.ConfigurationManager;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASRequestBody;
import com.ca.mas.foundation.MASResponse;
import com.ca.mas.foundation.MASResponseBody;
import com.ca.mas.foundation.MASUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity that owns both dialogs and the click-time field; all network replies come back into its
 * anonymous callbacks, which update its views.
 */
public class LoginActivity extends AppCompatActivity {
    private Button loginButton;
    private TextView usernameTxt;
    private TextView passwordTxt;
    /**
     * Rebuilt on each successful init_login reply by showOtpDialog, so it refers to the most
     * recently shown OTP dialog.
     */
    private Dialog dialogOTP;
    /**
     * Created once on first use by showProgress and reused for every later show or hide; onDestroy
     * dismisses it.
     */
    private Dialog dialogLoader;
    private TextView dialogLoaderMessage;
    private EditText otpEditText;
    private TextView dialogButtonOk;
    /**
     * Elapsed-realtime value, in milliseconds, of the last click that preventFastMulticlick
     * recorded; starts at 0, so the first click is always recorded.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginButton = findViewById(R.id.activity_login_btn_login);
        usernameTxt = findViewById(R.id.activity_login_username);
        passwordTxt = findViewById(R.id.activity_login_password);

        // Drops cookies held by the app's cookie manager, so a new visit to this screen starts
        // without any cookies from an earlier session.
        MyApp.clearCookieManager();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventFastMulticlick();

                // Reset before the START entry, so this attempt's log entries are written after a
                // fresh transaction id is set.
                MyApp.SharedObject().resetLogTransactionID();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Login Button Clicked", "I", "LOW", "Method");
                try {
                    userLogin();
                } catch (Exception ex) {
                    // userLogin may already have disabled the button and shown the loader before
                    // throwing, so both are undone here before the error is shown.
                    loginButton.setEnabled(true);
                    showProgress(false, "");

                    List<Message> errors = MyApp.SharedObject().handleException(ex);
                    MyApp.SharedObject().showError(LoginActivity.this, "Error", errors);
                }
            }
        });

        // APP_ID is assigned before MAS.start and is later read as the x-sa-appid header of both
        // requests. A start failure is only passed to handleException, so the screen still opens.
        try {
            MAS.APP_ID = "YOUR_APP_ID";
            MAS.start(this, true);
        } catch (Exception ex) {
            MyApp.SharedObject().handleException(ex);
        }

        MyApp.SharedObject().readSettingFromDatabase();
    }

    /**
     * Validates input, then posts the credentials to /sa/init_login. On success the reply's
     * otptoken is kept in MAS.OTP_AUTHTOKEN and showOtpDialog continues the flow.
     */
    private void userLogin() {
        String username = usernameTxt.getText().toString();
        String password = passwordTxt.getText().toString();

        // Empty username is checked before empty password. Either case returns before any request,
        // with the button still enabled and no loader shown.
        if (TextUtils.isEmpty(username)) {
            usernameTxt.setError("Please enter your username");
            usernameTxt.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordTxt.setError("Please enter your password");
            passwordTxt.requestFocus();
            return;
        }

        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Login in with Username : " + username, "I", "LOW", "Method");


        // Disabled until a callback answers; both callbacks of this request turn it back on.
        loginButton.setEnabled(false);
        showProgress(true, "Authenticating User ..");

        // Cleared at the start of every attempt, so a failed attempt leaves no earlier token or
        // user name for getSAPSSOToken to send.
        MAS.OTP_AUTHTOKEN = "";
        MAS.USER_NAME = "";

        Uri.Builder builder = new Uri.Builder().encodedPath("/sa/init_login");

        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("username", username));
        parameters.add(new Pair<String, String>("password", password));
        parameters.add(new Pair<String, String>("action", "reg"));
        // The masterkey value is the client id from the configuration of the currently connected
        // gateway.
        parameters.add(new Pair<String, String>("masterkey", ConfigurationManager.getInstance().getConnectedGatewayConfigurationProvider().getClientId()));

        MASRequest.MASRequestBuilder requestBuilder = new MASRequest.MASRequestBuilder(builder.build());
        // The username goes out both as a header and as a form field. setPublic sends the request
        // without a logged-in user, since no user has logged in yet at this step.
        requestBuilder.header("x-sa-appid", MAS.APP_ID)
                .header("x-sa-username", username)
                .post(MASRequestBody.urlEncodedFormBody(parameters))
                .setPublic();
        // The callback supplies a main-looper Handler, so onSuccess and onError run on the UI
        // thread and can change the button and views directly.
        MAS.invoke(requestBuilder.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    // The loader is hidden and the button re-enabled before the body is read, so a
                    // missing or tokenless body still leaves the screen usable.
                    showProgress(false, "");
                    loginButton.setEnabled(true);
                    MASResponseBody<JSONObject> responseBody = response.getBody();
                    if (responseBody != null) {
                        // A missing "otptoken" key gives null, which shows the failed-login error.
                        String otp_authtoken = responseBody.getContent().optString("otptoken", null);
                        if (otp_authtoken != null) {
                            // USER_NAME keeps the username as typed for this attempt;
                            // getSAPSSOToken later sends it in the header and form instead of
                            // rereading the field.
                            MAS.OTP_AUTHTOKEN = otp_authtoken;
                            MAS.USER_NAME = username;

                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "User authentication success", "I", "LOW", "Method");

                            showOtpDialog(LoginActivity.this);
                        } else {
                            List<Message> errors = new ArrayList<>();
                            errors.add(new Message("MG001", "error", "Authentication failed. Please try again."));

                            MyApp.SharedObject().showError(LoginActivity.this, "Login failed", errors);

                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Authentication failed. Please try again.", "E", "LOW", "Method");

                        }
                    } else {
                        List<Message> errors = new ArrayList<>();
                        errors.add(new Message("MG001", "error", "Authentication failed. Please try again."));

                        MyApp.SharedObject().showError(LoginActivity.this, "Login failed", errors);

                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Authentication failed. Please try again.", "E", "LOW", "Method");

                    }
                } catch (Exception ex) {
                    showProgress(false, "");
                    loginButton.setEnabled(true);
                    MyApp.SharedObject().handleException(ex);
                }
            }

            // Transport or server errors are turned into Message entries by handleMAGError under
            // the "Login" tag, then logged and shown in one dialog.
            @Override
            public void onError(Throwable e) {
                showProgress(false, "");
                loginButton.setEnabled(true);
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "User authentication failed", "E", "LOW", "Method");
                    List<Message> errors = MyApp.SharedObject().handleMAGError(e, "Login");
                    MyApp.SharedObject().logErrorMessage(errors);
                    MyApp.SharedObject().showError(LoginActivity.this, "Error", errors);
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
        });
    }

    /**
     * Builds a non-cancelable OTP dialog. Its OK button stores the code in MAS.OTP and logs in
     * with MASUser.login using the still-filled fields. Its Cancel button dismisses the dialog and
     * re-enables login.
     */
    public void showOtpDialog(Context context) {

        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Showing OTP Dialog", "I", "LOW", "Method");

        dialogOTP = new Dialog(context);
        dialogOTP.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back or outside taps cannot close it; only the OK and Cancel handlers
        // dismiss it.
        dialogOTP.setCancelable(false);
        dialogOTP.setContentView(R.layout.dialog_one_time_password);

        TextView errorMessage = dialogOTP.findViewById(R.id.dialog_otp_error_message);

        otpEditText = dialogOTP.findViewById(R.id.dialog_one_time_password_txt);
        if (dialogOTP.getWindow() != null) {
            dialogOTP.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        otpEditText.requestFocus();
        MyApp.SharedObject().showKeyboard(context);

        dialogButtonOk = dialogOTP.findViewById(R.id.dialog_one_time_password_btn_ok);

        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled for the duration of the click. It is re-enabled only when the code is
                // empty; on submit the dialog is dismissed instead.
                dialogButtonOk.setEnabled(false);
                MyApp.SharedObject().closeKeyboard(context);
                errorMessage.setVisibility(View.GONE);
                if (TextUtils.isEmpty(otpEditText.getText().toString())) {
                    otpEditText.setError("Please enter OTP code");
                    otpEditText.requestFocus();
                    dialogButtonOk.setEnabled(true);
                } else {

                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Submit OTP Pressed, Validating OTP", "I", "LOW", "Method");
                    // Dismissed before the login call starts; a failed OTP shows an error dialog,
                    // and the user has to press Login again for a new OTP dialog.
                    dialogOTP.dismiss();
                    showProgress(true, "Validating");
                    // MAS.OTP is set before the login call and is later sent by getSAPSSOToken as
                    // the x-sa-otp header.
                    MAS.OTP = otpEditText.getText().toString();
                    // The grant-flow setting is changed before MASUser.login is called, so the
                    // login call runs with it.
                    MAS.setGrantFlow(2);
                    // Reuses the username and password still in the fields instead of the values
                    // captured in userLogin; editing them while the dialog is open changes what is
                    // sent.
                    MASUser.login(usernameTxt.getText().toString(), passwordTxt.getText().toString().toCharArray(), new MASCallback<MASUser>() {
                        @Override
                        public void onSuccess(MASUser masUser) {
                            try {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Sucess Validating OTP", "I", "LOW", "Method");
                                // On success the flow goes straight to the portal_sso request; a
                                // failure there is handled by that request's own callbacks.
                                getSAPSSOToken(context);
                            } catch (Exception ex) {
                                MyApp.SharedObject().handleException(ex);
                            }
                        }

                        @Override
                        public void onError(final Throwable throwable) {
                            showProgress(false, "");
                            try {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Failed to validate OTP", "E", "LOW", "Method");

                                // This callback supplies no Handler, so the error dialog is posted
                                // with runOnUiThread rather than shown directly.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        List<Message> errors = MyApp.SharedObject().handleMAGError(throwable, "OTP");
                                        MyApp.SharedObject().logErrorMessage(errors);
                                        MyApp.SharedObject().showError(context, "Login failed", errors);
                                    }
                                });
                            } catch (Exception ex) {
                                MyApp.SharedObject().handleException(ex);
                            }
                        }

                    });
                }
            }
        });

        TextView dialogButtonCancel = dialogOTP.findViewById(R.id.dialog_one_time_password_btn_cancel);
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Submit OTP Cancel Clicked", "W", "LOW", "Method");
                // Cancel abandons this OTP round: the login button becomes usable again and the
                // cookie store is emptied, so the next attempt starts without cookies.
                dialogOTP.dismiss();
                loginButton.setEnabled(true);
                MyApp.SharedObject().closeKeyboard(context);
                MyApp.getCookieManager().getCookieStore().removeAll();
            }
        });

        dialogOTP.show();
    }

    /**
     * Posts the username and password with the OTP, OTP auth token and username headers gathered
     * in earlier steps to /sa/z/portal_sso. Only its success saves the username and opens
     * MainActivity.
     */
    public void getSAPSSOToken(Context context) {

        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Getting SSO Token", "I", "LOW", "Method");
        showProgress(true, "Processing");

        Uri.Builder builder = new Uri.Builder().encodedPath("/sa/z/portal_sso");

        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("username", MAS.USER_NAME));
        // The password is read again from the field here, so it must still be filled when this
        // runs; the error paths below clear it.
        parameters.add(new Pair<String, String>("password", passwordTxt.getText().toString()));

        MASRequest.MASRequestBuilder requestBuilder = new MASRequest.MASRequestBuilder(builder.build());
        requestBuilder.header("x-sa-appid", MAS.APP_ID)
                .header("x-sa-otp", MAS.OTP)
                .header("x-sa-otpauthtoken", MAS.OTP_AUTHTOKEN)
                .header("x-sa-username", MAS.USER_NAME)
                .post(MASRequestBody.urlEncodedFormBody(parameters));

        // Like init_login, the reply is delivered on the main looper, so the views can be changed
        // directly.
        MAS.invoke(requestBuilder.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    // The username is saved before navigation; if saving throws, the catch below
                    // clears the fields and no navigation happens.
                    MyApp.SharedObject().saveUsername(MAS.USER_NAME);

                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "SSO Token Fetched", "I", "LOW", "Method");
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Login Sucess, Navigating to Main Activity", "I", "LOW", "Method");


                    // Finishing after startActivity removes the login screen from the back stack,
                    // so Back from MainActivity does not return here.
                    showProgress(false, "");
                    Intent i = new Intent(context, MainActivity.class);
                    // The cast needs an Activity. The only caller passes LoginActivity.this.
                    context.startActivity(i);
                    ((Activity) context).finish();
                } catch (Exception ex) {
                    // A failure after the SSO reply clears both fields, so the next attempt needs
                    // the credentials typed again.
                    usernameTxt.setText("");
                    passwordTxt.setText("");
                    showProgress(false, "");
                    List<Message> errors = MyApp.SharedObject().handleException(ex);
                    MyApp.SharedObject().showError(LoginActivity.this, "Login failed", errors);
                }

            }

            @Override
            public void onError(Throwable e) {
                // Both fields are cleared on SSO failure; errors are tagged "Session" when passed
                // to handleMAGError.
                usernameTxt.setText("");
                passwordTxt.setText("");
                showProgress(false, "");
                try {

                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "SSO Token not fetched", "E", "LOW", "Method");

                    List<Message> errors = MyApp.SharedObject().handleMAGError(e, "Session");
                    MyApp.SharedObject().logErrorMessage(errors);
                    MyApp.SharedObject().showError(LoginActivity.this, "Login failed", errors);
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
        });
    }


    /**
     * Safe to call from any thread because all dialog work is posted with runOnUiThread. For
     * example, showProgress(true, "Validating") builds the loader on first use, shows it and sets
     * its text; showProgress(false, "") later dismisses that same instance.
     */
    private void showProgress(final boolean isVisible, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lazy build also sets dialogLoaderMessage, which the show branch writes
                    // to, so it is never read before this block has run.
                    if (dialogLoader == null) {
                        dialogLoader = new Dialog(LoginActivity.this);
                        dialogLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogLoader.setCancelable(false);
                        dialogLoader.setContentView(R.layout.loader);
                        dialogLoaderMessage=dialogLoader.findViewById(R.id.progressText);
                        if (dialogLoader.getWindow() != null) {
                            dialogLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                    }
                    // The text is set after show(), so a reused loader displays the new message
                    // instead of the previous one.
                    if (isVisible) {
                        dialogLoader.show();
                        dialogLoaderMessage.setText(message);
                    } else {
                        dialogLoader.dismiss();
                    }
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed on destroy so neither stays attached to a window that no
        // longer exists.
        if (dialogOTP != null)
            dialogOTP.dismiss();
        if (dialogLoader != null)
            dialogLoader.dismiss();
    }

    /**
     * Records the click time only when at least 1200 ms have passed since the last recorded one.
     * Clicks at 5000, 5800 and 6300 ms leave mLastClickTime at 5000, 5000 and then 6300, since 800
     * < 1200 but 1300 is not.
     */
    private void preventFastMulticlick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }
}

/*
 * Shows a login form with email and password fields and a forgot-password link, and starts a
 * LoginTask once the entered values pass validation. Login starts either from loginUserMode or
 * from the keyboard's Done action on the password field, and both read the current field text and
 * go through attemptLogin. Views are looked up in initViews after the layout is inflated. Back,
 * from the hardware key or the action bar home item, returns to LandingActivity and finishes this
 * screen.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.EmailValidator;
import com.pridatra.common.tracking.Logger;

import java.util.Properties;

public class LoginActivity extends ActionBarActivity {

    /**
     * Assigned in initViews, so these are null until onCreate has run.
     */
    EditText emailAddressField;
    EditText passwordField;
    SessionStore sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.init(getApplicationContext());

        setContentView(R.layout.login);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must follow setContentView, because findViewById only finds views in the inflated
        // layout.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                ((AgathaApp) getApplication()).sendMenuOptionEvent(this, "login_menu_home");
                // Delegating to onBackPressed gives home and back the same navigation, so home
                // records both the menu event and the back-button event.
                this.onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
            return handled;
    }

    @Override
    public void onBackPressed() {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "login_button_back");
        Intent intent = new Intent(this, LandingActivity.class);
        // CLEAR_TOP removes activities above an existing LandingActivity instead of stacking
        // another copy, and finish() closes this screen in either case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void initViews() {
        setupForgotPasswordLink();
        sessionManager = SessionStore.getInstance(this);
        emailAddressField = (EditText) findViewById(R.id.txtEmailAddress);
        passwordField = (EditText) findViewById(R.id.txtPassword);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action triggers login, and returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(passwordField);
                    attemptLogin(emailAddressField.getText().toString(), passwordField.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }


    private void setupForgotPasswordLink() {
        // The string is HTML so Html.fromHtml renders it as a link, and the LinkMovementMethod set
        // below makes the anchor respond to taps.
        String htmlStr = "<a href=\"" + buildForgotPasswordUrl() + "\">" + getString(R.string.login_forgot_password) + "</a> ";
        TextView forgotPwdLink = (TextView) findViewById(R.id.forgot_password);
        forgotPwdLink.setText(Html.fromHtml(htmlStr));
        forgotPwdLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String buildForgotPasswordUrl() {
        Properties props = AppUtils.loadProperties();
        return props.getProperty("api_protocol") + "://"
                + props.getProperty("webportal_address") + "/"
                + props.getProperty("webportal_service") + "/psp/forgot_password/";

    }

    /**
     * Takes a View so it matches the click-handler signature, records the sign-in press, then
     * follows the same path as the keyboard Done action.
     */
    public void loginUserMode(View v) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "login_button_sign_in");
        attemptLogin(emailAddressField.getText().toString(), passwordField.getText().toString());
    }

    /**
     * Both fields are checked independently so errors can appear on each at once, and
     * setError(null) clears an error left from an earlier attempt; an empty email gets the
     * required message before any format check. For example, "" and "x" set the required error on
     * email, clear the password error and start no task.
     */
    final void attemptLogin(final String emailAddress, final String password) {

        boolean cancel = false;

        if (emailAddress.length() == 0) {
            emailAddressField.setError(getString(R.string.validation_required));
            cancel = true;
        } else if (!EmailValidator.isValid(emailAddress)) {
            emailAddressField.setError(getString(R.string.validation_email_invalid_format));
            cancel = true;
        } else {
            emailAddressField.setError(null);
        }

        // The password is only checked for being non-empty.
        if (password.length() == 0) {
            passwordField.setError(getString(R.string.validation_required));
            cancel = true;
        } else {
            passwordField.setError(null);
        }

        if (AppUtils.isStagingEnvironment()) {
            cancel = false;  // bypass for staging
        }

        if (!cancel) {
            new LoginTask(this, LoginActivity.this, emailAddress, password).execute();
        }
    }

    final void hideKeyboard(View view) {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard unconditionally for the window that holds the given view.
        inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

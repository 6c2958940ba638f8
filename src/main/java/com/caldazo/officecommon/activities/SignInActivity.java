/*
 * Shows the username and password form for a server URL received in the launching intent, and
 * signs in by running a Login operation with this activity passed as its listener. onCreate fills
 * the fields from the shared state, lets intent extras override them, and then either starts an
 * automatic sign-in or shows the form. Every edit is copied back into this activity's own intent
 * extras. doLogin stores the credentials in the shared state, starts Login and blanks the
 * credential extras. onLogin persists the saving mode and opens WebActivity, while onError and
 * onCatastrophic bring the form back with a message.
 */
package com.caldazo.officecommon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caldazo.officecommon.Logger;
import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.components.KeyboardUtils;
import com.caldazo.officecommon.operations.Login;
import com.caldazo.officecommon.web.common.listeners.LoginListener;
import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.auth.MobileDeviceSavingMode;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

public class SignInActivity extends BaseActivity implements LoginListener {

    /**
     * GONE hides the form and also removes it from the layout, so the surrounding views close the
     * gap.
     */
    public void setLoginVisible(boolean visible)
    {
        findViewById(R.id.email_login_form).setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Only the credentials are blanked. The "url" extra stays, so a later loadValuesFromBundle
     * still finds "url" and fills both fields with empty strings.
     */
    private void clearValuesFromBundle(){
        Intent intent = getIntent();
        intent.putExtra("username", "");
        intent.putExtra("password", "");
    }

    /**
     * Runs after every edit of either field. It keeps the intent extras in step with what is on
     * screen, and the password is stored there as well.
     */
    private void saveValuesToBundle(){
        Intent intent = getIntent();
        intent.putExtra("url", url);
        CharSequence username = ((TextView) findViewById(R.id.username)).getText();
        intent.putExtra("username", username);
        CharSequence password = ((TextView) findViewById(R.id.password)).getText();
        intent.putExtra("password", password);
    }
    /**
     * Only acts when the extras contain "url". A missing username or password becomes "" rather
     * than the text "null", which is what "" + null would give.
     */
    private void loadValuesFromBundle(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            if(bundle.containsKey("url"))
            {
                // Prefixing "" turns any stored extra into a String, including the CharSequence
                // values written by saveValuesToBundle.
                url = "" + bundle.get("url");
                String username = (bundle.get("username") == null) ? "" : "" + bundle.get("username");
                String password = (bundle.get("password") == null) ? "" : "" + bundle.get("password");
                ((TextView)findViewById(R.id.username)).setText(username);
                ((TextView)findViewById(R.id.password)).setText(password);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the exit flag is set, the activity closes at once. The return skips layout
        // inflation and all of the findViewById calls below.
        if(Settings.EXIT_TO_START_PAGE)
        {
            finish();
            return;
        }
        Settings.init(SignInActivity.this);

        setDefaultOrientation();
        setContentView(R.layout.activity_sign_in);
        init();
        // The fields are filled before the text watcher is attached at the end of onCreate. That
        // keeps this setText from firing saveValuesToBundle.
        loadValues();

        // This runs before the url field is read again from the intent further down. An automatic
        // doLogin here therefore uses the url set by loadValuesFromBundle, or null if there was no
        // "url" extra. The form is only made visible when no sign-in was started.
        if (!performAutologin()) {
            setLoginVisible(true);
        }
        // The version label is hidden while the soft keyboard is open and shown again when it
        // closes.
        KeyboardUtils.addKeyboardToggleListener(this, new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                if (isVisible) {
                    findViewById(R.id.version).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.version).setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnSignIn = findViewById(R.id.sign_in_button);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Click handlers already run on the UI thread, so runOnUiThread executes doLogin
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doLogin();
                    }
                });
            }
        });


        final TextView errorText = findViewById(R.id.error_text);
        TextWatcher textWatcher =  new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any keystroke clears the previous error and mirrors both fields into the intent
                // extras.
                errorText.setText("");
                saveValuesToBundle();
            }};
        Intent intent = getIntent();
        // getStringExtra yields null when the "url" extra is absent. The value read here replaces
        // whatever loadValuesFromBundle assigned.
        url = intent.getStringExtra("url");
        TextView txtUsername = findViewById(R.id.username);
        final TextView txtPassword = findViewById(R.id.password);
        txtUsername.addTextChangedListener(textWatcher);
        txtPassword.addTextChangedListener(textWatcher);
        // The password field must be focusable so that Enter in the username field can move focus
        // to it.
        txtPassword.setFocusableInTouchMode(true);
        txtPassword.setFocusable(true);
        txtUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so a single Enter press acts once and not again on
                // key-up. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on enter key press
                        txtPassword.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        txtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the password field submits the form, just like the sign-in button.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on enter key press
                        doLogin();
                        return true;
                    }
                }
                return false;
            }
        });

        setNotificationCount(0);

    }

    /**
     * Undoes the hiding that performAutologin applies when the user is already logged in.
     */
    private void showAllFields() {
        TextView txtUsername = findViewById(R.id.username);
        TextView txtPassword = findViewById(R.id.password);
        txtUsername.setVisibility(View.VISIBLE);
        txtPassword.setVisibility(View.VISIBLE);
    }

    /**
     * Saved state comes first. If the intent carries a "url" extra, its username and password
     * replace the saved ones.
     */
    private void loadValues(){
        SharedState state = getState();
        TextView txtUsername = findViewById(R.id.username);
        TextView txtPassword = findViewById(R.id.password);
        txtUsername.setText(state.getUsername());
        txtPassword.setText(state.getPassword());
        loadValuesFromBundle();
    }
    /**
     * Case trace: with all saved fields filled and IS_LOGINED_IN false, sign-in starts and true is
     * returned. With IS_LOGINED_IN true, both inputs are hidden and false is returned, so the form
     * appears without them. With any field empty, nothing changes and false is returned.
     */
    private boolean performAutologin() {
        if (getState().allFieldsNotEmpty()) {
            if (!Settings.IS_LOGINED_IN) {
                this.doLogin();
                return true;
            } else{
                findViewById(R.id.username).setVisibility(View.GONE);
                findViewById(R.id.password).setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * A username such as "a b" is rejected before anything is stored. Credentials go into the
     * shared state here, but that state is only saved in onLogin.
     */
    public void doLogin(){
        String usernameText = ((TextView)findViewById(R.id.username)).getText().toString();
        String passwordText = ((TextView)findViewById(R.id.password)).getText().toString();
        if(usernameText.contains(" ")){
            showError("username can't contain spaces.");
            return;
        }

        getState().setFormAuth(true);
        getState().setUrl(url);
        getState().setUsername(usernameText);
        getState().setPassword(passwordText);

        new Login(this, url, usernameText, passwordText, Settings.DEVICE_ID).execute();
        setLoading(true);
        // Only username and password are blanked, and the url extra stays for the next load.
        clearValuesFromBundle();
    }

    @Override
    public void onLogin(MobileSettings mobileSettings) {
        setLoading(false);
        getState().setSavingMode(mobileSettings.getSavingMode());
        Settings.IS_NOTIFICATION_ON = (mobileSettings.getSavingMode() == MobileDeviceSavingMode.USER_AND_PASS.ordinal());
        getState().save();
        startActivity(WebActivity.class);
    }

    @Override
    public void onError(final Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setLoginVisible(true);
                    setLoading(false);
                    if (error.getCode() != -1)
                        showError(getResources().getString(error.getCode()));
                    else
                        showError(error.getMessage());
                } catch (Throwable e) {
                    showError(getResources().getString(R.string.error_cant_connect_to_the_server));
                }
            }
        });
    }

    @Override
    public void onCatastrophic(final Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoginVisible(true);
                setLoading(false);
                String message = getResources().getString(R.string.catastrophic_error);
                if (Settings.APP_TYPE == ApplicationType.PHONE)
                    message = message.replace("tablet", "mobile");

                Logger.error(message);
                Logger.error(error.getMessage());
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * Server base address that doLogin passes to Login and stores in the shared state.
     */
    private String url;

    /**
     * Always reopens the form and unhides both inputs so that the message appears next to usable
     * fields.
     */
    public void showError(String error) {
        setLoginVisible(true);
        showAllFields();
        TextView txtError = findViewById(R.id.error_text);
        txtError.setText(error);
    }



    @Override
    protected void beforeSignOut() {
        TextView txtUsername = findViewById(R.id.username);
        TextView txtPassword = findViewById(R.id.password);

        txtUsername.setText("");
        txtPassword.setText("");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                Intent intent = new Intent(SignInActivity.this, StartActivity.class);
                // keep the start page from logging in again automatically
                getState().setPerformAutoLogin(false);
                getState().save();
                startActivity(intent);
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }



    }

}

/*
 * Takes a server URL, checks that the server supports this app version, learns how it wants users
 * to sign in, and then opens SignInActivity or SamlActivity. connect validates and trims the URL
 * and posts to "<url>/mobile/settings" on a background AsyncPostRequest. responseReceived then
 * either reads the body of a 200 reply with AsyncGetBodyAsString, or posts to "<url>/mobile" to
 * learn the auth type. bodyStringReceived compares versionName with supportedMobileVersion before
 * moving to the auth check, and authCheckResponseReceived picks the next screen from the status
 * code. The url and asyncPostRequest fields carry state across these asynchronous steps.
 */
package com.caldazo.officecommon.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caldazo.officecommon.Logger;
import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.Utils;
import com.caldazo.officecommon.components.KeyboardUtils;
import com.caldazo.officecommon.web.common.listeners.LoginListener;
import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.auth.MobileDeviceSavingMode;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements LoginListener {

    /**
     * The tag travels with each request so that responseReceived knows which reply it holds.
     * COMPATABILITY_CHECK goes to /mobile/settings and CHECK_AUTH_TYPE goes to /mobile.
     */
    private enum AsyncTaskType {
        COMPATABILITY_CHECK,
        CHECK_AUTH_TYPE
    }

    private static class AsyncTaskParams {
        public String url;
        public AsyncTaskType taskType;

        AsyncTaskParams(String url, AsyncTaskType taskType) {
            this.url = url;
            this.taskType = taskType;
        }
    }


    /**
     * Only params[0] is used, so each execution sends exactly one request.
     */
    private class AsyncPostRequest extends AsyncTask<AsyncTaskParams, Void, StartActivity.ResponseWrapper> {
        private String errMessage;

        public String getError(){
            return errMessage;
        }

        @Override
        protected ResponseWrapper doInBackground(AsyncTaskParams... params) {
            ResponseWrapper responseWrapper = new ResponseWrapper();
            // A new client is built for every request, and no timeouts are changed from the
            // library defaults.
            OkHttpClient client = new OkHttpClient();
            FormBody postData = new FormBody.Builder().build();
            Response response = null;
            try {
                response = client.newCall(new Request.Builder()
                        .url(params[0].url)
                        .post(postData)
                        .build())
                        .execute();
            } catch (IOException e) {
                // a failure without a message still has to show as one
                responseWrapper.errorMessage = e.getMessage() == null || e.getMessage().equals("")
                        ? getString(R.string.error_cant_connect_to_the_server) : e.getMessage();
            }
            responseWrapper.response = response;
            responseWrapper.taskType = params[0].taskType;
            // only the body of a 200 settings reply is read later: the others are closed here
            if (response != null && (response.code() != HttpURLConnection.HTTP_OK || responseWrapper.taskType == AsyncTaskType.CHECK_AUTH_TYPE))
                response.close();
            return responseWrapper;
        }

        @Override
        protected void onPostExecute(StartActivity.ResponseWrapper response) {
            StartActivity.this.responseReceived(response);
        }
    }



    /**
     * Reads the reply body off the UI thread. An IOException is returned as "Error:" plus its
     * message, and bodyStringReceived recognises that prefix.
     */
    private class AsyncGetBodyAsString extends AsyncTask<Response, Void, String> {

        private String errMessage;

        public String getError(){
            return errMessage;
        }

        @Override
        protected String doInBackground(Response... params) {
            String result;
            try {
                // OkHttp's string() reads the whole body and closes it, which releases the 200
                // settings reply left open by doInBackground.
                result = params[0].body().string();
            } catch (IOException ex){
                result = "Error:" + ex.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String responseBodyString) {
            StartActivity.this.bodyStringReceived(responseBodyString);
        }
    }

    private AsyncPostRequest asyncPostRequest;


    /**
     * Carries either a non-empty errorMessage with a null response, or a response with a null
     * errorMessage, plus the task type that produced it.
     */
    public class ResponseWrapper  {
        public String errorMessage;
        public Response response;
        public AsyncTaskType taskType;
    }


    private void responseReceived(final ResponseWrapper responseWrapper) {
        // The error branch comes first, which relies on response being non-null whenever no error
        // text was set.
        if (responseWrapper.errorMessage != null && !responseWrapper.errorMessage.equals("")) {
            setLoading(false);
            showError(responseWrapper.errorMessage);
        } else {
            int statusCode = responseWrapper.response.code();
            switch (responseWrapper.taskType) {
                case COMPATABILITY_CHECK :
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // Only a 200 settings reply still has an open body, and it is read in the
                        // background.
                        new AsyncGetBodyAsString().execute(responseWrapper.response);
                    } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        asyncPostRequest = new AsyncPostRequest();
                        asyncPostRequest.execute(new AsyncTaskParams(String.format("%s/mobile", url), AsyncTaskType.CHECK_AUTH_TYPE));
                    } else {
                        setLoading(false);
                        // Any other status, for example 404, shows "404: can't find server or bad
                        // url".
                        showError(statusCode + ": can't find server or bad url");
                    }
                    break;
                case CHECK_AUTH_TYPE :
                    authCheckResponseReceived(responseWrapper.response);
                    break;
            }
        }
    }


   private void authCheckResponseReceived(Response response) {
       if (response == null) {
           setLoading(false);
           showError(asyncPostRequest.getError());
           return;
       }
        int statusCode = response.code();
       // Codes are grouped by Utils.getHttpResponseRange, and all four groups are handled below.
       Utils.HttpStatusCodeRange statusCodeRange = Utils.getHttpResponseRange(statusCode);
        switch (statusCodeRange) {
            case SUCCESS_RANGE:
                // A 204 leads to the username and password form. Any other success code stores the
                // url and opens SamlActivity, with "/mobile" appended on the phone app type.
                if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    navigateToWebActivity(url, SignInActivity.class);
                } else {
                    getState().setUrl(url);
                    if (Settings.APP_TYPE == ApplicationType.PHONE)
                        navigateToWebActivity(String.format("%s/mobile", url), SamlActivity.class);
                    else
                        navigateToWebActivity(url, SamlActivity.class);
                }
                break;
            case CLIENT_ERROR_RANGE:
                // A 401 also means form sign-in. Other client errors stay on this screen with the
                // status in the message.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    navigateToWebActivity(url, SignInActivity.class);
                } else {
                    setLoading(false);
                    showError(statusCode + ": can't find server or bad url");
                }
                break;
            case SERVER_ERROR_RANGE : case UNKNOWN:
                setLoading(false);
                showError(statusCode + ": can't find server or bad url");
                break;
        }
    }

    public void bodyStringReceived(String bodyString) {
        // split with limit 2 keeps any later colons: "Error:timeout: read" gives the message
        // "timeout: read".
        if (bodyString.startsWith("Error:")) {
            String[] splits = bodyString.split(":", 2);
            String error = "Unknown error";
            if (splits.length > 1) {
                error = splits[1];
            }
            setLoading(false);
            showError(error);
        } else {
            try {
                String mobileAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // compare the app version with the minimum version the server supports
                JSONObject json = new JSONObject(bodyString);
                JSONObject data = json.getJSONObject("data");
                // A missing "data" object or "supportedMobileVersion" key throws JSONException and
                // is handled in the catch below.
                String supportedVersion = data.get("supportedMobileVersion").toString();
                // A negative result shows the mismatch dialog and sends no further request.
                // Otherwise the flow continues to the auth-type check.
                if (Utils.compareVersions(mobileAppVersion, supportedVersion) < 0) {
                    showVersionMismatchDialog();
                } else {
                    asyncPostRequest = new AsyncPostRequest();
                    asyncPostRequest.execute(new AsyncTaskParams(String.format("%s/mobile", url), AsyncTaskType.CHECK_AUTH_TYPE));
                }
            } catch (PackageManager.NameNotFoundException e) {
                setLoading(false);
                showError(e.getLocalizedMessage());
            } catch (JSONException e) {
                final String loginPage = "pyramid_username";
                // a login page instead of JSON means the url is not valid
                if(bodyString.contains(loginPage)) {
                    setLoading(false);
                    showError("URL is invalid");
                } else {
                    // Any other body that is not JSON does not stop the flow, and the auth-type
                    // check is still made.
                    asyncPostRequest = new AsyncPostRequest();
                    asyncPostRequest.execute(new AsyncTaskParams(String.format("%s/mobile", url), AsyncTaskType.CHECK_AUTH_TYPE));
                }
            }
        }
    }

    /**
     * Mirrors the typed URL into the intent extras and into the shared state. The state is not
     * saved here.
     */
    private void saveValuesToBundle() {
        Intent intent = getIntent();
        CharSequence url = ((TextView) findViewById(R.id.servurl)).getText();
        intent.putExtra("url", url);
        getState().setUrl(url.toString());
    }

    /**
     * A "url" extra in the intent replaces the URL that loadValues took from the saved state.
     */
    private void loadValuesFromBundle() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("url")) {
                String url = "" + bundle.get("url");
                ((TextView) findViewById(R.id.servurl)).setText(url);
            }
        }
    }

    public void setLoginVisible(boolean visible) {
        findViewById(R.id.connect_form).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any difference between the stored build number and the installed versionCode turns
     * auto-login off once and records the new number.
     */
    public void disableAutoLoginInCaseOfUpgrade() {
        SharedState state = getState();

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int oldBuildNumber = state.getSavedBuildNumber();
            int newBuildNumber = packageInfo.versionCode;
            if (oldBuildNumber != newBuildNumber) {
                state.setPerformAutoLogin(false);
                state.setSavedBuildNumber(newBuildNumber);
                state.save();
            }

        } catch (PackageManager.NameNotFoundException e) {
            showError(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before performAutologin so that a cleared auto-login flag is already in the state
        // when performAutologin checks it.
        disableAutoLoginInCaseOfUpgrade();
        Settings.init(StartActivity.this);
        setDefaultOrientation();
        setContentView(R.layout.activity_start);
        init();
        loadValues();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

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

        Button btnConnect = findViewById(R.id.sign_in_button);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // false marks a manual connect, so the loading indicator is always shown.
                        connect(false);

                    }
                });
            }

        });

        final TextView errorText = findViewById(R.id.error_text);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                errorText.setText("");
                saveValuesToBundle();
            }
        };

        TextView txtUrl = findViewById(R.id.servurl);
        txtUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on enter key press
                        connect(false);
                        return true;
                    }
                }
                return false;
            }
        });
        if (txtUrl != null)
            txtUrl.addTextChangedListener(textWatcher);

        setNotificationCount(0);

        // Runs last, after the listeners are attached. The connect form is shown only when no
        // automatic connect started.
        if (!performAutologin()) {
            setLoginVisible(true);
        }
    }

    private void showAllFields() {
        TextView txtUrl = findViewById(R.id.servurl);
        txtUrl.setVisibility(View.VISIBLE);
    }

    /**
     * The saved URL goes in first, and a "url" extra then overrides it.
     */
    private void loadValues() {
        SharedState state = getState();
        TextView txtUrl = findViewById(R.id.servurl);
        txtUrl.setText(state.getUrl());

        loadValuesFromBundle();
        if (!Utils.stringNullOrWhiteSpace(state.getUsername())) {

            if (state.getSavingMode() != MobileDeviceSavingMode.NO_SAVE.ordinal()) {
                if(txtUrl.getVisibility() == View.VISIBLE){
                }
            }

        }
    }

    /**
     * Connects only when a saved URL exists and the auto-login flag is on. Every path that returns
     * false turns the flag back on and saves it. Trace: Up from SignInActivity saves the flag as
     * false, so this screen skips one automatic connect and then re-arms it.
     */
    private boolean performAutologin() {
        SharedState state = getState();

        if (state.getUrl() != null && !state.getUrl().equals("") && state.isPerformAutoLogin()) {
            if (!Settings.IS_LOGINED_IN) {
                this.connect(true);
                return true;
            } else {
                int visibility = View.GONE;
                 // When returning with IS_LOGINED_IN set, the URL field stays visible only if the
                 // exit-to-start flag was raised. Both flags are then cleared, and SignInActivity
                 // checks the exit flag to close itself immediately.
                 if(Settings.EXIT_TO_START_PAGE)
                    visibility = View.VISIBLE;
                 Settings.EXIT_TO_START_PAGE = false;
                 Settings.IS_LOGINED_IN = false;
                findViewById(R.id.servurl).setVisibility(visibility);
            }
        }
        state.setPerformAutoLogin(true);
        state.save();
        return false;

    }

    public void connect(boolean isAutoLogin) {
        TextView txtUrl = findViewById(R.id.servurl);
        String typedUrl = txtUrl.getText().toString().trim();
        // The typed URL is stored in the state before validation, so even a rejected URL is kept.
        getState().setUrl(typedUrl);
        String message = isValidUrl(typedUrl);
        if (message != "") {
            showError(message);
            return;
        }


        if (typedUrl.length() > 0 && typedUrl.substring(typedUrl.length() - 1).equals(File.separator)) {
            typedUrl = typedUrl.substring(0, typedUrl.length() - 1);
        }
        // The loading indicator is skipped only for an automatic connect when the state says form
        // auth is in use.
        if(!isAutoLogin || !getState().isFormAuth()) {
            setLoading(true);
        }

        // url is assigned only after validation and trimming, and every later request and
        // navigation in the chain reuses it.
        url = typedUrl;
        asyncPostRequest = new AsyncPostRequest();
        asyncPostRequest.execute(new AsyncTaskParams(String.format("%s/mobile/settings", url), AsyncTaskType.COMPATABILITY_CHECK));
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
     * Trimmed base address without a trailing separator, shared by connect, the response handlers
     * and navigateToWebActivity.
     */
    private String url;

    public void showError(String error) {
        setLoginVisible(true);
        showAllFields();
        TextView txtError = findViewById(R.id.error_text);
        txtError.setText(error);
    }


    /**
     * Returns "" when the URL is acceptable, otherwise a message for showError. For example,
     * "host.com" fails in new URL with "no protocol: host.com", while a URL that parses but fails
     * URLUtil or the WEB_URL pattern gives "bad url".
     */
    private String isValidUrl(String typedUrl) {

        boolean isOk = true;
        try {
            if (typedUrl.equals(""))
                return "empty url";
            new URL(typedUrl);
            isOk = URLUtil.isValidUrl(typedUrl);
            isOk &= Patterns.WEB_URL.matcher(typedUrl).matches();


        } catch (MalformedURLException e) {
            return e.getMessage();
        }
        if (!isOk) {

            return "bad url";
        }

        return "";

    }

    /**
     * Passes the chosen url together with the saved username and password as extras, using request
     * code 2.
     */
    private void navigateToWebActivity(String url, Class<?> cls) {
        setLoading(false);
        Intent intent = new Intent(StartActivity.this, cls);
        intent.putExtra("url", url);
        intent.putExtra("username", getState().getUsername());
        intent.putExtra("password", getState().getPassword());
        // persist the state so the next page can read the saved username and password
        getState().save();
        startActivityForResult(intent, 2);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation asks the same exit question as Back.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void beforeSignOut() {

    }

    @Override
    public void onBackPressed() {
        // setCancelable(false) means the dialog can only be closed with Yes or No. Yes sends the
        // task to the background and then ends the process.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Exit Application?");

        alertDialogBuilder
                .setMessage("Click yes to exit!")
                .setCancelable(false)

                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        StartActivity.this.moveTaskToBack(true);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                })

                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();


        alertDialog.show();
    }



}

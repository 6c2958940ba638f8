/*
 * Shared base for the app's screens: on creation it fills the static device ID if unset, loads the
 * shared state, reapplies a saved language, sets orientation by application type and refreshes
 * icon badges. Subclasses set their layout and then call init() to wire the toolbar and version
 * label. The options menu switches language, signs out, shows the device ID or opens help. A
 * language change, or a return to a stopped screen, relaunches the activity with its own intent.
 * Static Settings flags and the shared state carry login and language between screens.
 */
package com.caldazo.officecommon.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.Utils;
import com.caldazo.officecommon.iconBadges.IconBadger;
import com.caldazo.officecommon.iconBadges.IntervalListener;
import com.caldazo.officecommon.operations.OpenFile;
import com.caldazo.officecommon.operations.UpdateIconFlow;
import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.models.auth.ApplicationType;

import dmax.dialog.SpotsDialog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity  {

    /**
     * Returns null until onCreate has run, since state is only assigned there.
     */
    protected SharedState getState() {

       return state;
    }
    private SharedState state;
    protected  void refreshIconBadges(){
        // Each call builds a new flow and replaces the stored one; onCreate and signOut both call
        // it.
        updateIconFlow = new UpdateIconFlow(this);
        updateIconFlow.execute();

    }
    private UpdateIconFlow updateIconFlow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DEVICE_ID is static, so only the first activity created in a process fills it from
        // ANDROID_ID.
        if (Settings.DEVICE_ID == null) {
            Settings.DEVICE_ID = getAndroidId();
        }

        state = SharedState.create(this);

        // The language is applied here, before subclasses call setContentView after
        // super.onCreate, so their layouts load with the saved locale.
        String lang = state.getLang();
        if (lang != null){
           setLanguage(lang);
        }

        // With ApplicationType.NONE the orientation is left for the system to choose.
        if(Settings.APP_TYPE != ApplicationType.NONE) {
            setDefaultOrientation();
        }

        IntervalListener.ensureAlarm(getApplicationContext());
        refreshIconBadges();
    }

    public void setDefaultOrientation() {
        // PHONE gets sensor portrait; every other type that reaches here gets sensor landscape.
        setRequestedOrientation(Settings.APP_TYPE == ApplicationType.PHONE ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void showVersionMismatchDialog(){
        Utils.showDialog(this, "This version of the mobile app is not compatible with the server.\n Please Upgrade it", "Version not compatible", "", new Utils.AlertDialogCallback() {
            @Override
            public void alertDialogCallback() {
                // The dialog's callback ends the whole app through exitApplication().
                exitApplication();
            }
        });
    }

    private void exitApplication(){
        // The task is sent to the background before the process is killed.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public void setMobileSupportSettings(String result){
        // result must be JSON text with a supportedMobileVersion field; a missing field, bad JSON
        // or a failed package lookup is only logged, and no dialog appears.
        try {
            PackageInfo pInfo       = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String mobileVersion = pInfo.versionName;

            JSONObject jsonobj      = new JSONObject(result);
            // Both versions are compared part by part as whole numbers, e.g. app "2.5" against
            // supported "3.0" shows the dialog, and so does app "7.9" against "7.10".
            String supportedMobileVersion = jsonobj.get("supportedMobileVersion").toString();

            if(Utils.compareVersions(mobileVersion, supportedMobileVersion) < 0)
                showVersionMismatchDialog();

        } catch (PackageManager.NameNotFoundException | JSONException e) {
            Log.d("Error", e.toString());
        }
    }


    /**
     * Must run after setContentView, and the layout needs a toolbar view for the action bar calls
     * below; the version label is optional and shows the version string resource followed by the
     * app's versionName.
     */
    protected void init(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = findViewById(R.id.version);

        if(version != null){
            version.setText(getResources().getString(R.string.version) + " " + getMobileVersion());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Each language item saves the choice and relaunches the screen; Hebrew is passed as "iw",
        // the legacy code that Java's Locale uses for it.
        if (itemId == R.id.menu_lang_en) {
            changeLanguage("en");
        } else if (itemId == R.id.menu_lang_ru) {
            changeLanguage("ru");
        } else if (itemId == R.id.menu_lang_he) {
            changeLanguage("iw");
        } else if (itemId == R.id.menu_sign_out) {
            signOut();
        } else if (itemId == R.id.menu_device_id) {
            showDeviceId();
        } else if (itemId == R.id.menu_help) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/default.htm"));
            startActivity(i);
        }

        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * Reads the process default locale, which setLanguage replaces.
     */
    protected String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    protected void setLanguage(String lang){
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = getResources();
        // Copying the current configuration keeps every other setting while only the locale
        // changes.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    protected void changeLanguage(String lang){
        setLanguage(lang);

        // restart() relaunches with this screen's intent, and the language is then stored so that
        // later onCreate calls can reapply it through getLang().
        restart();

        getState().setLang(lang);
        getState().save();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen rebuilds it, so changes made elsewhere, such as the
        // language, appear; subclasses override getAllowRestart to keep their instance.
        if (getAllowRestart()){
            restart();
        }
    }

    /**
     * Override to prevent restarting the activity in onRestart().
     *
     * @return whether the activity restarts when it is re-entered
     */
    protected boolean getAllowRestart() {
        return true;
    }

    public void restart(){
        // Reuses the current intent, so the new instance gets the same extras.
        Intent intent = this.getIntent();
        this.finish();
        this.startActivity(intent);
    }

    public void exit() {
        // Brings up the home screen; this activity is not finished.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
    }

    public void openFile(String fileName, String mime) {
        try {
            new OpenFile(this, fileName, mime).open();
        } catch (Throwable ex) {
            // Any failure while preparing or opening the file becomes a short toast naming the
            // file and its content type.
            Toast.makeText(this, "No Application available to view "+fileName+" of content type "+mime, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);

        // Make the 'sign out' button visible/hidden depending on the login state

        final int menuSize = menu.size();
        // Stops at the first sign-out item; its visibility follows the static IS_LOGINED_IN flag.
        for (int i = 0; i < menuSize; i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_sign_out) {
                item.setVisible(Settings.IS_LOGINED_IN);
                break;
            }
        }

        return retVal;
    }

    protected void beforeSignOut(){
        // Derive class override this method
    }

    public void signOut() {
        // The hook runs first, while the signed-in state still exists.
        beforeSignOut();

        getState().signOut();
        getState().save();


        // A top-level activity is recreated in place, while one embedded in a parent is finished;
        // if that parent is itself embedded, the parent is finished too.
        if (getParent() == null) {
            recreate();
        }
        else {
            finish();
        }

        if (getParent() != null) {
            Activity parentActivity = getParent();

            if (parentActivity.getParent() != null) {
                parentActivity.finish();
            }
        }




        // The static flag and the API session are cleared after the screen handling above, and
        // badges are refreshed for the signed-out state.
        Settings.IS_LOGINED_IN = false;
        Api.signOut();

        refreshIconBadges();
    }

    protected void showDeviceId() {
        Dialog deviceIdDialog = new Dialog(this);
        deviceIdDialog.setContentView(R.layout.layout_device_id);
        TextView deviceIdText = deviceIdDialog.findViewById(R.id.device_id);
        deviceIdText.setTextIsSelectable(true);
        // Shows the same ANDROID_ID value used for DEVICE_ID, made selectable so it can be copied.
        deviceIdText.setText(getAndroidId());
        deviceIdDialog.setTitle("Title...");

        deviceIdDialog.show();
    }

    public String getAndroidId() {
        return Secure.getString(
                getContentResolver(),
                Secure.ANDROID_ID);
    }

    public void openUrl(String url) {
        openUrl(Uri.parse(url));
    }

    public void openUrl(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private AlertDialog loadingDialog;
    /**
     * Each true call builds and shows a new dialog and stores it in loadingDialog; false dismisses
     * the stored one and clears it, and does nothing when none is stored.
     */
    protected void setLoading(final boolean isLoading) {

        if (isLoading) {
            loadingDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setMessage(R.string.loading)
                    .build();

            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void setNotificationCount(int count){
        // A new IconBadger on the application context is made for each call.
        new IconBadger(getApplicationContext()).setCount(count);
    }

    public String getMobileVersion(){
        // Returns an empty string when the package lookup fails.
        String mobileVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mobileVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return mobileVersion;
    }

    public void exitToStartPage() {
        // Both static flags are set before finishing, so screens that read them after this one
        // closes see the exit request and a logged-in state.
        Settings.EXIT_TO_START_PAGE = true;
        Settings.IS_LOGINED_IN = true;

        finish();
    }
}

/*
 * Shows the signed-in server site in a WebView and connects it to native parts of the app.
 * onCreate wires the thumb button, the side drawer and the WebView in order, then loads a start
 * URL with a fresh auth cookie. The page reaches the thumb button through two JavaScript
 * interfaces, and the activity writes its state back into the page after each load and on each
 * switch change. Drawer switches persist their values in getState(); downloads, file picking and
 * permission results pass through callbacks that hand results back to the page or to FileDownload.
 * While resumed, a Handler loop keeps calling refreshIconBadges.
 */
package com.caldazo.officecommon.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.caldazo.officecommon.Logger;
import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.Utils;
import com.caldazo.officecommon.components.IThumbButtonListener;
import com.caldazo.officecommon.components.ThumbButton;
import com.caldazo.officecommon.javascript.NativeJs;
import com.caldazo.officecommon.javascript.ThumbButtonJs;
import com.caldazo.officecommon.themes.Theme;
import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.common.FileDownload;
import com.caldazo.officecommon.web.common.listeners.FileDownloadListener;
import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.common.Error;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("deprecation")
public class WebActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FileDownloadListener {
    /**
     * Set to true only in onPageFinished, so until the first page has finished,
     * shouldOverrideUrlLoading lets the WebView follow every link itself, redirects included.
     */
    private boolean pyramidClientLoaded;
    public boolean isPyramidClientLoaded() {
        return this.pyramidClientLoaded;
    }
    private Menu menu;
    /**
     * Assigned in createMenu; hideThumbButton dereferences it, so createMenu must run before any
     * hideThumbButton call.
     */
    private Switch thumbButtonSwitch;
    /**
     * Both bridge objects are created in createWebView and exposed to the page under these same
     * names.
     */
    private NativeJs nativeJs;
    private ThumbButtonJs thumbButtonJs;
    private WebView webView;
    private ThumbButton thumbButton;
    public ThumbButton getThumbButton(){ return this.thumbButton;}
    private static final int MY_PERMISSIONS_REQUEST_WRITE_FILES = 1;
    /**
     * A download waiting for write permission; each deferred downloadFile call replaces it, so
     * only the most recent one is held.
     */
    private FileDownload suspendedDownloader;
    /**
     * The URL first loaded, kept so isServerHost can also match its host.
     */
    private String startUrl;

    /**
     * The order matters: createMenu must precede hideThumbButton, which uses the menu and switch,
     * and createWebView sets the JS bridges before the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        thumbButton = findViewById(R.id.thmbBtn);
        webView = findViewById(R.id.webview);
        createThumbButton();
        createMenu();
        createWebView();
        if(Settings.APP_TYPE == ApplicationType.PHONE){
            hideThumbButton();
        }
        Theme.setTheme("dark");
        Theme.apply(this);

        refreshIconBadges();
    }
    @Override
    public void onStop()
    {
        super.onStop();
        // Ends the badge-refresh loop started in onResume so it does not run while stopped; the
        // next onResume starts a new one.
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Clears the login flag, the Api session and the saved state, hides the thumb button, and then
     * closes this activity.
     */
    public void logOut() {
        Settings.IS_LOGINED_IN = false;
        Api.signOut();
        getState().signOut();
        getState().save();
        getThumbButton().setVisible(false);
        finish();

    }
    private void executeJavascript(final String script){
        // Wrap the script in an immediately invoked function and run it in the WebView
        webView.loadUrl("javascript:(function() { " + script + "})()");
    }
    private void createThumbButton() {
        // WebView methods must be called on the UI thread, so each change is posted there; a true
        // state runs "nativeJs.thumbButton.isPressed =  true;".
        thumbButton.setThumbButtonListener(new IThumbButtonListener() {

            @Override
            public void onChanged(final boolean state) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("nativeJs.thumbButton.isPressed =  " + state + ";", null);
                    }
                });
            }
        });
    }
    private void setCookies(String urlString){

        CookieManager cookieManager = CookieManager.getInstance();
        try{
            URL url = new URL(urlString);
            String host = url.getHost();
            String field = "PyramidAuth=" + new Api().getAuth();
            cookieManager.setCookie(host, field);

        } catch(MalformedURLException ex){

            Logger.error(String.format("setCookie error for url: %s, message: %s", urlString, ex.getMessage()), ex);
        }


    }

    /**
     * Pending file-chooser callback, stored by the WebChromeClient and consumed once in
     * onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Value 1 is also the permission request code, but the two travel through separate callbacks,
     * so they do not collide.
     */
    private final static int FILECHOOSER_RESULTCODE=1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode==FILECHOOSER_RESULTCODE)
        {
            try {
                // Results that arrive with no pending chooser are ignored.
                if (null == uploadMessage) return;
                // A cancelled pick or a missing intent delivers null, which tells the page that
                // nothing was chosen.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                uploadMessage.onReceiveValue(result);
                // Cleared so the same callback never receives a second result.
                uploadMessage = null;
            }catch(Throwable ex){
                System.out.println();
            }
        }


    }
    @Override
    public void onResume(){
        super.onResume();
        webView.onResume();
        if(Settings.APP_TYPE == ApplicationType.PHONE){
            hideThumbButton();
        }

        // Refresh the icon badges every two minutes, in one loop: the last resume's stops here
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // A new Handler on the thread running onResume, the main thread, so refreshIconBadges runs
        // there.
        handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                refreshIconBadges();
                // Each run schedules the next one, which makes a loop that lasts until the
                // callbacks are removed.
                handler.postDelayed(this, Settings.REFRESH_ICON_BADGES_WEBVIEW);
            }
        }, Settings.REFRESH_ICON_BADGES_WEBVIEW);





    }
    /**
     * Replaced on each onResume; removing callbacks there and in onStop keeps at most one refresh
     * loop alive.
     */
    private Handler handler;

    private void createWebView() {
        // Shared by the clients below for credentials and for the default start URLs.
        final Api api = new Api();


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String strURL) {
                boolean overridden = false;

                // Once the client has loaded, a non-null URL that Utils.isUnderUrl rejects against
                // the stored server URL is handed to another app through ACTION_VIEW.
                if(strURL!=null && isPyramidClientLoaded()){
                    String url = getState().getUrl();
                    if(!Utils.isUnderUrl(strURL, url))
                    {    // Open links outside the Pyramid site in an external app
                        Uri strUri = Uri.parse(strURL);
                        Intent intent = new Intent(Intent.ACTION_VIEW, strUri);
                        startActivity(intent);
                        overridden = true;
                    }
                }
                // False lets the WebView load the URL itself.
                return overridden;
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // The match ignores case, so ".../FileDownload?id=5" starts downloadFile; the
                // WebView still goes on loading the resource, because this callback cannot cancel
                // it.
                if(url.toLowerCase().contains("/filedownload?")) {
                    downloadFile(url);

                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                // Stored credentials go only to the configured server's host; any other host gets
                // the default WebViewClient handling.
                if (isServerHost(host)) {
                    handler.proceed(api.getLoginname(), api.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
            @Override
            public void onPageFinished(WebView view, String strURL)
            {
                super.onPageFinished(view, strURL);
                // Each page load starts a new JavaScript context, so thumbButtonJs is attached
                // again as nativeJs.thumbButton and its fields are reset; a saved visible state
                // yields "isVisible = true;".
                executeJavascript("nativeJs.thumbButton = thumbButtonJs;" +
                        "nativeJs.thumbButton.isPressed = false;" +
                        "nativeJs.thumbButton.onVisibleChanged = null;" +
                        "nativeJs.thumbButton.isVisible = " + Boolean.toString(getState().isThumbButton()).toLowerCase() + ";");

                // Puts the button at the bottom-left: with a screen height of 1920 and a default
                // height of 200, y is 1720.
                int y = nativeJs.getScreenHeight() - Settings.THUMB_BUTTON_DEFAULT_HEIGHT;
                thumbButtonJs.setOriginAndSize(0, y, Settings.THUMB_BUTTON_DEFAULT_WIDTH, Settings.THUMB_BUTTON_DEFAULT_HEIGHT);
                invalidateThumbButton();
                // From this point, shouldOverrideUrlLoading sends off-site links out to other
                // apps.
                pyramidClientLoaded = true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            // Always asks for images, whatever the page's chooser parameters say; the result comes
            // back through onActivityResult with FILECHOOSER_RESULTCODE.
            private void openFileChooser(){
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Image Browser"), FILECHOOSER_RESULTCODE);

            }

            // Single-Uri entry point: it stores the page's callback as it is and opens the same
            // chooser.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                uploadMessage = uploadMsg;
                openFileChooser();

            }

            @Override
            public boolean onShowFileChooser( WebView mWebView, final ValueCallback<Uri[]> filePathCallback,
                                              WebChromeClient.FileChooserParams fileChooserParams) {
                // the page gets the picked file, or null when the chooser is cancelled
                uploadMessage = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                };
                openFileChooser();
                // True tells the WebView that filePathCallback will be called, which happens when
                // onActivityResult forwards the pick.
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.sourceId() + ", line " + consoleMessage.lineNumber() + ", " + consoleMessage.message();
                if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Logger.error(msg);
                }else {
                    Logger.log(msg);
                }

                return super.onConsoleMessage(consoleMessage);
            }

        });
        // The interfaces are added before loadUrl because a WebView exposes them only to pages
        // loaded afterwards.
        nativeJs = new NativeJs(WebActivity.this, null);
        this.webView.addJavascriptInterface(nativeJs, "nativeJs");
        thumbButtonJs = new ThumbButtonJs(thumbButton);
        this.webView.addJavascriptInterface(thumbButtonJs, "thumbButtonJs");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportMultipleWindows(false);

        webSettings.setJavaScriptEnabled(true);
        // Clears old cookies before setCookies further down, so the first load carries the fresh
        // PyramidAuth value.
        CookieManager.getInstance().removeAllCookies(null);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The final cache mode comes from the saved web-cache switch.
        setCacheSettings(webSettings);

        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no "url" extra, or an empty one, phones open the mobile URL and other app types
        // open the login URL.
        if(url == null || url.equals("")){
            if(Settings.APP_TYPE == ApplicationType.PHONE){
                url = api.getMobileUrl();
            } else {
                url = api.getLoginUrl();
            }

        }

        setCookies(url);

        startUrl = url;
        webView.loadUrl(url);
    }

    private boolean isServerHost(String host) {
        if (host == null) return false;
        String[] urls = { getState().getUrl(), startUrl };
        for (String u : urls) {
            if (u == null) continue;
            String serverHost = Uri.parse(u).getHost();
            if (serverHost != null && serverHost.equalsIgnoreCase(host)) return true;
        }
        return false;
    }

    /**
     * Each listener is attached before setChecked, so a saved true value fires its listener once
     * and saves the same value again.
     */
    private void createMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        menu = navigationView.getMenu();

        navigationView.setNavigationItemSelectedListener(this);
        MenuItem webCache = menu.findItem(R.id.nav_web_cache);
        // Both switches share the id widget_switch, so each one is found inside its own item's
        // action view.
        Switch webCacheSwitch =  webCache.getActionView().findViewById(R.id.widget_switch);
        webCacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWebCacheChanged(isChecked);
            }
        });
        webCacheSwitch.setChecked(getState().isWebCache());

        MenuItem thumbButtonItem = menu.findItem(R.id.nav_thumb_button);
        thumbButtonSwitch =  thumbButtonItem.getActionView().findViewById(R.id.widget_switch);
        thumbButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onThumbButtonChanged(isChecked);
            }
        });
        thumbButtonSwitch.setChecked(getState().isThumbButton());
    }

    /**
     * Also hides the menu item, so on phones the thumb button cannot be switched back on;
     * unchecking a checked switch triggers onThumbButtonChanged as well.
     */
    private void hideThumbButton() {
        thumbButtonSwitch.setChecked(false);
        menu.findItem(R.id.nav_thumb_button).setVisible(false);
        getState().setThumbButton(false);
        getState().save();
        getThumbButton().setVisible(false);
        onThumbButtonChanged(false);
    }

    private void onWebCacheChanged(boolean value) {
        getState().setWebCache(value);
        getState().save();

    }
    /**
     * Saves the value, syncs the native button, then tells the page. The guard skips the script
     * when the page has not yet received nativeJs.thumbButton; false sets isVisible = false and
     * calls onVisibleChanged(false) when one is set.
     */
    private void onThumbButtonChanged(boolean value){
        getState().setThumbButton(value);
        getState().save();
        invalidateThumbButton();
        executeJavascript("if (nativeJs && nativeJs.thumbButton) {" +
                "nativeJs.thumbButton.isVisible = " + Boolean.toString(value).toLowerCase() + ";" +
                "if (nativeJs.thumbButton.onVisibleChanged) nativeJs.thumbButton.onVisibleChanged(" + Boolean.toString(value).toLowerCase() + ");" +
                "}");
    }

    /**
     * Native visibility always follows the saved state, not the page.
     */
    public void invalidateThumbButton(){
        thumbButton.setVisible(getState().isThumbButton());
    }

    private void onRefreshClicked(){
        // The cache mode is applied again before reloading, so a changed web-cache switch affects
        // this reload.
        invalidateCacheSettings();
        webView.reload();
    }

    private void setCacheSettings(WebSettings webSettings){
        // LOAD_CACHE_ELSE_NETWORK uses cached copies even when stale; LOAD_NO_CACHE always fetches
        // from the network.
        if(getState().isWebCache()){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        }else{
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        }
    }
    private void invalidateCacheSettings(){
        WebSettings webSettings = webView.getSettings();
        setCacheSettings(webSettings);
    }
    /**
     * Like View.getWidth, these return 0 before the WebView has been laid out.
     */
    public int getWebViewWidth(){
        return this.webView.getWidth();
    }
    public int getWebViewHeight(){
        return this.webView.getHeight();
    }


    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; otherwise it asks whether to log out. The dialog
        // cannot be cancelled, so only its buttons dismiss it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Logout ?");
            builder.setMessage("Click yes to logout").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    logOut();
                }
            })

                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_refresh) {
            onRefreshClicked();
        }
        else if(id == R.id.nav_show_logs){
            openLogs();
        }

        else if (id == R.id.nav_sign_out) {
            logOut();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }
    private void openLogs(){
        Intent intent = new Intent(this, LogsActivity.class);
        startActivity(intent);
    }

    @Override
    protected boolean getAllowRestart(){
        return false;
    }





    /**
     * Grants read and write access to the URI for every package whose activity resolves the intent
     * by default.
     */
    private void grantAllUriPermissions(
            Context context, Intent intent, Uri uri) {
        for (ResolveInfo info : context.getPackageManager()
                .queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public String getPrivateFileStoragePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Files go to the public Downloads folder. With write permission the download starts now;
     * without it, it is parked and permission is requested.
     */
    public void downloadFile(String url) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        String downdir = dir.getAbsolutePath();
        FileDownload downloader = new FileDownload(url, this, downdir);


        if (hasFileWritePermission())
            downloader.execute();
        else {
            suspendedDownloader = downloader;
            requestFileWritePermission();
        }
    }

    /**
     * Method to request the necessary permission
     */
    public void requestFileWritePermission() {
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_FILES);
    }

    /**
     * Method to check if we have file write permission
     *
     * @return true if permission is granted, false otherwise
     */
    public boolean hasFileWritePermission() {
        int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (write == PackageManager.PERMISSION_GRANTED) return true;

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_FILES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (suspendedDownloader != null) {
                        suspendedDownloader.execute();
                    }
                }
                return;
            }
        }
    }


    // This method is called from FileDownload class
    // to open downloaded file
    @Override
    public void downloadSuccess(final String filepath, final String contenttype) {
        // The open is posted to the UI thread before openFile runs.
        runOnUiThread(new Runnable() {
            public void run() {
                openFile(filepath, contenttype);
            }
        });

    }


    @Override
    public void onError(final Error error) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Any failure while showing the toast is swallowed, so a bad error value does
                    // not crash the activity.
                    Toast.makeText(WebActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }catch(Throwable t){

                }
            }
        });

    }

    @Override
    public void onCatastrophic(Error e) {
        // Catastrophic errors get the same toast as ordinary ones.
        onError(e);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Setting the same layout params again requests a new layout, so the container and the
        // WebView take on the new size after a configuration change.
        ViewGroup viewGroup = (ViewGroup) this.webView.getParent();
        viewGroup.setLayoutParams(viewGroup.getLayoutParams());

        this.webView.setLayoutParams(this.webView.getLayoutParams());
    }



}

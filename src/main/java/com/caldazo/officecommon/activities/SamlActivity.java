/*
 * Runs a sign-in and client session inside a WebView. It loads a start URL with a PyramidAuth
 * cookie, answers HTTP auth challenges for known hosts with stored credentials, and exposes the
 * nativeJs and thumbButtonJs bridges to the page. Drawer switches for web cache and the thumb
 * button are saved to SharedState, and visibility changes are pushed into the page by script.
 * Requests matching /filedownload? start a FileDownload into public Downloads, held back until
 * write permission is granted. Once a client frame marker loads, links outside the state URL open
 * in another app, and onResume keeps a repeating icon-badge refresh.
 */
package com.caldazo.officecommon.activities;

import android.Manifest;
import android.app.Activity;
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
import android.view.Gravity;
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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
import java.util.List;

/**
 * Also receives FileDownload callbacks: on success the file is opened, and on error or
 * catastrophic failure a toast is shown.
 */
public class SamlActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FileDownloadListener {
    private WebView webView;
    private ThumbButton thumbButton;
    private Switch thumbButtonSwitch;
    private NativeJs nativeJs;
    private ThumbButtonJs thumbButtonJs;

    /**
     * Read by shouldOverrideUrlLoading, so it must be set before navigation callbacks arrive;
     * onCreate assigns it after issuing the first load.
     */
    private SharedState sharedState;

    /**
     * Holds at most one download that waits for the storage permission; a newer one overwrites it.
     */
    private FileDownload suspendedDownloader;

    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending file-chooser result for the page, consumed and cleared in onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_FILES = 1;

    private Handler handler;

    /**
     * URL first loaded, kept so HTTP auth challenges from its host are answered even if it differs
     * from the state URL.
     */
    private String startUrl;

    public boolean isPyramidClientLoaded() {
        return isPyramidClientLoaded;
    }

    public void setPyramidClientLoaded(boolean isPyramidClientLoaded) {
        this.isPyramidClientLoaded = isPyramidClientLoaded;
    }

    /**
     * Becomes true when a client frame marker resource loads; from then on navigation outside the
     * state URL leaves the WebView.
     */
    private boolean isPyramidClientLoaded;

    public ThumbButton getThumbButton() {
        return thumbButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saml);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        thumbButton = findViewById(R.id.thmbBtn);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts from an empty cookie store, so the only auth cookie is the one setCookies adds
        // for the start URL.
        CookieManager.getInstance().removeAllCookies(null);
        getState().setFormAuth(false);
        // createThumbButton and createMenu must run before hideThumbButton, which uses
        // thumbButtonSwitch and menu.
        createThumbButton();
        createMenu();
        createWebView();
        if (Settings.APP_TYPE == ApplicationType.PHONE) {
            hideThumbButton();
        }
        Theme.setTheme("dark");
        Theme.apply(this);
        refreshIconBadges();
        sharedState = getState();
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the login flag, signs out of the Api, wipes stored credentials and auto-login through
     * SharedState, saves them, hides the thumb button and closes the activity.
     */
    public void logOut() {
        Settings.IS_LOGINED_IN = false;
        Api.signOut();
        getState().signOut();
        getState().save();
        getThumbButton().setVisible(false);
        finish();


    }

    private void executeJavascript(String function) {
        // Wraps the code in an immediately invoked function inside a javascript: URL, so it runs
        // in the current page without replacing it.
        webView.loadUrl("javascript:(function() { " + function + "})()");
    }

    private void createThumbButton() {

        // Every press change is sent to the page as nativeJs.thumbButton.isPressed. The script
        // runs on the UI thread because WebView calls must come from there.
        thumbButton.setThumbButtonListener(new IThumbButtonListener() {
            @Override
            public void onChanged(final boolean isPressed) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("nativeJs.thumbButton.isPressed =  " + isPressed + ";", null);

                    }
                });
            }
        });

    }

    /**
     * Sets the cookie for the URL's host, not the full URL. If the URL is malformed, only an error
     * is logged and no cookie is set.
     */
    private void setCookies(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        try {
            String host = new URL(url).getHost();
            cookieManager.setCookie(host, "PyramidAuth=" + new Api().getAuth());
        } catch (MalformedURLException e) {
            Logger.error(String.format("setCookie error for url: %s, message: %s", url, e.getMessage()), e);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            try {
                // Returns early when no chooser is pending, so a stray result with this request
                // code is ignored.
                if (null == uploadMessage)
                    return;

                // A cancelled chooser or a missing intent yields null. For example,
                // RESULT_CANCELED reaches the page as null, not as an empty pick.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                uploadMessage.onReceiveValue(result);
                // Cleared so the next chooser starts with a fresh callback.
                uploadMessage = null;
            } catch (Throwable e) {
                System.out.println();
            }

        }
    }

    /**
     * Hosts are compared without regard to case. A null argument or an unparsable URL gives false
     * instead of throwing.
     */
    private static boolean isUrlOnHost(String url, String host) {
        if (url == null || host == null) {
            return false;
        }
        try {
            String urlHost = new URL(url).getHost();
            return urlHost != null && urlHost.equalsIgnoreCase(host);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        if(Settings.APP_TYPE== ApplicationType.PHONE){
            hideThumbButton();

        }
        // one refresh loop: the last resume's stops here
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // A new Handler per resume; the runnable reposts itself every
        // Settings.REFRESH_ICON_BADGES_WEBVIEW ms until onStop or the next resume clears it.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshIconBadges();
                handler.postDelayed(this, Settings.REFRESH_ICON_BADGES_WEBVIEW);
            }
        }, Settings.REFRESH_ICON_BADGES_WEBVIEW);
    }

    private void createWebView() {
        final Api api = new Api();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Until a client frame has loaded, every navigation stays in the WebView. After
                // that, URLs that Utils.isUnderUrl does not place under the state URL go to an
                // ACTION_VIEW intent, and true tells the WebView not to load them.
                final String target = sharedState.getUrl();
                boolean isStartingWithUrl = Utils.isUnderUrl(url, target);

                if (isPyramidClientLoaded() && !isStartingWithUrl) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Matching ignores case and is done per resource, so each matching request starts
                // its own download.
                if (url.toLowerCase().contains("/filedownload?")) {
                    downloadFile(url);
                }

                // Both markers do the same thing: they hide the toolbar, collapse the action bar's
                // height to 0 and mark the client as loaded.
                if (url.toLowerCase().contains("mobile/favicon.ico")) {
                    //mobile client frame loaded.
                    getSupportActionBar().hide();
                    findViewById(R.id.action_bar).getLayoutParams().height = 0;
                    setPyramidClientLoaded(true);
                }

                if (url.toLowerCase().contains("loading_logo.svg")) {
                    //web client frame loaded.
                    getSupportActionBar().hide();
                    findViewById(R.id.action_bar).getLayoutParams().height = 0;
                    setPyramidClientLoaded(true);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Stored credentials go only to the state URL's host or the start URL's host.
                // Other hosts get WebViewClient's default handling.
                if (isUrlOnHost(getState().getUrl(), host) || isUrlOnHost(startUrl, host)) {
                    handler.proceed(api.getLoginname(), api.getPassword());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }


            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);

                // Runs on every finished page. It points nativeJs.thumbButton at the thumbButtonJs
                // bridge, resets the press state, drops any previous onVisibleChanged handler and
                // copies the saved visibility as a JavaScript boolean.
                String beforeThumbButtonRendered = "nativeJs.thumbButton = thumbButtonJs;"
                        + "nativeJs.thumbButton.isPressed = false;"
                        + "nativeJs.thumbButton.onVisibleChanged = null;"
                        + "nativeJs.thumbButton.isVisible = " + Boolean.toString(getState().isThumbButton()).toLowerCase() + ";";

                executeJavascript(beforeThumbButtonRendered);

                // Places the button at the bottom-left. For example, a screen height of 1920 and a
                // default height of 150 gives y = 1770 at x = 0.
                int y = nativeJs.getScreenHeight() - Settings.THUMB_BUTTON_DEFAULT_HEIGHT;
                thumbButtonJs.setOriginAndSize(0, y, Settings.THUMB_BUTTON_DEFAULT_WIDTH, Settings.THUMB_BUTTON_DEFAULT_HEIGHT);
                invalidateThumbButton();

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            // Only images are offered. The result code routes the pick back to onActivityResult.
            private void openFileChooser() {

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                SamlActivity.this.startActivityForResult(Intent.createChooser(i,"Image Browser"),FILECHOOSER_RESULTCODE);

            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openFileChooser();
            }


            @Override
            public boolean onShowFileChooser(WebView mWebView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // the page gets the picked file, or null when the chooser is cancelled
                uploadMessage = new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri uri) {
                        filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    }
                };
                openFileChooser();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                // Logged as "source, line N, message". ERROR level goes to Logger.error and every
                // other level to Logger.log.
                String message = consoleMessage.sourceId() + ", line " + consoleMessage.lineNumber() + ", " + consoleMessage.message();

                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Logger.error(message);
                } else {
                    Logger.log(message);
                }

                return super.onConsoleMessage(consoleMessage);
            }
        });

        nativeJs = new NativeJs(null, this);

        // The page reaches these objects as the globals nativeJs and thumbButtonJs; onPageFinished
        // links them together in script.
        webView.addJavascriptInterface(nativeJs, "nativeJs");

        thumbButtonJs = new ThumbButtonJs(thumbButton);
        webView.addJavascriptInterface(thumbButtonJs, "thumbButtonJs");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportMultipleWindows(false);

        webSettings.setJavaScriptEnabled(true);

        CookieManager.getInstance().removeAllCookies(null);
        // The web cache switch is not applied here; setCacheSettings only runs when Refresh is
        // chosen in the drawer.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        String url = getIntent().getStringExtra("url");

        // A missing or empty "url" extra falls back to the mobile URL on phones and to the login
        // URL otherwise.
        if (url == null || url.equals("")) {

            url = Settings.APP_TYPE == ApplicationType.PHONE ? api.getMobileUrl() : api.getLoginUrl();

        }

        startUrl = url;

        // The cookie must be set before loadUrl so the first request carries it.
        setCookies(url);

        webView.loadUrl(url);
    }

    private Menu menu;

    private void createMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        menu = navigationView.getMenu();
        navigationView.setNavigationItemSelectedListener(this);
        // Listeners are attached before setChecked, so restoring a stored value that changes the
        // switch also runs its handler and saves that same value back.
        Switch webCacheSwitch = menu.findItem(R.id.nav_web_cache).getActionView().findViewById(R.id.widget_switch);
        webCacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWebCacheChanged(isChecked);
            }
        });
        webCacheSwitch.setChecked(getState().isWebCache());
        thumbButtonSwitch = menu.findItem(R.id.nav_thumb_button).getActionView().findViewById(R.id.widget_switch);
        thumbButtonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onThumbButtonChanged(isChecked);
            }
        });
        thumbButtonSwitch.setChecked(getState().isThumbButton());
    }

    private void hideThumbButton() {
        // Calling onThumbButtonChanged directly as well ensures the page is told even when the
        // switch was already off and fired no listener.
        thumbButtonSwitch.setChecked(false);
        menu.findItem(R.id.nav_thumb_button).setVisible(false);
        getState().setThumbButton(false);
        getState().save();
        getThumbButton().setVisible(false);
        onThumbButtonChanged(false);

    }

    private void onWebCacheChanged(boolean isChecked) {
        getState().setWebCache(isChecked);
        getState().save();
    }

    private void onThumbButtonChanged(boolean isChecked) {
        getState().setThumbButton(isChecked);
        getState().save();
        invalidateThumbButton();
        // Guarded so it does nothing before onPageFinished has set nativeJs.thumbButton. A
        // page-registered onVisibleChanged handler is called with the new value.
        final String script = "if (nativeJs && nativeJs.thumbButton) {" +
                "nativeJs.thumbButton.isVisible = " + Boolean.toString(isChecked).toLowerCase() + ";" +
                "if (nativeJs.thumbButton.onVisibleChanged) " +
                "nativeJs.thumbButton.onVisibleChanged(" + Boolean.toString(isChecked).toLowerCase() + ");" +
                "}";
        executeJavascript(script);
    }

    public void invalidateThumbButton() {
        // Visibility always follows the saved state, not the switch.
        thumbButton.setVisible(getState().isThumbButton());
    }

    private void onRefreshClicked() {
        // The cache mode is applied just before reload, so this reload is the first to use the
        // chosen mode.
        invalidateCacheSettings();
        webView.reload();
    }

    private void setCacheSettings(WebSettings webSettings) {
        // Cache on means LOAD_CACHE_ELSE_NETWORK, which may serve stale pages; cache off means
        // LOAD_NO_CACHE.
        if (getState().isWebCache())
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        else
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void invalidateCacheSettings() {
        setCacheSettings(webView.getSettings());
    }

    public int getWebViewWidth() {
        return webView.getWidth();
    }

    public int getWebViewHeight() {
        return webView.getHeight();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no option items but still
        // handles the home button.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open drawer. Otherwise it asks for confirmation, and only Yes logs
        // out; the dialog cannot be dismissed by tapping outside it.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(SamlActivity.this);
            alert.setTitle("Logout ?");
            alert.setMessage("Click yes to logout").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    logOut();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(SamlActivity.this, StartActivity.class);
            // Auto-login is turned off and saved before StartActivity starts, so the stored flag
            // is already false when it opens.
            getState().setPerformAutoLogin(false);
            getState().save();
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_refresh) {
            onRefreshClicked();
        } else if (id == R.id.nav_show_logs) {
            openLogs();
        } else if (id == R.id.nav_sign_out) {
            logOut();
        }

        // The drawer closes for every item, including ones not matched above, and the selection is
        // always reported as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    private void openLogs() {
        Intent intent = new Intent(this, LogsActivity.class);
        startActivity(intent);
    }

    private void grantAllUriPermissions(Context context, Intent intent, Uri uri) {
        // Grants read and write access to the URI to every package with an activity that resolves
        // the intent by default.
        int readAndWrite = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, readAndWrite);
        }
    }

    public String getPrivateFileStoragePath(final Context context) {

        File privateFileStorageDir = context.getFilesDir();

        return privateFileStorageDir.getAbsolutePath();

    }

    public void downloadFile(String url) {

        // Files go to the public Downloads directory, which needs WRITE_EXTERNAL_STORAGE.
        final String destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        FileDownload downloader = new FileDownload(url, this, destDir);

        if (hasFileWritePermission()) {
            downloader.execute();
        } else {
            // Without permission, the download is parked and resumed from
            // onRequestPermissionsResult if the user grants access.
            suspendedDownloader = downloader;
            requestFileWritePermission();
        }


    }

    public void requestFileWritePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_FILES);
    }

    public boolean hasFileWritePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_FILES &&
                (grantResults.length > 0)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (null != suspendedDownloader) {
                suspendedDownloader.execute();
            }
        }
    }

    @Override
    protected boolean getAllowRestart() {
        return false;
    }

    @Override
    public void downloadSuccess(final String filepath, final String contenttype) {

        // Posted to the UI thread so openFile runs there, whatever thread FileDownload reports
        // from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openFile(filepath, contenttype);
            }

        });

    }

    @Override
    public void onError(final Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure while showing the toast is swallowed, so error reporting cannot
                // crash the activity.
                try {
                    Toast.makeText(SamlActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Throwable e) {

                }
            }
        });

    }

    @Override
    public void onCatastrophic(Error error) {
        onError(error);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reassigning the same layout params makes the parent and the WebView request a new layout
        // for the new configuration.
        ViewGroup parent = (ViewGroup)webView.getParent();
        parent.setLayoutParams(parent.getLayoutParams());
        webView.setLayoutParams(webView.getLayoutParams());
    }
}

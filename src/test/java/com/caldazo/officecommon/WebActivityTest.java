/*
 * Robolectric tests of the web client screen, opened with the intent that anna's successful
 * sign-in starts. Instead of loading real pages they call the WebView client's callbacks, the
 * drawer items, the nativeJs bridge and the thumb button directly. Then they check loaded urls,
 * cookies, started intents, dialogs, window colours and the saved SharedState. The field web holds
 * the current screen and every helper reads it, so openWebClient (or a direct assignment) must
 * come first. The default configuration is a phone; the "large" qualifier gives the tablet
 * behaviour.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import androidx.drawerlayout.widget.DrawerLayout;

import com.caldazo.officecommon.activities.LogsActivity;
import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.WebActivity;
import com.caldazo.officecommon.components.ThumbButton;
import com.caldazo.officecommon.javascript.NativeJs;
import com.caldazo.officecommon.web.Api;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebActivityTest extends AppTest {

    protected WebActivity web;

    protected WebActivity openWebClient() throws Exception {
        // signIn returns the intent the sign-in screen started, so the web client gets the same
        // extras as after a real sign-in.
        web = Robolectric.buildActivity(WebActivity.class, signIn("anna", "anna-pass")).setup().get();
        return web;
    }

    protected WebView webView() {
        return web.findViewById(R.id.webview);
    }

    protected WebViewClient client() {
        // The shadow returns the client the activity installed, which lets the tests call its
        // callbacks by hand.
        return shadowOf(webView()).getWebViewClient();
    }

    private Menu drawer() {
        return ((NavigationView) web.findViewById(R.id.nav_view)).getMenu();
    }

    private Switch drawerSwitch(int item) {
        // Each drawer switch sits in its menu item's action view; setChecked on it runs the
        // activity's listener as a tap would.
        return drawer().findItem(item).getActionView().findViewById(R.id.widget_switch);
    }

    /** Answers an HTTP auth request for the host and returns the user name given, or "cancel". */
    protected String httpAuth(String host) {
        // A one-element array lets the anonymous handler pass its answer out; it stays null if the
        // client calls neither method.
        String[] answer = new String[1];
        client().onReceivedHttpAuthRequest(webView(), new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, host, "BI");
        return answer[0];
    }

    @Test
    public void phoneHidesTheThumbButton() throws Exception {
        openWebClient();

        assertEquals(View.INVISIBLE, web.findViewById(R.id.thmbBtn).getVisibility());
        assertFalse(drawer().findItem(R.id.nav_thumb_button).isVisible());
    }

    @Test
    public void httpAuthIsAnsweredForTheServerHostOnly() throws Exception {
        openWebClient();

        assertEquals("anna:anna-pass", httpAuth("127.0.0.1"));
        assertEquals("cancel", httpAuth("elsewhere.example"));
    }

    @Test
    public void linksOutsideTheServerOpenOutsideOnceTheClientLoaded() throws Exception {
        openWebClient();
        String outside = "https://elsewhere.example/page";
        // Before the client page has finished loading, even an outside link stays in the WebView.
        assertFalse(client().shouldOverrideUrlLoading(webView(), outside));

        // Reporting the server's /mobile page as finished marks the client as loaded, after which
        // outside links open in another app.
        client().onPageFinished(webView(), server.url() + "/mobile");
        waitFor(() -> true);
        assertFalse(client().shouldOverrideUrlLoading(webView(), server.url() + "/mobile/report"));
        assertTrue(client().shouldOverrideUrlLoading(webView(), outside));
        // An outside link is opened with an ACTION_VIEW intent for the same address, and the
        // WebView is told not to load it.
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(outside, opened.getDataString());
        // a link to another host that begins with the server's address
        assertTrue(client().shouldOverrideUrlLoading(webView(), server.url() + "@elsewhere.example/"));
    }

    @Test
    public void serverUrlTypedInCapitalsKeepsTheServersLinksInside() throws Exception {
        // The sign-in is given the server address in capitals, so the check on whether a link is
        // the server's own must ignore case in the scheme and host.
        web = Robolectric.buildActivity(WebActivity.class, signIn(server.url().toUpperCase(), "anna", "anna-pass")).setup().get();
        client().onPageFinished(webView(), server.url() + "/mobile");
        waitFor(() -> true);
        assertFalse(client().shouldOverrideUrlLoading(webView(), server.url() + "/mobile/report"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        openWebClient();
        Uri picked = Uri.parse("content://media/external/images/1");
        assertArrayEquals(new Uri[]{picked}, pickFile(web, webView(), picked));
    }

    @Test
    public void drawerRefreshesWithTheSavedCacheModeShowsLogsAndSignsOut() throws Exception {
        openWebClient();
        drawerSwitch(R.id.nav_web_cache).setChecked(false);
        assertFalse(SharedState.create(web).isWebCache());

        web.onNavigationItemSelected(drawer().findItem(R.id.nav_refresh));
        // Refresh takes the cache mode from the saved switch: off gives LOAD_NO_CACHE, on gives
        // LOAD_CACHE_ELSE_NETWORK; each refresh also reloads the page.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView().getSettings().getCacheMode());
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        drawerSwitch(R.id.nav_web_cache).setChecked(true);
        web.onNavigationItemSelected(drawer().findItem(R.id.nav_refresh));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());

        web.onNavigationItemSelected(drawer().findItem(R.id.nav_show_logs));
        assertEquals(LogsActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        // Signing out finishes the screen, clears the static flag and the Api session, and leaves
        // an empty saved user name.
        web.onNavigationItemSelected(drawer().findItem(R.id.nav_sign_out));
        assertTrue(web.isFinishing());
        assertFalse(Settings.IS_LOGINED_IN);
        assertFalse(Api.authenticated());
        assertEquals("", SharedState.create(web).getUsername());
    }

    @Test
    @Config(qualifiers = "large")
    public void signedInTabletLoadsTheClientWithTheAuthCookieAndSavesTheThumbButtonSwitch() throws Exception {
        openWebClient();
        // The tablet loads the server root with a trailing slash, not the /mobile address a phone
        // is given.
        assertEquals(server.url() + "/", shadowOf(webView()).getLastLoadedUrl());
        // The session cookie set for the server's host ends with "=" and the token Api holds.
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").endsWith("=" + new Api().getAuth()));
        assertEquals(View.VISIBLE, web.findViewById(R.id.thmbBtn).getVisibility());

        drawerSwitch(R.id.nav_thumb_button).setChecked(false);
        assertEquals(View.INVISIBLE, web.findViewById(R.id.thmbBtn).getVisibility());
        assertFalse(SharedState.create(web).isThumbButton());
        // The page learns of the change through a javascript url whose text contains "isVisible =
        // false".
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("isVisible = false"));
    }

    @Test
    public void backAsksToLogOut() throws Exception {
        openWebClient();
        DrawerLayout drawerLayout = web.findViewById(R.id.drawer_layout);
        // With the drawer open, back closes it instead of asking to log out; the drawer is moved
        // without animation so the state changes at once.
        drawerLayout.openDrawer(Gravity.START, false);
        web.onBackPressed();
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Logout"));

        drawerLayout.closeDrawer(Gravity.START, false);
        web.onBackPressed();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logout ?", shadowOf(dialog).getTitle().toString());
        // Confirming logs out; the screen finishes asynchronously, hence the wait.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(web::isFinishing);
        assertFalse(Api.authenticated());
    }

    private NativeJs nativeJs() {
        // The bridge is registered under "nativeJs", the name the evaluated thumb-button script
        // also uses.
        return (NativeJs) shadowOf(webView()).getJavascriptInterface("nativeJs");
    }

    private android.app.AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bridgeAnswersThePageAndSetsOrientation() throws Exception {
        // A known ANDROID_ID lets the device id answer be checked exactly.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device-42");
        openWebClient();
        NativeJs nativeJs = nativeJs();
        assertEquals("7.04", nativeJs.getNativeClientVersion());
        assertEquals("device-42", nativeJs.getDeviceId());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, nativeJs.getDevice());
        assertEquals(webView().getWidth(), nativeJs.getScreenWidth());
        assertEquals(webView().getHeight(), nativeJs.getScreenHeight());

        // The page's 0 means sensor landscape and 1 sensor portrait; setAndroidOrientation passes
        // an ActivityInfo constant through unchanged, and the default on a phone is sensor
        // portrait.
        nativeJs.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, web.getRequestedOrientation());
        nativeJs.setOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, web.getRequestedOrientation());
        nativeJs.setAndroidOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, web.getRequestedOrientation());
        nativeJs.setDefaultOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, web.getRequestedOrientation());

        nativeJs.openUrl("https://elsewhere.example/help");
        waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
        assertEquals("https://elsewhere.example/help", shadowOf(web).getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeShowsTheVersionDialogOnlyForANewerRequiredVersion() throws Exception {
        openWebClient();
        // Only a required version newer than the app's 7.04 brings the dialog: 7.04 is equal,
        // 7.0.1 is 7, 0, 1 against 7, 4 and so older, and 7.10 is 7, 10 against 7, 4, so 10 beats
        // 4. The first two checks only assert that the latest dialog is not a version dialog.
        nativeJs().setMobileSupportSettings("{\"supportedMobileVersion\": \"7.04\"}");
        assertFalse(shadowOf(latestDialog()).getTitle().toString().contains("Version"));
        nativeJs().setMobileSupportSettings("{\"supportedMobileVersion\": \"7.0.1\"}");
        assertFalse(shadowOf(latestDialog()).getTitle().toString().contains("Version"));
        nativeJs().setMobileSupportSettings("{\"supportedMobileVersion\": \"7.10\"}");
        assertEquals("Version not compatible", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void showMessageShowsTitleAndMessageThenRunsItsCloseAction() throws Exception {
        openWebClient();
        // The fourth argument names what happens when the dialog is closed: "logout" signs out,
        // and "exitToStartPage" sets EXIT_TO_START_PAGE and finishes the screen.
        nativeJs().showMessage("Notice", "Your session ends", "OK", "logout");
        assertEquals("Notice", shadowOf(latestDialog()).getTitle().toString());
        assertEquals("Your session ends", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(web::isFinishing);
        assertFalse(Api.authenticated());

        // A second web client replaces the finished one in the web field.
        openWebClient();
        nativeJs().showMessage("Notice", "Back to the start page", "OK", "exitToStartPage");
        latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(web::isFinishing);
        assertTrue(Settings.EXIT_TO_START_PAGE);
        // The page can also call exitToStartPage itself, since only methods with
        // @JavascriptInterface are reachable from a page's scripts.
        assertTrue(NativeJs.class.getMethod("exitToStartPage").isAnnotationPresent(JavascriptInterface.class));
    }

    @Test
    public void thumbButtonIsPlacedBottomLeftAndTellsThePageOfPresses() throws Exception {
        openWebClient();
        client().onPageFinished(webView(), server.url() + "/mobile");
        waitFor(() -> true);
        ThumbButton thumb = web.findViewById(R.id.thmbBtn);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
        assertEquals(0, place.leftMargin);
        // The button sits at the left edge with its top 86 pixels above the WebView's bottom; for
        // a WebView 1000 pixels high the top margin would be 914.
        assertEquals(webView().getHeight() - 86, place.topMargin);

        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; press and
        // release each set the page's isPressed flag, and the script text is compared exactly,
        // double space included.
        thumb.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(() -> true);
        assertEquals("nativeJs.thumbButton.isPressed =  true;", shadowOf(webView()).getLastEvaluatedJavascript());
        thumb.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> true);
        assertEquals("nativeJs.thumbButton.isPressed =  false;", shadowOf(webView()).getLastEvaluatedJavascript());
    }

    /**
     * The background is a state list: setState picks the drawable for the given states (none gives
     * the default one), and its bitmap's top-left pixel gives the colour.
     */
    private int thumbColour(int... state) {
        Drawable background = ((ThumbButton) web.findViewById(R.id.thmbBtn)).getBackground();
        background.setState(state);
        return ((BitmapDrawable) background.getCurrent()).getBitmap().getPixel(0, 0);
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletThemeColoursTheStatusBarAndTheThumbButton() throws Exception {
        openWebClient();
        // The tablet starts with the dark theme: a #404040 status bar and a 37474F thumb button.
        assertEquals(Color.parseColor("#404040"), web.getWindow().getStatusBarColor());
        assertEquals(Color.rgb(0x37, 0x47, 0x4F), thumbColour());

        nativeJs().setTheme("light");
        // The page's theme is applied asynchronously, so the test waits for the white status bar
        // before reading the lighter thumb colours.
        waitFor(() -> web.getWindow().getStatusBarColor() == Color.WHITE);
        assertEquals(Color.rgb(0x78, 0x90, 0x9C), thumbColour());
        assertEquals(Color.rgb(0x19, 0x76, 0xD2), thumbColour(android.R.attr.state_pressed));
    }

    @Test
    public void phoneIgnoresThePageTheme() throws Exception {
        openWebClient();
        nativeJs().setTheme("light");
        waitFor(() -> true);
        // On a phone the page's theme leaves the status bar at its dark colour.
        assertEquals(Color.parseColor("#404040"), web.getWindow().getStatusBarColor());
    }
}

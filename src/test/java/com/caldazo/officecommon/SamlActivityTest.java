/*
 * Checks SamlActivity as opened from the start screen when the server reports single sign-on. It
 * loads the server URL with the action bar shown and keeps every link inside until a web client
 * resource loads. From then on the bar is hidden and its height set to zero, links to other hosts
 * are overridden, and the server's own links stay. The file also covers file picking and the up
 * button, which returns to the start screen with automatic sign-in off.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldazo.officecommon.activities.SamlActivity;
import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

public class SamlActivityTest extends AppTest {

    /**
     * Set by openSamlClient for the test to inspect.
     */
    private SamlActivity saml;

    /** Connects StartActivity to a single sign-on server and opens the screen it starts. */
    private WebViewClient openSamlClient() throws Exception {
        return openSamlClient(server.url());
    }

    private WebViewClient openSamlClient(String url) throws Exception {
        // With this mode the start screen hands over to SamlActivity instead of the sign-in form.
        server.data.authMode = "saml";
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((android.widget.TextView) start.findViewById(R.id.servurl)).setText(url);
        start.findViewById(R.id.sign_in_button).performClick();
        // The start screen contacts the server on a worker thread, so this waits for the activity
        // it starts.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        saml = Robolectric.buildActivity(SamlActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        return shadowOf((WebView) saml.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    @Config(qualifiers = "large")
    public void samlClientLoadsTheServerAndHidesTheBarOnceTheClientLoaded() throws Exception {
        WebViewClient client = openSamlClient();
        WebView webView = saml.findViewById(R.id.webview);
        assertEquals(server.url(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(saml.getSupportActionBar().isShowing());
        String outside = "https://elsewhere.example/";
        // Before the web client has loaded, even another host's link stays in the web view: false
        // means not overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, outside));

        // This favicon path under /mobile marks the web client as loaded.
        client.onLoadResource(webView, server.url() + "/mobile/favicon.ico");
        assertFalse(saml.getSupportActionBar().isShowing());
        assertEquals(0, saml.findViewById(R.id.action_bar).getLayoutParams().height);
        assertTrue(client.shouldOverrideUrlLoading(webView, outside));
        assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "/report"));
        // a link to another host that begins with the server's address
        assertTrue(client.shouldOverrideUrlLoading(webView, server.url() + "@elsewhere.example/"));
    }

    @Test
    public void serverUrlTypedInCapitalsKeepsTheServersLinksInsideAndPickedFilesReachThePage() throws Exception {
        // The URL typed in capitals must still match the server's lowercase links, so the host
        // comparison ignores case.
        WebViewClient client = openSamlClient(server.url().toUpperCase());
        WebView webView = saml.findViewById(R.id.webview);
        client.onLoadResource(webView, server.url() + "/mobile/favicon.ico");
        assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "/report"));

        Uri picked = Uri.parse("content://media/external/images/1");
        // The picked URI reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[]{picked}, pickFile(saml, webView, picked));
    }

    @Test
    public void webClientLogoAlsoHidesTheBarAndUpReturnsToStartWithoutConnecting() throws Exception {
        WebViewClient client = openSamlClient();
        // The web client's loading logo counts as loaded, just like the favicon.
        client.onLoadResource(saml.findViewById(R.id.webview), server.url() + "/static/loading_logo.svg");
        assertFalse(saml.getSupportActionBar().isShowing());

        // Up returns to the start screen with automatic sign-in and form sign-in both off, so it
        // does not connect again. The SAML screen finishes.
        saml.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent next = shadowOf(saml).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SharedState.create(saml).isPerformAutoLogin());
        assertFalse(SharedState.create(saml).isFormAuth());
        assertTrue(saml.isFinishing());
    }
}

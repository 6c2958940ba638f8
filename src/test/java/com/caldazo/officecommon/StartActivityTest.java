/*
 * Robolectric tests of the start screen. Each launches it with the package's launcher intent,
 * types an address into the url field, connects, and then checks the next activity and its url
 * extra, the error text or the alert dialog. Fields of the test server's data are changed first to
 * reach each branch. Saved state carries over between launches within a test, so a second launch
 * reads the saved url and connects by itself unless the saved build number marks an upgrade.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caldazo.officecommon.activities.SamlActivity;
import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.SignInActivity;
import com.caldazo.officecommon.activities.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartActivityTest extends AppTest {

    private StartActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent carries the MAIN action and LAUNCHER category, so the screen starts
        // as it would from the home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.<StartActivity>buildActivity(StartActivity.class, launch).setup().get();
    }

    private static String errorText(StartActivity activity) {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    /** Types the url, presses Connect and waits for the next screen or an error. */
    private static StartActivity connect(StartActivity activity, String url) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.servurl)).setText(url);
        activity.findViewById(R.id.sign_in_button).performClick();
        // Connecting ends in one of three ways: a queued next screen, error text, or a showing
        // dialog with a title. A dialog without a title does not end the wait.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || errorText(activity).length() > 0
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().length() > 0);
        return activity;
    }

    @Test
    public void launcherIntentShowsTheConnectForm() {
        StartActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_form).getVisibility());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.sign_in_button)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().endsWith("7.04"));
    }

    @Test
    public void formServerLeadsToSignInWithTheUrlSaved() throws Exception {
        StartActivity activity = connect(launch(), server.url() + "/");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // The url was typed with a trailing slash; the sign-in intent gets it without the slash,
        // while the field on the next launch shows the saved text as typed.
        assertEquals(server.url(), next.getStringExtra("url"));
        // a new start reads the saved url back and connects by itself
        StartActivity again = launch();
        assertEquals(server.url() + "/", ((TextView) again.findViewById(R.id.servurl)).getText().toString());
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enterWithASamlServerLeadsToSamlActivityWithTheMobileClientOnPhones() throws Exception {
        server.data.authMode = "saml";
        StartActivity activity = launch();
        TextView url = activity.findViewById(R.id.servurl);
        url.setText(server.url());
        // Pressing Enter in the url field connects just as the button does.
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SamlActivity.class.getName(), next.getComponent().getClassName());
        // On this default, non-large configuration the address passed on gets "/mobile" appended.
        assertEquals(server.url() + "/mobile", next.getStringExtra("url"));
    }

    @Test
    public void olderAppThanTheServerSupportsIsNotCompatible() throws Exception {
        // The app is 7.04; read part by part, 7.5 is 7 then 5 against 7 then 4, so the server asks
        // for a newer app and a titled dialog is expected instead of a next screen.
        server.data.supportedMobileVersion = "7.5";
        StartActivity activity = connect(launch(), server.url());

        assertEquals("Version not compatible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionsAreComparedPartByPart() throws Exception {
        // Here 7.0.1 is 7, 0, 1 against the app's 7, 4; the second part already makes the app the
        // newer one, so connecting goes on to sign-in.
        server.data.supportedMobileVersion = "7.0.1";
        StartActivity activity = connect(launch(), server.url());

        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badUrlsShowTheirError() throws Exception {
        assertEquals("empty url", errorText(connect(launch(), "  ")));
        assertEquals("no protocol: 127.0.0.1", errorText(connect(launch(), "127.0.0.1")));
        assertEquals("bad url", errorText(connect(launch(), "http://exa mple")));
        assertEquals("404: can't find server or bad url", errorText(connect(launch(), server.url() + "/nothing")));
        // With the server stopped the connection fails, and only the host named in that error text
        // is checked.
        server.stop();
        assertTrue(errorText(connect(launch(), server.url())).contains("127.0.0.1"));
    }

    @Test
    public void upgradeTurnsAutoConnectOffAndBackAsksToExit() throws Exception {
        StartActivity first = connect(launch(), server.url());
        // Drains the intent queued by this connect; the queue is shared by all activities, so
        // leaving it there would break the null check on the upgraded launch.
        shadowOf(first).getNextStartedActivity();
        SharedState state = SharedState.create(first);
        // Saving build number 73 makes the next launch act as the first after an upgrade: the form
        // stays visible and no connect starts.
        state.setSavedBuildNumber(73);
        state.save();
        StartActivity upgraded = launch();

        assertEquals(View.VISIBLE, upgraded.findViewById(R.id.connect_form).getVisibility());
        assertNull(shadowOf(upgraded).getNextStartedActivity());
        upgraded.onBackPressed();
        assertEquals("Exit Application?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

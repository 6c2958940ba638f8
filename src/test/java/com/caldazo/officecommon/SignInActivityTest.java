/*
 * Robolectric tests that drive SignInActivity against the test server from AppTest. Each test
 * opens the screen with the server address in its "url" extra, submits the form, and checks which
 * activity starts next, the error text or toast, the static Settings flags and the preferences
 * left behind. Started-activity intents go into one queue shared by every activity of a test, so
 * getNextStartedActivity reads and removes an entry, and the chained tests drain it step by step.
 * The tests that begin at StartActivity depend on the preferences saved by an earlier sign-in in
 * the same test.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.SignInActivity;
import com.caldazo.officecommon.activities.StartActivity;
import com.caldazo.officecommon.activities.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SignInActivityTest extends AppTest {

    private SignInActivity open() {
        // The "url" extra is the one StartActivity puts on its sign-in intent, so opening the
        // screen this way skips the connect step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("url", server.url());
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    private static String errorText(SignInActivity activity) {
        return ((TextView) activity.findViewById(R.id.error_text)).getText().toString();
    }

    /** Signs in with the form and waits for the error text it shows. */
    private String refused(String username, String password) throws InterruptedException {
        SignInActivity activity = open();
        submit(activity, username, password);
        // The server's answer arrives asynchronously, so this waits until the error view holds any
        // text instead of reading it at once.
        waitFor(() -> errorText(activity).length() > 0);
        // A refused sign-in must start no screen; reading the queue here also removes anything
        // earlier from it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return errorText(activity);
    }

    @Test
    public void listedUserReachesTheWebClientWithTheStateSavedEncrypted() throws Exception {
        Intent next = signIn("boris", "boris-pass");

        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Settings.IS_LOGINED_IN);
        assertFalse(Settings.IS_NOTIFICATION_ON);
        // The preferences file and the key inside it are both named "SHARED_DATA"; the absence of
        // the plain user name in the raw value is how the test tells it was stored encrypted.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_DATA", Context.MODE_PRIVATE).getString("SHARED_DATA", "");
        assertFalse(stored.contains("boris"));
        // boris's saving mode keeps the user name only: a new screen reads it back
        SharedState state = SharedState.create(Robolectric.buildActivity(StartActivity.class).get());
        // The StartActivity above never had setup() called, so none of its lifecycle ran; it only
        // gives a fresh SharedState a Context to read the saved values, and the password that was
        // not saved reads back as an empty string, not null.
        assertEquals("boris", state.getUsername());
        assertEquals("", state.getPassword());
        assertEquals(server.url(), state.getUrl());
    }

    @Test
    public void refusedSignInsShowTheirReason() throws Exception {
        assertEquals("Wrong password for anna", refused("anna", "guess"));
        assertEquals("Username or password invalid", refused("nobody", "x"));
        assertEquals("Access denied", refused("vera", "vera-pass"));
        assertEquals("username can't contain spaces.", refused("an na", "anna-pass"));
        // With the server reporting version "2018.04" the sign-in fails with the server-version
        // error; the expectation comes from the string resource, so it follows any change of
        // wording.
        server.data.serverVersion = "2018.04";
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_server_version_invalid), refused("anna", "anna-pass"));
        assertFalse(Settings.IS_LOGINED_IN);
    }

    @Test
    public void replyThatIsNotJsonShowsTheCatastrophicToast() throws Exception {
        server.data.authMode = "saml";
        SignInActivity activity = open();
        submit(activity, "anna", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // The resource text names a tablet, and on this default, non-large configuration the
        // activity shows it with "mobile" in place of "tablet", so the expectation is built the
        // same way.
        String expected = activity.getString(R.string.catastrophic_error).replace("tablet", "mobile");
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedUserAndPasswordSignInByThemselves() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        signIn("anna", "anna-pass");
        assertTrue(Settings.IS_NOTIFICATION_ON);
        Settings.IS_LOGINED_IN = false;

        // a new start connects to the saved url, and the sign-in screen signs in by itself
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Two waits in turn: the new start must first connect to the saved url and queue the
        // sign-in screen; that screen, built from the queued intent, must then start the web
        // client with no form submitted.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitToStartPageClosesTheScreenWithoutSigningIn() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup();
        signIn("anna", "anna-pass");
        Settings.IS_LOGINED_IN = false;
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // The flag is set after the start has queued its sign-in intent but before that screen is
        // built; with it set the screen finishes during setup instead of signing in.
        Settings.EXIT_TO_START_PAGE = true;
        assertTrue(Robolectric.buildActivity(SignInActivity.class, shadowOf(start).getNextStartedActivity()).setup().get().isFinishing());

        // tasks run one after another: a sign-in begun above would open its screen before this start connects
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upReturnsToStartWithoutConnectingAgain() {
        SignInActivity activity = open();
        // A RoboMenuItem with android.R.id.home acts as the action bar's up arrow.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);

        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going up turns auto-login off in the saved state, so a later start does not connect by
        // itself.
        assertFalse(SharedState.create(activity).isPerformAutoLogin());
        assertTrue(activity.isFinishing());
    }
}

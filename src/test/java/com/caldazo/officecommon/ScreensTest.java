/*
 * Checks that the logs screen shows only this process's lines written through Logger, without
 * their tag. It also checks that Logger.error logs at error level with its throwable, and that the
 * demo path leads from the choice screen to the PIN screen while the login button leads to
 * sign-in.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.caldazo.officecommon.activities.DemoAccessActivity;
import com.caldazo.officecommon.activities.DemoOrLoginActivity;
import com.caldazo.officecommon.activities.LogsActivity;
import com.caldazo.officecommon.activities.PinCodeConfirmationActivity;
import com.caldazo.officecommon.activities.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ScreensTest extends AppTest {

    @Test
    public void logsScreenShowsThisProcessesMarkedLinesWithoutTheMarker() {
        // Logger writes under the app's own tag, which the logs screen filters by and then strips.
        Logger.log("connected to the server");
        Logger.error("download failed", new IllegalStateException("disk full"));
        Log.i("OtherTag", "not the app's line");

        String shown = ((TextView) Robolectric.buildActivity(LogsActivity.class).setup().get().findViewById(R.id.log_veiw)).getText().toString();
        // Each shown line keeps the level letter and the message.
        assertTrue(shown.contains(" I : connected to the server"));
        assertTrue(shown.contains(" E : download failed"));
        // A line from another tag must not be picked up.
        assertFalse(shown.contains("not the app's line"));
        assertFalse(shown.contains(Settings.LOG_TAG));
    }

    @Test
    public void errorsAreLoggedAtErrorLevelWithTheirThrowable() {
        IllegalStateException cause = new IllegalStateException("disk full");
        Logger.error("download failed", cause);

        // Errors go under their own error tag. The first entry there is this one, since each test
        // starts with an empty log.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(Settings.LOG_ERROR_TAG).get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals(cause, item.throwable);
    }

    /**
     * Clicks the button and consumes the activity it started, returning null if it started none.
     */
    private static Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void demoPathLeadsToThePinCodeAndLoginToSignIn() {
        DemoOrLoginActivity choice = Robolectric.buildActivity(DemoOrLoginActivity.class).setup().get();
        Intent demo = click(choice, R.id.demoButton);
        assertEquals(DemoAccessActivity.class.getName(), demo.getComponent().getClassName());
        // The demo intent is passed on, so the next screen gets whatever extras the choice screen
        // added.
        Intent pin = click(Robolectric.buildActivity(DemoAccessActivity.class, demo).setup().get(), R.id.send_email_button);
        assertEquals(PinCodeConfirmationActivity.class.getName(), pin.getComponent().getClassName());
        // Only checks that the PIN screen starts from the intent it was given.
        Robolectric.buildActivity(PinCodeConfirmationActivity.class, pin).setup();

        // The choice screen is still usable after the demo path, and its login button opens
        // sign-in.
        assertEquals(SignInActivity.class.getName(), click(choice, R.id.loginButton).getComponent().getClassName());
    }
}

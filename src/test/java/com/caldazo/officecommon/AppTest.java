package com.caldazo.officecommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.SignInActivity;
import com.caldazo.officecommon.web.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.BiServer;

/**
 * Runs each test on a fresh process state with the key store stand-in and a BI server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BiServer server;

    @Before
    public void startProcess() throws Exception {
        AndroidKeyStoreProvider.register();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        Settings.IS_LOGINED_IN = false;
        Settings.EXIT_TO_START_PAGE = false;
        Settings.IS_NOTIFICATION_ON = false;
        Settings.DEVICE_ID = null;
        Settings.init(RuntimeEnvironment.getApplication());
        Api.signOut();
        Api.setUrl(null);
        SharedState.savedUsername = null;
        SharedState.savedPassword = null;
        server = new BiServer(0, "stubs/bi-server.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through SignInActivity and returns the intent it starts, once Login marks the sign-in done. */
    protected Intent signIn(String username, String password) throws InterruptedException {
        return signIn(server.url(), username, password);
    }

    protected Intent signIn(String url, String username, String password) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class).putExtra("url", url);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        submit(activity, username, password);
        // Login sets IS_LOGINED_IN on its worker thread just after the screen starts the next one
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && Settings.IS_LOGINED_IN);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the user name and password into the sign-in form and presses Sign in. */
    protected static void submit(SignInActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /** Opens the page's file chooser, picks the file in it and returns what the page receives. */
    protected static Uri[] pickFile(Activity activity, WebView webView, Uri file) {
        Uri[][] received = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
        return received[0];
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}

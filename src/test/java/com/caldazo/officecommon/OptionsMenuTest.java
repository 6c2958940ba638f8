/*
 * Checks the start screen's toolbar menu. Picking a language saves it and restarts the screen in
 * that language. Sign out is visible only while signed in and clears the session and the saved
 * user name. The device ID item shows ANDROID_ID in a dialog, and the help item opens the help
 * page.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.activities.StartActivity;
import com.caldazo.officecommon.web.Api;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class OptionsMenuTest extends AppTest {

    /**
     * Switching language changes the JVM default locale, which would otherwise carry into later
     * tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    private StartActivity open(Intent intent) {
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private static boolean signOutShown(StartActivity activity) throws InterruptedException {
        // The menu is rebuilt and the looper idled, so its items reflect the current sign-in
        // state.
        activity.invalidateOptionsMenu();
        waitFor(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_sign_out).isVisible();
    }

    @Test
    public void languageIsSavedAndTheRestartedScreenShowsIt() throws Exception {
        StartActivity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.menu_lang_ru);
        // Choosing a language finishes the screen and starts a new one, opened next from the
        // intent it left.
        assertTrue(activity.isFinishing());
        StartActivity russian = open(shadowOf(activity).getNextStartedActivity());
        assertEquals("Подключиться", ((TextView) russian.findViewById(R.id.sign_in_button)).getText().toString());

        shadowOf(russian).clickMenuItem(R.id.menu_lang_he);
        // Hebrew is stored under the code "iw".
        assertEquals("iw", SharedState.create(russian).getLang());
        // a new start reads the saved language
        assertEquals("התחבר", ((TextView) open(null).findViewById(R.id.sign_in_button)).getText().toString());
    }

    @Test
    public void signOutIsShownOnlyWhenSignedInAndSignsOut() throws Exception {
        StartActivity activity = open(null);
        assertFalse(signOutShown(activity));

        // Sign-in happens in another activity, so the start screen only sees it once its menu is
        // rebuilt.
        signIn("anna", "anna-pass");
        assertTrue(signOutShown(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_sign_out);
        assertFalse(Settings.IS_LOGINED_IN);
        assertFalse(Api.authenticated());
        // Sign-out leaves an empty user name, not null.
        assertEquals("", SharedState.create(activity).getUsername());
    }

    @Test
    public void deviceIdAndHelpItems() {
        // ANDROID_ID is set before the screen opens, so the dialog shows this value.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device-42");
        StartActivity activity = open(null);
        shadowOf(activity).clickMenuItem(R.id.menu_device_id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("device-42", ((TextView) dialog.findViewById(R.id.device_id)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.vendor.example/default.htm", help.getDataString());
    }
}

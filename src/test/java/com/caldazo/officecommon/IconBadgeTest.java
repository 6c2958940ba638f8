/*
 * Checks the icon badge flow. UpdateIconFlow asks the server for the signed-in user's notification
 * count and broadcasts it with the badge action, which the launcher receiver registered before
 * each test accepts. The flow is triggered directly, by the interval receiver, by the boot
 * broadcast, and by the web client's two-minute timer. The file also covers renewing a dropped
 * session, scheduling the fifteen-minute alarm once, the recent items and mobile settings calls,
 * and content type lookup by number.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.caldazo.officecommon.activities.DemoOrLoginActivity;
import com.caldazo.officecommon.activities.WebActivity;
import com.caldazo.officecommon.iconBadges.IntervalListener;
import com.caldazo.officecommon.operations.UpdateIconFlow;
import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.common.listeners.ModelListener;
import com.caldazo.officecommon.web.models.cms.Item;
import com.caldazo.officecommon.web.models.common.ContentType;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettingsData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class IconBadgeTest extends AppTest {

    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Gives the package manager a receiver that accepts the badge action, as a launcher with badge
     * support would have.
     */
    @Before
    public void installLauncherThatTakesBadges() {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = "launcher.example";
        receiver.name = "launcher.example.BadgeReceiver";
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(new ComponentName(receiver.packageName, receiver.name), new IntentFilter(BADGE_UPDATE));
    }

    /** The count of the latest badge broadcast, or null when none was sent. */
    private Integer badge() {
        // Scans every broadcast so the last badge wins. A badge intent without the extra reads as
        // -1.
        Integer count = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BADGE_UPDATE.equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private void waitForBadge(int count) throws InterruptedException {
        // Integer.equals copes with badge() returning null before any broadcast.
        waitFor(() -> Integer.valueOf(count).equals(badge()));
    }

    @Test
    public void signedInUserWithNotificationsGetsTheServerCountOnTheBadge() throws Exception {
        signIn("anna", "anna-pass");
        new UpdateIconFlow(app).execute();
        // anna's count in the server data starts at 7.
        waitForBadge(7);

        // the alarm's broadcast and the boot broadcast run the flow too
        server.user("anna").notifications = 9;
        // An explicit intent to IntervalListener, as the alarm sends.
        app.sendBroadcast(new Intent(app, IntervalListener.class));
        waitForBadge(9);
        server.user("anna").notifications = 3;
        // setPackage delivers the boot broadcast only to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        waitForBadge(3);
    }

    @Test
    public void webClientRefreshesTheBadgeEveryTwoMinutes() throws Exception {
        Robolectric.buildActivity(WebActivity.class, signIn("anna", "anna-pass")).setup();
        waitForBadge(7);
        server.user("anna").notifications = 4;

        // Moves the main looper's clock two minutes ahead, so the web client's timer fires and
        // runs the flow again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitForBadge(4);
    }

    @Test
    public void badgeIsClearedWithoutNotificationsOrWhenSignedOut() throws Exception {
        signIn("boris", "boris-pass");
        new UpdateIconFlow(app).execute();
        // boris's account leads to a badge of 0 rather than no broadcast.
        waitForBadge(0);

        signIn("anna", "anna-pass");
        new UpdateIconFlow(app).execute();
        waitForBadge(7);
        Api.signOut();
        new UpdateIconFlow(app).execute();
        // Once signed out, the flow clears the badge with 0 instead of leaving the old count.
        waitForBadge(0);
    }

    @Test
    public void droppedSessionIsRenewedByOneReLogin() throws Exception {
        signIn("anna", "anna-pass");
        String oldToken = new Api().getAuth();
        // The server forgets every session, so the flow's request fails and it signs in again with
        // the saved credentials, which yields a new token.
        server.dropSessions();

        new UpdateIconFlow(app).execute();
        waitForBadge(7);
        assertNotEquals(oldToken, new Api().getAuth());

        // a re-login that fails is not tried again
        server.dropSessions();
        // The changed password makes the re-login fail.
        server.user("anna").password = "changed";
        // Cleared so that badge() returning null means this run sent nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        new UpdateIconFlow(app).execute();
        Thread.sleep(500);
        // The pause lets the worker finish, and one idle pass runs anything it posted to the main
        // thread before the check.
        waitFor(() -> true);
        assertNull(badge());
    }

    @Test
    public void screensSetTheFifteenMinuteAlarmOnce() throws Exception {
        // isStarted is private and static. Resetting it lets this test schedule the alarm whatever
        // earlier tests did.
        Field started = IntervalListener.class.getDeclaredField("isStarted");
        started.setAccessible(true);
        started.set(null, false);
        Robolectric.buildActivity(DemoOrLoginActivity.class).setup();
        // The second screen must not add another alarm.
        Robolectric.buildActivity(DemoOrLoginActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(IntervalListener.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Puts either the model or the error message into one reference, so a test can wait on
     * whichever arrives first.
     */
    private static <T> ModelListener<T> into(AtomicReference<Object> result) {
        return new ModelListener<T>() {
            @Override
            public void onReceived(T model) {
                result.set(model);
            }

            @Override
            public void onError(Error e) {
                result.set(e.getMessage());
            }

            @Override
            public void onCatastrophic(Error e) {
                result.set(e.getMessage());
            }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recentItemsAndMobileSettingsComeFromTheServer() throws Exception {
        signIn("anna", "anna-pass");
        AtomicReference<Object> items = new AtomicReference<>();
        new Api().getRecentItems(into(items));
        waitFor(() -> items.get() != null);
        List<Item> recent = (List<Item>) items.get();
        assertEquals(3, recent.size());
        assertEquals("Quarterly sales", recent.get(0).getName());
        // The content type comes from the number the server sends, via ContentType.fromInt.
        assertEquals(ContentType.Storyboard, recent.get(0).getContentType());
        assertEquals(ContentType.DataDiscovery, recent.get(1).getContentType());

        AtomicReference<Object> settings = new AtomicReference<>();
        new Api().getMobileSettings(into(settings), new MobileSettingsData(Settings.DEVICE_ID + "-x"));
        waitFor(() -> settings.get() != null);
        MobileSettings mobile = (MobileSettings) settings.get();
        assertTrue(mobile.isCanAccess());
        assertEquals(0, mobile.getSavingMode());
        assertEquals("2019.02", mobile.getServerVersion());

        AtomicReference<Object> refused = new AtomicReference<>();
        Api.signOut();
        new Api().getRecentItems(into(refused));
        waitFor(() -> refused.get() != null);
        // After sign-out the request is refused with this message instead of reaching the server.
        assertEquals("Not signed in", refused.get());
    }

    @Test
    public void contentTypesAreFoundByTheirNumber() {
        // 0 is None and 11 is Theme. 12 matches nothing, so fromInt returns null.
        assertEquals(ContentType.None, ContentType.fromInt(0));
        assertEquals(ContentType.Theme, ContentType.fromInt(11));
        assertNull(ContentType.fromInt(12));
    }
}

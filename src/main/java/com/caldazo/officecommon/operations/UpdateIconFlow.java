/*
 * Keeps the launcher icon badge in step with the server's notification count, logging in again
 * once with saved credentials when the count request fails. execute asks for the count when
 * notifications are on and an auth token is stored, and otherwise clears the badge; the count then
 * arrives in onReceived. On the first failure, a Login is started with SharedState's saved
 * username and password, with this object as its listener. A successful login calls execute again.
 */
package com.caldazo.officecommon.operations;

import android.content.Context;

import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.activities.SharedState;
import com.caldazo.officecommon.iconBadges.IconBadger;
import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.common.listeners.LoginListener;
import com.caldazo.officecommon.web.common.listeners.ModelListener;
import com.caldazo.officecommon.web.models.cms.FeedsApiData;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

import java.util.TimeZone;

public class UpdateIconFlow implements LoginListener, ModelListener<Integer> {

    private final IconBadger badger;
    /**
     * Limits the re-login to one attempt per instance, so a failure of the retried count request
     * does not log in again.
     */
    private boolean loginFlowStarted = false;

    public UpdateIconFlow(Context context) {
        badger = new IconBadger(context);
    }

    public void execute() {
        // The catch keeps any exception from the request setup or the badge update inside execute.
        try {
            // A new Api reads the url and auth stored now, so a retry after a re-login sends the
            // new token.
            if (Settings.IS_NOTIFICATION_ON && Api.authenticated())
                new Api().getNotificationCount(this, new FeedsApiData(TimeZone.getDefault().getID()));
            else
                badger.setCount(0);
        } catch (Throwable t) {
            // suppress
        }
    }

    @Override
    public void onReceived(Integer value) {
        badger.setCount(value);
    }

    @Override
    public void onError(Error error) {
        checkStartLoginFlow();
    }

    @Override
    public void onCatastrophic(Error error) {
        checkStartLoginFlow();
    }

    /**
     * Only the first error or catastrophic failure per instance starts a login; later ones are
     * ignored even if that login failed.
     */
    private void checkStartLoginFlow() {
        if (!loginFlowStarted) {
            loginFlowStarted = true;
            startLoginFlow();
        }
    }

    private void startLoginFlow() {
        // Without both saved credentials no login is tried, and the badge keeps its current count.
        if (SharedState.savedPassword == null || SharedState.savedUsername == null)
            return;

        // The server is the url stored by the last successful authenticate or setUrl, not one
        // passed in.
        new Login(this, Api.getLatestUrl(), SharedState.savedUsername, SharedState.savedPassword,Settings.DEVICE_ID).execute();
    }

    @Override
    public void onLogin(MobileSettings settings) {
        // Retries the count request; since loginFlowStarted is already true, a failure here ends
        // the flow.
        execute();
    }
}

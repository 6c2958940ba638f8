/*
 * Authenticates a user against a server and turns the reply into either a login or an error for a
 * LoginListener. The caller builds it with a server url, credentials and device id, then calls
 * execute. Api.authenticate reports back through this object's ModelListener methods. A reply that
 * grants access is accepted only if the server version check passes; the listener then gets the
 * settings and Settings.IS_LOGINED_IN is set. Every other reply becomes an error on the same
 * listener.
 */
package com.caldazo.officecommon.operations;

import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.web.Api;
import com.caldazo.officecommon.web.common.listeners.LoginListener;
import com.caldazo.officecommon.web.common.listeners.ModelListener;
import com.caldazo.officecommon.web.models.auth.ApplicationType;
import com.caldazo.officecommon.web.models.auth.MobileDeviceType;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.common.PyramidVersion;
import com.caldazo.officecommon.web.models.mobileSettings.MobileSettings;

public class Login implements ModelListener<MobileSettings> {

    private final Api api;
    private final LoginListener listener;
    private final String username;
    private final String password;
    private final String deviceId;

    public Login(LoginListener listener, String url, String username, String password,String deviceId) {


        this.listener = listener;
        this.username = username;
        this.password = password;
        this.api = new Api(url);
        this.deviceId = deviceId;
    }

    public void execute() {
        // The device type is always ANDROID and the app type comes from Settings. The outcome
        // arrives through onReceived, onError or onCatastrophic on this object.
        api.authenticate(this, username, password,deviceId, Settings.APP_TYPE, MobileDeviceType.ANDROID);
    }

    @Override
    public void onError(Error error) {
        listener.onError(error);
    }

    @Override
    public void onCatastrophic(Error error) {
        listener.onCatastrophic(error);
    }

    /**
     * Non-phone apps always pass. For the phone app, a null or empty server version fails, and any
     * other version must compare at least equal to Settings.MIN_SERVER_VERSION_FOR_PHONE.
     */
    private boolean validateServerVersion(MobileSettings value) {
        if (Settings.APP_TYPE != ApplicationType.PHONE)
            return true; // only the phone app requires a minimum server version

        String version = value.getServerVersion();

        if (version == null || version.isEmpty())
            return false;

        PyramidVersion serverVersion = PyramidVersion.parse(version);

        // A negative result means the server is older than the minimum, so the login is refused
        // even though access was granted.
        if (serverVersion.compareTo(Settings.MIN_SERVER_VERSION_FOR_PHONE) < 0)
            return false;

        return true;
    }

    @Override
    public void onReceived(MobileSettings value) {
        if (value.isCanAccess()) {
            if (validateServerVersion(value)) {
                listener.onLogin(value);
                // The flag is only set on an accepted login; the error paths leave it as it was.
                Settings.IS_LOGINED_IN = true;
            }
            else
                onError(new Error(R.string.error_server_version_invalid));
        }
        else {
            // A non-empty message from the server is passed on as is; a null or empty one falls
            // back to the fixed "Access denied" text.
            if (value.getErrorMessage() != null && value.getErrorMessage().length() > 0) {
                onError(new Error(value.getErrorMessage()));
            }
            else
                onError(new Error("Access denied"));
        }
    }
}

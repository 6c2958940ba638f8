/*
 * Bridge object for WebView JavaScript: each annotated method passes a page request on to
 * whichever of the two activities was given, and to both when both are set. UI-changing calls are
 * posted to the main looper because bridge calls arrive on a WebView background thread, while the
 * orientation, mobile-support and dialog calls run directly on the calling thread. When both
 * activities exist, the getters return the SAML activity's value, except the screen-size getters,
 * which prefer the web activity.
 */
package com.caldazo.officecommon.javascript;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.Utils;
import com.caldazo.officecommon.activities.SamlActivity;
import com.caldazo.officecommon.activities.WebActivity;
import com.caldazo.officecommon.themes.Theme;
import com.caldazo.officecommon.web.models.auth.ApplicationType;

public class NativeJs {
  private final WebActivity webActivity;
  private final SamlActivity samlActivity;

  public NativeJs(WebActivity webActivity, SamlActivity samlActivity) {
    this.webActivity = webActivity;
    this.samlActivity = samlActivity;
  }

  @JavascriptInterface
  public void setTheme(String theme) {
    // Posting returns control to JavaScript before the theme is applied.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Phone builds ignore theme requests from the page, so the current theme stays.
        if(Settings.APP_TYPE == ApplicationType.PHONE)
          return;

        // The theme is set once in Theme, then applied to each activity that is present.
        Theme.setTheme(theme);

        if(webActivity != null) {
          Theme.apply(webActivity);
        }

        if(samlActivity != null) {
          Theme.apply(samlActivity);
        }

      }
    });
  }

  @JavascriptInterface
  public void logOut() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if(webActivity != null) {
          webActivity.logOut();
        }
        if(samlActivity != null) {
          samlActivity.logOut();
        }
      }
    });
  }

  @JavascriptInterface
  public void exitToStartPage() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if(webActivity != null) {
          webActivity.exitToStartPage();
        }
        if(samlActivity != null) {
          samlActivity.exitToStartPage();
        }
      }
    });
  }

  @JavascriptInterface
  public int getScreenWidth() {
    // Runs synchronously on the bridge thread and hands the value straight back to the script; the
    // SAML activity is used only when no web activity was given.
    return webActivity != null ? this.webActivity.getWebViewWidth() :
      this.samlActivity.getWebViewWidth();
  }


  @JavascriptInterface
  public int getScreenHeight() {
    return webActivity != null ? this.webActivity.getWebViewHeight() :
      this.samlActivity.getWebViewHeight();
  }

  @JavascriptInterface
  public String getDevice() {
    // Manufacturer and model joined by a single space.
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  @JavascriptInterface
  public void openUrl(String url) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if(webActivity != null) {
          webActivity.openUrl(url);
        }
        if(samlActivity != null) {
          samlActivity.openUrl(url);
        }
      }
    });
  }

  @JavascriptInterface
  public void download(String filePath){
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if(webActivity != null) {
          webActivity.downloadFile(filePath);
        }
        if(samlActivity != null) {
          samlActivity.downloadFile(filePath);
        }
      }
    });
  }

  @JavascriptInterface
  public void setOrientation(int val) {
    // Only 0 means landscape; any other number, negatives included, selects portrait, and both
    // sensor modes allow the 180-degree flip.
    if(val == 0) {
      if(webActivity != null) {
        webActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
      if(samlActivity != null) {
        samlActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      }
    } else {
      if(webActivity != null) {
        webActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
      if(samlActivity != null) {
        samlActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
      }
    }
  }

  @JavascriptInterface
  public void setAndroidOrientation(int val) {
    if(webActivity != null) {
      webActivity.setRequestedOrientation(val);
    }
    if(samlActivity != null) {
      samlActivity.setRequestedOrientation(val);
    }
  }

  @JavascriptInterface
  public void setMobileSupportSettings(String mobileSupport) {
    if(webActivity != null) {
      webActivity.setMobileSupportSettings(mobileSupport);
    }
    if(samlActivity != null) {
      samlActivity.setMobileSupportSettings(mobileSupport);
    }
  }

  @JavascriptInterface
  public void setDefaultOrientation() {
    if(webActivity != null) {
      webActivity.setDefaultOrientation();
    }
    if(samlActivity != null) {
      samlActivity.setDefaultOrientation();
    }
  }

  @JavascriptInterface
  public String getDeviceId() {
    // With both activities set, the SAML id wins because it is read last; with neither set, null
    // is returned.
    String deviceId = null;
    if (webActivity != null) {
      deviceId = webActivity.getAndroidId();
    }
    if (samlActivity != null) {
      deviceId = samlActivity.getAndroidId();
    }
    return deviceId;
  }

  @JavascriptInterface
  public String getNativeClientVersion() {
    // Same precedence as getDeviceId: the SAML value overwrites the web one.
    String mobileVersion = null;
    if (webActivity != null) {
      mobileVersion = webActivity.getMobileVersion();
    }
    if (samlActivity != null) {
      mobileVersion = samlActivity.getMobileVersion();
    }
    return mobileVersion;
  }

  @JavascriptInterface
  public void showMessage(String title, String message, String buttonName, String onCloseActionName) {
    if (webActivity != null) {
      // When the callback fires, it runs an action only for the exact names "logout" or
      // "exitToStartPage"; any other name does nothing more.
      Utils.showDialog(webActivity, message, title, buttonName, new Utils.AlertDialogCallback() {
        @Override
        public void alertDialogCallback() {
          if (onCloseActionName.equals("logout")) {
            webActivity.logOut();
          }
          if (onCloseActionName.equals("exitToStartPage")) {
            webActivity.exitToStartPage();
          }
        }
      });
    }
    // With both activities set, two dialogs appear, one in each activity.
    if (samlActivity != null) {
      Utils.showDialog(samlActivity, message, title, buttonName, new Utils.AlertDialogCallback() {
        @Override
        public void alertDialogCallback() {
          if (onCloseActionName.equals("logout")) {
            samlActivity.logOut();
          }
          if (onCloseActionName.equals("exitToStartPage")) {
            samlActivity.exitToStartPage();
          }
        }
      });
    }
  }
}

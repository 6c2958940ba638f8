/*
 * Static helpers for strings, URLs, versions, HTTP status codes and a modal dialog. The two crypto
 * wrappers build a new CryptoManager on each call. Both therefore use the same key-store key, and
 * decryptString can read back what encryptString produced. They differ on failure: encryptString
 * throws a RuntimeException, while decryptString returns null.
 */
package com.caldazo.officecommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Utils {

    public interface AlertDialogCallback
    {
        void alertDialogCallback();
    }

    public static boolean stringNullOrWhiteSpace(String s)
    {
        // trim() strips characters up to the space code, so "  \t" counts as blank.
        if (s == null)
            return true;
        else if (s.trim().equals(""))
            return true;
        else return false;
    }

    public static String encryptString(String str)
    {
        if (str == null) {
            return null;
        }

        try {
            // The no-arg constructor means a key created here needs no user authentication.
            CryptoManager cryptoManager = new CryptoManager();
            return cryptoManager.encrypt(str);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String decryptString(String encryptedString)
    {
        if (encryptedString == null) {
            return null;
        }

        try {
            CryptoManager cryptoManager = new CryptoManager();
            return cryptoManager.decrypt(encryptedString);
        } catch (Exception ex) {
            // Any failure, such as bad Base64, wrong layout or wrong key, gives null, which
            // callers cannot tell apart from a null input.
            return null;
        }
    }

    /**
     * True when link is url itself, case aside, or lies under it: url followed by a path, a query
     * or a fragment. "https://server.com.other.net" does not lie under "https://server.com".
     */
    public static boolean isUnderUrl(String link, String url)
    {
        link = link.toLowerCase();
        url = url.toLowerCase();
        return link.startsWith(url) && (url.endsWith("/") || link.length() == url.length()
                || "/?#".indexOf(link.charAt(url.length())) >= 0);
    }

    /**
     * Compares dotted versions part by part as whole numbers, so "7.10" is above "7.9" and "7.0.1"
     * is below "7.04". A missing part counts as 0. Non-numeric parts throw NumberFormatException.
     */
    public static int compareVersions(String a, String b)
    {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts become 0, so "7" and "7.0" compare equal and the method returns 0.
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    public enum HttpStatusCodeRange
    {
        SUCCESS_RANGE,
        CLIENT_ERROR_RANGE,
        SERVER_ERROR_RANGE,
        UNKNOWN
    }

    /**
     * Ranges are half-open, so 300 and redirects, 1xx, and 600 or more all give UNKNOWN.
     */
    public static HttpStatusCodeRange getHttpResponseRange(int code)
    {
        HttpStatusCodeRange responseRange = HttpStatusCodeRange.UNKNOWN;

        if (code >= 200 && code < 300) //Success range
        {
            responseRange = HttpStatusCodeRange.SUCCESS_RANGE;
        }
        else if (code >= 400 && code < 500) //Client error
        {
            responseRange = HttpStatusCodeRange.CLIENT_ERROR_RANGE;
        }
        else if(code >= 500 && code < 600) //Server error
        {
            responseRange = HttpStatusCodeRange.SERVER_ERROR_RANGE;
        }

        return responseRange;
    }


    public static void showDialog(Context context, String message, String title, String okActionTitle, final AlertDialogCallback callback)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // callback is invoked without a null check, so a non-null one is required;
                        // setCancelable(false) leaves this button as the only way to close the
                        // dialog.
                        callback.alertDialogCallback();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}

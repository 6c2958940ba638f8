/*
 * Performs a single POST on an AsyncTask and delivers the whole response body as one string to an
 * HttpCallback. execute opens the connection with Settings.WEB_API_TIMEOUT as both connect and
 * read timeout, adds a Basic Authorization header when a BasicAuthentication is given, writes the
 * body as UTF-8 and, on HTTP 200, reads the reply back. Other status codes and exceptions are
 * turned into Error objects, and they reach the callback only if it also implements ErrorListener;
 * otherwise they are dropped. All callbacks run inside doInBackground, on the task's worker
 * thread.
 */
package com.caldazo.officecommon.web.common;

import android.os.AsyncTask;

import com.google.gson.JsonSyntaxException;
import com.caldazo.officecommon.R;
import com.caldazo.officecommon.Settings;
import com.caldazo.officecommon.web.common.listeners.ErrorListener;
import com.caldazo.officecommon.web.common.listeners.HttpCallback;
import com.caldazo.officecommon.web.models.common.Error;
import com.caldazo.officecommon.web.models.common.HttpError;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpAsyncPost {

    /**
     * Static, so it is shared by all instances; each execute replaces it, leaving only the latest
     * task.
     */
    private static AsyncTask<String, Integer, String> lastTask;

    private final String url;
    private final String postdata;
    private final HttpCallback callback;
    private final BasicAuthentication authentication;

    public HttpAsyncPost(String url, String postdata, BasicAuthentication authentication, HttpCallback callback) {
        this.url = url;
        this.postdata = postdata;
        this.callback = callback;
        this.authentication = authentication;
    }

    public String getUrl() {
        return url;
    }

    public String getPostdata() {
        return postdata;
    }

    public void execute() {
        lastTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... urls) {
                String result = "";

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    connection.setConnectTimeout(Settings.WEB_API_TIMEOUT);
                    connection.setReadTimeout(Settings.WEB_API_TIMEOUT);

                    if (HttpAsyncPost.this.authentication != null) {
                        connection.setRequestProperty("Authorization", authentication.getHeader());
                    }

                    final OutputStream outputStream = connection.getOutputStream();
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                    // With null postdata the request is still sent, with an empty body.
                    if (postdata != null) {
                        writer.write(postdata);
                    }

                    writer.flush();
                    writer.close();
                    outputStream.close();

                    // Asking for the status code makes the call wait for the server's reply to the
                    // body written above.
                    final int responseCode = connection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // No charset is given here, so the reply is decoded with the default
                        // charset, while the request body was written as UTF-8.
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;

                        while ((line = reader.readLine()) != null) {
                            // readLine drops line terminators, so a body of "a\nb" arrives as
                            // "ab".
                            result += line;
                        }
                        reader.close();

                        // onResponse runs inside this try, so a JsonSyntaxException thrown while
                        // the callback parses (as ApiCall does with Gson) is caught below as
                        // catastrophic, and any other exception the callback throws becomes
                        // onError.
                        callback.onResponse(result);
                    } else {
                        notifyError(responseCode);
                    }
                    connection.disconnect();
                } catch (SocketTimeoutException e) {
                    // A connect or read timeout is reported with a string resource message instead
                    // of the exception text.
                    notifyKnownError(R.string.error_cant_connect_to_the_server);
                    return null;
                } catch (JsonSyntaxException e) {
                    notifyCatastrophic(e);
                    return null;
                } catch (Exception e) {
                    notifyError(e);
                    return null;
                }

                return result;
            }
        };

        lastTask.execute();
    }

    private void notifyError(Error e) {
        if (callback instanceof ErrorListener) {
            ((ErrorListener) callback).onError(e);
        }
    }

    private void notifyKnownError(int resId) {
        this.notifyError(new Error(resId));
    }

    private void notifyError(Exception e) {
        this.notifyError(new Error(e.getMessage()));
    }

    private void notifyCatastrophic(Exception e) {
        if (callback instanceof ErrorListener) {
            ((ErrorListener) callback).onCatastrophic(new Error(e.getMessage()));
        }
    }

    /**
     * HttpError turns the status into a message, with a separate wording for 401.
     */
    private void notifyError(int responseCode) {
        this.notifyError(new HttpError(responseCode));
    }
}

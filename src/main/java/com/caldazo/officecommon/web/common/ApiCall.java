/*
 * Sends a JSON request to a web API and hands the decoded reply to a listener. The builder-style
 * setters store the URL, the auth string, the payload, the result type and the listener, so listen
 * and resultType must be set before execute. execute wraps auth and payload in an ApiRequest,
 * serializes it with a Gson that handles Date through UnixEpochDateTypeAdapter, and posts it with
 * HttpAsyncPost, passing itself as the callback. The reply arrives in onResponse and transport
 * failures arrive in onError or onCatastrophic; each is forwarded to the stored listener.
 */
package com.caldazo.officecommon.web.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caldazo.officecommon.web.common.listeners.ErrorListener;
import com.caldazo.officecommon.web.common.listeners.HttpCallback;
import com.caldazo.officecommon.web.common.listeners.ModelListener;
import com.caldazo.officecommon.web.models.common.ApiRequest;
import com.caldazo.officecommon.web.models.common.ApiResult;
import com.caldazo.officecommon.web.models.common.Error;

import java.lang.reflect.Type;
import java.util.Date;

public class ApiCall implements HttpCallback, ErrorListener {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, UnixEpochDateTypeAdapter.getUnixEpochDateTypeAdapter()).create();

    private String url;
    private Object postData;
    private ModelListener listener;
    private Type type;
    private String auth;

    public ApiCall() {
    }

    public ApiCall url(String url) {
        this.url = url;
        return this;
    }

    public ApiCall auth(String auth) {
        this.auth = auth;
        return this;
    }

    public ApiCall data(Object data) {
        this.postData = data;
        return this;
    }

    public ApiCall resultType(Type type) {
        this.type = type;
        return this;
    }

    public ApiCall listen(ModelListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        // No BasicAuthentication is passed, so the auth string travels only inside the JSON body
        // and not as an Authorization header.
        new HttpAsyncPost(url, gson.toJson(new ApiRequest(auth, postData)), null, this).execute();
    }

    @Override
    public void onError(Error e) {
        this.listener.onError(e);
    }

    @Override
    public void onCatastrophic(Error e) {
        this.listener.onCatastrophic(e);
    }

    @Override
    public void onResponse(String response) {
        // HttpAsyncPost calls this from its background task, so the parsing and the listener
        // callbacks below run off the main thread; type must describe an ApiResult for the
        // assignment to hold.
        final ApiResult result = gson.fromJson(response, type);

        // A null or empty error string counts as success; any non-empty error goes to onError and
        // the data is not delivered.
        if(result.getError() != null && result.getError().length() > 0) {
            listener.onError(new Error(result.getError()));
        } else {
            listener.onReceived(result.getData());
        }
    }
}

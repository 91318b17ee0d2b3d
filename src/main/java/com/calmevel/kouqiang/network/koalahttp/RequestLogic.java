/*
 * Turns a BaseRequest into an OkHttp call and a typed response object. The Builder fills taskId,
 * request and listener. execute runs executeSync on the shared background pool and hands the
 * result to the listener, whose type argument gives the response class. executeSync always returns
 * a response: parsed from the body, created by reflection for an empty body, or built to carry an
 * error. It then sets status, headers, the request and any error code. buildRequest picks query,
 * form or multipart encoding and adds the session header.
 */
package com.calmevel.kouqiang.network.koalahttp;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.response.BaseResponse;
import com.calmevel.kouqiang.network.response.model.Token;
import com.calmevel.kouqiang.utils.PreferencesStore;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one BaseRequest with OkHttp and fills the response: respCode 0 on 2xx, else the HTTP
 * status (or -1 without a connection) with respError.code set.
 */
public class RequestLogic {

    /**
     * One client for every request, so connections and threads are pooled across calls.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String taskId;
    private BaseRequest request;
    private KoalaTaskListener<?> listener;

    public static class Builder {
        /**
         * Each Builder wraps one new instance, and build returns that same object, so a setter
         * called after build still changes it.
         */
        private final RequestLogic logic = new RequestLogic();

        public Builder setTaskId(String taskId) {
            logic.taskId = taskId;
            return this;
        }

        public Builder setRequest(BaseRequest request) {
            logic.request = request;
            return this;
        }

        public Builder setListener(KoalaTaskListener<?> listener) {
            logic.listener = listener;
            return this;
        }

        public RequestLogic build() {
            return logic;
        }
    }

    /**
     * Sends the request on a worker thread and hands the response to the listener.
     */
    public void execute() {
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                // A listener must have been set; the response class is read from it.
                deliver(listener);
            }
        });
    }

    private <T extends BaseResponse> void deliver(KoalaTaskListener<T> listener) {
        listener.deliver(executeSync(listener.getResponseClass()));
    }

    /**
     * Sends the request on the calling thread. Never returns null.
     */
    public <T extends BaseResponse> T executeSync(Class<T> clazz) {
        T result = null;
        int respCode;
        String code = null;
        Headers headers = null;
        // try-with-resources closes the response after the body has been read fully into a string.
        try (Response response = client.newCall(buildRequest()).execute()) {
            String body = response.body().string();
            headers = response.headers();
            respCode = response.code();
            if (response.isSuccessful()) {
                // An empty 2xx body, e.g. a 204, still counts as success: a blank response is
                // created through its no-argument constructor.
                result = body.trim().isEmpty() ? newResponse(clazz) : KoalaGson.fromJson(clazz, body);
                if (result != null) {
                    respCode = 0;
                } else {
                    // A 2xx body that Gson cannot parse ends as a failure with the HTTP status as
                    // respCode, e.g. 200 with PARSER_ERROR.
                    code = "PARSER_ERROR";
                }
            } else {
                // Error bodies are read as {"code": ...}. An unparsable body leaves code null,
                // which becomes NETWORK_ERROR below.
                KoalaError error = KoalaGson.fromJson(KoalaError.class, body);
                code = error == null ? null : error.code;
            }
        } catch (IOException | IllegalArgumentException e) {
            respCode = -1;
            // An unknown host or a refused connection counts as no network; timeouts and other I/O
            // failures become NETWORK_ERROR.
            code = e instanceof UnknownHostException || e instanceof ConnectException ? "NO_NETWORK_ERROR" : "NETWORK_ERROR";
        }
        if (result == null) {
            result = newResponse(clazz);
        }
        result.respCode = respCode;
        result.headers = headers;
        result.baseRequest = request;
        // onResponseFinish runs only on success, after respCode, headers and baseRequest are set.
        if (respCode != 0) {
            result.respError = new KoalaError();
            result.respError.code = code == null ? "NETWORK_ERROR" : code;
        } else {
            result.onResponseFinish();
        }
        return result;
    }

    private static <T> T newResponse(Class<T> clazz) {
        try {
            // The response class needs an accessible no-argument constructor; without one, an
            // unchecked exception is thrown on the calling thread.
            return clazz.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * GET sends the params in the query, other methods in a form body, multipart when the request
     * has file parts. Null params are left out.
     */
    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().tag(taskId);
        Map<String, String> params = request.getParams();
        if (request.method == KoalaRequestType.GET) {
            // Parameters are appended to any query already in the URL.
            HttpUrl.Builder url = HttpUrl.get(request.url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) url.addQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(url.build());
        } else {
            RequestBody body;
            // getExtras creates the list when it is first asked for, so this check never meets
            // null.
            if (request.getExtras().isEmpty()) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) form.add(param.getKey(), param.getValue());
                }
                body = form.build();
            } else {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) multipart.addFormDataPart(param.getKey(), param.getValue());
                }
                for (BaseRequest.FilePart part : request.getExtras()) {
                    multipart.addFormDataPart(part.name, part.fileName, part.body);
                }
                body = multipart.build();
            }
            builder.url(request.url).method(request.method.name(), body);
        }
        // Caller headers are set first, so the check below can see an Authorization header the
        // caller supplied.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The session token goes only to the app's own server, and only when the caller set none.
        Token token = PreferencesStore.getInstance().getSession();
        NetworkConstants constants = NetworkConstants.getInstance();
        // Matching is by URL prefix, so an address on another host, such as the WeChat one, gets
        // no token.
        if (token != null && !request.getHeaders().containsKey("Authorization")
                && (request.url.startsWith(constants.getHost()) || request.url.startsWith(constants.getHubHost()))) {
            builder.header("Authorization", "token " + token.token);
        }
        return builder.build();
    }
}

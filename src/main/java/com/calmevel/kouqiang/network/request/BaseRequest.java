package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Base of all requests: url, method, params, headers and file parts. Serializable so a request can
 * travel as an Intent extra; file parts are not kept across that.
 */
public class BaseRequest implements Serializable {

    public String url;
    public KoalaRequestType method;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private transient List<FilePart> extras;

    public BaseRequest() {
    }

    public BaseRequest(String url, KoalaRequestType method) {
        this.url = url;
        this.method = method;
    }

    /**
     * A null value is kept here but not sent.
     */
    public BaseRequest addParams(String name, String value) {
        params.put(name, value);
        return this;
    }

    public void addHeaders(String name, String value) {
        headers.put(name, value);
    }

    public void addExtra(FilePart part) {
        getExtras().add(part);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public List<FilePart> getExtras() {
        if (extras == null) {
            extras = new ArrayList<>();
        }
        return extras;
    }

    /**
     * A file part of a multipart body.
     */
    public static class FilePart {
        public final String name;
        public final String fileName;
        public final RequestBody body;

        public FilePart(String name, String fileName, RequestBody body) {
            this.name = name;
            this.fileName = fileName;
            this.body = body;
        }
    }
}

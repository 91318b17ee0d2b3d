/*
 * Base of every response here: Serializable, with call metadata (status code, error, originating
 * request, headers) in transient fields that serialization skips.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.koalahttp.KoalaError;
import com.calmevel.kouqiang.network.request.BaseRequest;

import java.io.Serializable;

import okhttp3.Headers;

/**
 * 请求返回数据的基础模型。
 */
public class BaseResponse implements Serializable{
    public transient int respCode;
    public transient KoalaError respError = new KoalaError();
    public transient BaseRequest baseRequest;
    public transient Headers headers;

    /**
     * Empty hook that subclasses may override.
     */
    public void onResponseFinish(){}
}

package com.calmevel.kouqiang.network.koalahttp;

import android.os.Handler;
import android.os.Looper;

import com.calmevel.kouqiang.network.response.BaseResponse;

import java.lang.reflect.ParameterizedType;

/**
 * Receives a request's response, on the main thread unless MODE.BACKGROUND is given. The response
 * class is the type argument of the subclass.
 */
public abstract class KoalaTaskListener<T extends BaseResponse> {

    public enum MODE {
        MAIN, BACKGROUND
    }

    private final MODE mode;

    public KoalaTaskListener() {
        this(MODE.MAIN);
    }

    public KoalaTaskListener(MODE mode) {
        this.mode = mode;
    }

    /**
     * Called once with a non-null result, respCode 0 on success.
     */
    protected abstract void onResponse(T result);

    /**
     * Called after onResponse, on success and on failure.
     */
    protected void onFinish() {
    }

    @SuppressWarnings("unchecked")
    Class<T> getResponseClass() {
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    void deliver(final T result) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    onResponse(result);
                } finally {
                    onFinish();
                }
            }
        };
        if (mode == MODE.BACKGROUND) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}

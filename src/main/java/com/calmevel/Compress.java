/*
 * Wraps a native video-compression library. Loading the class loads the native libraries, and the
 * constructor hands native setup a weak reference to this object. setDataSource runs the native
 * job on a new thread. Native code reports back through postEventFromNative, which turns start and
 * end messages into VideoCompressEvent posts on the event bus.
 */
package com.calmevel;

import android.util.Log;

import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.media.VideoCompressEvent;

import java.lang.ref.WeakReference;

public class Compress {

    static {
        // Every library loads once, when the class is first used; a name that does not resolve to
        // a packaged library throws UnsatisfiedLinkError.
        System.loadLibrary("x264-148");
        System.loadLibrary("compress");
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("avdevice-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("postproc-53");
    }

    final static String TAG = "Compress";
    static int MSG_TEST = 0;
    static int MSG_START = 1;
    static int MSG_END = 2;

    public Compress() {
        // Because the reference is weak, holding it on the native side does not keep this object
        // reachable.
        native_setup(new WeakReference(this));
    }

    public void setDataSource(final String src, final String dest, final String ratio, final String rate) {
        // Returns at once, and the native call runs on its own thread, so callers learn that it
        // finished only from the end event.
        new Thread(new Runnable() {
            @Override
            public void run() {
                _setDataSource(src, dest, ratio, rate);
            }
        }).start();
    }


    private native void _setDataSource(String src, String dest, String ratio, String rate);

    private native void native_setup(Object weak_this);

    private native void native_finalize();

    // Called from native code to report compression progress
    private static void postEventFromNative(Object weak_thiz, int what,
                                            int arg0, String arg1) {
        // Start posts an event with false and end posts one with true. arg0 and arg1 are only
        // logged, and weak_thiz is ignored. MSG_TEST and any other value post nothing.
        if (what == MSG_START) {
            Log.d(TAG, "start " + arg0 + " & " + arg1);
            EventBus.getDefault().post(new VideoCompressEvent(false));
        } else if (what == MSG_END) {
            Log.d(TAG, "end " + arg0 + " & " + arg1);
            EventBus.getDefault().post(new VideoCompressEvent(true));
        }
    }
}

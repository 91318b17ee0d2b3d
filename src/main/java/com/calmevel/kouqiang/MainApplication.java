/*
 * Sets up the app's shared services when the process starts: image loading, the cloud backend with
 * keys from manifest meta-data, the WeChat and Weibo APIs, crash reporting, and a lifecycle
 * counter that opens and closes chat. It keeps a static handle to itself for getApp() and caches
 * manifest values for the getters. It also holds a static list of screens that clearActivities can
 * finish at once, sparing the one given to setCurrentActivity.
 */
package com.calmevel.kouqiang;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.calmevel.kouqiang.moretype.GlobalViewType;
import com.calmevel.kouqiang.ui.function.im.IMController;
import com.calmevel.kouqiang.utils.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainApplication extends MultiDexApplication {

    /**
     * A copy-on-write list: each add or remove copies the backing array, so a reader walking it
     * never sees a change partway through.
     */
    public static List<Activity> activityList = new CopyOnWriteArrayList<>();

    /**
     * Null until onCreate runs. volatile makes the write visible to other threads that call
     * getApp().
     */
    private static volatile MainApplication mApp = null;

    /**
     * Set only through setCurrentActivity; clearActivities leaves this screen unfinished.
     */
    private static Activity currentActivity;

    public static MainApplication getApp() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before anything below calls getApp(); the Weibo setup further down
        // relies on it.
        mApp = this;
        GlobalViewType.register();

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(getApplicationContext())
                .setDownsampleEnabled(true)
                .build();
        // With downsampling on, the image pipeline can decode large pictures at a reduced size
        // instead of full resolution.
        Fresco.initialize(mApp, config);

        // These empty defaults are what the backend receives if the package lookup below fails.
        String app_id = "";
        String app_key = "";
        try {
            // Each call fetches ApplicationInfo again, and the keys come from the manifest's
            // meta-data bundle.
            app_id = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_id");
            app_key = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("leancloud_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AVOSCloud.initialize(this, app_id, app_key);
        AVAnalytics.enableCrashReport(getApplicationContext(), false);
        AVOSCloud.setDebugLogEnabled(false);

        String wxId;
        try {
            // If the lookup throws, this field and the ones read after it keep their previous
            // value, which is null in a fresh process.
            wxId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            api = WXAPIFactory.createWXAPI(this, wxId, false);
            WBAppid = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            WBUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            WBScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
            wechat_login = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_login");
            weibo_login = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_login");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // The process name is read from /proc. A null name counts as the main process on the next
        // line.
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the main process uploads crash reports
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

        // Must run after the meta-data block, because it uses the Weibo app id read there.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, getApp().getWBAppid());
        mWeiboShareAPI.registerApp();

        // The chat socket stays open while any of the app's screens is in front: it opens when
        // the first one starts and closes when the last one stops.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // The number of this app's screens that are currently started. It is touched only by
            // these callbacks.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old value, so only the first start (0 becomes 1)
                // opens chat. When the next screen starts before the previous one stops, the count
                // goes 1, 2, 1, and chat stays open.
                if (started++ == 0) IMController.getInstance().openIM();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--started == 0) IMController.getInstance().closeIM();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public IWeiboShareAPI getWeiboShareAPI() {
        return mWeiboShareAPI;
    }

    private IWeiboShareAPI mWeiboShareAPI;
    private IWXAPI api;

    public IWXAPI getWxApi() {
        return api;
    }

    public String getWBAppid() {
        return WBAppid;
    }

    public String getWBUrl() {
        return WBUrl;
    }

    public String getWBScope() {
        return WBScope;
    }

    /**
     * Filled from manifest meta-data in onCreate and read back through the getters and the allow
     * methods.
     */
    private String WBAppid;
    private String WBUrl;
    private String WBScope;
    private String wechat_login;
    private String weibo_login;

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static boolean isHub = false;

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim removes surrounding characters at or below
     * space, NUL included. Any error prints a stack trace and returns null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid
                    + "/cmdline"));
            String processName = reader.readLine();
            if (!StringUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Returns null when the package lookup fails.
     */
    public String getVersionName() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the wechat_login meta-data string is exactly "1".
     */
    public boolean allowWxLogin() {
        return wechat_login.equals("1");
    }

    public boolean allowWbLogin() {
        return weibo_login.equals("1");
    }

    /**
     * Within this class, entries leave the list only through clearActivities.
     */
    public static void addActivity(Activity act) {
        activityList.add(act);
    }

    /**
     * Example with list [A, B, C] and current B: B is removed without finishing. Then C and A are
     * finished and removed, walking from the end, and the list ends empty. Walking backwards keeps
     * the index valid after each removal.
     */
    public static void clearActivities() {
        if (currentActivity != null && activityList.contains(currentActivity)) {
            activityList.remove(currentActivity);
        }
        for (int i = activityList.size() - 1; i >= 0; i--) {
            Activity act = activityList.get(i);
            act.finish();
            activityList.remove(act);
        }
        if (activityList.size() == 0) {
            activityList.clear();
        }
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}

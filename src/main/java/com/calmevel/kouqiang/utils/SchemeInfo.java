/*
 * Maps three shopping-app URL schemes to a display name and a package name, both read from string
 * resources, and checks whether the app for a scheme is installed. The maps are filled once in a
 * static block using the application context, so the class must not load before the application
 * object exists.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemeInfo {

    public static Context context = MainApplication.getApp();
    public static Map<String, String> schemeMap = new HashMap<>();
    public static Map<String, String> packNameMap = new HashMap<>();
    static {
        schemeMap.put("openapp.jdmobile", context.getString(R.string.jd));
        packNameMap.put("openapp.jdmobile", context.getString(R.string.jd_app_name));

        schemeMap.put("taobao", context.getString(R.string.taobao));
        packNameMap.put("taobao", context.getString(R.string.taobao_app_name));

        schemeMap.put("tmall", context.getString(R.string.tmail));
        packNameMap.put("tmall", context.getString(R.string.tmail_app_name));
    }

    public static String getNameByScheme(String scheme){
        // Unknown schemes yield an empty string rather than null.
        return schemeMap.containsKey(scheme)?schemeMap.get(scheme):"";
    }

    //判断是否存在该app
    public static boolean isInstalled(String scheme) {
        boolean hasInstalled = false;
        // Only known schemes are checked; each installed package is scanned and its name is
        // compared without regard to case against the mapped package name.
        if(schemeMap.containsKey(scheme)){
            String packageName =packNameMap.get(scheme);
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo pi = pinfo.get(i);
                if (pi.packageName.equalsIgnoreCase(packageName)){
                    hasInstalled = true;
                    break;
                }
            }
        }else{
            hasInstalled = false;
        }
        return hasInstalled;
    }
}

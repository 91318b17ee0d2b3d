/*
 * Maps report reasons, keyed by their localized labels from string resources, to fixed codes,
 * filling the map once when the class loads.
 */
package com.calmevel.kouqiang.utils;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportS implements Serializable {

    public static Map<String, String> reportMap = new HashMap<>();

    static {
        MainApplication app = MainApplication.getApp();
        reportMap.put(app.getString(R.string.porno),"porno");
        reportMap.put(app.getString(R.string.ad),"ad");
        reportMap.put(app.getString(R.string.fraud),"fraud");
        reportMap.put(app.getString(R.string.other),"other");
    }
    /**
     * Returns null for any label not among the four.
     */
    public  static  String getReportByName(String name){
        return reportMap.get(name);
    }
}

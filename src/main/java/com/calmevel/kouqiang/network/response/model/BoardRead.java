/*
 * Pairs a ts string, starting at "0", with a map from string keys to ReadData.
 */
package com.calmevel.kouqiang.network.response.model;

import java.util.HashMap;
import java.util.Map;

public class BoardRead {
    public String ts = "0";
    public Map<String, ReadData> readDataList = new HashMap<>();

}

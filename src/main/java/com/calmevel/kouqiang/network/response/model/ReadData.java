/*
 * Holds a map of string pairs and a boardSize string that starts at "0".
 */
package com.calmevel.kouqiang.network.response.model;

import java.util.HashMap;
import java.util.Map;

public class ReadData {
    public Map<String, String> todayRead = new HashMap<>();
    public String boardSize = "0";
}

/*
 * Returns true as soon as an element equals boardId, and false otherwise, including for an empty
 * list; list elements must be non-null.
 */
package com.calmevel.kouqiang.utils;

import java.util.List;

public class PermissionUtils {
    public static boolean checkPermission(String boardId, List<String> action) {

        boolean isHasBoard = false;
        for (String str : action) {
            if (str.equals(boardId)) {
                isHasBoard = true;
                break;
            } else {
                isHasBoard = false;
            }
        }
        return isHasBoard;
    }
}

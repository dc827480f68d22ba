/*
 * Keeps one static counter that addUiCount raises and reduceUiCount lowers; isForeground reports
 * whether it is above zero.
 */
package com.tallalix.updateself.util;

public class UiCountUtils {
    private static int activityCount = 0;

    public static void addUiCount(){
        activityCount = activityCount + 1;
    }

    public static void reduceUiCount(){
        activityCount = activityCount - 1;
    }

    public static boolean isForeground(){
        return activityCount > 0;
    }
}

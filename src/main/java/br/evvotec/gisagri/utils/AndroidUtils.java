/*
 * Returns device details as strings: a fixed e-mail value, the SDK level as a decimal number, and
 * manufacturer, product and model.
 */
package br.evvotec.gisagri.utils;

import android.os.Build;

public class AndroidUtils {

    public static String getPrimaryEmail() {
       return "unknow";
    }

    public static String getAndroidVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    public static String getDeviceInfo() {
        return (Build.MANUFACTURER + " " + Build.PRODUCT + " (" + Build.MODEL + ")");
    }
}

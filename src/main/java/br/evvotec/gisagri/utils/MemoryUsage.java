/*
 * Builds one log line from the JVM heap figures and the ActivityManager memory snapshot, all in
 * whole megabytes.
 */
package br.evvotec.gisagri.utils;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUsage {

    private static final long MB = 1024 * 1024;

    /**
     * A line for the log: the app's heap in use and its limit, and the device's free memory, in
     * MB, e.g. "heap 42/256 MB, device free 1024/3800 MB, low memory: false".
     */
    public static String getMemoryUsage(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the memory the runtime has taken minus what is free in it. For example, 50
        // MB taken and 8 MB free gives 42. Integer division drops the fraction.
        long heapUsed = (runtime.totalMemory() - runtime.freeMemory()) / MB;
        long heapMax = runtime.maxMemory() / MB;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryInfo fills the object passed in; availMem, totalMem and lowMemory are read from
        // it afterwards.
        activityManager.getMemoryInfo(memoryInfo);

        return "heap " + heapUsed + "/" + heapMax + " MB, device free " + (memoryInfo.availMem / MB) + "/" + (memoryInfo.totalMem / MB)
                + " MB, low memory: " + memoryInfo.lowMemory;
    }
}

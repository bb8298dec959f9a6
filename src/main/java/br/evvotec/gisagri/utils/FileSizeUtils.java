/*
 * Formats a byte count in 1024-based units up to TB, so 1536 gives "1.5 KB". Zero or a negative
 * size gives an empty string.
 */
package br.evvotec.gisagri.utils;

import java.text.DecimalFormat;

public class FileSizeUtils {

    public static String readableFileSize(long size) {
        if(size <= 0) return "";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}

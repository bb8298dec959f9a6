/*
 * Date parsing shared by the DAOs, turning stored text into a Date and logging instead of
 * throwing.
 */
package br.evvotec.gisagri.dao;

import br.evvotec.gisagri.utils.ExceptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the DAOs.
 */
public class UtilsDAO {

    /**
     * Reads a date in the form the DAOs write it, "yyyy-MM-dd HH:mm:ss" (DAO.getDateTime). Server
     * dates "yyyy-MM-ddTHH:mm:ss" are passed with the T replaced by a space. Text after the
     * seconds is ignored. Returns null for null or unreadable text; the failure is logged.
     */
    public static Date parseDBStringToDate(String dateString) {
        if (dateString == null)
            return null;

        try {
            // A new formatter is made on every call, because SimpleDateFormat keeps parse state
            // and must not be shared across threads. It is lenient by default, so a month of 13
            // rolls into the next year instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            ExceptionManager.writeLog("UtilsDAO", "parseDBStringToDate", e);
            return null;
        }
    }
}

/*
 * Static helpers that turn a hemisphere-suffixed coordinate into signed decimal degrees and format
 * a last-sync date as localized, relative text.
 */
package br.evvotec.gisagri.utils;

import br.evvotec.gisagri.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Extentions {

    /**
     * Drops the last character, which is taken as the hemisphere letter, and negates the number if
     * the string contains "S" or "W" anywhere. For example, "23.5S" gives -23.5 and "46.6E" gives
     * 46.6.
     */
    public static double toDecimalDegress(String coordinateString) {
        if (coordinateString.contains("S") || coordinateString.contains("W"))
            return Double.parseDouble("-"+coordinateString.substring(0, coordinateString.length() - 1));
        else
            return Double.parseDouble(coordinateString.substring(0, coordinateString.length() - 1));
    }

    /**
     * Picks one of four forms by comparing the date's day of the year with today's. If it is the
     * same day, the "today" label is used with HH:mm. If it is one day earlier, the "yesterday"
     * label is used with HH:mm. If it is fewer than five days earlier, the weekday name is used
     * with HH:mm. Anything else gets the dd/MM/yyyy template.
     */
    public static String formatTextLastSync(Date dateTime) {
        if(dateTime == null)
            return "";

        try {
            Calendar dateTimeCal = Calendar.getInstance();
            dateTimeCal.setTime(dateTime);

            Calendar hoje = Calendar.getInstance();
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat hora = new SimpleDateFormat("HH:mm");
            DateFormat diaSemana = new SimpleDateFormat("EEEE");
            // Each check also requires the same calendar year, so any date from a previous year
            // skips the relative forms and falls through to the full-date text.
            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)==dateTimeCal.get(Calendar.DAY_OF_YEAR)) //hoje
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), GISagriApplication.getAppContext().getString(R.string.label_today), hora.format(dateTime));

            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)-dateTimeCal.get(Calendar.DAY_OF_YEAR)==1) //ontem
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), GISagriApplication.getAppContext().getString(R.string.label_yesterday), hora.format(dateTime));

            // Reached only after the two checks above fail, so here the day difference is between
            // 2 and 4. For example, a sync three days ago shows the weekday name and time.
            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)-dateTimeCal.get(Calendar.DAY_OF_YEAR)<5) //últimos dias
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), diaSemana.format(dateTime), hora.format(dateTime));

            return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_dia), df.format(dateTime));
        }
        catch (Exception e) {
            // Any exception is logged and replaced by the localized error string, so callers
            // always receive text for a non-null date.
            ExceptionManager.writeLog("Extentions", "formatTextLastSync", e);
            return GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_error);
        }
    }

    /**
     * Builds the same text as formatTextLastSync by identical steps, including the same log tag on
     * failure.
     */
    public static String formatTextLastSyncAuto(Date dateTime) {
        if(dateTime == null)
            return "";

        try {
            Calendar dateTimeCal = Calendar.getInstance();
            dateTimeCal.setTime(dateTime);

            Calendar hoje = Calendar.getInstance();
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat hora = new SimpleDateFormat("HH:mm");
            DateFormat diaSemana = new SimpleDateFormat("EEEE");
            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)==dateTimeCal.get(Calendar.DAY_OF_YEAR)) //hoje
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), GISagriApplication.getAppContext().getString(R.string.label_today), hora.format(dateTime));

            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)-dateTimeCal.get(Calendar.DAY_OF_YEAR)==1) //ontem
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), GISagriApplication.getAppContext().getString(R.string.label_yesterday), hora.format(dateTime));

            if(hoje.get(Calendar.YEAR)==dateTimeCal.get(Calendar.YEAR) && hoje.get(Calendar.DAY_OF_YEAR)-dateTimeCal.get(Calendar.DAY_OF_YEAR)<5) //últimos dias
                return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao), diaSemana.format(dateTime), hora.format(dateTime));

            return String.format(GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_dia), df.format(dateTime));
        }
        catch (Exception e) {
            ExceptionManager.writeLog("Extentions", "formatTextLastSync", e);
            return GISagriApplication.getAppContext().getString(R.string.data_ultima_atualizacao_error);
        }
    }

}

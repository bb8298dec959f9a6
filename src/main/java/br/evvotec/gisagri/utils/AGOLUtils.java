package br.evvotec.gisagri.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Classe utilitaria para organizar métodos para os agol
 */
public class AGOLUtils {

    //As validações a seguir são relacionadas ao login ESRI
    //Método capaz de fornecer quantos dias o usuário está logado.
    public static Long getTempoLogado() {
        // Returns whole days since the stored ESRI login date, or null when no date is stored or
        // it cannot be parsed.
        String strDate = PreferenceManager.getInstance().getGeneralPreferences("dateESRILogin");
        if(strDate != null && !strDate.isEmpty()) {
            try {
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date cdate = formatter.parse(strDate);
                // The parsed date is midnight local time and division truncates, so 34 hours since
                // that midnight counts as 1 day.
                return (new Date().getTime() - cdate.getTime()) / (24 * 60 * 60 * 1000);
            } catch (Exception e) {
                ExceptionManager.writeLog("AGOLUtils", "getTempoLogado", e);
            }
        }

        return null;
    }

    //Método capaz de fornecer a quantidade de dias restantes a serem utilizados antes de expirar.
    public static Long getTempoParaExpirar() {
        Long tempoLogado = getTempoLogado();
        if (tempoLogado != null && tempoLogado >= 0) {
            //Dias configurados para expirar menos os dias já logado
            Long agolDaysToExpire = Long.parseLong(PreferenceManager.getInstance().getGeneralPreferences("AgolDaysToExpire"));
            // For example, 30 configured days and 12 days logged leaves 18 days.
            Long toExpire = agolDaysToExpire - tempoLogado;
            return toExpire;
        }

        return null;
    }

    //Método capaz de informar se está expirado, para isso utiliza a quantidade de dias informado na configuração.
    public static boolean isLoginExpirado() {
        Long tempoParaExpirar = getTempoParaExpirar();
        // Expired at zero or fewer days left. Without a stored login date this is never expired.
        return tempoParaExpirar != null && tempoParaExpirar <= 0;
    }

}

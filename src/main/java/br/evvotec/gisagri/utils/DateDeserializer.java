/*
 * Lets Gson turn a JSON string into a Date by swapping every "T" for a space and passing the
 * result to UtilsDAO.parseDBStringToDate, which does the actual parsing.
 */
package br.evvotec.gisagri.utils;

import br.evvotec.gisagri.dao.UtilsDAO;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson reader for the servers' dates, "yyyy-MM-ddTHH:mm:ss" (anything after the seconds, such as
 * milliseconds or a zone, is ignored).
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The result, and any failure on a malformed string, come from
        // UtilsDAO.parseDBStringToDate.
        return UtilsDAO.parseDBStringToDate(json.getAsString().replace("T", " "));
    }
}

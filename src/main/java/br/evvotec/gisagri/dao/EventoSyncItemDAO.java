/*
 * Stores one row per item handled during a synchronisation run, linked to its run by cd_sync. Each
 * row records the event code, whether it succeeded, the returned code on success or an error
 * message on failure. saveEventHistory turns a raw result into an EventoItemSync and inserts it
 * through the inherited insert. On success it has the run table increment its success count. The
 * DatabaseObject overrides write null fields as NULL columns and read them back as null.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.models.EventoItemSync;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventoSyncItemDAO extends DatabaseObject<EventoItemSync>
        implements ITable{

    private final String TABLE_NAME = "GIS_EVENTO_ITEM_SINCRONIZACAO";

    /**
     * Colunas do banco */
    public final String
            COLUMN_CD_ITEM_SYNC = "cd_item_sync",
            COLUMN_CD_SYNC = "cd_sync",
            COLUMN_STATUS = "status",
            COLUMN_MENSAGEM = "mensagem",
            COLUMN_CD_EVENTO = "cd_evento",
            COLUMN_CD_EVENTO_SYNC = "cd_evento_sync";


    public EventoSyncItemDAO(){

    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected String getColumnsAndTypes() {
        return COLUMN_CD_ITEM_SYNC + " integer primary key autoincrement, " +
                COLUMN_CD_SYNC + " integer, " +
                COLUMN_STATUS + " text, " +
                COLUMN_MENSAGEM + " text, " +
                COLUMN_CD_EVENTO + " integer, " +
                COLUMN_CD_EVENTO_SYNC + " integer ";
    }

    @Override
    protected ContentValues getContentValues(EventoItemSync pObject) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_SYNC, pObject.getCdSync());
        if (pObject.isSucesso() != null){
            values.put(COLUMN_STATUS, pObject.isSucesso() ? "true" : "false");
        }
        if (pObject.getErrorMessage() != null){
            values.put(COLUMN_MENSAGEM, pObject.getErrorMessage());
        }
        values.put(COLUMN_CD_EVENTO, pObject.getCdEvento());
        if (pObject.getCdEventoSync() != null){
            values.put(COLUMN_CD_EVENTO_SYNC, pObject.getCdEventoSync());
        }
        return values;
    }

    @Override
    protected EventoItemSync getFromCursor(Cursor cursor) {

        return new EventoItemSync(
            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_ITEM_SYNC)),
            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)),
            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO)),
            cursor.isNull(cursor.getColumnIndex(COLUMN_CD_EVENTO_SYNC)) ? null : cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO_SYNC)),
            cursor.isNull(cursor.getColumnIndex(COLUMN_STATUS)) ? null : "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))),
            cursor.isNull(cursor.getColumnIndex(COLUMN_MENSAGEM)) ? null : cursor.getString(cursor.getColumnIndex(COLUMN_MENSAGEM))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        return new ArrayList<String>(){{
            add(COLUMN_CD_ITEM_SYNC);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(EventoItemSync pObject) {
        return new String[]{String.valueOf(pObject.getCdItemSync())};
    }

    /**
     * On success, result must be an Integer whose value becomes cd_evento_sync; any other type
     * throws ClassCastException, which the outer catch logs, and nothing is saved. On failure, the
     * text of result is parsed as JSON and its Exception field becomes the message. No exception
     * leaves this method.
     */
    public void saveEventHistory(Long cdSync, Object result, Long cdEvento, boolean status){

        try{

            EventoItemSync item;

            if (status){
                item = new EventoItemSync(0, cdSync, cdEvento, Long.valueOf(((Integer) result).intValue()), true, null);
            }else{
                String message = null;
                try {
                    message = new JSONObject(result.toString()).getString("Exception");
                } catch (JSONException e) {
                    ExceptionManager.writeLog(getClass().getSimpleName(), "saveEventHistory", e);
                    // If the text is not JSON or has no Exception field, the JSONException's own
                    // message is stored instead.
                    message = e.getMessage();
                }
                item = new EventoItemSync(0, cdSync, cdEvento, null, false, message);
            }

            saveEventoSync(item);
        }catch (Exception e){
            ExceptionManager.writeLog(getClass().getName(), "saveEventHistory", e);
        }
    }

    /**
     * isSucesso is unboxed here, which relies on saveEventHistory always setting it to true or
     * false. The success count of the run is incremented in a separate statement after insert is
     * called.
     */
    private void saveEventoSync(EventoItemSync pEventoItem){
        insert(pEventoItem);
        if (pEventoItem.isSucesso()){
            Database.TABLE_GIS_EVENTO_SYNC.updateSuccessCount(pEventoItem.getCdSync());
        }
    }

}

/*
 * Stores one header row per synchronisation run: when it ran, how many items it had and how many
 * succeeded. It reads those runs back together with their item rows. The DatabaseObject overrides
 * supply the column definitions, the ContentValues mapping and the cursor mapping, with cd_sync as
 * the only key. createEventHist inserts a run and returns its cd_sync, which item rows carry in
 * their own cd_sync column. EventoSyncItemDAO increments a run's success count through
 * updateSuccessCount. getEventoSyncList and deleteOld split rows at the same cutoff fifteen days
 * back.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.models.EventoItemSync;
import br.evvotec.gisagri.models.EventoSync;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventoSyncDAO extends DatabaseObject<EventoSync>
                        implements ITable {



    private final String TABLE_NAME = "GIS_EVENTO_SINCRONIZACAO";

    /**
     * Colunas do banco */
    public final String
            COLUMN_CD_SYNC = "cd_sync",
            COLUMN_DATA_SYNC = "data_sync",
            COLUMN_ITENS_SUCESSO = "itens_sucesso",
            COLUMN_TOTAL_ITENS = "total_itens";


    public EventoSyncDAO(){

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
        // cd_sync is autoincrement, so ids start at 1, only grow and are not reused; the grouping
        // in getEventoSyncList depends on them never being 0.
        return COLUMN_CD_SYNC + " integer primary key autoincrement, " +
                COLUMN_DATA_SYNC + " datetime, " +
                COLUMN_ITENS_SUCESSO + " integer, " +
                COLUMN_TOTAL_ITENS + " integer ";
    }

    @Override
    protected ContentValues getContentValues(EventoSync pObject) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_SYNC, getDateTime(pObject.getDataSync()));
        values.put(COLUMN_ITENS_SUCESSO, pObject.getItensSucesso());
        values.put(COLUMN_TOTAL_ITENS, pObject.getTotalItens());
        return values;
    }

    @Override
    protected EventoSync getFromCursor(Cursor cursor) {
        // Builds the header only; unlike getEventoSyncList it leaves the item list unset.
        return new EventoSync(
                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)),
                UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_SYNC))),
                cursor.getInt(cursor.getColumnIndex(COLUMN_ITENS_SUCESSO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_ITENS))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        return new ArrayList<String>(){{
            add(COLUMN_CD_SYNC);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(EventoSync pObject) {
        return new String[]{String.valueOf(pObject.getCdEventoSync())};
    }


    /**
     * Returns runs newer than fifteen days with their items attached, in cd_sync order. The inner
     * join drops runs that have no item rows, and an empty result gives an empty list. Unlike the
     * other methods here, a failure is logged and then rethrown to the caller.
     */
    public ArrayList<EventoSync> getEventoSyncList() {

        ArrayList<EventoSync> eventoSyncArrayList = new ArrayList<>();
        Cursor cursor = null;

        try {
            open();

            // Columns are qualified with the table name because both tables have cd_sync; the item
            // table's cd_sync is not selected, so getColumnIndex(COLUMN_CD_SYNC) below finds the
            // header's. The ORDER BY is what lets the loop group rows.
            String sql = "SELECT " +
                        TABLE_NAME + "." + COLUMN_CD_SYNC + ", " +
                        TABLE_NAME + "." + COLUMN_DATA_SYNC + ", " +
                        TABLE_NAME + "." + COLUMN_ITENS_SUCESSO + ", " +
                        TABLE_NAME + "." + COLUMN_TOTAL_ITENS + ", " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_ITEM_SYNC + ", " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS + ", " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM + ", " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO + ", " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC +
                        " FROM " + TABLE_NAME +
                        " INNER JOIN " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " ON " +
                        TABLE_NAME + "." + COLUMN_CD_SYNC + "=" + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_SYNC +
                        " WHERE data_sync > ?" +
                        " ORDER BY " + TABLE_NAME + "." + COLUMN_CD_SYNC + ";";

            cursor = database.rawQuery(sql, new String[]{getDateTime(get15DaysAgo())});

            // On an empty result isAfterLast is already true, so the loop is skipped.
            cursor.moveToFirst();

            // Starting at 0 makes the first row always open a header, since autoincrement ids
            // begin at 1.
            long id = 0;

            EventoSync eventoSync = null;

            // rows come ordered by sync id; a new header starts whenever the id changes
            while (!cursor.isAfterLast()){
                // Example: rows with cd_sync 4, 4, 9 produce two EventoSync objects, the first
                // holding two items and the second one.
                if (cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)) != id){
                    id = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC));

                    eventoSync = new EventoSync();
                    eventoSync.setCdEventoSync(id);
                    eventoSync.setDataSync(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_SYNC))));
                    eventoSync.setItensSucesso(cursor.getInt(cursor.getColumnIndex(COLUMN_ITENS_SUCESSO)));
                    eventoSync.setTotalItens(cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_ITENS)));
                    eventoSync.setEventoItemSyncList(new ArrayList<>());
                    eventoSyncArrayList.add(eventoSync);
                }

                // Each item gets the current header id. A NULL cd_evento_sync or status becomes
                // null. Status text equal to true in any letter case becomes true, and any other
                // text false. A NULL message becomes an empty string here, whereas
                // EventoSyncItemDAO.getFromCursor keeps it null.
                EventoItemSync item = new EventoItemSync(
                    cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_ITEM_SYNC)),
                    id,
                    cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO)),
                    cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC)) ? null : cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC)),
                    cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS)) ? null : "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS))),
                    cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM)) ? "" : cursor.getString(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM))
                );

                eventoSync.getEventoItemSyncList().add(item);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getSimpleName(), "getEventoSyncList", e);
            throw e;
        }finally {
            if (cursor != null){
                cursor.close();
            }
            close();
        }

        return eventoSyncArrayList;
    }

    /**
     * Inserts a run dated now with zero successes and itensAdded as its total, and returns the
     * cd_sync SQLite assigned. The 0 passed as id is ignored because getContentValues leaves
     * cd_sync out. Returns null when insert gives -1 or an exception is logged.
     */
    public Long createEventHist(int itensAdded) {

        EventoSync eventoSync = new EventoSync(0, new Date(System.currentTimeMillis()), 0, itensAdded);

        try {
            open();
            long result = database.insert(TABLE_NAME, null, getContentValues(eventoSync));
            return result == -1 ? null : result;
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getSimpleName(), "createEventHist", e);
        }finally {
            close();
        }

        return null;

    }


    public void updateSuccessCount(long cdSync){
        // The counter is incremented inside the UPDATE itself, so no read of the current value is
        // needed; cdSync is a long, so concatenating it yields a plain number. A cdSync matching
        // no row changes nothing and raises no error.
        String sql = "UPDATE " + TABLE_NAME + " SET " + COLUMN_ITENS_SUCESSO + " = " + COLUMN_ITENS_SUCESSO + " + 1 WHERE " + COLUMN_CD_SYNC + " = " + cdSync + ";";
        try{
            open();

            database.execSQL(sql);
        }catch (Exception e){
            ExceptionManager.writeLog(getClass().getSimpleName(), "updateSuccessCount", e);
        }finally {
            close();
        }
    }


    /**
     * Removes runs dated on or before the cutoff, the exact complement of the data_sync > ? filter
     * in getEventoSyncList; item rows of those runs are left in their own table.
     */
    public void deleteOld(){
        try{
            open();

            database.delete(TABLE_NAME, COLUMN_DATA_SYNC + "<=?", new String[]{getDateTime(get15DaysAgo())});

        }catch (Exception e){
            ExceptionManager.writeLog(getClass().getSimpleName(), "deleteOld", e);
        }finally {
            close();
        }
    }

    /**
     * Subtracts 15 calendar days from now in the default time zone, keeping the time of day; add
     * carries across months and years, so 10 January 12:00 becomes 26 December 12:00 of the
     * previous year.
     */
    private Date get15DaysAgo(){
        Date now = new Date(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DAY_OF_YEAR, -15);

        return cal.getTime();
    }



}

/*
 * Keeps a single column-size setting in a SQLite table on the device. create builds the table from
 * the CREATE_TABLE text. insert replaces whatever rows exist with one new row, and getColumnsSize
 * and selectAll read the stored size back. Each data method opens the inherited database before
 * its work and closes it in a finally block.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.ColumnsSizeModel;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class ColumnsSizeDAO extends DAO implements ITable {

    public String TABLE_NAME = "COLUMNS_SIZE";
    public String COLUMN_CD_COLUMNS_SIZE = "cd_columns_size";
    public String COLUMN_COLUMN_DCR = "column_description";
    public String COLUMN_COLUMN_VALUE = "column_size";

    /**
     * Built once when the object is constructed, from the public name fields above, so reassigning
     * those fields later does not change this statement.
     */
    private String CREATE_TABLE = " create table " +
            "if not exists "
            + TABLE_NAME +
            " (" + COLUMN_CD_COLUMNS_SIZE + " integer primary key autoincrement,  " +
            COLUMN_COLUMN_DCR + " text, " +
            COLUMN_COLUMN_VALUE + " integer" +
            ")" + ";";


    public String getCreateTable() {
        return CREATE_TABLE;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (SQLException e) {
            String where = "create";
            ExceptionManager.writeLog("ColumnsSizeDao", where,e);
        }
    }

    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null model is ignored before the database is opened, so nothing is deleted in that case.
     */
    public void insert(ColumnsSizeModel columns){
        if(columns == null)
            return;

        ContentValues values = new ContentValues();
        values.put(COLUMN_COLUMN_DCR, columns.getDcrEvento());
        values.put(COLUMN_COLUMN_VALUE, columns.getDcrEventoValue());
        open();
        try{
            // Every row is deleted before the insert, which keeps the table at one row written by
            // this method. Readers that take the first row therefore get the latest value.
            database.delete(TABLE_NAME,null,null);
            database.insertOrThrow(TABLE_NAME, null, values);
        } catch (SQLException e) {
            String where = "insert";
            ExceptionManager.writeLog("ColumnsSizeDao", where,e);
        } finally {
            close();
        }
    }

    public ColumnsSizeModel getColumnsSize(){
        ColumnsSizeModel data = new ColumnsSizeModel();
        try {
            open();
            // Only column_size is copied into the model; the description column is not read back.
            Cursor c = database.rawQuery("SELECT * FROM " + TABLE_NAME, null, null);
            while (c.moveToNext()) {

                data.setDcrEventoValue(c.getInt(c.getColumnIndex(COLUMN_COLUMN_VALUE)));

                // Stops after the first row. With an empty table the loop never runs, and the
                // caller gets a freshly constructed model with its default values.
                break;
            }
        } catch (SQLException e) {
                String where = "getColumnsSize";
                ExceptionManager.writeLog("ColumnsSizeDao", where,e);
          }finally {
                close();
            }
        return data;
    }

    public List<ColumnsSizeModel> selectAll() {

        List<ColumnsSizeModel> list = new ArrayList<ColumnsSizeModel>();

        open();
        Cursor c = database.rawQuery("SELECT * FROM " + TABLE_NAME, null, null);
        try {
            while (c.moveToNext()) {
                ColumnsSizeModel data = new ColumnsSizeModel();
                // Builds one model per stored row. Because insert deletes before inserting, rows
                // written through it leave at most one entry here.
                data.setDcrEventoValue(c.getInt(c.getColumnIndex(COLUMN_COLUMN_VALUE)));
                list.add(data);
            }
        } catch (Exception e) {
            String where = "selectAll";
            ExceptionManager.writeLog("ColumnsSizeDao", where,e);
        } finally {
            close();
        }
        return list;
    }

}

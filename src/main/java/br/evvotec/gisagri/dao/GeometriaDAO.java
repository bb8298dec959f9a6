/*
 * Stores and reads the vertices of each event's geometry in GIS_GEOMETRIA, one row per coordinate
 * with its x, y, position and spatial reference id. Rows for an event are written one at a time by
 * insertGeometria and read back ordered by num_coordenada, either as Geometria models or as JSON
 * objects holding the coordinates as strings. No method updates rows, so changing an event's shape
 * takes a delete followed by fresh inserts. Each method opens and closes the inherited connection
 * itself and logs failures instead of throwing.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeometriaDAO extends DAO implements ITable {

  public String TABLE_NAME = "GIS_GEOMETRIA";
  public String COLUMN_CD_GEOMETRIA = "cd_geometria";
  public String COLUMN_CD_EVENTO = "cd_evento";
  public String COLUMN_NUM_COORDENADA = "num_coordenada";
  public String COLUMN_VLR_X = "vlr_x";
  public String COLUMN_VLR_Y = "vlr_y";
  public String COLUMN_WKID = "wkid";

  /**
   * cd_geometria is autoincremented, so inserts leave it out, and each new row gets a rowid larger
   * than any used before in the table.
   */
  private String CREATE_TABLE = " create table  if not exists " +
                                TABLE_NAME +
                                " (" +
                                COLUMN_CD_GEOMETRIA +
                                " integer primary key autoincrement,  " +
                                COLUMN_CD_EVENTO +
                                " integer,  " +
                                COLUMN_NUM_COORDENADA +
                                " integer,  " +
                                COLUMN_VLR_X +
                                " real,  " +
                                COLUMN_VLR_Y +
                                " real,  " +
                                COLUMN_WKID +
                                " integer  " +
                                ");";

  @Override
  public String getCreateTable() {
    return CREATE_TABLE;
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    try {
      db.execSQL(CREATE_TABLE);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeometriaDAO", "create", ex);
    }
  }

  @Override
  public void drop(SQLiteDatabase db) {
    try {
      String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
      db.execSQL(sql);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeometriaDAO", "drop", ex);
    }
  }

  /**
   * Returns true only for a positive rowid; any thrown error is logged and gives false.
   */
  public Boolean insertGeometria(Geometria geometria) {
    long insertId = -1;
    ContentValues values = new ContentValues();
    values.put(COLUMN_CD_EVENTO, geometria.getCdEvento());
    values.put(COLUMN_NUM_COORDENADA, geometria.getNumCoordenada());
    values.put(COLUMN_VLR_X, geometria.getVlrX());
    values.put(COLUMN_VLR_Y, geometria.getVlrY());
    values.put(COLUMN_WKID, geometria.getWkid());
    try {
      open(true);
        insertId = database.insertOrThrow(TABLE_NAME, null, values);
      close();
    } catch (SQLException ex) {
      ExceptionManager.writeLog("GeometriaDAO", "insertGeometria", ex);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeometriaDAO", "insertGeometria", ex);
    }
    return insertId > 0;
  }

  public List<JSONObject> getGeometriaByEventoAsJSONObject(long cdEvento) {
    List<JSONObject> geometria = new ArrayList<JSONObject>();
    Cursor c = null;
    try {
      open(true);
      // The event id is bound as text; the integer affinity of cd_evento converts it for
      // comparison, so "5" matches 5.
      String[] selectionArgs = new String[] {"" + cdEvento};
      c = database.rawQuery("select A.* from " +
                            TABLE_NAME +
                            " A where " +
                            COLUMN_CD_EVENTO +
                            " = ? order by " +
                            COLUMN_NUM_COORDENADA, selectionArgs);
      // An event with no rows gives an empty list, since moveToNext steps straight past the end.
      c.moveToNext();

      while (!c.isAfterLast()) {
        JSONObject jsonPonto = new JSONObject();
        // Coordinates are stored as strings, so 12.5 becomes "12.5"; accumulate on a fresh object
        // sets a single value, just as put would.
        jsonPonto.accumulate("vlr_x", String.valueOf(c.getDouble(c.getColumnIndex(COLUMN_VLR_X))));
        jsonPonto.accumulate("vlr_y", String.valueOf(c.getDouble(c.getColumnIndex(COLUMN_VLR_Y))));
        geometria.add(jsonPonto);
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeometriaDAO", "getGeometriaByEventoAsJSONObject", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return geometria;
  }

  public List<Geometria> getGeometriaByEvento(long cdEvento) {
    List<Geometria> geometria = new ArrayList<Geometria>();
    Cursor c = null;
    try {
      open(true);
      String[] selectionArgs = new String[] {"" + cdEvento};
      c = database.rawQuery("select A.* from " +
                            TABLE_NAME +
                            " A where " +
                            COLUMN_CD_EVENTO +
                            " = ? order by " +
                            COLUMN_NUM_COORDENADA, selectionArgs);
      c.moveToNext();

      while (!c.isAfterLast()) {
        Geometria geometriaPonto = new Geometria();
        // cdEvento comes from the argument rather than from the row, and num_coordenada is not
        // copied, so vertex order is carried only by list position.
        geometriaPonto.setCdGeometria(c.getInt(c.getColumnIndex(COLUMN_CD_GEOMETRIA)));
        geometriaPonto.setCdEvento(cdEvento);
        geometriaPonto.setVlrX(c.getDouble(c.getColumnIndex(COLUMN_VLR_X)));
        geometriaPonto.setVlrY(c.getDouble(c.getColumnIndex(COLUMN_VLR_Y)));
        geometriaPonto.setWkid(c.getInt(c.getColumnIndex(COLUMN_WKID)));
        geometria.add(geometriaPonto);
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeometriaDAO", "getGeometriaByEventoAsJSONObject", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return geometria;
  }

  public boolean deleteGeometriaByEvento(long cdEvento) {
    try {
      open(true);
      String[] selectionArgs = new String[] {"" + cdEvento};
      // Returns true even when no rows matched; it returns false only when opening or deleting
      // throws, and finally still closes the connection.
      database.delete(TABLE_NAME, COLUMN_CD_EVENTO + " = ? ", selectionArgs);
    } catch (SQLException ex) {
      ExceptionManager.writeLog("GeometriaDAO", "deleteGeometriaByEvento", ex);
      return false;
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeometriaDAO", "deleteGeometriaByEvento", ex);
      return false;
    } finally {
      close();
    }
    return true;
  }
}

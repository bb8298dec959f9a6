/*
 * Reads place descriptions and their stored extents from the VW_GIS_GEOCODE table for forward
 * lookup, extent search and reverse lookup of a map point. Each public method opens the database
 * through the inherited open(true), runs one statement and closes it in a finally block, so calls
 * stand alone and share no cursor. Map points are converted to latitude and longitude text with
 * CoordinateFormatter before being compared in SQL against the stored ENV_* bounds and CEN_*
 * centroid. Most reads also limit rows by the current management-unit filter while still keeping
 * rows whose CD_UNIDADE_GESTAO is null. Errors are logged and become false or an empty or partial
 * list rather than being thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.Extentions;

import com.esri.arcgisruntime.geometry.CoordinateFormatter;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GeocodeDAO extends DAO implements ITable {

  public String TABLE_NAME = "VW_GIS_GEOCODE";
  public String COLUMN_CD_GEOCODE = "cd_geocode";
  public String COLUMN_DCR_GEOCODE = "DCR_GEOCODE";
  public String COLUMN_ENV_XMIN = "ENV_XMIN";
  public String COLUMN_ENV_XMAX = "ENV_XMAX";
  public String COLUMN_ENV_YMIN = "ENV_YMIN";
  public String COLUMN_ENV_YMAX = "ENV_YMAX";
  public String COLUMN_CEN_X = "CEN_X";
  public String COLUMN_CEN_Y = "CEN_Y";

  /**
   * Declares only the description column, so a table created from this statement has a single
   * column.
   */
  private String CREATE_TABLE = " create table  if not exists " +
                                TABLE_NAME +
                                " (" +
                                COLUMN_DCR_GEOCODE +
                                " text  " +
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
      ExceptionManager.writeLog("GeocodingDAO", "create", ex);
    }
  }

  @Override
  public void drop(SQLiteDatabase db) {
    try {
      String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
      db.execSQL(sql);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeocodingDAO", "drop", ex);
    }
  }

  /**
   * Returns true only when SQLite gives back a positive rowid; insertOrThrow raises on a
   * constraint failure, which is logged and leaves insertId at -1, giving false.
   */
  public Boolean insertGeocoding(String dcr_geocode) {
    long insertId = -1;
        ContentValues values = new ContentValues();
    values.put(COLUMN_DCR_GEOCODE, dcr_geocode);
    try {
            open(true);
      insertId = database.insertOrThrow(TABLE_NAME, null, values);
    } catch (SQLException ex) {
      ExceptionManager.writeLog("GeocodingDAO", "insertGeocoding", ex);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeocodingDAO", "insertGeocoding", ex);
    } finally {
      close();
    }
    return insertId > 0;
  }

  /**
   * Deletes every row with no where clause; returns true even when the table was already empty,
   * and false only when opening or deleting throws.
   */
  public Boolean deleteAllGeocoding() {
    try {
            open(true);
      database.delete(TABLE_NAME, null, null);
            return true;
    } catch (SQLException ex) {
      ExceptionManager.writeLog("GeocodingDAO", "deleteAllGeocoding", ex);
    } catch (Exception ex) {
      ExceptionManager.writeLog("GeocodingDAO", "deleteAllGeocoding", ex);
    } finally {
      close();
    }
    return false;
  }

  public List<String> getAllGeocoding() {
    List<String> result = new ArrayList<String>();
    Cursor c = null;
    try {

      // A null filter means no management-unit restriction, so the where clause is left out
      // entirely; otherwise the filter text is inserted as an IN list, and rows with no unit still
      // match.
      String ugFiltro = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
      open(true);
      String[] selectionArgs = new String[] {};
      String sql = "select distinct A.* from " + TABLE_NAME + " A  ";
      if (ugFiltro != null) {
        sql += " Where (A.CD_UNIDADE_GESTAO is null or ";
        sql += String.format(" A.CD_UNIDADE_GESTAO in (%s))", ugFiltro);
      }
      sql += " order by " + COLUMN_DCR_GEOCODE;
      c = database.rawQuery(sql, selectionArgs);
      // On an empty result moveToNext steps past the end at once, so isAfterLast is true and the
      // loop never runs.
      c.moveToNext();
      while (!c.isAfterLast()) {
        int index = c.getColumnIndex(COLUMN_DCR_GEOCODE);
        // Null and empty descriptions are skipped, so the list can be shorter than the row count.
        if (c.getString(index) != null && !c.getString(index).equals("")) {
          result.add(c.getString(index));
        }
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeocodingDAO", "getAllGeocoding", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return result;
  }

  public List<String> getGeocodingByExtent(Envelope envelope) {
    List<String> result = new ArrayList<String>();
    Cursor c = null;
    try {
      String ugFiltro = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
      open(true);
      String[] selectionArgs = new String[] {};
      double xMax;
      double xMin;
      double yMax;
      double yMin;
      // Both corners are labelled with spatial reference 102100, so the envelope's coordinates
      // must be in that reference for the converted degrees to be right.
      Point intial_pt = new Point(envelope.getXMax(), envelope.getYMax(), SpatialReference.create(102100));
      Point intial_pt2 = new Point(envelope.getXMin(), envelope.getYMin(), SpatialReference.create(102100));
      // a failure on the second coordinate keeps the first one already parsed
      try {
        // The formatter returns latitude then longitude separated by a space, so token 1 becomes
        // the x bound and token 0 the y bound; a failure here sets both bounds to 0.
        String latLon = CoordinateFormatter.toLatitudeLongitude(intial_pt,
                                                                CoordinateFormatter.LatitudeLongitudeFormat.DECIMAL_DEGREES,
                                                                9);
        xMax = Extentions.toDecimalDegress(latLon.split(" ")[1]);
        try {
          yMax = Extentions.toDecimalDegress(latLon.split(" ")[0]);
        } catch (Exception e) {
          e.printStackTrace();
          yMax = 0;
        }
      } catch (Exception e) {
        e.printStackTrace();
        xMax = 0;
        yMax = 0;
      }
      // The lower-left corner is converted the same way; with view x bounds -48 to -47, a stored
      // extent from -47.5 to -46 matches, since -47.5 <= -47 and -46 >= -48.
      try {
        String latLon2 = CoordinateFormatter.toLatitudeLongitude(intial_pt2,
                                                                 CoordinateFormatter.LatitudeLongitudeFormat.DECIMAL_DEGREES,
                                                                 9);
        xMin = Extentions.toDecimalDegress(latLon2.split(" ")[1]);
        try {
          yMin = Extentions.toDecimalDegress(latLon2.split(" ")[0]);
        } catch (Exception e) {
          e.printStackTrace();
          yMin = 0;
        }
      } catch (Exception e) {
        e.printStackTrace();
        xMin = 0;
        yMin = 0;
      }

      // A stored extent matches when, on each axis, its range overlaps the view's range.
      // ROUND(...,9) matches the 9-decimal precision of the converted bounds.
      String sql = "SELECT distinct * FROM " +
                   TABLE_NAME +
                   " WHERE ((ROUND(ENV_XMIN,9) <= " +
                   xMax +
                   " AND ROUND(ENV_XMAX,9) >= " +
                   xMin +
                   ") AND (ROUND(ENV_YMIN,9) <= " +
                   yMax +
                   " and ROUND(ENV_YMAX,9) >= " +
                   yMin +
                   ")) ";
      if (ugFiltro != null) {
        sql += " and (CD_UNIDADE_GESTAO is null or ";
        sql += String.format(" CD_UNIDADE_GESTAO in (%s))", ugFiltro);
      }
      sql += " ORDER BY " + COLUMN_DCR_GEOCODE;

      c = database.rawQuery(sql, selectionArgs);
      c.moveToNext();
      while (!c.isAfterLast()) {
        // Unlike getAllGeocoding, null or empty descriptions are added as they are.
        String dcrGeocode = c.getString(c.getColumnIndex(COLUMN_DCR_GEOCODE));
        result.add(dcrGeocode);
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeocodingDAO", "getAllGeocoding", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return result;
  }

  public List<Geocode> getWhereGeocoding(String value, boolean isEquals) {
    List<Geocode> result = new ArrayList<Geocode>();
    Cursor c = null;

    try {
      open(true);
      // For a prefix search the value gets a trailing %, so "Faz" becomes "Faz%"; the value is
      // bound as a parameter, and this query applies no management-unit filter.
      String[] selectionArgs = new String[] {isEquals ? String.valueOf(value) : value + "%"};
      String sql = "select distinct A.* from " +
                   TABLE_NAME +
                   " A WHERE " +
                   COLUMN_DCR_GEOCODE +
                   (isEquals ? " = ?" : " LIKE ?") +
                   "  order by " +
                   COLUMN_DCR_GEOCODE;
      c = database.rawQuery(sql, selectionArgs);
      c.moveToNext();
      while (!c.isAfterLast()) {
        Geocode geocode = new Geocode();
        // Each row is mapped to a full Geocode with its envelope bounds and centroid, so the view
        // must provide all seven columns; getColumnIndex returns -1 for a missing one.
        geocode.setDescricao(c.getString(c.getColumnIndex(COLUMN_DCR_GEOCODE)));
        geocode.setX_MIM(c.getDouble(c.getColumnIndex(COLUMN_ENV_XMIN)));
        geocode.setX_MAX(c.getDouble(c.getColumnIndex(COLUMN_ENV_XMAX)));
        geocode.setY_MIM(c.getDouble(c.getColumnIndex(COLUMN_ENV_YMIN)));
        geocode.setY_MAX(c.getDouble(c.getColumnIndex(COLUMN_ENV_YMAX)));
        geocode.setCentroidX(c.getDouble(c.getColumnIndex(COLUMN_CEN_X)));
        geocode.setCentroidY(c.getDouble(c.getColumnIndex(COLUMN_CEN_Y)));
        result.add(geocode);
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeocodingDAO", "getAllGeocoding", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return result;
  }

  public List<String> getReverseGeocoding(Point pt, Envelope envDefault, boolean isMaxResult) {
    List<String> result = new ArrayList<String>();
    String ugFiltro = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
    Cursor c = null;
    try {
      open(true);
      String[] selectionArgs = new String[] {};

      // Unlike the extent search, a conversion failure here is not caught locally, so it aborts
      // the whole lookup and the method returns an empty list.
      String latLon = CoordinateFormatter.toLatitudeLongitude(pt,
                                                              CoordinateFormatter.LatitudeLongitudeFormat.DECIMAL_DEGREES,
                                                              9);

      // xMax and yMax hold the point's own longitude and latitude; the where clause keeps only
      // extents that contain the point on both axes.
      double xMax = Extentions.toDecimalDegress(latLon.split(" ")[1]);
      double yMax = Extentions.toDecimalDegress(latLon.split(" ")[0]);

      // With isMaxResult the distinct descriptions come back nearest centroid first; otherwise
      // each row carries its extent area, smallest first, without distinct, so a description may
      // repeat.
      String sql = isMaxResult
                   ? "SELECT DISTINCT        DCR_GEOCODE        FROM VW_GIS_GEOCODE "
                   : "SELECT        (ENV_YMAX - ENV_YMIN) * (ENV_XMAX - ENV_XMIN) as AREA,        DCR_GEOCODE        FROM VW_GIS_GEOCODE ";
      sql += "        WHERE (ROUND(ENV_XMIN,9) <= " +
             xMax +
             " AND " +
             "              ROUND(ENV_XMAX,9) >= " +
             xMax +
             " AND " +
             "              ROUND(ENV_YMIN,9) <= " +
             yMax +
             " " +
             " AND " +
             "              ROUND(ENV_YMAX,9) >= " +
             yMax +
             ") ";
      if (ugFiltro != null) {
        sql += " and (CD_UNIDADE_GESTAO is null or ";
        sql += String.format(" CD_UNIDADE_GESTAO in (%s))", ugFiltro);
      }
      // The ordering uses squared distance, which sorts the same as distance: point (10, 20) and
      // centroid (13, 24) give 9 + 16 = 25; in the area branch a 2 by 3 extent (6) sorts before a
      // 4 by 5 extent (20).
      sql += isMaxResult ? " ORDER BY ((CEN_X- " +
                           xMax +
                           ")*(CEN_X- " +
                           xMax +
                           ")) + ((CEN_Y- " +
                           yMax +
                           ")*(CEN_Y- " +
                           yMax +
                           ")) ASC" : "  ORDER BY AREA ";
      c = database.rawQuery(sql, selectionArgs);
      c.moveToNext();
      while (!c.isAfterLast()) {
        String dcrGeocode = c.getString(c.getColumnIndex(COLUMN_DCR_GEOCODE));
        result.add(dcrGeocode);
        c.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeocodingDAO", "getReverseGeocoding", e);
    } finally {
      if (c != null) {
        c.close();
      }
      close();
    }
    return result;
  }

  public boolean HasLocator() {
    boolean result = false;
    Cursor cursor = null;
    try {
      open(true);
      String sqlCheckColumnExists = "pragma table_info(" + TABLE_NAME + ")";
      cursor = database.rawQuery(sqlCheckColumnExists, null);
      if(cursor.moveToNext()) {
        result = cursor.getCount() > 2;
      }
    } catch (Exception e) {
      ExceptionManager.writeLog("GeocodingDAO", "HasLocator", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      close();
    }
    return result;
  }

}

/*
 * Keeps the local GIS_CUBO table of report cubes and reads the separate per-report cube database
 * files that hold their rows. The table methods open the shared connection inherited from DAO, run
 * one statement and close it again, usually in a finally block, so callers run them one after
 * another rather than inside an open connection. The query methods find a cube .db file in the
 * read-only work folder and attach it under the schema name cubos. They keep only the requested
 * columns that really exist in the attached table, then read the rows whose identify column
 * matches a land-use code. Errors are logged through ExceptionManager and become false, null or a
 * fallback value instead of being thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.InsightCuboDetailActivity;
import br.evvotec.gisagri.adapters.listview.CuboResultAdapter;
import br.evvotec.gisagri.models.ColunaCubo;
import br.evvotec.gisagri.models.Cubo;
import br.evvotec.gisagri.models.CuboFilter;
import br.evvotec.gisagri.models.CuboFilterValue;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;

import java.io.File;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CuboDAO extends DAO implements ITable {

    /**
     * These table and column names are public, non-final instance fields, and the statement below
     * joins them into a string when the object is built.
     */
    public String TABLE_NAME = "GIS_CUBO";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";
    public String COLUMN_CD_VISAO = "cd_visao";
    public String COLUMN_DCR_NOME_FISICO = "dcr_nome_fisico";
    public String COLUMN_DCR_RELATORIO = "dcr_relatorio";

    public String COLUMN_DATA_DOWNLOAD = "data_download";

    /**
     * Declared after the name fields because instance initializers run in textual order; declared
     * earlier, every name would still be null. Because cd_relatorio is the integer primary key, it
     * also serves as the SQLite row id.
     */
    private String CREATE_TABLE = " create table " +
            " if not exists " + TABLE_NAME + " (" +
            "" + COLUMN_CD_RELATORIO + " integer primary key, " +
            " " + COLUMN_CD_VISAO + " integer, " +
            " " + COLUMN_DCR_NOME_FISICO + " text, " +
            " " + COLUMN_DCR_RELATORIO + " text, " +
            " " + COLUMN_DATA_DOWNLOAD + " datetime " +
            " );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }


    @Override
    public void create(final SQLiteDatabase db) {
        // The error is logged and swallowed, so the caller cannot tell whether the table was
        // created.
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "create", e);
        }
    }

    @Override
    public void drop(final SQLiteDatabase db) {

        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "drop", e);
        }
    }

    /**
     * Stamps data_download with the current time on every row that has this view code. It returns
     * true when at least one row changed, and false when no row matched or the update failed.
     */
    public Boolean updateDataDownload2Now(long cdVisao) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA_DOWNLOAD, getDateTime(new Date()));

        long insertId = -1;

        try {
            this.open(true);

            String where = "CD_VISAO" + " = ?";
            insertId = database.update(TABLE_NAME, values, where, new String[]{"" + cdVisao});

            this.close();
        } catch (SQLException e) {
            ExceptionManager.writeLog("CuboDAO", "updateDataDownload2Now", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "updateDataDownload2Now", e);
        }

        // Here insertId holds the number of rows the update changed, not a row id.
        if (insertId > 0) {
            return true;
        }
        return false;
    }

    public Boolean checkCuboExists(Cubo cubo) {
        if (cubo == null) {
            return false;
        }

        return checkCuboExists(cubo.getCdRelatorio());
    }

    /**
     * Opens and closes its own connection. A logged error leaves result false, so an error looks
     * the same as a missing cube.
     */
    public Boolean checkCuboExists(long cdRelatorio) {

        Cursor cursor = null;
        boolean result = false;

        try {
            this.open(true);

            cursor = database.rawQuery("select 1 from " + TABLE_NAME +
                            " where " + COLUMN_CD_RELATORIO + " = ?",
                    new String[]{"" + cdRelatorio});

            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "checkCuboExists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }

        return result;
    }

    /**
     * Returns true when the first view-code group linked to this map was last downloaded before
     * lastUpdate. It also returns true when no linked cube exists or when any exception occurs,
     * including a null map or a failed date parse. The WHERE test on B turns the left join into a
     * match on linked rows only.
     */
    public Boolean checkCuboIsOutOfDate(Map map, Date lastUpdate) {

        Cursor cursor = null;
        boolean result = false;

        try {
            this.open(true);

            String sql = "select A.cd_visao, max(A.data_download) data_download from gis_cubo A " +
                    "\tleft join gis_rel_cubo_mapa B on A.cd_relatorio = B.cd_relatorio " +
                    "where B.cd_mapa_runtime = ? " +
                    "group by A.cd_visao";

            cursor = database.rawQuery(sql,
                    new String[]{"" + map.getCdMapaRuntime()});

            cursor.moveToFirst();

            if (cursor.getCount() > 0) {

                String dataDownload = cursor.getString(cursor.getColumnIndex("data_download"));
                Date dtCubo = UtilsDAO.parseDBStringToDate(dataDownload);

                // Example: the newest download in the group is at 10:00 and lastUpdate is 11:00,
                // so the cube is out of date and the method returns true.
                if (dtCubo.before(lastUpdate)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = true;
            }


        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "checkCuboExists", e);
            result = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }

        return result;
    }


    /**
     * Inserts or updates the cube keyed by cd_relatorio, then reports whether a row was written.
     */
    public Boolean insertGisCubo(Cubo cubo) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_RELATORIO, cubo.getCdRelatorio());
        values.put(COLUMN_CD_VISAO, cubo.getCdVisao());
        values.put(COLUMN_DCR_NOME_FISICO, cubo.getDcrNomeFisico());
        values.put(COLUMN_DCR_RELATORIO, cubo.getDcrRelatorio());


        long insertId = -1;

        try {
            // The existence check runs before this method opens the database because
            // checkCuboExists opens the connection and closes it again itself.
            if (!checkCuboExists(cubo)) {
                this.open(true);

                // The download time is set only on insert. An update keeps the stored
                // data_download, which updateDataDownload2Now refreshes separately.
                values.put(COLUMN_DATA_DOWNLOAD, getDateTime(new Date()));

                insertId = database.insertOrThrow(TABLE_NAME, null, values);

                this.close();
            } else {
                this.open(true);

                String where = COLUMN_CD_RELATORIO + " = ?";
                insertId = database.update(TABLE_NAME, values, where, new String[]{"" + cubo.getCdRelatorio()});

                this.close();
            }
        } catch (SQLException e) {
            ExceptionManager.writeLog("CuboDAO", "insertGisCubo", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "insertGisCubo", e);
        }

        // On insert the row id equals cd_relatorio, because it is the integer primary key, so a
        // report code of 0 or less reports false. On update the value is the count of changed
        // rows.
        if (insertId > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes every cube whose report code is not in the list. The codes are numbers built
     * straight into the SQL text instead of bound parameters.
     */
    public Boolean deleteAllGisCuboNotIn(List<Cubo> cubos) {

        try {
            String strIds = "";

            for (Cubo cubo : cubos) {
                strIds += cubo.getCdRelatorio() + ",";
            }

            if (cubos.size() > 0) {
                // Example: codes 5 and 9 first build "5,9,", and trimming the last comma gives
                // "not in (5,9)".
                strIds = strIds.substring(0, strIds.length() - 1);
            } else if (cubos.size() == 0) {
                // An empty list returns true before any delete runs, so it never clears the table.
                return true;
            }

            this.open(true);
            database.delete(TABLE_NAME, COLUMN_CD_RELATORIO + " not in (" + strIds + ")", null);
            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("CuboDAO", "deleteAllGisCuboNotIn", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "deleteAllGisCuboNotIn", e);
        } finally {
            this.close();
        }

        return false;
    }

    /**
     * Returns the physical table name used inside the cube file. It returns "" when no row matches
     * or a query error is logged.
     */
    public String getDcrNomeFisicoFromCdRelatorio(int cdRelatorio) {
        Cursor cursor = null;
        String nmLayer = "";

        try {
            this.open(true);

            cursor = database.rawQuery("select " + COLUMN_DCR_NOME_FISICO +
                            " from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? ",
                    new String[]{"" + cdRelatorio});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                nmLayer = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME_FISICO));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("ProjetoDAO", "checkProjetoExists", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            this.close();
        }

        return nmLayer;
    }

    /**
     * Reads one report's cube rows for a land-use code, with the enabled filter values applied.
     * The result is sorted by viewColumn in orderType. It returns null when the cube file is
     * missing or any step fails.
     */
    public List<CuboResultAdapter.CuboItem> queryCuboAsList(int cdRelatorio, String cdUsoSolo,
                                                            ColunaCubo viewColumn,
                                                            InsightCuboDetailActivity.OrderType orderType,
                                                            CuboFilter[] filters) {

        List<CuboResultAdapter.CuboItem> itemsFinal = new LinkedList<CuboResultAdapter.CuboItem>();


        // The file name, report field and identify field all come from the cube info table for
        // this report.
        String nmPrefixArquivoCubo = Database.TABLE_CUBO_INFO.getFileName(cdRelatorio);
        String nmCpo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cdRelatorio);
        String nmCpoIdentify = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);

        if (nmCpo != null && !nmCpo.isEmpty() && !"null".equals(nmCpo)) {
            Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(nmCpoIdentify,
                    "" + cdUsoSolo, nmCpo);
        }

        String dcrNomePrefixoArquivoCubo = getDcrNomeFisicoFromCdRelatorio(cdRelatorio);
        // The folder and the file share one name. For example, the name "abc" gives <work
        // folder>/abc/abc.db.
        String pathArquivoCubo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" +
                nmPrefixArquivoCubo + "/" +
                nmPrefixArquivoCubo + ".db";

        File f = new File(
                pathArquivoCubo);
        if (!f.exists()) {
            return null;
        }

        Cursor cursor = null;
        List<CuboResultAdapter.CuboItem> items = null;
        try {

            this.open(true);
            // The file is attached as schema cubos, so the query names cubos.<table>. The finally
            // block detaches it before closing the connection.
            attachDbToReadyOnly(pathArquivoCubo, "cubos");

            int indexSort = 0;
            items = new LinkedList<CuboResultAdapter.CuboItem>();

            String query = "select ";
            // Only columns that exist in the attached table are selected. If none of them match,
            // getFormattedColumns throws and the catch below returns null.
            query += getFormattedColumns(Database.TABLE_COLUNA_CUBO.getColumns2SelectCubos(cdRelatorio), dcrNomePrefixoArquivoCubo);
            query += " from cubos." + dcrNomePrefixoArquivoCubo + " where ";


            // The identify column name is joined into the SQL text, and the land-use code is bound
            // as the first parameter.
            query += nmCpoIdentify + " = ? ";

            List<String> params = new LinkedList<String>();
            params.add("" + cdUsoSolo);

            // Example: filter A has enabled values x and y, and filter B has enabled value z. This
            // gives "and ((A = ? or A = ?) and (B = ?))", and the parameters become cdUsoSolo, x,
            // y, z. Values inside one filter are joined with or; separate filters are joined with
            // and.
            if (filters != null && filters.length > 0) {
                String queryStrFilter = " and ( ";

                // becomes 1 once any filter contributes an enabled value
                int in = 0;
                for (CuboFilter filter : filters) {
                    if (filter != null) {
                        int i = 0;
                        for (CuboFilterValue filterValue : filter.getValues()) {
                            if (filterValue.isEnable()) {
                                // An " and " goes only before the first enabled value of a filter,
                                // and only if an earlier filter already added a value.
                                if (in > 0 && i == 0) {
                                    queryStrFilter += " and ";
                                }

                                queryStrFilter += (i == 0 ? " ( " : " or ") +
                                        filter.getColuna().getNmCol() + " = ? ";

                                params.add(filterValue.getValue());

                                i++;
                                in = 1;
                            }
                        }

                        // A group is closed only if this filter opened one. Null filters, and
                        // filters with no enabled values, add nothing.
                        if (i > 0) {
                            queryStrFilter += " ) ";
                        }
                    }
                }

                queryStrFilter += " ) ";

                // If no value is enabled, the whole clause is dropped, because an empty "and ( )"
                // would be invalid SQL.
                if (in > 0) {
                    query += queryStrFilter;
                }
            }


            cursor = database.rawQuery(query,
                    params.toArray(new String[params.size()]));

            cursor.moveToFirst();

            int columnCount = cursor.getColumnCount();
            cursor.getCount();

            // With no rows, moveToFirst leaves the cursor after the last row, so the loop does not
            // run and an empty list is sorted and returned.
            while (!cursor.isAfterLast()) {
                String[] lineData = new String[columnCount];
                String columnDataBeingVerified = "";
                for (int i = 0; i < columnCount; i++) {
                    // indexSort is set to the position of viewColumn among the result columns, and
                    // it is the same on every row. If that column is absent, it stays 0 and the
                    // rows sort by the first column.
                    if (viewColumn != null && viewColumn.getNmCol().equals(cursor.getColumnName(i))) {
                        indexSort = i;
                    }
                    columnDataBeingVerified = cursor.getString(i);
                    lineData[i] = columnDataBeingVerified;
                }

                CuboResultAdapter.CuboItem newItem = new CuboResultAdapter.CuboItem(lineData);

                items.add(newItem);
                cursor.moveToNext();
            }


            itemsFinal = orderCuboListByColumnTypes(items, viewColumn, orderType, indexSort);


        } catch (Exception e) {
            ExceptionManager.writeLog("CubosDAO", "queryCubo", e);
            // Any failure throws away the rows read so far and makes the method return null.
            itemsFinal = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            detachDb("cubos");
            this.close();
        }

        return itemsFinal;
    }

    /**
     * Sorts the list in place and returns the same list. A null viewColumn, or an empty list,
     * leaves the order unchanged.
     */
    private List<CuboResultAdapter.CuboItem> orderCuboListByColumnTypes(List<CuboResultAdapter.CuboItem> items, final ColunaCubo viewColumn,
                                                                        final InsightCuboDetailActivity.OrderType orderType,
                                                                        final int indexSort) {

        if (viewColumn != null) {

            if (!items.isEmpty()) {
                Collections.sort(items, new Comparator() {

                    public int compare(Object o1, Object o2) {


                        String string1 = ((CuboResultAdapter.CuboItem) o1).getValues()[indexSort];
                        String string2 = ((CuboResultAdapter.CuboItem) o2).getValues()[indexSort];
                        // Null cells compare as empty strings, so they come first in ascending
                        // order.
                        if (string1 == null) string1 = "";
                        if (string2 == null) string2 = "";

                        int sComp = 0;
                        if (orderType.equals(InsightCuboDetailActivity.OrderType.ASC)) {
                            // The comparison is by text, so in ascending order "10" sorts before
                            // "9".
                            sComp = string1.compareTo(string2);
                        } else {
                            sComp = string2.compareTo(string1);
                        }

                        // DATE columns are compared again as dates, read with the default locale's
                        // short date pattern. If either value fails to parse, the exception is
                        // printed and the text comparison above is kept.
                        if (viewColumn.getTypeCol().equals("DATE")) {

                            // The pattern and the formatter are built again on every comparison.
                            String pattern = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT,
                                    Locale.getDefault())).toPattern();
                            DateFormat formatter =
                                    new SimpleDateFormat(pattern, Locale.getDefault());
                            Date d1 = null;
                            Date d2 = null;
                            try {
                                d1 = formatter.parse(string1);
                                d2 = formatter.parse(string2);
                                if (orderType.equals(InsightCuboDetailActivity.OrderType.ASC)) {
                                    sComp = d1.compareTo(d2);
                                } else {
                                    sComp = d2.compareTo(d1);
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            return sComp;
                        }

                        return sComp;
                    }
                });
            }
        }

        return items;
    }

    /**
     * Joins the columns that exist into a select list, for example [a, b] becomes "a,b". An empty
     * list makes substring(0, -1) throw, and the caller's catch handles it.
     */
    private String getFormattedColumns(ArrayList<String> columns2SelectCubos, String tableName) {
        String result = "";

        ArrayList<String> realColumns = getRealColumns(columns2SelectCubos, tableName);

        for (String column : realColumns) {
            result += column + ",";
        }

        result = result.substring(0, result.length() - 1);

        return result;
    }

    /**
     * The database must already be open with the cube file attached as cubos. The one-row query
     * only supplies the column names, and getColumnIndex returns -1 for an absent column. The
     * requested order is kept, and on error the method returns whatever matched so far.
     */
    private ArrayList<String> getRealColumns(ArrayList<String> columns2SelectCubos, String tableName) {
        ArrayList<String> result = new ArrayList<String>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("Select * from cubos." + tableName + " limit 1",
                    null);

            for (String column : columns2SelectCubos) {
                if (cursor.getColumnIndex(column) > -1) {
                    result.add(column);
                }
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CubosDAO", "getRealColumns", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the cube rows for a land-use code as a rows-by-columns array. It returns null when
     * the file is missing or on any error.
     */
    public String[][] queryCubo(int cdRelatorio, int cdUsoSolo) {

        String nmPrefixArquivoCubo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cdRelatorio);
        String nmCpo = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);

        int cdLocalidade = 0;
        // cdLocalidade stays 0 when the report field is null or empty, which gives a path that
        // begins with "0_".
        if (nmPrefixArquivoCubo != null && !nmPrefixArquivoCubo.isEmpty()) {
            cdLocalidade = Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(nmCpo,
                    "" + cdUsoSolo, nmPrefixArquivoCubo);
        }


        String dcrNomePrefixoArquivoCubo = getDcrNomeFisicoFromCdRelatorio(cdRelatorio);

        // Example: cdLocalidade 12 with the physical name "abc" gives <work
        // folder>/12_abc/12_abc.db.
        String pathArquivoCubo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" +
                cdLocalidade + "_" + dcrNomePrefixoArquivoCubo + "/" +
                cdLocalidade + "_" + dcrNomePrefixoArquivoCubo + ".db";

        File f = new File(
                pathArquivoCubo);
        if (!f.exists()) {
            return null;
        }


        Cursor cursor = null;
        String[][] result = null;
        try {

            this.open(true);
            attachDbToReadyOnly(pathArquivoCubo, "cubos");

            String query = "select ";
            String columns = "";

            columns = getFormattedColumns(Database.TABLE_COLUNA_CUBO.getColumns2SelectCubos(cdRelatorio), dcrNomePrefixoArquivoCubo);
            query += columns;

            query += " from cubos." + dcrNomePrefixoArquivoCubo + " where ";


            query += nmCpo + " = ? ";


            cursor = database.rawQuery(query,
                    new String[]{"" + cdUsoSolo});

            cursor.moveToFirst();

            int columnCount = cursor.getColumnCount();
            // The array is sized from the row count and the column count, so zero rows give an
            // outer array of length zero.
            int[] dim = {cursor.getCount(), columnCount};
            int line = 0;
            result = (String[][]) Array.newInstance(String.class, dim);

            while (!cursor.isAfterLast()) {

                for (int i = 0; i < columnCount; i++) {
                    result[line][i] = cursor.getString(i);
                }

                cursor.moveToNext();
                line++;
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CubosDAO", "queryCubo", e);
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            detachDb("cubos");
            this.close();
        }

        return result;
    }


    /**
     * Maps each report code linked to the map to its description. It returns null for an unhandled
     * map type or on error.
     */
    public HashMap<Integer, String> getCubosForMap(GISagriMap mapa) {

        Cursor cursor = null;
        HashMap<Integer, String> cubos = null;

        try {
            this.open(true);

            String cdMapaRuntime = "" + mapa.getId();
            String sql = null;

            // selected by the position of the map type in its enum
            switch (mapa.getType().ordinal()) {
                case 0:
                    sql = "select B.cd_relatorio,B.dcr_relatorio from GIS_REL_CUBO_MAPA A " +
                            "\tinner join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " +
                            "where A.cd_mapa_runtime = ? " +
                            "group by B.cd_relatorio,B.dcr_relatorio";
                    break;
                // Type ordinal 2 runs the same query, but looks up the map id with the "WKF_"
                // prefix, so id 7 becomes "WKF_7".
                case 2:
                    sql = "select B.cd_relatorio,B.dcr_relatorio from GIS_REL_CUBO_MAPA A " +
                            "\tinner join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " +
                            "where A.cd_mapa_runtime = ? " +
                            "group by B.cd_relatorio,B.dcr_relatorio";

                    cdMapaRuntime = "WKF_" + cdMapaRuntime;
                    break;
            }

            // Any other ordinal returns null here, and the finally block still closes the
            // connection.
            if (sql == null) {
                return null;
            }

            cursor = database.rawQuery(sql,
                    new String[]{cdMapaRuntime});


            cursor.moveToFirst();
            cubos = new HashMap<Integer, String>();

            while (!cursor.isAfterLast()) {

                // The map is keyed by report code, and the group by gives one row for each code
                // and description pair. If one code came back with two descriptions, the later row
                // would replace the earlier one.
                cubos.put(cursor.getInt(cursor.getColumnIndex("cd_relatorio")),
                        cursor.getString(cursor.getColumnIndex("dcr_relatorio")));

                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "getCubosForMap", e);
            cubos = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }

        return cubos;

    }

    /**
     * The WHERE test on B.cd_relatorio drops unmatched left-join rows, so the result is true only
     * when both the link row and the cube row exist. Workflow maps are stored with the "WKF_"
     * prefix.
     */
    public boolean checkMapAssocCubo(int cdMapaRuntime, String cdRelatorio, boolean isWorkflow) {
        Cursor cursor = null;
        boolean exists = false;
        String sql = "";

        try {
            this.open(true);

            String mapId = (isWorkflow ? "WKF_" : "") + cdMapaRuntime;

            sql = "select 1 from GIS_REL_CUBO_MAPA A " +
                    "\tleft join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " +
                    "where A.cd_mapa_runtime = ? and B.cd_relatorio = ?";

            cursor = database.rawQuery(sql,
                    new String[]{mapId, cdRelatorio});

            // moveToFirst returns true exactly when the query returned at least one row.
            exists = cursor.moveToFirst();

        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "checkMapAssocCubo", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }

        return exists;
    }

    /**
     * Returns the cube's description. It returns "" when no cube has this code and null on error.
     */
    public String getCuboName(int cdRelatorio) {
        Cursor cursor = null;
        String dcrRelatorio = "";

        try {
            this.open(true);

            String sql = "select A.dcr_relatorio from GIS_CUBO A " +
                    "where A.cd_relatorio = ? ";

            cursor = database.rawQuery(sql,
                    new String[]{"" + cdRelatorio});

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {

                dcrRelatorio = cursor.getString(cursor.getColumnIndex("dcr_relatorio"));

                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CuboDAO", "getCubosForMap", e);
            dcrRelatorio = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }

        return dcrRelatorio;

    }

    /**
     * Removes every cube row and logs any error instead of throwing it.
     */
    public void deleteAll() {
        try {
            this.open(false);
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", e);
        } finally {
            this.close();
        }
    }

    /**
     * Returns the given columns that exist in the cube table, keeping their order. If the cube
     * file is missing, it returns the input unchanged.
     */
    public ColunaCubo[] removeAbsentColumns(ColunaCubo[] columns2Select, Integer cd_rel, String cdUsoSolo) {
        // Column information
        String nmPrefixArquivoCubo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cd_rel);
        String nmFile = Database.TABLE_CUBO_INFO.getFileName(cd_rel);
        String nmCpo = Database.TABLE_CUBO_INFO.getCampoIdentify(cd_rel);

        if (nmPrefixArquivoCubo != null && !nmPrefixArquivoCubo.isEmpty() && !"null".equals(nmPrefixArquivoCubo)) {
            Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(nmCpo, "" + cdUsoSolo, nmPrefixArquivoCubo);
        }
        String dcrNomePrefixoArquivoCubo = getDcrNomeFisicoFromCdRelatorio(cd_rel);

        // Get file
        String pathArquivoCubo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" +
                nmFile + "/" +
                nmFile + ".db";

        File f = new File(
                pathArquivoCubo);
        if (!f.exists()) {
            return columns2Select;
        }


        Cursor cursor = null;
        List<ColunaCubo> columnsFound = new ArrayList<ColunaCubo>();
        try {

            this.open(true);
            attachDbToReadyOnly(pathArquivoCubo, "cubos");

            // The one-row query only supplies the column names. The table name inside the file
            // comes from GIS_CUBO.
            cursor = database.rawQuery("Select * from cubos." + dcrNomePrefixoArquivoCubo + " limit 1",
                    null);

            for (ColunaCubo column : columns2Select) {
                if (cursor.getColumnIndex(column.getNmCol()) > -1) {
                    columnsFound.add(column);
                }
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("CubosDAO", "removeAbsentColumns", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            detachDb("cubos");
            this.close();
        }


        // After an error this holds only the columns found before the failure, so the array can be
        // empty.
        ColunaCubo[] columnsArray = new ColunaCubo[columnsFound.size()];
        columnsFound.toArray(columnsArray);

        return columnsArray;
    }
}

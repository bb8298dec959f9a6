/*
 * Stores the workflow maps downloaded to the device in a local SQLite table and turns its rows
 * into WorkflowMapa and GISagriMap objects. The data methods open the inherited connection, work
 * through the shared database field and close it in a finally block, so no connection is kept
 * between calls. Rows are addressed two ways: by the autoincrement cd_workflow_mapa code for
 * update and delete, and by the text id_workflow_mapa for lookups and for the upsert in
 * saveUpdateInfo. Errors are logged through ExceptionManager and reported as -1, false, null or an
 * empty list instead of being thrown, except in saveUpdateInfo.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.FileDAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.LogAcoes;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabela de lista de workflow mapa
 */
public class WorkflowMapaDAO extends DAO implements ITable {
    private final String TAG = "WorkflowMapaDAO";

    public static String TABLE_NAME = "GIS_WORKFLOW_MAPA";
    public static String COLUMN_CD_WORKFLOW_MAPA = "cd_workflow_mapa";
    public static String COLUMN_ID_WORKFLOW_MAPA = "id_workflow_mapa";
    public String COLUMN_NM_MAPA = "nm_mapa";
    public String COLUMN_DCR_PATH_MAPA = "dcr_path_mapa";
    public String COLUMN_DCR_LAYER = "dcr_layer";
    public String COLUMN_DCR_CAMPO_PRINCIPAL = "dcr_campo_principal";
    public String COLUMN_DATA_DOWNLOAD = "data_download";

    /**
     * The id column has no unique constraint, so several rows may share one id_workflow_mapa. That
     * is why a lookup by id returns either a list or just the first match. The download date is
     * stored in the text form produced by getDateTime and read back with
     * UtilsDAO.parseDBStringToDate.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" + COLUMN_CD_WORKFLOW_MAPA + " integer primary key autoincrement,  " +
            //ID do mapa workflow
            COLUMN_ID_WORKFLOW_MAPA + " text,  " +
            // Nome
            COLUMN_NM_MAPA + " text,  " +
            // Caminho do mapa
            COLUMN_DCR_PATH_MAPA + " text,  " +
            // Camada
            COLUMN_DCR_LAYER + " text,   " +
            // Campo principal
            COLUMN_DCR_CAMPO_PRINCIPAL + " text,   " +
            // Data de download
            COLUMN_DATA_DOWNLOAD + " datetime   " + ");";
    @Override
    public String getCreateTable() {
        return this.CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase sqlDb) {
        try {
            sqlDb.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "create", e);
        } finally {
            // Runs whether or not the statement succeeded, so the DAO keeps the database it was
            // given even after a logged failure.
            this.database = sqlDb;
        }
    }

    @Override
    public void drop(SQLiteDatabase sqlDb) {
        try {
            // IF EXISTS keeps the drop from failing when the table was never created.
            sqlDb.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "drop", e);
        }
    }

    /**
     * Inserts one row inside a transaction and returns the new cd_workflow_mapa, or -1 when the
     * insert fails. On success the generated code is written back into the object and a map
     * download is recorded in LogAcoes; on failure neither happens.
     */
    public long insertWorkflowMapa(WorkflowMapa workflowMapa) {
        long returnValue = -1;
        try {
            open(false);
            database.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID_WORKFLOW_MAPA, workflowMapa.getIdWorkflowMapa());
            // The name column is filled from getNmPathMapa, and the readers below pass this column
            // back as the name argument of the constructor.
            cv.put(COLUMN_NM_MAPA, workflowMapa.getNmPathMapa());
            cv.put(COLUMN_DCR_PATH_MAPA, workflowMapa.getDcrPathMapa());
            cv.put(COLUMN_DCR_LAYER, workflowMapa.getDcrLayer());
            cv.put(COLUMN_DCR_CAMPO_PRINCIPAL, workflowMapa.getDcrCampoPrincipal());
            cv.put(COLUMN_DATA_DOWNLOAD, getDateTime(workflowMapa.getDataDownload()));

            // insertOrThrow raises on a database error instead of returning -1. Control then jumps
            // to the catch, setTransactionSuccessful is skipped, endTransaction rolls back and
            // returnValue stays -1.
            returnValue = database.insertOrThrow(TABLE_NAME, null, cv);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "insertWorkflowMapa", e);
        } finally {
            // Ending the transaction here commits it only if setTransactionSuccessful was reached.
            database.endTransaction();
            if (returnValue > -1)
            {
                workflowMapa.setCdWorkflowMapa(returnValue);
                LogAcoes.registerDownloadMapaWorkflow(workflowMapa.getIdWorkflowMapa());
            }
            close();
        }

        return returnValue;
    }

    /**
     * Returns every row whose id_workflow_mapa matches, or an empty list when nothing matches or
     * the query fails. A failure part way through keeps the rows already read.
     */
    public List<WorkflowMapa> getWorkflowMapsByIdWorkflowMapa(String idWorkflowMapa)
    {
        List<WorkflowMapa> workflowMapas = new ArrayList<WorkflowMapa>();
        Cursor csWorkflowMapa = null;
        try {
            open(false);
            String selectQuery = COLUMN_ID_WORKFLOW_MAPA + " = ?";
            // The id is bound to the ? placeholder rather than written into the clause, so quotes
            // in the id need no escaping.
            String[] args = {""+idWorkflowMapa};
            csWorkflowMapa = database.query(TABLE_NAME, null, selectQuery, args, null, null, null);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and the list stays empty.
            csWorkflowMapa.moveToFirst();
            while (!csWorkflowMapa.isAfterLast()) {
                WorkflowMapa workflowMapa = new WorkflowMapa(
                        // Código
                        csWorkflowMapa.getLong(csWorkflowMapa.getColumnIndex(COLUMN_CD_WORKFLOW_MAPA)),
                        // id workflow mapa
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                        // Nome
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_NM_MAPA)),
                        // Caminho do mapa
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_PATH_MAPA)),
                        // Camada
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_LAYER)),
                        // CampoPrincipal
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_CAMPO_PRINCIPAL)),
                        // Data de download
                        UtilsDAO.parseDBStringToDate(csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DATA_DOWNLOAD)))
                        );
                workflowMapas.add(workflowMapa);
                csWorkflowMapa.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getWorkflowMapByProcessId", e);
        } finally {
            if (csWorkflowMapa != null)
                csWorkflowMapa.close();
            close();
        }

        return workflowMapas;
    }

    /**
     * Returns the first row matching the id, or null when there is none or the query fails;
     * further rows with the same id are ignored.
     */
    public WorkflowMapa getWorkflowMapByIdWorkflowMapa(String idWorkflowMapa)
    {
        WorkflowMapa workflowMapa = null;
        Cursor csWorkflowMapa = null;
        String selectQuery = COLUMN_ID_WORKFLOW_MAPA + " = ?";
        String[] args = {idWorkflowMapa};
        try {
            open(false);
            csWorkflowMapa = database.query(TABLE_NAME, null, selectQuery, args, null, null, null);
            csWorkflowMapa.moveToFirst();
            if (!csWorkflowMapa.isAfterLast()) {
                workflowMapa = new WorkflowMapa(
                        // Código
                        csWorkflowMapa.getLong(csWorkflowMapa.getColumnIndex(COLUMN_CD_WORKFLOW_MAPA)),
                        // id workflow mapa
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)),
                        // Nome
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_NM_MAPA)),
                        // Caminho do mapa
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_PATH_MAPA)),
                        // Camada
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_LAYER)),
                        // CampoPrincipal
                        csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DCR_CAMPO_PRINCIPAL)),
                        // Data de download
                        UtilsDAO.parseDBStringToDate(csWorkflowMapa.getString(csWorkflowMapa.getColumnIndex(COLUMN_DATA_DOWNLOAD))));
                csWorkflowMapa.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getWorkflowMapByProcessId", e);
        } finally {
            if (csWorkflowMapa != null)
                csWorkflowMapa.close();
            close();
        }

        return workflowMapa;
    }

    /**
     * Exclui a linha especificada
     *
     * @return verdadeiro se excluiu
     */
    public boolean deleteWorkflowMapa(WorkflowMapa workflowMapa) {
        try {
            String whereClause = COLUMN_CD_WORKFLOW_MAPA + " = ?";
            // Rows are matched by the generated code, so the object must carry a code from an
            // insert or a read of this table. The code is sent as text, and SQLite's integer
            // affinity converts it before comparing.
            String[] whereArgs = {workflowMapa.getCdWorkflowMapa() + ""};
            open(false);
            database.beginTransaction();
            int deletedRows = database.delete(TABLE_NAME, whereClause, whereArgs);

            // A delete that matches nothing is turned into an exception so the method returns
            // false. The return in the catch still runs the finally block, which ends the
            // transaction without committing.
            if (deletedRows == 0)
                throw new Exception("Objeto n\ufffdo encontrado");

            Log.d(TAG, "deleteWorkflowMapa/ " + deletedRows + " row(s) deleted");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "deleteWorkflowMapa", e);
            return false;
        } finally {
            database.endTransaction();
            close();
        }

        return true;
    }

    /**
     * Atualiza a linha do banco de dados com as informações do mapa
     *
     * @param workflowMapa
     * @return verdadeiro se atualizar
     */
    public boolean updateWorkflowMapa(WorkflowMapa workflowMapa) {
        try {
            open(false);

            // Every column except the code is overwritten, including the download date taken from
            // the object, so string fields left null in the object become NULL in the row.
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID_WORKFLOW_MAPA, workflowMapa.getIdWorkflowMapa());
            cv.put(COLUMN_DCR_PATH_MAPA, workflowMapa.getDcrPathMapa());
            cv.put(COLUMN_NM_MAPA, workflowMapa.getNmPathMapa());
            cv.put(COLUMN_DCR_LAYER, workflowMapa.getDcrLayer());
            cv.put(COLUMN_DCR_CAMPO_PRINCIPAL, workflowMapa.getDcrCampoPrincipal());
            cv.put(COLUMN_DATA_DOWNLOAD, getDateTime(workflowMapa.getDataDownload()));



            String where = COLUMN_CD_WORKFLOW_MAPA + " = ?";
            String[] whereArgs = {workflowMapa.getCdWorkflowMapa() + ""};
            int update = 0;
            // Runs outside a transaction, unlike insert and delete; a single update statement is
            // atomic on its own in SQLite.
            update = database.update(TABLE_NAME, cv, where, whereArgs);


            // Zero updated rows means no row has this code, which is reported as false through the
            // catch.
            if (update == 0) {
                throw new Exception("Objeto não encontrado");
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "updateWorkflowMapa", e);
            return false;
        } finally {
            close();
        }
        return true;
    }

    /**
     * Deletes every row whose code is not in the given list, keeping only the listed ones. A null
     * or empty list returns before the database is opened, so it removes nothing rather than
     * clearing the table.
     */
    public void deleteWorkflowMapasNotIn(List<Long> cdWorkflowMapas)
    {

        if (cdWorkflowMapas == null || cdWorkflowMapas.size() == 0)
            return;
        try
        {
            String deleteCDMapas = null;
            // Builds a comma-separated list from the codes. For example, [3, 7, 9] becomes "3,7,9"
            // and the clause becomes cd_workflow_mapa not in (3,7,9).
            for (Long cdWorkflowMapa : cdWorkflowMapas)
            {
                if (deleteCDMapas == null)
                    deleteCDMapas = cdWorkflowMapa + "";
                else
                    deleteCDMapas = deleteCDMapas+ "," + cdWorkflowMapa;
            }

            String where = COLUMN_CD_WORKFLOW_MAPA + " not in (" + deleteCDMapas + ")";


            open(false);

            database.delete(TABLE_NAME, where, null);

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "updateWorkflowMapa", e);

        } finally {
            close();
        }
    }

    /**
     * Lists the stored workflow maps as GISagriMap entries, each labelled with the workflow string
     * resource and typed WORKFLOW. Returns an empty list when nothing matches or the query fails.
     */
    public List<GISagriMap> getDownloadWorkflowGISagriMap() {
        List<GISagriMap> mapas = new ArrayList<GISagriMap>();
        Cursor csMap = null;
        try {
            open(false);

            // In multi-client mode the inner join drops maps with no matching row in the file
            // table. It keeps only those whose FileDAO.COLUMN.FILTRO equals the current client
            // code and sorts them by name. Otherwise all rows are read with no ORDER BY, so their
            // order is not defined.
            if (PreferenceManager.getInstance().isMultiClient()) {
                long numClient = PreferenceManager.getInstance().getCurrentClientCode();
                // The client code is a long written straight into the SQL text; client 12, for
                // example, yields a filter condition of = 12.
                String selectQuery = "select * from " + TABLE_NAME +
                        " inner join " + Database.TABLE_FILE.TABLE_NAME +
                        " on " + COLUMN_ID_WORKFLOW_MAPA + " = " + FileDAO.COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO +
                        " where " + FileDAO.COLUMN.FILTRO + " = " + numClient + " ORDER BY " + COLUMN_NM_MAPA + " ASC";
                csMap = database.rawQuery(selectQuery, null);
            } else {
                csMap = database.query(TABLE_NAME, null, null, null, null, null, null);
            }

            csMap.moveToFirst();
            while (!csMap.isAfterLast()) {
                GISagriMap map = new GISagriMap();
                map.setId(csMap.getString(csMap.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)));
                map.setName(csMap.getString(csMap.getColumnIndex(COLUMN_NM_MAPA)));
                map.setDescription(GISagriApplication.getAppContext().getString(R.string.label_workflow));
                map.setPath(csMap.getString(csMap.getColumnIndex(COLUMN_DCR_PATH_MAPA)));
                map.setType(GISagriMap.MapType.WORKFLOW);

                mapas.add(map);
                csMap.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getWorkflowMapByProcessId", e);
        } finally {
            if (csMap != null)
                csMap.close();
            close();
        }

        return mapas;
    }

    /**
     * Creates or refreshes the row for a downloaded file. It does nothing when the metadata is
     * null or empty. The metadata must be JSON holding name, dcrLayer and dcrField. A missing
     * key throws JSONException, which is only printed, and nothing is written. Other exceptions
     * reach the caller, but the cursor and the connection are still closed.
     */
    public void saveUpdateInfo(File file) {
        Cursor cursor = null;
        try {
            if (file.getMetadata() != null && !file.getMetadata().isEmpty()) {
                open();
                // Projecting the constant 1 only tests whether a row with this id exists. The
                // cursor is checked only after the JSON is parsed, so a JSON error leaves the
                // table untouched.
                cursor =
                        this.database.query(
                                TABLE_NAME, new String[]{"1"}, COLUMN_ID_WORKFLOW_MAPA + "=?",
                                new String[]{file.getId()}, null, null, null);
                try {
                    JSONObject json = new JSONObject(file.getMetadata());

                    ContentValues cv = new ContentValues();
                    cv.put(COLUMN_NM_MAPA, json.getString("name"));
                    cv.put(COLUMN_DCR_LAYER, json.getString("dcrLayer"));
                    cv.put(COLUMN_DCR_CAMPO_PRINCIPAL, json.getString("dcrField"));
                    cv.put(COLUMN_DCR_PATH_MAPA, file.getLocalPath());
                    // The download date is set to the current time on both update and insert.
                    cv.put(COLUMN_DATA_DOWNLOAD, getDateTime(Calendar.getInstance().getTime()));

                    // An existing row keeps its id and code and has its other columns replaced. A
                    // new row also gets the file id, and the download is recorded in LogAcoes only
                    // when insert returns a row id, never on update.
                    if (cursor.moveToFirst()) {
                        database.update(TABLE_NAME, cv, COLUMN_ID_WORKFLOW_MAPA + "=?", new String[]{file.getId()});
                    } else {
                        cv.put(COLUMN_ID_WORKFLOW_MAPA, file.getId());
                        if (database.insert(TABLE_NAME, null, cv) > -1) {
                            LogAcoes.registerDownloadMapaWorkflow(
                                    file.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The cursor is still null when the metadata was empty, so it is checked before
            // closing.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            this.close();
        }
    }
}

/*
 * Keeps editable layer groups in a local SQLite table, one row per group holding the group code,
 * owner user code, name, feature service URL and four real values for the group's extent corners.
 * Most methods open the inherited connection, run one query or write, and close it in a finally
 * block; failures are logged through ExceptionManager and turned into false, empty-list or null
 * results instead of being thrown. Read methods turn cursor rows into GrupoEdicao objects,
 * filtered by user, by a stored geodatabase path or by code. manageEditaveis reconciles the table
 * with a JSON list: groups missing from the list go to EditSync, whose callback deletes them, and
 * the rest are upserted and their service layers stored as FeatureEdicao rows.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import br.evvotec.gisagri.models.FeatureEdicao;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.sync.EditSync;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing ITable lets the schema code create and drop this table through getCreateTable,
 * create and drop; open, close and the database field come from DAO.
 */
public class GrupoEdtDAO extends DAO implements ITable {

    //table
    public String TABLE_NAME = "GIS_GRP_EDIT_RUNTIME";

    //columns
    public String COLUMN_CD_GRP_EDIT = "cd_grp_edit";
    /**
     * Column names are declared before CREATE_TABLE on purpose: instance initializers run in
     * textual order, so moving them below it would build the SQL with the text "null".
     */
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_NM_GRP_EDIT = "nm_grp_edit";
    public String COLUMN_URL_FSERVICE = "url_fservice";
    /**
     * The four extent columns hold x and y of the two corner points; they are written by
     * insertUpdateGrupoEdt and updateGrupoEdtExtent and read back into GrupoEdicao through its
     * setters.
     */
    public String COLUMN_LL_X = "ll_x";
    public String COLUMN_LL_Y = "ll_y";
    public String COLUMN_UR_X = "ur_x";
    public String COLUMN_UR_Y = "ur_y";

    public String JSON_CD_GRP_EDIT = "CD_GRP_EDIT";
    public String JSON_CD_USUARIO = "CD_USUARIO";
    public String JSON_NM_GRP_EDIT = "NM_GRP_EDIT";
    public String JSON_URL_FSERVICE = "URL_FSERVICE";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * The table has no primary key or unique constraint, so one row per cd_grp_edit is kept only
     * by insertUpdateGrupoEdt checking for a row before choosing update or insert.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_GRP_EDIT + " integer,  " +
            COLUMN_CD_USUARIO + " integer,  " +
            COLUMN_NM_GRP_EDIT + " text,  " +
            COLUMN_URL_FSERVICE + " text,  " +
            COLUMN_LL_X + " real,  " +
            COLUMN_LL_Y + " real,  " +
            COLUMN_UR_X + " real,  " +
            COLUMN_UR_Y + " real  " +
            ");";

    @Override
    public void create(SQLiteDatabase sqLiteDatabase) {
        // A failed create is logged and swallowed, so the caller carries on as if the table
        // existed.
        try {
            sqLiteDatabase.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase sqLiteDatabase) {

        try {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "drop", e);
        }
    }

    /**
     * Returns true whenever the delete call does not throw, including when the table was already
     * empty.
     */
    public Boolean deleteAllGrupoEdt() {
        Boolean ret = false;
        try {
            this.open(true);

            this.database.delete(TABLE_NAME, null, null);
            ret = true;
        } catch (SQLException e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "deleteAllGrupoEdt", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "deleteAllGrupoEdt", e);
        } finally {
            this.close();
        }
        return ret;
    }

    public Boolean delete(GrupoEdicao grupoEdicao) {
        Boolean ret = false;
        try {
            // Rows are removed by group code first, then the group's geodatabase file; if the row
            // delete throws, the file stays and false is returned.
            this.open(true);

            String[] param = {grupoEdicao.getCdGrpEdit() + ""};
            this.database.delete(TABLE_NAME, COLUMN_CD_GRP_EDIT + " = ? ", param);

            // The file path comes from the GrupoEdicao object, not from this table, which has no
            // path column.
            FileManager.removeFile(grupoEdicao.getGeodatabasepath());

            ret = true;
        } catch (SQLException e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "deleteAllGrupoEdt", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "deleteAllGrupoEdt", e);
        } finally {
            this.close();
        }
        return ret;
    }

    /**
     * Returns false for a null group; otherwise true when at least one row carries the same group
     * code.
     */
    public Boolean checkGrupoEdtExists(GrupoEdicao grupoEdicao) {

        Boolean ret = false;

        if (grupoEdicao == null) {
            return ret;
        }

        try {
            this.open(true);

            String[] param = {grupoEdicao.getCdGrpEdit() + ""};
            String query = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ";
            Cursor cursor = this.database.rawQuery(query, param);

            if (cursor.getCount() > 0) {
                ret = true;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "checkGrupoEdtExists", e);
        } finally {
            // Closes the connection itself, which is why callers that go on using the database
            // must open it again afterwards.
            this.close();
        }
        return ret;
    }

    /**
     * Upserts by group code: an existing code is updated in place, a new one is inserted with all
     * eight columns.
     */
    public Boolean insertUpdateGrupoEdt(GrupoEdicao grupoEdicao) {
        Boolean ret = false;
        long res = -1;

        if (grupoEdicao == null) {
            return ret;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CD_GRP_EDIT, grupoEdicao.getCdGrpEdit());
        contentValues.put(COLUMN_CD_USUARIO, grupoEdicao.getCdUsuario());
        contentValues.put(COLUMN_NM_GRP_EDIT, grupoEdicao.getNmGrpEdit());
        contentValues.put(COLUMN_URL_FSERVICE, grupoEdicao.getUrlFService());
        contentValues.put(COLUMN_LL_X, grupoEdicao.getLlX());
        contentValues.put(COLUMN_LL_Y, grupoEdicao.getLlY());
        contentValues.put(COLUMN_UR_X, grupoEdicao.getUrX());
        contentValues.put(COLUMN_UR_Y, grupoEdicao.getUrY());

        this.open(true);
        try {
            if (checkGrupoEdtExists(grupoEdicao)) {
                // Reopened because checkGrupoEdtExists closed the connection in its finally block.
                this.open(true);
                String[] param = {grupoEdicao.getCdGrpEdit() + ""};
                // For the update branch res is the number of rows changed, for the insert branch
                // the new row id.
                res = this.database.update(TABLE_NAME, contentValues, COLUMN_CD_GRP_EDIT + "= ?", param);
            } else {
                this.open(true);
                res = this.database.insertOrThrow(TABLE_NAME, null, contentValues);
            }
        } catch (SQLException e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "insertUpdateGrupoEdt", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "insertUpdateGrupoEdt", e);
        } finally {
            this.close();
        }

        // Example: an update matching one row gives res 1 and true; an update that matches nothing
        // gives 0 and false, and any exception leaves res at -1 and false.
        if (res > 0) {
            ret = true;
        }
        return ret;
    }

    public List<GrupoEdicao> getAllGrupoEdit() {
        // -1 fails the greater-than-zero test below, so this overload returns rows for every user.
        return getAllGrupoEdit(-1);
    }

    public List<GrupoEdicao> getAllGrupoEdit(long cdUsuario) {

        ArrayList<GrupoEdicao> list = new ArrayList<GrupoEdicao>();
        Cursor cursor = null;

        try {
            this.open(true);

            // Any code of zero or less skips the user filter and returns all rows.
            if (cdUsuario > 0) {
                String[] param = {cdUsuario + ""};
                cursor = this.database.rawQuery("select A.* from " + TABLE_NAME + " A " + " where " + COLUMN_CD_USUARIO + " = ? ", param);
            } else {
                cursor = this.database.rawQuery("select A.* from " + TABLE_NAME + " A ", null);
            }
            // Positions on the first row; on an empty result the cursor moves past the end and the
            // loop body never runs.
            cursor.moveToNext();

            int cdGrpEdit = -1;
            int cdUsuario_ = -1;
            String nmGrpEdit = "";
            String urlFService = "";
            GrupoEdicao grupoEdicao;

            double llx, lly, urx, ury;

            while (!cursor.isAfterLast()) {
                cdGrpEdit = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                cdUsuario_ = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                nmGrpEdit = cursor.getString(cursor.getColumnIndex(COLUMN_NM_GRP_EDIT));
                urlFService = cursor.getString(cursor.getColumnIndex(COLUMN_URL_FSERVICE));
                // The constructor takes only code, user, name and URL, so the extent is applied
                // through setters afterwards.
                grupoEdicao = new GrupoEdicao(cdGrpEdit, cdUsuario_, nmGrpEdit, urlFService);
                llx = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_X));
                lly = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_Y));
                urx = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_X));
                ury = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_Y));
                grupoEdicao.setLlX(llx);
                grupoEdicao.setLlY(lly);
                grupoEdicao.setUrX(urx);
                grupoEdicao.setUrY(ury);

                list.add(grupoEdicao);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "getAllGrupoEdit", e);
        } finally {
            // The cursor is closed before the connection it was read from.
            if (cursor != null)
                cursor.close();
            this.close();
        }
        return list;
    }

    /**
     * Method to obtain a list of editable layer groups of a given user.
     *
     * @return List of editable layer groups.
     */
    public List<GrupoEdicao> getGrupoEditByUser(long cdUsuario) {

        ArrayList<GrupoEdicao> list = new ArrayList<GrupoEdicao>();
        Cursor cursor = null;

        try {
            this.open(true);

            String[] param = {cdUsuario + ""};
            // Same row reading as getAllGrupoEdit, but the user filter is always applied, so a
            // code of zero or less only matches rows holding that exact value.
            cursor = this.database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_USUARIO + " = ? ", param);
            cursor.moveToNext();

            int cdGrpEdit = -1;
            int cdUsuario_ = -1;
            String nmGrpEdit = "";
            String urlFService = "";
            GrupoEdicao grupoEdicao;

            double llx, lly, urx, ury;

            while (!cursor.isAfterLast()) {
                cdGrpEdit = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                cdUsuario_ = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                nmGrpEdit = cursor.getString(cursor.getColumnIndex(COLUMN_NM_GRP_EDIT));
                urlFService = cursor.getString(cursor.getColumnIndex(COLUMN_URL_FSERVICE));
                // Built with the requested user code; the WHERE clause makes it equal to the
                // stored column value for every returned row.
                grupoEdicao = new GrupoEdicao(cdGrpEdit, cdUsuario, nmGrpEdit, urlFService);
                llx = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_X));
                lly = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_Y));
                urx = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_X));
                ury = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_Y));

                grupoEdicao.setLlX(llx);
                grupoEdicao.setLlY(lly);
                grupoEdicao.setUrX(urx);
                grupoEdicao.setUrY(ury);

                list.add(grupoEdicao);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "getAllGrupoEdit", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }
        return list;
    }

    /**
     * Method to obtain a list of editable layer groups of a given user with cached geodatabase.
     *
     * @return List of editable layer groups.
     */
    public List<GrupoEdicao> getGrupoEditWithGdbByUser(long cdUsuario) {

        ArrayList<GrupoEdicao> list = new ArrayList<GrupoEdicao>();
        Cursor cursor = null;

        try {
            this.open(true);

            String[] param = {cdUsuario + ""};
            cursor = this.database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_USUARIO + " = ? ", param);
            cursor.moveToNext();

            int cdGrpEdit = -1;
            int cdUsuario_ = -1;
            String nmGrpEdit = "";
            String urlFService = "";
            GrupoEdicao grupoEdicao;

            double llx, lly, urx, ury;

            while (!cursor.isAfterLast()) {
                cdGrpEdit = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                cdUsuario_ = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                nmGrpEdit = cursor.getString(cursor.getColumnIndex(COLUMN_NM_GRP_EDIT));
                urlFService = cursor.getString(cursor.getColumnIndex(COLUMN_URL_FSERVICE));
                grupoEdicao = new GrupoEdicao(cdGrpEdit, cdUsuario, nmGrpEdit, urlFService);
                llx = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_X));
                lly = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_Y));
                urx = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_X));
                ury = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_Y));

                grupoEdicao.setLlX(llx);
                grupoEdicao.setLlY(lly);
                grupoEdicao.setUrX(urx);
                grupoEdicao.setUrY(ury);

                // Keeps only groups whose GrupoEdicao reports a non-empty geodatabase path; that
                // path is not read from this table, so the filter depends on what GrupoEdicao
                // returns for the row's values.
                if (grupoEdicao.getGeodatabasepath() != null && !grupoEdicao.getGeodatabasepath().isEmpty())
                    list.add(grupoEdicao);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "getAllGrupoEdit", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }
        return list;
    }

    /**
     * Method to update the extent data of an editable layer group.
     *
     * @param cdGrpEdit Code of the group of editable layers
     */
    public Boolean updateGrupoEdtExtent(long cdGrpEdit, double llx, double lly, double urx, double ury) {
        Boolean ret = false;
        long res = -1;

        // A group code of exactly zero returns false without touching the database; negative codes
        // still run the update.
        if (cdGrpEdit == 0) {
            return ret;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_LL_X, llx);
        contentValues.put(COLUMN_LL_Y, lly);
        contentValues.put(COLUMN_UR_X, urx);
        contentValues.put(COLUMN_UR_Y, ury);

        this.open(true);
        try {
            String[] param = {cdGrpEdit + ""};
            // Returns true only when at least one row with that code exists; the other columns are
            // left unchanged.
            res = this.database.update(TABLE_NAME, contentValues, COLUMN_CD_GRP_EDIT + "= ?", param);
        } catch (SQLException e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "updateGrupoEdtExtent", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "updateGrupoEdtExtent", e);
        } finally {
            this.close();
        }

        if (res > 0) {
            ret = true;
        }
        return ret;
    }

    public List<GrupoEdicao> getGrupoEditDownloaded(long userId) {
        // Passes true, so only groups with a stored geodatabase path are returned.
        return getGruposEdit(userId, true);
    }

    public List<GrupoEdicao> getAllGrupoEditDownloaded(long userId) {
        // Passes false, so every group of the user is returned whether or not a geodatabase was
        // stored.
        return getGruposEdit(userId, false);
    }

    private List<GrupoEdicao> getGruposEdit(long userId, boolean onlyDownloaded) {

        ArrayList<GrupoEdicao> list = new ArrayList<>();
        Cursor cursor = null;

        try {
            this.open(true);

            // The long user id is formatted straight into the SQL with %d; unlike getAllGrupoEdit
            // there is no no-filter case, so -1 matches only rows whose user code is -1.
            String query = String.format("SELECT * FROM %s WHERE %s = %d", TABLE_NAME, COLUMN_CD_USUARIO, userId);
            cursor = this.database.rawQuery(query, null);
            cursor.moveToNext();

            int cdGrpEdit = -1;
            int cdUsuario_ = -1;
            String nmGrpEdit = "";
            String urlFService = "";

            while (!cursor.isAfterLast()) {
                // The name is read first because the downloaded test is keyed by group name
                // through PreferenceManager, and the rest of the row is read only if it passes.
                nmGrpEdit = cursor.getString(cursor.getColumnIndex(COLUMN_NM_GRP_EDIT));

                // groups without a stored geodatabase path are skipped when only downloaded ones are wanted
                if (!onlyDownloaded ||
                        !"".equals(PreferenceManager.getInstance().getEditableGeodatabasePath(nmGrpEdit))) {

                    cdGrpEdit = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                    cdUsuario_ = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                    urlFService = cursor.getString(cursor.getColumnIndex(COLUMN_URL_FSERVICE));
                    // Uses the requested user id, which the WHERE clause makes equal to the row's
                    // stored value.
                    GrupoEdicao grupoEdicao = new GrupoEdicao(cdGrpEdit, userId, nmGrpEdit, urlFService);
                    grupoEdicao.setLlX(cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_X)));
                    grupoEdicao.setLlY(cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_Y)));
                    grupoEdicao.setUrX(cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_X)));
                    grupoEdicao.setUrY(cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_Y)));

                    list.add(grupoEdicao);
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "getAllGrupoEdit", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }
        return list;
    }

    /**
     * Method that manages the creation/deletion of editable layer groups, layers
     * and edit services (geodatabases).
     *
     * @param content - Json with the editable layer groups of the user.
     */
    public void manageEditaveis(Context context, String content, final boolean notify) {
        try {
            // Malformed content makes Gson throw, which the outer catch prints, leaving the table
            // unchanged.
            Gson gson = new GsonBuilder().create();

            ArrayList<GrupoEdicao> grupoEdicaoList = new ArrayList<>(Arrays.asList(gson.fromJson(content, GrupoEdicao[].class)));
            // The stored list is read before any change so it can be compared with the incoming
            // one.
            List<GrupoEdicao> actualList = getAllGrupoEdit();
            final ArrayList<GrupoEdicao> listToDelete = new ArrayList<>();

            for (GrupoEdicao grupoEdicao : actualList) {
                // Membership and indexOf use GrupoEdicao.equals; a stored group absent from the
                // incoming list is queued for deletion.
                if (!grupoEdicaoList.contains(grupoEdicao)) {
                    listToDelete.add(grupoEdicao);
                    grupoEdicaoList.remove(grupoEdicao);
                } else {
                    // The incoming copy takes the locally stored extent, so the upsert below does
                    // not replace a saved extent with whatever the JSON carried.
                    grupoEdicaoList.get(grupoEdicaoList.indexOf(grupoEdicao)).setExtent(grupoEdicao.getExtent());
                }
            }

            if (!listToDelete.isEmpty()) {
                // Rows are not deleted here; within this method they are removed only when
                // EditSync runs this callback.
                EditSync editSync = new EditSync(context, new ParameterRunnable() {
                    @Override
                    public void run() {
                        for (GrupoEdicao grupoEdicao : listToDelete) {
                            GrupoEdtDAO.this.delete(grupoEdicao);
                        }
                    }
                }, notify);

                // Starts the EditSync pass over the groups queued for deletion, starting from
                // index 0.
                editSync.doSyncGeodatabases(0, listToDelete);
            }

            // Every group still in the incoming list, new or existing, is upserted and has its
            // layers refreshed.
            for (GrupoEdicao grupoEdicao : grupoEdicaoList) {
                // Written through the shared table instance held by Database rather than this
                // object.
                Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                // The ?f=pjson suffix asks the service for its description as JSON; get() blocks
                // the calling thread until the request task finishes.
                String json = RestConnectionManager.ArcGISServerGetRequest(grupoEdicao.getUrlFService() + "?f=pjson").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

                if (json != null) {
                    try {
                        JSONObject obj = new JSONObject(String.valueOf(json));
                        // A response without a layers array throws here; it is logged, that
                        // group's layers are skipped and the loop moves on to the next group.
                        JSONArray layers = obj.getJSONArray("layers");
                        for (int i = 0; i < layers.length(); i++) {
                            JSONObject feature = layers.getJSONObject(i);
                            // Each layer becomes a FeatureEdicao keyed by this group's code and
                            // the layer's name field.
                            FeatureEdicao featureEdicao = new FeatureEdicao().setCdGrpEdit(grupoEdicao.getCdGrpEdit()).setNmFClass(feature.getString("name"));
                            Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                        }
                    } catch (Exception e) {
                        ExceptionManager.writeLog(getClass().getName(), "syncGeodatabaseEdits", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure outside the inner catch stops processing of the remaining groups and is
            // only printed, not logged.
            e.printStackTrace();
        }
    }

    /**
     * Checks if the editable layer group table is populated.
     *
     * @return true if the table has records, false otherwise.
     */
    public Boolean checkTableExists() {
        try {
            this.open(true);
            // Despite the method name, this checks for rows: an empty table gives false, and a
            // missing table makes rawQuery throw, which is logged and also gives false.
            String query = "select 1 from " + TABLE_NAME;
            Cursor cursor = this.database.rawQuery(query, null);
            if (cursor.getCount() > 0)
                return true;
            return false;
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "checkTableExists", e);
            return false;
        } finally {
            this.close();
        }
    }

    /**
     * Method to obtain the data of an editable layer group from an identifying code.
     *
     * @param cdGrupoEdicao Editable layer group identification code.
     * @return Editable layer group identified by the code.
     */
    public GrupoEdicao getGrupoEdicao(long cdGrupoEdicao) {

        GrupoEdicao grupoEdicao = null;
        Cursor cursor = null;

        try {
            this.open(true);

            String[] param = {cdGrupoEdicao + ""};
            // Only the first matching row is used; when no row matches, the method returns null.
            cursor = this.database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_GRP_EDIT + " = ? ", param);
            cursor.moveToNext();

            int cdGrpEdit = -1;
            int cdUsuario = -1;
            String nmGrpEdit = "";
            String urlFService = "";

            double llx, lly, urx, ury;

            if (!cursor.isAfterLast()) {
                cdGrpEdit = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRP_EDIT));
                cdUsuario = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                nmGrpEdit = cursor.getString(cursor.getColumnIndex(COLUMN_NM_GRP_EDIT));
                urlFService = cursor.getString(cursor.getColumnIndex(COLUMN_URL_FSERVICE));
                grupoEdicao = new GrupoEdicao(cdGrpEdit, cdUsuario, nmGrpEdit, urlFService);
                llx = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_X));
                lly = cursor.getDouble(cursor.getColumnIndex(COLUMN_LL_Y));
                urx = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_X));
                ury = cursor.getDouble(cursor.getColumnIndex(COLUMN_UR_Y));

                grupoEdicao.setLlX(llx);
                grupoEdicao.setLlY(lly);
                grupoEdicao.setUrX(urx);
                grupoEdicao.setUrY(ury);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GrupoEdtDAO", "getGrupoEdicao", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }
        return grupoEdicao;
    }

    /**
     * Unlike the other methods this opens with false and returns nothing, so callers cannot tell
     * whether the delete failed; errors are only logged.
     */
    public void deleteAll() {
        try {

            this.open(false);
            this.database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", e);
        } finally {
            this.close();
        }
    }
}

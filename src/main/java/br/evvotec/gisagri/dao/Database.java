/*
 * Opens the app's SQLite database through SQLiteOpenHelper, in a file whose name includes the
 * current environment, so each environment keeps its own data. One static DAO object per table is
 * shared by the whole process. onCreate builds the schema by calling create(db) on those DAOs in a
 * fixed order, and dropAllTables drops them in the same order. disconnectDataBase forwards a
 * disconnect to many of the DAOs. update, rename and getFields work together to rebuild a table to
 * its current definition while copying its existing rows.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.evvotec.gisagri.dao.Workflow.GisWorkflowEdicaoDAO;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowGeometriaDAO;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowItemEdicaoDAO;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowProcessDefinitionDetail;
import br.evvotec.gisagri.dao.Workflow.GisWorkflowRespostaDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowEdicaoDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowFormDataDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowFormDataSelectDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowFormDataSourceDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowGeometriaDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowGeometriaOrigemDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowItemEdicaoDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowMapaDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowProcessDefinitionDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowProcessDefinitionDetailDao;
import br.evvotec.gisagri.dao.Workflow.WorkflowProcessoMapaDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowRespostaDAO;
import br.evvotec.gisagri.dao.geofence.GeofenceBufferDAO;
import br.evvotec.gisagri.dao.geofence.GeofenceDAO;
import br.evvotec.gisagri.dao.geofence.GeofenceNotificationDAO;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The helper's file name is computed once in the constructor, so each new instance picks up
 * whatever environment is current at that moment.
 */
public class Database extends SQLiteOpenHelper {
    public static final String TAG = "Database";

    /**
     * The file name is this value plus the environment suffix plus ".db"; with a suffix of "X" the
     * file is "GISagriDBX.db".
     */
    public static String DATABASE_NAME = "GISagriDB";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file on open; a higher
     * value triggers onUpgrade, and a lower one goes to onDowngrade, which by default throws.
     */
    public static final int DATABASE_VERSION = 1007;

    /**
     * These DAO fields are static and created once per process, so every caller and every Database
     * instance shares the same objects.
     */
    public static MapaDAO TABLE_GIS_MAPA_RUNTIME = new MapaDAO();
    public static RelMapaUsuarioDAO TABLE_GIS_REL_RUNTIME_USUARIO = new RelMapaUsuarioDAO();
    public static BasemapDAO TABLE_GIS_BASEMAP_OFFLINE = new BasemapDAO();
    public static RelRuntimeBasemapDAO TABLE_GIS_REL_RUNTIME_BASEMAP = new RelRuntimeBasemapDAO();
    public static CuboDAO TABLE_GIS_CUBO = new CuboDAO();
    public static RelMapaCubosDAO TABLE_GIS_REL_CUBO_MAPA = new RelMapaCubosDAO();
    public static RelLocalidadeUsoSoloDAO TABLE_GIS_REL_LOCALIDADE_USO_SOLO = new RelLocalidadeUsoSoloDAO();
    public static DownMapaUsuarioDAO TABLE_GIS_DOWN_RUNTIME_USUARIO = new DownMapaUsuarioDAO();
    public static EventoDAO TABLE_CFG_EVENTO = new EventoDAO();
    public static GeometriaDAO TABLE_GIS_GEOMETRIA = new GeometriaDAO();
    public static ProjetoDAO TABLE_CFG_PROJETO = new ProjetoDAO();
    public static RegiaoDAO TABLE_CFG_REGIAO = new RegiaoDAO();
    public static TipoEventoDAO TABLE_CFG_TIPO_EVENTO = new TipoEventoDAO();
    public static UnidadeMedidaDAO TABLE_CFG_UNIDADE_MEDIDA = new UnidadeMedidaDAO();
    public static UsuarioDAO TABLE_SEG_USUARIO = new UsuarioDAO();
    public static UnidadeGestaoDAO TABLE_CFG_UNIDADE_GESTAO = new UnidadeGestaoDAO();
    public static AssocUsuarioUnidadeGestaoDAO TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO = new AssocUsuarioUnidadeGestaoDAO();
    public static GrupoUnidadeGestaoDAO TABLE_GIS_GRUPO_UNIDADE_GESTAO = new GrupoUnidadeGestaoDAO();
    public static AssocGrupoUnidadeGestaoDAO TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO = new AssocGrupoUnidadeGestaoDAO();
    public static AnexoEventoDAO TABLE_ANEXO_EVENTO = new AnexoEventoDAO();
    public static ColunasCubosDAO TABLE_COLUNA_CUBO = new ColunasCubosDAO();
    public static BaseDAO TABLE_CFG_BASE_CADASTRO = new BaseDAO();
    public static LocalidadeDAO TABLE_CFG_LOCALIDADE = new LocalidadeDAO();
    public static GeocodeDAO TABLE_VW_GIS_GEOCODING = new GeocodeDAO();
    public static CuboInfoDAO TABLE_CUBO_INFO = new CuboInfoDAO();
    public static GrupoEdtDAO TABLE_GIS_GRP_EDIT_RUNTIME = new GrupoEdtDAO();
    public static FeatureEdtDAO TABLE_GIS_FTR_EDIT_RUNTIME = new FeatureEdtDAO();
    public static InsightDAO TABLE_INSIGHTS = new InsightDAO();
    public static TipoAcaoDAO TABLE_GIS_TIPO_ACAO = new TipoAcaoDAO();
    public static AcaoDAO TABLE_GIS_ACAO = new AcaoDAO();
    public static GISagriLinkAppDAO TABLE_GISAGRI_LINK_APP = new GISagriLinkAppDAO();
    public static GISagriLinkMapDAO TABLE_GISAGRI_LINK_MAP = new GISagriLinkMapDAO();
    public static GISagriLinkBasemapDAO TABLE_GISAGRI_LINK_BASEMAP = new GISagriLinkBasemapDAO();
    public static WorkflowFormDataDAO TABLE_FORM_DATA = new WorkflowFormDataDAO();
    public static WorkflowEdicaoDAO TABLE_WORKFLOW_EDICAO = new WorkflowEdicaoDAO();
    public static WorkflowItemEdicaoDAO TABLE_WORKFLOW_ITEM_EDICAO = new WorkflowItemEdicaoDAO();
    public static WorkflowMapaDAO TABLE_WORKFLOW_MAPA = new WorkflowMapaDAO();
    public static WorkflowGeometriaDAO TABLE_WORKFLOW_GEOMETRIA = new WorkflowGeometriaDAO();
    public static WorkflowGeometriaOrigemDAO TABLE_WORKFLOW_GEOMETRIA_ORIGEM = new WorkflowGeometriaOrigemDAO();
    public static WorkflowProcessoMapaDAO TABLE_WORKFLOW_PROC_MAPA = new WorkflowProcessoMapaDAO();
    public static WorkflowProcessDefinitionDAO TABLE_WORKFLOW_PROCESS_DEFINITION = new WorkflowProcessDefinitionDAO();
    public static WorkflowProcessDefinitionDetailDao TABLE_WORKFLOW_PROCESS_DEFINITION_DETAIL = new WorkflowProcessDefinitionDetailDao();
    public static WorkflowRespostaDAO TABLE_WORKFLOW_RESPOSTA = new WorkflowRespostaDAO();
    public static WorkflowFormDataSourceDAO TABLE_WORKFLOW_DATA_SOURCE = new WorkflowFormDataSourceDAO();
    public static WorkflowFormDataSelectDAO TABLE_WORKFLOW_DATA_SELECT = new WorkflowFormDataSelectDAO();

    /**
     * This stays empty until the first Database constructor runs, so code reading it before then
     * gets "".
     */
    public static String DATABASE_NAME_COMP = "";

    //region FW2
    public static UserPreferenceDAO TABLE_USER_PREFERENCE = new UserPreferenceDAO();
    public static ProjetoUnidadeMedidaDAO TABLE_PROJETO_UNIDADE_MEDIDA = new ProjetoUnidadeMedidaDAO();

    public static GisWorkflowEdicaoDAO TABLE_GIS_WORKFLOW_EDICAO = new GisWorkflowEdicaoDAO();
    public static GisWorkflowGeometriaDAO TABLE_GIS_WORKFLOW_GEOMETRIA = new GisWorkflowGeometriaDAO();
    public static GisWorkflowItemEdicaoDAO TABLE_GIS_WORKFLOW_ITEM_EDICAO = new GisWorkflowItemEdicaoDAO();
    public static GisWorkflowRespostaDAO TABLE_GIS_WORKFLOW_RESPOSTA= new GisWorkflowRespostaDAO();
    public static GisWorkflowProcessDefinitionDetail TABLE_GIS_WORKFLOW_PROCESS_DEFINITION_DETAIL= new GisWorkflowProcessDefinitionDetail();
    public static FileDAO TABLE_FILE = new FileDAO();
    public static FileLogDAO TABLE_FILE_LOG = new FileLogDAO();

    public static EventoSyncDAO TABLE_GIS_EVENTO_SYNC = new EventoSyncDAO();
    public static EventoSyncItemDAO TABLE_GIS_EVENTO_ITEM_SYNC = new EventoSyncItemDAO();

    public static GeofenceDAO TABLE_GEOFENCE = new GeofenceDAO();
    public static GeofenceBufferDAO TABLE_GEOFENCE_BUFFER = new GeofenceBufferDAO();
    public static GeofenceNotificationDAO TABLE_GEOFENCE_NOTIFICATION = new GeofenceNotificationDAO();

    public static ColumnsSizeDAO TABLE_COLUMNS_SIZE = new ColumnsSizeDAO();

    //endregion

    public Database() {
        // SQLiteOpenHelper opens lazily, so the file is not created or opened until
        // getReadableDatabase or getWritableDatabase is called.
        super(GISagriApplication.getAppContext(), DATABASE_NAME + PreferenceManager.getCurrentEnvironmentForDB()  + ".db", null, DATABASE_VERSION);

        //Grava o nome completo do banco, com o ambiente atual.
        DATABASE_NAME_COMP = DATABASE_NAME + PreferenceManager.getCurrentEnvironmentForDB() +  ".db";

        // The environment string is read again here, so the log shows the value used for the name
        // only if it has not changed between the calls.
        Log.i("DB-Ambiente", PreferenceManager.getCurrentEnvironmentForDB());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One try wraps every create. A throw from any DAO skips all the creates after it, and the
        // error is only logged. onCreate still returns normally, so the version is recorded and
        // the skipped tables are not retried on later opens.
        try {
            // Users and management units are created before the tables that associate them, and
            // this order is mirrored in dropAllTables.
            TABLE_SEG_USUARIO.create(db);
            TABLE_CFG_UNIDADE_GESTAO.create(db);
            TABLE_GIS_GRUPO_UNIDADE_GESTAO.create(db);
            TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.create(db);
            TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.create(db);
            TABLE_GIS_MAPA_RUNTIME.create(db);
            TABLE_GIS_REL_RUNTIME_USUARIO.create(db);
            TABLE_GIS_DOWN_RUNTIME_USUARIO.create(db);
            TABLE_GIS_BASEMAP_OFFLINE.create(db);
            TABLE_GIS_REL_RUNTIME_BASEMAP.create(db);
            TABLE_GIS_CUBO.create(db);
            TABLE_GIS_REL_CUBO_MAPA.create(db);
            TABLE_CFG_EVENTO.create(db);
            TABLE_GIS_GEOMETRIA.create(db);
            TABLE_CFG_REGIAO.create(db);
            TABLE_CFG_PROJETO.create(db);
            TABLE_CFG_TIPO_EVENTO.create(db);
            TABLE_CFG_UNIDADE_MEDIDA.create(db);
            TABLE_ANEXO_EVENTO.create(db);
            TABLE_GIS_REL_LOCALIDADE_USO_SOLO.create(db);
            TABLE_COLUNA_CUBO.create(db);
            TABLE_CFG_BASE_CADASTRO.create(db);
            TABLE_CFG_LOCALIDADE.create(db);
            TABLE_VW_GIS_GEOCODING.create(db);
            TABLE_CUBO_INFO.create(db);
            TABLE_GIS_GRP_EDIT_RUNTIME.create(db);
            TABLE_GIS_FTR_EDIT_RUNTIME.create(db);
            TABLE_GIS_TIPO_ACAO.create(db);
            TABLE_GIS_ACAO.create(db);
            TABLE_GISAGRI_LINK_MAP.create(db);
            TABLE_GISAGRI_LINK_BASEMAP.create(db);
            TABLE_GISAGRI_LINK_APP.create(db);

            // This block creates the workflow tables, in the order listed below.
            TABLE_WORKFLOW_EDICAO.create(db);
            TABLE_WORKFLOW_ITEM_EDICAO.create(db);
            TABLE_WORKFLOW_MAPA.create(db);
            TABLE_WORKFLOW_GEOMETRIA.create(db);
            TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
            TABLE_WORKFLOW_PROC_MAPA.create(db);
            TABLE_WORKFLOW_RESPOSTA.create(db);
            TABLE_WORKFLOW_DATA_SOURCE.create(db);
            TABLE_WORKFLOW_DATA_SELECT.create(db);

            TABLE_USER_PREFERENCE.create(db);
            TABLE_PROJETO_UNIDADE_MEDIDA.create(db);

            TABLE_FILE.create(db);
            TABLE_FILE_LOG.create(db);

            TABLE_GIS_EVENTO_SYNC.create(db);
            TABLE_GIS_EVENTO_ITEM_SYNC.create(db);
            TABLE_GEOFENCE.create(db);
            TABLE_GEOFENCE_BUFFER.create(db);
            TABLE_GEOFENCE_NOTIFICATION.create(db);

            TABLE_COLUMNS_SIZE.create(db);
        }catch (Exception ex){
            ExceptionManager.writeLog(TAG,"onCreate", ex);
        }
    }

    /**
     * With an empty body, moving to a higher DATABASE_VERSION only updates the stored version.
     * Existing tables and rows are left exactly as they were.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * This uses the same order as onCreate under a single try, so a failing drop stops all the
     * drops after it and is only logged.
     */
    private void dropAllTables(SQLiteDatabase db){
        try {

            TABLE_SEG_USUARIO.drop(db);
            TABLE_CFG_UNIDADE_GESTAO.drop(db);
            TABLE_GIS_GRUPO_UNIDADE_GESTAO.drop(db);
            TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.drop(db);
            TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.drop(db);
            TABLE_GIS_MAPA_RUNTIME.drop(db);
            TABLE_GIS_REL_RUNTIME_USUARIO.drop(db);
            TABLE_GIS_DOWN_RUNTIME_USUARIO.drop(db);
            TABLE_GIS_BASEMAP_OFFLINE.drop(db);
            TABLE_GIS_REL_RUNTIME_BASEMAP.drop(db);
            TABLE_GIS_CUBO.drop(db);
            TABLE_GIS_REL_CUBO_MAPA.drop(db);
            TABLE_CFG_EVENTO.drop(db);
            TABLE_GIS_GEOMETRIA.drop(db);
            TABLE_CFG_REGIAO.drop(db);
            TABLE_CFG_PROJETO.drop(db);
            TABLE_CFG_TIPO_EVENTO.drop(db);
            TABLE_CFG_UNIDADE_MEDIDA.drop(db);
            TABLE_ANEXO_EVENTO.drop(db);
            TABLE_GIS_REL_LOCALIDADE_USO_SOLO.drop(db);
            TABLE_COLUNA_CUBO.drop(db);
            TABLE_CFG_BASE_CADASTRO.drop(db);
            TABLE_CFG_LOCALIDADE.drop(db);
            TABLE_VW_GIS_GEOCODING.drop(db);
            TABLE_CUBO_INFO.drop(db);
            TABLE_GIS_GRP_EDIT_RUNTIME.drop(db);
            TABLE_GIS_FTR_EDIT_RUNTIME.drop(db);
            TABLE_GIS_TIPO_ACAO.drop(db);
            TABLE_GIS_ACAO.drop(db);
            TABLE_GISAGRI_LINK_MAP.drop(db);
            TABLE_GISAGRI_LINK_BASEMAP.drop(db);
            TABLE_GISAGRI_LINK_APP.drop(db);
            TABLE_WORKFLOW_EDICAO.drop(db);
            TABLE_WORKFLOW_ITEM_EDICAO.drop(db);
            TABLE_WORKFLOW_MAPA.drop(db);
            TABLE_WORKFLOW_GEOMETRIA.drop(db);
            TABLE_WORKFLOW_GEOMETRIA_ORIGEM.drop(db);
            TABLE_WORKFLOW_PROC_MAPA.drop(db);
            TABLE_WORKFLOW_RESPOSTA.drop(db);
            TABLE_WORKFLOW_DATA_SOURCE.drop(db);
            TABLE_WORKFLOW_DATA_SELECT.drop(db);
            TABLE_USER_PREFERENCE.drop(db);
            TABLE_PROJETO_UNIDADE_MEDIDA.drop(db);
            TABLE_FILE.drop(db);
            TABLE_FILE_LOG.drop(db);

            TABLE_GIS_EVENTO_SYNC.drop(db);
            TABLE_GIS_EVENTO_ITEM_SYNC.drop(db);
            TABLE_GEOFENCE.drop(db);
            TABLE_GEOFENCE_BUFFER.drop(db);
            TABLE_GEOFENCE_NOTIFICATION.drop(db);

            TABLE_COLUMNS_SIZE.drop(db);
        }catch (Exception ex){
            ExceptionManager.writeLog(TAG,"dropAllTables", ex);
        }
    }

    /**
     * Joins the names with ", ", so {"A","B","C"} gives "A, B, C", and a null or empty array gives
     * "". The separator is added only when the text built so far is non-empty, so {"", "B"} gives
     * "B" with no leading comma.
     */
    public static String getGroupByColumns(String[] columns){
        String str = "";

        if(columns != null){
            if(columns.length > 0){
                for (String column: columns) {
                    if(!str.isEmpty()){
                        str = str + ", ";
                    }
                    str = str + column;
                }
            }
        }

        return str;
    }

    /**
     * This is static, so it can be called without a helper instance. It calls disconnectDatabase
     * on each DAO listed, one after another, with no try, so an exception from one DAO stops the
     * calls after it.
     */
    public static void disconnectDataBase(){
        TABLE_GIS_MAPA_RUNTIME.disconnectDatabase();
        TABLE_GIS_REL_RUNTIME_USUARIO.disconnectDatabase();
        TABLE_GIS_BASEMAP_OFFLINE.disconnectDatabase();
        TABLE_GIS_REL_RUNTIME_BASEMAP.disconnectDatabase();
        TABLE_GIS_CUBO.disconnectDatabase();
        TABLE_GIS_REL_CUBO_MAPA.disconnectDatabase();
        TABLE_GIS_REL_LOCALIDADE_USO_SOLO.disconnectDatabase();
        TABLE_CFG_EVENTO.disconnectDatabase();
        TABLE_GIS_GEOMETRIA.disconnectDatabase();
        TABLE_CFG_PROJETO.disconnectDatabase();
        TABLE_CFG_REGIAO.disconnectDatabase();
        TABLE_CFG_TIPO_EVENTO.disconnectDatabase();
        TABLE_CFG_UNIDADE_MEDIDA.disconnectDatabase();
        TABLE_SEG_USUARIO.disconnectDatabase();
        TABLE_ANEXO_EVENTO.disconnectDatabase();
        TABLE_COLUNA_CUBO.disconnectDatabase();
        TABLE_CFG_BASE_CADASTRO.disconnectDatabase();
        TABLE_CFG_LOCALIDADE.disconnectDatabase();
        TABLE_VW_GIS_GEOCODING.disconnectDatabase();
        TABLE_CUBO_INFO.disconnectDatabase();
        TABLE_GIS_GRP_EDIT_RUNTIME.disconnectDatabase();
        TABLE_GIS_FTR_EDIT_RUNTIME.disconnectDatabase();
        TABLE_GIS_TIPO_ACAO.disconnectDatabase();
        TABLE_GISAGRI_LINK_MAP.disconnectDatabase();
        TABLE_GISAGRI_LINK_BASEMAP.disconnectDatabase();
        TABLE_GISAGRI_LINK_APP.disconnectDatabase();
        TABLE_WORKFLOW_EDICAO.disconnectDatabase();
        TABLE_WORKFLOW_ITEM_EDICAO.disconnectDatabase();
        TABLE_WORKFLOW_MAPA.disconnectDatabase();
        TABLE_WORKFLOW_GEOMETRIA.disconnectDatabase();
        TABLE_WORKFLOW_GEOMETRIA_ORIGEM.disconnectDatabase();
        TABLE_WORKFLOW_PROC_MAPA.disconnectDatabase();
        TABLE_WORKFLOW_RESPOSTA.disconnectDatabase();
        TABLE_WORKFLOW_DATA_SOURCE.disconnectDatabase();
        TABLE_WORKFLOW_DATA_SELECT.disconnectDatabase();

        TABLE_FILE.disconnectDatabase();
        TABLE_FILE_LOG.disconnectDatabase();

        TABLE_GIS_EVENTO_SYNC.disconnectDatabase();
        TABLE_GIS_EVENTO_ITEM_SYNC.disconnectDatabase();

        TABLE_GEOFENCE.disconnectDatabase();
        TABLE_GEOFENCE_BUFFER.disconnectDatabase();

        TABLE_COLUMNS_SIZE.disconnectDatabase();
    }

    /**
     * This must run after the original table is dropped; otherwise the target name is still taken
     * and the ALTER fails. The failure is caught and only logged.
     */
    private void rename(SQLiteDatabase db, String table){
        try {
            db.execSQL("alter table "+ table +"_NEW rename to " + table);
        }catch (Exception ex){
            ExceptionManager.writeLog("rename","drop", ex);
        }
    }

    /**
     * Rebuilds a table to the shape given by its current CREATE statement. It creates table_NEW,
     * copies each old row's values for the columns both tables share, drops the old table and
     * renames the new one into place.
     */
    private void update(SQLiteDatabase db, ITable table){
        Cursor cursor = null;

        try {
            // If the table does not exist, this throws. The catch below only logs it, and nothing
            // is created.
            cursor = db.rawQuery("select * from " + table.getTableName(), null);

            // getCount is greater than 0 only when there are rows; an empty table skips the copy
            // and is simply dropped and recreated.
            if (cursor != null && cursor.getCount() > 0) {
                //CRIA A TABELA COM AS COLUNAS NOVAS
                String str = table.getCreateTable().replace(table.getTableName(), table.getTableName() + "_NEW");
                db.execSQL(str);

                // The column names of the new table are used as a filter. Old columns missing from
                // the new definition are dropped, and new columns get their defaults.
                List<String> fieldsTemp = getFields(db, table.getTableName() + "_NEW");
                // A fresh cursor sits before the first row, so this step is needed to land on row
                // one before the loop reads it.
                cursor.moveToNext();
                List<String> fields = new ArrayList<>();
                // These names come from the old table, and index i here lines up with column i in
                // the cursor. That alignment is what lets the switch below read by position.
                int count = cursor.getColumnCount();
                for(int i = 0; i < count; i++){
                    fields.add(cursor.getColumnName(i));
                }

                while (!cursor.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    for(int i = 0; i < fields.size(); i++){
                        if(fieldsTemp.contains(fields.get(i))) {
                            // The SQLite type stored in each cell picks the getter. Integers are
                            // read as Java int and floats as Java float, so only values that fit
                            // those types are copied unchanged.
                            switch (cursor.getType(i)) {
                                // The column is left out of the ContentValues, so the new row
                                // takes the column's default, which is NULL unless the definition
                                // says otherwise.
                                case Cursor.FIELD_TYPE_NULL:

                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    values.put(fields.get(i), cursor.getInt(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    values.put(fields.get(i), cursor.getFloat(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    values.put(fields.get(i), cursor.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    values.put(fields.get(i), cursor.getBlob(i));
                                    break;
                                // Any unlisted type code is copied as a blob.
                                default:
                                    values.put(fields.get(i), cursor.getBlob(i));
                                    break;
                            }
                        }
                    }

                    // SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
                    // for example by a constraint in the new definition. The result is not
                    // checked, so such a row is not copied and the loop goes on.
                    db.insert(table.getTableName() + "_NEW", null, values);
                    cursor.moveToNext();
                }

                // The original is dropped before the rename so its name is free for table_NEW.
                table.drop(db);
                rename(db, table.getTableName());

            } else {
                //NÃO TEM REGISTROS
                table.drop(db);
                // An empty table has nothing to keep, so it is dropped and recreated directly from
                // the DAO's definition with no temporary table.
                table.create(db);
            }
        }catch (Exception ex){
            // An exception after table_NEW was created leaves that table in the database next to
            // the original. The error is only logged.
            ExceptionManager.writeLog("update","drop", ex);
        }finally {
            // The cursor is closed on both the copy path and the empty path, as well as after an
            // error.
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Returns the column names of a table in query order. An empty table still yields its names,
     * because the cursor reports its columns without any rows.
     */
    private List<String> getFields(SQLiteDatabase db, String tableName) {
        List<String> fields = new ArrayList<>();
        Cursor cr = null;
        try{

            // If this query fails, for example because the table does not exist, the list stays
            // empty. update then finds no shared columns and inserts rows with only default
            // values.
            cr = db.rawQuery("select * from " + tableName, null);
            if (cr != null) {
                int count = cr.getColumnCount();
                for (int i = 0; i < count; i++) {
                    fields.add(cr.getColumnName(i));
                }
            }
        }catch (Exception ex){
            // The return in the finally block below also discards any exception raised there, so
            // callers always get a list, possibly empty.
            ExceptionManager.writeLog("getFields","drop", ex);
        }finally {
            if(cr != null){
                cr.close();
            }
            //Retorna as colunas encontradas mesmo em caso de erro.
            return fields;
        }
    }
}

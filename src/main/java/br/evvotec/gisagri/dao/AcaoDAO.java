/*
 * Stores and reads user action records in the SQLite table GIS_ACAO. The table is created and
 * dropped through the ITable hooks, and rows are added one at a time by insertAcao.
 * getAllAcoesToSync reads every row back as a single JSON object for upload. Each data method
 * opens the database through the DAO base class, uses the shared database field, and closes it in
 * a finally block. No connection is left open between calls.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Acao;
import br.evvotec.gisagri.utils.ExceptionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcaoDAO extends DAO implements ITable {

    /**
     * CREATE_TABLE is assembled from these fields when the object is built, so the create
     * statement, the inserts and the sync query all use the same column names.
     */
    public  String TABLE_NAME = "GIS_ACAO";
    public  String COLUMN_CD_ACAO = "cd_acao";
    public  String COLUMN_CD_TIPO_ACAO = "cd_tipo_acao";
    public  String COLUMN_CD_USUARIO = "cd_usuario";
    public  String COLUMN_CD_CHAVE_TABELA = "cd_chave_tabela";
    public  String COLUMN_DATA_REGISTRO = "data_registro";

    /**
     * cd_acao is filled by SQLite, which is why insertAcao never puts it and the sync query can
     * still read it back.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_ACAO + " integer primary key autoincrement,  "
            + COLUMN_CD_TIPO_ACAO + " integer,  "
            + COLUMN_CD_USUARIO + " integer,  "
            + COLUMN_CD_CHAVE_TABELA + " text,  "
            + COLUMN_DATA_REGISTRO + " datetime "
            + "  );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        // A failure here is only logged, so the caller is not told whether the table exists.
        try{
            database.execSQL(CREATE_TABLE);
        }catch (Exception e){
            ExceptionManager.writeLog("AcaoDAO", "create", e);
        }

    }

    @Override
    public void drop(SQLiteDatabase database) {
        try{
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }catch (Exception e){
            ExceptionManager.writeLog("AcaoDAO", "drop", e);
        }

    }

    /**
     * Removes every row, since there is no where clause. Returns true once the delete call returns
     * and false after any logged exception; close runs on both paths.
     */
    public Boolean deleteAllAcao(){
        try{
            open(true);
            database.delete(TABLE_NAME, null, null);

            return true;
        }
        catch (SQLException e){
            ExceptionManager.writeLog("AcaoDAO", "deleteAllTipoAcao", e);
        }
        catch (Exception e){
            ExceptionManager.writeLog("AcaoDAO", "deleteAllTipoAcao", e);
        }
        finally {
            close();
        }

        return false;
    }

    public long insertAcao(Acao acao){
        ContentValues values;

        // A null action gives -1 without touching the database, the same value as a failed insert.
        if(acao == null) return -1;

        values = new ContentValues();
        values.put(COLUMN_CD_TIPO_ACAO, acao.getCdTipoAcao() );
        values.put(COLUMN_CD_USUARIO, acao.getCdUsuario() );
        values.put(COLUMN_CD_CHAVE_TABELA, acao.getCdChaveTabela() );
        values.put(COLUMN_DATA_REGISTRO, getDateTime(acao.getDataRegistro()) );

        long newId = -1;
        try{

            open(true);

            // insertOrThrow throws instead of returning -1. The catch blocks leave newId at -1, so
            // callers tell success from failure only by the returned id.
            newId = database.insertOrThrow(TABLE_NAME, null, values);

        }
        catch (SQLException e){
            ExceptionManager.writeLog("AcaoDAO", "insertAcao", e);
        }
        catch (Exception e){
            ExceptionManager.writeLog("AcaoDAO", "insertAcao", e);
        }
        finally {
            close();
        }

        return newId;
    }

    /**
     * Returns {"acoes":[...]} holding one object per row, or null when no row was read. If the
     * read fails partway, the rows already added are still returned.
     */
    public JSONObject getAllAcoesToSync(){
        Cursor cursor = null;

        JSONArray array = new JSONArray();

        try{
            open(true);

            String[] selectionArgs = {};

            String query = " Select "+ COLUMN_CD_ACAO +",  " +
                    "               "+ COLUMN_CD_TIPO_ACAO +",  " +
                    "               "+ COLUMN_CD_USUARIO +",  " +
                    "               "+ COLUMN_CD_CHAVE_TABELA +",  " +
                    "               "+ COLUMN_DATA_REGISTRO +"  " +
                    "                  from " + TABLE_NAME;


            cursor = database.rawQuery(query, selectionArgs);

            // On an empty result, the first moveToNext puts the cursor after the last row, so the
            // loop body never runs.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                JSONObject tipo = new JSONObject();

                // The JSON keys differ from the column names, for example cdAcao for cd_acao and
                // dataReg for data_registro. cdChaveTabela and the date are read as strings.
                tipo.accumulate("cdAcao", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_ACAO)));
                tipo.accumulate("cdTipoAcao", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_ACAO)));
                tipo.accumulate("cdUsuario", cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                tipo.accumulate("cdChaveTabela", cursor.getString(cursor.getColumnIndex(COLUMN_CD_CHAVE_TABELA)));
                tipo.accumulate("dataReg", cursor.getString(cursor.getColumnIndex(COLUMN_DATA_REGISTRO)));

                array.put(tipo);
                cursor.moveToNext();
            }

        }catch (Exception e){
            ExceptionManager.writeLog("AcaoDAO", "getAllAcoesToSync", e);
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }

        JSONObject retorno = null;

        // An empty table gives null rather than an object with an empty array.
        if(array.length() > 0){
            try {

                retorno = new JSONObject().accumulate("acoes", array);

            } catch (Exception e) {
                ExceptionManager.writeLog("AcaoDAO", "getAllAcoesToSync", e);
            }
        }

        return retorno;
    }
}

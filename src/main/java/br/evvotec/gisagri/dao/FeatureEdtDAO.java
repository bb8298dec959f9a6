package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.FeatureEdicao;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class FeatureEdtDAO extends DAO implements ITable {

    // TABELA GIS_FTR_EDIT_RUNTIME
    // armazenas as features criadas e (suas referencias) para serem editadas
    public String TABLE_NAME = "GIS_FTR_EDIT_RUNTIME";


    public String COLUMN_CD_FTR_EDIT    = "cd_ftr_edit";
    public String COLUMN_CD_GRP_EDIT   = "cd_grp_edit";
    public String COLUMN_NM_FCLASS = "nm_fclass";


    /**
     * Built during instance initialization from the name and column fields above. Java runs field
     * initializers in textual order, so those fields must stay declared first or the SQL would
     * contain "null" in place of names. cd_ftr_edit autoincrements, so inserts leave it out and
     * SQLite assigns it.
     */
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +

                    COLUMN_CD_FTR_EDIT + " integer primary key autoincrement,  " +
                    COLUMN_CD_GRP_EDIT + " integer,  " +
                    COLUMN_NM_FCLASS + " text  " +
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
        // Errors are logged and swallowed, so a caller holding db cannot tell whether the table
        // exists afterwards; drop below behaves the same way.
        try{
            db.execSQL(CREATE_TABLE);
        }catch(Exception e){
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try{
            String sql = "DROP TABLE IF EXISTS "+ this.TABLE_NAME;
            db.execSQL(sql);
        }catch(Exception e){
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "drop", e);
        }
    }

    /**
     * Removes every row and returns true once delete has run; any exception is logged and gives
     * false. The connection is closed in finally on both paths.
     */
    public Boolean deleteAllFeatureEdt(){

        try {

            this.open(true);

            database.delete(this.TABLE_NAME,null, null);

            return true;

        } catch (SQLException sqle) {

            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "deleteAllFeatureEdt", sqle);

        } catch (Exception e) {

            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "deleteAllFeatureEdt", e);

        } finally {

            this.close();
        }

        return false;

    }

    /**
     * Returns true when a row has the same edit code, or has the same group and class name
     * together. Example: with a stored row (3, 5, "talhao"), a FeatureEdicao (0, 5, "talhao")
     * matches through the second clause. Null input gives false without opening the database.
     */
    public Boolean checkFeatureEdtExists(FeatureEdicao featureEdicao) {

        Boolean exists = false;

        if (featureEdicao == null) {
            return exists;
        }

        try {
            this.open(true);

            // All three values are bound as text, and SQLite converts the numeric ones through the
            // integer affinity of their columns before comparing. A null class name makes binding
            // throw, which the catch logs and reports as false.
            String args[] = new String[] {""+featureEdicao.getCdFtrEdit(), ""+featureEdicao.getCdGrpEdit(), featureEdicao.getNmFClass()};
            String table = this.TABLE_NAME;
            String whereC1 = this.COLUMN_CD_FTR_EDIT + " = ?";
            String whereC2 =   this.COLUMN_CD_GRP_EDIT +" = ?  and " +this.COLUMN_NM_FCLASS+"= ? ";


            String sql =  "select 1 from "+ table+" where "+whereC1 +" or ("+ whereC2+")";

            Cursor dataset = database.rawQuery(sql, args);
            if(dataset.getCount() <= 0){
                exists = false;
            }else{
                exists = true;
            }
            dataset.close();

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "checkFeatureEdtExists", e);
        } finally {
            this.close();
        }

        return exists;
    }

    /**
     * Saves the group and class name, updating when checkFeatureEdtExists finds a match and
     * inserting otherwise. Returns true only when the update changed at least one row or the
     * insert produced a positive row id. The edit code is never written, so every insert gets a
     * new autoincrement value.
     */
    public Boolean insertUpdateFeatureEdt(FeatureEdicao featureEdicao) {

        Boolean save = false;

        if(featureEdicao == null){
            return save;
        }

        ContentValues values = new ContentValues();
        values.put(this.COLUMN_CD_GRP_EDIT, featureEdicao.getCdGrpEdit());
        values.put(this.COLUMN_NM_FCLASS,   featureEdicao.getNmFClass());

        long id = -1;

        this.open(true);

        try {

            // checkFeatureEdtExists closes the connection in its finally block, so each branch
            // below reopens it before touching database.
            if(checkFeatureEdtExists(featureEdicao)){

                this.open(true);

                // The update targets only the edit code, and update returns the count of changed
                // rows rather than an id: one matching row gives 1 and therefore true.
                String[] args = new String[]{""+ featureEdicao.getCdFtrEdit()};
                String table  = this.TABLE_NAME;
                String where  = this.COLUMN_CD_FTR_EDIT + "= ?";

                //feature ja existe, atualizar
                id = database.update(table, values, where, args);

            }else{

                this.open(true);
                // insertOrThrow raises an exception on a constraint failure instead of returning
                // -1, so a failed insert lands in the catch and id stays -1.
                id = database.insertOrThrow(TABLE_NAME, null, values);
            }

        } catch (SQLException cbe) {

            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "insertUpdateFeatureEdt", cbe);

        } catch (Exception e) {

            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "insertUpdateFeatureEdt", e);

        } finally {

            close();

        }

        //teve algum sucesso
        if(id > 0){
            save = true;
        }
        return save;
    }


    /**
     * Reads every row into a FeatureEdicao. The first moveToNext steps from before the first row
     * onto it. On an empty table the cursor ends up after the last row, so the loop never runs and
     * an empty list comes back. An exception mid-loop is logged, and the rows already added are
     * still returned.
     */
    public List<FeatureEdicao> getAllFeatureEdit(){

        //lista a ser retornada
        List<FeatureEdicao> lstItem = new ArrayList<FeatureEdicao>();
        Cursor dataset = null;

        try {

            this.open(true);

            String table =
                    this.TABLE_NAME + " A ";

            String sql =
                    "select A.* from " +table;

            dataset = database.rawQuery(sql, null);
            dataset.moveToNext();

            while (!dataset.isAfterLast()) {

                int         cdFtrEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int         cdGrpEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String      nmFClass  = dataset.getString(dataset.getColumnIndex(COLUMN_NM_FCLASS));

                FeatureEdicao featureEdicao = new  FeatureEdicao(cdFtrEdit, cdGrpEdit, nmFClass);

                lstItem.add(featureEdicao);

                dataset.moveToNext();
            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "getAllFeatureEdit", e);
        } finally {
            if (dataset != null) {
                dataset.close();
            }

            this.close();
        }
        return lstItem;
    }

    /**
     * Same reading loop as getAllFeatureEdit, limited to rows whose group code equals cdGrupo; the
     * long is bound as its decimal text.
     */
    public List<FeatureEdicao> getFeatureByGrupo(long cdGrupo){

        //lista a ser retornada
        List<FeatureEdicao> lstItem = new ArrayList<FeatureEdicao>();
        Cursor dataset = null;

        try {

            this.open(true);

            String[] args  = new String[] {""+cdGrupo};
            String table =
                    this.TABLE_NAME +" where "+this.COLUMN_CD_GRP_EDIT+" = ? ";

            String sql =
                    "select * from " +table;

            dataset = database.rawQuery(sql, args);
            dataset.moveToNext();

            while (!dataset.isAfterLast()) {

                int         cdFtrEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int         cdGrpEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String      nmFClass  = dataset.getString(dataset.getColumnIndex(COLUMN_NM_FCLASS));

                FeatureEdicao featureEdicao = new  FeatureEdicao(cdFtrEdit, cdGrpEdit, nmFClass);

                lstItem.add(featureEdicao);

                dataset.moveToNext();
            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "getFeatureByGrupo", e);
        } finally {
            if (dataset != null) {
                dataset.close();
            }

            this.close();
        }
        return lstItem;


    }

    /**
     * Returns only the class names of a group's rows, in cursor order. Names repeat if several
     * rows share one.
     */
    public List<String> getFeaturesNamesByGrupo(long cdGrpEdit){

        //lista a ser retornada
        List<String> lstItem = new ArrayList<>();
        Cursor dataset = null;

        try {

            this.open(true);

            String[] args  = new String[] {""+cdGrpEdit};

            String table =
                    this.TABLE_NAME +" where "+this.COLUMN_CD_GRP_EDIT+" = ? ";

            String sql ="select * from " +table;

            dataset = database.rawQuery(sql, args);
            dataset.moveToNext();

            while (!dataset.isAfterLast()) {

                String      nmFClass  = dataset.getString(dataset.getColumnIndex(COLUMN_NM_FCLASS));

                lstItem.add(nmFClass);

                dataset.moveToNext();
            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "getFeatureByGrupo", e);
        } finally {
            if (dataset != null) {
                dataset.close();
            }

            this.close();
        }
        return lstItem;
    }

    /**
     * Returns the first row whose class name equals nmFClass; later matches are ignored. Returns
     * null when nothing matches or reading fails.
     */
    public FeatureEdicao getFeatureByName(String nmFClass){

        FeatureEdicao featureEdicao = null;
        Cursor dataset = null;

        try {

            this.open(true);

            String[] args  = new String[] {nmFClass};
            String table =
                    this.TABLE_NAME +" where "+this.COLUMN_NM_FCLASS+" = ? ";

            String sql =
                    "select * from " +table;

            dataset = database.rawQuery(sql, args);
            dataset.moveToNext();

            if (!dataset.isAfterLast()) {

                int         cdFtrEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_FTR_EDIT));
                int         cdGrpEdit = dataset.getInt(dataset.getColumnIndex(COLUMN_CD_GRP_EDIT));
                String      nmFClass2  = dataset.getString(dataset.getColumnIndex(COLUMN_NM_FCLASS));

                featureEdicao = new  FeatureEdicao(cdFtrEdit, cdGrpEdit, nmFClass2);

            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("FeatureEdtDAO", "getFeatureByName", e);
        } finally {
            if (dataset != null) {
                dataset.close();
            }

            this.close();
        }
        return featureEdicao;
    }

    /**
     * Clears the table like deleteAllFeatureEdt, but opens with false rather than true and returns
     * nothing, so a failure shows only in the log.
     */
    public void deleteAll(){

        try{

            this.open(false);

            database.delete(this.TABLE_NAME,null, null);

        }catch(Exception e){
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", e);
        }finally{
            close();
        }
    }
}

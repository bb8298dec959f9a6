/*
 * Imports a separate SQLite database file into the app's main database by replacing the contents
 * of a fixed set of reference tables, and also declares a small table of its own through the
 * ITable contract. saveBaseToDB opens the inherited database handle, attaches the file under the
 * alias baseDB, clears the target tables and copies distinct rows from each table the file
 * contains, all in one transaction. tableExists runs on that same handle, so it relies on
 * saveBaseToDB having opened and attached first. Errors are logged rather than thrown.
 */
package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.ExceptionManager;

import java.io.File;

public class BaseDAO extends DAO implements ITable {

    /**
     * saveBaseToDB builds its statements by reading public instance fields like this one from the
     * other DAO objects.
     */
    public String TABLE_NAME = "CFG_BASE_CADASTRO";

    public String COLUMN_CD_BASE_CADASTRO = "cd_base_cadastro";
    public String COLUMN_DATA_REG = "data_reg";

    /**
     * Built once at construction from the fields above, which are initialised first, so later
     * changes to TABLE_NAME do not alter this statement.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_BASE_CADASTRO + " integer primary key autoincrement,  "
            + COLUMN_DATA_REG + " text  );";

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
        // Failures are only logged, so callers cannot tell whether the table was created.
        try {
            database.execSQL(CREATE_TABLE);

        } catch (Exception e) {
            ExceptionManager.writeLog("BaseDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseDAO", "drop", e);
        }
    }

    /**
     * Returns false without touching the database when the path does not exist; otherwise it
     * returns true only if every step up to the commit ran without an exception. A source table
     * missing from the file is not a failure: its step is skipped, and the cleared main table
     * stays empty.
     */
    public Boolean saveBaseToDB(String baseCadastro) {

        Boolean base;
        if (!new File(baseCadastro).exists())
            return false;

        try{
            ProjetoDAO projetoDAO = new ProjetoDAO();
            RegiaoDAO regiaoDAO = new RegiaoDAO();
            UnidadeMedidaDAO unidadeMedidaDAO = new UnidadeMedidaDAO();
            TipoEventoDAO tipoEventoDAO = new TipoEventoDAO();
            LocalidadeDAO localidadeDAO = new LocalidadeDAO();
            GeocodeDAO geocodeDAO = new GeocodeDAO();
            TipoAcaoDAO tipoAcaoDAO = new TipoAcaoDAO();
            ProjetoUnidadeMedidaDAO projUM = new ProjetoUnidadeMedidaDAO();


            // The handle must be open before the file can be attached, and the attachment must
            // exist before the queries below can name baseDB.
            open(true);
            attachDbToTransaction(baseCadastro, "baseDB");
            database.beginTransaction();

            // These deletes run inside the transaction, on its connection, so they are rolled back
            // when the import below fails.
            database.delete(projetoDAO.TABLE_NAME, null, null);
            database.delete(regiaoDAO.TABLE_NAME, null, null);
            database.delete(unidadeMedidaDAO.TABLE_NAME, null, null);
            database.delete(tipoEventoDAO.TABLE_NAME, null, null);
            database.delete(localidadeDAO.TABLE_NAME, null, null);
            database.delete(geocodeDAO.TABLE_NAME, null, null);
            database.delete(tipoAcaoDAO.TABLE_NAME, null, null);
            database.delete(projUM.TABLE_NAME, null, null);

            // Each statement uses SELECT DISTINCT * with no column list, so the source table must
            // have the same columns in the same order as the main one; DISTINCT drops only rows
            // that are identical in every column.
            String ProjetoQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", projetoDAO.TABLE_NAME, projetoDAO.TABLE_NAME);
            String RegiaoQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", regiaoDAO.TABLE_NAME, regiaoDAO.TABLE_NAME);
            String UMQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", unidadeMedidaDAO.TABLE_NAME, unidadeMedidaDAO.TABLE_NAME);
            String TipoEvQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", tipoEventoDAO.TABLE_NAME, tipoEventoDAO.TABLE_NAME);
            String TipoACAOQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", tipoAcaoDAO.TABLE_NAME, tipoAcaoDAO.TABLE_NAME);
            String ProUMQuery = String.format(" insert into main.%s   select DISTINCT * from baseDB.%s ", projUM.TABLE_NAME, projUM.TABLE_NAME);


            if (tableExists("baseDB", projetoDAO.TABLE_NAME)) {
                database.execSQL(ProjetoQuery);
            }

            if (tableExists("baseDB", regiaoDAO.TABLE_NAME)) {
                database.execSQL(RegiaoQuery);
            }
            if (tableExists("baseDB", unidadeMedidaDAO.TABLE_NAME)) {
                database.execSQL(UMQuery);
            }
            if (tableExists("baseDB", tipoEventoDAO.TABLE_NAME)) {
                database.execSQL(TipoEvQuery);
            }

            //ITEM PARA RECRIAR TABELA DE GEOCODE PARA REMOVER CODIGOS REPETIDOS
            if (tableExists("baseDB", geocodeDAO.TABLE_NAME)) {
                // The geocode table is dropped and rebuilt from the file with CREATE TABLE AS, so
                // its columns come from the source query instead of the main database's own
                // definition.
                geocodeDAO.drop(database);
                String createQuery = "CREATE TABLE main." + geocodeDAO.TABLE_NAME + " AS SELECT DISTINCT * FROM baseDB." + geocodeDAO.TABLE_NAME;
                database.execSQL(createQuery);
            }

            if (tableExists("baseDB", tipoAcaoDAO.TABLE_NAME)) {
                database.execSQL(TipoACAOQuery);
            }

            if (tableExists("baseDB", projUM.TABLE_NAME)) {
                database.execSQL(ProUMQuery);
            }


            // Marking success before endTransaction is what commits; any exception before this
            // line skips it, so the endTransaction in finally rolls back the deletes and inserts.
            database.setTransactionSuccessful();
            database.endTransaction();
            base = true;

        }catch (SQLException ex) {
            base = false;
            ExceptionManager.writeLog("BaseDAO", "saveBaseToDB", ex);
        } catch (Exception e) {
            base = false;
            ExceptionManager.writeLog("BaseDAO", "saveBaseToDB", e);
        } finally {
            // After a normal commit the transaction has already ended and inTransaction is false,
            // so this only runs on the failure path; on both paths the file is then detached and
            // the handle closed.
            if (database != null && database.isOpen() && database.inTransaction())
                database.endTransaction();
            detachDb("baseDB");
            close();
        }

        return base;
    }

    private boolean tableExists(String baseDb, String table) {
        // execute query assumes that you have an open database
        boolean exists = false;
        Cursor cursor = null;
        try {

            // With baseDb "baseDB" the query reads baseDB.sqlite_master, the schema table of the
            // attached file rather than that of main.
            String query = String.format("SELECT 1 FROM %ssqlite_master WHERE type='table' AND name='%s'",
                    baseDb + ".", table);
            cursor = database.rawQuery(query, null);
            // if a row is found, the table exists
            exists = cursor.moveToFirst();
            cursor.close();
        } catch (Exception e) {
            if ((cursor != null))
                cursor.close();
            ExceptionManager.writeLog(this.getClass().getName(), "tableExists", e);
        }
        // this method eats the exception, so returns false if db is bad.
        return exists;
    }


}

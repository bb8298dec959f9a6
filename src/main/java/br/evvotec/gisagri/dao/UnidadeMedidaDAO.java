/*
 * Keeps UnidadeMedida records (an integer code and a text description) in CFG_UNIDADE_MEDIDA using
 * hand-written SQL on the connection that the DAO base manages through open(true) and close().
 * create and drop run on a SQLiteDatabase passed in by the caller, while the query methods open
 * the connection themselves and close it before returning. insertUpdateUnidadeMedida relies on
 * checkUnMedidaExists to choose between update and insert. Errors are logged through
 * ExceptionManager and turned into false, empty or default results instead of exceptions.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.UnidadeMedida;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class UnidadeMedidaDAO extends DAO implements ITable {
    public String TABLE_NAME = "CFG_UNIDADE_MEDIDA";
    public String COLUMN_CD_UNIDADE_MEDIDA = "cd_unidade_medida";
    public String COLUMN_DCR_UNIDADE_MEDIDA = "dcr_unidade_medida";

    /**
     * This string is built at construction from the fields above, so those fields must stay
     * declared first; otherwise their names would still be null when concatenated.
     */
    private String CREATE_TABLE = " create table  if not exists "
            + TABLE_NAME + " ("
            + COLUMN_CD_UNIDADE_MEDIDA + " integer primary key,  "
            + COLUMN_DCR_UNIDADE_MEDIDA + " text  " + ");";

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
        try {
            // This runs on a connection supplied by the caller, and a failure is only logged, so
            // the caller carries on.
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            String dropTable = "DROP TABLE IF EXISTS " + TABLE_NAME;
            database.execSQL(dropTable);
        } catch (Exception e) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "drop", e);
        }

    }

    public Boolean deleteAllUnMedida() {
        try {
            open(true);
            // A null where clause deletes every row. True means the statement ran, not that any
            // rows were removed.
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException sqlex) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "deleteAllUnMedida", sqlex);
        } catch (Exception ex) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "deleteAllUnMedida", ex);
        } finally {
            close();
        }

        return false;
    }

    public Boolean checkUnMedidaExists(UnidadeMedida unidadeMedida) {

        Boolean unMedidaExists = false;

        // A null unit counts as not existing, and no query is run.
        if (unidadeMedida == null) {
            return unMedidaExists;
        }

        try {

            open(true);

            // A constant is selected for each matching row, so only the row count matters; the
            // code is bound as a string argument.
            String sql = "select 1 from "
                    + TABLE_NAME
                    + " where "
                    + COLUMN_CD_UNIDADE_MEDIDA
                    + " = ? ";

            Cursor cursorUnMedida;

            cursorUnMedida = database.rawQuery(sql, new String[]{
                    unidadeMedida.getCdUnidadeMedida() + ""
            });
            int count = cursorUnMedida.getCount();
            cursorUnMedida.close();

            if (count > 0) {
                unMedidaExists = true;
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "checkUnMedidaExists", e);
        } finally {
            // The connection is closed here even when the caller opened it, which is why
            // insertUpdateUnidadeMedida reopens it before writing.
            close();
        }

        return unMedidaExists;
    }

    public Boolean insertUpdateUnidadeMedida(UnidadeMedida unidadeMedida) {
        Boolean inserMedidaOK = false;

        if (unidadeMedida == null) {
            return inserMedidaOK;
        }

        long success = -1;

        ContentValues cvSpinner = new ContentValues();
        cvSpinner.put(COLUMN_CD_UNIDADE_MEDIDA, unidadeMedida.getCdUnidadeMedida());
        cvSpinner.put(COLUMN_DCR_UNIDADE_MEDIDA, unidadeMedida.getDcrUnidadeMedida());

        open(true);

        try {
            // checkUnMedidaExists opens and closes the connection itself, so each branch calls
            // open(true) again before using database.
            if (checkUnMedidaExists(unidadeMedida)) {
                open(true);

                // update returns the number of rows changed. insertOrThrow returns the new row id,
                // which for an integer primary key is the code itself, so inserting code 5 yields
                // 5.
                success = database.update(TABLE_NAME,
                        cvSpinner,
                        COLUMN_CD_UNIDADE_MEDIDA + "= ?",
                        new String[]{
                                unidadeMedida.getCdUnidadeMedida() + ""});
                close();

            } else {
                open(true);
                success = database.insertOrThrow(TABLE_NAME, null, cvSpinner);
                close();
            }

        } catch (SQLException sqlex) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "insertUpdateUnidadeMedida", sqlex);
        } catch (Exception ex) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "insertUpdateUnidadeMedida", ex);
        }

        close();

        // Only a positive result counts as success, so an update that changes no row, or a write
        // that fails, returns false.
        if (success > 0) {
            inserMedidaOK = true;
        }

        return inserMedidaOK;
    }

    public List<UnidadeMedida> getAllUnidadeMedida() {
        List<UnidadeMedida> listUnidades = new ArrayList<>();

        Cursor cursor = null;

        try {
            open(true);

            String sql = "select A.* from " + TABLE_NAME + " A ";

            cursor = database.rawQuery(sql, null);

            // From the initial position moveToNext lands on the first row. On an empty result the
            // cursor is already after the last row, so the loop does not run.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                int cdUnidadeMedida = cursor.getInt(cursor
                        .getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA));
                String dcrUnidadeMedida = cursor
                        .getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_MEDIDA));

                UnidadeMedida unMedida = new UnidadeMedida(cdUnidadeMedida, dcrUnidadeMedida);
                listUnidades.add(unMedida);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("UnidadeMedidaDAO", "getAllUnidadeMedida", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }

        return listUnidades;
    }

    public UnidadeMedida getUnidadeMedidaByCode(long cdUnidadeMedida) {
        // Starts from a default-constructed unit, so a missing code or a failed query returns this
        // object rather than null.
        UnidadeMedida unMedida = new UnidadeMedida();
        Cursor cursor = null;

        try {
            open(true);

            String sql = "select A.* from " + TABLE_NAME + " A "
                    + "where "
                    + COLUMN_CD_UNIDADE_MEDIDA + " = ? ";

            cursor = database.rawQuery(sql, new String[]{cdUnidadeMedida+""});

            cursor.moveToNext();
            if (!cursor.isAfterLast()) {

                String dcrUnidadeMedida = cursor
                        .getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_MEDIDA));

                // The code is taken from the argument rather than the row, since the row was found
                // by that code.
                unMedida = new UnidadeMedida(cdUnidadeMedida, dcrUnidadeMedida);
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("RegiaoDAO", "Regiao", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return unMedida;
    }

    public String getColumnsToString(String aliasTable, boolean appendComma) {
        // A null alias means no prefix, and a non-null alias must carry its own separator, such as
        // "A.".
        if (aliasTable == null) {
            aliasTable = "";
        }

        String columnsFlat = "";
        // The flag decides whether the code column is included, not whether a trailing comma is
        // added: ("A.", true) gives "A.cd_unidade_medida, A.dcr_unidade_medida", and ("A.", false)
        // gives only "A.dcr_unidade_medida".
        if (appendComma) {
            columnsFlat += aliasTable + COLUMN_CD_UNIDADE_MEDIDA + ", ";
        }


        return columnsFlat +
                aliasTable + COLUMN_DCR_UNIDADE_MEDIDA;
    }
}

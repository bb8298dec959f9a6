/*
 * Stores and reads regions in the app's SQLite database, each with a numeric code as primary key,
 * an id text and a description. create and drop use the database passed in, and the other methods
 * open the inherited connection and close it before they return. insertUpdateRegiao calls
 * checkRegiaoExists, which opens and closes on its own, and then reopens. getSuggestions does not
 * close anything: it leaves the connection and the returned cursor open, and the caller closes the
 * cursor and then calls closeConn.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Regiao;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe para implementar a interface com a tabela CFG_REGIAO do banco de dados
 */
public class RegiaoDAO extends DAO implements ITable {
    /**
     * Nome da tabela de Região
     */
    public String TABLE_NAME = "CFG_REGIAO";
    /**
     * These fields are declared before CREATE_TABLE because instance fields initialize in
     * declaration order and the statement is built from them.
     */
    public String COLUMN_CD_REGIAO = "cd_regiao";
    public String COLUMN_ID_REGIAO = "id_regiao";
    public String COLUMN_DCR_REGIAO = "dcr_regiao";

    /**
     * cd_regiao is an integer primary key, so it serves as the rowid and SQLite rejects a
     * duplicate code on insert.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_REGIAO + " integer primary key,  "
            + COLUMN_ID_REGIAO + " text,  "
            + COLUMN_DCR_REGIAO + " text  "
            + ");";

    /**
     * Atribuo a minha createTable ao atributo getCreateTable
     *
     * @return CreateTable de Regiao
     */
    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase bd) {
        try {
            bd.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase bd) {
        try {
            bd.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "drop", e);
        }
    }

    /**
     * Removo todos os registros da tabela Regiao
     */
    public Boolean deleteAllRegiao() {
        // true only means delete ran without throwing, including on an empty table.
        Boolean retorno = false;
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            retorno = true;
        } catch (SQLException e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "deleteAllRegiao", e);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "deleteAllRegiao", e);
        } finally {
            close();
        }
        return retorno;
    }

    /**
     * Método para conferir se uma Regiao já existe na Região existentes
     *
     * @param regiao Região que será conferida
     * @return Verdadeiro se a Região existir e falso se não existir
     */
    public Boolean checkRegiaoExists(Regiao regiao) {
        Boolean retorno = false;
        // A null region counts as not existing, and no query is run.
        if (regiao == null) {
            return retorno;
        }

        try {
            open(true);
            String whereClause = COLUMN_CD_REGIAO + " = ? ";
            String[] params = new String[]{regiao.getCdRegiao() + ""};

            Cursor result = database.rawQuery("select 1 from " + TABLE_NAME + " where " + whereClause, params);

            try {
                if (result.getCount() > 0) {
                    // This return still runs the inner finally, which closes the cursor, and then
                    // the outer one, which closes the connection.
                    return true;
                }
            } finally {
                result.close();
            }

        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "checkRegiaoExists", e);
        } finally {
            this.close();
        }

        // false covers both the case where no row matched and the case where an exception was
        // logged.
        return retorno;
    }

    /**
     * Responsável por inserir ou atualizar novos regiaos na tabela.
     *
     * @param regiao Regiao que será salvo
     * @return Verdadeiro para sucesso e falso caso não tenha sucesso
     */
    public Boolean insertUpdateRegiao(Regiao regiao) {
        if (regiao == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_REGIAO, Long.valueOf(regiao.getCdRegiao()));
        values.put(COLUMN_ID_REGIAO, regiao.getIdRegiao());
        values.put(COLUMN_DCR_REGIAO, regiao.getDcrRegiao());

        long id_retorno = -1;

        try {
            // checkRegiaoExists closes the connection when it finishes, so each branch calls
            // open(true) again.
            if (checkRegiaoExists(regiao)) {
                open(true);
                database.beginTransaction();

                String whereClause = COLUMN_CD_REGIAO + "= ?";
                String[] whereArgs = new String[]{regiao.getCdRegiao() + ""};

                // update returns the count of rows changed, which is 1 when the code matched.
                id_retorno = database.update(TABLE_NAME, values, whereClause, whereArgs);
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                open(true);
                database.beginTransaction();
                // insertOrThrow returns the new rowid, which equals cd_regiao here; for a region
                // with code 3 that is 3, and the method returns true.
                id_retorno = database.insertOrThrow(TABLE_NAME, null, values);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (SQLException e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "insertUpdateRegiao", e);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "insertUpdateRegiao", e);
        } finally {
            close();
        }

        // id_retorno stays -1 when an exception happens before the write, which makes the result
        // false.
        return id_retorno > 0;
    }


    /**
     * Retorna uma lista com todas Regiaos
     *
     * @return lista de Regiaos
     */
    public List<Regiao> getAllRegiao() {
        List<Regiao> listRegiao = new ArrayList<Regiao>();

        Regiao proj;
        Cursor result = null;

        try {
            open(true);

            // The query has no ORDER BY, so the list follows whatever order SQLite returns.
            String query = "select A.* from " + TABLE_NAME + " A ";

            result = database.rawQuery(query, null);

            // On an empty table the cursor is after the last row at once, which gives an empty
            // list.
            result.moveToNext();

            while (!result.isAfterLast()) {
                int cdRegiao = result.getInt(result.getColumnIndex(COLUMN_CD_REGIAO));
                String idRegiao = result.getString(result.getColumnIndex(COLUMN_ID_REGIAO));
                String dcrRegiao = result.getString(result.getColumnIndex(COLUMN_DCR_REGIAO));

                proj = new Regiao(cdRegiao, idRegiao, dcrRegiao);
                listRegiao.add(proj);

                result.moveToNext();
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "getAllRegiao", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }

        return listRegiao;
    }

    /**
     * Returns only the description of each region, in the order SQLite returns them. The list is
     * empty when there are no rows or when an error is logged.
     */
    public List<String> getAllRegiaoName() {
        List<String> listRegiao = new ArrayList<String>();

        Cursor result = null;

        try {
            open(true);

            String query = "select " + COLUMN_DCR_REGIAO + " from " + TABLE_NAME + " A ";

            result = database.rawQuery(query, null);

            result.moveToNext();

            while (!result.isAfterLast()) {
                String dcrRegiao = result.getString(result.getColumnIndex(COLUMN_DCR_REGIAO));
                listRegiao.add(dcrRegiao);
                result.moveToNext();
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "getAllRegiao", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }

        return listRegiao;
    }

    /**
     * Pesquisa uma Regiao pelo codigo
     *
     * @param cod Codigo do Regiao
     * @return Regiao correspondente
     */
    public Regiao getRegiaoByCode(long cod) {
        // An empty Regiao, not null, is returned when the code has no row or the query fails.
        Regiao regiao = new Regiao();
        Cursor result = null;

        try {
            open(true);

            String whereSql = COLUMN_CD_REGIAO + " = ? ";
            String queryString = "select A.* from " + TABLE_NAME + " A where " + whereSql;
            String[] args = new String[]{cod + ""};

            result = database.rawQuery(queryString, args);

            result.moveToNext();

            if (!result.isAfterLast()) {
                String idRegiao = result.getString(result.getColumnIndex(COLUMN_ID_REGIAO));
                String dcrRegiao = result.getString(result.getColumnIndex(COLUMN_DCR_REGIAO));

                // The code passed in becomes the region's code, since the row matched it.
                regiao = new Regiao(cod, idRegiao, dcrRegiao);
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "Regiao", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }

        return regiao;
    }


    /**
     * Método utilizado para retornar as colunas da tabela de regiões
     *
     * @param preffix      separador colocado antes de cada coluna seguinte (vazio para concatenar sem separador)
     * @param includeCdFaz true para incluir a coluna cd_regiao no início
     * @return Retorna em String as colunas da tabela conforme parâmetros
     */
    public String getColumnsToString(String preffix, boolean includeCdFaz) {
        if (preffix == null) {
            preffix = "";
        }

        String retorno = "";

        // With preffix ", " and includeCdFaz true the result is "cd_regiao, id_regiao,
        // dcr_regiao". With false it starts with the separator: ", id_regiao, dcr_regiao".
        if (includeCdFaz) {
            retorno += COLUMN_CD_REGIAO;
        }

        retorno += preffix + COLUMN_ID_REGIAO;
        retorno += preffix + COLUMN_DCR_REGIAO;

        return retorno;
    }

    /**
     * Returns a cursor with cd_regiao and dcr_regiao for regions whose description starts with
     * text; "Sul" becomes the pattern "Sul%", and SQLite's LIKE ignores ASCII case by default. The
     * connection is left open so the cursor can still be read, and closeConn has to be called
     * after the cursor is closed. On an exception the error is logged and null is returned.
     */
    public Cursor getSuggestions(String text) {
        String selection, orderBy, tableName;
        orderBy = null;

        tableName = TABLE_NAME;

        Cursor cursor = null;
        try {
            open(true);
            selection = COLUMN_DCR_REGIAO + " LIKE ?";
            cursor = database.query(tableName, new String[]{COLUMN_CD_REGIAO, COLUMN_DCR_REGIAO}, selection,
                    new String[]{text + "%"}, null, null, orderBy);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("RegiaoDAO", "Regiao", e);
        }
        return cursor;
    }

    /**
     * Lets callers of getSuggestions close the connection once they are done with the cursor.
     */
    public void closeConn() {
        close();
    }
}

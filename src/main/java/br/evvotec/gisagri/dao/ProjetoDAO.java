/*
 * Reads and writes the project table in the app's SQLite database, where each row holds a project
 * code (the primary key), a region code, a name and an id string. create and drop work on a
 * database passed in by the caller, while every other method uses the inherited open(true),
 * database and close(), opening and closing that connection itself before it returns.
 * insertUpdateProjeto first calls checkProjetoExists, which opens and closes on its own, and then
 * reopens to update or insert. insertAllProj replaces the whole table with the rows of another
 * database file attached under the alias toMerge.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Projeto;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe para implementar a interface com a tabela CFG_PROJETO do banco de dados
 */
public class ProjetoDAO extends DAO implements ITable {
    /**
     * Nome da tabela de projetos
     */
    public String TABLE_NAME = "CFG_PROJETO";
    /**
     * Column names are plain instance fields, and CREATE_TABLE below is built from them at
     * instance initialization. Instance initializers run in declaration order, so these fields
     * have to stay declared above it.
     */
    public String COLUMN_CD_PROJETO = "cd_projeto";
    public String COLUMN_CD_REGIAO = "cd_regiao";
    public String COLUMN_NOM_PROJETO = "nom_projeto";
    public String COLUMN_ID_PROJETO = "id_projeto";

    /**
     * cd_projeto is an integer primary key, so SQLite uses it as the rowid and rejects a second
     * insert with the same code, which is why insertUpdateProjeto checks for the row first.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_PROJETO + " integer primary key,  "
            + COLUMN_CD_REGIAO + " integer,  "
            + COLUMN_NOM_PROJETO + " text,  "
            + COLUMN_ID_PROJETO + " text  "
            + ");";

    /**
     * Atribuo a minha createTable ao atributo getCreateTable
     *
     * @return CreateTable de Projetos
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
            // Runs on the database handed in by the caller, not on the class's own connection. "if
            // not exists" turns a repeated call into a no-op, and any failure is only logged.
            bd.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase bd) {
        try {
            bd.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "drop", e);
        }
    }

    /**
     * Removo todos os registros da tabela Projeto
     */
    public Boolean deleteAllProjeto() {
        // Deletes every row because no where clause is given. Returns true whenever delete
        // completes without throwing, whatever the number of rows removed, including zero on an
        // empty table.
        Boolean retorno = false;
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            retorno = true;
        } catch (SQLException e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "deleteAllProjetos", e);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "deleteAllProjetos", e);
        } finally {
            close();
        }
        return retorno;
    }

    /**
     * Método para conferir se um projeto já existe na tabela de projetos existentes
     *
     * @param projeto projeto que será conferido
     * @return Verdadeiro se o projeto existir e falso se não existir
     */
    public Boolean checkProjetoExists(Projeto projeto) {
        Boolean retorno = false;
        // A null project is reported as absent without touching the database.
        if (projeto == null) {
            return retorno;
        }

        try {
            open(true);
            String whereClause = COLUMN_CD_PROJETO + " = ? ";
            // The code is bound as a string, and SQLite applies the column's integer affinity to
            // the parameter, so 42 sent as "42" still matches the row with code 42.
            String[] params = new String[]{projeto.getCdProjeto() + ""};

            Cursor result = database.rawQuery("select 1 from " + TABLE_NAME + " where " + whereClause, params);

            try {
                if (result.getCount() > 0) {
                    // Returning here still runs both finally blocks, so the cursor and then the
                    // connection are closed before the caller receives true.
                    return true;
                }
            } finally {
                result.close();
            }

        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "checkProjetoExists", e);
        } finally {
            this.close();
        }

        // Reached when no row matched or when an exception was logged, so false means either
        // absent or unreadable.
        return retorno;
    }

    /**
     * Responsável por inserir ou atualizar novos projetos na tabela.
     *
     * @param projeto Projeto que será salvo
     * @return Verdadeiro para sucesso e falso caso não tenha sucesso
     */

    public Boolean insertUpdateProjeto(Projeto projeto) {
        if (projeto == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // Codes are boxed as Long so they are stored as integers; the same values serve both the
        // update and the insert path.
        values.put(COLUMN_CD_PROJETO, Long.valueOf(projeto.getCdProjeto()));
        values.put(COLUMN_CD_REGIAO, Long.valueOf(projeto.getCdRegiao()));
        values.put(COLUMN_NOM_PROJETO, projeto.getNomProjeto());
        values.put(COLUMN_ID_PROJETO, projeto.getIdProjeto());

        long id_retorno = -1;

        try {

            // checkProjetoExists closes the connection when it finishes, so each branch must call
            // open(true) again before using database.
            if (checkProjetoExists(projeto)) {
                open(true);
                database.beginTransaction();

                String whereClause = COLUMN_CD_PROJETO + " = ?";
                String[] whereArgs = new String[]{projeto.getCdProjeto() + ""};

                // update returns the number of rows changed; matching on the primary key this is 1
                // when the row was found.
                id_retorno = database.update(TABLE_NAME, values, whereClause, whereArgs);
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                open(true);
                database.beginTransaction();
                // insertOrThrow returns the new rowid, which equals cd_projeto because that column
                // is the integer primary key; code 12 yields 12 and the method returns true.
                id_retorno = database.insertOrThrow(TABLE_NAME, null, values);
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (SQLException e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "insertUpdateProjeto", e);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "insertUpdateProjeto", e);
        } finally {
            close();
        }

        // id_retorno starts at -1, so an exception before any write leaves the result false.
        return id_retorno > 0;
    }

    /**
     * Retorna uma lista com todos os projetos
     *
     * @return lista de projetos
     */
    public List<Projeto> getAllProjeto() {
        List<Projeto> listProjeto = new ArrayList<>();

        Projeto proj;
        Cursor result = null;

        try {
            open(true);

            // SQLite column names are case-insensitive, so ID_PROJETO sorts by the id_projeto text
            // column.
            String query = "select A.* from " + TABLE_NAME + " A ORDER BY ID_PROJETO";

            result = database.rawQuery(query, null);

            // Moving to the first row and looping until isAfterLast gives an empty list when the
            // query returns no rows.
            result.moveToNext();

            while (!result.isAfterLast()) {
                int cod = result.getInt(result.getColumnIndex(COLUMN_CD_PROJETO));
                int cdRegiao = result.getInt(result.getColumnIndex(COLUMN_CD_REGIAO));
                String nome = result.getString(result.getColumnIndex(COLUMN_NOM_PROJETO));
                String descricao = result.getString(result.getColumnIndex(COLUMN_ID_PROJETO));

                proj = new Projeto(cod, cdRegiao, nome, descricao);
                listProjeto.add(proj);

                result.moveToNext();
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "getAllProjeto", e);
        } finally {
            // result is still null if open or rawQuery threw, hence the check before closing it.
            if (result != null) {
                result.close();
            }
            close();
        }

        // After an error the list holds whatever rows were read before the exception, which has
        // been logged.
        return listProjeto;
    }

    /**
     * Retorna os projetos de uma região
     *
     * @param codRegiao Codigo da região
     * @return lista de projetos da região
     */
    public List<Projeto> getAllProjetoByRegiao(long codRegiao) {
        List<Projeto> listProjeto = new ArrayList<>();

        Projeto proj;
        Cursor result = null;

        try {
            open(true);

            String whereSql = COLUMN_CD_REGIAO + " = ? ";
            // whereSql ends with a space that keeps it apart from ORDER BY. For codRegiao 5 the
            // statement ends in "cd_regiao = ? ORDER BY ID_PROJETO" with the argument "5".
            String queryString = "select A.* from " + TABLE_NAME + " A where " + whereSql + "ORDER BY ID_PROJETO";
            String[] args = new String[]{codRegiao + ""};

            result = database.rawQuery(queryString, args);


            result.moveToNext();

            while (!result.isAfterLast()) {
                int cod = result.getInt(result.getColumnIndex(COLUMN_CD_PROJETO));
                String nome = result.getString(result.getColumnIndex(COLUMN_NOM_PROJETO));
                String descricao = result.getString(result.getColumnIndex(COLUMN_ID_PROJETO));

                // Each project takes the region code passed in rather than reading cd_regiao from
                // the row, since every returned row matched it.
                proj = new Projeto(cod, codRegiao, nome, descricao);
                listProjeto.add(proj);

                result.moveToNext();
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "getAllProjetoByRegiao", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }

        return listProjeto;
    }

    /**
     * Looks up the region code of one project. Returns null when the code has no row or the query
     * fails, so callers must check before unboxing.
     */
    public Integer getRegiaoByProjeto(long cdProjeto) {
        Integer retorno = null;
        Cursor result = null;

        try {
            open(true);

            String whereSql = COLUMN_CD_PROJETO + " = ? ";
            String queryString = "select A.* from " + TABLE_NAME + " A where " + whereSql;
            String[] args = new String[]{cdProjeto + ""};

            result = database.rawQuery(queryString, args);

            result.moveToNext();

            if (!result.isAfterLast()) {
                retorno = result.getInt(result.getColumnIndex(COLUMN_CD_REGIAO));
                result.moveToNext();
            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "getRegiaoByProjeto", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }


        return retorno;
    }

    /**
     * Pesquisa um projeto pelo codigo
     *
     * @param cod Codigo do projeto
     * @return Projeto correspondente
     */
    public Projeto getProjetoByCode(long cod) {

        // Starts as an empty Projeto from the no-argument constructor, and that is what the caller
        // gets back when the code is not found or the query fails.
        Projeto proj = new Projeto();
        Cursor result = null;

        try {
            open(true);

            String whereSql = COLUMN_CD_PROJETO + " = ? ";
            String queryString = "select A.* from " + TABLE_NAME + " A where " + whereSql;
            String[] args = new String[]{cod + ""};

            result = database.rawQuery(queryString, args);

            result.moveToNext();

            if (!result.isAfterLast()) {
                int region = result.getInt(result.getColumnIndex(COLUMN_CD_REGIAO));
                String nome = result.getString(result.getColumnIndex(COLUMN_NOM_PROJETO));
                String descricao = result.getString(result.getColumnIndex(COLUMN_ID_PROJETO));

                // The code passed in fills the project's code, since the row matched it.
                proj = new Projeto(cod, region, nome, descricao);

            }
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "getProjetoByCode", e);
        } finally {
            if (result != null) {
                result.close();
            }
            close();
        }

        return proj;
    }


    /**
     * Remove todos os projetos e copia os projetos do banco informado para o banco
     * principal.
     *
     * @param masterPath Caminho do banco de origem
     * @return true caso a cópia tenha sido concluída, false em caso de erro
     */
    public Boolean insertAllProj(String masterPath) {
        boolean success = false;
        try {
            // The delete opens, commits and closes on its own before the copy starts, so a copy
            // that fails afterwards leaves the table empty.
            this.deleteAllProjeto();
            open(true);

            // The source file is attached before beginTransaction, because SQLite does not allow
            // ATTACH while a transaction is open.
            attachDbToTransaction(masterPath, "toMerge");
            database.beginTransaction();
            try {
                // select * copies columns by position, so the source table must have the same four
                // columns in the same order as the one created here.
                database.execSQL("insert into main." + TABLE_NAME + " select * from toMerge." + TABLE_NAME);
                database.setTransactionSuccessful();
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // it rolls back the partial copy.
                database.endTransaction();
            }
            success = true;
        } catch (SQLException e) {
            success = false;
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "insertAllProj", e);
        } catch (Exception e) {
            success = false;
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoDAO", "insertAllProj", e);
        } finally {
            // The alias is detached in finally so that it does not stay attached to the connection
            // after an error.
            detachDb("toMerge");
            close();
        }
        return success;
    }


    /**
     * Retorna as colunas da tabela de projetos concatenadas
     *
     * @param preffix   separador colocado antes de cada coluna seguinte (vazio para concatenar sem separador)
     * @param includeCd true para incluir a coluna cd_projeto no início
     * @return colunas da tabela em uma String
     */
    public String getColumnsToString(String preffix, boolean includeCd) {
        // A null separator is treated as no separator.
        if (preffix == null) {
            preffix = "";
        }

        String retorno = "";

        if (includeCd) {
            // With preffix ", " and includeCd true the result is "cd_projeto, cd_regiao,
            // nom_projeto, id_projeto". With includeCd false it is ", cd_regiao, nom_projeto,
            // id_projeto", starting with the separator.
            retorno += COLUMN_CD_PROJETO;
        }
        retorno += preffix + COLUMN_CD_REGIAO;
        retorno += preffix + COLUMN_NOM_PROJETO;
        retorno += preffix + COLUMN_ID_PROJETO;

        return retorno;
    }
}

/*
 * Stores app users in the SEG_USUARIO SQLite table, using the connection that the DAO base class
 * opens and closes into its shared database field. Each read or write method opens the connection,
 * runs its statement and closes it again, so calls do not nest: insertUpdateUsuario lets
 * checkUsuarioExists finish before it opens its own connection to update or insert. Lookups by
 * login return a Usuario or null. Whether the management-unit code is filled in depends on the
 * multiclient and sync-center settings at the moment of the read. Most failures are logged through
 * ExceptionManager instead of thrown, but listAll lets them reach the caller.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.Seguranca;

import java.util.ArrayList;
import java.util.List;

public class UsuarioDAO extends DAO implements ITable {

    /**
     * These names are public and not final, but CREATE_TABLE is built from them when the object is
     * constructed, so changing them afterwards does not change the DDL that create runs.
     */
    public String TABLE_NAME         = "SEG_USUARIO";
    public String COLUMN_CD_USUARIO  = "cd_usuario";
    public String COLUMN_DCR_LOGIN   = "dcr_login";
    public String COLUMN_SENHA       = "senha";
    public String COLUMN_NOME        = "nome";
    public String COLUMN_CD_UNIDADE_GESTAO = "cdUnidadeGestao";

    /**
     * cd_usuario is an integer primary key, so SQLite uses it as the row id; cdUnidadeGestao is
     * declared text even though the readers fetch it with getLong.
     */
    private String CREATE_TABLE      = " create table  if not exists " + TABLE_NAME + " ("
                                        + COLUMN_CD_USUARIO +  " integer primary key,  "
                                        + COLUMN_DCR_LOGIN +   " text,  "
                                        + COLUMN_SENHA +       " text,  "
                                        + COLUMN_NOME +        " text,  "
                                        + COLUMN_CD_UNIDADE_GESTAO + " text  "
                                        + ");";


    public UsuarioDAO(){
    }

    public String getCreateTable(){
        return CREATE_TABLE;
    }

    public String getTableName(){
        return TABLE_NAME;
    }

    // CRUD

    public void create(SQLiteDatabase database){
        // Errors are logged and not rethrown, so a caller cannot tell from this method whether the
        // table exists afterwards.
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "create", e);
        }
    }

    public void drop(SQLiteDatabase database){
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "drop", e);
        }
    }

    /**
     * Compares logins without regard to case, so "Admin" and "ADMIN" count as the same user; a
     * null login returns false without touching the database, and any query error also yields
     * false.
     */
    public Boolean checkUsuarioExists(String pLogin){
        Boolean bRet = false;

        if (pLogin == null) {
            return bRet;
        }
        try {

            open(true);

            String[] selectionArgs = {pLogin};
            Cursor cursor = database.rawQuery("select 1 from "+TABLE_NAME+" "
                      + "where upper("+COLUMN_DCR_LOGIN+") = upper(?) ", selectionArgs);

            if (cursor.getCount() > 0) {
                bRet =  true;
            }
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "checkUsuarioExists", e);
        } finally {
            close();
        }
        return bRet;
    }

    /**
     * Matches the login without regard to case and uses only the first row when several match. On
     * an empty cursor, moveToNext leaves it after the last row, which is how a missing user ends
     * in null.
     */
    public Usuario getUsuarioByLogin(String pLogin){
        Usuario usuario = null;
        Cursor cursor = null;
        try {

            open(true);
            String[] selectionArgs = {pLogin};
            cursor = database.rawQuery("select A.* from " + TABLE_NAME + " A "
                        + "WHERE upper("+COLUMN_DCR_LOGIN+") = upper(?)" , selectionArgs);
            cursor.moveToNext();
            if (!cursor.isAfterLast()) {
                long cdUsuario = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                String login = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN));
                String senha = cursor.getString(cursor.getColumnIndex(COLUMN_SENHA));
                String nome = cursor.getString(cursor.getColumnIndex(COLUMN_NOME));
                
                // With multiclient and a sync center, the four-argument constructor leaves the
                // management unit unset; otherwise it is read as a long, falling back to 0 when
                // the cursor has no cdUnidadeGestao column (getColumnIndex returns -1).
                if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
                    usuario = new Usuario(login, cdUsuario, nome, senha);
                } else {
                    int cdUnidadeGestaoIndex = cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO);
                    long cdUnidadeGestao = cdUnidadeGestaoIndex > -1 ? cursor.getLong(cdUnidadeGestaoIndex) : 0L;
                    usuario = new Usuario(login, cdUsuario, nome, senha, cdUnidadeGestao);
                }
            }
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "getUsuarioByLogin", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return usuario;

    }

    /**
     * Maps rows the same way as getUsuarioByLogin, but returns null at once for a null or empty
     * login, and the comparison is case-sensitive, so "admin" does not find a row stored as
     * "Admin".
     */
    public Usuario getUsuario(String pLogin){
        Usuario usuario = null;
        Cursor cursor = null;

        if (pLogin == null || pLogin.equals("")) {
            return null;
        }
        try {

            open(true);
            String[] selectionArgs = {pLogin};
            cursor = database.rawQuery("select A.* from " + TABLE_NAME + " A "
                    + "WHERE "+COLUMN_DCR_LOGIN+" = ?" , selectionArgs);
            cursor.moveToNext();
            if (!cursor.isAfterLast()) {
                long cdUsuario = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO));
                String login = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN));
                String senha = cursor.getString(cursor.getColumnIndex(COLUMN_SENHA));
                String nome = cursor.getString(cursor.getColumnIndex(COLUMN_NOME));
                
                if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
                    usuario = new Usuario(login, cdUsuario, nome, senha);
                } else {
                    int cdUnidadeGestaoIndex = cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO);
                    long cdUnidadeGestao = cdUnidadeGestaoIndex > -1 ? cursor.getLong(cdUnidadeGestaoIndex) : 0L;
                    usuario = new Usuario(login, cdUsuario, nome, senha, cdUnidadeGestao);
                }
            }
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "getUsuario", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return usuario;

    }

    public Boolean insertUpdateUsuario(Usuario usuario){
        long linhas = -1L;

        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_USUARIO, usuario.getCdUsuario());
        values.put(COLUMN_DCR_LOGIN, usuario.getLogin());
        // Stores the value returned by Seguranca.criptografaSenha instead of the given password,
        // and the getters return that stored value as it is.
        values.put(COLUMN_SENHA, Seguranca.criptografaSenha(usuario.getSenha()));
        values.put(COLUMN_NOME, usuario.getNome());
        values.put(COLUMN_CD_UNIDADE_GESTAO, usuario.getCdUnidadeGestao());


        try {
            // checkUsuarioExists opens and closes its own connection, which is why this method
            // opens one only after the check returns; the update then uses the same
            // case-insensitive match on login.
            if (checkUsuarioExists(usuario.getLogin())){
                open(true);
                String[] whereArgs = {usuario.getLogin()};
                try {
                    linhas =  database.update(TABLE_NAME, values, "upper("+COLUMN_DCR_LOGIN+") = upper(?)", whereArgs);
                } finally {
                    close();
                }
            }
            else {
                open(true);
                linhas = database.insertOrThrow(TABLE_NAME, null, values);
                close();
            }
        } catch (Exception e){
            ExceptionManager.writeLog("UsuarioDAO", "insertUpdateUsuario", e);
        }

        // After an update, linhas is the number of rows changed; after an insert it is the new row
        // id, which equals cd_usuario because that column is the integer primary key, so a
        // cd_usuario of 0 gives false.
        if (linhas > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Opens with false instead of the true the other methods pass, and has no catch, so query
     * errors reach the caller after close runs in finally; each Usuario gets only the id, login,
     * stored password and name.
     */
    public List<Usuario> listAll(){

        try {
            open(false);

            String selectQuery = " SELECT * FROM " + TABLE_NAME;
            Cursor cursor = database.rawQuery(selectQuery, null);

            List<Usuario> usuarios = new ArrayList<Usuario>();

            // looping through all rows and adding to list
            while (cursor.moveToNext()) {

                Usuario usuario = new Usuario();

                usuario.setCdUsuario(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                usuario.setLogin(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOGIN)));
                usuario.setSenha(cursor.getString(cursor.getColumnIndex(COLUMN_SENHA)));
                usuario.setNome(cursor.getString(cursor.getColumnIndex(COLUMN_NOME)));

                usuarios.add(usuario);
            }

            // Closing cursor
            cursor.close();
            return usuarios;

        } finally {
            close();
        }

    }
}

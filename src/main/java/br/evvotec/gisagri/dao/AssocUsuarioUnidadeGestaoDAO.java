/*
 * Maps user-to-management-unit links onto CFG_ASSOC_USUARIO_UNID_GESTAO through the DatabaseObject
 * template. It provides the table name, the column definitions, the conversions between
 * AssocUsuarioUnidadeGestao and ContentValues or Cursor, and the user and unit columns that
 * identify a row.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.models.AssocUsuarioUnidadeGestao;

import java.util.ArrayList;
import java.util.List;

public class AssocUsuarioUnidadeGestaoDAO  extends DatabaseObject<AssocUsuarioUnidadeGestao> implements ITable{
    public String COLUMN_CD_USUARIO_UNIDADE_GESTAO = "cd_usuario_unidade_gestao";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";

    @Override
    public String getTableName() {
        return "CFG_ASSOC_USUARIO_UNID_GESTAO";
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected String getColumnsAndTypes(){
        // cd_usuario_unidade_gestao autoincrements, so only the user and unit codes are written on
        // insert.
        return COLUMN_CD_USUARIO_UNIDADE_GESTAO + " integer primary key autoincrement,  "
                + COLUMN_CD_USUARIO + " integer, "
                + COLUMN_CD_UNIDADE_GESTAO + " integer ";
    }

    @Override
    protected ContentValues getContentValues(AssocUsuarioUnidadeGestao assocUsuarioUnidadeGestao) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_USUARIO, assocUsuarioUnidadeGestao.getCdUsuario());
        values.put(COLUMN_CD_UNIDADE_GESTAO, assocUsuarioUnidadeGestao.getCdUnidadeGestao());

        return values;
    }

    @Override
    protected AssocUsuarioUnidadeGestao getFromCursor(Cursor cursor){
        // The arguments follow the column order: id, user, unit.
        return new AssocUsuarioUnidadeGestao(
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO_UNIDADE_GESTAO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // The key is the user and unit pair rather than the surrogate id. The double-brace
        // initializer creates an anonymous ArrayList subclass with both column names.
        return new ArrayList<String>() {{
            add(COLUMN_CD_USUARIO);
            add(COLUMN_CD_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(AssocUsuarioUnidadeGestao assocUsuarioUnidadeGestao) {
        // These follow the same order as getPrimaryKeys, user then unit, as strings for binding to
        // query parameters.
        return new String[] {
            String.valueOf(assocUsuarioUnidadeGestao.getCdUsuario()),
            String.valueOf(assocUsuarioUnidadeGestao.getCdUnidadeGestao())
        };
    }
}

/*
 * Maps group-to-management-unit links onto GIS_ASSOC_GRUPO_UNIDADE_GESTAO through the
 * DatabaseObject template. The class supplies the table name, the column definitions, the
 * row-to-ContentValues mapping, the cursor-to-object mapping and the key columns with their
 * values, and leaves the rest to the base class.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.models.AssocGrupoUnidadeGestao;

import java.util.ArrayList;
import java.util.List;

public class AssocGrupoUnidadeGestaoDAO extends DatabaseObject<AssocGrupoUnidadeGestao> implements ITable{

    public String COLUMN_CD_GRUPO_UNIDADE_GESTAO = "cd_grupo_unidade_gestao";
    public String COLUMN_CD_GRUPO = "cd_grupo";
    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";

    @Override
    public String getTableName() {
        return "GIS_ASSOC_GRUPO_UNIDADE_GESTAO";
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected String getColumnsAndTypes(){
        // cd_grupo_unidade_gestao is an autoincrement surrogate id, so getContentValues leaves it
        // out.
        return COLUMN_CD_GRUPO_UNIDADE_GESTAO + " integer primary key autoincrement,  "
                + COLUMN_CD_GRUPO + " integer, "
                + COLUMN_CD_UNIDADE_GESTAO + " integer ";
    }

    @Override
    protected ContentValues getContentValues(AssocGrupoUnidadeGestao assocGrupoUnidadeGestao) {

        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_GRUPO, assocGrupoUnidadeGestao.getCdGrupo());
        values.put(COLUMN_CD_UNIDADE_GESTAO, assocGrupoUnidadeGestao.getCdUnidadeGestao());

        return values;
    }

    @Override
    protected AssocGrupoUnidadeGestao getFromCursor(Cursor cursor){
        // The constructor arguments follow the column order: id, group, unit.
        return new AssocGrupoUnidadeGestao(
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO_UNIDADE_GESTAO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO)),
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // A row is identified by the group and unit pair, not by the surrogate id. The
        // double-brace form builds an anonymous ArrayList subclass holding both names.
        return new ArrayList<String>() {{
            add(COLUMN_CD_GRUPO);
            add(COLUMN_CD_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(AssocGrupoUnidadeGestao assocGrupoUnidadeGestao) {
        // Values come in the same order as getPrimaryKeys, group first and then unit, and are
        // turned into strings for binding.
        return new String[] {
                String.valueOf(assocGrupoUnidadeGestao.getCdGrupo()),
                String.valueOf(assocGrupoUnidadeGestao.getCdUnidadeGestao())
        };
    }
}

/*
 * Stores UnidadeGestao records (an integer code and a text description) in CFG_UNIDADE_GESTAO
 * through the generic DatabaseObject base, which this class supplies with column definitions, row
 * conversion and primary key hooks. Units are linked to users through the user–unit association
 * table and to groups through the group–unit association table, both reached as shared instances
 * on Database. insertAndAssociate writes units and their user links together. The two join queries
 * read back the units a user has within a group, and getCurrentUGSqlFilter turns that set into a
 * comma-separated code list.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.models.AssocUsuarioUnidadeGestao;
import br.evvotec.gisagri.models.UnidadeGestao;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class UnidadeGestaoDAO extends DatabaseObject<UnidadeGestao> implements ITable {
    /**
     * Column names are public instance fields, so other code reads them through an instance, as
     * this class does with the association tables on Database.
     */
    public String COLUMN_CD_UNIDADE_GESTAO = "cd_unidade_gestao";
    public String COLUMN_DCR_UNIDADE_GESTAO = "dcr_unidade_gestao";

    @Override
    protected String getColumnsAndTypes() {
        // Only the column list is given here; the code is the integer primary key, so two units
        // cannot share a code.
        return (COLUMN_CD_UNIDADE_GESTAO + " integer primary key, "
                + COLUMN_DCR_UNIDADE_GESTAO + " "
                + "text");
    }

    @Override
    public String getTableName() {
        return "CFG_UNIDADE_GESTAO";
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected ContentValues getContentValues(UnidadeGestao unidadeGestao) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CD_UNIDADE_GESTAO, unidadeGestao.getCdUnidadeGestao());
        contentValues.put(COLUMN_DCR_UNIDADE_GESTAO, unidadeGestao.getDcrUnidadeGestao());
        return contentValues;
    }

    @Override
    protected UnidadeGestao getFromCursor(Cursor cursor) {
        // Each column is looked up by name, so any query passed here must select both the code and
        // the description columns.
        return new UnidadeGestao(
                cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO)),
                cursor.getString(cursor.getColumnIndex(COLUMN_DCR_UNIDADE_GESTAO))
        );
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // Double-brace initialisation builds an anonymous ArrayList subclass holding the one key
        // column, which pairs with the one value from getPrimaryKeysValues.
        return new ArrayList<String>() {{
            add(COLUMN_CD_UNIDADE_GESTAO);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(UnidadeGestao object) {
        ArrayList<String> values = new ArrayList<>();
        values.add(String.valueOf(object.getCdUnidadeGestao()));
        return values.toArray(new String[]{});
    }

    /**
     * The units are upserted first, then one association per unit is paired with cdUsuario; units
     * 3 and 5 for user 10 give associations (10,3) and (10,5). The boolean returned is that of the
     * association write, and an empty list writes no associations.
     */
    public boolean insertAndAssociate(List<UnidadeGestao> unidadeGestaoList, long cdUsuario) {
        insertOrUpdateIfExists(unidadeGestaoList);
        List<AssocUsuarioUnidadeGestao> assocUsuarioUnidadeGestaoList = new ArrayList<>();
        for (UnidadeGestao unidadeGestao : unidadeGestaoList) {
            assocUsuarioUnidadeGestaoList.add(new AssocUsuarioUnidadeGestao(cdUsuario, unidadeGestao.getCdUnidadeGestao()));
        }
        return Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.insertOrUpdateIfExists(assocUsuarioUnidadeGestaoList);
    }

    public List<UnidadeGestao> getListByCdUsuario(long cdUsuario) {
        List<UnidadeGestao> listUnidadesGestao = new ArrayList<>();

        // Every association of the user is read, then each unit is fetched by its code in turn, so
        // the result follows association order with one lookup per association.
        List<AssocUsuarioUnidadeGestao> listAssocUnGestao = Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.listAll(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + "=?", new String[]{String.valueOf(cdUsuario)});
        for (AssocUsuarioUnidadeGestao assocUsuarioUnidadeGestao : listAssocUnGestao) {
            listUnidadesGestao.add(get(new String[]{String.valueOf(assocUsuarioUnidadeGestao.getCdUnidadeGestao())}));
        }
        return listUnidadesGestao;
    }

    public List<UnidadeGestao> getListByCdUsuarioAndCdGrupo(long cdUsuario, long cdGrupo) {
        List<UnidadeGestao> listUnidadesGestao = new ArrayList<>();

        Cursor cursor = null;
        try {
            open(true);
            // Joins the unit table to both association tables on the unit code and filters by user
            // and group; the two ? are bound in order to cdUsuario, then cdGrupo. Only the two
            // columns getFromCursor reads are selected.
            cursor = database.rawQuery("select "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO) + ", "
                            + getConcactenatedField(COLUMN_DCR_UNIDADE_GESTAO)
                            + " from "
                            + getTableName()
                            + " inner join "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName()
                            + " on "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                            + " = "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO)
                            + " inner join "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName()
                            + " on "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                            + " = "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO)
                            + " where "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO)
                            + " = ? and "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO)
                            + " = ?"
                    , new String[]{String.valueOf(cdUsuario), String.valueOf(cdGrupo)});

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                listUnidadesGestao.add(getFromCursor(cursor));
                cursor.moveToNext();
            }

        } catch (Exception e) {
            // Errors are logged rather than thrown, and the rows read so far are returned.
            ExceptionManager.writeLog(getClass().getName(), "getListByCdUsuarioAndCdGrupo", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return listUnidadesGestao;
    }

    public int[] getCds(long cdGrupo) {
        // A group code of zero or below returns an empty array without touching the database.
        if (cdGrupo <= 0) return new int[0];
        int[] cds = null;
        Cursor cursor = null;
        try {
            open(true);
            // Same join as getListByCdUsuarioAndCdGrupo, but only the code is selected and the
            // user comes from the logged-in user, not a parameter.
            cursor = database.rawQuery("select "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                            + " from "
                            + getTableName()
                            + " inner join "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName()
                            + " on "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                            + " = "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO)
                            + " inner join "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName()
                            + " on "
                            + getConcactenatedField(COLUMN_CD_UNIDADE_GESTAO)
                            + " = "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO)
                            + " where "
                            + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getConcactenatedField(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO)
                            + " = ? and "
                            + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getConcactenatedField(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO)
                            + " = ?"
                    , new String[]{String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario()), String.valueOf(cdGrupo)});

            // The array is sized from the row count and indexed by cursor position, so three rows
            // fill positions 0, 1 and 2. If the query throws before this line, cds stays null and
            // null is returned.
            cds = new int[cursor.getCount()];
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cds[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_GESTAO));
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getListByCdUsuarioAndCdGrupo", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return cds;
    }

    public String getCurrentUGSqlFilter() {
        String filter = null;
        // A filter is built only in multiclient mode with a sync center configured, and the
        // current client code serves as the group code.
        if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
            List<UnidadeGestao> listUG = getListByCdUsuarioAndCdGrupo(GISagriApplication.getLoggedUser().getCdUsuario(), PreferenceManager.getInstance().getCurrentClientCode());
            for (UnidadeGestao unidade : listUG) {
                // The first code starts the string and each later one is prefixed with a comma, so
                // units 4, 7 and 9 give "4,7,9". Null is returned when the condition fails or no
                // unit matches.
                if (filter == null) {
                    filter = "" + unidade.getCdUnidadeGestao();
                } else {
                    filter += "," + unidade.getCdUnidadeGestao();
                }
            }
        }
        return filter;
    }
}

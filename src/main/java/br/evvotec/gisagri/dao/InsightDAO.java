/*
 * Reads insight data from a separate SQLite file that is attached under the alias "insights" to
 * the connection held in the inherited database field. Each public query first resolves that
 * file's path, then opens the connection, attaches the file, runs its SQL and, in finally,
 * detaches and closes. Private helpers such as getInsightTypeFromID and getGeometria never open
 * anything, so they only work while a public method holds the connection open and attached. The
 * map search splits an extent into a 3x3 grid, queries each cell and merges the per-cell points
 * into two lists keyed "1" and "2".
 */
package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.models.Insight;
import br.evvotec.gisagri.models.InsightItem;
import br.evvotec.gisagri.models.InsightType;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.Extentions;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.CoordinateFormatter;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ITable members are inert: both names are empty strings and create/drop do nothing, so no
 * schema is built through this class.
 */
public class InsightDAO extends DAO implements ITable {
    @Override
    public String getTableName() {
        return "";
    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public void create(SQLiteDatabase database) {

    }

    @Override
    public void drop(SQLiteDatabase database) {

    }

    /**
     * Convenience overload that always opens and closes its own connection for the lookup, so
     * callers must use it before their own open().
     */
    private String getPathInsightsDB() {
        return getPathInsightsDB(false);
    }

    /**
     * Without a sync center the path comes straight from preferences. Otherwise it is read from
     * the file table's PANORAMA row, filtered by the current client code when multiclient. The
     * result is "" when no row matches and null when the query throws; callers test it with
     * TextUtils.isEmpty, which rejects both. Pass true only when the caller already has the
     * connection open, because then it is neither opened nor closed here.
     */
    private String getPathInsightsDB(boolean existingDBconnection) {
        if (!PreferenceManager.hasSyncCenter())
            return PreferenceManager.getInsightsDbPath();

        Cursor cursor = null;
        try {
            if (!existingDBconnection)
                open(true);

            // Stays empty when no PANORAMA row exists, which makes every caller return its empty
            // result.
            String path = "";
            if ( CheckTools.isMulticlient() ) {
                long tag = PreferenceManager.getInstance().getCurrentClientCode();
                cursor = database.query(Database.TABLE_FILE.TABLE_NAME, new String[]{FileDAO.COLUMN.CAMINHO.toString()}, FileDAO.COLUMN.FILTRO.toString() + "=? AND " + FileDAO.COLUMN.TIPO_ARQUIVO + "=?", new String[]{String.valueOf(tag), File.Type.PANORAMA.toString()}, null, null, null);
            } else
                cursor = database.query(Database.TABLE_FILE.TABLE_NAME, new String[]{FileDAO.COLUMN.CAMINHO.toString()}, FileDAO.COLUMN.TIPO_ARQUIVO + "=?", new String[]{File.Type.PANORAMA.toString()}, null, null, null);

            // Only the first matching row is used if several files of this type exist.
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }


            return path;
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "getPathInsightsDB", e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // Closing only when this method opened the connection keeps a caller's open connection
            // alive.
            if (!existingDBconnection) {
                close();
            }
        }
        return null;
    }

    /**
     * Returns every active insight (EST_REG = 'A'), with its type looked up on the same attached
     * connection. An empty path gives an empty list. A failure mid-loop keeps the insights already
     * added and returns them.
     */
    public List<Insight> getInsights(String path) {

        Cursor cursor = null;
        //Retorno
        List<Insight> lstInsights = new ArrayList<>();

        String pathDB  = getPathInsightsDB();

        if ( TextUtils.isEmpty(pathDB) )
            return lstInsights;


        try {
            //Instanciando camada de persistência
            open(true);

            //Criando referência a DB de insights
            String contract = "insights";

            // Must come before any query that names insights.*; the matching detach sits in
            // finally so the alias is released even after an error.
            attachDbToReadyOnly(pathDB, contract);

            String query = "select CD_INSIGHT, DCR_INSIGHT, CD_TIPO_INSIGHT, CD_ORIGEM, DCR_ICONE " +
                           " from " + contract + ".GIS_INSIGHT where EST_REG = 'A'";

            cursor = database.rawQuery(query, null);

            //Aponta para o primeiro item
            cursor.moveToFirst();

            //Registros por registro
            while (!cursor.isAfterLast()) {
                Insight insight = new Insight();
                insight.setCdInsight(cursor.getInt(cursor.getColumnIndex("CD_INSIGHT")));
                // A null DCR_INSIGHT makes trim() throw, which ends the loop through the catch
                // below.
                insight.setInsightName(cursor.getString(cursor.getColumnIndex("DCR_INSIGHT")).trim());

                int tipoInsightID = cursor.getInt(cursor.getColumnIndex("CD_TIPO_INSIGHT"));
                // Type codes of zero or less leave the insight without a type, which later filters
                // read as "not CUBO / not EVENTO".
                if (tipoInsightID > 0) {
                    insight.setInsightType(getInsightTypeFromID(tipoInsightID));

                    // getInsightTypeFromID may return null, and the insight is then kept without
                    // a type.
                    if (insight.getInsightType() != null && "CUBO".equals(insight.getInsightType().getAbrevTipoInsight())) {
                    }
                }
                insight.setCdOrigem(cursor.getInt(cursor.getColumnIndex("CD_ORIGEM")));
                insight.setDcrIcone(cursor.getString(cursor.getColumnIndex("DCR_ICONE")));
                lstInsights.add(insight);

                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getInsights", e);
        } finally {
            if (cursor != null)
                cursor.close();

            //Detatch db
            detachDb("insights");
            close();
        }

        return lstInsights;
    }

    /**
     * Thin private wrapper that delegates to checkMapAssocCubo with the same arguments.
     */
    private boolean checkInsightCuboForMap(int cuboID, String mapaID){
        return checkMapAssocCubo(cuboID, mapaID);
    }

    /**
     * True when at least one relation row links the runtime map id to the report code. It queries
     * the shared database field without opening it, so the caller must already hold an open
     * connection. Any exception yields false.
     */
    public boolean checkMapAssocCubo(int cuboID, String mapaID){
        //Cursor utilizado para executar a QUERY do banco de dados.
        Cursor cursor = null;

        try {

            //Criando os parâmetros a serem utilizados na QUERY
            String[] selectionArgs = {mapaID, cuboID + ""};

            cursor = database.rawQuery("select * from GIS_REL_CUBO_MAPA A " +
                    "\tleft join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " +
                    "where A.cd_mapa_runtime = ? and A.cd_relatorio = ?", selectionArgs);

            return cursor.moveToFirst();
        } catch (Exception e) {
            /** Caso aconteça algum erro durante a execução do método, este será escrito em LOG. */
            ExceptionManager.writeLog("CuboDAO", "checkMapAssocCubo", e);
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * With existingDBconnection true the caller must already have the connection open with
     * "insights" attached, as getInsightItem does; this method then leaves both untouched. Returns
     * null when the path is empty or no row matches the code.
     */
    public Insight getInsightByCode(int insightID, boolean existingDBconnection) {
        String pathDB  = getPathInsightsDB(existingDBconnection);

        if ( TextUtils.isEmpty(pathDB) )
            return null;

        Cursor cursor = null;
        Insight insight = null;
        try {

            // Only a standalone call opens and attaches; the finally block mirrors this condition
            // so the caller's attachment is not detached underneath it.
            if ( !existingDBconnection ) {
                open(true);

                //Criando referência a DB de insights
                String contract = "insights";

                attachDbToReadyOnly(pathDB, contract);
            }

            String query = "select CD_INSIGHT, DCR_INSIGHT, CD_TIPO_INSIGHT, CD_ORIGEM, DCR_ICONE " +
                           " from insights.GIS_INSIGHT where CD_INSIGHT = " + insightID;

            cursor = database.rawQuery(query, null);

            //Aponta para o primeiro item
            cursor.moveToFirst();

            // At most one row is read; CD_INSIGHT is expected to identify a single insight.
            if (!cursor.isAfterLast()) {
                insight = new Insight();

                insight.setCdInsight(cursor.getInt(cursor.getColumnIndex("CD_INSIGHT")));
                insight.setInsightName(cursor.getString(cursor.getColumnIndex("DCR_INSIGHT")).trim());

                int tipoInsightID = cursor.getInt(cursor.getColumnIndex("CD_TIPO_INSIGHT"));
                if (tipoInsightID > 0) {
                    insight.setInsightType(getInsightTypeFromID(tipoInsightID));
                }
                insight.setCdOrigem(cursor.getInt(cursor.getColumnIndex("CD_ORIGEM")));
                insight.setDcrIcone(cursor.getString(cursor.getColumnIndex("DCR_ICONE")));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getInsightByCode", e);
        } finally {
            if (cursor != null)
                cursor.close();

            if ( ! existingDBconnection ) {
                //Detatch db
                detachDb("insights");
                close();
            }
        }

        return insight;
    }

    /**
     * Needs the connection open with "insights" attached, since it queries
     * insights.GIS_TIPO_INSIGHT. Returns null when the code has no row or the query fails.
     */
    private InsightType getInsightTypeFromID(int tipoInsightID) {

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select CD_TIPO_INSIGHT, DCR_TIPO_INSIGHT, ABREV_TIPO_INSIGHT " +
                                       " from insights.GIS_TIPO_INSIGHT where CD_TIPO_INSIGHT = " + tipoInsightID, null);

            //Apontando para o primeiro registro.
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                InsightType insightType = new InsightType();
                insightType.setCdTipoInsight(cursor.getInt(cursor.getColumnIndex("CD_TIPO_INSIGHT")));
                insightType.setDcrTipoInsight(cursor.getString(cursor.getColumnIndex("DCR_TIPO_INSIGHT")));
                insightType.setAbrevTipoInsight(cursor.getString(cursor.getColumnIndex("ABREV_TIPO_INSIGHT")));
                return insightType;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getInsightTypeFromID", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Splits the extent into nine equal cells and merges each cell's results. For example, an
     * extent x 0..300, y 0..90 gives cells 100 wide and 30 high, row by row from the top: y 60..90
     * with x 0-100, 100-200, 200-300, then y 30..60, then y 0..30. Each cell adds at most one item
     * to "1" and ten to "2", so the totals are at most 9 and 90. An empty path returns a map
     * without keys.
     */
    public HashMap<String, List<InsightItem>> getInsightsLocationByFullExtent(List<Insight> insightList, Envelope extent, SpatialReference spatialReference) {

        //Retorno
        HashMap<String, List<InsightItem>> map = new HashMap<>();
        long time= System.nanoTime();

        String path = getPathInsightsDB();
        if ( TextUtils.isEmpty(path))
            return map;

        try {
            //Instanciando camada de persistência
            open(true);

            //Criando referência a DB de insights
            String contract = "insights";

            attachDbToReadyOnly(path, contract);

            List<InsightItem> list120 = new ArrayList<>(), list20 = new ArrayList<>();

            // Both keys exist once attach succeeds, so callers can read "1" and "2" even if
            // insightList is null or every cell finds nothing.
            map.put("1", list120);
            map.put("2", list20);

            if (insightList != null) {

                double dWidth = extent.getXMax() - extent.getXMin();
                double dHeight = extent.getYMax() - extent.getYMin();

                int nc = 3;
                if (dWidth > dHeight) {
                    nc = 3;
                } else if (dWidth == dHeight)
                    nc = 3;

                //Divide o extent em uma grade 3x3
                dWidth /= 3;
                // After this division dWidth and dHeight hold the size of one cell, not of the
                // whole extent.
                dHeight /= 3;
                double dXmin = 0, dXmax = 0, dYmin = 0, dYmax = 0;

                double dEXmin = extent.getXMin();
                double dEYmax = extent.getYMax();

                for (int i = 0; i < 3; i++) {

                    // On the first row both values are still 0, so they are seeded from the
                    // extent's left and top edges; later rows receive them from the end of the
                    // previous row.
                    if (dXmin == 0 && dYmax == 0) {
                        dXmin = dEXmin;
                        dYmax = dEYmax;
                    }

                    // Resetting to 0 makes the first cell of each row start at dXmin instead of
                    // continuing from the previous row's right edge.
                    dXmax = 0;
                    // Each row spans one cell height downward from its top edge.
                    dYmin = dYmax - dHeight;

                    for (int j = 0; j < 3; j++) {

                        // Every cell after the first in a row starts where the previous cell
                        // ended.
                        if (dXmax != 0)
                            dXmin = dXmax;

                        dXmax = dXmin + dWidth;

                        Envelope subExtent = new Envelope(dXmin, dYmin, dXmax, dYmax, spatialReference);

                        // Runs on the connection opened and attached above; the per-cell method
                        // opens nothing itself.
                        HashMap<String, List<InsightItem>> mapRes = getInsightsLocationByExtent(insightList, subExtent, spatialReference);

                        if (mapRes != null) {
                            if (mapRes.get("1") != null){
                                map.get("1").addAll(mapRes.get("1"));
                            }
                            if(mapRes.get("2") != null){
                                map.get("2").addAll(mapRes.get("2"));}
                        }

                    }
                    // Moves back to the left edge and one row down, with the bottom of this row
                    // becoming the top of the next.
                    dXmin = dEXmin;
                    dYmax = dYmin;
                }

                Log.e("VIVZ",""+(System.nanoTime()-time));

            }

        }catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getInsightsLocationByFullExtent", e);
        } finally {
            //Detatch db
            detachDb("insights");
            close();
        }
        return map;
    }

    /**
     * Converts the extent's corners to latitude/longitude degrees and selects item centres inside
     * that box, then splits the rows so the first goes to "1" and up to ten more go to "2".
     * Requires the connection open with "insights" attached and a non-empty insightList. On an
     * exception the returned map may lack both keys, which the caller checks.
     */
    private HashMap<String,List<InsightItem>> getInsightsLocationByExtent(List<Insight> insightList, Envelope extent, SpatialReference spatialReference) {

        long time= System.nanoTime();
        List<InsightItem> list10 = new ArrayList<>(), list = new ArrayList<>();
        HashMap<String,List<InsightItem>> map = new HashMap<>();
        Cursor cursor = null;


        try {

            //Xmax e Ymax correspondem ao top-right do extent
            Point point = new Point(extent.getXMax(), extent.getYMax(), spatialReference);
            //Xmin e Ymin correspondem ao bottom-left do extent
            Point bottomLeft = new Point(extent.getXMin(), extent.getYMin(), spatialReference);
            String[] selectionArgs = new String[0];

            // The decimal-degrees string holds latitude first, then longitude, separated by a
            // space. Index 1 is therefore parsed as the x bound and index 0 as the y bound.
            String ex = CoordinateFormatter.toLatitudeLongitude(point, CoordinateFormatter.LatitudeLongitudeFormat.DECIMAL_DEGREES, 8);
            String[] latt = ex.split(" ");
            String latB = latt[0];
            double xMax = Extentions.toDecimalDegress(latt[1]);

            double yMax = Extentions.toDecimalDegress(latB);

            String latLongBottomLeft = CoordinateFormatter.toLatitudeLongitude(bottomLeft, CoordinateFormatter.LatitudeLongitudeFormat.DECIMAL_DEGREES, 8);
            String[] latt1 = latLongBottomLeft.split(" ");

            double xMin = Extentions.toDecimalDegress(latt1[1]);
            double yMin = Extentions.toDecimalDegress(latt1[0]);

            String stableTable = "GIS_INSIGHT_OCORRENCIA";
            String index = "insights.ins_idx_ocor";
            String indice = "insights.in_idx_item";
            String ins = "B.CD_INSIGHT";

            String insightIdentifier = "A.CD_INSIGHT_ITEM";

            // A single CUBO insight reads its occurrences from its own table and index with the id
            // appended. For id 7 that gives GIS_INSIGHT_OCORRENCIA_7 and insights.ins_idx_ocor_7,
            // and the constant "7 as CD_INSIGHT" is selected in place of B.CD_INSIGHT.
            if (insightList.size() == 1 && insightList.get(0).getInsightType() != null && "CUBO".equals(insightList.get(0).getInsightType().getAbrevTipoInsight())) {
                int id = insightList.get(0).getCdInsight();
                stableTable = stableTable + "_" + id;
                index = index + "_" + id;
                ins = id + " as CD_INSIGHT";

            }

            String query;
            //Indexando itens de insights
            String indexQuery = " Create index if not exists "+indice+" on GIS_INSIGHT_ITEM (CD_INSIGHT_ITEM)";
            // "if not exists" turns repeat calls into no-ops; both indexes are on CD_INSIGHT_ITEM,
            // the join key of the main query.
            database.execSQL(indexQuery);

            indexQuery = " Create index if not exists "+index+" on "+stableTable+" (CD_INSIGHT_ITEM)";
            database.execSQL(indexQuery);

            //Realizando QUERY principal

            query = " Select A.CEN_X, A.CEN_Y, A.CD_ITEM, A.CD_INSIGHT_ITEM, "+ins+" " +
                    "              " + "from insights.GIS_INSIGHT_ITEM A " +
                    "             "+"join insights."+stableTable+" B on ("+insightIdentifier+" = B.CD_INSIGHT_ITEM) " +
                    "             "+"where  ("+xMax+" >= CEN_X AND" +

                    "                     "+" "+xMin+" <= CEN_X AND" +
                    "                     "+" "+yMax+" >= CEN_Y AND" +
                    "                     "+" "+yMin+" <= CEN_Y)           " +
                    "     and ";

            //filtrando pelo insight único ou pelos insights do tipo EVENTO
            if (insightList.size() == 1) {
                query += " CD_INSIGHT = " +insightList.get(0).getCdInsight();

            } else {
                // With several insights only EVENTO-type ones join the filter. For example, EVENTO
                // codes 3 and 5 plus a CUBO 8 build " CD_INSIGHT in (3,5," and the substring below
                // drops the final comma to give "in (3,5 )".
                query += " CD_INSIGHT in (";
                for (Insight inSight : insightList) {
                    if (inSight.getInsightType() != null && "EVENTO".equals(inSight.getInsightType().getAbrevTipoInsight())) {
                        query += inSight.getCdInsight() + ",";
                    }
                }
                query = query.substring(0, query.length() - 1) + " )";
            }

            //Gerando o QUERY para o RAWQUERY
            query += " LIMIT 11 ";

            cursor = database.rawQuery(query, selectionArgs);
            cursor.moveToFirst();
            //Apontar para o primeiro item, caso esteja.
            while (!cursor.isAfterLast()) {
                long cdInsightItem = cursor.getLong(cursor.getColumnIndex("CD_INSIGHT_ITEM"));
                String descriptionItem = "" + cursor.getInt(cursor.getColumnIndex("CD_ITEM"));
                int longitudeColumnIndex = cursor.getColumnIndex("CEN_X");
                int latitudeColumnIndex = cursor.getColumnIndex("CEN_Y");
                int cdInsight = cursor.getInt(cursor.getColumnIndex("CD_INSIGHT"));

                /*Insight Item*/
                //Obtendo referência para a coordenada do Insight
                Point p = new Point(cursor.getDouble(longitudeColumnIndex), cursor.getDouble(latitudeColumnIndex), SpatialReference.create(4326));
                //Criando o ponto com a referência do SpacialReference utilizado na classe
                p = (Point) GeometryEngine.project(p, spatialReference);
                //Criando Insight Item
                InsightItem insightItem = new InsightItem(cdInsightItem, descriptionItem, p, getInsightById(insightList, cdInsight));


                // Only the first row lands in list ("1"); the others go to list10, whose cap of
                // ten matches the query limit.
                if (list.isEmpty())
                    list.add(insightItem);
                else {
                    if (list10.size() < 10)
                        list10.add(insightItem);
                }

            /*Next*/
                cursor.moveToNext();
            }


            map.put("1", list);
            map.put("2", list10);

        } catch (Exception e) {
            ExceptionManager.writeLog("InsightDAO", "getInsightsLocationByExtent", e);
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        Log.e("VIVZ","getInsightsLocationByExtent: "+(System.nanoTime()-time));
        //Retornando importante objeto
        return map;
    }

    /**
     * Linear scan returning the first insight with a matching code, or null when none matches.
     */
    private Insight getInsightById(List<Insight> insightList, int cdInsight) {

        for (Insight insight : insightList) {
            if (insight.getCdInsight() == cdInsight)
                return insight;
        }

        return null;
    }

    /**
     * Builds one item by its code, with its coordinates projected into spatialReference and its
     * parent insight loaded by cdInsight. Returns null when the path is empty or no row matches.
     */
    public InsightItem getInsightItem(int cdInsight, long cdInsightItem, SpatialReference spatialReference) {

        String pathDB  = getPathInsightsDB();

        if ( TextUtils.isEmpty(pathDB) )
            return null;

        InsightItem insightItem = null;
        Cursor cursor = null;

        try {

            open();

            //Criando referência a DB de insights
            String contract = "insights";

            attachDbToReadyOnly(pathDB, contract);

            //String executada para obtenção do Insight Item
            String query = " Select CEN_X, CEN_Y, CD_ITEM, CD_INSIGHT_ITEM " +
                    "from insights.GIS_INSIGHT_ITEM" +
                    "      " + "where CD_INSIGHT_ITEM  = " + cdInsightItem;

            cursor = database.rawQuery(query, null);

            // The inner catch closes the cursor before the outer finally detaches and closes the
            // connection.
            try {

                cursor.moveToNext();

                if (!cursor.isAfterLast()) {

                    // String concatenation turns a null CD_ITEM into the text "null" rather than
                    // failing.
                    String descriptionItem = "" + cursor.getString(cursor.getColumnIndex("CD_ITEM"));
                    int longColumnIndex = cursor.getColumnIndex("CEN_X");
                    int latColumnIndex = cursor.getColumnIndex("CEN_Y");

                    Point p = new Point(cursor.getDouble(longColumnIndex), cursor.getDouble(latColumnIndex), SpatialReference.create(4326));
                    p = (Point) GeometryEngine.project(p, spatialReference);
                    // Passing true reuses this connection and its "insights" attachment, so the
                    // nested lookup neither reopens nor detaches it.
                    Insight insight = getInsightByCode(cdInsight, true);
                    insightItem = new InsightItem(cdInsightItem, descriptionItem, p, insight);

                }
            } catch (Exception e) {
                ExceptionManager.writeLog("InsightDAO", "getInsightItem", e);
            } finally {
                if (cursor != null) { cursor.close(); }
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("InsightDAO", "getInsightItem", e);
        } finally {
            //Detatch db
            detachDb("insights");
            close();
        }

        //Retornando importante objeto
        return insightItem;
    }

    /**
     * Builds an Evento from its CFG_EVENTO row joined to its drawing, then fills related project,
     * region, unit, event type and geometry through further lookups. Returns null when the path is
     * empty or no row has this code.
     */
    public Evento getInsightEvento(int cdEvento) {

        String pathDB  = getPathInsightsDB();

        if ( TextUtils.isEmpty(pathDB) )
            return null;

        Evento evento = null;
        Cursor cursor = null;

        try {

            open(true);

            //Criando referência a DB de insights
            String contract = "insights";

            attachDbToReadyOnly(pathDB, contract);

            String[] selectionArgs = new String[0];

            //String executada para obtenção do Evento
            String query = " Select A.*, B.ABREV_DESENHO, B.TIP_GEOMETRIA, CD_USUARIO, DCR_USUARIO " +
                    "                   " + "from insights.CFG_EVENTO A  " +
                    "              " + "left join insights.GIS_DESENHO B on (A.CD_DESENHO = B.CD_DESENHO) " +
                    "                   " + "where CD_EVENTO = " + cdEvento;


            cursor = database.rawQuery(query, selectionArgs);

            cursor.moveToNext();
            if (!cursor.isAfterLast()) {
                evento = new Evento();
                evento.setCdEvento(cursor.getInt(cursor.getColumnIndex("CD_EVENTO")));
                evento.setNomeDesenho(cursor.getString(cursor.getColumnIndex("ABREV_DESENHO")));
                evento.setDcrEvento(cursor.getString(cursor.getColumnIndex("DCR_EVENTO")));
                evento.setCdRegiao(cursor.getInt(cursor.getColumnIndex("CD_REGIAO")));
                evento.setCdProjeto(cursor.getInt(cursor.getColumnIndex("CD_PROJETO")));
                evento.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex("CD_TIPO_EVENTO")));

                // A.* makes the column set depend on the attached file's schema. getColumnIndex
                // returns -1 for a missing column, so the unit defaults to 1 and, further down,
                // the quantity defaults to 0.0.
                if (cursor.getColumnIndex("CD_UNIDADE_MEDIDA") > -1)
                    evento.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex("CD_UNIDADE_MEDIDA")));
                else
                    evento.setCdUnidadeMedida(1L);

                evento.setCdUsuario(cursor.getInt(cursor.getColumnIndex("CD_USUARIO")));
                evento.setDcrUsuario(cursor.getString(cursor.getColumnIndex("DCR_USUARIO")));

                if (cursor.getColumnIndex("VLR_AREA_ESTIMADA") > -1)
                    evento.setQuantidade(cursor.getDouble(cursor.getColumnIndex("VLR_AREA_ESTIMADA")));
                else
                    evento.setQuantidade(0.0);

                //Setando dados adicionais
                evento.setDateString(cursor.getString(cursor.getColumnIndex("DATA_INI_EVENTO")));
                // Each related object is fetched by the code already stored on evento above, so
                // these calls must follow those setters.
                evento.setProjeto(new ProjetoDAO().getProjetoByCode(evento.getCdProjeto()));
                evento.setRegiao(new RegiaoDAO().getRegiaoByCode(evento.getCdRegiao()));
                evento.setUnidadeMedida(new UnidadeMedidaDAO().getUnidadeMedidaByCode(evento.getCdUnidadeMedida()));
                evento.setTipoEvento(new TipoEventoDAO().getTipoEventoByCode(evento.getCdTipoEvento()));
                // getGeometria runs on this connection, so it has to happen here, before finally
                // closes it.
                evento.setGeometria(getGeometria(cursor.getInt(cursor.getColumnIndex("CD_DESENHO"))));
                evento.setTipoGeometria(cursor.getString(cursor.getColumnIndex("TIP_GEOMETRIA")));
            }

        } catch (Exception e) {
            ExceptionManager.writeLog("InsightDAO", "getInsightEvento", e);
        } finally {
            if (cursor != null)
                cursor.close();

            detachDb("insights");
            close();
        }

        //Retornando importante objeto
        return evento;
    }

    /**
     * Returns the drawing's vertices in NUM_COORDENADA order, each with the WKID read from
     * DCR_PROJECAO as an int. Uses the shared connection without opening it. No rows give an empty
     * list and an exception gives null.
     */
    private List<Geometria> getGeometria(int cdGeometria) {

        List<Geometria> lstGeometrias = new ArrayList<>();

        Cursor cursor = null;

        try {

            cursor = database.rawQuery("   select A.CD_DESENHO, VLR_X, VLR_Y, DCR_PROJECAO AS WKID " +
                    "       " + "from  GIS_COORDENADAS A " +
                    "LEFT JOIN " + "GIS_DESENHO B ON (A.CD_DESENHO = B.CD_DESENHO)" +
                    " where A.CD_DESENHO = " + cdGeometria + " order by NUM_COORDENADA", null);
            // moveToNext on a fresh cursor lands on the first row, the same as moveToFirst.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                Geometria geometria = new Geometria();
                geometria.setCdGeometria(cursor.getInt(cursor.getColumnIndex("CD_DESENHO")));
                geometria.setVlrX(cursor.getDouble(cursor.getColumnIndex("VLR_X")));
                geometria.setVlrY(cursor.getDouble(cursor.getColumnIndex("VLR_Y")));
                geometria.setWkid(cursor.getInt(cursor.getColumnIndex("WKID")));

                lstGeometrias.add(geometria);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getGeometria", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return lstGeometrias;
    }

}

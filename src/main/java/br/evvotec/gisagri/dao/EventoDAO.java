/*
 * Persists field events (measurement date, quantity, codes for event type, unit, region, project
 * and user, a map code, drawing name, GUID and geometry type) in the SQLite table CFG_EVENTO, and
 * reads them back for the logged-in user. Reads come in two forms: Evento objects with related
 * records loaded through other DAOs, or JSON objects whose numbers are sent as strings. When
 * PreferenceManager.hasSyncCenter() is true, most list queries drop events that already have a row
 * with status 'true' in the event-item sync table. Every method opens the inherited connection,
 * works through the inherited database field, and closes it in finally. Errors are logged through
 * ExceptionManager rather than thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventoDAO extends DAO implements ITable {

    /**
     * Table and column names are public mutable instance fields. Every query below builds its SQL
     * from them, so changing a value here renames the column everywhere at once.
     */
    public String TABLE_NAME = "CFG_EVENTO";
    public String COLUMN_CD_EVENTO = "cd_evento";
    public String COLUMN_CD_TIPO_EVENTO = "cd_tipo_evento";
    public String COLUMN_DCR_EVENTO = "dcr_evento";
    public String COLUMN_DATA_MEDICAO = "data_medicao";
    public String COLUMN_QUANTIDADE = "quantidade";
    public String COLUMN_CD_UNIDADE_MEDIDA = "cd_unidade_medida";
    public String COLUMN_CD_MAPA = "cd_mapa";
    public String COLUMN_NOME_DESENHO = "nome_desenho";
    public String COLUMN_CD_USUARIO = "cd_usuario";
    public String COLUMN_CD_REGIAO = "cd_regiao";
    public String COLUMN_CD_PROJETO = "cd_projeto";
    public String COLUMN_GUID = "guid";
    public String COLUMN_TIPO_GEOMETRIA = "tipo_geometria";

    /**
     * Built by an instance initializer, and these run in textual order. The name fields above must
     * therefore stay declared before this one; if one were moved below, it would still be null
     * here and the SQL would contain the word "null". cd_evento is an integer primary key, so
     * SQLite assigns it on insert.
     */
    private String CREATE_TABLE = " create table  if not exists " +
            TABLE_NAME + " (" +
            COLUMN_CD_EVENTO + " integer primary key,  " +
            COLUMN_CD_TIPO_EVENTO + " integer,  " +
            COLUMN_DCR_EVENTO + " text,  " +
            COLUMN_DATA_MEDICAO + " datetime,  " +
            COLUMN_QUANTIDADE + " real,  " +
            COLUMN_CD_UNIDADE_MEDIDA + " integer,  " +
            COLUMN_CD_MAPA + " text,  " +
            COLUMN_NOME_DESENHO + " text,  " +
            COLUMN_CD_USUARIO + " integer,  " +
            COLUMN_CD_REGIAO + " integer,  " +
            COLUMN_CD_PROJETO + " integer,  " +
            COLUMN_GUID + " text,  " +
            COLUMN_TIPO_GEOMETRIA +" text  );";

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
        try {
            db.execSQL(CREATE_TABLE);
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "drop", e);
        }
    }

    /**
     * Returns the new row ID, which is the generated cd_evento, or -1 when evento is null or the
     * insert fails. Callers cannot tell these two cases apart.
     */
    public long insertEvento(Evento evento) {
        long result = -1;
        if (evento == null) {
            return result;
        }

        // cd_evento is left out of the values, so SQLite allocates the key. Any cdEvento already
        // set on the object is ignored.
        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_TIPO_EVENTO, evento.getCdTipoEvento());
        values.put(COLUMN_DCR_EVENTO, evento.getDcrEvento());
        // The date goes through the inherited getDateTime. The readers below parse this column
        // back with UtilsDAO.parseDBStringToDate, or with the pattern yyyy-MM-dd HH:mm:ss, so the
        // two formats must agree.
        values.put(COLUMN_DATA_MEDICAO, getDateTime(evento.getDataMedicao()));
        values.put(COLUMN_QUANTIDADE, evento.getQuantidade());
        values.put(COLUMN_CD_UNIDADE_MEDIDA, evento.getCdUnidadeMedida());
        values.put(COLUMN_CD_MAPA, evento.getCdMapa());
        values.put(COLUMN_NOME_DESENHO, evento.getNomeDesenho());
        values.put(COLUMN_CD_USUARIO, evento.getCdUsuario());
        values.put(COLUMN_CD_REGIAO, evento.getCdRegiao());
        values.put(COLUMN_CD_PROJETO, evento.getCdProjeto());
        values.put(COLUMN_GUID, evento.getGuid());
        // tipo_geometria is written here, but getAllEventoByMap is the only reader below that
        // copies it back into an Evento.
        values.put(COLUMN_TIPO_GEOMETRIA, evento.getTipoGeometria());

        try {
            this.open(true);
            // insertOrThrow is used so that constraint errors reach the catch blocks. In both
            // catches they are logged and leave result at -1.
            result = database.insertOrThrow(TABLE_NAME, null, values);
        } catch (android.database.SQLException e) {
            ExceptionManager.writeLog("EventoDAO", "insertEvento", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("EventoDAO", "insertEvento", e);

        } finally {
            // Runs on every path, so the connection opened above is released even when the insert
            // fails.
            this.close();
        }
        return result;
    }

    /**
     * Returns full Evento objects for the logged user. The related project, region, unit, event
     * type, geometry and attachments are fetched per row, each through a fresh DAO, while this
     * connection is still open. On an exception, the events already built are returned and the
     * rest are dropped.
     */
    public List<Evento> getAllEvento() {
        List<Evento> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[1];
            // User codes are passed as bound string arguments, never concatenated into the SQL.
            // The same pattern is used in every query in this class.
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();

            // The sync-center branch excludes an event if any sync row for it has the literal text
            // 'true' as its status. The GROUP BY and ORDER BY inside the subquery do not change
            // which codes the NOT IN matches.
            if (PreferenceManager.hasSyncCenter()) {
                // skip events already synced successfully
                cursor = database.rawQuery(
                        "SELECT * FROM " + TABLE_NAME + " WHERE " +
                                TABLE_NAME + "." + COLUMN_CD_USUARIO + "=? AND " +
                                TABLE_NAME + "." + COLUMN_CD_EVENTO + " NOT IN ( " +
                                "SELECT " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".cd_evento " +
                                "FROM " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " WHERE " +
                                Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".status='true' " +
                                "GROUP BY cd_evento " +
                                "ORDER BY cd_evento" +
                                ");", args);
            } else {
                // The fifth argument of SQLiteDatabase.query is groupBy. Grouping by the primary
                // key gives one group per row, so the same rows are returned as without it.
                cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + "=?", args, COLUMN_CD_EVENTO, null, null);
            }

            // A new cursor sits before the first row, so one moveToNext reaches row 0. For an
            // empty result, the position becomes 0, which equals the count. isAfterLast is then
            // true and the loop never runs, so an empty list is returned.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                Evento evento = new Evento();
                evento.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));
                evento.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
                evento.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
                evento.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
                evento.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));
                evento.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
                evento.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));
                evento.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                evento.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
                evento.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
                // The date string is converted by UtilsDAO.parseDBStringToDate, unlike
                // getEventoByGUID, which parses with its own SimpleDateFormat.
                evento.setDataMedicao(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO))));

                evento.setProjeto(new ProjetoDAO().getProjetoByCode(evento.getCdProjeto()));
                evento.setRegiao(new RegiaoDAO().getRegiaoByCode(evento.getCdRegiao()));
                evento.setUnidadeMedida(new UnidadeMedidaDAO().getUnidadeMedidaByCode(evento.getCdUnidadeMedida()));
                evento.setTipoEvento(new TipoEventoDAO().getTipoEventoByCode(evento.getCdTipoEvento()));
                evento.setGeometria(new GeometriaDAO().getGeometriaByEvento(evento.getCdEvento()));
                evento.setAnexo(new AnexoEventoDAO().getAnexoByEvento(evento.getCdEvento()));

                all.add(evento);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("EventoDAO", "getAllEvento", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return all;
    }

    /**
     * Returns the first event of the logged user with this GUID, ordered by cd_evento, or null if
     * none matches. Only one row is read even if several share the GUID.
     */
    public Evento getEventoByGUID(String guid) {
        Evento evento = null;
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[2];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();
            args[1] = guid;

            String sql = "select A.* from " + TABLE_NAME + " A where A." + COLUMN_CD_USUARIO + " = ? and "
                    + COLUMN_GUID + " = ? order by " + COLUMN_CD_EVENTO;
            cursor = database.rawQuery(sql, args);

            cursor.moveToNext();

            if (!cursor.isAfterLast()) {
                // evento is assigned before the fields are filled. If a later step throws, for
                // example the date parse, the catch keeps it: the caller gets a non-null object
                // with the fields set so far and without its related objects.
                evento = new Evento();
                evento.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));
                evento.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
                evento.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
                evento.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
                evento.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));
                evento.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
                evento.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));
                evento.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                evento.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
                evento.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
                String data = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));

                // Parses strings such as "2020-03-05 14:07:09" into a Date. A null or differently
                // formatted column throws inside the try and ends up in the catch below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("pt","BR"));

                evento.setDataMedicao(dateFormat.parse(data));
                evento.setProjeto(new ProjetoDAO().getProjetoByCode(evento.getCdProjeto()));
                evento.setRegiao(new RegiaoDAO().getRegiaoByCode(evento.getCdRegiao()));
                evento.setUnidadeMedida(new UnidadeMedidaDAO().getUnidadeMedidaByCode(evento.getCdUnidadeMedida()));
                evento.setTipoEvento(new TipoEventoDAO().getTipoEventoByCode(evento.getCdTipoEvento()));
                evento.setGeometria(new GeometriaDAO().getGeometriaByEvento(evento.getCdEvento()));
                evento.setAnexo(new AnexoEventoDAO().getAnexoByEvento(evento.getCdEvento()));

                cursor.moveToNext();
            }
        } catch (Exception e) {
            // This log tag differs from the method name, so this method's failures are logged
            // under that tag.
            ExceptionManager.writeLog("EventoDAO", "getEventoByCd", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return evento;
    }

    /**
     * Returns only event codes, as longs, which avoids loading related records. With a sync center
     * these are the events still unsynced. Without one, every event of the logged user is
     * returned, in no requested order.
     */
    public List<Long> getAllCdEventoToSync() {
        List<Long> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[1];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();

            if (PreferenceManager.hasSyncCenter()) {
                cursor = database.rawQuery("SELECT " + TABLE_NAME + "." + COLUMN_CD_EVENTO + " FROM " +
                        TABLE_NAME + " WHERE " + TABLE_NAME + "." + COLUMN_CD_USUARIO + "=? AND " +
                        COLUMN_CD_EVENTO + " NOT IN ( SELECT " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".cd_evento" +
                        " FROM " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " WHERE " +
                        Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".status='true' " +
                        "GROUP BY cd_evento " +
                        "ORDER BY cd_evento);", args);
            } else {
                cursor = database.query(TABLE_NAME, new String[]{COLUMN_CD_EVENTO}, COLUMN_CD_USUARIO + "=?", args, null, null, null);
            }

            cursor.moveToNext();
            while(!cursor.isAfterLast()) {
                all.add(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO)));
                cursor.moveToNext();
            }
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "getAllCdEventoToSync", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return all;
    }

    /**
     * Builds the upload form of one event. The lookup is limited to the logged user, so a code
     * that belongs to another user yields null, just as an unknown code does.
     */
    public JSONObject getEventoAsJson(final long cdEvento) {
        Cursor cursor = null;
        JSONObject result = null;
        try {
            this.open(true);

            String[] args = new String[2];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();
            args[1] = "" + cdEvento;

            cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_EVENTO + " = ?", args, null, null, null);

            cursor.moveToNext();

            if (!cursor.isAfterLast()) {
                result = new JSONObject();

                // Numeric values are converted to strings first, so a quantity of 2.5 is sent as
                // "2.5" and a region code of 7 as "7". dataMedicao is passed through in its stored
                // text form, not parsed.
                result.accumulate("cdEvento", String.valueOf(cdEvento));
                result.accumulate("nomeDesenho", cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
                result.accumulate("descricao", cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
                result.accumulate("cdRegiao", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO))));
                result.accumulate("cdProjeto", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO))));
                result.accumulate("cdTipoEvento", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO))));
                result.accumulate("cdUnidadeMedida", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA))));
                result.accumulate("cdUsuario", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO))));
                result.accumulate("quantidade", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE))));
                result.accumulate("guid", cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
                result.accumulate("dataMedicao", cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO)));
                // Geometry and attachments are loaded with the same cdEvento through their own
                // DAOs and wrapped in JSONArray. A failure there discards the whole object,
                // because the catch resets result to null.
                result.accumulate("geometria", new JSONArray(new GeometriaDAO().getGeometriaByEventoAsJSONObject(cdEvento)));
                result.accumulate("anexos", new JSONArray(new AnexoEventoDAO().getImageConvertByEvento(cdEvento)));

                cursor.moveToNext();
            }
        } catch(Exception e) {
            // The log tag here is the name of the list method below, so failures of the two
            // methods share one tag in the log.
            ExceptionManager.writeLog("EventoDAO", "getAllEventosAsJSONObject", e);
            result = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return result;
    }

    /**
     * Same JSON shape as getEventoAsJson, one object per unsynced event of the logged user. Null
     * when one of them cannot be read.
     */
    public List<JSONObject> getAllEventosAsJSONObject() {
        // Unlike getAllEvento and getAllEventoByMap, which return the rows gathered before a
        // failure, this method replaces the list with null in its catch.
        List<JSONObject> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[1];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();

            if (PreferenceManager.hasSyncCenter()) {
                cursor = database.rawQuery("select A.* from " + TABLE_NAME +
                        " A where A." + COLUMN_CD_USUARIO + " = ? and A." + COLUMN_CD_EVENTO +
                        " not in ( select B.cd_evento from "+ Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() +
                        " B where B.status = 'true' group by cd_evento order by cd_evento ) order by " + COLUMN_CD_EVENTO, args);

            } else {
                // This query's cursor is replaced on the next statement. Only the rawQuery result
                // below is iterated, and it has the same filter.
                cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ?", args, null, null, null);

                cursor = database.rawQuery("select A.* from " + TABLE_NAME +
                        " A  where A." + COLUMN_CD_USUARIO + " = ? ", args);
            }

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                JSONObject ev = new JSONObject();

                // The code is read once and reused for the cdEvento key and for the geometry and
                // attachment lookups. This keeps all three tied to the same row.
                int cdEvento = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO));

                ev.accumulate("cdEvento", String.valueOf(cdEvento));
                ev.accumulate("nomeDesenho", cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
                ev.accumulate("descricao", cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
                ev.accumulate("cdRegiao", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO))));
                ev.accumulate("cdProjeto", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO))));
                ev.accumulate("cdTipoEvento", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO))));
                ev.accumulate("cdUnidadeMedida", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA))));
                ev.accumulate("cdUsuario", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO))));
                ev.accumulate("quantidade", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE))));
                ev.accumulate("guid", cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
                ev.accumulate("dataMedicao", cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO)));
                ev.accumulate("geometria", new JSONArray(new GeometriaDAO().getGeometriaByEventoAsJSONObject(cdEvento)));
                ev.accumulate("anexos", new JSONArray(new AnexoEventoDAO().getImageConvertByEvento(cdEvento)));

                all.add(ev);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("EventoDAO", "getAllEventosAsJSONObject", e);
            all = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return all;
    }

    /**
     * Child rows are removed first: geometry, then attachments (passing true to
     * deleteAnexoByEvento). Only after that is this connection opened to delete the event row. If
     * a child deletion throws, false is returned and the event row is kept.
     */
    public boolean deleteEvento(final long cdEvento) {
        try {
            GeometriaDAO geometriaDAO = new GeometriaDAO();
            AnexoEventoDAO anexoEventoDAO = new AnexoEventoDAO();

            geometriaDAO.deleteGeometriaByEvento(cdEvento);
            anexoEventoDAO.deleteAnexoByEvento(cdEvento, true);

            this.open(true);
            String[] args = new String[1];
            args[0] = "" + cdEvento;
            // The delete matches cd_evento alone, not the logged user, and its row count is
            // ignored. The method returns true even when no event had that code.
            database.delete(TABLE_NAME, COLUMN_CD_EVENTO + " = ? ", args);
        } catch(android.database.SQLException e) {
            ExceptionManager.writeLog("EventoDAO", "deleteEvento", e);
            return false;
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "deleteEvento", e);
            return false;
        } finally {
            this.close();
        }
        return true;
    }

    /**
     * Lists the logged user's events on one map, ordered by cd_evento in both branches. Only the
     * geometry is attached to each Evento, not project, region, unit, type or attachments.
     * tipoGeometria is also filled here, unlike in the other readers.
     */
    public List<Evento> getAllEventoByMap(String cdMapa) {
        List<Evento> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[2];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();
            // String concatenation turns a null cdMapa into the text "null". The query then
            // matches only rows whose cd_mapa holds that text.
            args[1] = "" + cdMapa;

            if (PreferenceManager.hasSyncCenter()) {
                cursor = database.rawQuery("select A.* " +
                        "from " + TABLE_NAME + " A " +
                        "where A." + COLUMN_CD_USUARIO + " = ? " +
                        "and A." + COLUMN_CD_MAPA + " = ? " +
                        "and A." + COLUMN_CD_EVENTO + " not in " +
                        "( select B.cd_evento " +
                        "from " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " B " +
                        "where B.status = 'true' " +
                        "group by cd_evento" +
                        " order by cd_evento )" +
                        " order by " + COLUMN_CD_EVENTO, args);
            } else {
                cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_MAPA + " = ?", args, null, null, COLUMN_CD_EVENTO);
            }

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                Evento evento = new Evento();
                evento.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));
                evento.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
                evento.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
                evento.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
                evento.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));
                evento.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
                evento.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));
                evento.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
                evento.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
                evento.setTipoGeometria(cursor.getString(cursor.getColumnIndex(COLUMN_TIPO_GEOMETRIA)));
                evento.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
                evento.setDataMedicao(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO))));
                evento.setGeometria(new GeometriaDAO().getGeometriaByEvento(evento.getCdEvento()));

                all.add(evento);

                cursor.moveToNext();
            }
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "getAllEventoByMap", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
        return all;
    }

    /**
     * Counts every event of the logged user, including ones already synced, because no sync filter
     * is applied.
     */
    public int qtdEvento() {
        Cursor cursor = null;
        try {
            this.open(true);

            String[] args = new String[1];
            args[0] = "" + GISagriApplication.getLoggedUser().getCdUsuario();

            // Selecting the constant 1 and calling getCount avoids reading any columns. getCount
            // runs the query to count its rows.
            String sql = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_USUARIO + " = ?";
            cursor = database.rawQuery(sql, args);
            // The count is computed before the finally block runs, so the cursor and the
            // connection are closed after the value is taken and before it reaches the caller.
            return cursor.getCount();
        } catch(Exception e) {
            ExceptionManager.writeLog("EventoDAO", "qtdEvento", e);
            // A failure reports 0, the same as a user with no events.
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
        }
    }
}

/*
 * Keeps one SQLite row per generated file (id, type, URL, size, hash, date, filter, metadata JSON
 * and local path) and turns rows back into File objects. Every method opens the inherited database
 * connection, runs one statement and closes it in finally; errors are logged and swallowed, so
 * callers get null, empty or default results instead of exceptions. insertOrUpdate uses
 * getFileByCompositeKey (id + type + filter) to choose between update and insert. The status-based
 * reads join DOWNLOAD_FILE_LOG, and checkNeedsUpdate compares a remote file list against those
 * local rows by hash to fill caller-supplied synced and needs-update lists.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileInfo;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FileDAO extends DAO implements ITable {

    //region TABLE STRUCTURE//
    public String TABLE_NAME = "GIS_MOBILE_ARQUIVO_GERADO";

    /**
     * Each constant's toString returns the column name, so constants can be concatenated straight
     * into SQL and used as ContentValues and cursor keys.
     */
    public enum COLUMN {
        CD_GIS_MOBILE_ARQUIVO_GERADO("CD_GIS_MOBILE_ARQUIVO_GERADO"),
        ID_GIS_MOBILE_ARQUIVO_GERADO("ID_GIS_MOBILE_ARQUIVO_GERADO"),
        NOME_ARQUIVO("NOME_ARQUIVO"),
        TIPO_ARQUIVO("TIPO_ARQUIVO"),
        URL("URL"),
        TAMANHO("TAMANHO"),
        HASH("HASH"),
        DATA("DATA"),
        FILTRO("FILTRO"),
        METADATA("METADATA"),
        CAMINHO("CAMINHO");

        private String value;

        COLUMN(String c) {
            value = c;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Built when the instance is created from TABLE_NAME; this works only because TABLE_NAME is
     * declared, and therefore initialized, above it. The CD column is the autoincrement key, while
     * the lookups in this class use ID + TIPO + FILTRO as a logical key.
     */
    private String CREATE_TABLE = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " TEXT, "
            + COLUMN.NOME_ARQUIVO + " TEXT, "
            + COLUMN.TIPO_ARQUIVO + " TEXT, "
            + COLUMN.URL + " TEXT, "
            + COLUMN.TAMANHO + " INTEGER, "
            + COLUMN.HASH + " TEXT, "
            + COLUMN.DATA + " TEXT, "
            + COLUMN.FILTRO + " INTEGER, "
            + COLUMN.METADATA + " TEXT, "
            + COLUMN.CAMINHO + " TEXT );";
    //endregion//


    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    //region OVERRIDE METHODS//

    @Override
    public void create(SQLiteDatabase db) {
        try {
            // A failure here is only logged, so the caller carries on with the table possibly
            // missing.
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.writeLog("FileDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog("FileDAO", "drop", ex);
        }
    }

    /**
     * Upsert keyed on id, type and filter. Example: id "10", type MAPA, filter 3 looks up FILTRO =
     * "3"; if a row with CD 7 is found it is updated by id/type/filter, otherwise a new row is
     * inserted. With a null filter the lookup matches only rows whose FILTRO is null, and the
     * update goes by CD.
     */
    public void insertOrUpdate(File f) {
        try {

            // Runs before open(false) because getFileByCompositeKey opens and closes the
            // connection itself; opening first would have that close end this method's connection.
            File existe = getFileByCompositeKey(f.getId(), f.getType().toString(), f.getFilter() == null ? null : f.getFilter().toString());

            open(false);

            ContentValues val = new ContentValues();
            val.put(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(), f.getId());
            val.put(COLUMN.NOME_ARQUIVO.toString(), f.getName());
            val.put(COLUMN.TIPO_ARQUIVO.toString(), f.getType().toString());
            val.put(COLUMN.URL.toString(), f.getUrl());
            val.put(COLUMN.TAMANHO.toString(), f.getInfo().getSize());
            val.put(COLUMN.HASH.toString(), f.getInfo().getHash());
            // The date is stored as text through getDateTime and read back with
            // UtilsDAO.parseDBStringToDate, so the two formats must match.
            val.put(COLUMN.DATA.toString(), getDateTime(f.getInfo().getDate()));
            val.put(COLUMN.FILTRO.toString(), f.getFilter());
            val.put(COLUMN.METADATA.toString(), f.getMetadata() == null ? null : f.getMetadata().toString());
            val.put(COLUMN.CAMINHO.toString(), f.getLocalPath());

            // A positive CD means the lookup found a stored row; any other result falls through to
            // insert.
            if (existe != null && existe.getCdArquivo() > 0) {
                // Dropping a null path keeps the path already stored, so an update from data with
                // no local path doesn't erase where the file lives on the device.
                if (val.getAsString(COLUMN.CAMINHO.toString()) == null) {
                    val.remove(COLUMN.CAMINHO.toString());
                }

                // Writes back the row's own key, so the key value is unchanged by the update.
                val.put(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString(), existe.getCdArquivo());

                String whereClause;
                String whereArgs[];

                // Only a positive filter narrows the update by FILTRO. A null, zero or negative
                // filter updates just the row found by the lookup above, by its key.
                if (f.getFilter() != null && f.getFilter() > 0) {
                    whereArgs = new String[]{f.getId(), f.getType().toString(), f.getFilter().toString()};
                    whereClause = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and " + COLUMN.TIPO_ARQUIVO + "= ? and " + COLUMN.FILTRO + "=? ";
                } else {
                    whereArgs = new String[]{String.valueOf(existe.getCdArquivo())};
                    whereClause = COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO + " = ?";
                }

                database.update(TABLE_NAME, val, whereClause, whereArgs);
            } else {
                // No CD is given, so SQLite assigns the next autoincrement key.
                database.insert(TABLE_NAME, null, val);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog("ArquivoDAO", "insertList", ex);
        } finally {
            close();
        }
    }

    public File getFileByCompositeKey(String id, String type, String filter) {
        File f = null;

        try {
            try {
                open(true);
                Cursor cursor;
                String searchQuery;
                String[] whereArgs;

                // An empty string is treated like null, so "" selects rows without a filter rather
                // than FILTRO = ''.
                if (filter != null && !filter.isEmpty()) {
                    searchQuery = "select * from " + TABLE_NAME + " where " + COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and " + COLUMN.TIPO_ARQUIVO + "= ? and " + COLUMN.FILTRO + "=? ";
                    whereArgs = new String[]{id, type, filter};
                } else {
                    searchQuery = "select * from " + TABLE_NAME + " where " + COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " = ? and " + COLUMN.TIPO_ARQUIVO + "= ? and " + COLUMN.FILTRO + " is null ";
                    whereArgs = new String[]{id, type};
                }

                cursor = database.rawQuery(searchQuery, whereArgs);

                if (cursor.moveToFirst()) {

                    f = new File();
                    f.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                    f.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                    f.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                    f.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                    f.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                    FileInfo info = new FileInfo();
                    info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                    info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                    info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));

                    f.setInfo(info);
                    // The isNull check keeps a missing filter as null; getInt alone would turn it
                    // into 0.
                    f.setFilter(!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())) : null);
                    f.setMetadata(!cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString())) ? cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())) : null);
                    f.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                }
            } catch (Exception e) {
                ExceptionManager.writeLog(this.getClass().getName(), "getFileByCompositeKey", e);
            }
        } finally {
            close();
        }

        return f;
    }

    /**
     * Reads every row in whatever order SQLite returns them, with no filter or join. Returns an
     * empty list for an empty table and null only when opening the database fails before the list
     * is created.
     */
    public ArrayList<File> getFileList() {
        ArrayList<File> files = null;
        Cursor cursor = null;

        try {
            open(false);

            files = new ArrayList<File>();
            cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

            // moveToFirst followed by the isAfterLast test also handles an empty result, because
            // the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                File f = new File();
                f.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                f.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                f.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                f.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                f.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                FileInfo info = new FileInfo();
                info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));

                f.setInfo(info);
                f.setFilter(!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())) : null);
                f.setMetadata(!cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString())) ? cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())) : null);
                f.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                files.add(f);

                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("ArquivoDAO", "getFileList", ex);
        } finally {
            close();
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Appends results to the two lists passed in and returns nothing. Remote files whose hash
     * matches a local row go to syncedFiles; the others go to needsUpdateFiles only when their
     * type's rule allows it. Remote files with no info or no hash are added to neither list. An
     * exception outside the CUBO case stops the whole loop, leaving both lists filled only up to
     * that point.
     */
    public void checkNeedsUpdate(ArrayList<File> remoteFiles, ArrayList<File> syncedFiles, ArrayList<File> needsUpdateFiles) {
        try {
            // Local files are those whose download log is UPDATED, OUTDATED or ERROR, through the
            // join in getFiles.
            ArrayList<File> localFiles = getFiles(FileLog.LogStatus.UPDATED, FileLog.LogStatus.OUTDATED, FileLog.LogStatus.ERROR);

            Collections.sort(localFiles);
            // Sorts the caller's remoteFiles in place using File's natural order, so the caller
            // sees it reordered afterwards.
            Collections.sort(remoteFiles);

            int index;

            // Read once, before the loop, and reused for every file.
            boolean isMulticlient = CheckTools.isMulticlient();

            for (File remoteFile : remoteFiles) {
                // indexOf depends on File.equals to match a remote file to its local row; -1 means
                // there is no local copy.
                index = localFiles.indexOf(remoteFile);

                if (index > -1) {
                    // Copying the local CD onto the remote file is what makes the cdArquivo > 0
                    // test below recognise a file already stored.
                    remoteFile.setCdArquivo(localFiles.get(index).getCdArquivo());
                }

                if (remoteFile.getInfo() != null && remoteFile.getInfo().getHash() != null) {


                    //Se o arquivo existe localmente e seu hash não mudou, deve ser marcado como sincronizado para não precisar checar novamente  nos outros métodos//
                    if (remoteFile.getCdArquivo() > 0 && remoteFile.getInfo().getHash().equals(localFiles.get(index).getInfo().getHash())) {
                        // The local object is added, not the remote one, after being marked up to
                        // date and synced through the chained setters.
                        syncedFiles.add(localFiles.get(index).isUptodate(true).isSyncDone(true));
                        continue;
                    }

                    // A continue inside this switch skips to the next remote file, while break
                    // only leaves the switch.
                    switch (remoteFile.getType()) {
                        case MAPA:
                            if (index > -1) {
                                if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.checkRelExists(remoteFile.getId())) {
                                    needsUpdateFiles.add(remoteFile); //Caso o mapa exista é necessário realizar o check na tabela GIS_REL_RUNTIME_USUARIO se o mapa deve ser atualizado ou não
                                }
                            }
                            break;

                        case WORKFLOW:
                        case PANORAMA:
                        case METADADO_DB:
                            // In multiclient mode a filtered file is queued only if its filter is
                            // in the offline preferences. Example: filter 5 with "5" stored is
                            // added, and without it is skipped. Files with no filter, or outside
                            // multiclient mode, are always added.
                            if (isMulticlient && remoteFile.getFilter() != null && !isOffline(remoteFile.getFilter())) {
                                continue;
                            }
                            needsUpdateFiles.add(remoteFile);
                            break;

                        case BASEMAP:
                            // The id must parse as a long; a NumberFormatException reaches the
                            // outer catch and ends the loop.
                            if (Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(remoteFile.getId()))) {
                                needsUpdateFiles.add(remoteFile);
                            }
                            break;

                        // Any type without its own case is always queued. The position of default
                        // among the cases doesn't change which case matches.
                        default:
                            needsUpdateFiles.add(remoteFile);
                            break;
                        case CUBO:
                            try {
                                // Expects metadata shaped like {"info": {"cdRelatorio": n}}; a
                                // missing key or bad JSON is caught here, so only this file is
                                // skipped and the loop continues.
                                if (remoteFile.getMetadata() != null) {
                                    JSONObject object = new JSONObject(remoteFile.getMetadata());
                                    object = object.getJSONObject("info");
                                    Integer cdRelatorio = object.getInt("cdRelatorio");

                                    if (Database.TABLE_GIS_REL_CUBO_MAPA.hasRelMapaCubo(cdRelatorio)) {
                                        needsUpdateFiles.add(remoteFile);
                                    }
                                }
                            } catch (Exception e) {
                                ExceptionManager.writeLog(getClass().getName(), "checkNeedsUpdate", e);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FileDAO", "checkNeedsUpdate", e);
        }
    }

    /**
     * Returns files whose log row has status UPDATED. The join compares FILTRO with =, and in SQL
     * NULL = NULL is not true, so files without a filter never appear here. Metadata is not read
     * and stays unset.
     */
    public ArrayList<File> getUpdatedFiles() {
        ArrayList<File> files = null;
        Cursor cursor = null;

        try {
            open(false);

            files = new ArrayList<File>();
            String query = "SELECT FILE.* FROM GIS_MOBILE_ARQUIVO_GERADO FILE" +
                    " JOIN DOWNLOAD_FILE_LOG LOG ON LOG.ID_GIS_MOBILE_ARQUIVO_GERADO = FILE.ID_GIS_MOBILE_ARQUIVO_GERADO AND LOG.FILTRO = FILE.FILTRO" +
                    " WHERE LOG.STATUS = ?";
            cursor = database.rawQuery(query, new String[]{FileLog.LogStatus.UPDATED.toString()});

            // moveToNext from the initial position before the first row visits each row and ends
            // at once on an empty result.
            while (cursor.moveToNext()) {
                File file = new File();

                file.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                file.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                file.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString()))) {
                    file.setFilter(cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));
                }
                file.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                FileInfo info = new FileInfo();
                info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                file.setInfo(info);

                files.add(file);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getUpdatedFiles", e);
        } finally {
            close();
            if (cursor != null) {
                cursor.close();
            }
        }
        return files;
    }

    /**
     * Returns files whose log has any of the given statuses, with metadata left unset. A file with
     * a null FILTRO matches every log row with the same id, and a file appears once for each log
     * row it matches, so duplicates are possible.
     */
    public ArrayList<File> getFiles(FileLog.LogStatus... status) {
        ArrayList<File> files = null;
        Cursor cursor = null;

        try {
            open(false);

            files = new ArrayList<File>();

            String[] statusList = new String[status.length];
            for (int i = 0; i < status.length; i++) {
                // Each status is quoted for the IN list. For example, UPDATED and ERROR become
                // 'UPDATED','ERROR', giving IN ('UPDATED','ERROR').
                statusList[i] = String.format("'%s'", status[i].toString());
            }

            String statusString = TextUtils.join(",", statusList);
            String query = String.format("SELECT FILE.* FROM GIS_MOBILE_ARQUIVO_GERADO FILE " +
                    " JOIN DOWNLOAD_FILE_LOG LOG ON LOG.ID_GIS_MOBILE_ARQUIVO_GERADO = FILE.ID_GIS_MOBILE_ARQUIVO_GERADO AND ( FILE.FILTRO IS NULL OR LOG.FILTRO = FILE.FILTRO)" +
                    " WHERE LOG.STATUS IN (%s)", statusString);

            cursor = database.rawQuery(query, null);

            while (cursor.moveToNext()) {
                File file = new File();

                file.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                file.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                file.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));
                if (!cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString()))) {
                    file.setFilter(cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));
                }
                file.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));

                FileInfo info = new FileInfo();
                info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));
                file.setInfo(info);

                files.add(file);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getFiles", e);
        } finally {
            close();
            if (cursor != null)
                cursor.close();
        }
        return files;
    }

    public boolean isOffline(int filter) {
        // Compares the filter as a string, so filter 12 checks whether "12" is in the stored
        // offline preferences.
        return PreferenceManager.getInstance().getOfflinePreferences().contains(String.valueOf(filter));
    }

    /**
     * Returns false only when a row with this id and type exists and its stored hash equals
     * mapHash. A missing row, a different hash, a null mapHash (its equals throws) or any other
     * error all return true. Only the first matching row is checked.
     */
    public boolean checkDownloadMapDependenceRequired(String idArquivo, String tipoArquivo, String mapHash) {
        boolean needsUpdate;
        Cursor cursor = null;

        try {
            open(true);
            String[] args = {idArquivo, tipoArquivo};
            String query;
            query = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() + "=? and " + COLUMN.TIPO_ARQUIVO.toString() + "=? ";

            cursor = database.rawQuery("select " + COLUMN.HASH.toString() + " from " + TABLE_NAME + " where " + query, args);
            cursor.moveToFirst();
            // The finally block still closes the cursor and the connection after this early
            // return.
            if (cursor.isAfterLast()) return true;


            needsUpdate = !mapHash.equals(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));

            return needsUpdate;
        } catch (Exception ex) {
            ExceptionManager.writeLog("FileDAO", "checkDownloadMapDependenceRequired", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return true;
    }

    /**
     * Deletes every row with this id, whatever its type or filter, using the map's runtime code as
     * the file id.
     */
    public void delete(Map map) {
        try {
            open(false);
            String where = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=?";
            String[] args = {map.getCdMapaRuntime()};

            database.delete(TABLE_NAME, where, args);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "delete", e);
        } finally {
            close();
        }
    }

    /**
     * Removes all rows sharing this id, across every type and filter.
     */
    public void delete(String fileId) {
        try {
            open(false);
            String where = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=?";
            String[] args = {fileId};

            database.delete(TABLE_NAME, where, args);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "delete", e);
        } finally {
            close();
        }
    }

    public void deleteAll() {
        try {
            open(false);
            // A null where clause deletes every row while keeping the table itself.
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", e);
        } finally {
            close();
        }
    }

    /**
     * Never returns null: when no row matches, or the query fails, it returns a blank File, so
     * callers must check its fields such as CD. The filter is written into the SQL as a number or
     * IS NULL, not bound as an argument. For example, filtro 4 gives "FILTRO=4".
     */
    public File getFile(FileLog log) {
        Cursor cursor = null;
        File file = new File();

        try {
            String idArquivo = log.getIdArquivo();
            Integer filtro = log.getFiltro();
            String tipoArquivo = log.getTipoArquivo().toString();

            open();

            cursor = database.query(TABLE_NAME, null,
                    COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + (filtro == null ? " IS NULL " : "=" + filtro) + " AND " + COLUMN.TIPO_ARQUIVO + "=?", new String[]{idArquivo, tipoArquivo}, null, null, null);

            if (cursor.moveToFirst()) {
                file.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                file.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                file.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                FileInfo info = new FileInfo();
                info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));

                file.setInfo(info);
                file.setFilter(cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? null : cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));

                file.setMetadata(cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString())) ? null : cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())));

                file.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getFile", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            close();
        }

        return file;
    }

    /**
     * SQLite replace changes every occurrence of what in each path, not just a prefix. For
     * example, what "/old" and with "/new" turn "/old/a" into "/new/a", and "/x/old/b" into
     * "/x/new/b". Rows with a null path stay null.
     */
    public void updateAllPaths(String what, String with) {
        try {
            open(true);
            // Paths are bound as arguments so quotes inside them don't break the statement
            database.execSQL(" Update " + TABLE_NAME + " set " + COLUMN.CAMINHO + " = replace(" + COLUMN.CAMINHO + ", ?, ?)", new Object[]{what, with});
        } catch (Exception ex) {
            ExceptionManager.writeLog("FileDAO", "updateAllPaths", ex);
        } finally {
            close();
        }
    }

    /**
     * Returns rows with this exact filter whose type is METADADO_DB, PANORAMA, CERCAS_VIRTUAIS or
     * WORKFLOW. Rows without a filter never match. The list is created up front, so an error
     * yields an empty list, never null.
     */
    public List<File> getFilesToDelete(int filter) {
        List<File> files = new ArrayList<>();

        Cursor cursor = null;
        try {
            open();
            // The four placeholders for type line up, in order, with the last four entries of
            // whereArgs below.
            String where = COLUMN.FILTRO.toString() + " = ? and (" + COLUMN.TIPO_ARQUIVO.toString() + " = ? or " + COLUMN.TIPO_ARQUIVO.toString() + " = ? or " + COLUMN.TIPO_ARQUIVO.toString() + " = ? or " + COLUMN.TIPO_ARQUIVO.toString() + " = ?)";
            String[] whereArgs = new String[]{String.valueOf(filter), File.Type.METADADO_DB.toString(), File.Type.PANORAMA.toString(), File.Type.CERCAS_VIRTUAIS.toString(), File.Type.WORKFLOW.toString()};

            cursor = database.query(TABLE_NAME, null, where, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                File file = new File();
                file.setCdArquivo(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setId(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                file.setName(cursor.getString(cursor.getColumnIndex(COLUMN.NOME_ARQUIVO.toString())));
                file.setType(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                file.setUrl(cursor.getString(cursor.getColumnIndex(COLUMN.URL.toString())));

                FileInfo info = new FileInfo();
                info.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN.TAMANHO.toString())));
                info.setHash(cursor.getString(cursor.getColumnIndex(COLUMN.HASH.toString())));
                info.setDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATA.toString()))));

                file.setInfo(info);
                file.setFilter(cursor.isNull(cursor.getColumnIndex(COLUMN.FILTRO.toString())) ? null : cursor.getInt(cursor.getColumnIndex(COLUMN.FILTRO.toString())));
                file.setMetadata(cursor.isNull(cursor.getColumnIndex(COLUMN.METADATA.toString())) ? null : cursor.getString(cursor.getColumnIndex(COLUMN.METADATA.toString())));
                file.setLocalPath(cursor.getString(cursor.getColumnIndex(COLUMN.CAMINHO.toString())));
                files.add(file);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getFilesToDelete", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            close();
        }

        return files;
    }
}

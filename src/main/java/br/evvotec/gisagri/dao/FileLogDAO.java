/*
 * Keeps download bookkeeping in the SQLite table DOWNLOAD_FILE_LOG, one row per generated file,
 * found in practice by file id, filter and file type. Each row also holds the id the download was
 * queued under, a status, an update date and a message. Writers build ContentValues or WHERE
 * clauses from a FileLog or File model using the COLUMN enum, whose toString gives the stored
 * column names. Readers rebuild FileLog objects from cursors and turn text back into File.Type and
 * FileLog.LogStatus with valueOf. Most methods open the inherited connection with open or
 * open(false) and release it with close in a finally block, while insertFileLog and updateFileLog
 * only close and delete does neither. Failures inside their try blocks are written through
 * ExceptionManager rather than thrown, so callers get a default result instead.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;

public class FileLogDAO extends DAO implements ITable {

    /**
     * Every statement in this class targets this table, and getTableName returns the same value.
     */
    public final String TABLE_NAME = "DOWNLOAD_FILE_LOG";

    /**
     * CD_LOG is the key SQLite assigns, which insert returns and setCdLog stores. FILTRO has
     * INTEGER affinity and is NULL when a file has no filter. TIPO_ARQUIVO and STATUS hold enum
     * names as text, and DT_UPDATE holds the text produced by getDateTime. IF NOT EXISTS lets
     * create run on a database that already has the table.
     */
    private String CREATE_TABLE = " CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            COLUMN.CD_LOG + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
            COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + " TEXT, "+
            COLUMN.FILTRO + " INTEGER, "+
            COLUMN.TIPO_ARQUIVO + " TEXT, "+
            COLUMN.ID_DOWNLOAD_MANAGER + " INTEGER, "+
            COLUMN.DATE_UPDATE + " TEXT, "+
            COLUMN.STATUS + " TEXT, "+
            COLUMN.MESSAGE + " TEXT );";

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
            // A failure here is only logged, so the caller of create cannot tell whether the table
            // now exists.
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog("FileLogDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            // IF EXISTS lets drop run on a database that never had the table. All rows are lost,
            // and create must run again before any other method here can find the table.
            database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "drop", e);
        }
    }

    /**
     * Upserts by the key (file id, filter, file type): it queries CD_LOG for matching rows and
     * calls updateFileLog when at least one exists, otherwise insertFileLog. The connection opened
     * here is closed by whichever of those two runs, not by this method. Example: a FileLog with
     * filter 3 matches rows where FILTRO=3, while a null filter matches only rows whose FILTRO is
     * NULL.
     */
    public void insertOrUpdateFileLog(FileLog fileLog) {
        String idArquivo = fileLog.getIdArquivo();
        Integer filtro = fileLog.getFiltro();
        // Only the id and type are bound as arguments. The filter goes into the SQL text because a
        // missing filter needs IS NULL, and in SQL a comparison with = never matches NULL.
        String[] selectionArgs = new String[]{idArquivo, fileLog.getTipoArquivo().toString()};
        Cursor cursor = null;
        try {
            // abre conexão com o banco de dados
            open();

            // regra de seleção
            String selection = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND ";
            if (filtro == null) {
                selection += COLUMN.FILTRO + " IS NULL AND ";
            }
            else {
                // filtro is an Integer, so this appends its decimal text. For example, filter 7
                // adds FILTRO=7 AND.
                selection += COLUMN.FILTRO + "=" + filtro + " AND ";
            }
            selection += COLUMN.TIPO_ARQUIVO + "=?";

            // executa query no banco de dados
            cursor = database.query(TABLE_NAME,
                    new String[]{COLUMN.CD_LOG.toString()},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            // atualiza se encontrado algum registro, senão insere
            if (cursor.getCount() > 0) {
                updateFileLog(fileLog);
            } else {
                insertFileLog(fileLog);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "insertOrUpdateFileLog", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts a new row from fileLog and writes the generated CD_LOG back into it.
     * SQLiteDatabase.insert returns -1 when the row could not be written, and that -1 is stored
     * too. The method does not open the connection but closes it in finally, so it expects a
     * caller that has already opened it, as insertOrUpdateFileLog does.
     */
    public void insertFileLog(FileLog fileLog) {
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(), fileLog.getIdArquivo());
            // When the filter is null the column is left out, so SQLite stores NULL and the IS
            // NULL selections used by the upsert, update and lookup methods can find the row.
            if (fileLog.getFiltro() != null) {
                contentValues.put(COLUMN.FILTRO.toString(), fileLog.getFiltro());
            }
            contentValues.put(COLUMN.TIPO_ARQUIVO.toString(), fileLog.getTipoArquivo().toString());
            contentValues.put(COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager());
            // The inherited getDateTime turns the date into text. Readers turn it back with
            // UtilsDAO.parseDBStringToDate, and getLastUpdated sorts on this text.
            contentValues.put(COLUMN.DATE_UPDATE.toString(), getDateTime(fileLog.getUpdateDate()));
            // getStatus and getTipoArquivo must be non-null here; otherwise toString throws and
            // the failed insert is only logged.
            contentValues.put(COLUMN.STATUS.toString(), fileLog.getStatus().toString());
            contentValues.put(COLUMN.MESSAGE.toString(), fileLog.getMessage());

            long cdLog = database.insert(TABLE_NAME, null, contentValues);

            fileLog.setCdLog(cdLog);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "insertFileLog", e);
        } finally {
            close();
        }
    }

    /**
     * Inserts a placeholder row that links a file id and type to a queued download id. FILTRO,
     * DT_UPDATE and STATUS are written as empty strings, not NULL. getFileLogById and getAll treat
     * those empty strings as absent values. Selections using FILTRO IS NULL do not match these
     * rows, because an empty string is not NULL.
     */
    public void insertFileLogForLink(FileLog fileLog) {

        try {
            open();

            ContentValues contentValues = new ContentValues();

            contentValues.put(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(), fileLog.getIdArquivo());
            contentValues.put(COLUMN.TIPO_ARQUIVO.toString(), fileLog.getTipoArquivo().toString());
            contentValues.put(COLUMN.FILTRO.toString(), "");
            contentValues.put(COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager());
            contentValues.put(COLUMN.DATE_UPDATE.toString(), "");
            contentValues.put(COLUMN.STATUS.toString(), "");
            contentValues.put(COLUMN.MESSAGE.toString(), fileLog.getMessage());

            long cdLog = database.insert(TABLE_NAME, null, contentValues);

            // Unlike insertFileLog, this method opens its own connection, so it can be called on
            // its own.
            fileLog.setCdLog(cdLog);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "insertFileLog", e);
        } finally {
            close();
        }
    }

    /**
     * Rewrites download id, date, status and message on every row with the same key that
     * insertOrUpdateFileLog checked. Id, filter and type are not changed. The method is private
     * and closes but never opens, so it runs only inside insertOrUpdateFileLog after that method
     * has opened the connection.
     */
    private void updateFileLog(FileLog fileLog) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager());
            contentValues.put(COLUMN.DATE_UPDATE.toString(), getDateTime(fileLog.getUpdateDate()));
            contentValues.put(COLUMN.STATUS.toString(), fileLog.getStatus().toString());
            contentValues.put(COLUMN.MESSAGE.toString(), fileLog.getMessage());

            // regra de atualização
            String where = "";
            String[] whereArgs;

            if (fileLog.getFiltro() == null) {
                where = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + " IS NULL AND " + COLUMN.TIPO_ARQUIVO + "=?";
                whereArgs =  new String[]{fileLog.getIdArquivo(), fileLog.getTipoArquivo().toString()};
            }
            else {
                where = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + "=? AND " + COLUMN.TIPO_ARQUIVO + "=?";
                whereArgs =  new String[]{fileLog.getIdArquivo(), String.valueOf(fileLog.getFiltro()), fileLog.getTipoArquivo().toString()};
            }

            // executa rotina de atualização
            database.update(TABLE_NAME, contentValues, where, whereArgs);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "updateFileLog", e);
        } finally {
            close();
        }
    }

    /**
     * Sets only STATUS on rows matching a File's id, filter and type, using the same key rule as
     * insertOrUpdateFileLog but taking a File instead of a FileLog. The string is stored as given.
     * Several readers parse it with FileLog.LogStatus.valueOf, so any other value makes those
     * reads fail and be logged.
     */
    public void updateFileLogStatus(File file, String status) {
        try {
            open();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN.STATUS.toString(), status);

            // regra de atualização
            String where = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " +
                            COLUMN.FILTRO + (file.getFilter() == null ? " IS NULL" : "="+file.getFilter()) + " AND " +
                            COLUMN.TIPO_ARQUIVO + "=?";
            String[] whereArgs = new String[]{file.getId(), file.getType().toString()};

            // executa rotina de atualização
            database.update(TABLE_NAME, contentValues, where, whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "updateFileLogStatus", e);
        } finally {
            close();
        }
    }

    /**
     * Sets STATUS on every row whose ID_DM equals idDownloadManager; if several rows share that
     * id, all of them change. An empty status skips the update, but the finally still calls close.
     * A null status throws on isEmpty and is logged.
     */
    public void updateFileLogStatus(long idDownloadManager, String status) {
        try {
            // o status não pode ser vazio
            // para esse caso o status não será atualizado.
            if (!status.isEmpty())
            {
                open(false);

                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN.STATUS.toString(), status);

                // regra de atualização
                String where = COLUMN.ID_DOWNLOAD_MANAGER + "=?";
                String[] whereArgs = new String[]{String.valueOf(idDownloadManager)};

                // executa rotina de atualização
                database.update(TABLE_NAME, contentValues, where, whereArgs);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "updateFileLogStatus", e);
        } finally {
            close();
        }
    }

    /**
     * Loads the first row whose ID_DM equals idDownloadManager. When no row matches, or reading
     * fails, it returns a new, unfilled FileLog rather than null, so callers cannot test for null
     * to detect a miss.
     */
    public FileLog getFileLogById(long idDownloadManager) {
        FileLog fileLog = new FileLog();
        Cursor cursor = null;
        try {
            open(false);

            // regra de seleção
            String selection = COLUMN.ID_DOWNLOAD_MANAGER + "=?";

            String selectionArgs[] = new String[]{ String.valueOf(idDownloadManager) };

            // executa query no banco de dados
            cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

            // On an empty cursor, moveToFirst leaves the position after the last row, so
            // isAfterLast is the test for no match.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                fileLog.setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())));
                fileLog.setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                // Empty strings, as written by insertFileLogForLink, become null before
                // Integer.valueOf or the enum valueOf calls, which would throw on them.
                fileLog.setFiltro((cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) != null &&
                        !cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())).isEmpty()) ?
                        Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))) : null);
                fileLog.setTipoArquivo((cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString())) != null &&
                        !cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString())).isEmpty()) ?
                        File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))) : null);
                fileLog.setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())));
                // DT_UPDATE is parsed only when not empty. A NULL value makes equals throw; the
                // exception is caught and logged, and the fields read up to that point stay set.
                if (!cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString())).equals(""))
                    fileLog.setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))));
                fileLog.setStatus((cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString())) != null &&
                        !cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString())).isEmpty()) ?
                        FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))) : null);
                fileLog.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getFileLogById", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return fileLog;
    }

    /**
     * Returns every row as a FileLog, or null rather than an empty list when the table has no rows
     * or the query fails; isFirstAccessSyncDoneSuccessful relies on that null. If one row fails to
     * convert, the loop stops and the partly filled list is returned after logging.
     */
    public ArrayList<FileLog> getAll() {
        ArrayList<FileLog> fileLogs = null;
        Cursor cursor = null;
        try {
            open(false);

            String sql = String.format("SELECT * FROM %s",TABLE_NAME);
            cursor = database.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                fileLogs = new ArrayList<>();
            }

            // moveToNext starts from before the first row, so the first call lands on row one and
            // the loop ends when it returns false.
            while (cursor.moveToNext()) {
                FileLog fileLog = new FileLog();

                fileLog.setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())));
                fileLog.setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                // Both NULL and empty FILTRO become null, which covers placeholder rows from
                // insertFileLogForLink.
                fileLog.setFiltro((cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) == null ||
                        cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())).isEmpty()) ?
                        null : Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))));
                fileLog.setTipoArquivo(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                fileLog.setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())));
                if (!"".equals(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))))
                    fileLog.setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))));
                fileLog.setStatus((cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString())) != null &&
                        !cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString())).isEmpty()) ?
                        FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))) : null);
                fileLog.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));

                fileLogs.add(fileLog);
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getAll", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return fileLogs;
    }

    /**
     * Returns rows whose STATUS is ENQUEUED or DOWNLOADING, with the same null-when-no-rows rule
     * as getAll. This mapping does not guard against empty FILTRO or DT_UPDATE. Placeholder rows,
     * whose STATUS is empty, are selected only after their status has been set.
     */
    public ArrayList<FileLog> getEnqueuedAndDownloading() {
        ArrayList<FileLog> fileLogs = null;
        Cursor cursor = null;
        try {
            open(false);

            // String.format fills only the table name. The two status names are bound to the ?
            // placeholders.
            String sql = String.format("SELECT * FROM %s where " + COLUMN.STATUS + " = ? or " + COLUMN.STATUS + " = ?",TABLE_NAME);
            cursor = database.rawQuery(sql, new String[]{FileLog.LogStatus.ENQUEUED.toString(), FileLog.LogStatus.DOWNLOADING.toString()});

            if (cursor.getCount() > 0) {
                fileLogs = new ArrayList<>();
            }

            while (cursor.moveToNext()) {
                // The FileLog setters return the object itself, which is what allows this chained
                // construction.
                FileLog fileLog =  new FileLog()
                        .setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())))
                        .setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())))
                        .setFiltro(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) == null ?
                                null : Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))))
                        .setTipoArquivo(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))))
                        .setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())))
                        .setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))))
                        .setStatus(FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))))
                        .setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));

                fileLogs.add(fileLog);
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getEnqueuedAndDownloading", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return fileLogs;
    }

    /**
     * Works like getEnqueuedAndDownloading but for one given status. A null status throws on
     * toString, and after logging the method returns null.
     */
    public ArrayList<FileLog> getAll(FileLog.LogStatus status) {
        ArrayList<FileLog> fileLogs = null;
        Cursor cursor = null;
        try {
            open(false);

            String sql = String.format("SELECT * FROM %s where " + COLUMN.STATUS + " = ?",TABLE_NAME);
            cursor = database.rawQuery(sql, new String[]{status.toString()});

            if (cursor.getCount() > 0) {
                fileLogs = new ArrayList<>();
            }

            while (cursor.moveToNext()) {
                FileLog fileLog =  new FileLog()
                        .setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())))
                        .setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())))
                        .setFiltro(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) == null ?
                                null : Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))))
                        .setTipoArquivo(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))))
                        .setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())))
                        .setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))))
                        .setStatus(FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))))
                        .setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));

                fileLogs.add(fileLog);
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getEnqueuedAndDownloading", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return fileLogs;
    }

    /**
     * verifica se essa transação foi realizada pelo GISagri
     * @param downloadId id da transação feita pelo DownloadManager
     * @return true se estiver na lista
     */
    public boolean isFromGISagri(long downloadId){
        // Selecting the constant 1 means no column values are read; only the row count decides the
        // answer. Any error falls through to return false.
        Cursor c = null;
        try {
            open();

            String columns[] = new String[] {"1"};

            String selection = COLUMN.ID_DOWNLOAD_MANAGER + "=?";

            String selectionArgs[] = new String[] { String.valueOf(downloadId) };

            c = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            // Returning inside try still runs the finally, so the cursor and connection are closed
            // before the result reaches the caller.
            return c.getCount() > 0;
            
        } catch (Exception e){
            ExceptionManager.writeLog(getClass().getName(), "isFromGISagri", e);
        } finally {
            if (c != null)
                c.close();
            close();
        }
        return false;
    }
    
    /**
     * Delegates to the three-argument getFileLog using the File's id, filter and type value. file
     * must be non-null, because these calls run outside any try block.
     */
    public FileLog getFileLog(File file) {
        return getFileLog(String.valueOf(file.getId()), file.getFilter(), file.getType().getValue());
    }

    /**
     * Deletes the row with fileLog's CD_LOG, which is written into the statement as a number. The
     * method neither opens nor closes the connection, so it runs on whatever state the inherited
     * database field has when called.
     */
    public void delete(FileLog fileLog) {

        try {

            // executa rotina de exclusão
            database.execSQL("DELETE FROM "+TABLE_NAME + " WHERE " + COLUMN.CD_LOG + " = " + fileLog.getCdLog());

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "drop", e);
        }

    }

    /**
     * Finds the first row for the key (file id, filter, file type). A null filtro switches to an
     * IS NULL clause, because = never matches NULL. When nothing matches, or conversion fails, it
     * returns an unfilled FileLog.
     */
    public FileLog getFileLog(String cdArquivo, Integer filtro, String tipoArquivo) {
        FileLog fileLog = new FileLog();
        Cursor cursor = null;
        try {
            open(false);

            if (filtro == null)
                cursor = database.query(TABLE_NAME, null, String.format("%s=? AND %s is null AND %s=?", COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO, COLUMN.FILTRO, COLUMN.TIPO_ARQUIVO), new String[] { cdArquivo, tipoArquivo }, null, null, null);
            else {
                String selection = String.format("%s=? AND %s=? AND %s=?", COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO, COLUMN.FILTRO, COLUMN.TIPO_ARQUIVO);
                String selectionArgs[] = new String[] { cdArquivo, String.valueOf(filtro), tipoArquivo };

                cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            }

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                fileLog.setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())));
                fileLog.setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                // Besides a real NULL, the text "null" in any letter case also maps to a null
                // filter.
                fileLog.setFiltro(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) == null ||
                        cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())).equalsIgnoreCase("null") ?
                        null : Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))));
                fileLog.setTipoArquivo(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                fileLog.setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())));
                fileLog.setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))));
                fileLog.setStatus(FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))));
                fileLog.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getFileLog", e);
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return fileLog;
    }

    /**
     * Returns the row with the greatest DT_UPDATE, or null when the table is empty or loading
     * fails. SQLite compares this TEXT column as strings, so the order follows the text that
     * getDateTime produces.
     */
    public FileLog getLastUpdated() {
        Cursor cursor = null;
        try {
            open(false);

            // regra de seleção
            String sql = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", TABLE_NAME, COLUMN.DATE_UPDATE.toString());
            // executa a query
            cursor = database.rawQuery(sql, null);

            // carrega o registro atualizado mais recentemente
            if (cursor.moveToNext()) {
                FileLog fileLog = new FileLog();

                fileLog.setCdLog(cursor.getLong(cursor.getColumnIndex(COLUMN.CD_LOG.toString())));
                fileLog.setIdArquivo(cursor.getString(cursor.getColumnIndex(COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString())));
                fileLog.setFiltro(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())) == null ||
                        cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString())).equalsIgnoreCase("null") ?
                        null : Integer.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.FILTRO.toString()))));
                fileLog.setTipoArquivo(File.Type.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.TIPO_ARQUIVO.toString()))));
                fileLog.setIdDownloadManager(cursor.getLong(cursor.getColumnIndex(COLUMN.ID_DOWNLOAD_MANAGER.toString())));
                fileLog.setUpdateDate(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN.DATE_UPDATE.toString()))));
                fileLog.setStatus(FileLog.LogStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN.STATUS.toString()))));
                fileLog.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN.MESSAGE.toString())));

                // Returning from inside try still runs the finally, so the connection and cursor
                // are both released.
                return fileLog;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getUpdatedFiles", e);
        } finally {
            close();
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Reports whether the first sync finished. It returns false when the log is empty, and false
     * when any METADADO_DB, LOCALIDADE_DB or WORKFLOW row has a status other than UPDATED or
     * OUTDATED. Otherwise it returns true only when a METADADO_DB row exists and containsWorkflow
     * agrees. Example: METADADO_DB UPDATED plus WORKFLOW DOWNLOADING returns false inside the
     * loop, while a lone METADADO_DB OUTDATED row returns true when hasWorkflowTool is false. A
     * LOCALIDADE_DB row is never required to exist.
     */
    public boolean isFirstAccessSyncDoneSuccessful() {
        ArrayList<FileLog> logs = getAll();
        // getAll retorna null quando a tabela está vazia
        if (logs == null)
            return false;
        for (FileLog log : logs) {
            if (log.getStatus() == FileLog.LogStatus.UPDATED || log.getStatus() == FileLog.LogStatus.OUTDATED)
                continue;
            if (log.getTipoArquivo() == File.Type.METADADO_DB || log.getTipoArquivo() == File.Type.LOCALIDADE_DB ||
                    log.getTipoArquivo() == File.Type.WORKFLOW)
                return false;
        }
        return containsMetadata(logs) && containsWorkflow(logs);
    }

    private boolean containsMetadata(ArrayList<FileLog> logs) {
        for (FileLog log : logs) {
            if (log.getTipoArquivo() == File.Type.METADADO_DB)
                return true;
        }
        return false;
    }

    private boolean containsLocalidadeDb(ArrayList<FileLog> logs) {
        for (FileLog log : logs) {
            if (log.getTipoArquivo() == File.Type.LOCALIDADE_DB)
                return true;
        }
        return false;
    }

    /**
     * When CheckTools.hasWorkflowTool is false, the workflow requirement counts as met, so only
     * setups with that tool need a WORKFLOW row.
     */
    private boolean containsWorkflow(ArrayList<FileLog> logs) {
        if (!CheckTools.hasWorkflowTool())
            return true;

        for (FileLog log : logs) {
            if (log.getTipoArquivo() == File.Type.WORKFLOW)
                return true;
        }
        return false;
    }

    /**
     * Passing null as the where clause to SQLiteDatabase.delete removes every row, while the table
     * itself remains.
     */
    public void deleteAll() {
        try {
            open(false);
            database.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "deleteAll", e);
        } finally {
            close();
        }
    }

    /**
     * Column names used by every statement here. toString returns the stored name, which differs
     * from the constant name for three of them: ID_DOWNLOAD_MANAGER becomes ID_DM, DATE_UPDATE
     * becomes DT_UPDATE, and MESSAGE becomes MSG. Changing a value changes the SQL but not tables
     * that already exist, because CREATE TABLE IF NOT EXISTS leaves them as they are.
     */
    enum COLUMN {
        CD_LOG("CD_LOG"),
        ID_GIS_MOBILE_ARQUIVO_GERADO("ID_GIS_MOBILE_ARQUIVO_GERADO"),
        FILTRO("FILTRO"),
        TIPO_ARQUIVO("TIPO_ARQUIVO"),
        ID_DOWNLOAD_MANAGER("ID_DM"),
        DATE_UPDATE("DT_UPDATE"),
        STATUS("STATUS"),
        MESSAGE("MSG");

        private String value;

        COLUMN(String v) { this.value = v; }

        /**
         * Overriding toString is what makes string concatenation and ContentValues keys use the
         * column name rather than the enum constant name.
         */
        public String toString() {
            return this.value;
        }
    }

}

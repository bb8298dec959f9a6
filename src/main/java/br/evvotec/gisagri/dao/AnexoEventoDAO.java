/*
 * Keeps the file paths of photos attached to an event in CFG_ANEXO_EVENTO and reads them back
 * either as plain paths or as Base64 JPEG text. insertAnexo adds one path row. The getters query
 * by cd_evento, and getImageConvertByEvento passes each path through imageToString.
 * deleteAnexoByEvento first lists the paths to remove the files from storage and then deletes the
 * rows. Every method opens and closes the database around its own work.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import br.evvotec.gisagri.models.Anexo;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnexoEventoDAO extends DAO implements ITable{

    public  String TABLE_NAME = "CFG_ANEXO_EVENTO";
    public  String COLUMN_CD_ANEXO_EVENTO = "cd_anexo_evento";
    public  String COLUMN_CD_EVENTO = "cd_evento";
    public  String COLUMN_CAMINHO_ARQUIVO = "caminho_arquivo";

    /**
     * Only paths are stored; the image bytes stay in the files. One event can own many rows.
     */
    private String CREATE_TABLE = " create table if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_ANEXO_EVENTO + " integer primary key autoincrement,  "
            + COLUMN_CD_EVENTO + " integer,  "
            + COLUMN_CAMINHO_ARQUIVO + " text "
            + " );";

    @Override
    public String getCreateTable() { return CREATE_TABLE; }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        // Errors are logged and swallowed, as in drop.
        try{
            database.execSQL(CREATE_TABLE);
        }catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try{
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "drop", e);
        }
    }

    /**
     * Returns true only when SQLite gave back a positive row id. Any exception is logged and leads
     * to false.
     */
    public Boolean insertAnexo(Anexo anexo){
        long newId = -1;

        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_EVENTO, anexo.getCdEvento() );
        values.put(COLUMN_CAMINHO_ARQUIVO, anexo.getCaminhoArquivo());

        try{

            open(true);
            newId = database.insertOrThrow(TABLE_NAME, null, values);

        }
        catch (SQLException e){
            newId = -1;
            ExceptionManager.writeLog("AnexoEventoDAO", "insertAnexo", e);
        }
        catch (Exception e){
            newId = -1;
            ExceptionManager.writeLog("AnexoEventoDAO", "insertAnexo", e);
        }
        finally {
            close();
        }

        if(newId > 0)
            return true;
        else
            return false;
    }

    /**
     * Returns the paths for one event, or an empty list when there are none or the query fails.
     * The event code is bound as a string parameter to the ? placeholder.
     */
    public List<String> getImageByEvento(long cdEvento){
        Cursor cursor = null;

        List<String> imagens = new ArrayList<>();

        try{
            open(true);

            String[] selectionArgs = {cdEvento + ""};

            String query = "select " + COLUMN_CAMINHO_ARQUIVO + " from " + TABLE_NAME + " where " + COLUMN_CD_EVENTO + " = ? ";

            cursor = database.rawQuery(query, selectionArgs);

            // An empty result leaves the cursor after the last row, so the list stays empty.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                String caminhoArquivo = cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO));

                imagens.add(caminhoArquivo);

                cursor.moveToNext();
            }

        }catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "getImageByEvento", e);
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }

        return imagens;
    }

    /**
     * Same query as getImageByEvento, but each path is turned into a Base64 JPEG string.
     * Base64.DEFAULT wraps the output in lines. A photo that cannot be read or converted throws,
     * so the event is not sent without it.
     */
    public List<String> getImageConvertByEvento(long cdEvento){
        Cursor cursor = null;

        List<String> imagens = new ArrayList<>();

        try{
            open(true);

            String[] selectionArgs = {cdEvento + ""};

            String query = "select " + COLUMN_CAMINHO_ARQUIVO + " from " + TABLE_NAME + " where " + COLUMN_CD_EVENTO + " = ? ";

            cursor = database.rawQuery(query, selectionArgs);

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                String caminhoArquivo = cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO));

                // One path that fails to convert aborts the whole list through the catch below.
                imagens.add(imageToString(caminhoArquivo).toString());

                cursor.moveToNext();
            }

        }catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "getImageByEvento", e);
            // Rethrowing, unlike the other readers, means a caller never receives a partial list
            // of images.
            throw new RuntimeException(e);
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }

        return imagens;
    }

    /**
     * Decodes the file to a Bitmap, compresses it to JPEG into an in-memory stream, and
     * Base64-encodes the bytes.
     */
    private StringBuilder imageToString(String caminhoArquivo){
        File photoFile = new File(caminhoArquivo);

        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // An OutOfMemoryError halves the quality: 50, 25, 12, 6, 3. When 3 fails, quality becomes
        // 1 and the loop stops, so there are at most five tries. If all of them fail, null is
        // returned.
        int quality = 50;
        StringBuilder imagem = null;

        // On out-of-memory, retry with half the JPEG quality
        while (imagem == null && quality != 1) {
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

                byte[] byte_arr = stream.toByteArray();

                // Asks the VM to collect garbage before the Base64 string is allocated.
                System.gc();

                imagem = new StringBuilder(Base64.encodeToString(byte_arr,
                        Base64.DEFAULT));
            } catch (OutOfMemoryError e) {
                System.gc();
                // A new stream is needed because a failed compress may have written partial bytes,
                // which would otherwise come before the next attempt's output.
                stream = new ByteArrayOutputStream();
                quality = quality / 2;
            }
        }

        return imagem;
    }

    public boolean deleteAnexoByEvento(long cdEvento, boolean apagarAquivos){
        try{

            //Removendo os arquivos de imagens
            List<String> caminhosImagens = getImageByEvento(cdEvento);

            if(caminhosImagens != null && caminhosImagens.size() > 0){
                for (String caminho: caminhosImagens) {
                    FileManager.removeFile(new File(caminho).getAbsolutePath());
                }
            }

            open(true);

            String where = "";
            String[] whereArgs = {""};

            where = COLUMN_CD_EVENTO + " = ? ";
            whereArgs[0] = cdEvento + "";

            // Deletes every attachment row of the event, however many there are.
            database.delete(TABLE_NAME, where, whereArgs);

        }
        catch(SQLException e){
            ExceptionManager.writeLog("AnexoEventoDAO", "deleteAnexoByEvento", e);
            return false;
        }
        catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "deleteAnexoByEvento", e);
            return false;
        }
        finally {
            close();
        }

        return true;
    }

    /**
     * Returns full Anexo objects for one event, or an empty list on no rows or on a logged error.
     */
    public List<Anexo> getAnexoByEvento(long cdEvento){
        Cursor cursor = null;

        List<Anexo> anexos = new ArrayList<>();

        try{
            open(true);

            String[] selectionArgs = {cdEvento + ""};

            String query = "select A.* from " + TABLE_NAME + " A " +
                            "where " + COLUMN_CD_EVENTO + " = ? ";

            cursor = database.rawQuery(query, selectionArgs);

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {
                Anexo anexo = new Anexo();

                anexo.setCdAnexoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_ANEXO_EVENTO)));
                // The event code comes from the argument, not the cursor; it equals the filter
                // value, so the result is the same.
                anexo.setCdEvento(cdEvento);
                anexo.setCaminhoArquivo(cursor.getString(cursor.getColumnIndex(COLUMN_CAMINHO_ARQUIVO)));

                anexos.add(anexo);

                cursor.moveToNext();
            }

        }catch (Exception e){
            ExceptionManager.writeLog("AnexoEventoDAO", "getImageByEvento", e);
        }
        finally {
            if(cursor != null) cursor.close();
            close();
        }

        return anexos;
    }
}

/*
 * Keeps geofence definitions and their buffer values, loaded from JSON that comes either from a
 * File's metadata or from geofences.json in the work folder's geofences directory. insertFromJson
 * parses every entry, clears the geofences, then inserts each one with a new key and passes its
 * buffers to Database.TABLE_GEOFENCE_BUFFER linked by that key. listAll loads from the JSON file
 * when the table is empty and returns the geofences sorted by name. delete removes a geofence's
 * buffers before its own row.
 */
package br.evvotec.gisagri.dao.geofence;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.DatabaseObject;
import br.evvotec.gisagri.dao.FileDAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.Geofence;
import br.evvotec.gisagri.models.GeofenceBuffer;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceDAO extends DatabaseObject<Geofence> implements ITable {

    public static String GEODB_NAME = "geofences.geodatabase";
    public static String JSON_DATA_NAME = "geofences.json";
    public static String GEODB_ALIAS = "geofences";
    /**
     * The GEODB table names are prefixed with the alias, giving geofences.GEOFENCE and
     * geofences.BUFFERS.
     */
    public static String GEODB_TABLE_GEOFENCE = GEODB_ALIAS + "." + "GEOFENCE";
    public static String GEODB_TABLE_BUFFERS = GEODB_ALIAS + "." + "BUFFERS";

    public String COLUMN_CD_GEOFENCE = "cd_geofence";
    public String COLUMN_ID = "id";
    public String COLUMN_TYPE = "type";
    public String COLUMN_NAME = "name";
    public String COLUMN_ICON = "icon";
    public String COLUMN_LAYER = "layer";
    public String COLUMN_LAYER_DESCRIPTION_FIELD = "layer_description_field";

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    public String getTableName() {
        return "GEOFENCE";
    }

    @Override
    protected String getColumnsAndTypes() {
        // cd_geofence has no autoincrement; insertReturn assigns it.
        return COLUMN_CD_GEOFENCE + " integer primary key, " +
                COLUMN_ID + " text, " +
                COLUMN_TYPE + " integer, " +
                COLUMN_NAME + " text, " +
                COLUMN_ICON + " text, " +
                COLUMN_LAYER + " text, " +
                COLUMN_LAYER_DESCRIPTION_FIELD + " text ";
    }

    @Override
    protected ContentValues getContentValues(Geofence object) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_GEOFENCE, object.getCdGeofence());
        cv.put(COLUMN_ID, object.getId());
        cv.put(COLUMN_TYPE, object.getType());
        cv.put(COLUMN_NAME, object.getName());
        cv.put(COLUMN_ICON, object.getIcon());
        cv.put(COLUMN_LAYER, object.getLayer());
        cv.put(COLUMN_LAYER_DESCRIPTION_FIELD, object.getLayerDescriptionField());
        return cv;
    }

    @Override
    protected Geofence getFromCursor(Cursor cursor) {
        Geofence object = new Geofence();
        object.setCdGeofence(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOFENCE)));
        object.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
        object.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        object.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        object.setIcon(cursor.getString(cursor.getColumnIndex(COLUMN_ICON)));
        object.setLayer(cursor.getString(cursor.getColumnIndex(COLUMN_LAYER)));
        object.setLayerDescriptionField(cursor.getString(cursor.getColumnIndex(COLUMN_LAYER_DESCRIPTION_FIELD)));
        return object;
    }

    @Override
    protected List<String> getPrimaryKeys() {
        return new ArrayList<String>(){{
            add(COLUMN_CD_GEOFENCE);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(Geofence object) {
        return new String[]{String.valueOf(object.getCdGeofence())};
    }

    public String getPath(){
        // readJsonFromFile builds its path from this public overload, not from the file-table
        // lookup below.
        return FileManager.getCurrentWorkFolderOnlyToRead()+"/geofences/";
    }

    /**
     * Returns the CAMINHO column of the first FILE row of type CERCAS_VIRTUAIS, "" if no row
     * matches, or null on an exception; when isDatabaseOpen is true the caller owns open and
     * close.
     */
    private String getPath(boolean isDatabaseOpen){

        Cursor cursor = null;
        String path = "";

        try {

            if (!isDatabaseOpen)
                open(true);

            // In multiclient mode rows are also filtered by FILTRO equal to the current client
            // code.
            if (CheckTools.isMulticlient()) { //se é multicliente, deve obter o filtro
                long currentPessoaCodigo = PreferenceManager.getInstance().getCurrentClientCode();

                cursor = database.query(Database.TABLE_FILE.TABLE_NAME //a tabela aplicada é file
                        , new String[]{FileDAO.COLUMN.CAMINHO.toString()} // a coluna escolhida para obter os itens é a path
                        , FileDAO.COLUMN.FILTRO.toString() + "=? AND " + FileDAO.COLUMN.TIPO_ARQUIVO + "=?" // Cláusula WHERE baseada na coluna filtro e tipo arquivo
                        , new String[]{String.valueOf(currentPessoaCodigo), File.Type.CERCAS_VIRTUAIS.toString()} // Valor filtro .. Somente arquivos do pessoa selecionado
                        , null // no GroupBy
                        , null // no Having
                        , null); //no OrderBy

            } else {
                cursor = database.query(Database.TABLE_FILE.TABLE_NAME //a tabela aplicada é file
                        , new String[]{FileDAO.COLUMN.CAMINHO.toString()} // a coluna escolhida para obter os itens é a path
                        , FileDAO.COLUMN.TIPO_ARQUIVO + "=?" // Cláusula WHERE baseada na coluna tipo arquivo
                        , new String[]{File.Type.CERCAS_VIRTUAIS.toString()} // Valor tipo arquivo (SEM FILTRO)
                        , null // no GroupBy
                        , null // no Having
                        , null); //no OrderBy

            }


            // Only the first matching row is used; any others are ignored.
            if (cursor.moveToFirst()){
                path = cursor.getString(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "getPath", e);
            path = null;
        }finally {
            if(cursor!=null && !cursor.isClosed())
                cursor.close();
            if (!isDatabaseOpen)
                close();
        }


        return path;
    }


    public void saveUpdate (File file){

        // Metadata wins when it is non-empty; otherwise the JSON file is used, and if that is also
        // missing or empty nothing changes.
        if(file.getMetadata()!=null && !file.getMetadata().isEmpty()){
            insertFromJson(file.getMetadata());

        }else {
            String jsonData = readJsonFromFile();
            if(jsonData!=null && !"".equals(jsonData)){
                insertFromJson(jsonData);
            }
        }

    }

    /**
     * Replaces all geofences. Every entry is read first; only then is everything deleted and each
     * entry inserted in order. A JSONException leaves the stored geofences as they are.
     */
    private void insertFromJson(String jsonData){
        try {
            // CR, LF and tab are stripped before parsing, including any inside string values.
            jsonData = jsonData.replace("\r","");
            jsonData = jsonData.replace("\n","");
            jsonData = jsonData.replace("\t","");
            //noinspection ConstantConditions
            JSONArray geofencesArray = new JSONObject(jsonData).getJSONArray("geofences");

            List<Geofence> geofenceList = new ArrayList<>();
            // Indexed in step with geofenceList, so entry i holds the buffers of geofence i.
            List<List<Integer>> bufferValuesList = new ArrayList<>();
            for (int i = 0; i< geofencesArray.length(); i++){
                JSONObject geofenceObject = geofencesArray.getJSONObject(i);

                Geofence geofence = new Geofence();
                // Each entry needs ID, type, name, icon, layer, layer_description_field and
                // buffers; a missing or wrongly typed key throws before deleteAll runs.
                geofence.setId(geofenceObject.getString("ID"));
                geofence.setType(geofenceObject.getInt("type"));
                geofence.setName(geofenceObject.getString("name"));
                geofence.setIcon(geofenceObject.getString("icon"));
                geofence.setLayer(geofenceObject.getString("layer"));
                geofence.setLayerDescriptionField(geofenceObject.getString("layer_description_field"));
                geofenceList.add(geofence);

                JSONArray bufferArray = geofenceObject.getJSONArray("buffers");
                List<Integer> bufferValues = new ArrayList<>();
                for (int j = 0; j<bufferArray.length(); j++){
                    bufferValues.add(bufferArray.getInt(j));
                }
                bufferValuesList.add(bufferValues);
            }

            deleteAll();//exclui todas as cercas

            for (int i = 0; i < geofenceList.size(); i++){
                // Parsed geofences never set a key, so insertReturn assigns max plus one to each
                // in turn.
                int cdGeofence = insertReturn(geofenceList.get(i));//insere e retorna o cd da cerca

                List<GeofenceBuffer> bufferList = new ArrayList<>();
                for (Integer value : bufferValuesList.get(i)){
                    GeofenceBuffer buffer = new GeofenceBuffer();
                    buffer.setCdGeofence(cdGeofence);
                    buffer.setValue(value);
                    bufferList.add(buffer);
                }
                // The whole buffer list for one geofence goes to the buffer table in a single
                // insert call.
                Database.TABLE_GEOFENCE_BUFFER.insert(bufferList);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int insertReturn(Geofence object) {
        // Same key rule as the buffers: a key below 1 becomes max(cd_geofence) plus one, e.g. 3
        // gives 4.
        if (object.getCdGeofence() < 1) {
            object.setCdGeofence(max(COLUMN_CD_GEOFENCE)+1);
        }
        Boolean sucess = super.insert(object);
        // Returns -1 when the inherited insert reports failure.
        return sucess?object.getCdGeofence():-1;//retorna o cd_geofence gerado
    }

    @Override
    public Boolean delete(Geofence object) {
        //exclui todos os buffers
        Database.TABLE_GEOFENCE_BUFFER.deleteAll(Database.TABLE_GEOFENCE_BUFFER.COLUMN_CD_GEOFENCE + "=?",
                new String[]{String.valueOf(object.getCdGeofence())});
        //exclui o cadastro da cerca
        return super.delete(object);
    }

    @Override
    public List<Geofence> listAll() {
        List<Geofence> geofences = super.listAll();

        // An empty or null result triggers loading from geofences.json, followed by a second read
        // of the table.
        if(geofences==null || geofences.size()==0){//geofences não cadastradas

            String jsonData = readJsonFromFile();
            if(jsonData!=null && !"".equals(jsonData)){
                insertFromJson(jsonData);
                geofences = super.listAll();
            }
        }
        // When nothing was found and no file could be loaded, the method returns an empty list
        // rather than null.
        if(geofences==null) return new ArrayList<>();
        Collections.sort(geofences, new Comparator<Geofence>() {
            @Override
            public int compare(Geofence lhs, Geofence rhs) {
                // NFD splits accented letters, so "É" becomes "E" plus a combining mark and sorts
                // among names starting with E instead of after "Z".
                String s1 = Normalizer.normalize(lhs.getName(),Normalizer.Form.NFD);
                String s2 = Normalizer.normalize(rhs.getName(),Normalizer.Form.NFD);
                return s1.compareTo(s2);
            }
        });
        return geofences;
    }

    /**
     * Returns null when the file does not exist, when reading fails, or when closing the stream
     * fails.
     */
    public String readJsonFromFile (){
        FileInputStream fin = null;
        String json = null;
        try {
            String path = getPath();
            java.io.File jsonFile = new java.io.File(path, JSON_DATA_NAME);

            if (!jsonFile.exists())
                return null;

            fin = new FileInputStream(jsonFile);
            // Maps the whole file read-only and decodes it with the platform default charset.
            MappedByteBuffer bb = fin.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fin.getChannel().size());
            json = Charset.defaultCharset().decode(bb).toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{

            try {
                if (fin != null)
                    fin.close();
            } catch (Exception e){
                e.printStackTrace();
                json = null;
            }

        }

        return json;
    }
}

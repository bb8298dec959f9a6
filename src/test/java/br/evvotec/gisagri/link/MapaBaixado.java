/*
 * Seeds one downloaded map for the location tests. It sets the logged user, writes mapa.mmpk in a
 * work-folder subfolder named by the map code, and registers the map in two DAO tables. Calls with
 * different codes give several maps with the same extent; calling twice with the same code writes
 * into the same folder.
 */
package br.evvotec.gisagri.link;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A map user joao (code 7) downloaded before: a small .mmpk in the map stand-in's format (no layers, its
 * initial view around a farm at lat -22.9, lon -47.06, in Web Mercator) in the work folder, registered
 * with the app's DAOs as a download registers it.
 */
public final class MapaBaixado {
    /**
     * Centre in Web Mercator metres. The initial view and the stored bounds are both X ± 1000, Y ±
     * 1000, a 2000 m square.
     */
    static final double X = -5238778.9, Y = -2620060.3;

    private MapaBaixado() {
    }

    public static void criar(String cdMapa, String nome) throws Exception {
        // The logged user is set before the DAO inserts below run.
        GISagriApplication.setLoggedUser(new Usuario("joao", 7, "João", ""));
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead(), cdMapa);
        pasta.mkdirs();
        // The .mmpk is a zip with a single map.json entry. try-with-resources closes the entry and
        // the file before the path is stored.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(pasta, "mapa.mmpk")))) {
            zip.putNextEntry(new ZipEntry("map.json"));
            zip.write(String.format(Locale.ROOT, "{\"layers\": [], \"initialViewpoint\": {\"xmin\": %f, \"ymin\": %f, \"xmax\": %f,"
                    + " \"ymax\": %f, \"spatialReference\": {\"wkid\": 102100}}}", X - 1000, Y - 1000, X + 1000, Y + 1000)
                    .getBytes(StandardCharsets.UTF_8));
        }
        Map map = new Map();
        map.setCdMapaRuntime(cdMapa);
        map.setName(nome);
        map.setDescription("");
        map.setDataCriacaoArquivo(new Date());
        map.setUnZipPath(pasta.getPath());
        map.setGeoDatabaseName("");
        map.setLlX(X - 1000);
        map.setLlY(Y - 1000);
        map.setUrX(X + 1000);
        map.setUrY(Y + 1000);
        // Both inserts use the same cdMapa, first for the link to the user and then for the map
        // row.
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cdMapa);
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
    }
}

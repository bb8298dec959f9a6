/*
 * Holds the map's own file data and its dependency list. It adds their sizes for the download
 * total and checks the local tables to tell whether the map itself is already current.
 */
package br.evvotec.gisagri.DTO;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.File;

import java.util.List;

/**
 * The DownloadMapInfo answer: the map file itself and the files it depends on.
 */
public class MapDownloadInfoDTO {

    private String id;
    private String name;
    private String description;
    private String url;
    private int mapSize;
    private String hash;
    private String metadata;
    private ExtentDTO extent;
    /**
     * May be null; getTotalSize treats null as no dependencies.
     */
    private List<MapDependencyDTO> dependencies;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public int getMapSize() {
        return mapSize;
    }

    public String getHash() {
        return hash;
    }

    public String getMetadata() {
        return metadata;
    }

    public ExtentDTO getExtent() {
        return extent;
    }

    public List<MapDependencyDTO> getDependencies() {
        return dependencies;
    }

    /**
     * The map file plus every dependency, downloaded or not.
     */
    public int getTotalSize() {
        // Starts from the map's own size and adds each dependency: a map of 100 with dependencies
        // of 20 and 30 gives 150. The sum is int arithmetic, so it wraps past Integer.MAX_VALUE.
        int totalSize = mapSize;
        if (dependencies != null) {
            for (MapDependencyDTO dependency : dependencies) {
                totalSize += dependency.getSize();
            }
        }
        return totalSize;
    }

    /**
     * True when the map is in the runtime table and the File table holds it with the same hash.
     */
    public boolean isDownloadedAndUpdated() {
        // && stops at the runtime table: a map missing there is not downloaded, and the File table
        // is not queried. Only the map's own hash is checked, not the hashes of its dependencies.
        return Database.TABLE_GIS_MAPA_RUNTIME.checkMapaWasDownloaded(id) &&
                !Database.TABLE_FILE.checkDownloadMapDependenceRequired(id, File.Type.MAPA.toString(), hash);
    }
}

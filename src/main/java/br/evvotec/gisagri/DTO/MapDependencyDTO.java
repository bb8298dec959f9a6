/*
 * Holds one dependency as read-only fields and asks the File table whether the copy on the device
 * is current.
 */
package br.evvotec.gisagri.DTO;

import br.evvotec.gisagri.dao.Database;

/**
 * A file that a map needs besides itself (basemap, cube, ...), as listed by DownloadMapInfo. The
 * type is a File.Type name.
 */
public class MapDependencyDTO {

    private String id;
    private String name;
    private String type;
    private String url;
    private int size;
    private String hash;
    private String metadata;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }

    public String getMetadata() {
        return metadata;
    }

    /**
     * True when the File table already holds this id and type with the same hash.
     */
    public boolean isDownloadedAndUpdated() {
        // checkDownloadMapDependenceRequired answers whether a download is needed, so its result
        // is negated; id, type and hash all take part in the query.
        return !Database.TABLE_FILE.checkDownloadMapDependenceRequired(id, type, hash);
    }
}

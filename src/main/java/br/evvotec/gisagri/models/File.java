/*
 * Describes a downloadable file: server id, category type, optional integer filter, URL, name,
 * metadata and size info, with download progress and sync flags. A file may own fragment files:
 * queuing cascades to them, byte progress adds theirs, the sync helpers pick the first fragment
 * not yet synced, and download manager ids locate a fragment. Ordering and equality both rest on
 * type, id and filter, but equality treats a missing filter on either side as a match. Setters
 * return this so a file can be built in one chained expression.
 */
package br.evvotec.gisagri.models;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.SyncCenter.Grupo;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;

public class File implements Comparable<File>{

    /**
     * Orders by type in enum declaration order, then by id text, then by filter, where a null
     * filter sorts before any value and two nulls tie. Example: with the same type and id, filters
     * null and 3 give -1. A null type or id throws NullPointerException.
     */
    @Override
    public int compareTo(File file) {
        int comparopara = type.compareTo(file.type);

        if(comparopara == 0){
            comparopara = id.compareTo(file.id);

            if(comparopara == 0){
                if(filter != null && file.filter != null){
                    comparopara = filter.compareTo(file.filter);
                }else {
                    if(filter == null){
                        if(file.filter == null) {
                            comparopara = 0;
                        }else {
                            comparopara = -1;
                        }
                    }else if(file.filter == null){
                        comparopara = 1;
                    }
                }
            }
        }

        return comparopara;
    }

    /**
     * Equal when id and type match and the filters are equal or either filter is null, so a file
     * with filter 3 equals one with no filter, though compareTo ranks them apart.
     */
    @Override
    public boolean equals(Object obj){
        boolean ret = false;
        if(obj != null){
            if(obj instanceof File){
                File otherFile = (File)obj;
                if(id.equals(otherFile.id) && type.equals(otherFile.type)){
                    if(filter == null || otherFile.filter == null || filter.equals(otherFile.filter)){
                        ret = true;
                    }
                }
            }
        }

        return  ret;
    }

    /**
     * Each constant's value is its own name, which toString returns; getValue maps it to a display
     * label.
     */
    public enum Type {
        METADADO_DB("METADADO_DB"),
        LOCALIDADE_DB("LOCALIDADE_DB"),
        MAPA("MAPA"),
        BASEMAP("BASEMAP"),
        CUBO("CUBO"),
        ROTA("ROTA"),
        WORKFLOW("WORKFLOW"),
        PANORAMA("PANORAMA"),
        CERCAS_VIRTUAIS("CERCAS_VIRTUAIS"),
        EDITAVEIS("EDITAVEIS"),
        GISAGRILINK_MAP_SYNC("GISAGRILINK_MAP_SYNC"),
        GISAGRILINK_BASEMAP_SYNC("GISAGRILINK_BASEMAP_SYNC"),
        GISAGRILINK_NETWORK_SYNC("GISAGRILINK_NETWORK_SYNC")
        ;

        private String value = "";

        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * The first ten constants look up a localized string through the application context, so
         * the application must already be initialized; the three GISAGRILINK constants return
         * their raw names.
         */
        public String getValue() {
            switch (value)
            {
                case "METADADO_DB":
                    return GISagriApplication.getAppContext().getString(R.string.metadados);
                case "LOCALIDADE_DB":
                    return GISagriApplication.getAppContext().getString(R.string.database_localidade);
                case "BASEMAP":
                    return GISagriApplication.getAppContext().getString(R.string.mapabase);
                case "MAPA":
                    return GISagriApplication.getAppContext().getString(R.string.download_no_maps_title);
                case "CUBO":
                    return GISagriApplication.getAppContext().getString(R.string.contextmenu_item_cubo);
                case "ROTA":
                    return GISagriApplication.getAppContext().getString(R.string.rota);
                case "WORKFLOW":
                    return GISagriApplication.getAppContext().getString(R.string.label_workflow);
                case "PANORAMA":
                    return GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights);
                case "CERCAS_VIRTUAIS":
                    return GISagriApplication.getAppContext().getString(R.string.geofence_name);
                case "EDITAVEIS":
                    return GISagriApplication.getAppContext().getString(R.string.listedits);
                case "GISAGRILINK_MAP_SYNC":
                    return "GISAGRILINK_MAP_SYNC";
                case "GISAGRILINK_BASEMAP_SYNC":
                    return "GISAGRILINK_BASEMAP_SYNC";
                case "GISAGRILINK_NETWORK_SYNC":
                    return "GISAGRILINK_NETWORK_SYNC";
                default:
                    return "";
            }
        }
    }

    //Local ID
    private transient long cdArquivo;
    //Server ID
    private String id;
    private Type type;
    private Integer filter;
    private String url;
    private String name;
    private String metadata;

    private FileInfo info;

    /**
     * Like cdArquivo, these fields are marked transient, so Java serialization and any serializer
     * that honors the modifier leave them out.
     */
    private transient String localPath;
    private transient long idDownloadManager;
    private transient Grupo grupo;

    /**
     * Bytes for this file alone; getBytesDownloadedSoFar adds the fragments' totals on top.
     */
    private long bytesDownloadedSoFar;
    private boolean isQueued;
    private boolean isUptodate;
    private boolean isSyncDone;

    private ArrayList<File> fragments;

    public long getCdArquivo() {
        return cdArquivo;
    }

    public File setCdArquivo(long cdArquivo) {
        this.cdArquivo = cdArquivo;

        return this;
    }

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;

        return this;
    }

    public Type getType() {
        return type;
    }

    public File setType(Type type) {
        this.type = type;

        return this;
    }

    public Integer getFilter() {
        return filter;
    }

    public File setFilter(Integer filter) {
        this.filter = filter;

        return this;
    }

    /**
     * Prefixes the download base URL unless url already contains it, so the stored value may be
     * relative or full; url must not be null.
     */
    public String getUrl() {
        if(url.contains(PreferenceManager.URLs.DownloadFile.toString())){
           return url;
        }
        return PreferenceManager.URLs.DownloadFile + url;
    }

    public File setUrl(String url) {
        this.url = url;

        return this;
    }

    public String getName() {
        // Replaces a null name with an empty string in place, so callers never get null.
        if(name == null){
            name = "";
        }
        return name;
    }

    public File setName(String name) {
        if(name == null){
            this.name = "";
        }else{
            this.name = name;
        }

        return this;
    }

    public FileInfo getInfo() {
        return info;
    }

    public File setInfo(FileInfo info) {
        this.info = info;

        return this;
    }

    public long getIdDownloadManager() {
        return idDownloadManager;
    }

    public File setIdDownloadManager(long idDownloadManager) {
        this.idDownloadManager = idDownloadManager;

        return this;
    }

    public Grupo getGrupo() {
        return grupo;
    }

    public File setGrupo(Grupo grupo) {
        this.grupo = grupo;

        return this;
    }

    public boolean isQueued() {
        return isQueued;
    }

    /**
     * Sets the flag here and on every fragment, and each fragment passes it on to its own
     * fragments.
     */
    public File isQueued(boolean queued) {
        isQueued = queued;

        if(hasFragments()) {
            for (File fragment : fragments) {
                fragment.isQueued(isQueued);
            }
        }

        return this;
    }

    public boolean isUptodate() {
        return isUptodate;
    }

    public File isUptodate(boolean uptodate) {
        isUptodate = uptodate;

        return this;
    }

    public boolean isSyncDone() {
        return isSyncDone;
    }

    public File isSyncDone(boolean syncDone) {
        this.isSyncDone = syncDone;

        return this;
    }

    public String getMetadata() {
        return metadata;
    }

    public File setMetadata(String metadata) {
        this.metadata = metadata;

        return this;
    }

    /**
     * Uses the raw url, not getUrl, turns backslashes into slashes and keeps the text after the
     * last slash. Example: a\b\c.zip becomes a/b/c.zip and yields c.zip; with no slash,
     * lastIndexOf gives -1, so the whole string is returned.
     */
    public String getFileName() {
        String path = url.replace("\\", "/");
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public String getLocalPath() {
        return localPath;
    }

    public File setLocalPath(String localPath) {
        this.localPath = localPath;

        return this;
    }

    /**
     * Recurses, so a fragment's own fragments count too; with 10 bytes here and fragments at 20
     * and 30, the result is 60.
     */
    public long getBytesDownloadedSoFar() {
        long ret = bytesDownloadedSoFar;
        if(fragments != null){
            for (File fragment : getFragments()) {
                ret += fragment.getBytesDownloadedSoFar();
            }
        }

        return ret;
    }

    public File setBytesDownloadedSoFar(long bytesDownloadedSoFar) {
        this.bytesDownloadedSoFar = bytesDownloadedSoFar;

        return this;
    }

    /**
     * Adds the info size of each direct fragment; unlike getBytesDownloadedSoFar, it does not
     * descend into nested fragments. Example: size 100 with fragments of 40 and 60 gives 200. Info
     * must be set here and on every fragment.
     */
    public long getTotalBytesToDownload(){
        long ret = getInfo().getSize();

        if(fragments != null){
            for (File fragment : getFragments()) {
                ret += fragment.getInfo().getSize();
            }
        }

        return ret;
    }

    /**
     * Creates and keeps an empty list on the first call, so afterwards fragments is non-null while
     * hasFragments can still be false.
     */
    public ArrayList<File> getFragments() {
        if(fragments == null){
            fragments = new ArrayList<>();
        }

        return fragments;
    }

    public File setFragments(ArrayList<File> fragments) {
        this.fragments = fragments;

        return this;
    }

    public boolean hasFragments(){
        return fragments != null && fragments.size() > 0;
    }

    /**
     * True when any fragment is not yet synced; getCurrentSyncingFragment returns the first such
     * fragment in list order, or null when all are done or none exist.
     */
    public boolean hasFragmentsToSync(){
        if(fragments != null){
            for (File fragment : fragments) {
                if(!fragment.isSyncDone()){
                    return true;
                }
            }
        }

        return false;
    }

    public File getCurrentSyncingFragment(){
        if(fragments != null){
            for (File fragment : fragments) {
                if(!fragment.isSyncDone()){
                    return fragment;
                }
            }
        }

        return null;
    }

    /**
     * Matches by download manager id, not by server id, and returns the first match or null;
     * fragmentExist is the boolean form of the same search.
     */
    public File getFragment(long id){
        if(fragments != null){
            for (File fragment : fragments) {
                if(fragment.getIdDownloadManager() == id){
                    return fragment;
                }
            }
        }

        return null;
    }

    public boolean fragmentExist(long id){
        if(fragments != null){
            for (File fragment : fragments) {
                if(fragment.getIdDownloadManager() == id){
                    return true;
                }
            }
        }

        return false;
    }
}

package br.evvotec.gisagri.models;

import android.content.Context;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Two maps are equal when their cdMapaRuntime matches; no other field is compared.
 */
public class Map implements Serializable, FileExploreItem.FileExplore {
    /**
     * Fixed at 1 so serialized instances stay readable while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String description;
    private String downloadPath;
    private String cdMapaRuntime;
    private Date dataCriacaoArquivo;
    private Date dataDownload;
    private String unZipPath;
    private String geoDatabaseName;
    /**
     * Starts as an empty list, so getBasemaps never returns null unless setBasemaps is given null.
     */
    private List<Basemap> basemaps = new ArrayList<>();
    private double urX;
    private double urY;
    private double llX;
    private double llY;
    private boolean isNear;
    private boolean externalMap;

    public Map() {
        isNear = false;
    }

    public Map(String cdMapaRuntime, String name, String description, String downloadPath,
               Date dataCriacaoArquivo, double urX, double urY, double llX, double llY) {
        this.cdMapaRuntime = cdMapaRuntime;
        this.name = name;
        this.description = description;
        this.downloadPath = downloadPath;
        this.urX = urX;
        this.urY = urY;
        this.llX = llX;
        this.llY = llY;
        this.dataCriacaoArquivo = dataCriacaoArquivo;
        this.isNear = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public String getCdMapaRuntime() {
        return cdMapaRuntime;
    }

    public void setCdMapaRuntime(String cdMapaRuntime) {
        this.cdMapaRuntime = cdMapaRuntime;
    }

    public Date getDataCriacaoArquivo() {
        return dataCriacaoArquivo;
    }

    public void setDataCriacaoArquivo(Date dataCriacaoArquivo) {
        this.dataCriacaoArquivo = dataCriacaoArquivo;
    }

    public String getUnZipPath() {
        return unZipPath;
    }

    public void setUnZipPath(String unZipPath) {
        this.unZipPath = unZipPath;
    }

    public double getUrX() {
        return urX;
    }

    public void setUrX(double urX) {
        this.urX = urX;
    }

    public double getUrY() {
        return urY;
    }

    public void setUrY(double urY) {
        this.urY = urY;
    }

    public double getLlX() {
        return llX;
    }

    public void setLlX(double llX) {
        this.llX = llX;
    }

    public double getLlY() {
        return llY;
    }

    public void setLlY(double llY) {
        this.llY = llY;
    }

    @Override
    public boolean equals(Object obj) {
        return cdMapaRuntime.equals(((Map) obj).cdMapaRuntime);
    }

    public Date getDataDownload() {
        // Never returns null: a map with no download date reports the epoch, which compares
        // earlier than any real download date.
        return dataDownload == null ? new Date(0) : dataDownload;
    }

    public void setDataDownload(Date dataDownload) {
        this.dataDownload = dataDownload;
    }

    public String getGeoDatabaseName() {
        return geoDatabaseName;
    }

    public void setGeoDatabaseName(String geoDatabaseName) {
        this.geoDatabaseName = geoDatabaseName;
    }

    public List<Basemap> getBasemaps() {
        return basemaps;
    }

    public void setBasemaps(List<Basemap> basemaps) {
        this.basemaps = basemaps;
    }

    public Envelope getExtent() {
        Point minPoint = new Point(this.urX, this.urY);
        Point maxPoint = new Point(this.llX, this.llY);
        return new Envelope(minPoint, maxPoint);
    }

    public Envelope getEsriExtent(SpatialReference sr) {
        // Arguments go in the order xmin, ymin, xmax, ymax, spatial reference.
        return new Envelope(llX, llY, urX, urY, sr);
    }

    /**
     * Looks for a .jpg beside the download name in the thumbnails folder, e.g.
     * ".../mapas/area1.zip" becomes "thumbnails/area1.jpg". Returns null when the folder or file
     * is absent, the path is null or has no "/", or anything throws.
     */
    public java.io.File getThumbnailFile(){
        try {
            java.io.File thumbnailFolder = new java.io.File(FileManager.getCurrentWorkFolderOnlyToRead(), "thumbnails");
            if (thumbnailFolder.exists()){
                String linkDownloadMapa = getDownloadPath();
                if (linkDownloadMapa != null && linkDownloadMapa.contains("/")) {
                    // Takes the last path segment; split drops trailing empty strings, so a path
                    // ending in "/" yields the segment before it.
                    String filenameMapa = linkDownloadMapa.split("/")[linkDownloadMapa.split("/").length - 1];
                    // Replaces every ".zip" in the name, not only a final one; a name without
                    // ".zip" keeps its own extension.
                    filenameMapa = filenameMapa.replace(".zip", ".jpg");
                    java.io.File thumbnailFile = new java.io.File(thumbnailFolder + "/" + filenameMapa);
                    if (thumbnailFile.exists())
                        return thumbnailFile;
                }
            }
        }catch (Exception ex){
            // Failures are logged and end in the null return below instead of propagating.
            ExceptionManager.writeLog(this.getClass().getName(), "getThumbnailFile", ex);
        }
        return null;
    }

    public boolean isNear() {
        return isNear;
    }

    public void setNear(boolean isNear) {
        this.isNear = isNear;
    }

    public boolean isExternalMap() {
        return externalMap;
    }

    public void setExternalMap(boolean externalMap) {
        this.externalMap = externalMap;
    }

    @Override
    public ArrayList<FileExploreInfo> getInfo(Context context, FileExploreItem item) {
        ArrayList<FileExploreInfo> info = new ArrayList<>();
        info.add(new FileExploreInfo().setTitle(context.getString(R.string.nome)).setDescription(this.name));
        info.add(new FileExploreInfo().setTitle(context.getString(R.string.tipo)).setDescription(context.getString(R.string.root_item_mapas)));
        info.add(new FileExploreInfo().setTitle(context.getString(R.string.tamanho)).setDescription(FileManager.fileSizeConversionToShow(item.getSize())));
        // Always Brazilian short date format, day before month, whatever the device locale.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("pt", "BR"));
        // dataCriacaoArquivo must be set before this is called; it has no null fallback like
        // getDataDownload.
        String data = formatter.format(this.dataCriacaoArquivo);
        info.add(new FileExploreInfo().setTitle(context.getString(R.string.data_criacao)).setDescription(data));
        return info;
    }
}

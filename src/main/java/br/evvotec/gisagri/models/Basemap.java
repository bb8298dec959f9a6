/*
 * Describes a map background that is either offline or online, and hands it to the file explorer
 * and to the ArcGIS map. An offline basemap is built from key, name, zip URL, creation date and
 * two coordinate pairs and is identified by cdBasemap. An online one is built from an id, name,
 * provider, thumbnail and ArcGIS basemap type, sets online to true and is identified by onlineId.
 * getInfo turns the object into the rows the explorer shows, and getOnlineBasemap turns the stored
 * type into a live ArcGIS basemap.
 */
package br.evvotec.gisagri.models;

import android.content.Context;
import android.graphics.Bitmap;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.FileManager;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Basemap implements Serializable, FileExploreItem.FileExplore {

    private static final long serialVersionUID = 1L;
    private long cdBasemap;
    private String nome;
    private String urlZip;
    private String pathUnZip;
    private Date dataCriacao;
    /**
     * Two coordinate pairs (urX/urY and llX/llY), set only by the offline constructor or the
     * setters; online basemaps leave all four at 0.0.
     */
    private double urX;
    private double urY;
    private double llX;
    private double llY;

    /**
     * True only for objects built by the online constructor; there is no setter, so the other
     * constructors always yield offline basemaps.
     */
    private boolean online;
    private String onlineId;
    /**
     * Transient, so serialization drops the bitmap and a deserialized basemap returns null from
     * getOnlineThumbnail until it is set again.
     */
    private transient Bitmap onlineThumbnail;
    /**
     * Chooses which ArcGIS factory getOnlineBasemap calls; null on offline basemaps unless set.
     */
    private com.esri.arcgisruntime.mapping.Basemap.Type onlineBasemapType;
    private String basemapProvider;

    private boolean gallerySelected;
    private boolean isDefault;

    /**
     * cdBasemap arrives as int and widens to the long field; pathUnZip stays null until
     * setPathUnZip.
     */
    public Basemap(int cdBasemap, String nome, String urlZip, Date dataCriacao, double urX, double urY, double llX, double llY) {
        this.nome = nome;
        this.cdBasemap = cdBasemap;
        this.urlZip = urlZip;
        this.dataCriacao = dataCriacao;
        this.urX = urX;
        this.urY = urY;
        this.llX = llX;
        this.llY = llY;
    }

    /**
     * Leaves cdBasemap at 0, dataCriacao null and the coordinates at 0.0; getInfo formats
     * dataCriacao, so it needs setDataCriacao first on these objects.
     */
    public Basemap(String onlineId, String nome, String basemapProvider, Bitmap thumbnail,
                   com.esri.arcgisruntime.mapping.Basemap.Type basemapType) {
        this.online = true;
        this.onlineId = onlineId;
        this.nome = nome;
        this.onlineThumbnail = thumbnail;
        this.onlineBasemapType = basemapType;
        this.basemapProvider = basemapProvider;
    }

    public Basemap() {
    }

    /**
     * For example, two offline objects with cdBasemap 7 but different names and paths are equal,
     * and two online objects whose onlineId is null are equal too, since Objects.equals(null,
     * null) is true.
     */
    @Override
    public boolean equals(Object basemap) {
        // Offline basemaps are identified by cdBasemap. Online ones never set it, so they are
        // identified by onlineId; null, other types and an online against an offline one differ.
        if (!(basemap instanceof Basemap) || this.online != ((Basemap) basemap).online) return false;
        return this.online ? java.util.Objects.equals(this.onlineId, ((Basemap) basemap).onlineId)
                : this.cdBasemap == ((Basemap) basemap).cdBasemap;
    }

    public long getCdBasemap() {
        return cdBasemap;
    }

    /**
     * Setters of the offline fields return this, so a basemap can be built as new
     * Basemap().setCdBasemap(3).setNome(...).
     */
    public Basemap setCdBasemap(long cdBasemap) {
        this.cdBasemap = cdBasemap;
        return this;
    }

    public String getNome() {
        return nome;
    }

    public Basemap setNome(String nome) {
        this.nome = nome;
        return this;
    }

    public String getUrlZip() {
        return urlZip;
    }

    public Basemap setUrlZip(String urlZip) {
        this.urlZip = urlZip;
        return this;
    }

    public String getPathUnZip() {
        return pathUnZip;
    }

    public Basemap setPathUnZip(String pathUnZip) {
        this.pathUnZip = pathUnZip;
        return this;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public Basemap setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
        return this;
    }

    public double getUrX() {
        return urX;
    }

    public Basemap setUrX(double urX) {
        this.urX = urX;
        return this;
    }

    public double getUrY() {
        return urY;
    }

    public Basemap setUrY(double urY) {
        this.urY = urY;
        return this;
    }

    public double getLlX() {
        return llX;
    }

    public Basemap setLlX(double llX) {
        this.llX = llX;
        return this;
    }

    public double getLlY() {
        return llY;
    }

    public Basemap setLlY(double llY) {
        this.llY = llY;
        return this;
    }

    public boolean isOnline() {
        return online;
    }

    public String getOnlineId() {
        return onlineId;
    }

    public void setOnlineId(String onlineId) {
        this.onlineId = onlineId;
    }

    public Bitmap getOnlineThumbnail() {
        return onlineThumbnail;
    }

    public void setOnlineThumbnail(Bitmap onlineThumbnail) {
        this.onlineThumbnail = onlineThumbnail;
    }

    public com.esri.arcgisruntime.mapping.Basemap.Type getOnlineBasemapType() {
        return onlineBasemapType;
    }

    public void setOnlineBasemapType(com.esri.arcgisruntime.mapping.Basemap.Type onlineBasemapType) {
        this.onlineBasemapType = onlineBasemapType;
    }

    public String getBasemapProvider() {
        return basemapProvider;
    }

    public void setBasemapProvider(String basemapProvider) {
        this.basemapProvider = basemapProvider;
    }

    public boolean isGallerySelected() {
        return gallerySelected;
    }

    public void setGallerySelected(boolean gallerySelected) {
        this.gallerySelected = gallerySelected;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Setter for the default flag: it shares its getter's name, takes a boolean and returns this
     * for chaining.
     */
    public Basemap isDefault(boolean isDefault) {
        this.isDefault = isDefault;
        return this;
    }

    /**
     * Builds four title/description rows in fixed order: name, a constant type label, the size and
     * the creation date. The size comes from fileExploreItem, not from this object, and is
     * formatted by FileManager.fileSizeConversionToShow. The titles are string resources read
     * through the given context.
     */
    @Override
    public ArrayList<FileExploreInfo> getInfo(Context context, FileExploreItem fileExploreItem) {

        ArrayList<FileExploreInfo> infos = new ArrayList<>();
        infos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.nome))
                .setDescription(this.nome));
        infos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.tipo))
                .setDescription(context.getString(R.string.mapabase)));
        infos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.tamanho))
                .setDescription(FileManager.fileSizeConversionToShow(fileExploreItem.getSize())));
        // A new pt-BR short-date formatter on each call, with the day before the month;
        // dataCriacao must be non-null here.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("pt", "BR"));
        String dataCriaText = dateFormat.format(this.dataCriacao);
        infos.add(new FileExploreInfo()
                .setTitle(context.getString(R.string.data_criacao))
                .setDescription(dataCriaText));
        return infos;
    }

    /**
     * Maps onlineBasemapType to the matching ArcGIS Basemap factory and creates a new basemap on
     * each call; types not listed fall back to imagery. Switching on a null type throws
     * NullPointerException, so call this only on a basemap whose type was set.
     */
    public com.esri.arcgisruntime.mapping.Basemap getOnlineBasemap() {
        switch (onlineBasemapType) {
            case DARK_GRAY_CANVAS_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createDarkGrayCanvasVector();
            case IMAGERY:
                return com.esri.arcgisruntime.mapping.Basemap.createImagery();
            case IMAGERY_WITH_LABELS:
                return com.esri.arcgisruntime.mapping.Basemap.createImageryWithLabels();
            case IMAGERY_WITH_LABELS_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createImageryWithLabelsVector();
            case LIGHT_GRAY_CANVAS:
                return com.esri.arcgisruntime.mapping.Basemap.createLightGrayCanvas();
            case LIGHT_GRAY_CANVAS_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createLightGrayCanvasVector();
            case NATIONAL_GEOGRAPHIC:
                return com.esri.arcgisruntime.mapping.Basemap.createNationalGeographic();
            case NAVIGATION_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createNavigationVector();
            case OCEANS:
                return com.esri.arcgisruntime.mapping.Basemap.createOceans();
            case OPEN_STREET_MAP:
                return com.esri.arcgisruntime.mapping.Basemap.createOpenStreetMap();
            case STREETS:
                return com.esri.arcgisruntime.mapping.Basemap.createStreets();
            case STREETS_NIGHT_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createStreetsNightVector();
            case STREETS_WITH_RELIEF_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createStreetsWithReliefVector();
            case STREETS_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createStreetsVector();
            case TOPOGRAPHIC:
                return com.esri.arcgisruntime.mapping.Basemap.createTopographic();
            case TERRAIN_WITH_LABELS:
                return com.esri.arcgisruntime.mapping.Basemap.createTerrainWithLabels();
            case TERRAIN_WITH_LABELS_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createTerrainWithLabelsVector();
            case TOPOGRAPHIC_VECTOR:
                return com.esri.arcgisruntime.mapping.Basemap.createTopographicVector();
            default:
                return com.esri.arcgisruntime.mapping.Basemap.createImagery();
        }
    }

}

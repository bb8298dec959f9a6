package br.evvotec.gisagri.models;

public class MapForDownload {

    /**
     * Says whether pk and url refer to a runtime map or to a basemap.
     */
    public tipo tipoMapa;
    public String pk;
    public String url;

    public enum tipo{
        runtime,
        basemap
    }

}

/*
 * Edit-group record filled by Gson from the JSON keys CD_GRP_EDIT, NM_GRP_EDIT, CD_USUARIO and
 * URL_FSERVICE. It also keeps extent corners as four doubles and supplies file-explorer detail
 * rows through FileExploreItem.FileExplore. Equality rests on cdGrpEdit alone. The geodatabase
 * path is not stored but looked up in preferences by nmGrpEdit, so changing the name changes which
 * path is returned.
 */
package br.evvotec.gisagri.models;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.Triplet;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.SyncCenter.Grupo;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GrupoEdicao implements FileExploreItem.FileExplore {

    /**
     * Bundles a list adapter, a sync Grupo and a File for UI use; this class only reads and writes
     * it through its accessors.
     */
    private Triplet<RecyclerView.Adapter, Grupo, File> Triplet;

    public Triplet<RecyclerView.Adapter, Grupo, File> getTriplet() {
        return Triplet;
    }

    public void setTriplet(Triplet<RecyclerView.Adapter, Grupo, File> triplet) {
        Triplet = triplet;
    }

    @SerializedName("CD_GRP_EDIT")
    private long cdGrpEdit;

    @SerializedName("NM_GRP_EDIT")
    private String nmGrpEdit;

    /**
     * é o cd_usuario.
     */
    @SerializedName("CD_USUARIO")
    private long cdUsuario;

    @SerializedName("URL_FSERVICE")
    private String urlFService;

    private double urX;
    private double urY;
    private double llX;
    private double llY;

    public GrupoEdicao() {

    }

    public GrupoEdicao(long cdGrpEdit, long cdUsuario, String nmGrpEdit, String urlFService) {
        this.cdGrpEdit = cdGrpEdit;
        this.cdUsuario = cdUsuario;
        this.nmGrpEdit = nmGrpEdit;
        this.urlFService = urlFService;
    }

    @Override
    public boolean equals(Object obj) {
        // Only cdGrpEdit is compared; name, user and URL may differ between equal groups.
        if (obj != null && obj instanceof GrupoEdicao) {
            GrupoEdicao grupoEdicao = (GrupoEdicao) obj;
            return this.cdGrpEdit == grupoEdicao.cdGrpEdit;
        }

        return false;
    }

    public long getCdGrpEdit() {
        return cdGrpEdit;
    }

    public GrupoEdicao setCdGrpEdit(long cdGrpEdit) {
        this.cdGrpEdit = cdGrpEdit;

        return this;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public GrupoEdicao setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;

        return this;
    }

    public String getNmGrpEdit() {
        return nmGrpEdit;
    }

    public GrupoEdicao setNmGrpEdit(String nmGrpEdit) {
        this.nmGrpEdit = nmGrpEdit;

        return this;
    }

    public String getUrlFService() {
        return urlFService;
    }

    public GrupoEdicao setUrlFService(String urlFService) {
        this.urlFService = urlFService;

        return this;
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

    /**
     * Builds both corner points without a spatial reference. For example, after setExtent with
     * xmin 1, ymin 2, xmax 3, ymax 4, this passes (3,4) and then (1,2).
     */
    public Envelope getExtent() {
        Point urPoint = new Point(urX, urY);
        Point llPoint = new Point(llX, llY);

        return new Envelope(urPoint, llPoint);
    }

    /**
     * Keeps only the four numbers; the envelope's spatial reference is dropped.
     */
    public GrupoEdicao setExtent(Envelope envelope) {
        llX = envelope.getXMin();
        llY = envelope.getYMin();
        urX = envelope.getXMax();
        urY = envelope.getYMax();

        return this;
    }

    /**
     * Resolves the path on each call from PreferenceManager using the group name.
     */
    public String getGeodatabasepath() {
        return PreferenceManager.getInstance().getEditableGeodatabasePath(nmGrpEdit);
    }

    @Override
    public ArrayList<FileExploreInfo> getInfo(Context ctx, FileExploreItem item) {
        ArrayList<FileExploreInfo> info = new ArrayList<>();
        info.add(new FileExploreInfo()
                .setTitle(ctx.getString(R.string.nome))
                .setDescription(nmGrpEdit));
        info.add(new FileExploreInfo()
                .setTitle(ctx.getString(R.string.tipo))
                .setDescription(ctx.getString(R.string.listedits)));
        info.add(new FileExploreInfo()
                .setTitle(ctx.getString(R.string.tamanho))
                .setDescription(FileManager.fileSizeConversionToShow(item.getSize())));
        return info;
    }
}

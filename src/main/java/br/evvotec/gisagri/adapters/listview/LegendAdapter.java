/*
 * Builds a legend for a single layer. The constructor reads feature types, templates and legend
 * infos from a FeatureLayer's geodatabase table. It renders each symbol as a 40x40 swatch and
 * stores name and LegendBitmap pairs for the rows to show. The futures are awaited with get(), so
 * the build blocks the thread that creates the adapter. Row clicks pass the layer and that entry's
 * template to the listener, and getPositionSymbolElement finds a row by comparing symbol JSON.
 */
package br.evvotec.gisagri.adapters.listview;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.ExceptionManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTemplate;
import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.LegendInfo;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.ArrayList;
import java.util.List;

public class LegendAdapter extends RecyclerView.Adapter<LegendAdapter.LegendHolder> {

    private Layer layer;
    /**
     * Each entry's x is the displayed name and y is its swatch data; y is null when the swatch
     * could not be created.
     */
    private List<Tuple<String, LegendBitmap>> layerLegend;
    private OnLegendItemClickListener listener = null;
    private FragmentActivity activity;

    public LegendAdapter(Layer layer, FragmentActivity activity) {
        this.layer = layer;
        this.activity = activity;
        layerLegend = getLegendsFromLayer(layer);
    }

    public LegendAdapter(Layer layer, LegendAdapter.OnLegendItemClickListener listener, FragmentActivity activity) {
        this.layer = layer;
        this.activity = activity;
        layerLegend = getLegendsFromLayer(layer);
        this.listener = listener;
    }

    @Override
    public LegendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_row_list_legend, parent, false);
        return new LegendHolder(v);
    }

    @Override
    public void onBindViewHolder(LegendHolder holder, int position) {
        final Tuple<String, LegendBitmap> legend = layerLegend.get(position);

        // Define name for the layer
        holder.legendName.setText(legend.x);
        if(legend.y != null && legend.y.getBitmap() != null)
            holder.legendImage.setImageBitmap(legend.y.getBitmap());

        // A click on an entry whose swatch failed is ignored, since it has no template to pass.
        if(listener != null)
            holder.itemView.setOnClickListener(view -> { if (legend.y != null) listener.onItemClick(layer, legend.y.getTemplate()); });
    }

    @Override
    public int getItemCount() {
        return layerLegend != null ? layerLegend.size() : 0;
    }

    /**
     * Matches symbols by their JSON form rather than by reference, and returns -1 when no row
     * matches. Every entry needs a non-null LegendBitmap here.
     */
    public int getPositionSymbolElement(Symbol symbol) {
        for (int i = 0; i < layerLegend.size(); i++) {
            if (layerLegend.get(i).y.getSymbol().toJson().equals(symbol.toJson())) {
                return i;
            }
        }

        return -1;
    }

    public Tuple<String, LegendBitmap> getItemAtPositon(int position) {
        return layerLegend.get(position);
    }

    public static class LegendHolder extends RecyclerView.ViewHolder {

        protected TextView legendName;
        protected ImageView legendImage;

        public LegendHolder(View v) {
            super(v);
            this.legendName = (TextView) v.findViewById(R.id.legend_name);
            this.legendImage = (ImageView) v.findViewById(R.id.legend_img);
        }
    }

    public interface OnLegendItemClickListener{
        void onItemClick(Layer layer, FeatureTemplate template);
    }

    /**
     * Below API 24 (N) this always returns false, so the feature-type branch keeps duplicate names
     * only on those versions.
     */
    public boolean containsName(final List<Tuple<String, LegendBitmap>> list, final String name){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().filter(o -> o.x.equals(name)).findFirst().isPresent();
        }

        return false;
    }

    /**
     * Immutable pair used for legend entries. It is an inner class, so each instance holds a
     * reference to its adapter.
     */
    public class Tuple<X, Y> {
        public final X x;
        public final Y y;
        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A layer that is not a FeatureLayer, or that has no feature table, yields an empty list
     * without error.
     */
    private List<Tuple<String, LegendBitmap>> getLegendsFromLayer(Layer layer) {
        List<Tuple<String, LegendBitmap>> layerLegend = new ArrayList<>();
        try {
            if (layer instanceof FeatureLayer) {
                FeatureLayer featureLayer = (FeatureLayer) layer;

                // A feature table of another type throws a ClassCastException here, and the catch
                // below logs it and returns the empty list.
                GeodatabaseFeatureTable featureTable = (GeodatabaseFeatureTable) featureLayer.getFeatureTable();
                if (featureTable == null) return layerLegend;

                List<FeatureType> featureTypes = featureTable.getFeatureTypes();
                List<FeatureTemplate> featureTemplates = featureTable.getFeatureTemplates();

                ListenableFuture<List<LegendInfo>> legendInfosFuture = featureLayer.fetchLegendInfosAsync();
                // get() blocks until the layer's legend infos have loaded.
                List<LegendInfo> legendInfos = legendInfosFuture.get();

                // Se tem FeatureType
                if (featureTypes.size() != 0) {
                    for (FeatureType featureType : featureTypes) {
                        List<FeatureTemplate> featureTemplateList = featureType.getTemplates();

                        for (FeatureTemplate template : featureTemplateList) {
                            for (LegendInfo legendInfo : legendInfos) {
                                if (legendInfo.getName().equals(featureType.getName())) {
                                    Symbol symbol = legendInfo.getSymbol();
                                    String name = legendInfo.getName();

                                    LegendBitmap bitmap = createSymbolBitmap2(featureLayer, template, symbol);
                                    if(!containsName(layerLegend, name))
                                        layerLegend.add(new Tuple<>(name, bitmap));
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // Nao tem FeatureType
                    // Verifica se existe Template
                    if (featureTemplates != null) {

                        // Se tem so um Template pode ser Estilo Unico
                        if (featureTemplates.size() == 1) {
                            // With a single template, each legend info becomes one entry, and the
                            // template's name is used when the legend info has no name.
                            FeatureTemplate template = featureTemplates.get(0);
                            for (LegendInfo legendInfo : legendInfos) {
                                Symbol symbol = legendInfo.getSymbol();
                                String name = (legendInfo.getName() == null || legendInfo.getName().equals("")) ?
                                        template.getName() : legendInfo.getName();

                                LegendBitmap bitmap = createSymbolBitmap2(featureLayer, template, symbol);

                                layerLegend.add(new Tuple<>(name, bitmap));
                            }

                            // Se tem mais Templates diferentes tipo de Estilo Unique Values
                        } else {
                            // With several templates, template i is paired with legend info i by
                            // position. Example: with three templates and two legend infos, two
                            // entries are added, then get(2) throws, which is logged, and the
                            // first two entries are kept.
                            for (FeatureTemplate template : featureTemplates) {
                                int pos = featureTemplates.indexOf(template);

                                Symbol symbol = legendInfos.get(pos).getSymbol();
                                String name = template.getName();

                                LegendBitmap bitmap = createSymbolBitmap2(featureLayer, template, symbol);

                                layerLegend.add(new Tuple<>(name, bitmap));
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            // On any failure the entries gathered before it are still returned.
            ExceptionManager.writeLog("LegendAdapter", "getLegendsFromLayer", ex);
        }

        return layerLegend;
    }

    private LegendBitmap createSymbolBitmap(FeatureLayer featureLayer, FeatureTemplate featureTemplate) {

        return null;
    }

    /**
     * Renders the symbol at 40x40 scaled by the display density on a background colour of 0, which
     * is transparent. It returns null on failure, which becomes a null entry value.
     */
    private LegendBitmap createSymbolBitmap2(FeatureLayer featureLayer, FeatureTemplate featureTemplate, Symbol symbol){
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            ListenableFuture<Bitmap> bitmapFuture = symbol.createSwatchAsync(40, 40, metrics.density, 0);

            Bitmap bitmap = bitmapFuture.get();

            return new LegendBitmap(bitmap, symbol, featureTemplate);

        }catch(Exception e){
            ExceptionManager.writeLog("VisibilityLayersExpandableListAdapter", "createSymbolBitmap2", e);
        }

        return null;
    }

    /**
     * Bundles a swatch with its source symbol and template: the symbol is used for lookup by
     * getPositionSymbolElement, and the template is passed on click.
     */
    public class LegendBitmap {

        private Bitmap bitmap;
        private Symbol symbol;
        private FeatureTemplate template;

        public LegendBitmap(Bitmap bitmap, Symbol symbol, FeatureTemplate template){
            this.bitmap = bitmap;
            this.symbol = symbol;
            this.template = template;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Symbol getSymbol() {
            return symbol;
        }

        public void setSymbol(Symbol symbol) {
            this.symbol = symbol;
        }

        public FeatureTemplate getTemplate() {
            return template;
        }

        public void setTemplate(FeatureTemplate template) {
            this.template = template;
        }
    }
}

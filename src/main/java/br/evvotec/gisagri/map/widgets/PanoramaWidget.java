/*
 * Shows the app's insights as a row of tabs over an ArcGIS map, plus a bottom sheet for one
 * event's details. create adds three graphics overlays, looks up the views it needs and loads
 * every insight sorted by name. It then builds the tab strip: a "none" tab, the first insights up
 * to a limit, and an all-events tab. Choosing a tab replaces currentInsights and redraws, and
 * isPanoramaOpen and restorePanoramaComponentSelection read that same list. create must run before
 * the others, because the view fields stay null until initViews fills them.
 */
package br.evvotec.gisagri.map.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.InsightCuboDetailActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.InsightMenuAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.models.Insight;
import br.evvotec.gisagri.models.InsightItem;
import br.evvotec.gisagri.utils.Constants;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PanoramaWidget {

    private Activity activity;
    private MapView mapView;

    /**
     * Full insight list, sorted by name in create. When the menu dialog is applied it is replaced
     * by the adapter's items, and each insight's visible flag then decides whether filterInsights
     * gives it a tab.
     */
    List<Insight> allInsights = new LinkedList<>();
    /**
     * Insights behind the selected tab. An empty list means the "none" tab, which is what
     * isPanoramaOpen tests.
     */
    List<Insight> currentInsights = new LinkedList<>();

    private GraphicsOverlay layerPanoramaItems;
    private GraphicsOverlay layerPanoramaPoints;
    private GraphicsOverlay layerPanoramaResult;

    private NavigationView navigationView;
    private TabLayout tabsPanoramas;

    private CoordinatorLayout infoPanoramaContainer;
    private BottomSheetBehavior infoPanorama;
    private ImageButton buttonClose;
    private FloatingActionButton buttonZoomToPanorama;
    private View textDetail;

    private final int COLOR_MARKER = Color.rgb(231, 76, 60);
    private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
    /**
     * Same red as COLOR_MARKER, but with alpha 100 out of 255.
     */
    private final int COLOR_MARKER_STRANS = Color.argb(100, 231, 76, 60);

    /**
     * Only stores the references; no views are looked up until create runs.
     */
    public PanoramaWidget(Activity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    public PanoramaWidget create(){

        layerPanoramaItems = new GraphicsOverlay();
        layerPanoramaPoints = new GraphicsOverlay();
        layerPanoramaResult = new GraphicsOverlay();
        // ArcGIS draws graphics overlays in list order with later ones on top, so the result
        // overlay sits beneath the item and point overlays.
        mapView.getGraphicsOverlays().add(layerPanoramaResult);
        mapView.getGraphicsOverlays().add(layerPanoramaItems);
        mapView.getGraphicsOverlays().add(layerPanoramaPoints);

        // Must run before the empty-list check, since disableInsights and the navigationView test
        // below use the fields it fills.
        initViews();

        //Obtem os insights a serem mostrados e aplica a ordem alfabetica baseado no nome
        allInsights = Database.TABLE_INSIGHTS.getInsights(null);
        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(allInsights, new Comparator<Insight>() {
            @Override
            public int compare(Insight o1, Insight o2) {
                return o1.getInsightName().compareTo(o2.getInsightName());
            }
        });

        // With no insights, the tab area is hidden and the drawer entry disabled. create returns
        // before any listener is wired or the task is started.
        if(allInsights==null || allInsights.size()==0) {
            //Desabilita os Insights
            disableInsights();

            if(navigationView != null){
                //Desabilita o nosso insight do Menu de Opções
                navigationView.getMenu().findItem(R.id.nav_insights).setEnabled(false);
            }
            return this;
        }

        // Collects the EVENTO insights among those that got a tab, for the combined tab added
        // after the loop.
        List<Insight> eventos = new LinkedList<>();
        ImageButton btnInsightMenu = (ImageButton)activity.findViewById(R.id.img_insight_menu);
        btnInsightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInsightMenu();
            }
        });

        //*** Insere o Tabs se o Navigation View não for nulo
        if(navigationView!=null) {
            //torna o objeto visivel
            tabsPanoramas.setVisibility(View.VISIBLE);
        }
        // Add tabs
        tabsPanoramas.addTab(tabsPanoramas.newTab().setText(activity.getString(R.string.insights_nenhum)));
        // On the first call currentInsights is still the empty list from its initializer, so this
        // branch builds the initial strip.
        if (currentInsights == null || currentInsights.size() == 0) {
            int count = 0;

            for (Insight insight : allInsights) {

                TabLayout.Tab tab = tabsPanoramas.newTab();
                tab.setText(insight.getInsightName());
                tab.setTag(insight);
                tabsPanoramas.addTab(tab);
                // Marks every insight that received a tab as visible. Insights past the cutoff
                // keep whatever flag they already had.
                insight.setVisible(true);
                count++;

                // Calling equals on the literal means a null type abbreviation just does not
                // match, rather than throwing.
                if ("EVENTO".equals(insight.getInsightType().getAbrevTipoInsight())) {
                    eventos.add(insight);
                }

                // For example, with 5 insights the strip holds "none" plus the first three by
                // name, and the menu button appears because 5 > 3.
                if (count == Constants.QTD_INI_INSIGHTS_TAB) {
                    break;
                }
            }
            // The menu button appears only when some insights did not fit into the initial strip.
            if(allInsights.size() > Constants.QTD_INI_INSIGHTS_TAB)
                btnInsightMenu.setVisibility(View.VISIBLE);
        }
        // The combined tab needs at least two events, and its tag is the list itself, so the
        // listener's List branch handles it.
        if (eventos.size() > 1) {
            TabLayout.Tab tab = tabsPanoramas.newTab();
            tab.setText(activity.getString(R.string.insights_todos));
            tab.setTag(eventos);
            tabsPanoramas.addTab(tab);
        }

        // Dispatches on the tab's tag. Null is the "none" tab, an Insight becomes a one-element
        // list, and a List is the combined events tab.
        tabsPanoramas.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                clearInsightLayers();
                if(tab.getTag()==null) {
                    currentInsights = new LinkedList<Insight>();
                    drawInsightsPoints(null);
                } else if(tab.getTag() instanceof Insight) {
                    currentInsights = new LinkedList<Insight>();
                    currentInsights.add((Insight) tab.getTag());
                    drawInsightsPoints(currentInsights);
                } else if (tab.getTag() instanceof List) {
                    // Keeps the very list object stored as the tab's tag, not a copy.
                    currentInsights = (List<Insight>) tab.getTag();
                    drawInsightsPoints(currentInsights);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Execute task in background
        new PanoramaStartTask().execute();
        return this;
    }

    /**
     * Attaches the bottom-sheet callback that swaps the sheet's controls between collapsed and
     * expanded. It produces no result and reports no progress.
     */
    private class PanoramaStartTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Nothing to attach when initViews found no bottom-sheet behavior.
            if(infoPanorama==null)
                return null;

            infoPanorama.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    try {
                        // Collapsed shows the zoom button and the limited detail view on a
                        // transparent background. Expanded shows the close button on white and
                        // hides both. Dragging, settling and hidden states leave the views
                        // unchanged.
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            buttonZoomToPanorama.show();
                            infoPanoramaContainer.setBackgroundColor(
                                    ResourcesUtil.getColorFromResources(activity, android.R.color.transparent)
                            );
                            buttonClose.setVisibility(View.GONE);
                            textDetail.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            buttonClose.setVisibility(View.VISIBLE);
                            buttonZoomToPanorama.hide();
                            infoPanoramaContainer.setBackgroundColor(
                                    ResourcesUtil.getColorFromResources(activity, android.R.color.white)
                            );
                            textDetail.setVisibility(View.GONE);
                        }
                    } catch (Exception e){
                        // Any failure in the callback is logged, so a missing view does not bubble
                        // out of the sheet's state change.
                        ExceptionManager.writeLog(this.getClass().getName(), "PanoramaStartTask -> doInBackground -> onStateChanged", e);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                    try {
                        // While the sheet is dragged it is forced visible and the zoom button
                        // hidden; the final state is then applied by onStateChanged.
                        bottomSheet.setVisibility(View.VISIBLE);
                        buttonZoomToPanorama.hide();
                        infoPanoramaContainer.setBackgroundColor(
                                ResourcesUtil.getColorFromResources(activity, android.R.color.transparent)
                        );
                    } catch (Exception e){
                        ExceptionManager.writeLog(this.getClass().getName(), "PanoramaStartTask -> doInBackground -> onStateChanged", e);
                    }
                }
            });
            return  null;
        }
    }

    /**
     * Looks views up in the activity's layout by id, and a missing id leaves its field null.
     * BottomSheetBehavior.from throws unless the container is a CoordinatorLayout child carrying a
     * BottomSheetBehavior.
     */
    private void initViews(){
         buttonZoomToPanorama = (FloatingActionButton)activity.findViewById(R.id.insights_detail_zoom_to);
         textDetail = activity.findViewById(R.id.detail_view_limit);
         buttonClose = (ImageButton)activity.findViewById(R.id.detail_evt_close);

        //panorama
        infoPanoramaContainer = (CoordinatorLayout) activity.findViewById(R.id.insight_result_bottom_sheet);
        infoPanorama = BottomSheetBehavior.from(infoPanoramaContainer);
        navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        tabsPanoramas = (TabLayout) activity.findViewById(R.id.tab_insights);
    }

    /**
     * Hides the tab card, clears its parent's background and closes the result sheet.
     * enableInsights reverses the first two steps.
     */
    private void disableInsights(){
        RelativeLayout tabsContainer = (RelativeLayout)activity.findViewById(R.id.tab_cardbox_map_search);
        LinearLayout parentContainer = (LinearLayout)tabsContainer.getParent();

        parentContainer.setBackgroundColor(
            ResourcesUtil.getColorFromResources(activity, android.R.color.transparent));

        tabsContainer.setVisibility(View.GONE);
        closeInsightResult();
    }

    /**
     * Opens a non-cancelable dialog listing allInsights, so it closes only through one of its two
     * buttons. Applying takes the adapter's list as the new full list and rebuilds the tabs; the
     * other button only dismisses.
     */
    private void showInsightMenu(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_insights_menu, null);
        builder.setView(dialogView);

        RecyclerView insightListView = (RecyclerView)dialogView.findViewById(R.id.dlg_insight_menu_list);
        final InsightMenuAdapter adapter = new InsightMenuAdapter(allInsights);
        insightListView.setAdapter(adapter);
        insightListView.setLayoutManager(new LinearLayoutManager(activity));

        builder.setCancelable(false);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dlgInterface.dismiss();
                        allInsights = adapter.getItems();
                        filterInsights();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dlgInterface.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(activity.getString(R.string.dlg_btn_yes_apply), dialogClickListener);
        builder.setNegativeButton(activity.getString(R.string.dlg_btn_no_apply), dialogClickListener);
        builder.show();
    }

    /**
     * Rebuilds the strip from scratch: the "none" tab, then every insight flagged visible in
     * allInsights order, then the events tab. Unlike create, this applies no count limit.
     */
    private void filterInsights(){

        List<Insight> eventos = new LinkedList<>();
        tabsPanoramas.removeAllTabs();
        // Add tabs
        tabsPanoramas.addTab(tabsPanoramas.newTab().setText(activity.getString(R.string.insights_nenhum)));
        for(Insight insight : allInsights){

            if(insight.isVisible()) {

                TabLayout.Tab tab = tabsPanoramas.newTab();
                tab.setText(insight.getInsightName());
                tab.setTag(insight);
                tabsPanoramas.addTab(tab);

                if ("EVENTO".equals(insight.getInsightType().getAbrevTipoInsight()))
                    eventos.add(insight);
            }
        }
        // add tabs for all events

        if (eventos.size() > 1) {
            TabLayout.Tab tab = tabsPanoramas.newTab();
            tab.setText(activity.getString(R.string.insights_todos));
            tab.setTag(eventos);
            tabsPanoramas.addTab(tab);
        }
    }

    /**
     * Redraws whatever the current tab selection holds.
     */
    public void drawInsightsPoints() {

        drawInsightsPoints(currentInsights);
    }
    /**
     * Clears earlier drawings, then closes the result sheet when there is nothing to show (null or
     * empty list).
     */
    private  void drawInsightsPoints(List<Insight> insights) {

        //Limpa qualquer desenho anterior  
        clearInsightLayers();

        if(insights==null || insights.size() <=0){
            closeInsightResult();
        }
    }

    private void clearInsightLayers(){

    }

    private void drawPanoramaGeometry(List<Geometria> list, String tipoGeometria, GraphicsOverlay layer, MapView mapView){

    }

    /**
     * Builds the mipmap name "insight_" plus the insight's icon name, or "default" when that name
     * is null or empty; for example, icon "pin" gives insight_pin. getIdentifier returns 0 when no
     * such resource exists, and a null drawable falls back to insight_default.
     */
    private Drawable getDrawableIconForInsight(Insight insight){
        String resourceName = "insight_";
        String resourceType =
                (insight.getDcrIcone()==null || "".equals(insight.getDcrIcone())) ? "default" : insight.getDcrIcone();
        String resourcePath = resourceName + resourceType;

        int resIdIcon = activity.getResources().getIdentifier(resourcePath, "mipmap", activity.getPackageName());
        Drawable drawableIcon = ResourcesUtil.getDrawableFromResources(activity, resIdIcon);

        if(drawableIcon==null) {
            drawableIcon = ResourcesUtil.getDrawableFromResources(activity, R.mipmap.insight_default);
        }
        return drawableIcon;
    }

    public void onPanoramaItemClick(final float tx, final float ty) {

    }

    /**
     * The null check lets this run even before initViews has set the container.
     */
    public void closeInsightResult(){

        if(infoPanoramaContainer!=null)
            infoPanoramaContainer.setVisibility(View.GONE);
    }

    /**
     * True whenever a tab other than "none" is selected.
     */
    public boolean isPanoramaOpen(){
        return currentInsights!=null && currentInsights.size()>0;
    }

    /**
     * Selecting tab 0, the "none" tab, makes the listener clear the layers and empty
     * currentInsights. Nothing happens when nothing is open.
     */
    public void restorePanoramaComponentSelection(){
        if(isPanoramaOpen() && tabsPanoramas!=null) {
            TabLayout.Tab tab = tabsPanoramas.getTabAt(0);
            tab.select();
        }
    }

    /**
     * When disabling, the selection is reset to "none" first, so drawings are cleared before the
     * tab area is hidden.
     */
    public void enableDisablePanorama(boolean enable){

        if(enable){
            enableInsights();
        } else {
            if(isPanoramaOpen() && tabsPanoramas!=null) {
                TabLayout.Tab tab = tabsPanoramas.getTabAt(0);
                tab.select();
            }
            disableInsights();
        }
    }

    /**
     * Gives the tab card's parent a white background and makes the card visible again.
     */
    private void enableInsights(){
        RelativeLayout tabsContainer = (RelativeLayout)activity.findViewById(R.id.tab_cardbox_map_search);
        LinearLayout parentContainer = (LinearLayout)tabsContainer.getParent();

        if(parentContainer==null || tabsContainer == null)
            return;

        parentContainer.setBackgroundColor(ResourcesUtil.getColorFromResources(
                activity,
                R.color.white));
        tabsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the item in the map's spatial reference and branches on its insight type. EVENTO opens
     * the detail sheet collapsed and sets the toolbar with an up arrow. CUBO starts the cube
     * detail activity. Any other type does nothing.
     */
    private void showPanorama(int cdInsight, int cdInsightItem){
        InsightItem insightItem =
                Database.TABLE_INSIGHTS.getInsightItem(cdInsight, cdInsightItem, mapView.getSpatialReference());

        String insightType = insightItem.getInsight().getInsightType().getAbrevTipoInsight();
        if("EVENTO".equals(insightType)){

            //Exibe o panorama com as informações detalhadas do evento
            infoPanoramaContainer.setVisibility(View.VISIBLE);
            infoPanorama.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // The item's field value is parsed as the event code; a non-numeric value throws
            // NumberFormatException.
            Evento evento = Database.TABLE_INSIGHTS.getInsightEvento(Integer.parseInt(insightItem.getFieldValue()));

            // No matching event closes the sheet that was just made visible.
            if(evento!=null)
                showPanoramaInformation(evento);
            else
                closeInsightResult();

            //Insere o Toolbar e a opção de voltar nele
            Toolbar myToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            ((AppCompatActivity) activity).setSupportActionBar(myToolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } else if ("CUBO".equals(insightType)){

            //Exibe os detalhes do cubo
            Intent InsightCuboDetail = new Intent(activity, InsightCuboDetailActivity.class);

            // The insight's origin code serves as the report code, both for looking up the cube
            // name and as an extra for the detail activity.
            int cdRelatorio = insightItem.getInsight().getCdOrigem();
            String nmCubo = Database.TABLE_GIS_CUBO.getCuboName(cdRelatorio);

            Bundle b = new Bundle();
            b.putString(InsightCuboDetailActivity.PARAM_NM_MAPA, nmCubo);
            b.putInt(InsightCuboDetailActivity.PARAM_CD_RELATORIO, cdRelatorio);
            // The item's field value is passed on as the identifier field for the cube detail
            // screen.
            b.putString(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, insightItem.getFieldValue());

            InsightCuboDetail.putExtras(b);
            activity.startActivity(InsightCuboDetail);
        }
    }

    /**
     * Fills each detail TextView that exists in the layout, writing an empty string where the
     * event or one of its nested objects is null. It then draws the event's geometry into the
     * result overlay.
     */
    private void showPanoramaInformation(Evento evento){
        try {

            TextView txtCod = (TextView) activity.findViewById(R.id.detail_evt_txt_cod);
            TextView txtNmTitle = (TextView) activity.findViewById(R.id.detail_evt_txt_nm_title);
            TextView txtNm = (TextView) activity.findViewById(R.id.detail_evt_txt_nm);
            TextView txtTpevt = (TextView) activity.findViewById(R.id.detail_evt_txt_tpevt);
            TextView txtDsc = (TextView) activity.findViewById(R.id.detail_evt_txt_dsc);
            TextView txtReg = (TextView) activity.findViewById(R.id.detail_evt_txt_reg);
            TextView txtProj = (TextView) activity.findViewById(R.id.detail_evt_txt_proj);
            TextView txtQtaf = (TextView) activity.findViewById(R.id.detail_evt_txt_qtaf);
            TextView txtDtMed = (TextView) activity.findViewById(R.id.detail_nevt_txt_dt_med);
            TextView txtUser = (TextView) activity.findViewById(R.id.detail_evt_txt_user);

            if (txtCod != null) {
                // A code of zero or below is shown as empty text.
                txtCod.setText(evento != null && evento.getCdEvento() > 0 ? "" + evento.getCdEvento() : "");
            }

            if (txtNmTitle != null) {
                txtNmTitle.setText(evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");
            }

            if (txtNm != null) {
                // The drawing name fills both the title view and the name view.
                txtNm.setText(evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");
            }

            if (txtTpevt != null) {
                txtTpevt.setText(evento != null && evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null ? evento.getTipoEvento().getDcrTipoEvento() : "");
            }

            if (txtDsc != null) {
                txtDsc.setText(evento != null && evento.getDcrEvento() != null ? evento.getDcrEvento() : "");
            }

            if (txtReg != null) {
                txtReg.setText(evento != null && evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null ? evento.getRegiao().getDcrRegiao() : "");
            }

            if (txtProj != null) {
                txtProj.setText(evento != null && evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null ? evento.getProjeto().getNomProjeto() : "");
            }

            if (txtQtaf != null) {
                // Shows the quantity, a space, then the unit description. With no unit, the text
                // ends in that space.
                txtQtaf.setText(
                        evento != null ? evento.getQuantidade() + " " + (evento.getUnidadeMedida() != null ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "") : ""
                );
            }

            if (txtDtMed != null) {
                // "" + value is never null, so only evento != null is really tested here; a null
                // date string shows as the text "null".
                txtDtMed.setText(evento != null && ("" + evento.getDateString()) != null ? "" + evento.getDateString() : "");
            }

            if (txtUser != null) {
                // Same as the date above: a null user description shows as the text "null".
                txtUser.setText(evento != null && ("" + evento.getDcrUsuario()) != null ? "" + evento.getDcrUsuario() : "");
            }

            // The geometry type travels with the geometry so drawPanoramaGeometry knows how to
            // render it.
            if(evento != null && evento.getGeometria() != null
                    ){

                drawPanoramaGeometry(
                        evento.getGeometria(),
                        evento.getTipoGeometria(),
                        layerPanoramaResult,
                        mapView);
            }
        } catch (Exception e){
            // Any exception while filling the views is logged, and the sheet stays as it is.
            ExceptionManager.writeLog(this.getClass().getName(), "showInsightInformation", e);
        }
    }
}

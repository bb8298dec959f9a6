package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowReagrupar;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import br.evvotec.gisagri.utils.questionBuilder.QuestionBuilder;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.List;

/**
 * Map tool that edits a list of workflow requests: merging, splitting, regrouping, copying
 * attributes and editing a request's form. Active and inactive requests are kept in separate
 * lists.
 */
public class WorkflowTool
        extends
        FragmentTool
{

    // Solicitações e geometrias
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowProcessDefinition workflowProcessDefinition;
    /**
     * -1 means nothing is selected. These indices address listWorkflowRequest,
     * listWorkflowRequestInactive and the current request's geometry list.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestInactivePosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;

    private MapView mapView;
    private Toolbar toolbar;
    private int bottomSheetState;

    // Layout Principal
    private LinearLayout lnltPanelStatus;

    // status bar
    private TextView txvwStatusTitle;
    private TextView txvwStatusDescriptor;

    // status bar - extra info
    private LinearLayout lnltPanelStatusExtraInfo;
    private TextView txvwStatusExtraInfoTitle;
    private TextView txvwStatusExtraInfoDescriptor;

    private WorkflowReagrupar workflowReagrupar;

    //Layout seletor de layer
    private TextView tvSelectLayerTitle;

    // Botoes flutuantes
    private FloatingActionButton fabTools;

    // GraphicsOverlay
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;

    /**
     * Passed to the form header. Saving closes the form and keeps its values.
     */
    public ParameterRunnable onSaveAttributes()
    {
        return new ParameterRunnable()
        {
            @Override
            public void run()
            {
                toolEditAttributes_OnClose(true);
            }
        };
    }

    /**
     * Passed to the form header. Closing discards the form's changes.
     */
    public ParameterRunnable onCloseAttributes()
    {
        return new ParameterRunnable()
        {
            @Override
            public void run()
            {
                toolEditAttributes_OnClose(false);
            }
        };
    }

    private WorkflowEditTheme editTheme;

    public void toolMerge_OnClick()
    {
        //Seta a ferramenta de merge para selecionada
        selectTool(ToolEnum.MERGE);

        //Mensagem ao usuário
        showGenericInfo(getString(R.string.workflow_select_geometry_to_merge));

        // Both merge lists start empty each time the tool is chosen. Only the geometries are
        // seeded below, and the origin list stays empty here.
        currentWorkflowRequest.setMergeGeometries(new ArrayList<>());
        currentWorkflowRequest.setMergeGeometriesOrigin(new ArrayList<>());

        //Limpa os layers
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();

        //Recria as outras geometrias
        printOtherGeometries();

        //Adiciona as geometrias do WorkflowRequestGeometry no atributo mergegeometries e printa elas no layer
        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList())
        {
            currentWorkflowRequest.getMergeGeometries().add(geometry);
            Graphic editGraphic = new Graphic(geometry, getSelectedSymbol());
            graphicsLayerCurrentEdit.getGraphics().add(editGraphic);
        }
    }

    public void toolSplit_OnClick()
    {
        selectTool(ToolEnum.SPLIT);
    }

    public void toolCopyAttributes_OnClick()
    {
        selectTool(ToolEnum.COPY_ATTRIBUTES);
        //Inicialmente puxa a geometria atual do item selecionado e insere no layer extra
        Graphic extraGraphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getExtraSymbol());
        graphicsLayerExtra.getGraphics().add(extraGraphic);
        graphicsLayerCurrentEdit.getGraphics().clear();
        deleteUsedGeometriesFromLayer();
        showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));
    }

    public void toolEditAttributes_OnClick()
    {
        //Salva no requisito atual a geometria de trabalho atual
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

        //Seleciona a ferramenta de edição
        selectTool(ToolEnum.EDIT_ATTRIBUTES);

        // The form fragment is created once per request and reused on later openings.
        if (currentWorkflowRequest.getAttributeFragment() == null)
        {
            DynamicFormFragment attributeFragment = new DynamicFormFragment();

            attributeFragment
                    .setProcessDefinitionKey(workflowProcessDefinition.getId())
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes());

            currentWorkflowRequest.setAttributeFragment(attributeFragment);
        }

        refreshGISAttributes();

        //Com mais de uma geometria na solicitação, o count vem da lista de geometrias da segunda posição
        if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1)
            currentWorkflowRequest.getAttributeFragment().setCount(currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList().size());

        // Adiciona o fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.scroll_container, currentWorkflowRequest.getAttributeFragment(), "attributes");
        transaction.addToBackStack("attributes");
        transaction.commit();

        //Salva atributos antigos
        currentWorkflowRequest.setAttributeFragmentOld(currentWorkflowRequest.getAttributeFragment());

        //Coloca o fragment no estado padrão
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.scroll_container));

        if (listWorkflowRequest.size() > 1)
            bottomSheetBehavior.setPeekHeight((int) (210 * getContext().getResources().getDisplayMetrics().density + 0.5f));

        // Reopens the sheet in the state it last reported through the callback below, so paging
        // between requests keeps its expansion.
        bottomSheetBehavior.setState(bottomSheetState);

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                bottomSheetState = newState;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {

            }
        });

        //Oculta a toolbar e os botoes flutuantes
        toolbar.setVisibility(View.GONE);
        fabTools.hide();
    }

    public void toolEditAttributes_OnClose(boolean apply)
    {

        if (apply)
        {
            // On apply the current fragment becomes the baseline, so a later cancel restores these
            // values.
            currentWorkflowRequest.setAttributeFragmentOld(currentWorkflowRequest.getAttributeFragment());
            currentWorkflowRequest.setSavedAttributes(true);
            currentWorkflowRequest.setPendingChanges(true);

            //Se a solicitação estiver inativa
            if (currentWorkflowRequest.getAtivo().equals("N"))
            {
                listWorkflowRequestInactive.remove(currentWorkflowRequestInactivePosition);
                currentWorkflowRequestInactivePosition = -1;
                currentWorkflowRequest.setAtivo("S");
            }

            //Caso apply tenha sido marcado, significa que o usuário quer salvar as mudanças nos dados
            //então salva no requestgeometry
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        }
        else
        {
            //Reseta os dados no requisito
            currentWorkflowRequest.setAttributeFragment(currentWorkflowRequest.getAttributeFragmentOld());
        }

        // descarrega os dados do fragment atual
        currentWorkflowRequest.getAttributeFragment().prepareToDispose();

        //Remove o fragment atual
        FragmentManager fmanager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fmanager.beginTransaction();
        transaction.remove(currentWorkflowRequest.getAttributeFragment());
        transaction.commit();
        fmanager.popBackStack();

        //Mostra a toolbar novamente
        toolbar.setVisibility(View.VISIBLE);

        // The list holds copies, so the edited request is written back by position whether or not
        // changes were applied.
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

        //Desativa a ferramenta atual
        deselectTool();
    }

    public void forward()
    {
        toolEditAttributes_OnClose(false);

        // The 100 ms pause runs off the UI thread so the close transaction and back stack pop can
        // settle before the next request's form is added on the UI thread.
        new Thread(() -> {
            //aguarda o fragmento ser fechado
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            getActivity().runOnUiThread(() ->
            {
                ibItemNext_OnClick().onClick(null);
                toolEditAttributes_OnClick();
            });
        }).start();
    }

    public void back()
    {
        toolEditAttributes_OnClose(false);

        new Thread(() -> {
            //aguarda o fragmento ser fechado
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            getActivity().runOnUiThread(() ->
            {
                ibItemBack_OnClick().onClick(null);
                toolEditAttributes_OnClick();
            });
        }).start();

    }

    public void toolRegroup_OnClick()
    {
        // Regrouping needs at least two geometries. Otherwise the user is warned and the tools are
        // hidden.
        if (currentWorkflowRequestGeometry.getGeometryList().size() > 1)
        {
            selectTool(ToolEnum.REGROUP);

            try
            {
                graphicsLayerCurrentEdit.getGraphics().clear();

                Graphic editGraphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getExtraSymbol());
                graphicsLayerExtra.getGraphics().add(editGraphic);
                workflowReagrupar = new WorkflowReagrupar(mapView, getAreaUnit()).setSelectedSymbol(editTheme.getToolSelectedSymbol());

                PartCollection newMultiPart = new PartCollection(mapView.getSpatialReference());

                // Each original geometry becomes one part made of all its points in order. A
                // geometry that is not a Multipart throws ClassCastException, which the generic
                // catch below only prints.
                for (Geometry originalGeometry : currentWorkflowRequestGeometry.getGeometryList())
                {
                    Multipart multipart = (Multipart) originalGeometry;
                    ArrayList<Point> pointsOfPart = new ArrayList<>();
                    for (Point ponto : multipart.getParts().getPartsAsPoints())
                        pointsOfPart.add(ponto);
                    newMultiPart.add(new PointCollection(pointsOfPart));
                }

                // Any type other than POLYGON is rebuilt as a Polyline.
                Multipart geometryToAddOnMap = (geometryType == WorkflowGeometryType.POLYGON ?
                        new Polygon(newMultiPart)
                        : new Polyline(newMultiPart));

                workflowReagrupar.explodeGeometry(geometryToAddOnMap);

                //Mostra as informações dos status
                lnltPanelStatus.setVisibility(View.VISIBLE);

                //Inicializa a barra de status secundária
                txvwStatusTitle.setText(getContext().getText(R.string.msg_workflow_reagrupar_geometria_status_titulo));
                txvwStatusExtraInfoTitle.setText("0%");

                txvwStatusDescriptor.setText("-");

                lnltPanelStatusExtraInfo.setVisibility(View.VISIBLE);
                txvwStatusExtraInfoDescriptor.setText(getContext().getText(R.string.msg_workflow_reagrupar_geometria_status_percent_descript));
                workflowReagrupar.setOnGeometryChanged((p, a) ->
                {
                    // A zero area shows "-" and a zero percent shows "0", without going through
                    // rounding.
                    String area = a == 0.0 ? "-" : QuestionBuilder.roundValue(String.valueOf(a), "2");
                    String percent = p == 0.0 ? "0" : QuestionBuilder.roundValue(String.valueOf(p), "2");

                    try
                    {
                        double doublePercent = Double.parseDouble(percent);

                        // Only the rounded text is clamped. For example, p = 100.5 becomes "100".
                        // If parsing fails, the rounded value is shown unchanged.
                        if (doublePercent > 100)
                            percent = "100";
                    }
                    catch (Exception e)
                    {
                    }

                    txvwStatusDescriptor.setText(area + " " + getAreaUnit().getAbbreviation());
                    txvwStatusExtraInfoTitle.setText(percent + "%");
                });
            }
            catch (WorkflowReagrupar.ExplodeGeometryException e)
            {
                e.printStackTrace();
                DialogUtils.showErrorDialog(getContext(), getString(R.string.workflow_tool_title), e.getMessage());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            DialogUtils.showAlertDialog(this.getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_geometry));
            hideWorkflowTools();
        }
    }

    public void toolHistory_OnClick()
    {
        selectTool(ToolEnum.HISTORY);
    }

    public void toolNewItem_OnClick()
    {
        // The request being left is saved by position before the current reference is replaced.
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

        currentWorkflowRequest = new WorkflowRequest();
        currentWorkflowRequest.setAtivo("S");
        currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());

        // Inicia o formulário de edição de atributos
        DynamicFormFragment attributeFragment = new DynamicFormFragment();
        attributeFragment
                .setProcessDefinitionKey(workflowProcessDefinition.getId())
                .setWorkflowTool(this)
                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes());
        currentWorkflowRequest.setAttributeFragment(attributeFragment);
        // The new request goes to the end of the list, so its position is the size before the add
        // below.
        currentWorkflowRequestPosition = listWorkflowRequest.size();

        // Cria uma geometria vazia para o novo item
        currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
        currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        currentWorkflowRequestGeometryPosition = 0;
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        // A new item starts with no geometry, one blank GeoPoint, size 0.0 and geometry position
        // 0.
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setGeometrySize(0.0);
        currentWorkflowRequestGeometry.setSelectedPoint(null);

        // Both the request and the list receive clones, so later edits to the working objects must
        // be written back explicitly.
        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        listWorkflowRequest.add((WorkflowRequest) currentWorkflowRequest.clone());

        setItensBox();
        changeSelectedItemPath();
        hideWorkflowTools();

        // Para inserir em modo criar, já seta a ferramenta de editar vértice
        if (geometryOperation == WorkflowGeometryOperation.INSERT)
        {
            selectTool(ToolEnum.EDIT_VERTEX);
        }
    }

    public void toolDeleteItem_OnClick()
    {
        String strMsg = String.format(
                getString(R.string.workflow_tool_dlg_delete_request),
                String.valueOf(currentWorkflowRequestPosition + 1)
        );

        DialogUtils.showConfirmDialog(
                this.getContext(),
                getString(R.string.workflow_tool_title),
                strMsg,
                getString(R.string.label_confirmar),
                dialogDeleteRequestConfirm(),
                getString(R.string.label_cancel),
                dialogDeleteRequestCancel()
        );
    }

    private void deleteCurrentItem()
    {
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        // An edit code of -1 or lower means no stored record exists, so only the in-memory list
        // changes.
        if (currentWorkflowRequest.getCdWorkflowItemEdicao() > -1)
        {
            WorkflowItemEdicao old = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(currentWorkflowRequest.getCdWorkflowItemEdicao());
            if (old != null)
                Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(old);
        }
    }

    private void deleteInactiveItem(WorkflowRequest request)
    {
        listWorkflowRequestInactive.remove(request);
        if (request.getCdWorkflowItemEdicao() > -1)
        {
            WorkflowItemEdicao old = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(request.getCdWorkflowItemEdicao());
            if (old != null)
                Database.TABLE_WORKFLOW_ITEM_EDICAO.deleteWorkflowItemEdicao(old);
        }
    }

    private void inactivateCurrentItem()
    {
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        currentWorkflowRequest.setAtivo("N");
        listWorkflowRequestInactive.add((WorkflowRequest) currentWorkflowRequest.clone());
    }

    private DialogInterface.OnClickListener dialogDeleteRequestConfirm()
    {
        return (dialog, which) ->
        {
            try
            {
                // Origin dependencies are checked only for UPDATE, UPDATE_INSERT and AREA_SELECT.
                // Every other operation deletes the request outright.
                if (geometryOperation == WorkflowGeometryOperation.UPDATE || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT || geometryOperation == WorkflowGeometryOperation.AREA_SELECT)
                {
                    // The current request counts as a dependency when any other active request
                    // geometry shares at least one origin with it. In that case it is only
                    // inactivated, so the shared origin stays recorded.
                    boolean temDependencia = false;//Só seta true quando tiver uma origem nas outras geometrias que é igual à origem da atual

                    //Verifica se algum dos outros requests com geometrias tem a origem gerada pela atual, a atual vai ser depedencia se
                    //ao menos um outro request tiver uma origem que foi gerada por ela.
                    for (WorkflowRequest request : listWorkflowRequest)
                    {
                        if (temDependencia)
                            break;
                        for (WorkflowRequestGeometry requestGeometry : request.getWorkflowRequestGeometries())
                        {
                            if (temDependencia)
                                break;
                            if (!requestGeometry.equals(currentWorkflowRequestGeometry))
                            {
                                for (String origin : requestGeometry.getGeometryOrigin())
                                {
                                    if (currentWorkflowRequestGeometry.getGeometryOrigin().contains(origin))
                                    {
                                        temDependencia = true;
                                        break;//Não continua mais o loop, pois com uma origem igual, a depedencia já foi declarada
                                    }
                                }
                            }
                        }
                    }

                    // Without a dependency, inactive requests that share an origin with the
                    // current geometry are deleted together with it, including their stored edit
                    // records.
                    if (temDependencia)
                        inactivateCurrentItem();
                    else
                    {

                        //Caso tenha uma dependência a atual vai ser desativada, caso contário veja se alguma outra geometria é dependente da atual
                        //se for exclua.
                        for (int index = 0; index < listWorkflowRequestInactive.size(); index++)
                        {
                            WorkflowRequest invalidRequest = listWorkflowRequestInactive.get(index);

                            boolean depends = false;

                            // The loop stops at the first matching origin, so each inactive
                            // request is deleted at most once even when several of its origins
                            // match.
                            for (int invalidRequestGeometryCount = 0; invalidRequestGeometryCount < invalidRequest.getWorkflowRequestGeometries().size() && !depends; invalidRequestGeometryCount++)
                            {
                                WorkflowRequestGeometry invalidRequestGeometry = invalidRequest.getWorkflowRequestGeometries().get(invalidRequestGeometryCount);

                                for (int invalidGeometryCount = 0; invalidGeometryCount < invalidRequestGeometry.getGeometryOrigin().size(); invalidGeometryCount++)
                                {
                                    String invalidOrigin = invalidRequestGeometry.getGeometryOrigin().get(invalidGeometryCount);
                                    if (currentWorkflowRequestGeometry.getGeometryOrigin().contains(invalidOrigin))
                                    {
                                        deleteInactiveItem(invalidRequest);
                                        depends = true;
                                        break;
                                    }
                                }
                            }

                            //O item removido saiu da lista, então o próximo ocupa o mesmo índice
                            if (depends)
                                index--;
                        }
                        deleteCurrentItem();
                    }
                }
                else
                    deleteCurrentItem();

                deleteUsedGeometriesFromLayer();
                printInactiveGeometries();
                DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_delete_success_message));
                hideWorkflowTools();
                // Selection falls back to the last remaining active request. With none left,
                // get(-1) throws and the catch shows the delete error dialog.
                currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

                changeSelectedItemPath();
            }
            catch (Exception e)
            {
                DialogUtils.showErrorDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_delete_request_error));
            }
        };
    }

    private DialogInterface.OnClickListener dialogDeleteRequestCancel()
    {
        return (dialog, which) ->
        {

        };
    }

    public View.OnClickListener ibSelectLayerBack_OnClick()
    {
        return v ->
        {
            // Stepping back from layer 0 wraps to the last visible intersected layer. With 3
            // layers: 0 goes to 2, then 1, then 0.
            if (currentWorkflowRequest.getSelectedLayerToCopyGeometries() == 0)
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(currentWorkflowRequest.getVisibleIntersectedLayers() - 1);
            else
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(currentWorkflowRequest.getSelectedLayerToCopyGeometries() - 1);

            // getLayersToCopy and getCopyGeometries are indexed by the same selected-layer
            // position, which must stay below getVisibleIntersectedLayers.
            tvSelectLayerTitle.setText((CharSequence) currentWorkflowRequest.getLayersToCopy().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()));

            List<Geometry> listGeometry = (List<Geometry>) currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

            //Mostra a geometria da layer
            graphicsLayerCurrentEdit.getGraphics().clear();

            for (Geometry geometry : listGeometry)
            {
                Graphic graphic = new Graphic(geometry, editTheme.getToolSelectedSymbol());
                graphicsLayerCurrentEdit.getGraphics().add(graphic);
            }
        };
    }

    public View.OnClickListener ibSelectLayerNext_OnClick()
    {
        return v ->
        {
            // Stepping forward from the last visible layer wraps to 0. With 3 layers: 2 goes to 0.
            if (currentWorkflowRequest.getSelectedLayerToCopyGeometries() == (currentWorkflowRequest.getVisibleIntersectedLayers() - 1))
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
            else
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(currentWorkflowRequest.getSelectedLayerToCopyGeometries() + 1);

            tvSelectLayerTitle.setText((CharSequence) currentWorkflowRequest.getLayersToCopy().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()));

            List<Geometry> listGeometry = (List<Geometry>) currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

            //Mostra a geometria da layer
            graphicsLayerCurrentEdit.getGraphics().clear();

            for (Geometry geometry : listGeometry)
            {
                Graphic graphic = new Graphic(geometry, editTheme.getToolSelectedSymbol());
                graphicsLayerCurrentEdit.getGraphics().add(graphic);
            }
        };
    }

}

package br.evvotec.gisagri.fragments.tools;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.UserPreference;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowReagrupar;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartInfos;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Map tool that edits workflow requests. Active requests live in listWorkflowRequest and inactive
 * ones ("N") in listWorkflowRequestInactive. The current* fields hold the request and geometry
 * being edited, selected by the matching position fields, where -1 means nothing is selected.
 */
public class WorkflowTool extends FragmentTool {

  private static int TOUCH_BUFFER = 10;

  private final String taskKeyStartConst = "Start";
  /**
   * taskKey is static, so its value is shared by every WorkflowTool instance.
   */
  private static String taskKey;

  public WorkflowProcessDefinition workflowProcessDefinition;

  private WorkflowGeometryOperation geometryOperation;

  private WorkflowGeometryType geometryType;

  public static final String WORKFLOW_FIELD_FILTER = "CD_UNIDADE_GESTAO";

  /**
   * The DAO query runs as a field initializer, so it executes each time an instance is created,
   * including through newInstance.
   */
  private List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();

  private WorkflowTools workflowTools;

  private WorkflowEdicao workflowEdicao;

  private WorkflowMapa workflowMapa;

  private WorkflowReagrupar workflowReagrupar;

  private FeatureLayer workflowLayer;

  private GraphicsOverlay graphicsLayerAffectedArea;

  private GraphicsOverlay graphicsLayerExtra;

  private GraphicsOverlay graphicsLayerSubFormGeometryExtra;

  private GraphicsOverlay graphicsLayerDrawTool;

  //graphicslayer to draw current editing geometry
  private GraphicsOverlay graphicsLayerCurrentEdit;

  //graphicslayer historico
  private GraphicsOverlay graphicsLayerCurrentEditHist;

  //graphicslayer to draw all item paths of workflow layer
  private GraphicsOverlay graphicsLayerAllItemPaths;


  //graphicslayer to draw inactive geometries from workflow layer
  private GraphicsOverlay graphicsLayerInactive;

  //graphicslayer to draw splitted line from split tool
  private GraphicsOverlay graphicsLayerSplit;

  private static int POLYGON_ZOOM_DISTANCE = 100;

  private static int POINT_ZOOM_DISTANCE = 40;

  private static int POLYGONSUBFORM_ZOOM_DISTANCE = 40;

  private static int DEFAULT_AUTO_COLLECT_TIME = 5;

  private static int TIME_TO_WAIT_GPS_CALIBRATE = 5;

  private Timer timerGPSAuto;

  private Integer intervalo;

  private TextView tvItens;

  private TextView txvwPainelInfo;

  private LinearLayout llItens;

  private static boolean isDraft = false;

  private TextView tvItemDate;

  private List<WorkflowEditTheme> editThemes;

  private WorkflowEditTheme editTheme;

  private TextView txvwStatusTitle;
  private TextView txvwStatusDescriptor;

  private TextView txvwStatusExtraInfoTitle;
  private TextView txvwStatusExtraInfoDescriptor;

  private LinearLayout lnltPanelStatusExtraInfo;

  private LinearLayout lnltPanelStatus;

  private LinearLayout llIntersect;

  private LinearLayout lnltPanelInfo;

  private LinearLayout llEditVertex;

  private LinearLayout llAutoCollect;

  private LinearLayout llSplit;

  private LinearLayout llSelectByDrawing;

  private LinearLayout llSelectLayer;

  ImageButton ibIntersectUndo;

  ImageButton ibIntersectRedo;

  ImageButton ibIntersectAutoCollect;

  ImageButton ibIntersectAddGpsPoint;

  ImageButton ibSelectByDrawingUndo;

  ImageButton ibSelectByDrawingRedo;

  ImageButton ibSelectByDrawingAutoCollect;

  ImageButton ibSelectByDrawingAddGpsPoint;

  ImageButton ibEditVertexUndo;

  ImageButton ibEditVertexRedo;

  ImageButton ibEditVertexNewPart;

  ImageButton ibEditVertexAddGpsPoint;

  ImageButton ibEditVertexClear;

  ImageButton ibSplitUndo;

  ImageButton ibSplitRedo;

  ImageButton ibSplitClear;

  ImageButton ibSplitAutoCollect;

  ImageButton ibAutoCollectPlay;

  ImageButton ibAutoCollectPause;

  ImageButton ibCancel;

  ImageButton ibConfirm;

  private Button btnButtonMultigeometry;



  private Geometry originalGeometry;

  private GeometryPartsInfoManager partsInfoManager;

  private Map<String, Object> extraFlags;

  private ToolEnum selectedTool;

  private MapView mapView;

  private Toolbar toolbar;

  private FloatingActionButton fabTools;

  private ImageButton ibSelectLayerNext;
  private ImageButton ibSelectLayerBack;

  private ImageButton ibItemNext;
  private ImageButton ibItemBack;

  private TextView tvSelectLayerTitle;

  private NavigationCallback navigationCallback;

  private SearchTool searchTool;

  private String unidadeGestaoFilter;

  public String workflowEdicaoNome;

  private String workflowMapaFilter;

  TextView tvDistancia;

  TextView tvArea;

  TextView tvPerimetro;

  TextView tvDistanciaTotal;

  TextView tvAreaTotal;

  TextView tvPerimetroTotal;

  LinearLayout layoutDistancia;

  LinearLayout layoutArea;

  LinearLayout layoutPerimetro;

  LinearLayout layoutDistanciaTotal;

  LinearLayout layoutAreaTotal;

  LinearLayout layoutPerimetroTotal;

  LinearLayout layoutEmpty;

  LinearLayout layoutPartes;

  private HashMap<Layer, Boolean> originalLayerVisibility;


  //flag to allow user to use edit tools on any layer
  private boolean editableLayerOnly = true;

  //show point in the middle of lines to create new vertex to the line
  private boolean showMiddleVertex = true;

  Geometry auxNewGeometry;

  GeometryPartInfos auxNewAffectedAreaPartInfos;

  ArrayList<Geometry> auxNewAffectedAreaGeometries = new ArrayList<>();

  boolean swichedNewAffectedAreaCollectMode;

  //cached data from any geometry editing
  //one item for each geometry part
  //geo data control (undo/redo)
  ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();

  private HashMap<Integer, Boolean> cachedDeletes = new HashMap<>();

  private boolean isGeometryDeleted = false;

  /**
   * Static fields resolve their colors once, when the class is initialized, not per instance.
   */
  private static int LINE_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_line_split);

  private static int LAST_VERTEX_SPLIT_COLOR = ResourcesUtil.getColorFromResources(R.color.workflow_last_vertex_split);


  int currentPosition = -1;

  int cachedPositionBeforeAutoCollect = -1;

  private View.OnTouchListener oldSingleTapListener;

  private LinearLayout llTolbox;

  Geometry auxIntersectedGeometries;

  private List<Geometry> overlapedGeometriesAux = new ArrayList<>();

  private double gpsBuffer;

  private int bottomSheetState = 3;

  public boolean isWorkflowToolsVisible = false;

  public boolean isSearchToolVisible = false;

  //controlar o idrequest atual selecionado anteriormente
  public int currentWorkflowRequestPosition = -1;

  //próxima posição do workflove uma vez que estamos fazendo a cópia do mesmo
  public int workflowReqPosFromCopyLitFormData = 0;

  public List<WorkflowRequest> listWorkflowRequest;

  //list para armazenar os fazenda inativas/draft
  public List<WorkflowRequest> listWorkflowRequestInactive;

  public int currentWorkflowRequestInactivePosition = -1;

  /**
   * Throws IndexOutOfBoundsException while the position is -1 or beyond the list size; newInstance
   * sets it to 0.
   */
  public WorkflowRequest getCurrentWorkflowRequest() {
    return listWorkflowRequest.get(currentWorkflowRequestPosition);
  }

  private WorkflowRequest getCurrentWorkflowRequestInactive() {
    return listWorkflowRequestInactive.get(currentWorkflowRequestInactivePosition);
  }

  //qual o request geometry atual selecionado
  public WorkflowRequestGeometry currentWorkflowRequestGeometry;

  public int currentWorkflowRequestGeometryPosition = -1;

  /**
   * Both currentWorkflowRequestPosition and currentWorkflowRequestGeometryPosition must be valid
   * indexes for this to return.
   */
  private WorkflowRequestGeometry getcurrentWorkflowRequestGeometry(){
    return getCurrentWorkflowRequest().getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
  }

  public WorkflowRequest currentWorkflowRequest;

  public static WorkflowTool newInstance(WorkflowProcessDefinition workflowProcessDefinition,
      WorkflowGeometryOperation geometryOperation, WorkflowGeometryType geometryType,
      Map<String, Object> extraFlags) {
    // isDraft is static, so this reset also applies to any other WorkflowTool instance that is
    // still alive.
    isDraft = false;
    WorkflowTool workflowTool = new WorkflowTool();
    workflowTool.workflowProcessDefinition = workflowProcessDefinition;
    workflowTool.geometryOperation = geometryOperation;
    workflowTool.geometryType = geometryType;
    workflowTool.extraFlags = extraFlags;

      //nova lista, de forma que não seja null
      workflowTool.listWorkflowRequest = new ArrayList<>();

    //inicia a lista de inactive
        workflowTool.listWorkflowRequestInactive = new ArrayList<>();

    //######################INICIA ITEM COM ATRIBUTOS##########################
    workflowTool.currentWorkflowRequest = new WorkflowRequest();
    // Position 0 matches the single request added to listWorkflowRequest at the end of this
    // method, which getCurrentWorkflowRequest depends on.
    workflowTool.currentWorkflowRequestPosition = 0;
    //seta programaticamente p/ Sim a fazenda principa
    workflowTool.currentWorkflowRequest.setAtivo("S");

    //inicia sem nenhuma feature selecionada
    workflowTool.currentWorkflowRequest.setHasSelectedFeature(false);
    workflowTool.currentWorkflowRequest.setIsNewRequest(true);
    workflowTool.currentWorkflowRequest.setSavedAttributes(false);
    workflowTool.currentWorkflowRequest.setPendingChanges(false);

    workflowTool.currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());

    //inicia e seta a fragment
    workflowTool.currentWorkflowRequest.setAttributeFragment(new DynamicFormFragment()
        .setProcessDefinitionKey(workflowTool.workflowProcessDefinition.getId())
        .setWorkflowTool(workflowTool)
        .setDynamicFormHeaderActions(workflowTool.workflowProcessDefinition.getName(),
            workflowTool.onSaveAttributes(), workflowTool.onCloseAttributes()));

    //######################FIM INICIA ITEM COM ATRIBUTOS##########################

    //######################INICA COM A GEOMETRY###################################

    workflowTool.currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
    workflowTool.currentWorkflowRequestGeometry.setCurrentGeometry(null);
    workflowTool.currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
    workflowTool.currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
    workflowTool.currentWorkflowRequestGeometryPosition = 0;
    // The empty GeoPoint added next guarantees that index 0 exists, since ibConfirm reads
    // getGeoPoints().get(0) without checking the size first.
    workflowTool.currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());

    //coloca o primeir geo
    workflowTool.currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
    workflowTool.currentWorkflowRequestGeometry.setGeometrySize(0.0);
    workflowTool.currentWorkflowRequestGeometry.setSelectedPoint(null);

    //######################FIM INICA COM A GEOMETRY###################################


    //adiciona de forma vazia
    workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) workflowTool.currentWorkflowRequestGeometry.clone());
    // The lists receive the clone() results rather than the working objects, so
    // currentWorkflowRequest and currentWorkflowRequestGeometry act as working copies. Edits reach
    // the list only when written back, as ibConfirm does with set() at the current positions.
    workflowTool.listWorkflowRequest.add((WorkflowRequest) workflowTool.currentWorkflowRequest.clone());




    return workflowTool;
  }

  public void setNavigationCallback(NavigationCallback navigationCallback) {
    this.navigationCallback = navigationCallback;
  }

  /**
   * Nothing happens unless isValidGeometry passes. The geometry is written back only when a
   * current geometry exists and its first part has points. After that the selected tool's action
   * runs either way.
   */
  private View.OnClickListener ibConfirm_OnClick = view -> {
    if (!isValidGeometry()) {
      return;
    }

    //seta na geometria
    if(currentWorkflowRequestGeometry.getCurrentGeometry() != null &&
        !currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty()){

      //atualiza aqui no request
      if(currentWorkflowRequest.getAtivo().equals("N")){
        // remove(int) removes by index, so currentWorkflowRequestInactivePosition must point at
        // this same request. The position is then set to -1, and any later
        // getCurrentWorkflowRequestInactive call throws until it is set again.
        listWorkflowRequestInactive.remove(currentWorkflowRequestInactivePosition);

        currentWorkflowRequestInactivePosition=-1;
        currentWorkflowRequest.setAtivo("S");
      }

      currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,(WorkflowRequestGeometry)currentWorkflowRequestGeometry.clone());
    }


    // Switching on a null selectedTool throws NullPointerException, so a tool must already be
    // selected before confirm is enabled.
    switch (selectedTool) {
      case MERGE:
        mergeFeatures();
        break;
      case EDIT_ATTRIBUTES:
        deselectTool();
        break;
      case COPY_ATTRIBUTES:
        deselectTool();
        break;
      case COPY_GEOMETRY:
        copyGeometry();
        break;
      case EDIT_VERTEX:
      // EDIT_VERTEX falls through and is handled the same way as AUTO_COLLECT.
      case AUTO_COLLECT:
        //check if its new affected area, create the part and after that confirm the vertex
        if (isNewAffectedArea() && geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
          startNewPart(true, false);
        }
        editVertexConfirm();
        break;
      case NONE:
        editVertexConfirm();
        break;
      case NEW_GEOMETRY:
        deselectTool();
        break;
      case NEW_ITEM:
        deselectTool();
        break;
      case SELECT_ITEM:
        deselectTool();
        break;
      case REGROUP:
        regroupFeatures(workflowReagrupar.getGeometries(),
            workflowReagrupar.getRemainderGeometries(currentWorkflowRequestGeometry.getGeometryList()));
        break;
      case SPLIT:
        splitFeatures();
        break;
      // Leaving an auto-collect sub-mode stops GPS and the timer, returns to the parent tool and
      // drops the cached position. setUpOptions runs last so it sees the restored tool. The
      // SELECT_BY_DRAWING and INTERSECT variants below follow the same order.
      case SPLIT_AUTO_COLLECT:
        llSplit.setVisibility(View.VISIBLE);
        llAutoCollect.setVisibility(View.GONE);
        if (mapView.getLocationDisplay().isStarted()){
          mapView.getLocationDisplay().stop();
        }
        // A cancelled java.util.Timer cannot schedule tasks again, so the next auto-collect needs
        // a new Timer instance.
        if (timerGPSAuto != null)
          timerGPSAuto.cancel();

        //previous tool
        selectedTool = ToolEnum.SPLIT;
        //disable any position cached
        cachedPositionBeforeAutoCollect = -1;
        setUpOptions();
        break;
      case SELECT_BY_DRAWING:
        selectByDrawing();
        break;
      case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
        selectProperties();
        break;
      case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
        selectCopiedProperties();
        break;
      case SELECT_BY_DRAWING_AUTO_COLLECT:
        llSelectByDrawing.setVisibility(View.VISIBLE);
        llAutoCollect.setVisibility(View.GONE);
        if (mapView.getLocationDisplay().isStarted()){
          mapView.getLocationDisplay().stop();
        }
        if (timerGPSAuto != null)
          timerGPSAuto.cancel();

        //previous tool
        selectedTool = ToolEnum.SELECT_BY_DRAWING;
        //disable any position cached
        cachedPositionBeforeAutoCollect = -1;
        setUpOptions();
        break;
      case HISTORY:
        deselectTool();
        break;
      case INTERSECT:
        intersect();
        break;
      case INTERSECT_AUTO_COLLECT:
        llIntersect.setVisibility(View.VISIBLE);
        llAutoCollect.setVisibility(View.GONE);
        if (mapView.getLocationDisplay().isStarted()){
          mapView.getLocationDisplay().stop();
        }
        if (timerGPSAuto != null)
          timerGPSAuto.cancel();

        //previous tool
        selectedTool = ToolEnum.INTERSECT;
        //disable any position cached
        cachedPositionBeforeAutoCollect = -1;
        setUpOptions();

        break;
    }


    // This runs after the switch, so it sees selectedTool as the switch left it. In the
    // auto-collect cases, that is already the parent tool.
    if ((geometryOperation == WorkflowGeometryOperation.UPDATE
        || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT
        || geometryOperation == WorkflowGeometryOperation.AREA_SELECT)
        && currentWorkflowRequest.hasSpatialUpdate()) {
      // Used geometries are kept on the layer when a merged item is only being picked for its
      // properties. Inactive geometries are redrawn in every case that reaches this block.
      if(selectedTool != ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES)
        deleteUsedGeometriesFromLayer();

      printInactiveGeometries();
    }


  };

  private View.OnClickListener searchBackOnClick = view -> toolSearch_OnClose();

}

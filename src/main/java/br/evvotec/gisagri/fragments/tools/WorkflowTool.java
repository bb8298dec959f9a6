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
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessoMapa;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;
import android.util.Log;
import android.widget.Toast;
import br.evvotec.gisagri.utils.ArcGISSDKWorkAround;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.MapUtils;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.symbology.Renderer;
import com.google.gson.Gson;
import java.io.File;
import java.text.SimpleDateFormat;
import android.content.DialogInterface;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import java.util.concurrent.ExecutionException;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.mapping.GeoElement;
import br.evvotec.gisagri.utils.GPSUtils;
import com.esri.arcgisruntime.geometry.PointCollection;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import java.util.TimerTask;
import com.esri.arcgisruntime.geometry.PartCollection;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import java.util.Collections;
import br.evvotec.gisagri.utils.TipButtonAction;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Part;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import br.evvotec.gisagri.models.OverlapedGeometry;
import java.text.DecimalFormat;
import android.widget.CheckBox;
import br.evvotec.gisagri.components.CustomNumberPicker;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.questionBuilder.QuestionBuilder;
import android.widget.EditText;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;
import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.GeodeticDistanceResult;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Unit;
import java.text.NumberFormat;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.OpenStreetMapLayer;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import java.util.LinkedList;
import android.view.MotionEvent;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;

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

    public static WorkflowTool newDraftInstance(WorkflowEdicao workflowEdicao,
                                                   WorkflowProcessDefinition workflowProcessDefinition,
                                                   WorkflowGeometryOperation geometryOperation,
                                                   WorkflowGeometryType geometryType,
                                                   Map<String,Object> extraFlags){
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowEdicao.getWorkflowItemEdicaoList();
        // The flag is set before the empty-list check, so the empty path also switches draft mode
        // on.
        isDraft = true;
        // With no items, the tool is built by newInstance and only the name is copied from the
        // edition.
        if (workflowItemEdicaoList==null||workflowItemEdicaoList.size()<=0){
            WorkflowTool workflowTool = newInstance(workflowProcessDefinition, geometryOperation, geometryType, extraFlags);
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            return workflowTool;
        } else {
            WorkflowTool workflowTool = new WorkflowTool();
            // The task key is taken from the first item only and is used for all items.
            taskKey = workflowItemEdicaoList.get(0).getTaskKey();

            workflowTool.workflowProcessDefinition = workflowProcessDefinition;
            workflowTool.geometryOperation = geometryOperation;
            workflowTool.geometryType = geometryType;
            workflowTool.extraFlags = extraFlags;
            workflowTool.workflowEdicao = workflowEdicao;
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            workflowTool.listWorkflowRequest = new ArrayList<>();
            workflowTool.listWorkflowRequestInactive = new ArrayList<>();
            // The form template is read once per tool with -1L and the first item's task key, and
            // every item is bound against it.
            ArrayList<WorkflowFormData> formData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L,taskKey,false);
            for (WorkflowItemEdicao workflowItemEdicao : workflowItemEdicaoList) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao());
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setAtivo(workflowItemEdicao.getAtivo());
                boolean spatialUpdate = false;
                HashMap<String, Object> attributes = new HashMap<>();
                List<WorkflowResposta> listaResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(workflowItemEdicao.getCdWorkflowItemEdicao());
                for (WorkflowResposta respostaWorflow : listaResposta){
                    attributes.put(respostaWorflow.getIdQuestao(), respostaWorflow.getResposta());
                    // Boolean.valueOf is true only for "true" in any case, so "S" or "1" leave the
                    // flag false. A null answer is skipped, and with repeated rows the last one
                    // wins.
                    if (respostaWorflow.getIdQuestao().equals("flag_spatial_update")){
                        if(respostaWorflow.getResposta() != null){
                            spatialUpdate = Boolean.valueOf(respostaWorflow.getResposta());
                        }
                    }
                }
                List<WorkflowGeometria> listaGeometria = workflowItemEdicao.getGeometriaJsonList();
                for (WorkflowGeometria workflowGeometria : listaGeometria) {
                    WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
                    workflowRequestGeometry.setCdWorkflowGeometria(workflowGeometria.getCdWorkflowGeometria());
                    workflowRequestGeometry.setGeometryList(new ArrayList<>());
                    workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    // One attributes map is shared by every geometry of this request, so changing
                    // it through one geometry shows in all of them.
                    workflowRequestGeometry.setAttributes(attributes);
                    // A geometry counts as new only under UPDATE_INSERT and only when it has no
                    // origin entries.
                    boolean isNewGeo = geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && workflowGeometria.getWorkflowGeometriaOrigemList().size() == 0;
                    workflowRequestGeometry.setNewGeo(isNewGeo);
                    workflowRequestGeometry.setSpatialUpdate(spatialUpdate);
                    for (Geometry geometry : workflowGeometria.getGeometries(geometryType)) {
                        Geometry gCopy = workflowTool.copyGeometry(geometry);
                        workflowRequestGeometry.getGeometryList().add(gCopy);
                    }
                    double originalGeometrySize =0;
                    for (WorkflowGeometriaOrigem geomOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        workflowRequestGeometry.getGeometryOrigin().add(geomOrigem.getChaveGeometria());
                        // The origin sizes are summed. For example, origins of 2.5 and 1.5 give an
                        // original size of 4.0, while geometrySize is reset to 0.0 below.
                        originalGeometrySize += geomOrigem.getOriginalSize();
                    }
                    workflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);
                    // A geometry whose list is empty is not added to the request at all.
                    if (workflowRequestGeometry.getGeometryList().size() > 0) {
                        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        // The current geometry is a detached copy of the last list entry, so
                        // editing it leaves the stored list untouched.
                        workflowRequestGeometry.setCurrentGeometry(workflowTool.copyGeometry(workflowRequestGeometry.getGeometryList().get(workflowRequestGeometry.getGeometryList().size() - 1)));
                        // For POINT, a single GeoPoint holds every point. A Point adds one and a
                        // Multipoint adds each of its points. Any other type leaves that GeoPoint
                        // empty.
                        if (geometryType == WorkflowGeometryType.POINT) {
                            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Point) {
                                Point point = (Point) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                            } else if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Multipoint) {
                                for (Point point : ((Multipoint) workflowRequestGeometry.getCurrentGeometry()).getPoints()) {
                                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                                }
                            }
                        } else {
                            // Non-point types must be Multipart, or the cast throws
                            // ClassCastException. There is one GeoPoint per part. For example, a
                            // polygon with rings of 5 and 4 points gives GeoPoint(0) with 5 points
                            // and GeoPoint(1) with 4.
                            Multipart mp = (Multipart) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                            for (int i = 0; i < mp.getParts().size(); i++) {
                                workflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
                                for (int j = 0; j < mp.getParts().get(i).getPointCount(); j++) {
                                    workflowRequestGeometry.getGeoPoints().get(i).getPoints().add(mp.getParts().get(i).getPoint(j));
                                }
                            }
                        }
                        workflowRequestGeometry.setSelectedPoint(null);
                        workflowRequestGeometry.setGeometrySize(0.0);
                        workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);
                    }
                }
                // Each request gets its own form fragment bound to its own answers. All of them
                // share the formData template loaded once above.
                workflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao())
                                .setProcessDefinitionKey(workflowProcessDefinition.getId(), bindRespostaToListFormData(formData, listaResposta))
                                .setWorkflowTool(workflowTool)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), workflowTool.onSaveAttributes(), workflowTool.onCloseAttributes())
                                .setTaskKey(taskKey)
                );
                // This runs before the geometry and active checks, so it also runs for requests
                // that are later dropped.
                workflowTool.refreshGISAttributes(workflowRequest);
                // A request with no usable geometry is dropped from both lists, even though its
                // form fragment was already built. Only "S" counts as active, and a null
                // getAtivo() throws here.
                if (workflowRequest.getWorkflowRequestGeometries().size()>0) {
                    if(workflowRequest.getAtivo().equals("S")) {
                        workflowTool.listWorkflowRequest.add(workflowRequest);
                    }
                    else{
                        workflowTool.listWorkflowRequestInactive.add(workflowRequest);
                    }
                }
            }

            // Precondition: at least one active request with geometries. Otherwise size() - 1 is
            // -1 and get(-1) throws IndexOutOfBoundsException.
            workflowTool.currentWorkflowRequestPosition = workflowTool.listWorkflowRequest.size() - 1;
            workflowTool.currentWorkflowRequest = workflowTool.listWorkflowRequest.get(workflowTool.currentWorkflowRequestPosition);
            // The list holds only requests with at least one geometry, so this index is never -1
            // here. The last geometry becomes the current one.
            workflowTool.currentWorkflowRequestGeometryPosition = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size()-1;
            workflowTool.currentWorkflowRequestGeometry = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().get(workflowTool.currentWorkflowRequestGeometryPosition);
            return workflowTool;
        }
    }


    /**
     * This follows the same steps as newDraftInstance. It reads answers from
     * TABLE_GIS_WORKFLOW_RESPOSTA and sets their ids to -1L before binding.
     */
    public static WorkflowTool newTaskInstance(WorkflowEdicao workflowEdicao,
                                                  WorkflowProcessDefinition workflowProcessDefinition,
                                                  WorkflowGeometryOperation geometryOperation,
                                                  WorkflowGeometryType geometryType,
                                                  Map<String,Object> extraFlags) {
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowEdicao.getWorkflowItemEdicaoList();
        // The flag is cleared before the empty-list check, so the empty path also leaves draft
        // mode.
        isDraft = false;
        if (workflowItemEdicaoList == null || workflowItemEdicaoList.size()<=0) {
            WorkflowTool workflowTool = newInstance(workflowProcessDefinition, geometryOperation, geometryType, extraFlags);
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            return workflowTool;
        }else {
            WorkflowTool workflowTool = new WorkflowTool();
            taskKey = workflowItemEdicaoList.get(0).getTaskKey();

            workflowTool.workflowProcessDefinition = workflowProcessDefinition;
            workflowTool.geometryOperation = geometryOperation;
            workflowTool.geometryType = geometryType;
            workflowTool.extraFlags = extraFlags;
            workflowTool.workflowEdicao = workflowEdicao;
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            workflowTool.listWorkflowRequest = new ArrayList<>();
            workflowTool.listWorkflowRequestInactive = new ArrayList<>();

            ArrayList<WorkflowFormData> formData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(),-1L,taskKey,false);
            for (WorkflowItemEdicao workflowItemEdicao : workflowItemEdicaoList) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao());
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setAtivo(workflowItemEdicao.getAtivo());
                boolean spatialUpdate = false;
                HashMap<String, Object> attributes = new HashMap<>();
                // Unlike the draft path, answers come from the GIS answer table.
                List<WorkflowResposta> listaResposta = Database.TABLE_GIS_WORKFLOW_RESPOSTA.getListaResposta(workflowItemEdicao.getCdWorkflowItemEdicao());
                for (WorkflowResposta respostaWorflow : listaResposta){
                    attributes.put(respostaWorflow.getIdQuestao(), respostaWorflow.getResposta());
                    // -1L is the same id given to answers built in bindRespostaToListFormData.
                    // These answer objects then go into the form with those ids.
                    respostaWorflow.setCdWorkflowResposta(-1L);
                    respostaWorflow.setCdWorkflowItemEdicao(-1L);
                    if (respostaWorflow.getIdQuestao().equals("flag_spatial_update")){
                        if(respostaWorflow.getResposta() != null){
                            spatialUpdate = Boolean.valueOf(respostaWorflow.getResposta());
                        }
                    }
                }
                List<WorkflowGeometria> listaGeometria = workflowItemEdicao.getGeometriaJsonList();
                for (WorkflowGeometria workflowGeometria : listaGeometria) {
                    WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
                    workflowRequestGeometry.setCdWorkflowGeometria(workflowGeometria.getCdWorkflowGeometria());
                    workflowRequestGeometry.setGeometryList(new ArrayList<>());
                    workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    workflowRequestGeometry.setAttributes(attributes);
                    boolean isNewGeo = geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && workflowGeometria.getWorkflowGeometriaOrigemList().size() == 0;
                    workflowRequestGeometry.setNewGeo(isNewGeo);
                    workflowRequestGeometry.setSpatialUpdate(spatialUpdate);
                    for (Geometry geometry : workflowGeometria.getGeometries(geometryType)) {
                        Geometry gCopy = workflowTool.copyGeometry(geometry);
                        workflowRequestGeometry.getGeometryList().add(gCopy);
                    }
                    double originalGeometrySize =0;
                    for (WorkflowGeometriaOrigem geomOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        workflowRequestGeometry.getGeometryOrigin().add(geomOrigem.getChaveGeometria());
                        originalGeometrySize += geomOrigem.getOriginalSize();
                    }
                    workflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);
                    if (workflowRequestGeometry.getGeometryList().size() > 0) {
                        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        workflowRequestGeometry.setCurrentGeometry(workflowTool.copyGeometry(workflowRequestGeometry.getGeometryList().get(workflowRequestGeometry.getGeometryList().size() - 1)));
                        if (geometryType == WorkflowGeometryType.POINT) {
                            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Point) {
                                Point point = (Point) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                            } else if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Multipoint) {
                                for (Point point : ((Multipoint) workflowRequestGeometry.getCurrentGeometry()).getPoints()) {
                                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                                }
                            }
                        } else {
                            Multipart mp = (Multipart) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                            for (int i = 0; i < mp.getParts().size(); i++) {
                                workflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
                                for (int j = 0; j < mp.getParts().get(i).getPointCount(); j++) {
                                    workflowRequestGeometry.getGeoPoints().get(i).getPoints().add(mp.getParts().get(i).getPoint(j));
                                }
                            }
                        }
                        workflowRequestGeometry.setSelectedPoint(null);
                        workflowRequestGeometry.setGeometrySize(0.0);
                        workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);
                    }
                }
                workflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao())
                                .setProcessDefinitionKey(workflowProcessDefinition.getId(), bindRespostaToListFormData(formData, listaResposta))
                                .setWorkflowTool(workflowTool)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), workflowTool.onSaveAttributes(), workflowTool.onCloseAttributes())
                                .setTaskKey(taskKey)
                );
                workflowTool.refreshGISAttributes(workflowRequest);
                if (workflowRequest.getWorkflowRequestGeometries().size()>0) {
                    if(workflowRequest.getAtivo().equals("S")) {
                        workflowTool.listWorkflowRequest.add(workflowRequest);
                    }
                    else{
                        workflowTool.listWorkflowRequestInactive.add(workflowRequest);
                    }
                }
            }
            workflowTool.currentWorkflowRequestPosition = workflowTool.listWorkflowRequest.size() - 1;
            workflowTool.currentWorkflowRequest = workflowTool.listWorkflowRequest.get(workflowTool.currentWorkflowRequestPosition);
            workflowTool.currentWorkflowRequestGeometryPosition = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size()-1;
            workflowTool.currentWorkflowRequestGeometry = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().get(workflowTool.currentWorkflowRequestGeometryPosition);
            return workflowTool;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets vector drawables load from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_workflow_tool, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        // The edit action is hidden whenever the menu is built.
        menu.findItem(R.id.action_workflow_edit).setVisible(false);

        if(isNewAffectedArea()){
            menu.findItem(R.id.action_workflow_affected_area_collect_mode).setVisible(true);
        }else{
            menu.findItem(R.id.action_workflow_affected_area_collect_mode).setVisible(false);
        }
    }

    /**
     * The collect-mode menu action is shown only when the affected-area flag is set and the
     * geometry type is POLYGON.
     */
    boolean isNewAffectedArea() {
        return hasFlagAffectedArea() && geometryType == WorkflowGeometryType.POLYGON;
    }

    public void collapseDynamicFormFragment(){
        // This needs the fragment to be attached and the layout to contain scroll_container.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.scroll_container));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Each call replaces any earlier callback, so only the latest one updates
        // bottomSheetState.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                bottomSheetState = newState;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    public void clearSelectedSubFormGeometry(){
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();
    }
    /**
     * The geometry always comes from the request's second geometry entry, index 1. position
     * indexes into that entry's geometry list, so the request needs at least two entries.
     */
    public void zoomToSubFormGeometry(int position){
        Geometry geometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList().get(position);
        changeSelectedItemPath();
        // Clearing first keeps only one highlighted geometry on the overlay.
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();
        // If building or adding a symbol fails, the error is only logged and the zoom below still
        // runs.
        try {
            SimpleMarkerSymbol simpleMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 10);
            SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(100, 231, 76, 60), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, mapView.getSelectionProperties().getColor(), 4));
            SimpleLineSymbol simpleLineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.alizarin), 1);

            // Anything other than POINT or LINE is drawn with the fill symbol.
            if(geometryType == WorkflowGeometryType.POINT)
            {graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleMarkerSymbol));}
            else if(geometryType == WorkflowGeometryType.LINE){
                graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleLineSymbol));
            }else
            {graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleFillSymbol));}
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The buffer gives the extent a margin, so a single point still gets an area to zoom to.
        // The distance is in the geometry's spatial reference units.
        Geometry g = GeometryEngine.buffer(geometry, POLYGONSUBFORM_ZOOM_DISTANCE);
        mapView.setViewpointAsync(new Viewpoint(g.getExtent()));

    }

    /**
     * A JSON round trip gives a separate Geometry instance that shares nothing with the source.
     */
    private Geometry copyGeometry(Geometry geometry) {
        return Geometry.fromJson(geometry.toJson());
    }

    /**
     * Returns one clone per template entry, with its matching answers attached. Side effects: each
     * template entry's answer list is reset to empty, and null answers in listResposta are changed
     * to "" in place.
     */
    private static List<WorkflowFormData> bindRespostaToListFormData(ArrayList<WorkflowFormData> list, List<WorkflowResposta> listResposta){
        List<WorkflowFormData> lista= new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            WorkflowFormData customFormData = null;
            // The clone keeps the template's answers. The template itself is reset on the next
            // line so that the next item starts from an empty list.
            customFormData = (WorkflowFormData) list.get(i).clone();
            list.get(i).setListaResposta(new ArrayList<WorkflowResposta>());
            for (int j = 0; j < listResposta.size(); j++) {
                WorkflowResposta workflowResposta = listResposta.get(j);
                if(workflowResposta.getResposta() == null){
                    workflowResposta.setResposta("");
                }
                // Answers are matched to a field by exact equality of question id and field name.
                // A null question id throws here.
                if(workflowResposta.getIdQuestao().equals(customFormData.getField())){
                    customFormData.addResposta(workflowResposta);
                }
            }

            // For a subform parent, matching answers are also attached to each subform field.
            // countMatch is then taken as the number of subform rows.
            if(customFormData.isSubformParent()) {
                int count = 0;
                int countMatch = 0;
                for (WorkflowFormData workflowFormData: customFormData.getSubform() ) {
                    for (int l = 0; l < listResposta.size(); l++) {
                        WorkflowResposta workflowResposta = listResposta.get(l);
                        if(workflowResposta.getIdQuestao().equals(workflowFormData.getField())){
                            workflowFormData.addResposta(workflowResposta);
                            count++;
                        }
                    }
                    if(countMatch<=count){
                        countMatch = count;
                        count=0;
                    }
                }

                // This adds answers "2" up to countMatch to the parent, copied from its first
                // answer. For example, countMatch 3 appends "2" and "3". If the parent has no
                // answer, get(0) throws and the loop stops.
                for (int m = 1; m < countMatch; m++) {
                    try {
                        // MONTAR RESPOSTA PARA SER SALVA NO BANCO
                        customFormData.addResposta(new WorkflowResposta(
                                -1L,
                                customFormData.getListaResposta().get(0).getCdWorkflowItemEdicao(),
                                customFormData.getListaResposta().get(0).getIdQuestao(),
                                String.valueOf(m+1),
                                customFormData.getListaResposta().get(0).getWorkFlowIdentification()
                        ));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
            // An entry with no answer list still gets one empty answer.
            if(customFormData.getListaResposta() == null){
                 customFormData.addResposta("");
            }
            lista.add(customFormData);
        }
        return lista;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemAux) {

        MenuItem item = itemAux;
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_workflow_edit:
                setProcessName();
                return true;
            case R.id.action_workflow_affected_area_collect_mode:
                // This toggles between drawing a new affected area and plain insert. Any other
                // current operation also switches to SELECT_NEW_AFFECTED_AREA. The icon and title
                // describe the mode that was just entered.
                if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA)
                {
                    item.setIcon(R.drawable.ic_workflow_tool_select_by_drawing);
                    item.setTitle(R.string.workflow_tool_select_by_drawing);
                    geometryOperation = WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA;
                } else {
                    item.setIcon(R.drawable.ic_workflow_tool_select);
                    item.setTitle(R.string.workflow_tool_vtx_edit);
                    geometryOperation = WorkflowGeometryOperation.INSERT;
                }

                // These run after geometryOperation changes so the tool and menu are rebuilt for
                // the new mode.
                switchNewAffectedAreaCollectTool();
                setUpOptions();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setProcessName() {
        String title = getString(R.string.workflow_dlg_set_workflow_name_title);
        String editTextInitialValue = workflowEdicaoNome;
        String hint = getString(R.string.workflow_dlg_set_workflow_name_hint);
        String positiveTextButton = getString(R.string.label_confirmar);
        String negativeTextButton = getString(R.string.label_cancel);

        // The dialog starts with the current name, which may be null before one is set.
        DialogUtils.showInputTextDialog(getActivity(),
                title,
                editTextInitialValue,
                hint,
                false,
                positiveTextButton,
                dialogSetWorkflowEdicaoNameConfirm(),
                negativeTextButton,
                null
        );
    }

    /**
     * Confirming stores the typed name and shows it as the toolbar title. Cancel has no listener
     * and leaves both unchanged.
     */
    private DialogUtils.OnClickResultListener dialogSetWorkflowEdicaoNameConfirm() {
        return result -> {
            workflowEdicaoNome = result;
            toolbar.setTitle(workflowEdicaoNome);
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workflow_tool, container, false);

        // setSupportActionBar must run before getSupportActionBar, otherwise the action bar
        // returned is not this toolbar.
        toolbar = view.findViewById(R.id.toolbar);

        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(workflowEdicaoNome);
        // workflowProcessDefinition must be set before the view is created, or this line throws a
        // NullPointerException.
        toolbar.setSubtitle(workflowProcessDefinition.getName());

        // Runs before the workflow map layers are loaded later in this method.
        saveOriginalLayerVisibility();

        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        fabTools = view.findViewById(R.id.workflow_tool_tools);

        ColorUtils.colorizeDrawable(fabTools.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));

        // The FAB icon is tinted white before its click handler is attached.
        fabTools.setOnClickListener(view1 -> showWorkflowTools());

        initializeViews(view);
        setHasOptionsMenu(true);

        // A new insert with no saved edition (null, or a code below 1) opens straight into vertex
        // editing. An existing edition, or any other operation, starts with no tool selected.
        if ((geometryOperation == WorkflowGeometryOperation.INSERT)){
            if (workflowEdicao == null || workflowEdicao.getCdWorkflowEdicao() < 1) {
                selectTool(ToolEnum.EDIT_VERTEX);
            } else {
                selectedTool = ToolEnum.NONE;
            }
        } else {
            selectedTool = ToolEnum.NONE;
        }

        //para ouvir somente cliques simples
        oldSingleTapListener = mapView.getOnTouchListener();

        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));

        editThemes = getWorkflowEditThemes();
        // Assumes getWorkflowEditThemes returns at least one theme; an empty list throws
        // IndexOutOfBoundsException here, and the first theme becomes the initial one.
        editTheme = editThemes.get(0);

        gpsBuffer = this.getGpsBuffer();

        //carregar workflowprocessomapa com base no definitionkey,
        //pegar o mapa e o filtro a ser aplicado.

        long cdUnidadeGestao;

        // In multiclient mode with a sync center, the selected client's code wins over the logged
        // user's own management unit.
        if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
            cdUnidadeGestao = PreferenceManager.getInstance().getCurrentClientCode();
        } else {
            cdUnidadeGestao = GISagriApplication.getLoggedUser().getCdUnidadeGestao();
        }

        List<WorkflowProcessoMapa> workflowProcessoMapas = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(workflowProcessDefinition.getKey(), cdUnidadeGestao);

        // Only the first process-map link and the first map it points to are used. With no map, an
        // INSERT still opens without map layers, while every other operation ends as invalid.
        if ((workflowProcessoMapas != null) && (workflowProcessoMapas.size() > 0)) {
            // The map is looked up by the id stored on the first process-map link.
            List<WorkflowMapa> workflowMapas = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapas.get(0).getIdWorkflowMapa());
            if (workflowMapas != null && (workflowMapas.size() > 0)) {
                workflowMapa = workflowMapas.get(0);
                workflowMapaFilter = workflowProcessoMapas.get(0).getFilter();
                unidadeGestaoFilter = getUnidadeGestaoFilter();

                loadWorkflowMapaLayers();
            } else {
                if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                    finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
                }
            }
        } else {
            if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
            }
        }

        // Only operations that work on existing geometries get the inactive overlay. It is added
        // before the others so it lies beneath them.
        if ((geometryOperation == WorkflowGeometryOperation.UPDATE) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT) || (geometryOperation == WorkflowGeometryOperation.AREA_SELECT)) {
            if (graphicsLayerInactive == null) {
                graphicsLayerInactive = new GraphicsOverlay();
                mapView.getGraphicsOverlays().add(graphicsLayerInactive);
            }

            printInactiveGeometries();
            deleteUsedGeometriesFromLayer();
        }

        // Overlays draw in list order, so each one added later sits above the earlier ones and the
        // current edit stays near the top.
        graphicsLayerAllItemPaths = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerAllItemPaths);

        graphicsLayerAffectedArea = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerAffectedArea);

        graphicsLayerExtra = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerExtra);

        graphicsLayerCurrentEdit = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerCurrentEdit);

        graphicsLayerSubFormGeometryExtra = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerSubFormGeometryExtra);

        partsInfoManager = new GeometryPartsInfoManager();

        // A non-null workflowEdicao requires currentWorkflowRequestGeometry to be set too. Its
        // geometry list is replaced first so the item path and area below both read the adjusted
        // list.
        if (this.workflowEdicao != null) {
            this.currentWorkflowRequestGeometry.setGeometryList(adjustStand(this.currentWorkflowRequestGeometry.getGeometryList()));
            changeSelectedItemPath();
            updateArea(true);
        }

        setItensBox();

        return view;
    }

    private double getGpsBuffer() {
        // The preference is parsed as a whole number, so "15" gives 15.0. A value like "2.5"
        // throws NumberFormatException, and a null or empty value gives 0.
        String gpsBufferPref = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER");

        if ((gpsBufferPref != null) && (!gpsBufferPref.isEmpty()))
            return Integer.valueOf(gpsBufferPref);
        else
            return 0;
    }


    /**
     * Builds a SQL fragment padded with spaces so it can be concatenated directly. For example,
     * "1,2" becomes " CD_UNIDADE_GESTAO in (1,2) ". Returns null when there is no current
     * management-unit filter.
     */
    public static String getUnidadeGestaoFilter() {
        String currentUGs = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
        if (currentUGs == null) {
            return null;
        } else {
            String campoCodigoUnidadeGestao = "CD_UNIDADE_GESTAO";
            return String.format(" %s in (%s) ", campoCodigoUnidadeGestao, currentUGs);
        }
    }

    private void initializeViews(View view) {
        tvArea = view.findViewById(R.id.workflow_tool_tv_area);
        tvAreaTotal = view.findViewById(R.id.workflow_tool_tv_area_total);
        tvPerimetro = view.findViewById(R.id.workflow_tool_tv_perimeter);
        tvPerimetroTotal = view.findViewById(R.id.workflow_tool_tv_perimeter_total);
        tvDistancia = view.findViewById(R.id.workflow_tool_tv_distance);
        tvDistanciaTotal = view.findViewById(R.id.workflow_tool_tv_distance_total);
        layoutArea = view.findViewById(R.id.workflow_tool_tv_area_layout);
        layoutAreaTotal = view.findViewById(R.id.workflow_tool_tv_area_layout_m);
        layoutPerimetro = view.findViewById(R.id.workflow_tool_tv_perimeter_layout);
        layoutPerimetroTotal = view.findViewById(R.id.workflow_tool_tv_perimeter_layout_m);
        layoutDistancia = view.findViewById(R.id.workflow_tool_tv_distance_layout);
        layoutDistanciaTotal = view.findViewById(R.id.workflow_tool_tv_distance_layout_m);
        layoutEmpty = view.findViewById(R.id.workflow_tool_tv_empty_layout);
        layoutPartes = view.findViewById(R.id.workflow_tool_tv_total_partes_layout);

        btnButtonMultigeometry = view.findViewById(R.id.fragment_workflow_tool_ib_multigeometry);
        btnButtonMultigeometry.setOnClickListener(btnButtonMultigeometry_OnClick());

        llItens = view.findViewById(R.id.fragment_workflow_tool_ll_itens);
        tvItens = view.findViewById(R.id.fragment_workflow_tool_tv_itens);

        tvItemDate  = view.findViewById(R.id.fragment_workflow_tool_tv_date);
        ibItemBack  = view.findViewById(R.id.fragment_workflow_tool_ib_itens_back);
        ibItemBack.setOnClickListener(ibItemBack_OnClick());
        ibItemNext  = view.findViewById(R.id.fragment_workflow_tool_ib_itens_next);
        ibItemNext.setOnClickListener(ibItemNext_OnClick());

        ibConfirm = view.findViewById(R.id.fragment_workflow_tool_ib_confirm);
        // The listener is read from the field at this moment. Assigning ibConfirm_OnClick later
        // does not change what the button calls.
        ibConfirm.setOnClickListener(ibConfirm_OnClick);
        ibCancel = view.findViewById(R.id.fragment_workflow_tool_ib_cancel);
        ibCancel.setOnClickListener(ibCancel_OnClick());

        llTolbox = view.findViewById(R.id.fragment_workflow_tool_ll_toolbox);

        llSelectByDrawing = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing);
        llIntersect = view.findViewById(R.id.fragment_workflow_tool_intersect);
        llEditVertex = view.findViewById(R.id.fragment_workflow_tool_ll_edit_vertex);
        llAutoCollect = view.findViewById(R.id.fragment_workflow_tool_ll_auto_collect);
        llSplit = view.findViewById(R.id.fragment_workflow_tool_ll_split);

        ibSelectByDrawingUndo = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_undo);
        ibSelectByDrawingUndo.setOnClickListener(ibSelectByDrawingUndo_OnClick());
        ibSelectByDrawingRedo = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_redo);
        ibSelectByDrawingRedo.setOnClickListener(ibSelectByDrawingRedo_OnClick());
        ibSelectByDrawingAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_add_gps_point);
        ibSelectByDrawingAddGpsPoint.setOnClickListener(ibSelectByDrawingAddGpsPoint_OnClick());
        ibSelectByDrawingAutoCollect = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_auto_collect);
        ibSelectByDrawingAutoCollect.setOnClickListener(ibSelectByDrawingAutoCollect_OnClick());

        ibIntersectUndo = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_undo);
        ibIntersectUndo.setOnClickListener(ibIntersectUndo_OnClick());
        ibIntersectRedo = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_redo);
        ibIntersectRedo.setOnClickListener(ibIntersectRedo_OnClick());
        ibIntersectAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_add_gps_point);
        ibIntersectAddGpsPoint.setOnClickListener(ibIntersectAddGpsPoint_OnClick());
        ibIntersectAutoCollect = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_auto_collect);
        ibIntersectAutoCollect.setOnClickListener(ibIntersectAutoCollect_OnClick());

        ibEditVertexClear = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_clear);
        ibEditVertexClear.setOnClickListener(ibEditVertexClear_OnClick());
        ibEditVertexUndo = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_undo);
        ibEditVertexUndo.setOnClickListener(ibEditVertexUndo_OnClick());
        ibEditVertexRedo = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_redo);
        ibEditVertexRedo.setOnClickListener(ibEditVertexRedo_OnClick());
        ibEditVertexNewPart = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_new_part);
        ibEditVertexNewPart.setOnClickListener(ibEditVertexNewPart_OnClick());
        ibEditVertexAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_add_gps_point);
        ibEditVertexAddGpsPoint.setOnClickListener(ibEditVertexAddGpsPoint_OnClick());

        ibAutoCollectPause = view.findViewById(R.id.fragment_workflow_tool_auto_collect_ib_pause);
        ibAutoCollectPause.setOnClickListener(ibAutoCollectPause_OnClick());
        ibAutoCollectPlay = view.findViewById(R.id.fragment_workflow_tool_auto_collect_ib_play);
        ibAutoCollectPlay.setOnClickListener(ibAutoCollectPlay_OnClick());

        ibSplitUndo = view.findViewById(R.id.fragment_workflow_tool_split_ib_undo);
        ibSplitUndo.setOnClickListener(ibSplitUndo_OnClick());
        ibSplitRedo = view.findViewById(R.id.fragment_workflow_tool_split_ib_redo);
        ibSplitRedo.setOnClickListener(ibSplitRedo_OnClick());
        ibSplitClear = view.findViewById(R.id.fragment_workflow_tool_split_ib_clear);
        ibSplitClear.setOnClickListener(ibSplitClear_OnClick());
        ibSplitAutoCollect = view.findViewById(R.id.fragment_workflow_tool_split_ib_auto_collect);
        ibSplitAutoCollect.setOnClickListener(ibSplitAutoCollect_OnClick());

        lnltPanelInfo = view.findViewById(R.id.lnltPanelInfo);
        txvwPainelInfo = view.findViewById(R.id.txvwPainelInfo);

        lnltPanelStatus = view.findViewById(R.id.lnltPanelStatus);
        txvwStatusTitle = view.findViewById(R.id.txvwStatusTitle);
        txvwStatusDescriptor = view.findViewById(R.id.txvwStatusDescriptor);

        lnltPanelStatusExtraInfo = view.findViewById(R.id.txvwStatusExtraInfo);
        txvwStatusExtraInfoTitle = view.findViewById(R.id.txvwStatusExtraInfoTitle);
        txvwStatusExtraInfoDescriptor = view.findViewById(R.id.txvwStatusExtraInfoDescriptor);
    }


    public boolean hasAffectedArea() {
        // An affected area counts only when the flag is on and the overlapped geometry list is
        // non-null and non-empty.
        return (hasFlagAffectedArea()) && (currentWorkflowRequestGeometry.getOverlapedGeometries() != null) && (!currentWorkflowRequestGeometry.getOverlapedGeometries().isEmpty());
    }

    /**
     * Same rule as above, applied to a given request geometry instead of the current one.
     */
    public boolean hasAffectedArea(WorkflowRequestGeometry workflowRequestGeometry) {
        return (hasFlagAffectedArea()) && (workflowRequestGeometry.getOverlapedGeometries() != null) && (!workflowRequestGeometry.getOverlapedGeometries().isEmpty());
    }

    /**
     * extraFlags must be non-null. The value goes through toString, so Boolean.TRUE or "true" in
     * any letter case gives true, while a missing key or any other text gives false.
     */
    public boolean hasFlagAffectedArea() {
        Object hasAffectedAreaObj = extraFlags.get("flag_affected_area");
        if (hasAffectedAreaObj != null)
            return Boolean.valueOf(hasAffectedAreaObj.toString());

        return false;
    }

    public boolean isMultigeometry() {
        // A new affected area is always treated as a single geometry, whatever the multigeometry
        // flag says.
        if (isNewAffectedArea()) {
            return false;
        }

        Object multigeometryObj = extraFlags.get("flag_multigeometry");
        if (multigeometryObj != null)
            return Boolean.valueOf(multigeometryObj.toString());

        return false;
    }

    public boolean isFullGeometry() {
        // Parsed the same way as the other flags; a missing key means false.
        Object fullGeometryObj = extraFlags.get("full_geometry_in_event_map");
        if (fullGeometryObj != null)
            return Boolean.valueOf(fullGeometryObj.toString());

        return false;
    }

    /**
     * Draws every geometry of the inactive requests into graphicsLayerInactive. Nothing happens
     * until both workflowLayer and the overlay exist. The overlay is cleared first, so repeated
     * calls do not stack graphics.
     */
    private void printInactiveGeometries() {
        if (workflowLayer != null && graphicsLayerInactive != null) {
            graphicsLayerInactive.getGraphics().clear();

            try {
                for (WorkflowRequest workflowRequest : listWorkflowRequestInactive) {
                    for (WorkflowRequestGeometry geometry : workflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geom : geometry.getGeometryList()) {
                            Graphic feature = new Graphic(geom);

                            // The origin list is stored as a JSON string, so the graphic keeps
                            // which source features it came from.
                            if (geometry.getGeometryOrigin() != null)
                                feature.getAttributes().put("ORIGIN", new Gson().toJson(geometry.getGeometryOrigin()));

                            graphicsLayerInactive.getGraphics().add(feature);
                        }
                    }
                }

                // The JSON round trip gives the overlay its own renderer object that draws like
                // the workflow layer.
                String rendererString = workflowLayer.getRenderer().toJson();
                graphicsLayerInactive.setRenderer(Renderer.fromJson(rendererString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Hides the source features already used by an edited request, by adding a "not in" clause to
     * the workflow layer's definition expression. It returns early when there is no main field
     * name.
     */
    private void deleteUsedGeometriesFromLayer() {
        if (workflowMapa == null || workflowMapa.getDcrCampoPrincipal() == null || workflowMapa.getDcrCampoPrincipal().equals(""))
            return;


        String origin = "";

        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry geometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (geometry.hasSpatialUpdate() && geometry.getGeometryOrigin() != null) {
                    for (String geomOrigin : geometry.getGeometryOrigin()) {
                        // Origins are joined with ", ", and the trailing separator is cut below.
                        // For example, origins 12 and 15 give "FIELD not in (12, 15)".
                        origin += geomOrigin + ", ";
                    }
                }
            }
        }

        // If no geometry has a spatial update with an origin, the expression is left as it is.
        if (!origin.equals("")) {
            origin = origin.substring(0, origin.length() - 2);
            String whereClause = String.format("%s not in (%s)", workflowMapa.getDcrCampoPrincipal(), origin);

            // The literal text "null" is treated the same as having no filter.
            if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals(""))
                whereClause = workflowMapaFilter + " and " + whereClause;

            // The management-unit filter is applied only when the layer has a CD_UNIDADE_GESTAO
            // field.
            if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("") &&
                    MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO",workflowLayer ) )
                whereClause = whereClause + " and " + unidadeGestaoFilter;

            try {
                workflowLayer.setDefinitionExpression(whereClause);
                workflowLayer.clearSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the geodatabase asynchronously, then loads each feature table. Every table whose
     * description passes checkParamLoadLayerWorkflow is added to the map as an operational layer.
     * Layers are added in the order the loads finish, not in index order.
     */
    private void loadWorkflowMapaLayers() {
        if (workflowMapa == null)
            return;

        String geodatabasePah = findGeodatabasePath(workflowMapa.getDcrPathMapa());

        Geodatabase geodatabase = new Geodatabase(geodatabasePah);

        try {
            geodatabase.addDoneLoadingListener(() -> {
                // Função de WorkAround para obter o nome das layers
                HashMap<String, String> arrayLayerNames = ArcGISSDKWorkAround.GetLayerNames(mapView.getContext(), geodatabasePah);

                // i runs from size down to 1. The table is read at i - 1, and its fallback name
                // uses the 1-based i: with 3 tables the names are WKF_LAYER_3, WKF_LAYER_2,
                // WKF_LAYER_1.
                for (int i = geodatabase.getGeodatabaseFeatureTables().size(); i > 0; i--) {
                    GeodatabaseFeatureTable table = geodatabase.getGeodatabaseFeatureTables().get(i - 1);
                    String tableName = "WKF_LAYER_" + i;
                    long serviceLayerId = table.getServiceLayerId();
                    table.addDoneLoadingListener(() -> {
                        if (table.getLoadStatus() == LoadStatus.LOADED) {
                            String description = table.getLayerInfo().getDescription();

                            if (table.hasGeometry()) {

                                FeatureLayer featureLayer = new FeatureLayer(table);

                                if (MapUtils.checkParamLoadLayerWorkflow(description)) {


                                    featureLayer.setId("" + serviceLayerId);
                                    // The layer takes its display name from the lookup only when
                                    // the lookup has an entry for its service layer id. The
                                    // workflow layer is later chosen by this name.
                                    if (arrayLayerNames != null && arrayLayerNames.get("" + featureLayer.getId()) != null) {
                                        featureLayer.setName(arrayLayerNames.get("" + featureLayer.getId()));
                                    }
                                    featureLayer.setLabelsEnabled(true);
                                    featureLayer.setVisible(table.getLayerInfo().hasDefaultVisibility());

                                    String filter = "";
                                    // The management-unit filter comes first and the workflow map
                                    // filter is appended with " and ". Both apply only to the
                                    // workflow layer.
                                    if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("") &&
                                            MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO",featureLayer) )
                                    {

                                        filter = unidadeGestaoFilter;
                                    }

                                    if (featureLayer.getName().equals(workflowMapa.getDcrLayer())) {
                                        workflowLayer = featureLayer;

                                        if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals(""))
                                        {
                                            if ("".equals(filter))
                                            {
                                                filter = workflowMapaFilter;
                                            }
                                            else
                                            {
                                                filter = filter + " and " + workflowMapaFilter;
                                            }
                                        }
                                        if (!filter.equals("")) {
                                            workflowLayer.setDefinitionExpression(filter);
                                        }

                                        if (editTheme != null)
                                            workflowLayer.setRenderer(editTheme.getEditLayerRenderer());

                                        mapView.getMap().getOperationalLayers().add(workflowLayer);
                                    } else {
                                        if (!filter.equals("")) {
                                            featureLayer.setDefinitionExpression(filter);
                                        }
                                        // Every layer other than the workflow layer is renamed to
                                        // its WKF_LAYER_ index, even if the lookup gave it a name.
                                        featureLayer.setName(tableName);
                                        mapView.getMap().getOperationalLayers().add(featureLayer);

                                        // Only update, update-insert and area-select operations
                                        // show the inactive requests and hide the features already
                                        // in use.
                                        if (geometryOperation == WorkflowGeometryOperation.UPDATE || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                                                geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {

                                            if (graphicsLayerInactive == null) {
                                                graphicsLayerInactive = new GraphicsOverlay();
                                                mapView.getGraphicsOverlays().add(graphicsLayerInactive);
                                            }

                                            printInactiveGeometries();
                                            deleteUsedGeometriesFromLayer();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    table.loadAsync();
                }
            });

            geodatabase.loadAsync();
        } catch (Exception e) {
            Toast.makeText(mapView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fragment closes only after the user confirms the alert.
     */
    private void finishForInvalidOperation(String message) {
        DialogUtils.showAlertDialogWithAction(getContext(),
                getString(R.string.workflow_invalid_operation_title),
                message,
                (dialog, which) -> {
                    finishFragment();
                });
    }

    /**
     * Returns null when no .geodatabase file is found under mapPath.
     */
    private String findGeodatabasePath(String mapPath) {
        File geodatabasePath = FileManager.findFileByType(new File(mapPath), ".geodatabase", false, false);

        return geodatabasePath == null ? null : geodatabasePath.getAbsolutePath();
    }

    public void setItensBox() {
        try {

        // Paging controls show only for the NONE and EDIT_ATTRIBUTES tools, and only with more
        // than one request. Under EDIT_ATTRIBUTES the local box is hidden, but the callback is
        // still told VISIBLE below.
        if ((selectedTool == ToolEnum.NONE || selectedTool == ToolEnum.EDIT_ATTRIBUTES)
                && listWorkflowRequest.size() > 1) {
            if( selectedTool == ToolEnum.EDIT_ATTRIBUTES )
            {
                llItens.setVisibility(View.GONE);
            }
            else {
                llItens.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE, so the arrows keep their space and the label does not
            // shift. Back is hidden at the first item and Next at the last.
            if (currentWorkflowRequestPosition == 0)
                ibItemBack.setVisibility(View.INVISIBLE);
            else
                ibItemBack.setVisibility(View.VISIBLE);

            if (currentWorkflowRequestPosition == listWorkflowRequest.size() - 1)
                ibItemNext.setVisibility(View.INVISIBLE);
            else
                ibItemNext.setVisibility(View.VISIBLE);

            // The position is 0-based, so position 0 of 3 requests shows as 1 of 3.
            String paginationText = String.format(getString(R.string.label_workflow_item_pagination),
                    currentWorkflowRequestPosition + 1, listWorkflowRequest.size());

            tvItens.setText(paginationText);

            // The save date shows only when the request has an edit id above 0 and that record is
            // found. A formatting failure shows "-" instead.
            WorkflowItemEdicao workflowItemEdicao = currentWorkflowRequest != null && currentWorkflowRequest.getCdWorkflowItemEdicao() > 0 ?
                    Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(currentWorkflowRequest.getCdWorkflowItemEdicao()) : null;

            if (workflowItemEdicao == null) {
                tvItemDate.setVisibility(View.GONE);
            } else {
                tvItemDate.setVisibility(View.VISIBLE);

                String atzString;
                try {
                    SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");

                    String data = dataFormat.format(workflowItemEdicao.getDataAtz());
                    String hora = horaFormat.format(workflowItemEdicao.getDataAtz());

                    atzString = String.format(getString(R.string.label_workflow_item_save_data), data, hora);
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "setItensBox", e);
                    atzString = "-";
                }

                tvItemDate.setText(atzString);
            }

            if (navigationCallback != null) {
                navigationCallback.itensContainerVisibility(View.VISIBLE);
                navigationCallback.textViewItensText(tvItens.getText().toString());
                navigationCallback.textViewItemDate(tvItemDate.getText().toString(), tvItemDate.getVisibility());
                navigationCallback.ibItemBackVisibility(ibItemBack.getVisibility());
                navigationCallback.ibItemNextVisibility(ibItemNext.getVisibility());
            }

        } else {
            llItens.setVisibility(View.GONE);

            if (navigationCallback != null) {
                navigationCallback.itensContainerVisibility(View.GONE);
            }
        }

        // && binds tighter than ||, so EDIT_VERTEX always shows these panels. AUTO_COLLECT shows
        // area and perimeter only when the geometry is neither a point nor a line.
        int layoutSize = selectedTool == ToolEnum.EDIT_VERTEX ||
                selectedTool == ToolEnum.AUTO_COLLECT && (geometryType != WorkflowGeometryType.POINT && geometryType != WorkflowGeometryType.LINE)
                ? View.VISIBLE : View.GONE;


        layoutArea.setVisibility(layoutSize);
        layoutPerimetro.setVisibility(layoutSize);

        layoutAreaTotal.setVisibility(layoutSize);
        layoutPerimetroTotal.setVisibility(layoutSize);

        // Distance panels show for EDIT_VERTEX, and for AUTO_COLLECT on any geometry except a
        // point.
        layoutSize = selectedTool == ToolEnum.EDIT_VERTEX ||
                selectedTool == ToolEnum.AUTO_COLLECT && (geometryType != WorkflowGeometryType.POINT) ?
                View.VISIBLE : View.GONE;

        layoutEmpty.setVisibility(layoutSize);
        layoutDistancia.setVisibility(layoutSize);

        layoutDistanciaTotal.setVisibility(layoutSize);


        // When there is no parts manager or it has no current part, the parts panel keeps whatever
        // visibility it had.
        if (this.partsInfoManager != null && this.partsInfoManager.getAtualIndex() != -1)
            layoutPartes.setVisibility((selectedTool != ToolEnum.EDIT_VERTEX || geometryType == WorkflowGeometryType.POINT) ? View.GONE : View.VISIBLE);

        updateButtonMultigeometryVisibility();

    } catch (Exception e)
    {
        Log.w("WorkflowTool", e.getMessage());
    }
    }


    // Adds, moves or selects a vertex at the touched screen position
    private void insertFeature(float x, float y) {
        // If the selected part has no vertices, the pending selection is dropped, so this tap adds
        // a vertex instead of moving one.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().isEmpty()) {
            currentWorkflowRequestGeometry.setSelectedPoint(null);
        }

        android.graphics.Point screenPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        Point mapPoint = mapView.screenToLocation(screenPoint);

        if (geometryType == WorkflowGeometryType.POINT) {
            getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView);

            graphicsLayerCurrentEdit.getGraphics().clear();

            Graphic graphicPoint = new Graphic(mapPoint, getLastVertexSymbol());

            // A point geometry holds one vertex. If one exists, it is replaced in part 0 and in
            // the last geometry list entry. Otherwise it is appended, and a history snapshot is
            // taken.
            if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {

                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().set(0, mapPoint);

                currentWorkflowRequestGeometry.getGeometryList().set(currentWorkflowRequestGeometry.getGeometryList().size() - 1,
                        graphicPoint.getGeometry());
            } else {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mapPoint);

                this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                currentWorkflowRequestGeometry.getGeometryList().add(graphicPoint.getGeometry());
            }

            Multipoint multiPoint = new Multipoint((Iterable<Point>) currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().clone());

            currentWorkflowRequestGeometry.setCurrentGeometry(multiPoint);

            graphicsLayerCurrentEdit.getGraphics().add(graphicPoint);

            currentWorkflowRequest.setHasSelectedFeature(true);

            // The request list receives a clone, so later edits to currentWorkflowRequestGeometry
            // are not made through that list entry.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

            setUpOptions();
        } else {

            // Vertices are hit-tested first. Midpoints are tested only when no vertex was hit and
            // no midpoint is already selected. Hitting a vertex clears midpoint mode.
            currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView));
            if (!currentWorkflowRequestGeometry.isMidPoint() && currentWorkflowRequest.getSelectedIndex() == -1) {
                currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getMidPoints(), mapView));

                currentWorkflowRequestGeometry.setMidPoint(currentWorkflowRequest.getSelectedIndex() > -1);
            } else if (currentWorkflowRequest.getSelectedIndex() > -1) {
                currentWorkflowRequestGeometry.setMidPoint(false);
            }

            if (currentWorkflowRequest.getSelectedIndex() == -1) {

                // When a tap hits nothing and nothing is selected, it appends a vertex to part 0.
                if (currentWorkflowRequestGeometry.getSelectedPoint() == null) {
                    // When the history is empty, the state before the edit is stored first, so the
                    // first edit can be undone. For example, one tap leaves snapshots 0 (before)
                    // and 1 (after) with currentPosition 1.
                    if (this.cachedPoints == null || this.cachedPoints.size() == 0) {
                        this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mapPoint);

                    this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.getGraphics().clear();

                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                } else {

                    if (this.cachedPoints == null || this.cachedPoints.size() == 0) {
                        this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }

                    // A selected midpoint turns into a new vertex, inserted right after lastIndex.
                    // A selected vertex is moved to the tapped spot instead.
                    if (currentWorkflowRequestGeometry.isMidPoint()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(currentWorkflowRequest.getLastIndex() + 1, mapPoint);
                        currentWorkflowRequestGeometry.setMidPoint(false);
                    } else
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);

                    currentWorkflowRequestGeometry.setSelectedPoint(null);

                    this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    // After the move or insert, the selection is cleared and part 0 becomes the
                    // selected part again.
                    currentWorkflowRequest.setSelectedGeoPointIndex(0);


                    graphicsLayerCurrentEdit.getGraphics().clear();

                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                }
            } else {
                // A hit only records the point and its index. The next tap that misses every
                // vertex and midpoint moves or inserts at that index.
                currentWorkflowRequestGeometry.setSelectedPoint(mapPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

                graphicsLayerCurrentEdit.getGraphics().clear();

                drawLine(false);
                drawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex(), currentWorkflowRequestGeometry.isMidPoint());

                setUpOptions();
            }
        }
    }

    /**
     * The first tap selects a feature to edit. Once a feature is selected, later taps edit its
     * vertices.
     */
    private void updateFeature(float x, float y) {
        if (currentWorkflowRequest.hasSelectedFeature()) {
            insertFeature(x, y);
        } else {
            selectToUpdateFeature(x, y, true);
            setUpOptions();
        }
    }

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void drawToSelectFeatures(float screenX, float screenY, boolean select) {

        // android.graphics.Point holds integers, so pixel coordinates are rounded.
        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point & adicioná-lo ao array de pontos
        Point mapPoint = mapView.screenToLocation(screenPoint);

        // agora, selecionar o melhor ponto
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(screenX, screenY, currentWorkflowRequest.getDrawPoints(), mapView));

        // With select false a tap never holds a vertex; it always adds or moves.
        if (currentWorkflowRequest.getSelectedIndex() != -1 && select) {

            // A non-null selected draw point only marks that a vertex is held. The next tap moves
            // the vertex at lastIndex to the new location.
            currentWorkflowRequest.setSelectedDrawPoint(mapPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

            graphicsLayerDrawTool.getGraphics().clear();

            // desenhar polígono
            drawSelectionToolLine();

            // desenhar vértices, sendo selecionado um destacado
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());

            // setar os botões visíveis ou não
            setUpOptions();

        } else {

            // nenhum vértice selecionado: adicionar novo ponto
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {

                // adicionar ponto de desenho e forçar atualização da tela
                // nunca fez um insert, estou iniciando

                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    // adicionar dados do ponto atual
                    currentWorkflowRequest.incCurrentDrawPosition();
                    // The state before the first point is stored at history index 0, so undo can
                    // go back to an empty or unedited drawing. The clone is needed because
                    // drawPoints is changed right after. ArrayList.clone copies the list but
                    // shares the Point objects, which ArcGIS geometries never change.
                    currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                }

                currentWorkflowRequest.getDrawPoints().add(mapPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                // add(index, ...) inserts at the current position and shifts any later entries
                // right; it does not drop them.
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                graphicsLayerDrawTool.getGraphics().clear();

                // desenhar polígono
                drawSelectionToolLine();

                // desenhar vértices
                drawSelectionToolVertex();

                // setar os botões visíveis ou não
                setUpOptions();
            } else {

                // mover o vértice selecionado para a nova posição
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);
                // Clearing the selection makes the next tap add a point instead of moving the
                // vertex again.
                currentWorkflowRequest.setSelectedDrawPoint(null);

                // guardar o estado atual no cache
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                // desenhar polígono
                graphicsLayerDrawTool.getGraphics().clear();
                // Graphics are cleared before redrawing so earlier lines and vertices do not
                // linger.
                drawSelectionToolLine();

                // desenhar vertice
                drawSelectionToolVertex();

                setUpOptions();

            }
        }
    }

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void drawToIntersectFeatures(float screenX, float screenY, boolean select) {

        // Until a feature is selected, and outside multigeometry mode, the first tap picks an
        // existing feature to edit. Once one is selected, taps edit vertices exactly as in
        // drawToSelectFeatures.
        if (!currentWorkflowRequest.hasSelectedFeature() && !isMultigeometry()) {
            // não tem selecionado ainda?
            selectToUpdateFeature(screenX, screenY, false);
        } else {
        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point & adicioná-lo ao array de pontos
        Point mapPoint = mapView.screenToLocation(screenPoint);

        // agora, selecionar o melhor ponto
        currentWorkflowRequest.setSelectedIndex(getSelectedPointIndex(screenX, screenY, currentWorkflowRequest.getDrawPoints(), mapView));

        if (currentWorkflowRequest.getSelectedIndex() != -1 && select) {

            currentWorkflowRequest.setSelectedDrawPoint(mapPoint);
            currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

            graphicsLayerDrawTool.getGraphics().clear();

            // desenhar polígono
            drawSelectionToolLine();

            // desenhar vértices, sendo selecionado um destacado
            drawSelectToDrawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex());

            // setar os botões visíveis ou não
            setUpOptions();

        } else {

            // nenhum vértice selecionado: adicionar novo ponto
            if (currentWorkflowRequest.getSelectedDrawPoint() == null) {

                // adicionar ponto de desenho e forçar atualização da tela
                // nunca fez um insert, estou iniciando

                if (currentWorkflowRequest.getCachedDrawPoints().size() == 0) {
                    // adicionar dados do ponto atual
                    currentWorkflowRequest.incCurrentDrawPosition();
                    currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
                }

                currentWorkflowRequest.getDrawPoints().add(mapPoint);

                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                graphicsLayerDrawTool.getGraphics().clear();

                // desenhar polígono
                drawSelectionToolLine();

                // desenhar vértices
                drawSelectionToolVertex();

                // setar os botões visíveis ou não
                setUpOptions();
            } else {

                // mover o vértice selecionado para a nova posição
                currentWorkflowRequest.getDrawPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);
                currentWorkflowRequest.setSelectedDrawPoint(null);

                // guardar o estado atual no cache
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());

                // desenhar polígono
                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();

                // desenhar vertice
                drawSelectionToolVertex();

                setUpOptions();

            }
        }

        }
    }

    /**
     * Seleciona uma geometria já inserida na solicitação corrente, tocando em cima dela.
     * Se nenhuma for tocada, pergunta se deve ser criada uma nova geometria.
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectInsertedFeature(float screenX, float screenY) {

        // área afetada com edição já registrada: não editar
        if (hasFlagAffectedArea() && (workflowEdicao != null && workflowEdicao.getCdWorkflowEdicao() > -1)) {
            // An affected area whose edit is already registered (code above -1) cannot be
            // re-selected here.
            return;
        }

        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        Point point = mapView.screenToLocation(screenPoint);
        // The buffer distance is in the map units of the tapped point's spatial reference, not
        // pixels. So the on-screen hit area grows and shrinks with zoom; for example, 10 units in
        // a metre-based projection is a 10 m radius.
        Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

        boolean found = false;

        // The first intersecting geometry in list order is taken.
        for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (found) {
                break;
            }
            for (Geometry cadaGeometry : wrGeometry.getGeometryList()) {
                if (GeometryEngine.intersects(cadaGeometry, polygon)) {
                    // seleciona a geometria tocada
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrGeometry);
                    // Edits go to a clone, which is stored back at the same index further down.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                    // copiar a geometria
                    Geometry newGeometry = copyGeometry(cadaGeometry);

                    currentWorkflowRequestGeometry.setCurrentGeometry(newGeometry);
                    currentWorkflowRequest.setSavedGeometry(newGeometry);

                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

                    cachedPoints = new ArrayList<>();
                    cachedDeletes.clear();

                    // A POINT geometry is cast to Point. Every other type must be a Multipart
                    // (polygon or polyline), or the cast fails.
                    if (geometryType == WorkflowGeometryType.POINT) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((Point) newGeometry);
                    } else {

                        Multipart newMultipart = (Multipart) newGeometry;
                        // Only the vertices of the first part become edit points; other parts of a
                        // multipart geometry are left out.
                        for (int k = 0; k < newMultipart.getParts().get(0).getPointCount(); k++) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(newMultipart.getParts().get(0).getPoint(k));
                        }
                    }
                    currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The undo history restarts with a single entry at position 0.
                    currentPosition = 0;

                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

                    found = true;
                    break;
                }
            }
        }

        // A hit only redraws and zooms; the new-geometry dialog is not offered.
        if (found) {
            printGeometries();
            zoomToCurrentGeometry();
            return;
        }

        // não selecionou geometria: perguntar se deve iniciar uma nova, exceto quando for área afetada
        if (isMultigeometry() || !currentWorkflowRequest.getWasModified()) {

            // The map location is resolved from the saved screen coordinates when the user
            // confirms. If the map moved meanwhile, the new geometry starts at a different place
            // than the one tapped.
            DialogInterface.OnClickListener onClickA = (d, s) -> {
                android.graphics.Point screenPoint1 = new android.graphics.Point(
                        Math.round(screenX),
                        Math.round(screenY));

                newGeometry(mapView.screenToLocation(screenPoint1));
            };
            DialogInterface.OnClickListener onClickB = (d, s) -> {};

            // With the affected-area flag set, no dialog is shown and an empty tap does nothing.
            if (!hasFlagAffectedArea()) {
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_tool_new_geometry),
                        getString(R.string.workflow_tool_ask_new_geometry),
                        getString(R.string.label_sim), onClickA,
                        getString(R.string.label_nao), onClickB,
                        R.drawable.ic_view_add_64);
            }
        }
    }

    /**
     * Edição espacial à partir do click no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectToUpdateInsertFeature(float screenX, float screenY) {
        try {
            android.graphics.Point screenPoint = new android.graphics.Point(
                    Math.round(screenX),
                    Math.round(screenY));

            // recuperar o Map Point
            Point point = mapView.screenToLocation(screenPoint);

            // verificar se tocou em algum feature da camada do workflow
            IdentifyLayerResult identifyFuture = mapView.identifyLayerAsync(workflowLayer, screenPoint, 25, false, 1).get();
            boolean found = false;
            // With no layer hit, the current request's own geometries count only once a feature
            // has been selected.
            if (identifyFuture.getElements().isEmpty()) {
                Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

                // Pesquisar se existe nas solicitações corrente
                if (currentWorkflowRequest.hasSelectedFeature()) {

                    for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                        if (found) {
                            break;
                        }

                        for (Geometry geometry : wrGeometry.getGeometryList()) {

                            if (GeometryEngine.intersects(geometry, polygon)) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                found = true;
            }

            if (!found) {
                // encontrar geometrias da camada inativa
                IdentifyGraphicsOverlayResult identifyInactiveFeature = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, screenPoint, 25, false, 1).get();
                found = !identifyInactiveFeature.getGraphics().isEmpty();
            }

            // encontrou alguma geometria? Então é update
            if (found) {
                selectToUpdateFeature(screenX, screenY, false);
                zoomToCurrentGeometry();
            } else {
                // nada encontrado: perguntar se deve criar uma nova geometria
                if ((isMultigeometry() || !currentWorkflowRequest.getWasModified())) {

                    // Unlike selectInsertedFeature, the new geometry uses the map point captured
                    // at the tap.
                    DialogInterface.OnClickListener onClickA = (d, s) -> newGeometry(point);
                    DialogInterface.OnClickListener onClickB = (d, s) -> {};

                    DialogUtils.showConfirmDialog(getContext(),
                            getString(R.string.workflow_tool_new_geometry),
                            getString(R.string.workflow_tool_ask_new_geometry),
                            getString(R.string.label_sim), onClickA,
                            getString(R.string.label_nao), onClickB,
                            R.drawable.ic_view_add_64);
                }
            }
        } catch (ExecutionException ex) {
            // Identify failures are only logged. Neither a selection nor the dialog follows.
            ex.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seleciona para edição a geometria tocada no mapa
     * @param screenX coordenada x da tela (em pixels)
     * @param screenY coordenada y da tela (em pixels)
     */
    private void selectToUpdateFeature(float screenX, float screenY, boolean select) {

        android.graphics.Point screenPoint = new android.graphics.Point(
                Math.round(screenX),
                Math.round(screenY));

        // recuperar o Map Point
        Point point = mapView.screenToLocation(screenPoint);

        Polygon polygon = GeometryEngine.buffer(point, TOUCH_BUFFER);

        // se já tem geometria selecionada
        if (currentWorkflowRequest.hasSelectedFeature()) {

            boolean found = false;
            for (WorkflowRequestGeometry wrGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                if (found) {
                    break;
                }
                for (Geometry geometry : wrGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, polygon)) {

                        // se tiver mais dados, trocar para a da vez, caso tenha mais de uma de objeto
                        if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrGeometry);
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wrGeometry.clone();
                        }

                        selectEditableGeometry(geometry);
                        printGeometries();
                        found = true;
                        break;
                    }
                }
            }
            if (found)
                return;
        }

        // verificar se o toque atinge geometria de outra solicitação
        boolean found = false;
        for (WorkflowRequest wRequest : listWorkflowRequest) {

            // With a single request there are no other requests to check.
            if (listWorkflowRequest.size() == 1) {
                break;
            }

            if (found) {
                break;
            }

            // pular a solicitação atual
            if (wRequest.equals(currentWorkflowRequest)) {
                continue;
            }
            for (WorkflowRequestGeometry wrGeometry : wRequest.getWorkflowRequestGeometries()) {

                if (found) {
                    break;
                }

                for (Geometry geometry : wrGeometry.getGeometryList()) {
                    // contains and the later list matching rely on Geometry.equals, so geometries
                    // must be equal by value, not just overlap.
                    if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                        if (GeometryEngine.intersects(geometry, polygon)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        if (found) {
            return;
        }

        // ainda sem feature selecionado, sem atualização espacial ou multigeometria
        if (!currentWorkflowRequest.hasSelectedFeature() || !currentWorkflowRequestGeometry.hasSpatialUpdate() || isMultigeometry()) {

            if (workflowLayer == null) {
                return;
            }

            try {
                // Pesquisar features
                IdentifyLayerResult identifyFuture = mapView.identifyLayerAsync(workflowLayer, screenPoint, 5, false, 1).get();

                if (!identifyFuture.getElements().isEmpty()) {

                    // In multigeometry mode with a feature already selected, a new geometry entry
                    // takes the tapped feature instead of replacing the current one.
                    if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                        // cria uma nova geometria, porque podem fazer vários polígonos ou linhas
                        newWorkflowRequestGeometry();
                    }

                    // recuperar o feature identificado
                    ArcGISFeature feature = (ArcGISFeature) identifyFuture.getElements().get(0);

                    // carregar o feature
                    feature.loadAsync();

                    // aguardar load
                    while (feature.getLoadStatus() != LoadStatus.LOADED) {
                        Thread.sleep(100);
                    }

                    currentWorkflowRequestGeometry.setGeometryOrigin(getChave(feature));
                    currentWorkflowRequestGeometry.setAttributes(feature.getAttributes());
                    currentWorkflowRequest.setAtivo("S");

                    Multipart multipart;
                    // Any type other than POLYGON is read as a polyline.
                    if (geometryType == WorkflowGeometryType.POLYGON) {
                        multipart = (Polygon) feature.getGeometry();
                    } else {
                        multipart = (Polyline) feature.getGeometry();
                    }

                    // Geodesic measures give ground length or area in the chosen unit whatever the
                    // map projection. LINE uses length; every other type uses area.
                    if (geometryType == WorkflowGeometryType.LINE) {
                        // Calculate geodetic length of line
                        double lineLength = GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
                        currentWorkflowRequestGeometry.setOriginalGeometrySize(lineLength);
                    } else {
                        // Calculate geodetic area of polygon
                        double polygonArea = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
                        currentWorkflowRequestGeometry.setOriginalGeometrySize(polygonArea);
                    }

                    // forçar somente o setGeometrySize.
                    currentWorkflowRequestGeometry.setGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
                    // The current size starts equal to the original, so the ratio is 100 percent.
                    currentWorkflowRequestGeometry.setPercentGeometrySize(100.0);

                    // agora já pego as coordenadas do polígono e armazenar
                    currentWorkflowRequestGeometry.setGeometryList(adjustStand(multipart));

                    // Only the part that intersects the tap becomes editable. If none does, no
                    // part is selected.
                    for (Geometry geometry: currentWorkflowRequestGeometry.getGeometryList())
                        if (GeometryEngine.intersects(geometry, polygon)) {
                            selectEditableGeometry(geometry);
                            break;
                        }

                    // desenhar geometrias
                    printGeometries();

                    currentWorkflowRequest.setHasSelectedFeature(true);
                    currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The saved geometry is the feature's full geometry, not the adjusted list.
                    currentWorkflowRequest.setSavedGeometry(feature.getGeometry());

                    cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    currentPosition = 0;

                    // substituir
                    currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    // Both write-backs need currentWorkflowRequestGeometryPosition and
                    // currentWorkflowRequestPosition to be valid indices. With -1 they throw, and
                    // the catch below only logs the exception.
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    return;

                } else if (graphicsLayerInactive != null) {

                    // The inactive overlay is searched when not in multigeometry mode, or when
                    // nothing is selected yet.
                    if (!isMultigeometry() || currentWorkflowRequest.hasSelectedFeature() == false) {
                        // encontrar geometrias da camada inativa
                        IdentifyGraphicsOverlayResult identifyInactiveFeature = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, screenPoint, TOUCH_BUFFER, false, 1).get();
                        if (!identifyInactiveFeature.getGraphics().isEmpty()) {

                            Multipart multipart = (Multipart) identifyInactiveFeature.getGraphics().get(0).getGeometry();
                            List<Geometry> geometriesToDraw = getGeometriesFromMultipart(multipart);

                            for (WorkflowRequest wReq : listWorkflowRequestInactive) {
                                if (found) {
                                    break;
                                }
                                for (WorkflowRequestGeometry wRGeometry : wReq.getWorkflowRequestGeometries()) {
                                    if (found) {
                                        // Matching is by equality between the overlay graphic's
                                        // parts and stored geometries.
                                        break;
                                    }
                                    for (Geometry geometry : wRGeometry.getGeometryList()) {
                                        if (geometriesToDraw.contains(geometry)) {

                                            currentWorkflowRequestInactivePosition = listWorkflowRequestInactive.indexOf(wReq);

                                            // "N" marks the current request as taken from an
                                            // inactive request.
                                            currentWorkflowRequest.setAtivo("N");
                                            currentWorkflowRequest.setHasSelectedFeature(true);

                                            if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
                                                currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }

                                            currentWorkflowRequest.setAttributeFragment(wReq.getAttributeFragment());

                                            // copiar a geometria salva da solicitação inativa
                                            if (wReq.getSavedGeometry() != null) {
                                                Geometry newGeometry = copyGeometry(wReq.getSavedGeometry());
                                                currentWorkflowRequest.setSavedGeometry(newGeometry);
                                            }

                                            currentWorkflowRequestGeometry.setSpatialUpdate(wReq.hasSpatialUpdate());

                                            currentWorkflowRequestGeometry.setGeometryList((ArrayList<Geometry>) wRGeometry.getGeometryList().clone());
                                            currentWorkflowRequestGeometry.setGeometryOrigin((ArrayList<String>) wRGeometry.getGeometryOrigin().clone());

                                            // pegar o tamanho registrado na solicitação inativa
                                            currentWorkflowRequestGeometry.setPercentGeometrySize(wRGeometry.getPercentGeometrySize());

                                            // A registered request has its attributes rebuilt from
                                            // the first answer of each form field, and fields
                                            // without answers are skipped. Otherwise the stored
                                            // original attributes are used.
                                            if (wReq.getCdWorkflowItemEdicao() > -1L || wReq.savedAttributes()) {
                                                // se estiver registrado
                                                currentWorkflowRequestGeometry.setAttributes(new HashMap<>());

                                                for (WorkflowFormData workflowFormData : wReq.getAttributeFragment().getListFormData()) {
                                                    if (workflowFormData.getListaResposta() != null && workflowFormData.getListaResposta().size() != 0) {
                                                        currentWorkflowRequestGeometry.getAttributes().put(workflowFormData.getField(), workflowFormData.getListaResposta().get(0).getResposta());
                                                    }
                                                }
                                            } else {
                                                // forçar atributos originais
                                                currentWorkflowRequestGeometry.setAttributes(wRGeometry.getAttributes());
                                            }

                                            if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
                                                cachedPoints.add((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                                            }
                                            currentPosition = 0;

                                            drawGeometryInactive(currentWorkflowRequestGeometry.getGeometryList(), point, select);
                                            found = true;
                                            break;

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including failed casts or an interrupted sleep, is only logged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Selection flow for a tap. First, a tap on a geometry already in the current request
     * re-selects it. Next, a tap on a geometry of another request is ignored. Then, a modified
     * single-geometry request stays locked. Otherwise the feature directly under the tap is
     * identified and loaded. Requires currentWorkflowRequest and currentWorkflowRequestGeometry to
     * be non-null.
     */
    private void selectFeature(float x, float y) {
        if (workflowLayer == null) {
            return;
        }

        android.graphics.Point clickPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point mapPoint = mapView.screenToLocation(clickPoint);

        //Verifica se o usuário está selecionando um item já selecionado
        if (currentWorkflowRequest.hasSelectedFeature()) {
            boolean isSameSelectedItem = false;
            for (WorkflowRequestGeometry requestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (isSameSelectedItem) {
                    break;
                }
                for (Geometry geometry : requestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        isSameSelectedItem = true;
                        if (isMultigeometry() && (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1)) {
                            //Se o item já existia e a operação é de seleção para area afetada com mais de uma geometria
                            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(requestGeometry);
                            // The stored entry is not edited here: the current geometry becomes a
                            // clone, and its position records which list entry it came from.
                            currentWorkflowRequestGeometry = (WorkflowRequestGeometry) requestGeometry.clone();
                        }
                        selectEditableGeometry(geometry);
                        printGeometries();
                        break;
                    }
                }
            }
            if (isSameSelectedItem) {
                return;
            }
        }

        //Verifica se o usuário está tentando selecionar um item de outra requisição
        boolean isOtherRequest = false;
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            // With a single request there is no other request to collide with.
            if (listWorkflowRequest.size() == 1) {
                break;
            }
            if (isOtherRequest) {
                break;
            }
            if (workflowRequest.equals(currentWorkflowRequest)) {
                continue;
            }
            for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (isOtherRequest) {
                    break;
                }
                for (Geometry geometry : requestGeometry.getGeometryList()) {
                    // Geometries that the current geometry already holds are skipped, so a shared
                    // geometry is not taken as belonging to another request.
                    if (currentWorkflowRequestGeometry.getGeometryList().contains(geometry)) {
                        continue;
                    }
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        isOtherRequest = true;
                        break;
                    }
                }
            }
        }
        if (isOtherRequest) {
            return;
        }

        if (!isMultigeometry() && currentWorkflowRequest.hasSelectedFeature() && currentWorkflowRequest.getWasModified()) {
            //Se o item já existia, foi modificado e a operação não é de seleção para area afetada, não seleciona outro item
            return;
        }

        try {
            // A tolerance of 0 returns only a feature directly under the tap, and at most 1
            // result. The get() call blocks until the identify completes. Any failure is printed
            // and leaves the selection as it was.
            IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickPoint, 0, false, 1).get();
            if (workflowLayer != null && !identifyLayerResult.getElements().isEmpty()) {
                // In multigeometry mode with something already selected, a new geometry entry is
                // started, so the tapped feature is added to the existing ones rather than
                // replacing them.
                if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                    newWorkflowRequestGeometry();
                }
                clearSelection();
                ArcGISFeature feature = (ArcGISFeature) identifyLayerResult.getElements().get(0);
                currentWorkflowRequestGeometry.setAttributes(feature.getAttributes());
                Multipart multipart;
                // Any geometry type other than POLYGON is read as a polyline.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    multipart = (com.esri.arcgisruntime.geometry.Polygon) feature.getGeometry();
                } else {
                    multipart = (com.esri.arcgisruntime.geometry.Polyline) feature.getGeometry();
                }
                // The original size is measured geodesically on the whole feature before it is
                // split into parts: length for LINE, area otherwise.
                if (geometryType == WorkflowGeometryType.LINE) {
                    double originalSize = GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
                    currentWorkflowRequestGeometry.setOriginalGeometrySize(originalSize);
                } else {
                    double originalSize = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
                    currentWorkflowRequestGeometry.setOriginalGeometrySize(originalSize);
                }
                currentWorkflowRequestGeometry.setGeometryList(adjustStand(multipart));
                // Only the part under the tap becomes editable. If no part intersects, nothing is
                // made editable, but the feature still counts as selected.
                for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, mapPoint)) {
                        selectEditableGeometry(geometry);
                        break;
                    }
                }
                printGeometries();
                currentWorkflowRequest.setHasSelectedFeature(true);
            } else {
                // An empty identify clears the selection only when nothing was modified and the
                // mode is not multigeometry. This way taps on empty map space do not discard edits
                // or gathered geometries.
                if (!currentWorkflowRequest.getWasModified() && !isMultigeometry()) {
                    clearSelection();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One point geometry per vertex. An empty multipoint gives an empty list.
     */
    private ArrayList<Geometry> getGeometriesFromMultipoint(Multipoint geometry) {
        ArrayList<Geometry> geometries = new ArrayList<>();
        for (Point point : geometry.getPoints()) {
            geometries.add(point);
        }
        return geometries;
    }

    /**
     * Splits a multipart into single-part geometries, one per part. Each becomes a polygon when
     * geometryType is POLYGON and a polyline otherwise, whatever the input type. For example, a
     * three-part polyline in POLYGON mode gives three polygons.
     */
    private ArrayList<Geometry> getGeometriesFromMultipart(Multipart geometry) {
        ArrayList<Geometry> geometries = new ArrayList<>();
        for (int i = 0; i < geometry.getParts().size(); i++) {
            ArrayList<Point> polygonPoints = new ArrayList<>();
            for (com.esri.arcgisruntime.geometry.Point point : geometry.getParts().get(i).getPoints()) {
                polygonPoints.add(point);
            }
            com.esri.arcgisruntime.geometry.PointCollection pCollection = new com.esri.arcgisruntime.geometry.PointCollection(polygonPoints);
            if (geometryType == WorkflowGeometryType.POLYGON) {
                com.esri.arcgisruntime.geometry.Polygon polygon = new com.esri.arcgisruntime.geometry.Polygon(pCollection);
                geometries.add(polygon);
            } else {
                com.esri.arcgisruntime.geometry.Polyline polyline = new com.esri.arcgisruntime.geometry.Polyline(pCollection);
                geometries.add(polyline);
            }
        }
        return geometries;
    }

    /**
     * Toggles the parts of a tapped feature in or out of the current request's merge list, along
     * with its main-field key. Taps within the buffer of the current request's own geometries are
     * ignored. Any exception ends the method silently.
     */
    private void selectToMerge(float x, float y) {
        android.graphics.Point clickPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point mapPoint = mapView.screenToLocation(clickPoint);

        Polygon buffer = GeometryEngine.buffer(mapPoint, TOUCH_BUFFER);

        boolean isOwner = false;
        for (WorkflowRequestGeometry requestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            if (isOwner) {
                break;
            }
            for (Geometry geometry : requestGeometry.getGeometryList()) {
                if (GeometryEngine.intersects(geometry, buffer)) {
                    isOwner = true;
                    break;
                }
            }
        }
        if (isOwner) {
            return;
        }
        if (workflowLayer == null) {
            return;
        }

        try {
            // A wider tolerance of 25 is used than in selectFeature, so features near the tap can
            // be picked for merging.
            IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickPoint, 25, false, 1).get();
            if (workflowLayer != null && !identifyLayerResult.getElements().isEmpty()) {
                ArcGISFeature feature = (ArcGISFeature) identifyLayerResult.getElements().get(0);
                // The feature geometry is cast to Polygon whatever geometryType is.
                Polygon multipart = (Polygon) feature.getGeometry();
                // Stays true only while no geometry of any request, the current one included, lies
                // within the buffer. Parts are merged only in that case.
                boolean isOtherRequest = true;
                for (WorkflowRequest workflowRequest : listWorkflowRequest) {
                    if (!isOtherRequest) {
                        break;
                    }
                    for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        if (!isOtherRequest) {
                            break;
                        }
                        for (Geometry geometry : requestGeometry.getGeometryList()) {
                            if (GeometryEngine.intersects(geometry, buffer)) {
                                isOtherRequest = false;
                                break;
                            }
                        }
                    }
                }
                if (isOtherRequest) {
                    for (int i = 0; i < multipart.getParts().size(); i++) {
                        ArrayList<Point> polygonPoints = new ArrayList<>();
                        for (com.esri.arcgisruntime.geometry.Point point : multipart.getParts().get(i).getPoints()) {
                            polygonPoints.add(point);
                        }
                        com.esri.arcgisruntime.geometry.PointCollection pCollection = new com.esri.arcgisruntime.geometry.PointCollection(polygonPoints);
                        Multipart graphicMultipart;
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            com.esri.arcgisruntime.geometry.Polygon polygon = new com.esri.arcgisruntime.geometry.Polygon(pCollection);
                            graphicMultipart = polygon;
                        } else {
                            com.esri.arcgisruntime.geometry.Polyline polyline = new com.esri.arcgisruntime.geometry.Polyline(pCollection);
                            graphicMultipart = polyline;
                        }
                        // A second tap on the same part removes it again. This relies on equals
                        // between the newly built part and the stored one.
                        if (currentWorkflowRequest.getMergeGeometries().contains(graphicMultipart)) {
                            currentWorkflowRequest.getMergeGeometries().remove(graphicMultipart);
                            removeChave(feature);
                        } else {
                            // Parts that the current geometry already holds are never added to the
                            // merge list.
                            if(!currentWorkflowRequestGeometry.getGeometryList().contains(graphicMultipart)){
                                currentWorkflowRequest.getMergeGeometries().add(graphicMultipart);
                                addChave(feature);
                            }
                        }
                    }
                    // Redraws from scratch: merge parts with the selected symbol, then the
                    // remaining geometries.
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                        Graphic pntGraphic = new Graphic(geometry, getSelectedSymbol());
                        graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                    }
                    printOtherGeometries();
                }
            } else {
                // With no layer feature under the tap, the inactive overlay is checked instead.
                // Its graphics carry their keys in the "ORIGIN" attribute.
                if (graphicsLayerInactive != null) {
                    IdentifyGraphicsOverlayResult overlayResult = mapView.identifyGraphicsOverlayAsync(graphicsLayerInactive, clickPoint, TOUCH_BUFFER, false, 1).get();
                    //See if we got results
                    if (!overlayResult.getGraphics().isEmpty()) {
                        Graphic graphicElement = overlayResult.getGraphics().get(0);
                        ArrayList<Geometry> geometries = getGeometriesFromMultipart((Multipart) graphicElement.getGeometry());
                        // Each part is toggled on its own. Removing any one part drops all of the
                        // graphic's keys, and adding any one part adds all of them.
                        for (Geometry geometry : geometries) {
                            if (currentWorkflowRequest.getMergeGeometries().contains(geometry)) {
                                currentWorkflowRequest.getMergeGeometries().remove(geometry);
                                if (graphicElement.getAttributes().get("ORIGIN") != null) {
                                    String json = (String) graphicElement.getAttributes().get("ORIGIN");
                                    Gson gson = new Gson();
                                    // Parsed into a raw ArrayList whose entries are then used as
                                    // strings, so ORIGIN must hold a JSON array of strings.
                                    ArrayList<String> originKey = gson.fromJson(json, ArrayList.class);
                                    removeChave(originKey);
                                }
                            } else {
                                if(!currentWorkflowRequestGeometry.getGeometryList().contains(geometry)){
                                    currentWorkflowRequest.getMergeGeometries().add(geometry);
                                    if (graphicElement.getAttributes().get("ORIGIN") != null) {
                                        String json = (String) graphicElement.getAttributes().get("ORIGIN");
                                        Gson gson = new Gson();
                                        ArrayList<String> originKey = gson.fromJson(json, ArrayList.class);
                                        addChave(originKey);
                                    }
                                }
                            }
                        }
                        graphicsLayerCurrentEdit.getGraphics().clear();
                        graphicsLayerExtra.getGraphics().clear();
                        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries()) {
                            Graphic pntGraphic = new Graphic(geometry, getSelectedSymbol());
                            graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                        }
                        printOtherGeometries();
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns zero or one key. The list is empty when no main field is configured or the feature
     * has no value in it.
     */
    private ArrayList<String> getChave(Feature feature) {
        ArrayList<String> chave = new ArrayList<>();
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                chave.add(String.valueOf(campoPrincipal));
            }
        }
        return chave;
    }

    /**
     * The key is the main field's value passed through String.valueOf, so an integer 42 is stored
     * as "42". Duplicates are not added.
     */
    private void addChave(Feature feature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(String.valueOf(campoPrincipal))) {
                    currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(campoPrincipal));
                }
            }
        }
    }

    private void addChave(List<String> chaveList) {
        for (String chave : chaveList) {
            if (!currentWorkflowRequest.getMergeGeometriesOrigin().contains(chave)) {
                currentWorkflowRequest.getMergeGeometriesOrigin().add(String.valueOf(chave));
            }
        }

    }

    /**
     * Removes one occurrence of the key. Nothing happens when no main field is configured or the
     * value is null.
     */
    private void removeChave(Feature feature) {
        if (workflowMapa != null && workflowMapa.getDcrCampoPrincipal() != null && !workflowMapa.getDcrCampoPrincipal().equals("")) {
            Object campoPrincipal = feature.getAttributes().get(workflowMapa.getDcrCampoPrincipal());
            if (campoPrincipal != null) {
                currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(campoPrincipal));
            }
        }
    }

    private void removeChave(List<String> chaveList) {
        for (String chave : chaveList) {
            currentWorkflowRequest.getMergeGeometriesOrigin().remove(String.valueOf(chave));
        }
    }

    /**
     * The first geometry within the buffer wins, in list order. With the affected-area flag, the
     * first geometry entry of each request is skipped. Unlike selectFeature, the current request
     * and geometry become the stored objects themselves.
     */
    private void selectItemFromMap(final float x, final float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);
        boolean isSelected = false;
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (isSelected) {
                break;
            }
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) {
                    continue;
                }
                if (isSelected) {
                    break;
                }
                for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {
                    if (GeometryEngine.intersects(geometry, buffer)) {
                        isSelected = true;
                        currentWorkflowRequest = workflowRequest;
                        currentWorkflowRequestPosition = listWorkflowRequest.indexOf(workflowRequest);
                        currentWorkflowRequestGeometry = workflowRequestGeometry;
                        // The current geometry is the result of copyGeometry, not the list element
                        // itself.
                        Geometry currentGeometry = copyGeometry(geometry);
                        currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);
                        // GeoPoints is reset to one empty GeoPoint. For POINT it then receives the
                        // tapped point, and the cast holds because geometryType is POINT.
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                        GeoPoint tempGeoPoint = new GeoPoint();
                        currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);
                        if (geometryType == WorkflowGeometryType.POINT) {
                            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add((com.esri.arcgisruntime.geometry.Point) currentGeometry);
                        } else {
                            if (!hasFlagAffectedArea()) {
                                selectEditableGeometry(currentGeometry);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The selected path is changed and the tool released only when something was hit. A miss
        // keeps the tool active.
        if (isSelected) {
            changeSelectedItemPath();
            deselectTool();
        }
    }

    /**
     * attributesToCopy is cleared first, so a tap on nothing leaves nothing to copy. When several
     * features intersect, the last one's attributes win. Requires a current geometry, which is
     * drawn last so it sits on top.
     */
    private void selectCopiedFeatureToGetProperties(float x, float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        currentWorkflowRequest.setAttributesToCopy(null);

        for (com.esri.arcgisruntime.data.Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
            if (GeometryEngine.intersects(feature.getGeometry(), buffer)) {
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());
                Graphic pntGraphic = new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol());
                graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
            } else {
                Graphic extraGraphic = new Graphic(feature.getGeometry(), getExtraSymbol());
                graphicsLayerExtra.getGraphics().add(extraGraphic);
            }
        }
        Graphic outerGraphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol());
        graphicsLayerCurrentEdit.getGraphics().add(outerGraphic);
    }

    /**
     * Makes the first part within the buffer the current geometry and loads the vertices of all
     * its parts into one GeoPoint. A tap that hits no part changes nothing.
     */
    private void selectMergedFeatureToGetProperties(float x, float y) {
        android.graphics.Point clickGraphicsPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        com.esri.arcgisruntime.geometry.Point clickMapPoint = mapView.screenToLocation(clickGraphicsPoint);
        Polygon buffer = GeometryEngine.buffer(clickMapPoint, TOUCH_BUFFER);

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            if (GeometryEngine.intersects(geometry, buffer)) {
                currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                Multipart currentGeometry = (Multipart) currentWorkflowRequestGeometry.getCurrentGeometry();

                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                GeoPoint tempGeoPoint = new GeoPoint();
                currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

                for (int i = 0; i < currentGeometry.getParts().size(); i++) {
                    for (com.esri.arcgisruntime.geometry.Point p : currentGeometry.getParts().get(i).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                    }
                }
                graphicsLayerExtra.getGraphics().clear();
                graphicsLayerCurrentEdit.getGraphics().clear();
                try {
                    IdentifyLayerResult identifyLayerResult = mapView.identifyLayerAsync(workflowLayer, clickGraphicsPoint, TOUCH_BUFFER, false, 1).get();
                    // If the identify finds no feature, the earlier attributes are kept.
                    if (!identifyLayerResult.getElements().isEmpty()) {
                        GeoElement element = identifyLayerResult.getElements().get(0);
                        currentWorkflowRequestGeometry.setAttributes(element.getAttributes());
                    }

                    for (Geometry localGeometry : currentWorkflowRequestGeometry.getGeometryList()) {
                        if (localGeometry.equals(currentWorkflowRequestGeometry.getCurrentGeometry())) {
                            Graphic pntGraphic = new Graphic(localGeometry, editTheme.getToolSelectedSymbol());
                            graphicsLayerCurrentEdit.getGraphics().add(pntGraphic);
                        } else {
                            Graphic extraGraphic = new Graphic(localGeometry, getExtraSymbol());
                            graphicsLayerExtra.getGraphics().add(extraGraphic);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Drops the current geometry and resets GeoPoints to a single empty GeoPoint. All parts are
     * then drawn as extras.
     */
    private void clearSelectionToGetProperties() {
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        currentWorkflowRequestGeometry.setCurrentGeometry(null);

        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        GeoPoint tempGeoPoint = new GeoPoint();
        currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

        for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
            Graphic extraGraphic = new Graphic(geometry, getExtraSymbol());
            graphicsLayerExtra.getGraphics().add(extraGraphic);
        }
    }

    /**
     * Finds the geometry nearest the tap by growing a buffer around the point, makes it the
     * current geometry and redraws every other geometry as an extra. The loop stops only on a pass
     * where at least one geometry intersects the buffer. If several intersect on the same pass,
     * each one overwrites the GeoPoints in turn, so the last in list order stays current.
     */
    private void drawGeometryInactive(List<Geometry> listGeometry, com.esri.arcgisruntime.geometry.Point point, boolean vertex) {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        boolean selected = false;
        double i = 1.0;
        // Grows the touch buffer until some geometry is hit
        while (!selected) {
            List<Graphic> tempGraphics = new ArrayList<>();
            Polygon pointBuffer = GeometryEngine.buffer(point, TOUCH_BUFFER * i);
            for (Geometry geometry : listGeometry) {
                if (GeometryEngine.intersects(geometry, pointBuffer)) {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    GeoPoint tempGeoPoint = new GeoPoint();
                    currentWorkflowRequestGeometry.getGeoPoints().add(tempGeoPoint);

                    // Only the vertices of the first part are loaded into the single GeoPoint; any
                    // other parts of a multipart geometry are not editable here.
                    for (com.esri.arcgisruntime.geometry.Point p : ((Multipart) geometry).getParts().get(0).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                    }
                    drawLine(false);
                    currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                    if (vertex && selectedTool != ToolEnum.SPLIT) {
                        drawVertex();
                    }
                    selected = true;
                } else {
                    Graphic extraGraphic = new Graphic(geometry, (geometryOperation==WorkflowGeometryOperation.SELECT) ? getSelectedSymbol() : getExtraSymbol());
                    tempGraphics.add(extraGraphic);
                }
            }
            // Misses are gathered again on every pass, so only the misses from the pass that found
            // a hit get drawn. Under the SELECT operation they use the selected symbol, not the
            // extra one.
            if (selected) {
                for (Graphic extraGraphic : tempGraphics) {
                    graphicsLayerExtra.getGraphics().add(extraGraphic);
                }
            } else {
                // Each pass grows the radius by a tenth of TOUCH_BUFFER: 10, 11, 12 and so on,
                // reaching 20 on the eleventh pass.
                i = i + 0.1;
            }
        }
        printGeometries();
    }

    /**
     * Adds the current GPS location according to the active tool. For vertex, split and drawing
     * tools, it skips a fix that repeats the last point within the buffer. With the GPS off, it
     * shows the settings alert instead; before the first fix, it adds nothing.
     */
    public void addGPSPoint(ToolEnum activeTool, boolean centerGPS) {
        boolean autoAdd = activeTool == ToolEnum.AUTO_COLLECT;

        if (!mapView.getLocationDisplay().isStarted()) {
            mapView.getLocationDisplay().startAsync();
        }

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point mapLocation = mapView.getLocationDisplay().getMapLocation();
            if (mapLocation == null)
                return;
            if (centerGPS)
                zoomToPoint(mapLocation);
            Geometry gpsGeom;
            // A buffer of 0 compares the exact fix. Otherwise a fix within gpsBuffer map units of
            // the last vertex counts as the same spot and is skipped. With a buffer of 5, a fix 3
            // units away adds nothing.
            if (gpsBuffer == 0) {
                gpsGeom = mapLocation;
            } else {
                gpsGeom = GeometryEngine.buffer(mapLocation, gpsBuffer);
            }
            if (this.isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                zoomToPoint(mapLocation);
                newSelectFeature((float) mapLocation.getX(), (float) mapLocation.getY());
            } else if (activeTool == ToolEnum.EDIT_VERTEX || autoAdd) {
                // This is the part chosen by getSelectedGeoPointIndex. New GPS vertices are
                // appended to it.
                ArrayList<Point> geoPoints = currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints();
                if (currentWorkflowRequestGeometry.getGeoPoints() == null || geoPoints.isEmpty() || !GeometryEngine.intersects(geoPoints.get(geoPoints.size() - 1), gpsGeom)) {
                    if (geometryType == WorkflowGeometryType.POINT) {
                        // A POINT geometry keeps a single vertex. After clearing, the empty-list
                        // branch below starts a new part.
                        currentWorkflowRequestGeometry.getGeoPoints().clear();
                    }
                    // The first snapshot records the state before any addition, so undo can return
                    // to it. currentPosition moves from -1 to 0 here and to 1 below.
                    if (this.cachedPoints == null || cachedPoints.isEmpty()) {
                        cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    if(currentWorkflowRequestGeometry.getGeoPoints().isEmpty()){
                        GeoPoint points = new GeoPoint();
                        points.getPoints().add(mapLocation);
                        currentWorkflowRequestGeometry.getGeoPoints().add(points);
                    } else {
                        geoPoints.add(mapLocation);
                    }
                    currentPosition++;
                    // ArrayList.clone copies the list of parts but not the GeoPoint objects inside
                    // it.
                    cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    // The draw methods only add graphics, so the overlay is emptied first to avoid
                    // duplicates.
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                    zoomToCurrentGeometry();
                }

            } else if (activeTool == ToolEnum.SPLIT_AUTO_COLLECT) {
                // A split point is added unless the last split point already lies within the GPS
                // geometry.
                if (!(this.currentWorkflowRequest.getSplitPoints() != null && !this.currentWorkflowRequest.getSplitPoints().isEmpty() && GeometryEngine
                        .intersects(currentWorkflowRequest.getSplitPoints().get(currentWorkflowRequest.getSplitPoints().size() - 1), gpsGeom))) {
                    // insertSplitPoint takes screen coordinates, so the map location is converted
                    // first.
                    android.graphics.Point mapPoint = mapView.locationToScreen(mapLocation);
                    insertSplitPoint((float) mapPoint.x, (float) mapPoint.y);
                }
            } else if (activeTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT || activeTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
                if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().isEmpty() ||
                        !GeometryEngine.intersects(currentWorkflowRequest.getDrawPoints().get(currentWorkflowRequest.getDrawPoints().size() - 1), gpsGeom)) {
                    android.graphics.Point mapPoint = mapView.locationToScreen(mapLocation);
                    if (activeTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {
                        drawToSelectFeatures((float) mapPoint.x, (float) mapPoint.y, false);
                    } else {
                        drawToIntersectFeatures((float) mapPoint.x, (float) mapPoint.y, false);
                    }
                }
            }
        } else {
            gps.showSettingsAlert();
        }
    }

    public void addGPSPointInSelectionTool() {
        if (!mapView.getLocationDisplay().isStarted()) {
            mapView.getLocationDisplay().startAsync();
        }

        GPSUtils gps = new GPSUtils(getContext());

        if (gps.canGetLocation()) {
            Point mapLocation = mapView.getLocationDisplay().getMapLocation();
            if (mapLocation == null)
                return;
            // On the first point, an empty snapshot is stored first so undo can return to no
            // drawing. The position is incremented before each insert, so each snapshot lands at
            // the new position.
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() == 0) {
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            }
            // Unlike addGPSPoint, every fix is appended, even one equal to the last point.
            currentWorkflowRequest.getDrawPoints().add(mapLocation);
            currentWorkflowRequest.incCurrentDrawPosition();
            currentWorkflowRequest.getCachedDrawPoints().add(currentWorkflowRequest.getCurrentDrawPosition(), (ArrayList<Point>) currentWorkflowRequest.getDrawPoints().clone());
            graphicsLayerDrawTool.getGraphics().clear();
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();


        } else {
            gps.showSettingsAlert();
        }
    }

    private void drawLine(boolean commit) {
        Graphic lineGraphic = null;
        // This requires at least one part in getGeoPoints(). Drawing starts only once part 0 has
        // two vertices.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {
            if (geometryType == WorkflowGeometryType.POLYGON) {
                ArrayList<Point> points = new ArrayList<>(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints());
                Polygon poly = new Polygon(new PointCollection(points));
                // A negative area from GeometryEngine.area empties points. With several parts, the
                // polygon is then built only from all parts joined in order below.
                if (GeometryEngine.area(poly) < 0) {
                    points.clear();
                }
                if (currentWorkflowRequestGeometry.getGeoPoints().size() > 1) {
                    for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
                        points.addAll(currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints());
                    }
                    poly = new Polygon(new PointCollection(points));
                }

                SimpleFillSymbol polylineFillSymbol = getSelectedSymbol();
                lineGraphic = new Graphic(poly, polylineFillSymbol);
                graphicsLayerCurrentEdit.getGraphics().add(lineGraphic);
            } else if (geometryType == WorkflowGeometryType.LINE) {
                ArrayList<Point> points = new ArrayList<>(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints());

                Polyline polyline = new Polyline(new PointCollection(points));
                // Lines use the outline of the selected fill symbol.
                lineGraphic = new Graphic(polyline, getSelectedSymbol().getOutline());
                graphicsLayerCurrentEdit.getGraphics().add(lineGraphic);
            }
            if (commit) {
                // The index is looked up before setCurrentGeometry replaces the current geometry,
                // because it must find the previous geometry's slot in the list.
                int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
                Geometry geometry = copyGeometry(lineGraphic.getGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
                // If the previous geometry had a slot, it is overwritten in place. After a delete,
                // the new geometry is appended instead and the flag is reset.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && index != -1) {
                    if (isGeometryDeleted) {
                        isGeometryDeleted = false;
                        currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                    } else {
                        currentWorkflowRequestGeometry.getGeometryList().set(index, geometry);
                    }
                } else if(selectedTool.equals(ToolEnum.EDIT_VERTEX) && !currentWorkflowRequestGeometry.getGeometryList().isEmpty() && !isGeometryDeleted && !swichedNewAffectedAreaCollectMode) {
                    currentWorkflowRequestGeometry.getGeometryList().set(0, geometry);
                } else {
                    isGeometryDeleted = false;
                    currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                }
                // The edited geometry is written back as a clone, so this position must already
                // name an existing entry. With the initial -1, the write fails.
                currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            }
            // One-shot flag. It is cleared after any draw with two or more vertices, whether or
            // not that draw commits.
            swichedNewAffectedAreaCollectMode = false;

        } else if(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && commit) {
            currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
        } else if (geometryType == WorkflowGeometryType.POINT && commit && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1) {
            lineGraphic = new Graphic(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(0), getLastVertexSymbol());
            Geometry geometry = copyGeometry(lineGraphic.getGeometry());
            int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequestGeometry.setCurrentGeometry(geometry);
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && index != -1) {
                currentWorkflowRequestGeometry.getGeometryList().set(index, geometry);
            } else {
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
            }
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        }
    }

    private void drawSplitLine() {
        Graphic lineGraphic;
        if (currentWorkflowRequest.getSplitPoints().size() > 1) {
             ArrayList<Point> points = new ArrayList<>();
            for (int i = 0; i < currentWorkflowRequest.getSplitPoints().size(); i++) {
                points.add(currentWorkflowRequest.getSplitPoints().get(i));
            }
            Polyline polyline = new Polyline(new PointCollection(points));
            // The split line is drawn 2 pixels wide. Fewer than two split points draw nothing.
            lineGraphic = new Graphic(polyline, new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, LINE_SPLIT_COLOR, 2));
            graphicsLayerSplit.getGraphics().add(lineGraphic);
        }
    }

    private void drawVertex() {
        // Mid points are added first, so the vertex markers come later in the overlay.
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(-1, false);
        }
        Graphic mapPoint = null;
        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().size(); j++) {
                Point geoPoint = currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints().get(j);
                // Only the last vertex of part 0 gets the last-vertex symbol. The last vertices of
                // other parts use the normal symbol.
                if (i == 0 && j == currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() - 1) {
                    mapPoint = new Graphic(geoPoint, getLastVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
                } else {
                    mapPoint = new Graphic(geoPoint, getVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
                }
            }
        }
        updateArea(true);
    }

    private void drawHistGeometry(Geometry geometry) {
        if(geometry != null) {
            if (this.graphicsLayerCurrentEditHist == null) {
                this.graphicsLayerCurrentEditHist = new GraphicsOverlay();
                // insert the history overlay at the position of the current edit overlay, below it
                int position = 0;
                for (int i = 0; i < mapView.getGraphicsOverlays().size(); i++) {
                    if (graphicsLayerCurrentEdit.equals(mapView.getGraphicsOverlays().get(i))) {
                        position = i;
                        break;
                    }
                }
                mapView.getGraphicsOverlays().add(position, this.graphicsLayerCurrentEditHist);
            } else {
                // Only one history graphic is kept, and each call replaces it. A null geometry
                // leaves everything unchanged.
                this.graphicsLayerCurrentEditHist.getGraphics().clear();
            }
            Graphic histPointGraphic = null;
            histPointGraphic = new Graphic(geometry, getHistSymbol());
            this.graphicsLayerCurrentEditHist.getGraphics().add(histPointGraphic);
        }
    }

    /**
     * The mid point list is rebuilt on every call, one GeoPoint per part with two or more
     * vertices.
     */
    private void drawMidPoints(int index, boolean isSelectedMidPoint) {
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());
        for (int j = 0; j < currentWorkflowRequestGeometry.getGeoPoints().size(); j++) {
            if (currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size() > 1) {
                currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint(j));
                for (int i = 1; i < currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size(); i++) {
                    Point point1 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(i - 1);
                    Point point2 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(i);
                    Point midpoint = null;

                    // The mid point of (0,0) and (10,4) is (5,2), in the map's spatial reference.
                    midpoint = new Point((point1.getX() + point2.getX()) / 2, (point1.getY() + point2.getY()) / 2, mapView.getSpatialReference());
                    currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints().add(midpoint);
                }
                // A polygon also gets the mid point of its closing edge between the last and first
                // vertex. A triangle gives three mid points; a three-vertex line gives two.
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    Point point1 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(0);
                    Point point2 = currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().get(currentWorkflowRequestGeometry.getGeoPoints().get(j).getPoints().size() - 1);
                    Point midpoint = new Point((point1.getX() + point2.getX()) / 2, (point1.getY() + point2.getY()) / 2, mapView.getSpatialReference());
                    currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints().add(midpoint);
                }
                int t = 0;
                for (Point geomPoint : currentWorkflowRequestGeometry.getMidPoints().get(j).getPoints()) {
                    // index is compared with the mid point's position inside each part.
                    if (isSelectedMidPoint && index == t) {
                        graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geomPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 15)));
                    } else {
                        graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geomPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getMiddleVertexSymbol().getColor(), 15)));
                    }
                    t++;
                }
            }
        }
    }

    private void drawSplitVertex() {
        Graphic mapPoint = null;
        for (Point geoPoint : currentWorkflowRequest.getSplitPoints()) {
            if (currentWorkflowRequest.getSplitPoints().indexOf(geoPoint) == currentWorkflowRequest.getSplitPoints().size() - 1) {
                // The last split point is told apart by color, and all markers are 20 pixels.
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, LAST_VERTEX_SPLIT_COLOR, 20));
                graphicsLayerSplit.getGraphics().add(mapPoint);
            } else {
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, LINE_SPLIT_COLOR, 20));
                graphicsLayerSplit.getGraphics().add(mapPoint);
            }
        }
    }

    /**
     * Two points give a polyline drawn with the outline symbol. Three or more give a filled
     * polygon. The result becomes the request's draw geometry. With fewer than two points, nothing
     * is drawn and the draw geometry is left as it was.
     */
    private void drawSelectionToolLine() {
        Graphic geometryGraphic;
        if (currentWorkflowRequest.getDrawPoints().size() > 1) {
            ArrayList<Point> points = new ArrayList<>();
            for (int i = 0; i < currentWorkflowRequest.getDrawPoints().size(); i++) {
                points.add(currentWorkflowRequest.getDrawPoints().get(i));
            }
            PointCollection lineCollection = new PointCollection(points);
            Multipart line;
            if (currentWorkflowRequest.getDrawPoints().size() == 2) {
                line = new Polyline(lineCollection);
            } else {
                //POLYGON
                line = new Polygon(lineCollection);

            }
            geometryGraphic = new Graphic(line, currentWorkflowRequest.getDrawPoints().size() == 2 ? getSelectedSymbol().getOutline() : getSelectedSymbol());
            currentWorkflowRequest.setDrawGeometry(geometryGraphic.getGeometry());
            graphicsLayerDrawTool.getGraphics().add(geometryGraphic);
        }
    }

    private void drawSelectionToolVertex() {
        Graphic mapPoint;
        int i = 0;
        for (Point geoPoint : currentWorkflowRequest.getDrawPoints()) {
            if (i == currentWorkflowRequest.getDrawPoints().size() - 1) {
                //LAST VTX
                mapPoint = new Graphic(geoPoint, getLastVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(mapPoint);
            } else {
                mapPoint = new Graphic(geoPoint, getVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(mapPoint);
            }
            i++;
        }
    }

    private void drawSelectToDrawVertexAndMarkSelected(int selectedVtxIndex) {
        Graphic mapPoint = null;
        int index = 0;
        for (Point geoPoint : currentWorkflowRequest.getDrawPoints()) {
            if (index == selectedVtxIndex) {
                mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 20));
            } else {
                Graphic vertexGraphic = new Graphic(geoPoint, getVertexSymbol());
                graphicsLayerDrawTool.getGraphics().add(vertexGraphic);
            }
            index++;
        }
        // The selected vertex is added last, so it comes after all plain vertices in the overlay.
        if (mapPoint != null) {
            graphicsLayerDrawTool.getGraphics().add(mapPoint);
        }
    }

    private void drawVertexAndMarkSelected(int selectedVtxIndex, boolean isSelectedMidPoint) {
        if ((geometryType == WorkflowGeometryType.LINE || geometryType == WorkflowGeometryType.POLYGON) && showMiddleVertex) {
            drawMidPoints(selectedVtxIndex, isSelectedMidPoint);
        }
        Graphic mapPoint = null;
        for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().size(); i++) {
            int index = 0;
            for (Point geoPoint : currentWorkflowRequestGeometry.getGeoPoints().get(i).getPoints()) {
                // A vertex is highlighted only in the part chosen by getSelectedGeoPointIndex, and
                // only when a real vertex rather than a mid point is selected.
                if (i == currentWorkflowRequest.getSelectedGeoPointIndex() && !isSelectedMidPoint && index == selectedVtxIndex) {
                    mapPoint = new Graphic(geoPoint, new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, getSelectedSymbol().getOutline().getColor(), 20));
                } else {
                    Graphic vertexGraphic = new Graphic(geoPoint, getVertexSymbol());
                    graphicsLayerCurrentEdit.getGraphics().add(vertexGraphic);
                }
                index++;
            }
        }
        // The selected vertex is added after all others.
        if (mapPoint != null) {
            graphicsLayerCurrentEdit.getGraphics().add(mapPoint);
        }
    }

    private void clearSelection() {
        graphicsLayerCurrentEdit.getGraphics().clear();
    }

    /**
     * A value of 0 removes the bound on its side. The layer counts as visible when the map scale
     * is at most minScale and at least maxScale. With minScale 50000 and maxScale 1000, the layer
     * is visible at 20000 but not at 100000 or 500.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        boolean layerScaleIfZeroMustBeVisibleAlways = layer.getMinScale() == 0 ? true : mapView.getMapScale() <= layer.getMinScale();
        boolean layerScaleIfZeroMustBeInvisibleAlways = layer.getMaxScale() == 0 ? true : mapView.getMapScale() >= layer.getMaxScale();
        return layerScaleIfZeroMustBeVisibleAlways && layerScaleIfZeroMustBeInvisibleAlways;
    }

    public void showWorkflowTools() {
        if (isWorkflowToolsVisible) {
            return;
        }

        // The guard above keeps a second panel fragment from being added over the first. The tool
        // link is set on the instance, which does not depend on the asynchronous commit having
        // run.
        workflowTools = WorkflowTools.newInstance(geometryOperation, geometryType);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up_msg, 0);
        ft.add(R.id.parent_map, workflowTools);
        ft.commit();
        isWorkflowToolsVisible = true;
        workflowTools.setWorkflowToolInstance(this);
    }

    public void hideWorkflowTools() {
        // The flag is cleared even when no panel exists, so showWorkflowTools can always open a
        // new one.
        isWorkflowToolsVisible = false;
        if (workflowTools == null) {
            return;
        }
        tvArea.setText("-");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        ft.remove(workflowTools);
        ft.commit();
        // Clearing the reference makes the next back press go to the tool branch of onBackPressed
        // instead of closing the panel again.
        workflowTools = null;
    }

    private void startGPSAuto(ToolEnum te) {
        try {
            disableView(ibAutoCollectPlay);
            enableView(ibAutoCollectPause);
            mapView.getLocationDisplay().setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
            scheduleTimerGPS(te);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.writeLog("WorkflowTool", "startGPSAuto", e);
        }
    }

    private void scheduleTimerGPS(ToolEnum te) {
        Dialog d = showToolInProgressDialog(getString(R.string.workflow_tool_auto_collect), getString(R.string.workflow_tool_calibrating_gps), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_gps_point), null);
        d.show();

        // The location display must be running during the wait, or there is no position to collect
        // when the first point is taken.
        if (!(mapView.getLocationDisplay().isStarted())) {
            mapView.getLocationDisplay().startAsync();
        }

        // esperar a calibração do GPS
        Handler handler = new Handler();
        // Runs on the thread that created the Handler once the 5 s wait
        // (TIME_TO_WAIT_GPS_CALIBRATE * 1000 = 5000 ms) has passed. The first point is added with
        // the flag true. Only then is the repeating timer created, so no timed point comes before
        // the first one.
        handler.postDelayed(() -> {

            getActivity().runOnUiThread(() -> {
                d.dismiss();
                addGPSPoint(te, true);
            });

            timerGPSAuto = new Timer();
            // Timer tasks run on a background thread, so each point is posted back to the UI
            // thread. Both the first delay and the period are intervalo ms. For example, with
            // intervalo = 10000, timed points follow at about 15 s, 25 s and so on after start.
            timerGPSAuto.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(() -> addGPSPoint(te, false));
                }
            }, intervalo, intervalo);
        }, WorkflowTool.TIME_TO_WAIT_GPS_CALIBRATE * 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mapView is set only when hosted by MapActivity; any other host leaves it null.
        if (context instanceof MapActivity) {
            MapActivity mainActivity = (MapActivity) context;
            mapView = mainActivity.getCurrentMapView();
            mainActivity.initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the panel. With no tool it leaves the fragment. Attribute editing
        // closes with false, and any other tool is cancelled.
        if (workflowTools != null) {
            hideWorkflowTools();
        } else {
            if (selectedTool == ToolEnum.NONE) {
                finishCurrentFragment();
            } else if (selectedTool == ToolEnum.EDIT_ATTRIBUTES) {
                toolEditAttributes_OnClose(false);
            } else {
                cancelTool();
            }
        }
    }

    private void setUpOptions() {
        int minimun = 0;

        switch (geometryType) {
            case POINT:
                minimun = 1;
                break;
            case LINE:
                minimun = 2;
                break;
            case POLYGON:
                minimun = 3;
                break;
        }

        ToolEnum te = selectedTool;
        switch (te) {
            case EDIT_VERTEX:

                if (geometryType != WorkflowGeometryType.POINT) {

                    enableView(ibEditVertexNewPart, (geometryOperation == WorkflowGeometryOperation.INSERT || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)
                            && (currentWorkflowRequestGeometry.getCurrentGeometry() != null)
                            && ((Multipart) currentWorkflowRequestGeometry.getCurrentGeometry()).getParts().get(0).size() >= minimun);

                } else {

                    // feições pontuais
                    if (currentWorkflowRequestGeometry.getCurrentGeometry() instanceof Point) {
                        enableView(ibEditVertexNewPart, true);
                    } else if (currentWorkflowRequestGeometry.getCurrentGeometry() instanceof Multipoint) {
                        if (((Multipoint) currentWorkflowRequestGeometry.getCurrentGeometry()).getPoints().size() > 0) {
                            enableView(ibEditVertexNewPart, true);
                        } else {
                            enableView(ibEditVertexNewPart, false);
                        }
                    } else {
                        enableView(ibEditVertexNewPart, false);
                    }

                }

                // Clear is possible only when the first part has at least one point.
                enableView(ibEditVertexClear, currentWorkflowRequestGeometry.getGeoPoints().size() > 0 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0);

                if (cachedPoints != null && cachedPoints.size() > 0) {
                    // Undo is off at the oldest state (position 0) and redo is off at the newest.
                    // With 3 cached states and currentPosition 2, undo is enabled and redo
                    // disabled.
                    enableView(ibEditVertexUndo, currentPosition != 0);
                    enableView(ibEditVertexRedo, currentPosition != cachedPoints.size() - 1);

                } else {
                    disableViews(ibEditVertexUndo, ibEditVertexRedo);
                }

                // Point layers never get undo or redo, whatever the cache holds.
                if (geometryType == WorkflowGeometryType.POINT) {
                    disableViews(ibEditVertexUndo, ibEditVertexRedo);
                }

                // GPS points can be added when a feature is selected or when inserting.
                enableView(ibEditVertexAddGpsPoint, currentWorkflowRequest.hasSelectedFeature() || geometryOperation == WorkflowGeometryOperation.INSERT);

                // These calls run after the general ones above and override them, so their order
                // decides the final button state for new-affected-area editing.
                if (isNewAffectedArea()) {
                    enableView(ibEditVertexClear, currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0);
                    enableView(ibEditVertexAddGpsPoint, geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA);

                    if (geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                        if (auxNewAffectedAreaGeometries != null) {
                            enableView(ibEditVertexNewPart, currentWorkflowRequest.hasSelectedFeature());
                            enableView(ibEditVertexClear, currentWorkflowRequest.hasSelectedFeature());
                        } else {
                            enableView(ibEditVertexNewPart, false);
                            enableView(ibEditVertexClear, false);
                        }
                    }


                }

                break;
            case SPLIT:

                if (currentWorkflowRequest.getCachedSplitPoints() != null && currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                    enableView(ibSplitClear, currentWorkflowRequest.getSplitPoints().size() > 0);
                    enableView(ibSplitUndo, currentWorkflowRequest.getCurrentSplitPosition() != 0);
                    enableView(ibSplitRedo, currentWorkflowRequest.getCurrentSplitPosition() != currentWorkflowRequest.getCachedSplitPoints().size() - 1);

                } else {
                    disableViews(ibSplitUndo, ibSplitRedo, ibSplitClear);
                }

                // Automatic split collection needs a selected feature to split.
                if (currentWorkflowRequest.hasSelectedFeature()) {
                    enableView(ibSplitAutoCollect);
                } else {
                    disableView(ibSplitAutoCollect);
                }

                break;
            case SELECT_BY_DRAWING:

                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {

                    enableView(ibSelectByDrawingUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibSelectByDrawingRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);

                } else {
                    disableViews(ibSelectByDrawingUndo, ibSelectByDrawingRedo);
                }

                break;

            case INTERSECT:

                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {

                    enableView(ibIntersectUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibIntersectRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);

                } else {
                    disableViews(ibIntersectUndo, ibIntersectRedo);
                }

                break;
        }
    }

    /**
     * Disabled buttons stay visible, dimmed to 20% alpha and not clickable.
     */
    private void enableView(View view, boolean enable) {
        if (enable) {
            enableView(view);
        } else {
            disableView(view);
        }
    }

    private void enableView(View view) {
        view.setAlpha(1f);
        view.setClickable(true);
    }

    private void disableView(View view) {
        view.setAlpha(0.2f);
        view.setClickable(false);
    }

    private void disableViews(View... views) {
        for (View view : views) {
            disableView(view);
        }
    }

    private void selectTool(ToolEnum toolEnum) {

        selectedTool = toolEnum;

        // Snapshot taken before the new tool changes anything. clone() on an ArrayList is shallow,
        // so the saved list shares its GeoPoint objects with the live one.
        if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
            currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
        }

        if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
            // The geometry is copied rather than referenced, so later edits do not change the
            // saved one.
            Geometry geometry = copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequest.setSavedGeometry(geometry);
        }

        hideWorkflowTools();

        // A name of 0 means the tool has no string resource; the title falls back to the workflow
        // name and process.
        if (toolEnum.getName() != 0) {
            toolbar.setTitle(getString(toolEnum.getName()));
            toolbar.setSubtitle(null);
        } else {
            toolbar.setTitle(workflowEdicaoNome);
            if (workflowProcessDefinition != null) {
                toolbar.setSubtitle(workflowProcessDefinition.getName());
            }
        }

        MenuItem menuWorkflowEdit = toolbar.getMenu().findItem(R.id.action_workflow_edit);
        if (menuWorkflowEdit != null) {
            menuWorkflowEdit.setVisible(false);
        }

        switch (toolEnum) {
            case AUTO_COLLECT:

                showHideToolBox(true);

                break;
            case EDIT_VERTEX:

                // Resets the vertex undo history. currentPosition -1 means no cached state yet.
                currentPosition = -1;
                cachedPoints = new ArrayList<>();
                cachedDeletes.clear();

                if (geometryOperation == WorkflowGeometryOperation.INSERT ||
                        geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT) {
                    // A geometry counts as new only when its first part has no points and no
                    // geometry exists yet.
                    if (currentWorkflowRequestGeometry != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0 && currentWorkflowRequestGeometry.getCurrentGeometry() == null) {
                        currentWorkflowRequestGeometry.setNewGeo(true);
                    }
                }

                if (isNewAffectedArea()) {
                    MenuItem menuModeItem = toolbar.getMenu().findItem(R.id.action_workflow_affected_area_collect_mode);
                    if (menuModeItem != null) {
                        menuModeItem.setVisible(true);
                    }
                }

                showHideToolBox(true);

                break;
            case SELECT_ITEM:
                fabTools.hide();
                llItens.setVisibility(View.GONE);
                break;
            case SPLIT:

                if (currentWorkflowRequest.hasSelectedFeature()) {
                    Geometry geometry = copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
                    currentWorkflowRequest.setSavedGeometry(geometry);
                }

                // Each split session gets a fresh overlay and empty split state. Position -1 means
                // nothing is cached, matching the empty cache.
                graphicsLayerSplit = new GraphicsOverlay();
                graphicsLayerExtra.getGraphics().clear();
                mapView.getGraphicsOverlays().add(graphicsLayerSplit);

                currentWorkflowRequest.setSplitPoints(new ArrayList<Point>());
                currentWorkflowRequest.setCurrentSplitPosition(-1);
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());

                showHideToolBox(true);
                break;
            case COPY_GEOMETRY:
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
                    Graphic graphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getExtraSymbol());
                    graphicsLayerExtra.getGraphics().add(graphic);
                }

                showHideToolBox(true);
                break;
            case MERGE:
                showHideToolBox(true);
                break;
            case COPY_ATTRIBUTES:
                showHideToolBox(true);
                break;
            case REGROUP:
                showHideToolBox(true);
                break;
            case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                showHideToolBox(true);
                break;
            case SELECT_BY_DRAWING:

                // Drawing and intersect share the draw point state on the request, so entering
                // either one resets it.
                graphicsLayerDrawTool = new GraphicsOverlay();
                mapView.getGraphicsOverlays().add(graphicsLayerDrawTool);
                currentWorkflowRequest.setDrawPoints(new ArrayList<Point>());
                currentWorkflowRequest.setCurrentDrawPosition(-1);
                currentWorkflowRequest.setCachedDrawPoints(new ArrayList<>());

                showHideToolBox(true);
                break;
            case INTERSECT:

                graphicsLayerDrawTool = new GraphicsOverlay();
                mapView.getGraphicsOverlays().add(graphicsLayerDrawTool);
                currentWorkflowRequest.setDrawPoints(new ArrayList<Point>());
                currentWorkflowRequest.setCurrentDrawPosition(-1);
                currentWorkflowRequest.setCachedDrawPoints(new ArrayList<>());
                showHideToolBox(true);
                break;
        }

        // After the switch exactly one tool panel is visible. Auto-collect shares its panel with
        // the two auto-collect variants of drawing and split.
        llSelectByDrawing.setVisibility(selectedTool == ToolEnum.SELECT_BY_DRAWING ? View.VISIBLE : View.GONE);
        llIntersect.setVisibility(selectedTool == ToolEnum.INTERSECT ? View.VISIBLE : View.GONE);
        llEditVertex.setVisibility(selectedTool == ToolEnum.EDIT_VERTEX ? View.VISIBLE : View.GONE);
        llAutoCollect.setVisibility(selectedTool == ToolEnum.AUTO_COLLECT ||
                selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT ||
                selectedTool == ToolEnum.SPLIT_AUTO_COLLECT ? View.VISIBLE : View.GONE);

        llSplit.setVisibility(selectedTool != ToolEnum.SPLIT ? View.GONE : View.VISIBLE);

        // Point layers skip button setup here.
        if (geometryType != WorkflowGeometryType.POINT) {
            setUpOptions();
        }

        setItensBox();
        updateButtonMultigeometryVisibility();
    }

    /**
     * The floating button and the toolbox are never shown together.
     */
    private void showHideToolBox(boolean show) {
        if (show) {
            fabTools.hide();
        } else {
            fabTools.show();
        }
        llTolbox.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private SimpleMarkerSymbol getLastVertexSymbol() {
        return editTheme.getLastVertexSymbol();
    }

    private SimpleMarkerSymbol getVertexSymbol() {
        return editTheme.getVertexSymbol();
    }

    private SimpleMarkerSymbol getOuterVertexSymbol() {
        return editTheme.getOuterVertexSymbol();
    }

    private SimpleFillSymbol getSelectedSymbol() {
        return editTheme.getSelectedSymbol();
    }

    private SimpleFillSymbol getHistSymbol() {
        return editTheme.getHistSymbol();
    }

    private SimpleMarkerSymbol getMiddleVertexSymbol() {
        return editTheme.getMiddleVertexSymbol();
    }

    private SimpleFillSymbol getExtraSymbol() {
        return editTheme.getExtraSymbol();
    }

    private SimpleFillSymbol getOtherGeometrySymbol() {
        return editTheme.getOtherGeometrySymbol();
    }

    private SimpleFillSymbol getOuterSymbol() {
        return editTheme.getOuterSymbol();
    }

    private SimpleFillSymbol getIntersectedSymbol() {
        return editTheme.getIntersectedSymbol();
    }

    private void printOtherGeometries() {
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            // Draws every other geometry of the request in the extra overlay, skipping the one
            // being edited. Lines use only the outline of the fill symbol, and points use the
            // vertex symbol.
            if (wrg.getGeometryList() != null && !wrg.equals(currentWorkflowRequestGeometry)) {
                for (Geometry g : wrg.getGeometryList()) {

                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                    } else if (geometryType == WorkflowGeometryType.LINE) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                    } else {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol()));
                    }
                }
            }
        }
    }

    /**
     * Redraws the edited request. Geometries match the current one by JSON text, not by reference,
     * so an equal copy is drawn as selected.
     */
    private void printGeometries() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();

        // Sibling geometries of the same request are drawn only when there is more than one,
        // skipping the current one and any without a list.
        if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1) {
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (wrg.getGeometryList() != null && !wrg.equals(currentWorkflowRequestGeometry)) {
                    for (Geometry g : wrg.getGeometryList()) {
                        if (geometryType == WorkflowGeometryType.POINT)
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                        else if (geometryType == WorkflowGeometryType.LINE)
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                        else
                            graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol()));
                    }
                }

            }
        }

        for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && g.toJson().equals(currentWorkflowRequestGeometry.getCurrentGeometry().toJson())) {
                // A current polygon is inserted at the front of the overlay list, while points and
                // lines are appended.
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol().getOutline()));
                else
                    graphicsLayerCurrentEdit.getGraphics().add(0, new Graphic(g, getSelectedSymbol()));
            } else {
                // Non-current lines go to the current edit overlay, while points and polygons go
                // to the extra overlay.
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol().getOutline() : getExtraSymbol().getOutline()));
                else
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol() : getExtraSymbol()));
            }
        }
    }

    /**
     * Same drawing rules as above, but only for the given list and without sibling geometries.
     */
    private void printGeometries(List<Geometry> gList) {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();

        for (Geometry g : gList) {
            if (currentWorkflowRequestGeometry.getCurrentGeometry() != null && g.toJson().equals(currentWorkflowRequestGeometry.getCurrentGeometry().toJson())) {
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol().getOutline()));
                else
                    graphicsLayerCurrentEdit.getGraphics().add(0, new Graphic(g, getSelectedSymbol()));
            } else {
                if (geometryType == WorkflowGeometryType.POINT)
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                else if (geometryType == WorkflowGeometryType.LINE)
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol().getOutline() : getExtraSymbol().getOutline()));
                else
                    graphicsLayerExtra.getGraphics().add(new Graphic(g, geometryOperation == WorkflowGeometryOperation.SELECT ? getSelectedSymbol() : getExtraSymbol()));
            }
        }
    }

    /**
     * Draws every request except the current one. Points use the outer vertex symbol, and lines
     * and polygons use the outer symbol.
     */
    private void printOuterPaths() {
        graphicsLayerAllItemPaths.getGraphics().clear();

        int pos = 0;
        for (WorkflowRequest request : listWorkflowRequest) {
            if (pos != currentWorkflowRequestPosition) {
                for (WorkflowRequestGeometry g : request.getWorkflowRequestGeometries()) {
                    if (g.getGeometryList() != null) {
                        for (Geometry geometry : g.getGeometryList())
                            if (geometryType == WorkflowGeometryType.POINT)
                                graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry, getOuterVertexSymbol()));
                            else
                                graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry, getOuterSymbol()));
                    }
                }

            }
            // The counter advances for skipped requests too, so it stays aligned with
            // currentWorkflowRequestPosition.
            pos++;
        }
    }

    /**
     * Ends the active tool. The toolbar is restored and the geometries are redrawn before
     * tool-specific cleanup.
     */
    private void deselectTool() {
        {
            toolbar.setTitle(workflowEdicaoNome);

            if (workflowProcessDefinition != null)
                toolbar.setSubtitle(workflowProcessDefinition.getName());

            MenuItem item = toolbar.getMenu().findItem(R.id.action_workflow_edit);
            if (item != null) item.setVisible(false);

            item = toolbar.getMenu().findItem(R.id.action_workflow_affected_area_collect_mode);
            if (item != null) item.setVisible(false);
        }
        if (hasFlagAffectedArea())
            printAffectedAreaGeometries();
        else printGeometries();

        // Each case releases what its tool started: location display, GPS timer, and temporary
        // overlays.
        switch (selectedTool) {
            case COPY_GEOMETRY:
                llSelectLayer.setVisibility(View.GONE);
                break;
            case INTERSECT_AUTO_COLLECT:
            case INTERSECT:
                graphicsLayerDrawTool.getGraphics().clear();
                // The draw overlay is nulled, so the next drawing tool must create a new one.
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case EDIT_VERTEX:
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.getGraphics().clear();
                    mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case SELECT_BY_DRAWING_AUTO_COLLECT:
            case SELECT_BY_DRAWING:
                graphicsLayerDrawTool.getGraphics().clear();
                graphicsLayerDrawTool = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case SPLIT:
                graphicsLayerSplit = null;
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                break;
            case SPLIT_AUTO_COLLECT:
            case AUTO_COLLECT:
                if (mapView.getLocationDisplay().isStarted()) {
                    mapView.getLocationDisplay().stop();
                }
                if (timerGPSAuto != null)
                    timerGPSAuto.cancel();
                if (graphicsLayerCurrentEditHist != null) {
                    graphicsLayerCurrentEditHist.getGraphics().clear();
                    mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
                    graphicsLayerCurrentEditHist = null;
                }
                break;
            case REGROUP:
                if (lnltPanelStatus != null)
                    lnltPanelStatus.setVisibility(View.GONE);
                if (lnltPanelStatusExtraInfo != null)
                    lnltPanelStatusExtraInfo.setVisibility(View.GONE);

                // The regroup helper is finished before the reference is dropped.
                workflowReagrupar.finishTool();
                workflowReagrupar = null;
                break;
            default:
                break;
        }

        lnltPanelInfo.setVisibility(View.GONE);

        // NONE must be set before the visibility and toolbox updates, which follow the selected
        // tool.
        selectedTool = ToolEnum.NONE;
        updateButtonMultigeometryVisibility();
        showHideToolBox(false);
        setItensBox();
    }

    /**
     * Cancelling only dismisses the dialog and leaves all state unchanged.
     */
    private DialogInterface.OnClickListener updateMergeFeatureCancel() {
        return (dialog, id) -> {

        };
    }

    /**
     * Confirms a merge. Simplification comes before selecting the editable geometry, so the
     * selection sees the simplified parts.
     */
    private DialogInterface.OnClickListener updateMergeFeatureConfirm() {
        return (dialog, id) -> {
            if (geometryType != WorkflowGeometryType.POINT) {
                currentWorkflowRequestGeometry.setGeometryList(simplifyMultipah());
                selectEditableGeometry();
            }

            currentWorkflowRequest.setHasSelectedFeature(true);
            currentWorkflowRequest.setPendingChanges(true);
            currentWorkflowRequestGeometry.setSpatialUpdate(true);

            // Clones are stored, so later edits to the working objects do not change the saved
            // entries until they are written again.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

            deleteUsedGeometriesFromLayer();

            printOuterPaths();
            deselectTool();
        };
    }

    /**
     * Resolves nesting among parts. A part within another is dropped, and each remaining part has
     * every part within it subtracted. For example, A containing B with C apart gives [A minus B,
     * C]. A containing B containing C gives only A minus B minus C, because B and C are both
     * within another part.
     */
    private ArrayList<Geometry> adjustStand(List<Geometry> geometries) {
        ArrayList<Geometry> geometryAdjustList = new ArrayList<>();
        for (Geometry g1 : geometries) {
            boolean isInner = false;

            ArrayList<Geometry> listAuxInner = new ArrayList<>();

            for (Geometry g2 : geometries) {
                // Equal geometries skip each other, so exact duplicates are both kept.
                if (g1.equals(g2)) {
                    continue;
                }

                if(GeometryEngine.within(g1, g2)){
                    isInner = true;
                    break;
                }


                if (GeometryEngine.within(g2, g1))
                    listAuxInner.add(g2);
            }

            if(!isInner){
                Geometry g1Aux = copyGeometry(g1);

                if (listAuxInner.size() > 0) {

                    for (Geometry g : listAuxInner) {
                        g1Aux = GeometryEngine.difference(g1Aux, g);
                    }
                }

                geometryAdjustList.add(g1Aux);
            }
        }

        // This also draws the result on the current edit overlay with the extra symbol, and only
        // the list overload does so.
        for (Geometry gGraphic : geometryAdjustList)
            graphicsLayerCurrentEdit.getGraphics().add(new Graphic(gGraphic, getExtraSymbol()));

        return geometryAdjustList;
    }

    private ArrayList<Geometry> adjustStand(Multipart multipart) {
        int partSize = multipart.getParts().size();
        ArrayList<Geometry> geometries = getGeometriesFromMultipart(multipart);

        // A single part has nothing to nest, so it is returned without drawing.
        if (partSize > 1) {
            geometries = adjustStand(geometries);
        }

        return geometries;
    }

    /**
     * Rebuilds the edited multipart from its pieces and simplifies it. Every geometry in the list
     * must be a Multipart. Pieces of the simplified result that overlap an original geometry by a
     * positive length or area are kept. When kept pieces intersect, only the larger one survives.
     */
    private ArrayList<Geometry> simplifyMultipah() {
        try {
            PartCollection newParts = new PartCollection(mapView.getSpatialReference());
            for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                List<Point> pointList = new ArrayList<>();
                // getPartsAsPoints yields the vertices of all parts in order, so each source
                // geometry becomes one single part here, whatever its part count.
                for (Point point : ((Multipart) geometry).getParts().getPartsAsPoints()) {
                    pointList.add(point);
                }
                newParts.add(new PointCollection(pointList));
            }

            // POLYGON builds a Polygon; every other type, POINT included, builds a Polyline. The
            // merge confirm path never calls this for POINT.
            Geometry geomSimplify = GeometryEngine.simplify(geometryType == WorkflowGeometryType.POLYGON ? new Polygon(newParts) : new Polyline(newParts));
            ArrayList<Geometry> geometries = getGeometriesFromMultipart((Multipart) geomSimplify);

            ArrayList<Geometry> geometriesMultiparts = new ArrayList<>();
            ArrayList<Geometry> geometriesResult = new ArrayList<>();

            for (Geometry g : geometries) {
                boolean isMultiPart = false;
                for (Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                    Geometry auxInter = GeometryEngine.intersection(g, geometry);
                    // A touching intersection measures 0 and does not count as overlap.
                    if (auxInter != null && getGeometrySize(auxInter) > 0) {
                        isMultiPart = true;
                        break;
                    }
                }

                if (isMultiPart) {

                    Geometry gAux = null;
                    for (Geometry gA : geometriesMultiparts) {
                        if (GeometryEngine.intersects(g, gA)) {
                            gAux = gA;
                            break;
                        }
                    }


                    if (gAux == null)
                        geometriesMultiparts.add(g);

                    else {
                        // With the same overlap, the piece already stored is kept, because the
                        // test is strictly greater.
                        if (getGeometrySize(g) > getGeometrySize(gAux))
                            geometriesMultiparts.set(geometriesMultiparts.indexOf(gAux), g);
                    }

                } else {
                    geometriesResult.add(g);
                }

            }

            // Pieces without overlap with the original geometries are cut out of the kept parts
            for (Geometry gR : geometriesResult) {
                for (Geometry gM : geometriesMultiparts) {
                    if (GeometryEngine.intersects(gM, gR)) {
                        geometriesMultiparts.set(geometriesMultiparts.indexOf(gM), GeometryEngine.difference(gM, gR));
                        break;
                    }
                }
            }

            return geometriesMultiparts;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception leaves the geometry list as it was, after the stack trace is printed.
        return currentWorkflowRequestGeometry.getGeometryList();
    }

    /**
     * Lines are measured by geodesic length and everything else by geodesic area, so a point
     * measures 0.
     */
    private double getGeometrySize(Geometry geometry) {
        return geometryType == WorkflowGeometryType.LINE ? GeometryEngine.lengthGeodetic(geometry, getLinearUnit(), GeodeticCurveType.GEODESIC) : GeometryEngine.areaGeodetic(geometry, getAreaUnit(), GeodeticCurveType.GEODESIC);
    }

    /**
     * Adds the request's merge geometries to the current request geometry, then asks the user to
     * pick the item whose properties are kept.
     */
    private void mergeFeatures() {
        // This must be read before the merge geometries are appended, since it decides whether a
        // current geometry and vertex list are built.
        boolean newFeature = currentWorkflowRequestGeometry.getGeometryList().size() == 0;
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        // The outer paths overlay is cleared here and not redrawn in this method.
        graphicsLayerAllItemPaths.getGraphics().clear();

        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequestGeometry.hasSpatialUpdate() || currentWorkflowRequest.getMergeGeometries().size() > 0);
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.getMergeGeometries().size() > 0);
        // Geometries already in the list are skipped, but origins below are appended without that
        // check.
        for (Geometry geometry : currentWorkflowRequest.getMergeGeometries())
            if (!currentWorkflowRequestGeometry.getGeometryList().contains(geometry))
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
        currentWorkflowRequestGeometry.getGeometryOrigin().addAll(currentWorkflowRequest.getMergeGeometriesOrigin());

        if (newFeature) {
            // The list was empty, so its size is the number of merge geometries just added. Three
            // distinct merges pick index 2, the last one.
            currentWorkflowRequestGeometry.setCurrentGeometry(copyGeometry(currentWorkflowRequest.getMergeGeometries().get(currentWorkflowRequestGeometry.getGeometryList().size() - 1)));
            Multipart m = (Multipart) currentWorkflowRequestGeometry.getCurrentGeometry();
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            // All vertices of all parts go into one GeoPoint, in part order.
            for (int i = 0; i < m.getParts().size(); i++) {
                for (Point p : m.getParts().get(i).getPoints()) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(p);
                }
            }
        }
        printGeometries();

        // Clones are stored into the request and the request list, so both must hold valid
        // positions, not the default -1.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

        DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_select_geo_to_get_prop));
        showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));
        // The next map tap is then handled as choosing the property source.
        selectedTool = ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES;
    }

    private void splitFeatures() {
        new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private com.esri.arcgisruntime.geometry.SpatialReference spatialReference;
            private Multipart splitLine;
            private List<Geometry> multiPaths;

            @Override
            protected void onPreExecute() {
                spatialReference = mapView.getSpatialReference();
                // Snapshots taken before the background work so onCancelled can restore them.
                oldcurrentWorkflowRequestGeometry = currentWorkflowRequestGeometry;
                oldCurrentWorkflowRequest = currentWorkflowRequest;
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_tool_split),
                        getString(R.string.workflow_tool_split_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_split),
                        dialog -> {
                            // cancel(false) does not interrupt doInBackground. Once it returns,
                            // onCancelled runs in place of onPostExecute, but the geometry list
                            // may already have been changed by then.
                            cancel(false);
                        }
                );
                graphicsLayerSplit.getGraphics().clear();
                List<Point> splitPoints = currentWorkflowRequest.getSplitPoints();
                ArrayList<Point> arrayList = new ArrayList<>(splitPoints);
                PointCollection pointCollection = new PointCollection(arrayList);
                splitLine = new Polyline(pointCollection);
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    originalGeometry = currentWorkflowRequestGeometry.getCurrentGeometry();
                    multiPaths = (GeometryEngine.cut(currentWorkflowRequestGeometry.getCurrentGeometry(),
                                    (Polyline)splitLine));
                    // Filtering reads multiPaths, so it must run after the cut. Its result is used
                    // only when the cut produced pieces.
                    List<Geometry> newList = filterGeometries();

                    if(multiPaths.size() > 0) {
                        multiPaths = newList;
                        Geometry toDelete = null;
                        // The current geometry is matched by geometric equality, not by reference.
                        // Only the first equal entry is removed.
                        for(Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                            if(GeometryEngine.equals(geometry, currentWorkflowRequestGeometry.getCurrentGeometry())) {
                                toDelete = geometry;
                                break;
                            }
                        }
                        if(toDelete != null) {
                            currentWorkflowRequestGeometry.getGeometryList().remove(toDelete);
                        }
                    }


                    return null;
                } catch (Exception ex) {
                    Log.e("CUT", ex.toString());
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Void result) {

                // Layers are redrawn only when the cut produced pieces; otherwise the tool just
                // reselects and closes.
                if(multiPaths != null && multiPaths.size() > 0) {
                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    // Drawn before the pieces are added, so this covers only the geometries left
                    // after the current one was removed.
                    for(Geometry geometry : currentWorkflowRequestGeometry.getGeometryList()) {
                        graphicsLayerExtra
                                .getGraphics()
                                .add(new Graphic(geometry, getExtraSymbol()));
                    }

                    try {

                        int i = 1;
                        for(Geometry geometry : multiPaths) {
                            currentWorkflowRequestGeometry.getGeometryList().add(geometry);

                            // A piece becomes the current geometry only when its part count equals
                            // its 1-based position. Pieces from filterGeometries usually have one
                            // part, so with counts [1,1,1] only the first is selected. With [2,1],
                            // neither matches and nothing is selected. A piece that is not a
                            // Multipart throws here; the catch below ends the loop, so later
                            // pieces are neither added nor drawn.
                            if(((Multipart)geometry).getParts().size() == i) {
                                // The current geometry holds a copy, while the list and the
                                // graphic keep the piece itself.
                                Geometry copyGeometry = copyGeometry(geometry);
                                currentWorkflowRequestGeometry.setCurrentGeometry(copyGeometry);
                                graphicsLayerCurrentEdit
                                        .getGraphics()
                                        .add(new Graphic(geometry, getSelectedSymbol()));
                            } else {
                                graphicsLayerExtra
                                        .getGraphics()
                                        .add(new Graphic(geometry, getExtraSymbol()));
                            }
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A single piece means the line did not split anything, so no change is
                    // flagged.
                    if(multiPaths.size() > 1) {
                        currentWorkflowRequestGeometry.setSpatialUpdate(true);
                        currentWorkflowRequest.setPendingChanges(true);
                    }
                    // Both positions must point at existing entries; -1 makes set() throw.
                    currentWorkflowRequest.getWorkflowRequestGeometries()
                            .set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                }
                selectEditableGeometry();
                deselectTool();
                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    currentWorkflowRequestGeometry = oldcurrentWorkflowRequestGeometry;
                    currentWorkflowRequest = oldCurrentWorkflowRequest;
                    graphicsLayerCurrentEdit
                            .getGraphics()
                            .add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getSelectedSymbol()));
                    deselectTool();
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog(WorkflowTool.class.getSimpleName(), "splitFeatures", ex);
                }
            }

            // Breaks every cut piece into one single-ring polygon per ring by round-tripping
            // through Esri JSON. It then rebuilds pieces that had holes: when one ring polygon
            // lies within another, their difference replaces both.
            private List<Geometry> filterGeometries() {
                List<Geometry> newMultiPaths = new ArrayList<>();
                for(Geometry geometry : multiPaths) {
                    String json = geometry.toJson();
                    Gson gson = new Gson();
                    RingsAux object = gson.fromJson(json, RingsAux.class);

                    // Rebuilt from the piece's own wkid, not the map's. A missing wkid makes
                    // parseInt throw, and that is caught in doInBackground.
                    com.esri.arcgisruntime.geometry.SpatialReference spatialReference = com.esri.arcgisruntime.geometry.SpatialReference.create(Integer.parseInt(object.spatialReference.wkid));
                    for(List<List<Double>> ring : object.rings) {
                        RingsAux value = new RingsAux(Collections.singletonList(ring), object.spatialReference);
                        String newGeomString = gson.toJson(value);
                        newMultiPaths.add(Geometry.fromJson(newGeomString, spatialReference));
                    }
                }
                List<Geometry> finalGeometry = new ArrayList<>();
                List<Geometry> deletedGeometries = new ArrayList<>();
                for (Geometry geometry1 : newMultiPaths) {
                    // Verifica quais peças estão dentro de outra peça.
                    for (Geometry geometry2 : newMultiPaths) {
                        // within() is true for a geometry against itself, which is why equal pairs
                        // are skipped just below.
                        if (GeometryEngine.within(geometry2, geometry1)) {
                            // Se a geometria dentro for diferente da geometria original
                            if (!GeometryEngine.equals(geometry1, geometry2)) {
                                // An outer ring minus a ring inside it gives the outer area with a
                                // hole; both source rings are marked deleted and only the
                                // difference is kept.
                                Geometry dif = GeometryEngine.difference(geometry1, geometry2);
                                List<Geometry> cpMultiPaths = new ArrayList<>();
                                // Iterates over a snapshot because finalGeometry is modified
                                // inside the loop.
                                cpMultiPaths.addAll(finalGeometry);

                                if (!finalGeometry.isEmpty()) {
                                    // Corta as partes da geometria para que não se sobreponha
                                    for (Geometry g1 : cpMultiPaths) {
                                        // When the new difference overlaps a result already kept,
                                        // only their intersection is kept so that results do not
                                        // overlap. This is what happens with rings nested more
                                        // than one level deep.
                                        if (GeometryEngine.overlaps(g1, dif)) {

                                            Geometry intersection = GeometryEngine.intersection(g1, dif);

                                            finalGeometry.remove(g1);
                                            if (finalGeometry.contains(dif)) {
                                                finalGeometry.remove(dif);
                                            }

                                            if (!finalGeometry.contains(intersection)) {
                                                finalGeometry.add(intersection);
                                            }

                                            // Adiciona a peça cortada a uma lista de geometrias excluídas
                                            deletedGeometries.add(geometry2);
                                        } else {
                                            deletedGeometries.add(geometry2);
                                            deletedGeometries.add(geometry1);
                                            /*
                                             * Procura uma peça que sobreponha a diferença; se houver, usa a
                                             * interseção no lugar dessa peça, senão usa a própria diferença.
                                             */
                                            Geometry piece = dif;
                                            if (!finalGeometry.isEmpty()) {
                                                List<Geometry> cpMultiPaths2 = new ArrayList<>();
                                                cpMultiPaths2.addAll(cpMultiPaths);
                                                for (Geometry g2 : cpMultiPaths2) {
                                                    if (GeometryEngine.overlaps(g2, dif)) {
                                                        if (!GeometryEngine.equals(g2, dif)) {
                                                            piece = GeometryEngine.intersection(g2, dif);

                                                            finalGeometry.remove(g2);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!finalGeometry.contains(piece)) {
                                                finalGeometry.add(piece);
                                            }
                                        }
                                    }
                                } else {
                                    deletedGeometries.add(geometry1);
                                    deletedGeometries.add(geometry2);
                                    finalGeometry.add(dif);
                                }
                            }
                        }
                    }
                }

                if (!deletedGeometries.isEmpty()) {
                    List<Geometry> cpMultiPaths2 = new ArrayList<>();
                    cpMultiPaths2.addAll(newMultiPaths);
                    for (Geometry g2 : deletedGeometries) {
                        for (Geometry g3 : cpMultiPaths2) {
                            // Remove as peças excluídas da lista de geometrias
                            if (g2.equals(g3) && newMultiPaths.contains(g2)) {
                                newMultiPaths.remove(g2);
                            }
                        }
                    }
                }
                // Result order is the untouched single rings first, then the rebuilt pieces. The
                // selection rule in onPostExecute depends on this order.
                newMultiPaths.addAll(finalGeometry);
                return newMultiPaths;
            }

        }.execute();
    }
    private Dialog showToolInProgressDialog(String title, String content, Drawable drawable,
                                            DialogInterface.OnCancelListener onCancelListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // getContext() must be an Activity here or the cast throws.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tool_in_progress, null);
        builder.setView(dialogView);

        ImageView img = dialogView.findViewById(R.id.dlg_tool_in_progress_img);
        // Tints the passed drawable in place before showing it.
        ColorUtils.colorizeDrawable(drawable, ResourcesUtil.getColorFromResources(R.color.white));
        img.setImageDrawable(drawable);

        TextView txtTitle = dialogView.findViewById(R.id.dlg_tool_in_progress_title);
        txtTitle.setText(title);

        TextView txtContent = dialogView.findViewById(R.id.dlg_tool_in_progress_description);
        txtContent.setText(content);

        Button btnCancel = dialogView.findViewById(R.id.dlg_tool_in_progress_cancel_button);

        // Back and outside taps cannot dismiss the dialog; the only way to cancel is the button,
        // and dialog.cancel() fires the OnCancelListener.
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        if(onCancelListener != null){
            dialog.setOnCancelListener(onCancelListener);
            btnCancel.setOnClickListener(view -> {
                try {
                    dialog.cancel();
                } catch (Exception ex) {
                    ExceptionManager.writeLog(WorkflowTool.class.getSimpleName(),
                            "showToolInProgressDialog", ex);
                }
            });
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space in the layout when no cancel action is given.
            btnCancel.setVisibility(View.INVISIBLE);
        }
        return dialog;
    }
    /**
     * Gson mapping for polygon JSON. Its nested SpatialReference shadows the ArcGIS class, so the
     * constructor parameter is this inner type.
     */
    private class RingsAux {
        RingsAux(List<List<List<Double>>> rings, SpatialReference spatialReference) {
            this.rings = rings;
            this.spatialReference = spatialReference;
        }

        public List<List<List<Double>>> rings;
        public SpatialReference spatialReference;
        public class SpatialReference {
            public String wkid;
            public String latestWkid;
        }
    }
    /**
     * Returns the index within the first GeoPoint that has a hit, not the nearest point across all
     * of them. As a side effect it stores which GeoPoint matched on the current request.
     */
    public int getSelectedGeoPointIndex(double x, double y,
                                            ArrayList<GeoPoint> multiPoint,
                                            MapView mapView) {
        if (multiPoint == null || multiPoint.size() == 0) {
            return -1;
        }
        for (int idx = 0; idx < multiPoint.size(); idx++) {
            GeoPoint gp = multiPoint.get(idx);
            int selectedPoint = getSelectedPointIndex(x, y, gp.getPoints(), mapView);
            if (selectedPoint > -1) {
                currentWorkflowRequest.setSelectedGeoPointIndex(idx);
                return selectedPoint;
            }
        }
        return -1;
    }
    public int getSelectedPointIndex(double x, double y,
                                         ArrayList<Point> pointCollection,
                                         MapView mapView) {
        if (pointCollection == null || pointCollection.size() == 0) {
            return -1;
        }
        double distance = Double.MAX_VALUE;
        int point = -1;
        for (int idx = 0; idx < pointCollection.size(); idx++) {
            Point pointAux = pointCollection.get(idx);
            android.graphics.Point screenPointAux = mapView.locationToScreen(pointAux);
            // Squared distance in screen pixels; x and y must be screen coordinates.
            double tmpDistance = ((screenPointAux.x - x) * (screenPointAux.x - x)) +
                    ((screenPointAux.y - y) * (screenPointAux.y - y));
            if (tmpDistance < distance) {
                distance = tmpDistance;
                point = idx;
            }
        }
        // A hit means within 40 px. For example, 30 px across and 20 px down gives 900 + 400 =
        // 1300 < 1600, a hit; 30 and 30 gives 1800, a miss. On ties, strict < keeps the earlier
        // index.
        if (distance < 40 * 40) {
            return point;
        }
        return -1;
    }

    private void showMultigeometryDialog() {
        DialogInterface.OnClickListener onConfirmListener = (dialogInterface, i) -> {
            finishCollectMultigeometry();
        };
        // Does nothing, so the dialog simply closes and collection continues.
        DialogInterface.OnClickListener onBackListener = (dialogInterface, i) -> {
        };
        DialogUtils.showConfirmDialog(
                getContext(),
                getString(R.string.workflow_tool_multigeometry),
                getString(R.string.workflow_tool_multigeometry_finish_collect),
                getString(R.string.workflow_tool_multigeometry_finish_collect_label),
                onConfirmListener,
                getString(R.string.label_ok),
                onBackListener,
                R.drawable.ic_dialog_workflow_multigeometry
        );
    }

    private void finishCollectMultigeometry() {
        List<WorkflowRequest> listRequestSplit = splitRequestGeometries(
                currentWorkflowRequest,
                currentWorkflowRequest
                        .getAttributeFragment()
                        .getListFormData());

        for (WorkflowRequest workflowRequest : listRequestSplit) {

            for (WorkflowFormData formData : currentWorkflowRequest.getAttributeFragment().getListFormData()) {

                // Assumes each split request's form data is in the same order as the original's.
                // indexOf returns the first equal entry.
                int index = currentWorkflowRequest.getAttributeFragment().getListFormData().indexOf(formData);
                WorkflowFormData itemSplitAttr = workflowRequest.getAttributeFragment().getListFormData().get(index);

                // Non-empty answers that are not geometry or map fields are copied into each split
                // request with id 0 and that request's edition code.
                if (formData.getListaResposta().size() != 0 &&
                        !formData.hasPropGeometryValueOrIsMap()) {

                    ArrayList<WorkflowResposta> listaFilhasOrig = new ArrayList<>();
                    for (WorkflowResposta resp : formData.getListaResposta()) {
                        WorkflowResposta filhaSplit = new WorkflowResposta();
                        filhaSplit.setResposta(resp.getResposta());
                        filhaSplit.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                        filhaSplit.setCdWorkflowResposta((long) 0);
                        filhaSplit.setIdQuestao(itemSplitAttr.getField());
                        listaFilhasOrig.add(filhaSplit);
                    }
                    itemSplitAttr.setListaResposta(listaFilhasOrig);

                } else {

                    if (itemSplitAttr.getType().equalsIgnoreCase("map")) {

                        try {
                            WorkflowResposta mapArea = new WorkflowResposta();
                            mapArea.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                            mapArea.setCdWorkflowResposta((long) 0);
                            mapArea.setIdQuestao(itemSplitAttr.getField());
                            // Map and percent answers are recomputed from each split request's
                            // first geometry instead of being copied. A failure skips only that
                            // field.
                            refreshGISAttributesMultGeometry(workflowRequest, workflowRequest.getWorkflowRequestGeometries().get(0));
                            mapArea.setResposta(workflowRequest.getAttributeFragment().getFields().get("map").toString());
                            itemSplitAttr.getListaResposta().clear();
                            itemSplitAttr.addResposta(mapArea);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (itemSplitAttr.getField().equalsIgnoreCase("percent_geometry_size")) {
                        try {
                            WorkflowResposta mapArea = new WorkflowResposta();
                            mapArea.setCdWorkflowItemEdicao(workflowRequest.getAttributeFragment().getCdWorkflowItemEdicao());
                            mapArea.setCdWorkflowResposta((long) 0);
                            mapArea.setIdQuestao(itemSplitAttr.getField());
                            refreshGISAttributesMultGeometry(workflowRequest, workflowRequest.getWorkflowRequestGeometries().get(0));
                            mapArea.setResposta(workflowRequest.getAttributes().get("percent_geometry_size").toString());
                            itemSplitAttr.getListaResposta().clear();
                            itemSplitAttr.addResposta(mapArea);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // The original request is replaced by its splits at the end of the list, so requests after
        // the old position move down by one.
        listWorkflowRequest.remove(currentWorkflowRequestPosition);
        listWorkflowRequest.addAll(listRequestSplit);
        // The last split becomes current, and its last geometry is selected.
        currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
        currentWorkflowRequest = (WorkflowRequest) listWorkflowRequest.get(currentWorkflowRequestPosition).clone();
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.size() - 1;
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

        printGeometries();
        printOuterPaths();
        setItensBox();
    }

    /**
     * Builds one new request per geometry of the given request, so each resulting request holds
     * exactly one geometry. For example, three geometries give three requests. Each copy is marked
     * active, new, unsaved and pending.
     */
    private List<WorkflowRequest> splitRequestGeometries(
            final WorkflowRequest currentRequest,
            final List<WorkflowFormData> respostaDinamicaOriginal) {
        List<WorkflowRequest> cisoes = new ArrayList<>();
        for (WorkflowRequestGeometry geometry : currentRequest.getWorkflowRequestGeometries()) {
            // Cria uma nova solicitação
            WorkflowRequest cisao = new WorkflowRequest();
            cisao.setAtivo("S");
            cisao.setHasSelectedFeature(true);
            cisao.setIsNewRequest(true);
            cisao.setSavedAttributes(false);
            cisao.setPendingChanges(true);
            cisao.setWorkflowRequestGeometries(new ArrayList<>());

            // Cria uma geometria baseada na geometria original
            final WorkflowRequestGeometry cisaoGeometry = (WorkflowRequestGeometry) geometry.clone();
            // Uses only the last entry of the geometry list as the base shape; an empty list
            // throws IndexOutOfBoundsException here.
            final Geometry newGeometry = copyGeometry(geometry.getGeometryList().get(geometry.getGeometryList().size() - 1));
            cisaoGeometry.setCdWorkflowGeometria(geometry.getCdWorkflowGeometria());
            cisaoGeometry.setAttributes(geometry.getAttributes() != null ? geometry.getAttributes() : new HashMap<>());
            cisaoGeometry.setSpatialUpdate(geometry.hasSpatialUpdate());
            cisaoGeometry.setGeometryOrigin(geometry.getGeometryOrigin());
            cisaoGeometry.setGeometryList(geometry.getGeometryList());
            cisaoGeometry.setGeometrySize(geometry.getGeometrySize());
            cisaoGeometry.setOriginalGeometrySize(geometry.getOriginalGeometrySize());
            cisaoGeometry.setPercentGeometrySize(geometry.getPercentGeometrySize());
            cisaoGeometry.setGeoPoints(new ArrayList<>());
            // All vertices go into the single GeoPoint at index 0, which the validation and
            // editing code reads.
            cisaoGeometry.getGeoPoints().add(new GeoPoint());
            cisaoGeometry.setCurrentGeometry(copyGeometry(newGeometry));
            if (geometryType == WorkflowGeometryType.POINT) {
                cisaoGeometry.getGeoPoints().get(0).getPoints().add(((Point) copyGeometry(newGeometry)));
            } else {
                // Any non-point type is treated as a Multipart. The points of all parts are
                // flattened into one list, so part boundaries survive only in the current
                // geometry.
                Multipart multipart = (Multipart) copyGeometry(newGeometry);
                for (int i = 0; i < multipart.getParts().size(); i++) {
                    for (Point point : multipart.getParts().get(i).getPoints()) {
                        cisaoGeometry.getGeoPoints().get(0).getPoints().add(point);
                    }
                }
            }

            // Adiciona a geometria à solicitação
            cisao.getWorkflowRequestGeometries().add(cisaoGeometry);

            // Atualiza os atributos GIS da geometria
            Map<String, Object> respostaOriginal = cisao.getWorkflowRequestGeometries().get(0).getAttributes();
            // Only keys the form already defines are overwritten, so no new attributes are added
            // to the map.
            if (respostaOriginal.containsKey("flag_spatial_update")) {
                respostaOriginal.put("flag_spatial_update", Boolean.toString(getFlagSpatialUpdate()));
            }

            // For LINE this sums geodesic lengths and for every other type geodesic areas, over
            // every geometry in the list. Units come from getLinearUnit and getAreaUnit.
            double geometryLength = 0;
            for (Geometry geometryItem : cisaoGeometry.getGeometryList()) {
                geometryLength += geometryType == WorkflowGeometryType.LINE
                        ? GeometryEngine.lengthGeodetic(geometryItem, getLinearUnit(), GeodeticCurveType.GEODESIC)
                        : GeometryEngine.areaGeodetic(geometryItem, getAreaUnit(), GeodeticCurveType.GEODESIC);
            }
            if (respostaOriginal.containsKey("geometry_length")) {
                respostaOriginal.put("geometry_length", geometryLength);
            }

            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
                // The percentage is written only for AREA_SELECT and only when it is above zero.
                if (cisaoGeometry.getPercentGeometrySize() > 0 && respostaOriginal.containsKey("percent_geometry_size")) {
                    respostaOriginal.put("percent_geometry_size", String.valueOf(cisaoGeometry.getPercentGeometrySize()));
                }
            }

            String geoJson = cisaoGeometry.getCurrentGeometry().toJson();
            if (respostaOriginal.containsKey("map")) {
                respostaOriginal.put("map", geoJson);
            }

            // Cria o formulário de atributos
            cisao.setAttributeFragment(new DynamicFormFragment()
                    .setProcessDefinitionKey(workflowProcessDefinition.getId(), null)
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));

            // Popula os atributos com os valores originais
            this.copyListFormData(cisao, respostaDinamicaOriginal);

            // Injeta os atributos GIS
            refreshGISAttributes(cisao);

            // Adiciona à lista de solicitações cisão
            cisoes.add(cisao);
        }

        return cisoes;
    }

    /**
     * The multigeometry button appears only with no tool active, more than one geometry and no
     * affected area flag.
     */
    private void updateButtonMultigeometryVisibility() {
        if (selectedTool == ToolEnum.NONE
                && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1
                && !hasFlagAffectedArea()) {
            btnButtonMultigeometry.setVisibility(View.VISIBLE);
        } else {
            btnButtonMultigeometry.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap discards the previous copy selection before identifying again. The identify calls
     * block on get() and return at most one element per layer.
     */
    private void selectToCopyGeometry(float x, float y) {
        llSelectLayer.setVisibility(View.GONE);
        currentWorkflowRequest.setCopyGeometries(new HashMap<>());
        currentWorkflowRequest.setLayersToCopy(new HashMap<>());
        graphicsLayerCurrentEdit.getGraphics().clear();
        List<FeatureLayer> workflowLayers = new ArrayList<>();

        android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
        try {
            for (Layer layer : mapView.getMap().getOperationalLayers()) {
                // Only feature layers that are visible and drawn at the current scale are
                // candidates.
                if (layer instanceof FeatureLayer && layer.isVisible() && checkLayerVisibleAtActualScale(layer)) {
                    FeatureLayer featureLayer = (FeatureLayer) layer;
                    ListenableFuture<IdentifyLayerResult> identify = mapView.identifyLayerAsync(featureLayer, mScreenCoordinate, TOUCH_BUFFER, false, 1);
                    IdentifyLayerResult layerResult = identify.get();
                    if (!layerResult.getElements().isEmpty()) {
                        workflowLayers.add(featureLayer);
                    }
                }
            }

            if (workflowLayers.size() == 1) {
                // Se houver apenas uma camada, apenas insere a geometria da camada na tarefa atual
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
                ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayers.get(0), mScreenCoordinate, TOUCH_BUFFER, false, 1);
                IdentifyLayerResult layerResult = layerIdentify.get();
                // Assumes a Multipart geometry. A point feature throws ClassCastException, which
                // the catch below only logs, leaving the maps already reset.
                Multipart geometry = (Multipart) layerResult.getElements().get(0).getGeometry();
                List<Geometry> geometryList = getGeometriesFromMultipart(geometry);
                currentWorkflowRequest.getCopyGeometries().put(0, geometryList);
                currentWorkflowRequest.getLayersToCopy().put(0, workflowLayers.get(0).getName());
                for (Geometry geoms : geometryList) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geoms, editTheme.getToolSelectedSymbol()));
                }
            } else if (workflowLayers.size() >= 1) {
                // Caso haja várias camadas, seleciona aquela com maior escala mínima e apresenta um combo para o usuário trocar, se desejado
                currentWorkflowRequest.setVisibleIntersectedLayers(workflowLayers.size());
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
                // Picks the layer with the largest minimum scale. The comparison is strict, so
                // ties keep the earlier layer, and index 0 stays selected when every value is 0.
                double minorScale = 0;
                for (int i = 0; i < workflowLayers.size(); i++) {
                    ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayers.get(i), mScreenCoordinate, TOUCH_BUFFER, false, 1);
                    IdentifyLayerResult layerResult = layerIdentify.get();
                    Multipart geometry = (Multipart) layerResult.getElements().get(0).getGeometry();
                    List<Geometry> geometryList = getGeometriesFromMultipart(geometry);
                    // The maps are keyed by position in workflowLayers, which follows the order of
                    // the operational layers.
                    currentWorkflowRequest.getCopyGeometries().put(i, geometryList);
                    currentWorkflowRequest.getLayersToCopy().put(i, workflowLayers.get(i).getName());
                    double scale = workflowLayers.get(i).getMinScale();
                    if (scale > minorScale) {
                        minorScale = scale;
                        currentWorkflowRequest.setSelectedLayerToCopyGeometries(i);
                    }
                }

                List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());
                tvSelectLayerTitle.setText(workflowLayers.get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()).getName());
                for (Geometry geoms : geometryList) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geoms, editTheme.getToolSelectedSymbol()));
                }
                llSelectLayer.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyAttributes(float x, float y) {
        if (workflowLayer == null) {
            return;
        }

        android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
        // The buffer distance is in units of the map's spatial reference, while the identify
        // tolerance below is in screen units, so the two areas differ for the same TOUCH_BUFFER.
        Polygon clickBufferGeometry = GeometryEngine.buffer(mapView.screenToLocation(mScreenCoordinate), TOUCH_BUFFER);

        try {
            ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayer, mScreenCoordinate, TOUCH_BUFFER, false, 1);
            IdentifyLayerResult layerResult = layerIdentify.get();

            // A feature hit on the workflow layer takes precedence over geometries of requests
            // held in memory.
            if (!layerResult.getElements().isEmpty()) {
                graphicsLayerCurrentEdit.getGraphics().clear();
                GeoElement geoElement = layerResult.getElements().get(0);

                ArcGISFeature feature = (ArcGISFeature) geoElement;
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());
                graphicsLayerCurrentEdit.getGraphics().add(new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol()));
            } else {
                List<WorkflowRequest> allRequests = new ArrayList<>();
                allRequests.addAll(listWorkflowRequest);
                allRequests.addAll(listWorkflowRequestInactive);

                // Active requests are scanned before inactive ones. Every intersecting geometry
                // clears the graphics and overwrites the attributes to copy, so the last match
                // wins.
                for (WorkflowRequest workflowRequest : allRequests) {
                    for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geometry : requestGeometry.getGeometryList()) {
                            boolean isIntersect = GeometryEngine.intersects(geometry, clickBufferGeometry);
                            if (isIntersect) {
                                graphicsLayerCurrentEdit.getGraphics().clear();
                                DynamicFormFragment attributeFragment = workflowRequest.getAttributeFragment();
                                // Requests being edited or already saved copy from their form,
                                // taking only the first answer of each field. Other requests copy
                                // raw geometry attributes, and only when there are any.
                                if (workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()) {
                                    currentWorkflowRequest.setAttributesToCopy(new HashMap<>());
                                    currentWorkflowRequest.setCopiedFromForm(true);
                                    for (WorkflowFormData formData : attributeFragment.getListFormData()) {
                                        if (formData.getField() != null && formData.getListaResposta() != null && formData.getListaResposta().size() > 0) {
                                            currentWorkflowRequest.getAttributesToCopy().put(formData.getField(), formData.getListaResposta().get(0).getResposta());
                                        }
                                    }
                                } else if (requestGeometry.getAttributes() != null && requestGeometry.getAttributes().size() > 0) {
                                    currentWorkflowRequest.setAttributesToCopy(requestGeometry.getAttributes());
                                }

                                graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertSplitPoint(float x, float y) {
        if (currentWorkflowRequest.hasSelectedFeature()) {
            graphicsLayerSplit.getGraphics().clear();
            android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
            Point point = mapView.screenToLocation(mScreenCoordinate);
            // The cache is an undo history of split point snapshots. Index 0 holds the points
            // present before the first tap. For example, starting empty and tapping p1 gives
            // position 1 and the cache [[], [p1]].
            if (currentWorkflowRequest.getCachedSplitPoints() == null || currentWorkflowRequest.getCachedSplitPoints().size() == 0) {
                currentWorkflowRequest.setCurrentSplitPosition(0);
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                if (currentWorkflowRequest.getSplitPoints() == null) // Caso ainda não tenha nenhum ponto, cria uma nova lista de pontos
                {
                    currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                }
                // clone is shallow, so snapshots share the Point objects but not the list.
                currentWorkflowRequest.getCachedSplitPoints().add((ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone()); // Cria uma copia dos pontos iniciais
            }
            currentWorkflowRequest.getSplitPoints().add(point);
            currentWorkflowRequest.incCurrentSplitPosition();
            // This inserts at the current position rather than replacing, so any snapshots after
            // that position shift right.
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(), (ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else {
            // With no feature selected yet, the tap selects one instead of adding a split point.
            selectFeature(x, y);
            if (currentWorkflowRequest.hasSelectedFeature()) {
                graphicsLayerExtra.getGraphics().clear();
                setUpOptions();
            }
        }
    }

    /**
     * Each tool has its own minimum: 3 drawn points to draw or intersect, 2 geometries to merge, 2
     * split points, and a non-null attribute map to copy properties. Every failure shows an alert
     * and returns false.
     */
    private boolean isValidGeometry() {
        if (selectedTool == ToolEnum.SELECT_BY_DRAWING || selectedTool == ToolEnum.INTERSECT) {
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() < 3) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_3_points));
                return false;
            }
        } else if (selectedTool == ToolEnum.MERGE) {
            if (currentWorkflowRequest.getMergeGeometries() == null || currentWorkflowRequest.getMergeGeometries().size() < 2) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_2_geometries));
                return false;
            }
        } else if (selectedTool == ToolEnum.SPLIT) {
            if (currentWorkflowRequest.getSplitPoints() == null || currentWorkflowRequest.getSplitPoints().size() < 2) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_split_line));
                return false;
            }
        } else if (selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            // An empty attribute map passes; only null is rejected.
            if (currentWorkflowRequest.getAttributesToCopy() == null) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        } else if (selectedTool == ToolEnum.COPY_GEOMETRY) {
            if (currentWorkflowRequest.getCopyGeometries() == null || currentWorkflowRequest.getCopyGeometries().isEmpty()) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        } else {
            // Without a special tool, the minimum depends on the geometry type of the layer.
            switch (geometryType) {
                case POINT:
                    // A point is valid with exactly one vertex, or when a geometry exists and its
                    // vertex was removed.
                    if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1)
                        return true;
                    else if (!currentWorkflowRequestGeometry.getGeometryList().isEmpty() && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty())
                        // Caso tenha uma geometria e o ponto tenha sido removido
                        return true;
                    else if (currentWorkflowRequestGeometry.getGeometryList().size() > 1 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && isGeometryDeleted)
                        // Caso tenha mais de uma geometria, o ponto tenha sido removido e uma geometria tenha sido excluída
                        return true;
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_1_point));
                    return false;
                case LINE:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 2) {
                        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_2_points));
                        return false;
                    }
                    break;
                case POLYGON:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 3) {
                        // A polygon with fewer than 3 vertices still passes when a geometry exists
                        // and all its vertices were removed.
                        if (currentWorkflowRequestGeometry.getGeometryList().size() > 0 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0)
                            return true;

                        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_3_points));
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Spatial update and pending changes become true when the points differ from the saved ones,
     * and are never reset to false here. Both positions must be valid indexes, not -1.
     */
    private void changedGeometryIfChangedPoints() {
        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequest.hasSpatialUpdate() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        // The geometry is written back before the request is cloned, so the copy stored in the
        // list contains it. Later edits to the current objects do not reach the list until this
        // runs again.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequestGeometry.getCurrentGeometry() != null);
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
    }

    /**
     * Same write-back as above, but it marks the change without comparing points.
     */
    private void changedGeometry() {
        currentWorkflowRequestGeometry.setSpatialUpdate(true);
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(true);
        currentWorkflowRequest.setHasSelectedFeature(true);
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
    }

    private void selectByDrawing() {
        // Only area selection on a multigeometry layer offers a choice between selecting
        // everything drawn and intersecting. Cancel just closes the dialog.
        if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT && isMultigeometry()) {
            DialogInterface.OnClickListener onNeutralListener = (dialogInterface, i) -> {
                // Apenas fecha a janela
            };

            List<TipButtonAction> options = new ArrayList<>();
            options.add(new TipButtonAction(getString(R.string.workflow_tool_select_all), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_action_select_all), view -> {
                doSelectByDrawing();
            }));
            options.add(new TipButtonAction(getString(R.string.workflow_tool_select_intersect), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_intersect), view -> {
                intersect(true, false);
            }));

            DialogUtils.showTipDialog(getContext(),
                    getString(R.string.workflow_tool_select_by_drawing),
                    getString(R.string.workflow_tool_available_options),
                    options,
                    "",
                    null,
                    getString(R.string.label_cancel),
                    onNeutralListener);
        } else {
            doSelectByDrawing();
        }
    }

    private void doSelectByDrawing() {
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            private Dialog dialog;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private WorkflowRequest oldCurrentWorkflowRequest;

            // The progress dialog cancels with cancel(false), which does not interrupt
            // doInBackground. The background work still changes the shared fields, and onCancelled
            // then replaces them with the snapshots taken here.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Clona o formulário atual, para poder restaurar o formulário original
                // caso seja cancelado o processo.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();

                // Mostra o dialog de progresso
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_select_by_drawing_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_select_by_drawing),
                        dialog -> cancel(false));
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Se o formulário não possui feição selecionada, reinicia a lista de geometrias
                if (!currentWorkflowRequest.hasSelectedFeature()) {
                    // When a feature is already selected, new hits are appended to the existing
                    // geometries instead of replacing them.
                    currentWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                }

                // Seta o item de edição como -1
                currentWorkflowRequest.setCdWorkflowItemEdicao(-1L);

                try {

                    // SELECT para camada baseado na geometria desenhada
                    QueryParameters queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(currentWorkflowRequest.getDrawGeometry());
                    queryParameters.setReturnGeometry(true);
                    // Reusing the definition expression limits matches to features the layer
                    // currently shows.
                    queryParameters.setWhereClause(workflowLayer.getDefinitionExpression()); // Set Where clause
                    // SelectionMode.NEW replaces the layer selection. It is cleared after the loop
                    // so the query leaves no highlight behind.
                    ListenableFuture<FeatureQueryResult> result = workflowLayer.selectFeaturesAsync(queryParameters, FeatureLayer.SelectionMode.NEW);
                    // Results are filtered with instanceof, and each geometry is cast to
                    // Multipart. The layer must hold polygons or polylines.
                    for (Object feature : result.get()) {
                        if (feature instanceof Feature) {
                            Feature f = (Feature) feature;
                            Multipart geometry = (Multipart) f.getGeometry();
                            // false marks these as plain selections, not clipped results.
                            // Duplicates already held by any request are skipped.
                            newWorkflowRequestGeometry(geometry, f, false);
                        }
                    }
                    // Necessário para deselecionar do Layer
                    workflowLayer.clearSelection();

                    // Verifica o resultado da seleção, se existe feição selecionada
                    if (!currentWorkflowRequest.getWorkflowRequestGeometries().isEmpty()) {

                        // Marca a flag "temFeatureSelecionada" para true
                        currentWorkflowRequest.setHasSelectedFeature(true);

                        // Atualiza o objeto currentWorkflowRequestGeometry
                        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                        // A clone is edited so the list entry changes only when
                        // selectEditableGeometry writes it back.
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                        // Carrega a geometria editável
                        selectEditableGeometry();
                    } else {

                        // Se não houver geometria selecionada, cria uma geometria em branco.
                        currentWorkflowRequestGeometryPosition = 0;
                        currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
                        currentWorkflowRequestGeometry.setCurrentGeometry(null);
                        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        // One empty GeoPoint is kept so editing always has a part at index 0.
                        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                        currentWorkflowRequestGeometry.setGeometrySize(0.0);
                        currentWorkflowRequestGeometry.setSelectedPoint(null);

                        // Cria novo registro
                        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // On failure the state is only logged. The code below still clears the
                    // drawing.
                    Log.w("WorkflowTool - doSelectByDrawing", e.getMessage());
                }

                // Limpa o desenho vetorial
                currentWorkflowRequest.setCachedDrawPoints(null);
                // The drawing is cleared on every path, including the exception path.
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Recupera o formulário original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();

                // Recupera o formulário original
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();

                // Deseleciona a tool
                deselectTool();
                // The snapshots are cloned again so they stay untouched if restored objects are
                // later edited.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        };

        myTask.execute();
    }

    /**
     * For every request, including the current one, each form field whose id matches a field of
     * the current request gets that field's answer list. Fields without a match keep their
     * answers.
     */
    public void copyAllAtrributesToAll() {
        for (WorkflowRequest requestUpdate : listWorkflowRequest) {
            for (WorkflowFormData workflowFormData : requestUpdate.getAttributeFragment().getListFormData()) {
                for (WorkflowFormData myWorkflowData :currentWorkflowRequest.getAttributeFragment().getListFormData()) {
                    if (workflowFormData.getId() == myWorkflowData.getId()) {
                        workflowFormData.setListaResposta(myWorkflowData.getListaResposta());
                        break;
                    }
                }
            }
        }
    }

    /**
     * With no multigeometry and no cropping, the current request's own geometries are clipped in
     * place. Otherwise the layer is queried and the clipped features are added as new entries.
     * Remainders are created only when createRemainder is set.
     */
    private void intersect(boolean createRemainder, boolean cropIfIsSingleGeometry) {
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            private boolean hasIntersection;
            private WorkflowRequest oldCurrentWorkflowRequest;
            private WorkflowRequestGeometry oldcurrentWorkflowRequestGeometry;
            private Dialog dialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // This flag alone decides whether onPostExecute commits the result or shows the
                // no-intersection alert.
                hasIntersection = false;

                // Clona o formulário atual, para poder restaurar o formulário original
                // caso seja cancelado o processo.
                oldcurrentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone();
                oldCurrentWorkflowRequest = (WorkflowRequest) currentWorkflowRequest.clone();

                // Mostra o dialog de progresso
                dialog = showToolInProgressDialog(
                        getString(R.string.workflow_group_tool_selection),
                        getString(R.string.workflow_tool_intersect_in_progress),
                        ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect),
                        dialog -> cancel(false));
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Na inserção usa a geometria atual, senão a geometria desenhada
                Geometry geometry = (geometryOperation == WorkflowGeometryOperation.INSERT) ? currentWorkflowRequestGeometry.getCurrentGeometry() :
                        currentWorkflowRequest.getDrawGeometry();

                // Se não for multigeometria e não for para recortar, intersecta as geometrias da requisição atual
                if (!isMultigeometry() && !cropIfIsSingleGeometry) {

                    // Entries are changed in place here; nothing is removed, so iterating the live
                    // list is allowed.
                    for (WorkflowRequestGeometry workflowGeom : currentWorkflowRequest.getWorkflowRequestGeometries()) {

                        Multipart multiGeom;
                        // The rebuilt geometry takes the map's spatial reference, so the stored
                        // geometries are assumed to already be in it.
                        PartCollection partCollection = new PartCollection(mapView.getSpatialReference());
                        for (Geometry part : workflowGeom.getGeometryList()) {
                            ArrayList<Point> listPoint = new ArrayList<>();
                            // getPartsAsPoints merges every part of one element into a single
                            // point collection. For example, a list of two single-ring polygons
                            // gives a collection of two parts, one per element.
                            for (Point point : ((Multipart) part).getParts().getPartsAsPoints()) {
                                listPoint.add(point);
                            }
                            partCollection.add(new PointCollection(listPoint));
                        }
                        if (geometryType == WorkflowGeometryType.POLYGON) {
                            // Every type other than POLYGON is rebuilt as a Polyline.
                            multiGeom = new Polygon(partCollection);
                        } else {
                            multiGeom = new Polyline(partCollection);
                        }
                        Geometry geomIntersect = GeometryEngine.intersection(geometry, multiGeom);

                        ArrayList<Geometry> listGeom = getGeometriesFromMultipart((Multipart) geomIntersect);

                        if (listGeom != null && listGeom.size() > 0) {
                            hasIntersection = true;
                            workflowGeom.setSpatialUpdate(true);
                            workflowGeom.setGeometryList(listGeom);
                            // The percentage is relative to the size stored when the feature was
                            // first selected. If the clipped share is 40, the remainder below gets
                            // 100 - 40 = 60.
                            workflowGeom.setPercentGeometrySize(getPercentGeometry(workflowGeom.getOriginalGeometrySize(), (Multipart) geomIntersect));
                            if(createRemainder) {
                                // Cria uma requisição com o restante da geometria
                                multiGeom = (Multipart) GeometryEngine.difference(multiGeom, (Multipart) geomIntersect);
                                listGeom = getGeometriesFromMultipart(multiGeom);
                                createRemainderRequest(listGeom, false, -1,
                                        (100.0 - workflowGeom.getPercentGeometrySize()));
                            }
                        }
                    }
                } else {
                    // SELECT para camada baseado na geometria
                    QueryParameters queryParameters = new QueryParameters();
                    queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                    queryParameters.setGeometry(geometry);
                    queryParameters.setReturnGeometry(true);
                    // Same filter as the layer, so hidden features are never clipped.
                    queryParameters.setWhereClause(workflowLayer.getDefinitionExpression()); // Set Where clause
                    // The query starts before the removal loop runs. result.get() below blocks the
                    // background thread until the query finishes.
                    ListenableFuture<FeatureQueryResult> result = workflowLayer.selectFeaturesAsync(queryParameters, FeatureLayer.SelectionMode.NEW);

                    // Limpa a lista antes de desenhar a interseção
                    // Clona a lista de geometria para poder remover durante a iteração
                    List<WorkflowRequestGeometry> cloneWorkGeoms = (List<WorkflowRequestGeometry>) currentWorkflowRequest.getWorkflowRequestGeometries().clone();
                    for (WorkflowRequestGeometry workflowGeom : cloneWorkGeoms) {
                        for (Geometry g : workflowGeom.getGeometryList()) {
                            // One intersecting sub-geometry is enough to drop the whole entry.
                            if (GeometryEngine.intersects(geometry, g)) {
                                currentWorkflowRequest.getWorkflowRequestGeometries().remove(workflowGeom);
                                break;
                            }
                        }
                    }
                    // Processa as feições selecionadas
                    try {
                        // Any exception, including a failed Multipart cast, stops processing the
                        // remaining features. Features already added are kept, and the drawing is
                        // still cleared.
                        for (Object feature : result.get()) {
                            if (feature instanceof Feature) {
                                Feature f = (Feature) feature;
                                Multipart geometryMultipart = (Multipart) f.getGeometry();
                                // Geometria da feição, usada para calcular o restante
                                Multipart multipartLayer = (Multipart) f.getGeometry();
                                Geometry geomIntersect = GeometryEngine.intersection(geometry, geometryMultipart);

                                ArrayList<Geometry> listGeom = getGeometriesFromMultipart((Multipart) geomIntersect);


                                if (listGeom != null && listGeom.size() > 0) {
                                    // The uniqueness result is ignored. hasIntersection is set
                                    // even when the clipped geometry already existed and was not
                                    // added.
                                    newWorkflowRequestGeometry((Multipart) geomIntersect, f, true);
                                    hasIntersection = true;
                                    if(createRemainder) {
                                        // Cria uma requisição com o restante da geometria
                                        multipartLayer = (Multipart) GeometryEngine.difference(multipartLayer, (Multipart) geomIntersect);
                                        listGeom = getGeometriesFromMultipart(multipartLayer);

                                        // The original size is measured geodesically on the whole
                                        // feature: length for lines, area otherwise. The
                                        // percentage passed is the remainder's share of that size.
                                        double originalSize = (geometryType == WorkflowGeometryType.LINE) ?
                                                GeometryEngine.lengthGeodetic(f.getGeometry(), getLinearUnit(), GeodeticCurveType.GEODESIC) :
                                                GeometryEngine.areaGeodetic(f.getGeometry(), getAreaUnit(), GeodeticCurveType.GEODESIC);
                                        createRemainderRequest(listGeom, false, -1,
                                                getPercentGeometry(originalSize, multipartLayer),
                                                f.getAttributes(), getChave(f));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Limpa o desenho vetorial
                currentWorkflowRequest.setCachedDrawPoints(null);
                currentWorkflowRequest.setDrawPoints(null);
                currentWorkflowRequest.setDrawGeometry(null);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Existe intersecção?
                if (hasIntersection) {

                    // Marca a flag "temFeatureSelecionada" para true
                    currentWorkflowRequest.setHasSelectedFeature(true);

                    // Se for inserção ou a geometria atual estiver vazia, remove a geometria atual
                    if (geometryOperation == WorkflowGeometryOperation.INSERT || currentWorkflowRequestGeometry.getGeometryList() == null || currentWorkflowRequestGeometry.getGeometryList().size() == 0) {
                        // ArrayList.remove matches by equals, and currentWorkflowRequestGeometry
                        // is a clone of a list entry, so an entry is removed here only if
                        // WorkflowRequestGeometry.equals treats the clone as equal to it.
                        currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometry);
                    }

                    // Atualiza o objeto currentWorkflowRequestGeometry
                    currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                    // At least one geometry must remain in the list. Otherwise the position is -1
                    // and get throws.
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();

                    // Atualiza a requisição na lista
                    listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());

                    // Carrega a geometria editável
                    selectEditableGeometry();

                    // Runs after the updated request is stored back into listWorkflowRequest.
                    deleteUsedGeometriesFromLayer();

                    printInactiveGeometries();

                } else {

                    // A geometria desenhada não intersecta nenhuma feição
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_tool_drawn_geo_doesnt_intersect_select_stand));
                }

                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Recupera o formulário original
                currentWorkflowRequestGeometry = (WorkflowRequestGeometry) oldcurrentWorkflowRequestGeometry.clone();

                // Recupera o formulário original
                currentWorkflowRequest = (WorkflowRequest) oldCurrentWorkflowRequest.clone();

                // Deseleciona a tool
                deselectTool();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        myTask.execute();
    }

    /**
     * AREA_SELECT always keeps the remainder. Other operations ask the user first: yes keeps it,
     * no discards it. Cropping is off in both cases.
     */
    private void intersect() {
        if(geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            intersect(true, false);
        } else {
            DialogInterface.OnClickListener positiveClick = (dialog, which) ->{
                intersect(true, false);
            };

            DialogInterface.OnClickListener negativeClick = (dialog, which) ->{
                intersect(false, false);
            };

            DialogUtils.showConfirmDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_keep_remainder),
                    getString(R.string.label_sim),
                    positiveClick,
                    getString(R.string.label_nao),
                    negativeClick);
        }
    }

    /**
     * Rebuilds the GeoPoints with one entry per part, then writes a clone back into the list. The
     * geometry must be a Multipart, and currentWorkflowRequestGeometryPosition must index an
     * existing entry, or set throws.
     */
    private void selectEditableGeometry(Geometry featureGeometry) {

        // Inicializa a lista de Geo Points
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());

        // Clona a feature geometry para não replicar pontos
        Geometry clonedFeatureGeometry = copyGeometry(featureGeometry);

        // Seta a geometria
        currentWorkflowRequestGeometry.setCurrentGeometry(clonedFeatureGeometry);

        // Percorre todas as parts
        int index = 0;

        // index matches the GeoPoint position, because the list was emptied above. A polygon with
        // two rings gives GeoPoints 0 and 1.
        for (Part part : ((Multipart) clonedFeatureGeometry).getParts()) {

            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint(index));

            // Percore todos os pontos
            for (Point point : part.getPoints()) {
                currentWorkflowRequestGeometry.getGeoPoints().get(index).getPoints().add(point);
            }

            // Incrementa o indice
            index++;
        }


        // Atualiza o registro no objeto principal
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

    }

    private void selectEditableGeometry() {
        ArrayList<Geometry> listGeo = currentWorkflowRequestGeometry.getGeometryList();
        // Edits the last element of the geometry list. An empty list makes get(-1) throw.
        selectEditableGeometry(copyGeometry(currentWorkflowRequestGeometry.getGeometryList().get(listGeo.size() - 1)));
    }

    /**
     * Appends a blank geometry and makes it current. With 3 existing entries the position becomes
     * 3, the index of the new entry.
     */
    private void newWorkflowRequestGeometry() {

        // Inicializa o objeto
        WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
        workflowRequestGeometry.setCdWorkflowGeometria(-1L);
        workflowRequestGeometry.setGeometryList(new ArrayList<>());
        workflowRequestGeometry.setCurrentGeometry(null);
        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
        workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        workflowRequestGeometry.setAttributes(new HashMap<>());
        workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        workflowRequestGeometry.setSpatialUpdate(false);

        // Inicializa o objeto copia
        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) workflowRequestGeometry.clone();

        // Atualiza a posicao para o atual
        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size();
        // The position is taken before the add, so it equals the new entry's index.
        currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) workflowRequestGeometry.clone());

    }

    /**
     * Adds a geometry built from the feature unless any of its sub-geometries already exists in
     * some request. Matching uses List.contains, so it relies on Geometry equals. Returns true
     * also when the geometry list is empty and nothing was added.
     */
    private boolean newWorkflowRequestGeometry(Multipart featureGeometry, Feature feature, boolean hasIntersection) {
        ArrayList<Geometry> listGeometry = getGeometriesFromMultipart(featureGeometry);
        boolean isUnique = true;
        boolean isSpatialUpdate = hasIntersection;
        int position = 0;

        // Percorre as listas de requisições
        for (WorkflowRequest request : listWorkflowRequest) {
            if (!isUnique) {
                break;
            }
            // Requisições diferentes da atual
            if (currentWorkflowRequestPosition != position) {
                // Percorre todas as geometrias da respectiva requisição
                for (WorkflowRequestGeometry workflowRequestGeometry : request.getWorkflowRequestGeometries()) {

                    if (!isUnique) {
                        break;
                    }
                    // Percorre todas listas de sub geometria da respectiva requisição
                    for (Geometry g : workflowRequestGeometry.getGeometryList()) {
                        if (listGeometry.contains(g)) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            } else {
                // Na requisição atual percorre as geometrias do objeto em edição
                for (WorkflowRequestGeometry workflowRequestGeometry : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                    if (!isUnique) {
                        break;
                    }
                    // Percorre todas listas de sub geometria da respectiva requisição
                    for (Geometry g : workflowRequestGeometry.getGeometryList()) {
                        if (listGeometry.contains(g)) {
                            isUnique = false;
                            break;
                        }
                    }
                }
            }
            position++;
        }
        if (isUnique) {
            // Inicializa o objeto
            WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
            workflowRequestGeometry.setGeometryList(listGeometry);
            workflowRequestGeometry.setCdWorkflowGeometria(-1L);
            workflowRequestGeometry.setSelectedPoint(null);

            workflowRequestGeometry.setAttributes(feature.getAttributes());
            // Se não for inserção, guarda a chave da geometria de origem
            if(geometryOperation != WorkflowGeometryOperation.INSERT)
                workflowRequestGeometry.setGeometryOrigin(getChave(feature));

            workflowRequestGeometry.setGeoPoints(new ArrayList<>());
            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            workflowRequestGeometry.setCurrentGeometry(null);

            // Processa dados de intersecção
            if(geometryOperation == WorkflowGeometryOperation.AREA_SELECT){
                if(geometryType ==  WorkflowGeometryType.LINE){
                    workflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.lengthGeodetic(feature.getGeometry(), getLinearUnit(), GeodeticCurveType.GEODESIC));
                } else {
                    workflowRequestGeometry.setOriginalGeometrySize(GeometryEngine.areaGeodetic(feature.getGeometry(), getAreaUnit(), GeodeticCurveType.GEODESIC));
                }
                workflowRequestGeometry.setPercentGeometrySize(getPercentGeometry(workflowRequestGeometry.getOriginalGeometrySize(), featureGeometry));
                if(hasIntersection && workflowRequestGeometry.getPercentGeometrySize() < 100) {
                    isSpatialUpdate = true;
                } else {
                    isSpatialUpdate = false;
                }
            }
            workflowRequestGeometry.setSpatialUpdate(isSpatialUpdate);
            // An empty clipped result is not stored, though the method still reports it as unique.
            if (workflowRequestGeometry.getGeometryList().size() > 0) {
                // Adiciona a geometria à requisição atual
                currentWorkflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);

            }
        }
        return isUnique;
    }

    // region ATRIBUTOS
    // endregion

    //region MAIN BUTTONS

    private void copyGeometry() {
        if (currentWorkflowRequest.getCopyGeometries() != null && currentWorkflowRequest.getCopyGeometries().size() > 0) {
            // Adds the geometries stored for the selected layer to the edited list; nothing is
            // added when no copy geometries exist.
            for (Geometry geometry : (List<Geometry>) (List) currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries())) {
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
            }

            // Without a current geometry, the first copied geometry becomes the edited one
            if (currentWorkflowRequestGeometry.getCurrentGeometry() == null && currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                // The first geometry must be a Multipart; a Point here throws ClassCastException.
                Multipart multipart = (Multipart) currentWorkflowRequestGeometry.getGeometryList().get(0);
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // All parts are flattened into the single GeoPoint at index 0, so part boundaries
                // are not kept in the point list.
                for (int partIndex = 0; partIndex < multipart.getParts().size(); partIndex++) {
                    for (Point point : multipart.getParts().get(partIndex).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                    }
                }
                currentWorkflowRequestGeometry.setCurrentGeometry(multipart);
                // ArrayList.clone is shallow: the saved list and the current list share the same
                // GeoPoint objects.
                currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                changedGeometry();
            }
            llSelectLayer.setVisibility(View.GONE);
            printGeometries();
        }
        // The tool is released whether or not anything was copied.
        deselectTool();
    }

    /**
     * Clears the layer selection and redraws the outer paths before releasing the tool.
     */
    private void selectCopiedProperties() {
        workflowLayer.clearSelection();
        printOuterPaths();
        deselectTool();
    }

    private void editVertexConfirm() {
        // An insert with no points in the first part and no geometries has nothing to confirm, so
        // the tool is just released. getGeoPoints must hold at least one entry here.
        if (geometryOperation == WorkflowGeometryOperation.INSERT && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && currentWorkflowRequestGeometry.getGeometryList().isEmpty()) {
            deselectTool();
            return;
        }
        // Evaluated before changedGeometryIfChangedPoints runs, so it reads hasSpatialUpdate as it
        // was when confirm was pressed.
        boolean newGeometry = !currentWorkflowRequestGeometry.hasSpatialUpdate() &&
            ((geometryOperation == WorkflowGeometryOperation.INSERT) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo()));

        changedGeometryIfChangedPoints();

        // The affected-area flag takes priority over copying attributes from an intersecting
        // feature.
        if (hasFlagAffectedArea()) {
            selectIntersectedGeometries();
        } else if (newGeometry && workflowLayer != null) {
            selectFeatureToCopyAttributes();
        } else {
            deselectTool();
        }
    }

    private void selectIntersectedGeometries() {
        ProgressDialog processingPd = new ProgressDialog(getContext());
        processingPd.setIndeterminate(true);
        // Not cancelable, so the dialog stays until the background work ends.
        processingPd.setCancelable(false);
        processingPd.setMessage(getString(R.string.workflow_msg_aa_verify));

        ProgressDialog complexTaskPd = new ProgressDialog(getContext());
        complexTaskPd.setIndeterminate(false);
        complexTaskPd.setCancelable(false);

        AsyncTask<Void, Long, Void> asyncSelectIntersectedFeatures = new AsyncTask<Void, Long, Void>() {
            @Override
            protected void onPreExecute() {
                processingPd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (workflowLayer != null) {
                        QueryParameters query = new QueryParameters();
                        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                        // The current geometry is replaced by the union of all edited geometries,
                        // so the query and the later intersections use the whole drawn area.
                        currentWorkflowRequestGeometry.setCurrentGeometry(GeometryEngine.union(currentWorkflowRequestGeometry.getGeometryList()));
                        query.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
                        query.setReturnGeometry(true);
                        // The layer's definition expression is reused as the where clause, so only
                        // features passing the layer filter are selected.
                        query.setWhereClause(workflowLayer.getDefinitionExpression());

                        // SelectionMode.NEW replaces any previous selection; get() blocks, which
                        // is allowed only because this runs in doInBackground.
                        ListenableFuture<FeatureQueryResult> featureQueryResultListenableFuture = workflowLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);
                        currentWorkflowRequestGeometry.setOverlapedGeometries(new ArrayList<OverlapedGeometry>());

                        long counter = 0L;
                        // The value published before each feature is the number already processed;
                        // the final call sends the total.
                        for (Object object : featureQueryResultListenableFuture.get()) {
                            this.publishProgress(counter++);

                            if (!(object instanceof Feature)) {
                                continue;
                            }
                            Geometry geometry = ((Feature) object).getGeometry();
                            List<Geometry> geometries = new ArrayList<>();
                            geometries.add(geometry);
                            currentWorkflowRequestGeometry.getOverlapedGeometries().add(new OverlapedGeometry().setGeometries(geometries).setGeometryAttributes(filterStandValues(((Feature) object).getAttributes())));
                        }
                        this.publishProgress(counter);
                    }

                    if (hasAffectedArea()) {
                        graphicsLayerCurrentEdit.getGraphics().clear();
                        graphicsLayerExtra.getGraphics().clear();
                        graphicsLayerAllItemPaths.getGraphics().clear();
                        graphicsLayerAffectedArea.getGraphics().clear();

                        // The attributes of the first overlapped feature become the form fields,
                        // and flag_spatial_update is then set to "false" in those fields.
                        currentWorkflowRequest.getAttributeFragment().setFields(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequest.getAttributeFragment().getFields().put("flag_spatial_update","false");
                        currentWorkflowRequest.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequestGeometry.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequest.getAttributeFragment().refresh(true);

                        // The clones are written back at the current positions, so both positions
                        // must be valid indexes here; with the default -1, set throws and the
                        // catch below only prints it.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                complexTaskPd.dismiss();
                // processingPd may already have been dismissed when progress switched to the
                // determinate dialog.
                if (processingPd.isShowing()) {
                    processingPd.dismiss();
                }

                if (hasAffectedArea()) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));
                    createIntersectedGeometries();
                } else {
                    deselectTool();
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // A negative value carries the total count and switches to the determinate dialog
                if (values[0] < 0L) {
                    processingPd.dismiss();

                    complexTaskPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The count arrives negated, e.g. -12 gives a maximum of 12.
                    complexTaskPd.setMax((int) (values[0] * (-1)));
                    complexTaskPd.setMessage(getString(R.string.workflow_msg_aa_split));
                    complexTaskPd.show();
                } else {
                    complexTaskPd.setProgress(values[0].intValue());
                }
            }
        };

        asyncSelectIntersectedFeatures.execute();
    }

    private void createIntersectedGeometries() {
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage(getString(R.string.workflow_msg_aa_show));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(currentWorkflowRequestGeometry.getOverlapedGeometries().size());

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Integer, Void> asyncProcess = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                int counter = 0;
                overlapedGeometriesAux = new ArrayList<>();

                for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                    // Keeps the feature's full geometry before the entry is replaced by its
                    // intersection, so index i in overlapedGeometriesAux matches index i in the
                    // overlapped list.
                    overlapedGeometriesAux.add(copyGeometry(overlapedGeometry.getGeometries().get(0)));
                    overlapedGeometry.getGeometries().set(0, GeometryEngine.intersection(overlapedGeometry.getGeometries().get(0), currentWorkflowRequestGeometry.getCurrentGeometry()));

                    if (geometryType == WorkflowGeometryType.LINE) {
                        // The same attribute name holds a geodetic length for lines and a geodetic
                        // area for every other type.
                        overlapedGeometry.addAttribute("geometry_length", "" + GeometryEngine.lengthGeodetic(overlapedGeometry.getGeometries().get(0), getLinearUnit(), GeodeticCurveType.GEODESIC));
                    } else {
                        overlapedGeometry.addAttribute("geometry_length", "" + GeometryEngine.areaGeodetic(overlapedGeometry.getGeometries().get(0), getAreaUnit(), GeodeticCurveType.GEODESIC));
                    }
                    // Intersecting a point geometry can give a single Point or a Multipoint; a
                    // Point is kept as is, a Multipoint is split into its points.
                    if (geometryType == WorkflowGeometryType.POINT) {
                        if (overlapedGeometry.getGeometries().get(0) instanceof Point) {
                            overlapedGeometry.setGeometries(overlapedGeometry.getGeometries());
                        } else {
                            overlapedGeometry.setGeometries(getGeometriesFromMultipoint((Multipoint) (overlapedGeometry.getGeometries().get(0))));
                        }
                    } else {
                        try {
                            // If adjustStand throws, the split parts are used without adjustment.
                            overlapedGeometry.setGeometries(adjustStand(getGeometriesFromMultipart((Multipart) overlapedGeometry.getGeometries().get(0))));
                        } catch (Exception e) {
                            overlapedGeometry.setGeometries(getGeometriesFromMultipart((Multipart) overlapedGeometry.getGeometries().get(0)));
                        }
                    }

                    for (Geometry geometry : overlapedGeometry.getGeometries()) {
                        graphicsLayerAffectedArea.getGraphics().add(new Graphic(geometry, getIntersectedSymbol()));
                    }

                    // Publishes the index of the item just finished; the call after the loop sets
                    // the total, matching the maximum set from the list size.
                    this.publishProgress(counter++);
                }
                this.publishProgress(counter);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pd.setProgress(pd.getMax());
                deselectTool();
                pd.dismiss();

                try {
                    // prepareAffectedAreaSave runs off the UI thread after the progress dialog
                    // closes; setItensBox runs on the UI thread once it finishes.
                    AsyncTask<Void, Integer, Void> asyncPrepare = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            prepareAffectedAreaSave();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            setItensBox();
                        }
                    };
                    asyncPrepare.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                pd.setProgress(values[0]);
            }
        };

        asyncProcess.execute();
    }

    /**
     * Keeps only the feature attributes that match a form field, going one level into subforms.
     */
    private Map<String, Object> filterStandValues(Map<String, Object> fields) {
        Map<String, Object> stand = new HashMap<>();

        for (WorkflowFormData workflowFormData : currentWorkflowRequest.getAttributeFragment().getListFormData()) {
            if (workflowFormData.getType().equalsIgnoreCase("subform")) {
                for (WorkflowFormData subformFormData : workflowFormData.getSubform()) {
                    stand = filterStandValues(fields, subformFormData, stand);
                }
            } else {
                stand = filterStandValues(fields, workflowFormData, stand);
            }
        }

        // An empty result is returned as a new empty map.
        if (stand.isEmpty()) {
            return new HashMap<>();
        }
        return stand;
    }

    private Map<String, Object> filterStandValues(Map<String, Object> fields, WorkflowFormData subformFormData, Map<String, Object> stand) {
        // Attributes are looked up by the upper-cased field name but stored under the name as the
        // form writes it, e.g. field "area" is read from "AREA" and stored as "area".
        Object standValue = fields.get(subformFormData.getField().toUpperCase());
        // Values that are null or whose text is "null" are left out; a later field with the same
        // name overwrites an earlier one.
        if (standValue != null && !standValue.toString().equalsIgnoreCase("null")) {
            stand.put(subformFormData.getField(), standValue);
        }
        return stand;
    }

    private void selectFeatureToCopyAttributes() {
        // The intersected features are reset on every call, so only the latest query's results are
        // used.
        currentWorkflowRequest.setIntersectedFeatures(new ArrayList<Feature>());

        QueryParameters query = new QueryParameters();
        query.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
        query.setReturnGeometry(true);
        // Results come back in the map's spatial reference so they can be drawn and compared with
        // the current geometry.
        query.setOutSpatialReference(mapView.getSpatialReference());
        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

        final ListenableFuture<FeatureQueryResult> temp = workflowLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);

        temp.addDoneListener(() -> {
            try {
                FeatureQueryResult queryResult = temp.get();
                if (queryResult == null) {
                    deselectTool();
                } else {
                    for (Object object : queryResult) {
                        if (object instanceof Feature) {
                            currentWorkflowRequest.getIntersectedFeatures().add((Feature) object);
                        }
                    }

                    // With no intersecting feature the method returns without a dialog and without
                    // deselecting the tool.
                    if (currentWorkflowRequest.getIntersectedFeatures().isEmpty()) {
                        return;
                    }

                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    graphicsLayerAllItemPaths.getGraphics().clear();

                    disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint);

                    for (Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(feature.getGeometry(), getExtraSymbol()));
                    }
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));

                    selectedTool = ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES;

                    // selectedTool was just set to SELECT_COPIED_ITEM_TO_GET_PROPERTIES, so these
                    // four layouts always resolve to GONE.
                    layoutArea.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutPerimetro.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutDistancia.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutEmpty.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);

                    showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));

                    // The tip dialog is offered only on insert operations, and only for
                    // multigeometries or when exactly one feature intersects.
                    boolean displayDialog = (geometryOperation == WorkflowGeometryOperation.INSERT || geometryOperation ==
                        WorkflowGeometryOperation.UPDATE_INSERT) && (isMultigeometry() || currentWorkflowRequest.getIntersectedFeatures().size() == 1);

                    // With one intersecting feature, a new geometry lying entirely within it goes
                    // to the plain copy dialog instead.
                    if (displayDialog && currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                        Geometry geometry = currentWorkflowRequest.getIntersectedFeatures().get(0).getGeometry();
                        displayDialog = !(GeometryEngine.within(currentWorkflowRequestGeometry.getCurrentGeometry(), geometry));
                    }

                    if (displayDialog) {
                        DialogInterface.OnClickListener tipClickListener = (tipDialog, w) -> {
                            printOuterPaths();
                            cancelAction();
                        };

                        List<TipButtonAction> tipButtonActions = new ArrayList<>();
                        tipButtonActions.add(new TipButtonAction(getString(R.string.workflow_tool_copy_attributes), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_copy), v -> {
                            // Attributes are copied directly only when exactly one feature
                            // intersects; with several, the editing buttons are disabled and the
                            // user picks one on the map.
                            if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                                currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                                ibConfirm_OnClick.onClick(null);
                            } else {
                                disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                            }
                        }));
                        tipButtonActions.add(new TipButtonAction(getString(R.string.workflow_tool_select_intersect), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_intersect), v -> {
                            intersect(false, true);
                        }));

                        DialogUtils.showTipDialog(getContext(), getString(R.string.workflow_tool_overlap_found), getString(R.string.workflow_tool_what_to_do), tipButtonActions, "", null, getString(R.string.label_cancel), tipClickListener);
                    } else {
                        showDialogCopyAttributes();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showDialogCopyAttributes() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // Only the positive and negative buttons are handled; any other value does nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                        currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                        ibConfirm_OnClick.onClick(null);
                    } else {
                        disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    printOuterPaths();
                    cancelAction();
                    break;
                }
            }
        };

        String msg = String.format(getString(R.string.workflow_tool_select_geo_to_copy_prop), "" + currentWorkflowRequest.getIntersectedFeatures().size());
        DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title), msg, getString(R.string.label_sim), dialogClickListener, getString(R.string.label_nao), dialogClickListener);
    }

    private void showGenericInfo(String info) {
        txvwPainelInfo.setText(info);
        lnltPanelInfo.setVisibility(View.VISIBLE);
    }

    // endregion

    /**
     * Asks for confirmation only when a geometry is selected. Otherwise it just tells the user to
     * select one.
     */
    private void selectProperties(){
        if (currentWorkflowRequestGeometry.getCurrentGeometry()!=null) {
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_confirm),
                    getString(R.string.label_confirmar), updateMergeFeatureConfirm(),
                    getString(R.string.label_cancel), updateMergeFeatureCancel());
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_to_get_prop));
        }
    }

    /**
     * Replaces the geometry list with featureList and offers the remainder as a new request. An
     * empty featureList leaves the current geometry untouched, so the remainder percentage then
     * comes from the previous percent size.
     */
    private void regroupFeatures(List<Geometry> featureList, ArrayList<Geometry> remainderGeometries) {

        if (featureList.size()>0) {
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeometryList().addAll(featureList);

            currentWorkflowRequestGeometry.setPercentGeometrySize(
                    getPercentGeometry(
                            currentWorkflowRequestGeometry.getOriginalGeometrySize(),
                            currentWorkflowRequestGeometry.getGeometryList()
                            ));

            // The last feature becomes the current geometry. Its parts are then copied, in order,
            // into one GeoPoint, so a multipart shape is edited as a single point list.
            currentWorkflowRequestGeometry.setCurrentGeometry(featureList.get(featureList.size() - 1));
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            Multipart geom =(Multipart)copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
            for (int p=0;p<geom.getParts().size();p++) {
                for (Point point : geom.getParts().get(p).getPoints()) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                }
            }

            currentWorkflowRequestGeometry.setSpatialUpdate(true);
            // The lists hold clones, so the edited geometry and request are written back here.
            // Without this, changes made to the current objects would not reach
            // listWorkflowRequest.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            currentWorkflowRequest.setPendingChanges(true);
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
            printGeometries();
        }

        // Computed after the percent size is updated, so the remainder is what the regrouped
        // features no longer cover.
        double remainderPercentage = 100-currentWorkflowRequestGeometry.getPercentGeometrySize();

        // Mostra o dialog para usar as geometrias que sobraram
        if (!(geometryOperation==WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo())) {
            // The remainder request is inserted right after the current request. That position is
            // fixed when the dialog is shown.
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_regroup_use_remainder_geometries),
                getString(R.string.label_sim), useRemainderGeometriesConfirm(remainderGeometries, currentWorkflowRequestPosition+1, remainderPercentage),
                getString(R.string.label_nao), useRemainderGeometriesCancel(remainderGeometries,remainderPercentage)
            );
        }
        // Runs at once, without waiting for the dialog. The dialog callbacks later read
        // currentWorkflowRequestGeometry as it is when the button is pressed.
        deselectTool();
    }


    /**
     * Measures the whole list as one geometry. Each element must be a Multipart. All of an
     * element's parts are flattened into a single part of the combined shape, so a list of 3
     * geometries yields 3 parts.
     */
    private double getPercentGeometry(double originalGeometrySize,List<Geometry> geometryList){

        PartCollection partCollection = new PartCollection(mapView.getSpatialReference());

        for (Geometry g : geometryList) {

            ArrayList<Point> points = new ArrayList<>();
            Multipart geometryMultipart = (Multipart) g;
            for (Point pt : geometryMultipart.getParts().getPartsAsPoints()) {
                points.add(pt);
            }
            partCollection.add(new PointCollection(points));
        }

        // Only POLYGON builds a Polygon. Any other type is combined as a Polyline.
        Geometry newGeometry = geometryType==WorkflowGeometryType.POLYGON?
                new Polygon(partCollection)
                :new Polyline(partCollection);

        return getPercentGeometry(originalGeometrySize,newGeometry);
    }

    private  double getPercentGeometry(double originalGeometrySize, Geometry newGeometry) {

        // LINE is measured by geodesic length. Every other type is measured by geodesic area, in
        // the units from getLinearUnit and getAreaUnit.
        double newGeometrySize = geometryType==WorkflowGeometryType.LINE?
                GeometryEngine.lengthGeodetic(newGeometry, getLinearUnit(), GeodeticCurveType.GEODESIC)
                :GeometryEngine.areaGeodetic(newGeometry, getAreaUnit(), GeodeticCurveType.GEODESIC);

        // Returns 0 when the original size is zero or negative, or when the measured size is
        // negative. Otherwise the result is the new size as a percentage of the original.
        return originalGeometrySize <= 0 || newGeometrySize < 0 ? 0 : getPercentSize(newGeometrySize,originalGeometrySize);
    }

    /**
     * Both sizes are rounded to three decimals before dividing. DecimalFormat follows the default
     * locale, which may write a comma as the decimal separator, so commas are turned into dots
     * before Double.valueOf parses them. For example, 12.34567 of 50 gives "12.346" * 100 / 50 =
     * 24.692 percent.
     */
    private double getPercentSize(double partialSize,double totalSize){

        double percentCalc = Double.valueOf(new DecimalFormat("#.###")
                .format(partialSize)
                .replace(",", ".")) * 100;


        return percentCalc/Double.valueOf(new DecimalFormat("#.###")
                .format(totalSize)
                .replace(",", "."));
    }

    private DialogInterface.OnClickListener useRemainderGeometriesCancel(ArrayList<Geometry> remainderGeometries, double remainderPercentage) {
        return (dialog, which) -> {
            createRemainderRequest(remainderGeometries, false, -1, remainderPercentage);
        };
    }

    private DialogInterface.OnClickListener useRemainderGeometriesConfirm(ArrayList<Geometry> remainderGeometries, int position, double remainderPercentage) {
        return (dialog, which) -> {
            createRemainderRequest(remainderGeometries, true, position, remainderPercentage);
        };
    }


    /**
     * Takes the attributes and origin from the current geometry at the moment of the call, not
     * when the dialog was built.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean ativo, int position, double remainderPercentage){
        createRemainderRequest(remainderGeometries,
                ativo,
                position,
                remainderPercentage,
                currentWorkflowRequestGeometry.getAttributes(),
                currentWorkflowRequestGeometry.getGeometryOrigin());
    }

    /**
     * Builds a request holding all remainder geometries as one geometry entry. An empty list adds
     * nothing. ativo decides whether it joins the active list at position, or the inactive list.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean ativo, int position, double remainderPercentage,
                                        Map<String,Object> geometryAttrs, ArrayList<String> geometryOrigin) {

        if (remainderGeometries.size() > 0) {

            WorkflowRequest newWorkflowRequest = new WorkflowRequest();
            // Stored as "S" or "N".
            newWorkflowRequest.setAtivo(ativo
                    ? "S"
                    : "N");

            newWorkflowRequest.setSavedAttributes(currentWorkflowRequest.savedAttributes());
            newWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
            newWorkflowRequest.setAttributeFragment(new DynamicFormFragment().setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
            );
            // When the current request has saved attributes, its form data is copied into the new
            // form. Otherwise the form is left to be filled for the process definition.
            if (currentWorkflowRequest.savedAttributes()) {
                newWorkflowRequest.getAttributeFragment().setProcessDefinitionKey(workflowProcessDefinition.getId(),null);
                copyListFormData(newWorkflowRequest,
                        currentWorkflowRequest.getAttributeFragment().getListFormData());
            } else {
                newWorkflowRequest.getAttributeFragment().setProcessDefinitionKey(workflowProcessDefinition.getId());
            }


            WorkflowRequestGeometry newWorkflowRequestGeometry = new WorkflowRequestGeometry();
            newWorkflowRequestGeometry.setAttributes(geometryAttrs);
            newWorkflowRequestGeometry.setGeometryList(remainderGeometries);
            newWorkflowRequestGeometry.setGeometryOrigin(geometryOrigin);
            // The first remainder geometry becomes current, and its parts are flattened into one
            // GeoPoint as in regroupFeatures.
            newWorkflowRequestGeometry.setCurrentGeometry(remainderGeometries.get(0));
            newWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            newWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            newWorkflowRequestGeometry.setOriginalGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
            newWorkflowRequestGeometry.setPercentGeometrySize(remainderPercentage);
            Multipart geom =(Multipart)copyGeometry(newWorkflowRequestGeometry.getCurrentGeometry());
            for (int p=0;p<geom.getParts().size();p++) {
                for (Point point : geom.getParts().get(p).getPoints()) {
                    newWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                }
            }
            newWorkflowRequestGeometry.setGeometrySize(0);
            newWorkflowRequestGeometry.setSelectedPoint(null);

            newWorkflowRequestGeometry.setSpatialUpdate(true);
            newWorkflowRequest.setHasSelectedFeature(true);
            newWorkflowRequest.getWorkflowRequestGeometries().add(newWorkflowRequestGeometry);

            // Only active remainders are drawn on the all-items overlay. Inactive ones are shown
            // through printInactiveGeometries.
            if (ativo) {
                listWorkflowRequest.add(position, newWorkflowRequest);
                for (Geometry geometry : remainderGeometries) {
                    graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry));
                }
            } else {
                listWorkflowRequestInactive.add(newWorkflowRequest);
            }
            setItensBox();
            printInactiveGeometries();
        }
    }

    private View.OnClickListener ibCancel_OnClick() {
        return v -> {
            cancelAction();
        };
    }

    /**
     * Auto-collect modes return to their base tool rather than closing. EDIT_VERTEX always asks
     * before discarding edits.
     */
    private void cancelAction() {
        if (selectedTool == ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES) {
            clearSelectionToGetProperties();
        } else if (selectedTool == ToolEnum.SPLIT_AUTO_COLLECT) {

            // GPS collection is stopped before the mode changes, so no more points are added by
            // the location display or the timer.
            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.SPLIT;
            llAutoCollect.setVisibility(View.GONE);
            llSplit.setVisibility(View.VISIBLE);


            // Restores the split points snapshot taken before auto-collect began. A clone is used
            // so later edits do not alter the cached entry.
            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedSplitPoints() != null
                    && currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                currentWorkflowRequest.setCurrentSplitPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setSplitPoints((ArrayList<Point>) currentWorkflowRequest.getCachedSplitPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            // Reset so a later cancel does not restore the same snapshot again.
            cachedPositionBeforeAutoCollect = -1;

            // Cleared before redrawing, so the restored points replace the auto-collected ones on
            // the map.
            graphicsLayerSplit.getGraphics().clear();
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else if (selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {

            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llSelectByDrawing.setVisibility(View.VISIBLE);


            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedDrawPoints() != null
                    && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList<Point>) currentWorkflowRequest.getCachedDrawPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerDrawTool.getGraphics().clear();
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();
        } else if (selectedTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.INTERSECT;
            llAutoCollect.setVisibility(View.GONE);
            llIntersect.setVisibility(View.VISIBLE);


            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedDrawPoints() != null
                    && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList<Point>) currentWorkflowRequest.getCachedDrawPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            cachedPositionBeforeAutoCollect = -1;

            setUpOptions();
        } else if (selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            workflowLayer.clearSelection();
            currentWorkflowRequest.setAttributesToCopy(null);
            cancelTool();
        } else if (selectedTool == ToolEnum.EDIT_VERTEX) {
            DialogUtils.showConfirmDialog(this.getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                    getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                    dialogCancelEditVertexConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
        } else {
            cancelTool();
        }
    }

    /**
     * Leaves the selected tool. For each tool it either discards unsaved work or asks first.
     */
    private void cancelTool() {

        if (selectedTool == ToolEnum.EDIT_VERTEX) {

            // Asks only when the vertices differ from the saved points. Unchanged geometry is
            // closed without a prompt.
            if (currentWorkflowRequest.getSavedPoints() != null && currentWorkflowRequestGeometry.getGeoPoints() != null && !currentWorkflowRequestGeometry.getGeoPoints().equals(currentWorkflowRequest.getSavedPoints())) {
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                        dialogCancelEditVertexConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
            } else {
                if (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                        geometryOperation == WorkflowGeometryOperation.INSERT) {

                    // Nothing saved means the geometry being inserted was never completed, so it
                    // is discarded below.
                    boolean isEmpty = currentWorkflowRequest.getSavedPoints() == null || currentWorkflowRequest.getSavedPoints().get(0).getPoints().size()==0;

                    if (isEmpty) {
                        // An unfinished new geometry in multigeometry mode drops its whole entry
                        // and moves to the preceding entry. If none remains, a fresh entry is
                        // created.
                        if (currentWorkflowRequestGeometry.isNewGeo() && isMultigeometry()) {
                            currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);
                            if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                                currentWorkflowRequestGeometryPosition--;
                                currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                            } else {
                                newWorkflowRequestGeometry();
                            }
                        } else {
                            // Otherwise only the current geometry is removed from the list, and
                            // another is selected if any are left.
                            if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null){
                                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                                }
                                if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                                    selectEditableGeometry();
                                }
                            }
                        }
                    }
                }

                deselectTool();
            }
        } else if (selectedTool == ToolEnum.SPLIT) {

            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
            graphicsLayerSplit.getGraphics().clear();

            deselectTool();

        } else if (selectedTool == ToolEnum.AUTO_COLLECT) {
            // A previously saved geometry exists, so the user confirms before the collected one is
            // thrown away.
            if (currentWorkflowRequest.getSavedGeometry() != null) {
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                        dialogCancelAutoCollectConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
            } else {
                // With nothing saved, the collected geometry and all point and split state are
                // reset to a single empty GeoPoint.
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                // The split overlay is checked for null before clearing.
                if (graphicsLayerSplit != null) {
                    graphicsLayerSplit.getGraphics().clear();
                }
                deselectTool();

            }

        } else if (selectedTool == ToolEnum.SEARCH) {
            toolSearch_OnClose();
        }else {
            deselectTool();
        }

    }

    private View.OnClickListener btnButtonMultigeometry_OnClick() {
        return v -> {
            showMultigeometryDialog();
        };
    }

    public View.OnClickListener ibItemNext_OnClick() {
        return v -> {

            // The current request is stored back as a clone before moving, because the list holds
            // copies. At the last item the button is hidden instead.
            if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition < listWorkflowRequest.size() - 1) {
                listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                currentWorkflowRequestPosition++;
                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                changeSelectedItemPath();

            } else {
                ibItemNext.setVisibility(View.INVISIBLE);
            }

        };
    }

    public View.OnClickListener ibItemBack_OnClick() {

        return v -> {

            // Same as ibItemNext_OnClick, moving backwards. At the first item the button is
            // hidden.
            if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition > 0) {

                listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                currentWorkflowRequestPosition--;
                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                changeSelectedItemPath();

            } else {
                ibItemBack.setVisibility(View.INVISIBLE);
            }


        };
    }

    /**
     * Clears the edit, extra and affected-area overlays, but not the all-paths or sub-form
     * overlays. In affected-area mode it draws entry 0's geometry and the overlaps. Otherwise it
     * draws entry 0 on the edit overlay and the other entries on the extra overlay.
     */
    private void printAffectedAreaGeometries() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerAffectedArea.getGraphics().clear();

        if (hasAffectedArea()) {
            Graphic newAreaGraphic;
            Graphic affectedAreaGraphic;

            // Always reads entry 0, so the request needs at least one geometry in this branch.
            Geometry newAreaGeo = currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getCurrentGeometry();
            if (geometryType == WorkflowGeometryType.POINT) {
                newAreaGraphic = new Graphic(newAreaGeo, getVertexSymbol());
            } else {
                newAreaGraphic = new Graphic(newAreaGeo, getSelectedSymbol());
            }

            graphicsLayerCurrentEdit.getGraphics().add(newAreaGraphic);

            // Overlaps come from currentWorkflowRequestGeometry, not from entry 0.
            for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                for (Geometry geometry : overlapedGeometry.getGeometries()) {
                    affectedAreaGraphic = new Graphic(geometry, getIntersectedSymbol());
                    graphicsLayerAffectedArea.getGraphics().add(affectedAreaGraphic);
                }
            }
        } else {
            // If entry 0 is missing or has no geometries, nothing is drawn or zoomed, and the
            // buttons and item box are not refreshed.
            if (currentWorkflowRequest.getWorkflowRequestGeometries() != null && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0 &&
                    currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList() != null &&
                    currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().size() > 0) {
                List<Geometry> geometryList = currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList();
                for (Geometry geometry : geometryList) {
                    Graphic graphicGeometry = null;
                    // The selection is reset to a clone of entry 0 on every pass, and the last
                    // pass wins.
                    currentWorkflowRequestGeometryPosition = 0;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0).clone();
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicGeometry = new Graphic(geometry, getVertexSymbol());
                    } else {
                        graphicGeometry = new Graphic(geometry, getSelectedSymbol());
                    }
                    graphicsLayerCurrentEdit.getGraphics().add(graphicGeometry);
                }
                // Entries from index 1 onward are drawn as extras. Lines use only the outline of
                // the intersected symbol.
                for (int i = 1; i < currentWorkflowRequest.getWorkflowRequestGeometries().size(); i++) {
                    List<Geometry> extraGeometryList = currentWorkflowRequest.getWorkflowRequestGeometries().get(i).getGeometryList();

                    for (Geometry geometryExtra : extraGeometryList) {
                        Graphic graphicGeometryExtra;

                        if (geometryType == WorkflowGeometryType.POINT) {
                            graphicGeometryExtra = new Graphic(geometryExtra, getOuterVertexSymbol());
                            graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                        } else {
                            if (geometryType == WorkflowGeometryType.LINE) {
                                graphicGeometryExtra = new Graphic(geometryExtra, getIntersectedSymbol().getOutline());
                                graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                            } else {
                                graphicGeometryExtra = new Graphic(geometryExtra, getIntersectedSymbol());
                                graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                            }

                        }
                    }
                }

                updateButtonMultigeometryVisibility();
                setItensBox();

                // Zooms to the last entry, not to entry 0.
                zoomToGeometry(currentWorkflowRequest.getWorkflowRequestGeometries()
                        .get(currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1));
            }
        }
    }

    /**
     * Clears the five request overlays; the split overlay is left alone. The request equal to
     * currentWorkflowRequest gets its last geometry selected and printed. Every other request is
     * drawn with the outer symbols on the all-paths overlay.
     */
    private void changeSelectedItemPath() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerAllItemPaths.getGraphics().clear();
        graphicsLayerAffectedArea.getGraphics().clear();
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();

        if (hasFlagAffectedArea()) {
            printAffectedAreaGeometries();
        } else {
            for (WorkflowRequest wr : listWorkflowRequest) {
                if (wr.equals(currentWorkflowRequest)) {

                    // Selects the last geometry. The current request must have at least one, or
                    // the index becomes -1.
                    currentWorkflowRequestGeometryPosition = wr.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = wr.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);

                    printGeometries();

                } else {
                    Graphic graphicGeometry;

                    /*
                     * plota no layer de AllPaths as outras geometrias do subform que não a atual.
                     */
                    for (WorkflowRequestGeometry requestGeometry : wr.getWorkflowRequestGeometries()) {
                        if (requestGeometry.getGeometryList() != null) {
                            for (Geometry geo : requestGeometry.getGeometryList()) {
                                if (geometryType == WorkflowGeometryType.POINT) {
                                    graphicGeometry = new Graphic(geo, getOuterVertexSymbol());
                                    graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                } else {
                                    if (geometryType == WorkflowGeometryType.LINE) {
                                        graphicGeometry = new Graphic(geo, getOuterSymbol().getOutline());
                                        graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                    } else {
                                        graphicGeometry = new Graphic(geo, getOuterSymbol());
                                        graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            updateButtonMultigeometryVisibility();
            setItensBox();

            zoomToCurrentGeometry();
        }
    }

    private void zoomToPoint(Point point) {
        Geometry bufferGeometry;

        // Builds a 40-unit buffer so the view shows the area around the point, not a single spot.
        bufferGeometry = GeometryEngine.buffer(point, POINT_ZOOM_DISTANCE);

        Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
        mapView.setViewpointAsync(viewpoint);
    }

    /**
     * Does nothing when there is no current geometry. A point is fitted directly. Other types use
     * their full extent grown by 100 units.
     */
    private void zoomToGeometry(WorkflowRequestGeometry workflowRequestGeometry) {
        if (workflowRequestGeometry == null || workflowRequestGeometry.getCurrentGeometry() == null) {
            return;
        }

        if (geometryType == WorkflowGeometryType.POINT) {
            mapView.setViewpointGeometryAsync(workflowRequestGeometry.getCurrentGeometry());
        } else {
            Geometry bufferGeometry = GeometryEngine.buffer(workflowRequestGeometry.getFullExtent(), POLYGON_ZOOM_DISTANCE);
            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        }
    }

    private void zoomToCurrentGeometry() {
        if (currentWorkflowRequestGeometry == null || currentWorkflowRequestGeometry.getCurrentGeometry() == null) {
            return;
        }

        if (geometryType == WorkflowGeometryType.POINT) {
            // Points here use a fixed 1000-unit buffer instead of POINT_ZOOM_DISTANCE.
            Geometry bufferGeometry = GeometryEngine.buffer(currentWorkflowRequestGeometry.getCurrentGeometry(), 1000);

            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        } else {
            Geometry bufferGeometry = GeometryEngine.buffer(currentWorkflowRequestGeometry.getFullExtent(), POLYGON_ZOOM_DISTANCE);
            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        }
    }

    private DialogInterface.OnClickListener dialogCancelInsertFeatureCancel() {
        return (dialog, which) -> {
        };
    }

    /**
     * Removes the current request and selects the last remaining one. When it is the only request,
     * the fragment is closed and the list is left as is. currentWorkflowRequestPosition must be a
     * valid index.
     */
    private DialogInterface.OnClickListener dialogCancelInsertFeatureConfirm() {
        return (dialog, which) -> {

            if (listWorkflowRequest.size() > 1) {

                listWorkflowRequest.remove(currentWorkflowRequestPosition);

                currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;

                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

                changeSelectedItemPath();

                deselectTool();

            } else {
                finishFragment();
            }
        };
    }

    /**
     * Discards unsaved vertex edits and redraws. If a saved geometry exists it is restored.
     * Otherwise the request is rolled back according to the operation.
     * auxNewAffectedAreaGeometries must already exist.
     */
    private void cancelEditVextex() {
        auxIntersectedGeometries = null;
        auxNewGeometry = null;
        auxNewAffectedAreaGeometries.clear();
        auxNewAffectedAreaPartInfos = new GeometryPartInfos(null, 0.0, 0.0, 0.0);

        currentWorkflowRequestGeometry.getGeometryList().clear();
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        currentPosition++;

        if (cachedPoints.size() < (currentPosition - 1) &&
                geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
        }
        currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList().clear();
        currentWorkflowRequestGeometry.getGeometryList().clear();
        changedGeometryIfChangedPoints();

        graphicsLayerCurrentEdit.getGraphics().clear();

        drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
        drawLine(true);
        drawVertex();

        if (currentWorkflowRequest.getSavedGeometry() != null) {
            // Restores a clone of the saved list. ArrayList.clone is shallow, so the GeoPoint
            // elements are shared.
            currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
            int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            Geometry savedGeometry;

            savedGeometry = currentWorkflowRequest.getSavedGeometry();

            // The list receives the result of copyGeometry rather than the saved instance itself.
            Geometry currentGeometry = copyGeometry(savedGeometry);
            // Appends when the current geometry is not in the list; otherwise replaces it in
            // place.
            if (index == -1) {
                currentWorkflowRequestGeometry.getGeometryList().add(currentGeometry);
            } else {
                currentWorkflowRequestGeometry.getGeometryList().set(index, currentGeometry);
            }

            currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);

            // An empty first saved point list means that no feature remains selected.
            if (currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) {
                currentWorkflowRequest.setHasSelectedFeature(false);
            }

        } else {
            /**
             * Retorna ao estado anterior da Request quando existia uma geometria selecionada.
             * Caso não exista, delete o item da workflowGeometry da lista.
             */
            if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                    geometryOperation == WorkflowGeometryOperation.INSERT) && currentWorkflowRequestGeometry.isNewGeo()) {

                // In multigeometry with a selected feature, the new entry is dropped and the
                // position steps back. When the position drops below 0, the working geometry is
                // emptied and the selection flag cleared.
                if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                    currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);

                    currentWorkflowRequestGeometryPosition--;

                    if (currentWorkflowRequestGeometryPosition < 0) {
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                        currentWorkflowRequestGeometry.setCurrentGeometry(null);
                        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
                        currentWorkflowRequestGeometry.setNewGeo(false);
                        currentWorkflowRequest.setHasSelectedFeature(false);
                    } else {
                        currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                    }
                } else {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
                    currentWorkflowRequestGeometry.setNewGeo(false);
                    currentWorkflowRequest.setHasSelectedFeature(false);

                }
            } else if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                    geometryOperation == WorkflowGeometryOperation.INSERT) &&
                    ((currentWorkflowRequest.getSavedPoints() == null ||
                            currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) &&
                            currentWorkflowRequestGeometry.getGeometryList().size() > 0)) {

                // No saved points: removes the current geometry. If other geometries remain, one
                // of them is selected.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                }
                if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                    selectEditableGeometry();
                }

            } else {
                // Fallback: drops the current geometry and resets both the saved and the working
                // points to one empty GeoPoint each.
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            }
        }

        graphicsLayerCurrentEdit.getGraphics().clear();
        // The split overlay can be null at this point.
        if(graphicsLayerSplit != null) {
            graphicsLayerSplit.getGraphics().clear();
        }
        deselectTool();
        // Totals are reset after every cancel, whichever branch ran.
        partsInfoManager.resetTotals();
    }

    /**
     * Restores the saved points and geometry and discards split points. Saved points and saved
     * geometry must both be set.
     */
    private void cancelAutoCollect() {
        currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
        //Replace current geometry
        int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
        Geometry savedGeometry = currentWorkflowRequest.getSavedGeometry();
        Geometry currentGeometry = copyGeometry(savedGeometry);

        if (index == -1) {
            currentWorkflowRequestGeometry.getGeometryList().add(currentGeometry);
        } else {
            // Same replace-in-place rule as in cancelEditVextex: the copy takes the current
            // geometry's slot.
            currentWorkflowRequestGeometry.getGeometryList().set(
                    currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()),
                    currentGeometry);
        }

        currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);

        currentWorkflowRequest.setSplitPoints(new ArrayList<>());
        currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
        if(graphicsLayerSplit != null) {
            graphicsLayerSplit.getGraphics().clear();
        }
        deselectTool();
    }

    private void eraseEditVertex() {
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        // ArrayList.add(index, …) needs currentPosition + 1 ≤ cachedPoints.size(), so the history
        // must not have been shortened below the current position.
        cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        graphicsLayerCurrentEdit.getGraphics().clear();

        drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
        drawLine(true);
        drawVertex();
    }

    private DialogInterface.OnClickListener dialogCancelVertexConfirmErase() {
        return (dialog, which) -> eraseEditVertex();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexConfirm() {
        return (dialog, which) -> cancelEditVextex();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexCancel() {
        return (dialog, which) -> {
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectConfirm() {
        return (dialog, which) -> cancelAutoCollect();
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectCancel() {
        return (dialog, which) -> {
        };
    }

    public void toolSelectByDrawing_OnClick() {
        selectTool(ToolEnum.SELECT_BY_DRAWING);
    }

    public void toolIntersect_OnClick() {
        selectTool(ToolEnum.INTERSECT);
    }

    public void toolEditVertex_OnClick() {
        toolEditVertex_OnClick(null);
    }

    /**
     * Cria a geometria para EDIT_VERTEX quando for necessário (criar nova geometria ou ao clicar no botão de colocar em edição)
     *
     * @param point Adicionar um ponto
     */
    public void toolEditVertex_OnClick(Point point) {
        selectTool(ToolEnum.EDIT_VERTEX);

        // With no geometry selected, creates an empty one with a single empty GeoPoint and adds a
        // clone() of it to the request.
        if (currentWorkflowRequestGeometryPosition == -1) {
            currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
            currentWorkflowRequestGeometryPosition = 0;
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setGeometrySize(0.0);
            currentWorkflowRequestGeometry.setSelectedPoint(null);

            currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            currentWorkflowRequestGeometryPosition = 0;
        }
        if (point != null) {
            // Tapped points always go into the first GeoPoint.
            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
        }
        // Vertices are drawn only when there is at least one point.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {
            drawVertex();
        }

        setUpOptions();
    }

    public void toolAutoCollect_OnClick() {
        // Each auto-collect session starts with an empty history.
        currentPosition = -1;
        autoCollect(ToolEnum.AUTO_COLLECT);
    }

    private void autoCollect(ToolEnum te) {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_gps_auto_collect, null);
        CustomNumberPicker numberPicker = dialogView.findViewById(R.id.dlg_gps_auto_time_value);
        CheckBox cbxOption = dialogView.findViewById(R.id.dlg_gps_auto_cbx_option);

        if (currentWorkflowRequest.hasSelectedFeature()) {
            dialogView.findViewById(R.id.dlg_gps_auto_ll_options).setVisibility(View.VISIBLE);
            cbxOption.setText(getString(R.string.workflow_dlg_auto_collect_clear_geo));
        }

        // Text that is not a number counts as 0. LEFT never goes below 0, and RIGHT has no upper
        // limit.
        numberPicker.setDrawableClickListener(position -> {
            int value = 0;
            try {
                 value = Integer.parseInt(numberPicker.getText().toString());
            }catch (Exception e){
            }

            switch (position) {
                case LEFT:
                    if ((value - 1) >= 0) {
                        numberPicker.setText(String.valueOf(value - 1));
                    }
                    break;
                case RIGHT:
                    numberPicker.setText(String.valueOf(value + 1));
                    break;
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), (DialogInterface.OnClickListener) (dialog, which) -> {

            // 0 falls back to the default, giving 5 × 1000 = 5000 ms; 12 gives 12000 ms. Text that
            // is not a number counts as 0.
            int value = 0;
            try {
                value = Integer.parseInt(numberPicker.getText().toString());
            } catch (Exception e) {
            }
            if (value > 0) {
                intervalo = value * 1000;
            } else {
                intervalo = DEFAULT_AUTO_COLLECT_TIME * 1000;
            }

            dialog.dismiss();

            // The tool is selected only after the dialog has closed.
            selectTool(te);

            // Clears the geometry only when a feature is selected and the box is checked. The box
            // is shown only in that case.
            if (currentWorkflowRequest.hasSelectedFeature() && cbxOption.isChecked()) {
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);

                cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                graphicsLayerCurrentEdit.getGraphics().clear();

                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
            }

            // GPS collection starts last, after any clearing and redraw.
            startGPSAuto(te);
        });
        dialogBuilder.setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = dialogBuilder.create();
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void toolCopyGeometry_OnClick() {
        selectTool(ToolEnum.COPY_GEOMETRY);
    }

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

            List<Geometry> listGeometry = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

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

            List<Geometry> listGeometry = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());

            //Mostra a geometria da layer
            graphicsLayerCurrentEdit.getGraphics().clear();

            for (Geometry geometry : listGeometry)
            {
                Graphic graphic = new Graphic(geometry, editTheme.getToolSelectedSymbol());
                graphicsLayerCurrentEdit.getGraphics().add(graphic);
            }
        };
    }

    /**
     * Three cases. Single geometry with a selected feature: the current geometry is reset and both
     * edit overlays are cleared. Multigeometry with a selected feature: a new geometry part is
     * started and the existing parts are redrawn. Otherwise: the geometry is reset but the
     * overlays are kept.
     */
    private void newGeometry(Point point) {
        if (!isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
            graphicsLayerCurrentEdit.getGraphics().clear();
            graphicsLayerExtra.getGraphics().clear();
        } else if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            newWorkflowRequestGeometry();
            printGeometries();
        } else {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        }
        // In every case the saved state is cleared to one empty point, and vertex editing then
        // starts at point. The toolbar passes null.
        currentWorkflowRequestGeometry.setNewGeo(true);
        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
        toolEditVertex_OnClick(point);
    }

    /**
     * Hides the workflow tools, the FAB and the toolbar while searching. toolSearch_OnClose
     * restores the FAB and the toolbar.
     */
    public void toolSearch_OnClick() {
        selectedTool = ToolEnum.SEARCH;
        hideWorkflowTools();
        fabTools.hide();
        toolbar.setVisibility(View.GONE);
        showSearchTool();
    }

    public void toolSearch_OnClose() {
        selectedTool = ToolEnum.NONE;
        fabTools.show();
        toolbar.setVisibility(View.VISIBLE);
        hideSearchTool();
    }


    public void showSearchTool() {
        // The guard keeps a second SearchTool from being added while one is shown.
        if (!isSearchToolVisible) {
            MapActivity activity = (MapActivity) getActivity();
            mapView.getGraphicsOverlays().remove(activity.getPointGraphicsLayer());
            mapView.getGraphicsOverlays().remove(activity.getPointGraphicsLayer());

            searchTool = SearchTool.newInstance(activity.getCurrentMap(), mapView, activity.getPointGraphicsLayer());
            searchTool.backOnClick = searchBackOnClick;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_up_msg, 0);
            ft.add(R.id.parent_map, searchTool);
            ft.commit();
            isSearchToolVisible = true;
        }
    }

    /**
     * The point graphics and the visibility flag are reset even when no SearchTool was ever added.
     */
    public void hideSearchTool() {
        ((MapActivity) getActivity()).getPointGraphicsLayer().getGraphics().clear();

        isSearchToolVisible = false;
        if (searchTool == null) {
            return;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        ft.remove(searchTool);
        ft.commit();
        searchTool = null;
    }


    public void toolNewGeometry_OnClick() {
        newGeometry(null);
    }

    public void toolSelectItem_OnClick() {
        selectTool(ToolEnum.SELECT_ITEM);
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerAllItemPaths.getGraphics().clear();
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag, index 0 of each request's geometries is not drawn.
                // Only active requests are drawn.
                if (hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) {
                    continue;
                }
                if (workflowRequestGeometry.getGeometryList() != null) {
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        // Point workflows use the vertex symbol; the other geometry types use the
                        // outline symbol.
                        if (geometryType == WorkflowGeometryType.POINT) {
                            graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geo, getOuterVertexSymbol()));
                        } else {
                            graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geo, getOuterSymbol()));
                        }
                    }
                }
            }
        }
    }

    public void toolSaveItem_OnClick() {
        // A single-item save recurses the same way after collapsing a multigeometry. It requires
        // currentWorkflowRequestPosition to hold a valid index, because List.set throws for -1.
        if (validate(currentWorkflowRequest)) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSaveItem_OnClick();
                return;
            }

            saveWorkflowEdicao(false);
            saveWorkflowItemEdicao(currentWorkflowRequest, currentWorkflowRequestPosition, true);
            hideWorkflowTools();
            setItensBox();
        }
    }


    /**
     * The first geometry with a non-empty list decides the outcome. Each geometry list must be
     * non-null here. If every list is empty, the missing-geometry dialog is shown.
     */
    private boolean validate(WorkflowRequest workflowRequest) {
        if(!workflowRequest.getWasModified()){
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.error_workflow_save_no_change));
            deselectTool();
            hideWorkflowTools();
            return false;
        }
        for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
            if (wrg.getGeometryList().size() > 0) {
                refreshGISAttributes(workflowRequest);
                workflowRequest.getAttributeFragment().setFlags(false, false);
                if (workflowRequest.getAttributeFragment() == null || workflowRequest.getAttributeFragment().hasFormError()) {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.error_workflow_save_no_attributes));
                    deselectTool();
                    return false;
                }
                return true;
            }
        }

        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.error_workflow_save_no_geometry));
        deselectTool();
        hideWorkflowTools();
        return false;
    }

    /**
     * Stops at the first invalid request. That request's own dialog has already been shown.
     */
    private boolean validate() {
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (!validate(workflowRequest)){
                return false;
            }
        }
        return true;

    }

    /**
     * Validates every request before saving. A multigeometry with more than one part is collapsed
     * first and then re-checked recursively. The recursion ends only once the part count drops to
     * one or less, or validation fails.
     */
    private void validateSaveAndExit(boolean showDialogConfirm) {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                validateSaveAndExit(showDialogConfirm);
            }
            else if(showDialogConfirm){
                showSaveWorkflowConfirm(false);
            }
            else {
                saveWorkflow(true);
            }
        }
    }

    public void toolFinish_OnClick() {
        validateSaveAndExit(true);
    }

    public void toolSave_OnClick() {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSave_OnClick();
            } else {
                saveWorkflow(false);
            }
        }
    }

    private void showSaveWorkflowConfirm(boolean canDiscard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_workflow, null);
        builder.setView(dlgView);

        EditText txtWFName = dlgView.findViewById(R.id.dlg_save_workflow_input_name);
        txtWFName.setText(workflowEdicaoNome);

        TextView lblWFType = dlgView.findViewById(R.id.dlg_save_workflow_text_type);
        lblWFType.setText(workflowProcessDefinition.getName());

        builder.setCancelable(true);
        AlertDialog dlg = builder.show();

        Button btnCancel = dlgView.findViewById(R.id.dlg_save_workflow_btn_cancel);
        if (canDiscard) {
            btnCancel.setText(R.string.label_workflow_dlg_btn_discard);
        }

        Button btnSave = dlgView.findViewById(R.id.dlg_save_workflow_btn_save);

        // With canDiscard, cancel becomes discard and also closes the fragment without saving.
        btnCancel.setOnClickListener(view -> {
            dlg.dismiss();
            if (canDiscard) {
                finishFragment();
            }
        });

        // An empty name leaves the dialog open. After a save, validateSaveAndExit is re-entered
        // with false so that this dialog does not open again.
        btnSave.setOnClickListener(view -> {
            if (txtWFName.getText() == null || "".equals(txtWFName.getText().toString())) {
                return;
            }
            workflowEdicaoNome = txtWFName.getText().toString();
            dlg.dismiss();
            validateSaveAndExit(false);
        });
    }

    /**
     * With an affected area, the preparation runs off the UI thread first. The result is
     * re-validated on the UI thread, and the save task starts only if it passes. The catch covers
     * only the synchronous setup, not failures inside either task.
     */
    private void saveWorkflow(boolean canExit) {
        try {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            ProgressDialog progressDlg = new ProgressDialog(getContext());
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);

            boolean[] canContinue = new boolean[1];
            AsyncTask<Void, Void, Void> saveWorkflow = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    progressDlg.setMessage(getString(R.string.workflow_msg_saving));
                    progressDlg.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    saveWorkflowEdicao(true);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    progressDlg.dismiss();
                    callSuccessDialog(canExit);
                }
            };

            if (hasAffectedArea()) {
                AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.setMessage(getString(R.string.workflow_msg_loading_request));
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        prepareAffectedAreaSave();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        canContinue[0] = validate();
                        if (!canExit) {
                            // When staying in the tool, the selected item's path is redrawn after
                            // preparation.
                            changeSelectedItemPath();
                        }
                        if (canContinue[0]) {
                            saveWorkflow.execute();
                        }
                        progressDialog.dismiss();
                    }
                };

                task.execute();
            } else {
                saveWorkflow.execute();
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_save_error));
            ExceptionManager.writeLog(this.getClass().getName(), "saveWorkflow", e);
        }
    }

    /**
     * isFinish closes the fragment; otherwise only the dialog is dismissed.
     */
    private void callSuccessDialog(boolean isFinish) {
        DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_save_success_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideWorkflowTools();
                        deselectTool();
                        if (isFinish) {
                            finishFragment();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Persists the edition header and, when cascade is set, every active and inactive request.
     * isDraft and taskKey are static, so they are shared by every instance of this tool. The first
     * save of any instance flips isDraft to true, and later saves then update rows instead of
     * copying them.
     */
    private void saveWorkflowEdicao(boolean cascade) {
        Date date = new Date(System.currentTimeMillis());

        if (workflowEdicao == null) {
            String key = workflowProcessDefinition.getKey();
            workflowEdicao = new WorkflowEdicao(0, workflowProcessDefinition.getId(),
                    workflowProcessDefinition.getVersion(), key,
                    GISagriApplication.getLoggedUser().getCdUsuario(),
                    workflowEdicaoNome,
                    "OPENED", date, "A", null, null, workflowProcessDefinition.getName());
            workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false, false));
        } else {
            // For a loaded edition (taskKey set and not "Start") that has not yet been saved as a
            // draft, the existing record is disabled and re-inserted as a new row: id 0, status
            // OPENED, the current user, and the new date.
            if (workflowEdicao != null && taskKey != null && !taskKey.equalsIgnoreCase("Start") && !isDraft) {
                Database.TABLE_GIS_WORKFLOW_EDICAO.disableWorkflowEdicao(workflowEdicao, null);

                if (workflowEdicaoNome != null && !workflowEdicaoNome.equals("")) {
                    workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
                }
                workflowEdicao.setCdWorkflowEdicao(0);
                workflowEdicao.setDataAtz(date);
                workflowEdicao.setStatus("OPENED");
                workflowEdicao.setCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
                workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false, false));
            }
            else{
                if (workflowEdicaoNome != null && !workflowEdicaoNome.equals("")) {
                    workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
                }
                workflowEdicao.setDataAtz(date);
                Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(workflowEdicao, null);
            }
        }
        // Items are cascaded only when the header has a valid id, so a failed insert that returns
        // -1 saves no items.
        if (cascade && (workflowEdicao.getCdWorkflowEdicao() > -1)) {
            int i = 0;
            for (WorkflowRequest wf : listWorkflowRequest) {
                saveWorkflowItemEdicao(wf, i, false);
                i++;
            }
            // After cascading, the last active request becomes current. This throws if
            // listWorkflowRequest is empty.
            currentWorkflowRequest = listWorkflowRequest.get(listWorkflowRequest.size() - 1);
            i = 0;
            // Inactive requests are saved with indexes into listWorkflowRequestInactive, which
            // matches where saveWorkflowItemEdicao writes them back.
            for (WorkflowRequest wf : listWorkflowRequestInactive) {
                saveWorkflowItemEdicao(wf, i, false);
                i++;
            }
        }
        if (!isDraft) {
            isDraft = true;
        }
    }

    /**
     * requestIndex must be the request's position in the list that matches its ativo flag. "S" is
     * written back into listWorkflowRequest and anything else into listWorkflowRequestInactive.
     */
    private void saveWorkflowItemEdicao(WorkflowRequest workflowRequest, int requestIndex, boolean cascade) {
        Date date = new Date(System.currentTimeMillis());
        long cdItemEdicao;
        WorkflowItemEdicao itemEdicao = null;

        // Draft path: the item already has a row, so its geometries, active flag and answers are
        // written against the existing id.
        if (workflowRequest.getCdWorkflowItemEdicao() > -1 && isDraft) {
            itemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                saveWorkflowGeometria(workflowRequest, wrg, itemEdicao.getCdWorkflowItemEdicao());
            }
            itemEdicao.setAtivo(workflowRequest.getAtivo());
            itemEdicao.setGeometriaJsonList(null);
            itemEdicao.setDataAtz(date);
            Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(itemEdicao);
            saveWorkflowResposta(workflowRequest.getAttributeFragment(), workflowRequest.getCdWorkflowItemEdicao());
        } else if (workflowRequest.getCdWorkflowItemEdicao() > 0 && !taskKey.equalsIgnoreCase("Start") && !isDraft) {
            itemEdicao = Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.disableWorkflowItemEdicao(itemEdicao);
            itemEdicao.setCdWorkflowItemEdicao(0);
            itemEdicao.setCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao());
            itemEdicao.setDataAtz(date);
            itemEdicao.setEstReg("A");
            itemEdicao.setAtivo(workflowRequest.getAtivo());
            cdItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, false);
            if (cdItemEdicao > -1) {
                workflowEdicao.getWorkflowItemEdicaoList().get(0).setCdWorkflowItemEdicao(cdItemEdicao);
                workflowRequest.setCdWorkflowItemEdicao(cdItemEdicao);
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wrg, cdItemEdicao);
                }
                // Inactive requests whose attributes were never saved have them refreshed first,
                // so answers are still written for them.
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdItemEdicao);
            }
        } else {
            itemEdicao = new WorkflowItemEdicao(
                    0, workflowEdicao.getCdWorkflowEdicao(),
                    "", "", "", "",
                    date, "A", workflowRequest.getAtivo(), "",
                    "", "Start", null, null);
            cdItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, false);
            if (cdItemEdicao > -1) {
                workflowRequest.setCdWorkflowItemEdicao(cdItemEdicao);
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wrg, cdItemEdicao);
                }
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdItemEdicao);
            }
        }

        // These flags are set even when the insert returned -1 and nothing was persisted.
        workflowRequest.setIsNewRequest(false);
        workflowRequest.setPendingChanges(false);
        workflowRequest.setSavedAttributes(true);
        workflowRequest.setHasSelectedFeature(true);


        if (workflowRequest.getAtivo().equals("S")) {
            listWorkflowRequest.set(requestIndex, workflowRequest);
            // Only the single-item save passes cascade=true. The full cascade from
            // saveWorkflowEdicao passes false and saves the inactive list itself.
            if (cascade) {
                // Inactive requests sharing a geometry origin with this request are saved as well
                List<String> selectedFeatures = new ArrayList<>();
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    selectedFeatures.addAll(wrg.getGeometryOrigin());
                }

                for (WorkflowRequest r : listWorkflowRequestInactive) {
                    // skip stops scanning an inactive request after its first matching origin, so
                    // each one is saved at most once.
                    boolean skip = false;
                    for (WorkflowRequestGeometry wrg : r.getWorkflowRequestGeometries()) {
                        if (skip) {
                            break;
                        }
                        for (String origin : wrg.getGeometryOrigin()) {
                            if (selectedFeatures.contains(origin)) {
                                saveWorkflowItemEdicao(r, listWorkflowRequestInactive.indexOf(r), false);
                                skip = true;
                                break;
                            }
                        }
                    }
                }
            }

        } else {
            listWorkflowRequestInactive.set(requestIndex, workflowRequest);
        }

        if (!isDraft) {
            isDraft = true;
        }
    }

    private void saveWorkflowGeometria(WorkflowRequest workflowRequest, WorkflowRequestGeometry workflowRequestGeometry, long cdWorkflowItemEdicao) {
        String json;
        // A point request stores only its first geometry, and the list must not be empty.
        if (this.geometryType == WorkflowGeometryType.POINT) {
            json = workflowRequestGeometry.getGeometryList().get(0).toJson();
        } else {
            PartCollection partCollection = new PartCollection(this.mapView.getSpatialReference());
            for (Geometry geometry : workflowRequestGeometry.getGeometryList()) {
                ArrayList arrayList = new ArrayList();
                // Non-point geometries must be Multipart (line or polygon), otherwise this cast
                // throws.
                Iterator it = ((Multipart) geometry).getParts().getPartsAsPoints().iterator();
                while (it.hasNext()) {
                    arrayList.add((Point) it.next());
                }
                partCollection.add(new PointCollection(arrayList));
            }
            // Polygons are saved as the union of all geometries. Lines are saved as one polyline
            // holding every part, in the map view's spatial reference.
            if (this.geometryType == WorkflowGeometryType.POLYGON) {
                json = GeometryEngine.union(workflowRequestGeometry.getGeometryList()).toJson();
            } else {
                json = new Polyline(partCollection).toJson();
            }
        }
        // A non-negative id means the row already exists. Its origin rows are deleted and rebuilt
        // from the current origins, so stale origins never survive an update.
        if (workflowRequestGeometry.getCdWorkflowGeometria() > -1) {
            WorkflowGeometria workflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometria(workflowRequestGeometry.getCdWorkflowGeometria());
            workflowGeometria.setGeometriaJson(json);
            for (WorkflowGeometriaOrigem workflowGeometriaOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.deleteWorkflowGeometriaOrigem(workflowGeometriaOrigem);
            }
            ArrayList origemList = new ArrayList();
            for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
                origemList.add(new WorkflowGeometriaOrigem(0, workflowRequestGeometry.getCdWorkflowGeometria(), origin, workflowRequestGeometry.getOriginalGeometrySize()));
            }
            workflowGeometria.setWorkflowGeometriaOrigemList(origemList);
            Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(workflowGeometria);
            return;
        }
        ArrayList newOrigemList = new ArrayList();
        for (String origin : workflowRequestGeometry.getGeometryOrigin()) {
            newOrigemList.add(new WorkflowGeometriaOrigem(0, 0, origin, workflowRequestGeometry.getOriginalGeometrySize()));
        }
        long insertWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(new WorkflowGeometria(0, cdWorkflowItemEdicao, json, newOrigemList));
        // The new id is written back only when the insert succeeds. A later save of the same
        // geometry then takes the update path instead of inserting again.
        if (insertWorkflowGeometria > -1) {
            // The working copy of this entry takes the id too, as the next edit writes it back
            // over the entry.
            if (workflowRequestGeometry.equals(currentWorkflowRequestGeometry)) {
                currentWorkflowRequestGeometry.setCdWorkflowGeometria(insertWorkflowGeometria);
            }
            workflowRequest.getWorkflowRequestGeometries().get(workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry)).setCdWorkflowGeometria(insertWorkflowGeometria);
        }
    }

    private void saveWorkflowResposta(DynamicFormFragment dynamicFormFragment, long cdWorkflowItemEdicao) {
        // The item id must be set before saving so the form data is stored against that item.
        dynamicFormFragment.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
        dynamicFormFragment.saveFormData();
    }

    /**
     * Matches by id, not by name. Returns null for a null or empty list, or when no item matches.
     */
    private WorkflowFormData getWorkflowFormDataByName(List<WorkflowFormData> list, int id) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (WorkflowFormData workflowFormData : list) {
            if (workflowFormData.getId() == id) {
                return workflowFormData;
            }
        }
        return null;
    }

    private void copyListFormData(WorkflowRequest workflowRequest, List<WorkflowFormData> list) {
        ArrayList arrayList = new ArrayList();
        Map<String, Object> map = null;
        for (WorkflowFormData workflowFormData : list) {
            WorkflowFormData copiedFormData = (WorkflowFormData) workflowFormData.clone();
            copiedFormData.setListaResposta(new ArrayList<>());
            // With more than one geometry, answers are taken from the second geometry's
            // attributes. Otherwise the map stays null and no geometry-derived answers are used.
            if (workflowRequest.getWorkflowRequestGeometries().size() > 1) {
                map = workflowRequest.getWorkflowRequestGeometries().get(1).getAttributes();
            }
            // For a subform, only its child items receive answers. The subform item itself is
            // added with an empty answer list.
            if (copiedFormData.getType().equalsIgnoreCase("subform")) {
                for (WorkflowFormData subformData : copiedFormData.getSubform()) {
                    subformData.setListaResposta(new ArrayList<>());
                    setRespostaToFormDataOnCopy(workflowRequest, subformData, map);
                }
            } else {
                setRespostaToFormDataOnCopy(workflowRequest, copiedFormData, map);
            }
            arrayList.add(copiedFormData);
        }
        workflowRequest.getAttributeFragment().setListFormData(arrayList);
    }

    private void setRespostaToFormDataOnCopy(WorkflowRequest workflowRequest, WorkflowFormData workflowFormData, Map<String, Object> map) {
        String field = workflowFormData.getField();
        WorkflowResposta workflowResposta = new WorkflowResposta();
        workflowResposta.setIdQuestao(workflowFormData.getField());
        workflowResposta.setCdWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
        workflowResposta.setCdWorkflowResposta(0);
        boolean hasMapValue = true;
        // Only fields derived from the geometry take their answer from the geometry attributes
        boolean usesGeometryValue = workflowFormData.getField().equalsIgnoreCase("flag_spatial_update") || workflowFormData.getField().equalsIgnoreCase("percent_geometry_size") || workflowFormData.getProperties().containsKey("use_geometry_value");
        // A value counts only if it is non-null under either the upper-cased field name or the
        // field name as written.
        if (map == null || map.isEmpty() || ((!map.containsKey(field.toUpperCase()) || map.get(field.toUpperCase()) == null) && (!map.containsKey(field) || map.get(field) == null))) {
            hasMapValue = false;
        }
        String respostaText = "";
        if (!hasMapValue || !usesGeometryValue) {
            if (workflowFormData.getListaResposta() != null && !workflowFormData.getListaResposta().isEmpty() && !workflowFormData.getListaResposta().get(0).getResposta().isEmpty()) {
                if (workflowFormData.getListaResposta() != null && !workflowFormData.getListaResposta().isEmpty()) {
                    respostaText = workflowFormData.getListaResposta().get(0).getResposta();
                }
                workflowResposta.setResposta(respostaText);
                workflowFormData.addResposta(workflowResposta);
            }
        } else {
            // The upper-case key wins. The exact key is read only when the upper-case value is
            // null, and the check above guarantees it is non-null in that case.
            if (map.get(field.toUpperCase()) == null) {
                respostaText = map.get(field).toString();
            } else {
                respostaText = map.get(field.toUpperCase()).toString();
            }
            workflowResposta.setResposta(respostaText);
            // The last existing answer is replaced instead of appended, so a geometry-derived
            // field keeps a single current answer.
            int size = workflowFormData.getListaResposta().size();
            if (size > 0) {
                workflowFormData.getListaResposta().set(size - 1, workflowResposta);
            } else {
                workflowFormData.addResposta(workflowResposta);
            }
        }
        // A new affected-area request is marked invalid when "cd_talhao" ends up with no answer.
        if (isNewAffectedArea() && workflowFormData.getField().equals("cd_talhao") && workflowFormData.getListaResposta().isEmpty()) {
            workflowRequest.setValidNewAffectedAreaRequest(false);
        }
        // Visibility, read-only and required flags follow the form item with the same id in the
        // current form.
        WorkflowFormData workflowFormDataByName = getWorkflowFormDataByName(workflowRequest.getAttributeFragment().getListFormData(), workflowFormData.getId());
        if (workflowFormDataByName != null) {
            workflowFormData.setVisible(workflowFormDataByName.isVisible());
            workflowFormData.setReadOnly(workflowFormDataByName.isReadOnly());
            workflowFormData.setRequired(workflowFormDataByName.isRequired());
        }
    }

    private void refreshGISAttributes(WorkflowRequest workflowRequest) {
        // Runs at most once per request: nothing happens without a form fragment or once
        // attributes were already saved.
        if (workflowRequest.getAttributeFragment() == null) {
            return;
        }
        if (workflowRequest.savedAttributes()) {
            return;
        }
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            if (!workflowRequest.getWorkflowRequestGeometries().isEmpty()) {
                // When the first geometry has an affected area and there are exactly two
                // geometries, attributes come from the second geometry.
                boolean useAffectedArea = hasAffectedArea(workflowRequest.getWorkflowRequestGeometries().get(0)) && workflowRequest.getWorkflowRequestGeometries().size() == 2;
                Map<String, Object> attributes = workflowRequest.getWorkflowRequestGeometries().get(useAffectedArea ? 1 : 0).getAttributes();
                if (attributes != null) {
                    // Keep only the attributes whose values agree across all geometries
                    for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        ArrayList arrayList = new ArrayList();
                        for (String key : attributes.keySet()) {
                            if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().containsKey(key) && attributes.get(key) != null && workflowRequestGeometry.getAttributes().get(key) != null && !attributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key))) {
                                arrayList.add(key);
                            }
                        }
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            attributes.remove((String) it.next());
                        }
                    }
                    for (String key : attributes.keySet()) {
                        // Null values are dropped and the others are stored as strings.
                        if (attributes.get(key) != null) {
                            hashMap.put(key, String.valueOf(attributes.get(key)));
                        }
                    }
                }
                workflowRequest.getAttributeFragment().setFields(hashMap);
                workflowRequest.getAttributeFragment().refresh(false);
                // Marks the attributes as applied so later calls return early. The no-geometry
                // path below does not set it, so a later call tries again.
                workflowRequest.setSavedAttributes(true);
                return;
            }
            // Reached only when the request has no geometries.
            Log.i("Error", "CD_ITEM_MEDICAO " + workflowRequest.getCdWorkflowItemEdicao() + " não encontrado em GIS_WORKFLOW_GEOMETRIA");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AREA_SELECT never flags an update. INSERT flags one only without the affected-area flag.
     * UPDATE and UPDATE_INSERT flag one only if the request has a spatial update. Every other
     * case, including INSERT with the affected-area flag, returns false.
     */
    private boolean getFlagSpatialUpdate() {
        if (this.geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
            return false;
        }
        if (this.geometryOperation == WorkflowGeometryOperation.INSERT && !hasFlagAffectedArea()) {
            return true;
        }
        if ((this.geometryOperation != WorkflowGeometryOperation.UPDATE && this.geometryOperation != WorkflowGeometryOperation.UPDATE_INSERT) || !this.currentWorkflowRequest.hasSpatialUpdate()) {
            return false;
        }
        return true;
    }

    public void refreshGISAttributes() {
        if (this.currentWorkflowRequest.getAttributeFragment() == null) {
            return;
        }
        String parentId = UUID.randomUUID().toString();
        JSONArray mapArray = new JSONArray();
        String childId = null;
        try {
            if (this.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                JSONObject parentJson = new JSONObject();
                parentJson.put("id", parentId);
                // Android's org.json drops the key when put is given a null value, so root entries
                // carry no "parentId" key at all rather than a JSON null. The same applies to
                // childId below whenever fewer than two geometries exist.
                parentJson.put("parentId", null);
                // A full geometry is sent as one union entry. Otherwise every geometry of the
                // first request geometry becomes its own entry, all sharing the same parent id.
                if (isFullGeometry()) {
                    Geometry union = GeometryEngine.union(this.currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList());
                    parentJson.put("geometry", new JSONObject(union.toJson()));
                    mapArray.put(parentJson);
                } else {
                    for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(0).getGeometryList()) {
                        JSONObject partJson = new JSONObject();
                        partJson.put("id", parentId);
                        partJson.put("parentId", null);
                        partJson.put("geometry", new JSONObject(geometry.toJson()));
                        mapArray.put(partJson);
                    }
                }
            }
            if (this.currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1) != null) {
                // Entries from the second request geometry share one child id and point to the
                // parent entry.
                childId = UUID.randomUUID().toString();
                for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                    JSONObject childJson = new JSONObject();
                    childJson.put("id", childId);
                    childJson.put("parentId", parentId);
                    childJson.put("geometry", new JSONObject(geometry.toJson()));
                    mapArray.put(childJson);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "refreshGISAttributes", e);
        }
        this.currentWorkflowRequest.getAttributes().put("map", mapArray.toString());
        double totalSize = 0.0d;
        try {
            if (this.geometryType != WorkflowGeometryType.POINT) {
                // Each part of every geometry gets its own numbered pair of keys, and the index
                // runs on across geometries. For example, two geometries of two parts each yield
                // "geometry_length_R0" through "geometry_length_R3" and "map_R0" through "map_R3".
                if (!hasFlagAffectedArea() || this.currentWorkflowRequest.getWorkflowRequestGeometries().size() != 2) {
                    Iterator<WorkflowRequestGeometry> it = this.currentWorkflowRequest.getWorkflowRequestGeometries().iterator();
                    int index = 0;
                    totalSize = 0.0d;
                    while (it.hasNext()) {
                        for (Geometry geometry : it.next().getGeometryList()) {
                            totalSize += getGeometrySize(geometry);
                            JSONObject geometryJson = new JSONObject();
                            geometryJson.put("id", UUID.randomUUID().toString());
                            geometryJson.put("parentId", childId);
                            geometryJson.put("geometry", new JSONObject(geometry.toJson()));
                            this.currentWorkflowRequest.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(geometry)));
                            this.currentWorkflowRequest.getAttributes().put("map_R" + index, geometryJson.toString());
                            index++;
                        }
                    }
                } else {
                    // With the affected-area flag and exactly two geometries, only the second
                    // geometry is measured and numbered, so the size excludes the first one.
                    int index = 0;
                    totalSize = 0.0d;
                    for (Geometry geometry : this.currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        totalSize += getGeometrySize(geometry);
                        JSONObject geometryJson = new JSONObject();
                        geometryJson.put("id", UUID.randomUUID().toString());
                        geometryJson.put("parentId", childId);
                        geometryJson.put("geometry", new JSONObject(geometry.toJson()));
                        this.currentWorkflowRequest.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(geometry)));
                        this.currentWorkflowRequest.getAttributes().put("map_R" + index, geometryJson.toString());
                        index++;
                    }
                }
            } else {
                totalSize = 0.0d;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "refreshGISAttributes", e);
        }
        // Stored even after a failure in the loop, in which case it holds only the parts summed
        // before the exception.
        this.currentWorkflowRequestGeometry.setGeometrySize(totalSize);
        HashMap hashMap = new HashMap();
        this.currentWorkflowRequest.getAttributes().put("geometry_length", String.valueOf(this.currentWorkflowRequestGeometry.getGeometrySize()));
        // A unit already present is kept. Lines use the linear unit, polygons the area unit, and
        // points an empty string.
        if (this.currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") == null) {
            this.currentWorkflowRequest.getAttributes().put("UNIT_MEASURE_ABREV", this.geometryType == WorkflowGeometryType.LINE ? getLinearUnit().getAbbreviation() : this.geometryType == WorkflowGeometryType.POLYGON ? getAreaUnit().getAbbreviation() : "");
        }
        // The spatial-update flag and percentage are published only for a single-geometry request,
        // or when the tool is not in multigeometry mode.
        if (!isMultigeometry() || this.currentWorkflowRequest.getWorkflowRequestGeometries().size() < 2) {
            this.currentWorkflowRequest.getAttributes().put("flag_spatial_update", Boolean.toString(getFlagSpatialUpdate()));
            // The percentage is recomputed only when both sizes are positive, which keeps a zero
            // original size out of the division. Otherwise the geometry keeps whatever percentage
            // it already held.
            if (totalSize > 0.0d && this.currentWorkflowRequestGeometry.getOriginalGeometrySize() > 0.0d) {
                this.currentWorkflowRequestGeometry.setPercentGeometrySize(getPercentSize(totalSize, this.currentWorkflowRequestGeometry.getOriginalGeometrySize()));
            }
            this.currentWorkflowRequest.getAttributes().put("percent_geometry_size", String.valueOf(this.currentWorkflowRequestGeometry.getPercentGeometrySize()));
        }
        WorkflowRequest workflowRequest = this.currentWorkflowRequest;
        if (workflowRequest != null && !workflowRequest.savedAttributes() && this.currentWorkflowRequestGeometry.getAttributes() != null) {
            // Works on a copy of the current geometry's attributes, so dropping disagreeing keys
            // leaves the geometry itself unchanged.
            Map<String, Object> geometryAttributes = new HashMap<>();
            geometryAttributes.putAll(this.currentWorkflowRequestGeometry.getAttributes());
            // Keep only the attributes whose values agree across all geometries
            for (WorkflowRequestGeometry workflowRequestGeometry : this.currentWorkflowRequest.getWorkflowRequestGeometries()) {
                ArrayList differingKeys = new ArrayList();
                for (String key : geometryAttributes.keySet()) {
                    if (workflowRequestGeometry.getAttributes() != null && workflowRequestGeometry.getAttributes().containsKey(key) && geometryAttributes.get(key) != null && workflowRequestGeometry.getAttributes().get(key) != null && !geometryAttributes.get(key).equals(workflowRequestGeometry.getAttributes().get(key))) {
                        differingKeys.add(key);
                    }
                }
                Iterator it = differingKeys.iterator();
                while (it.hasNext()) {
                    geometryAttributes.remove((String) it.next());
                }
            }
            for (String key : geometryAttributes.keySet()) {
                if (geometryAttributes.get(key) != null) {
                    hashMap.put(key, String.valueOf(geometryAttributes.get(key)));
                }
            }
        }
        // Attributes to copy are applied once and then cleared, so they do not leak into the next
        // refresh.
        if (this.currentWorkflowRequest.getAttributesToCopy() != null) {
            for (String key : this.currentWorkflowRequest.getAttributesToCopy().keySet()) {
                if (this.currentWorkflowRequest.getAttributesToCopy().get(key) != null) {
                    hashMap.put(key, String.valueOf(this.currentWorkflowRequest.getAttributesToCopy().get(key)));
                }
            }
            this.currentWorkflowRequest.setAttributesToCopy(null);
        }
        // Request attributes are copied last, so they override the geometry attributes and the
        // attributes to copy under the same key. This is how "map", "geometry_length" and the
        // flags always win.
        for (String key : this.currentWorkflowRequest.getAttributes().keySet()) {
            hashMap.put(key, this.currentWorkflowRequest.getAttributes().get(key));
        }
        this.currentWorkflowRequest.getAttributeFragment().setFields(hashMap);
        if (this.currentWorkflowRequest.isCopiedFromForm()) {
            this.currentWorkflowRequest.setCopiedFromForm(false);
            // Copying from a form is one-shot: the flag is cleared, and a fresh form fragment is
            // built from the merged fields and told to copy everything on init.
            this.currentWorkflowRequest.setAttributeFragment(new DynamicFormFragment().setProcessDefinitionKey(this.workflowProcessDefinition.getId()).setFields(hashMap).setWorkflowTool(this).setDynamicFormHeaderActions(this.workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));
            this.currentWorkflowRequest.getAttributeFragment().setCopyAllOnInit(true);
        }
    }

    /**
     * Rebuilds the request's map, size and unit attributes and pushes the merged values to the
     * attribute form. It does nothing when the request has no form.
     */
    public void refreshGISAttributesMultGeometry(WorkflowRequest wr, WorkflowRequestGeometry wrg){
        if(wr.getAttributeFragment() == null)
            return;

        // Every geometry of the first set shares this one id, and the second set shares
        // geometryIdJoin.
        String geometryId = UUID.randomUUID().toString();
        JSONArray mapAttribute = new JSONArray();
        String geometryIdJoin = null;
        try{
            if (wr.getWorkflowRequestGeometries().size() > 0){
                for (Geometry g: wr.getWorkflowRequestGeometries().get(0).getGeometryList()){
                    JSONObject geometry = new JSONObject();
                    geometry.put("id", geometryId);
                    // With org.json, putting a null value removes the key, so first-set entries
                    // carry no "parentId" field at all.
                    geometry.put("parentId", null);
                    geometry.put("geometry", new JSONObject(g.toJson()));
                    mapAttribute.put(geometry);
                }
            }
            // The second geometry set is linked to the first one through its parent id
            if (wr.getWorkflowRequestGeometries().size() > 1 && wr.getWorkflowRequestGeometries().get(1) != null){
                geometryIdJoin = UUID.randomUUID().toString();
                for (Geometry g: wr.getWorkflowRequestGeometries().get(1).getGeometryList()){
                    JSONObject geometry = new JSONObject();
                    geometry.put("id", geometryIdJoin);
                    geometry.put("parentId", geometryId);
                    geometry.put("geometry", new JSONObject(g.toJson()));
                    mapAttribute.put(geometry);
                }
            }
        }catch (Exception e){
            ExceptionManager.writeLog(this.getClass().getName(), "refreshGISAttributes", e);
        }

        // This runs even after the serialization above failed, so "map" then holds only the
        // entries built before the exception.
        wr.getAttributes().put("map", mapAttribute.toString());

        double geometry_size = 0;
        try{
            if (geometryType != WorkflowGeometryType.POINT) {
                // With the affected-area flag and exactly two geometry sets, only the second set
                // is measured and numbered. Otherwise every set is, and the index runs across
                // sets. Sets of 2 and 1 geometries give map_R0, map_R1 and map_R2.
                if (hasFlagAffectedArea() && wr.getWorkflowRequestGeometries().size() == 2) {
                    int index = 0;
                    for (Geometry g : wr.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        geometry_size += getGeometrySize(g);
                        JSONObject geometry = new JSONObject();
                        geometry.put("id", UUID.randomUUID().toString());
                        // geometryIdJoin is still null when there is only one set, so these
                        // entries then carry no "parentId".
                        geometry.put("parentId", geometryIdJoin);
                        geometry.put("geometry", new JSONObject(g.toJson()));
                        wr.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(g)));
                        wr.getAttributes().put("map_R" + index, geometry.toString());
                        index += 1;
                    }
                }else{
                    int index = 0;
                    for (WorkflowRequestGeometry wrGeo: wr.getWorkflowRequestGeometries()) {
                        for (Geometry g : wrGeo.getGeometryList()) {
                            geometry_size += getGeometrySize(g);
                            JSONObject geometry = new JSONObject();
                            geometry.put("id", UUID.randomUUID().toString());
                            geometry.put("parentId", geometryIdJoin);
                            geometry.put("geometry", new JSONObject(g.toJson()));
                            wr.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(g)));
                            wr.getAttributes().put("map_R" + index, geometry.toString());
                            index += 1;
                        }
                    }
                }
            }
        }catch (Exception e){
            ExceptionManager.writeLog(this.getClass().getName(), "refreshGISAttributes", e);
        }

        wrg.setGeometrySize(geometry_size);

        Map<String, Object> attributes = new HashMap<String, Object>();

        wr.getAttributes().put("geometry_length", String.valueOf(wrg.getGeometrySize()));

        // The unit is chosen only once per request; points get an empty abbreviation.
        if (wr.getAttributes().get("UNIT_MEASURE_ABREV") == null) {
            String unitMeasure = "";
            if (geometryType == WorkflowGeometryType.LINE) {
                unitMeasure = getLinearUnit().getAbbreviation();
            } else if (geometryType == WorkflowGeometryType.POLYGON) {
                unitMeasure = getAreaUnit().getAbbreviation();
            }

            wr.getAttributes().put("UNIT_MEASURE_ABREV", unitMeasure);
        }

        // Spatial-update and percent attributes are written only for single geometries, or for a
        // multigeometry with fewer than two sets.
        if ((!isMultigeometry() || wr.getWorkflowRequestGeometries().size() < 2)){
            wr.getAttributes().put("flag_spatial_update",
                    Boolean.toString(getFlagSpatialUpdate()));
            // The percentage is recomputed only when both sizes are positive, which avoids a zero
            // divisor. Otherwise the previously stored percentage is written again.
            if(geometry_size > 0 && wrg.getOriginalGeometrySize() > 0){
                wrg.setPercentGeometrySize(getPercentSize(geometry_size,
                        wrg.getOriginalGeometrySize()));
            }
            wr.getAttributes().put("percent_geometry_size",
                    String.valueOf(wrg.getPercentGeometrySize()));
        }

        // The merged attributes start from wrg and lose a key as soon as another geometry of the
        // request holds a different non-null value for it. Keys that are missing or null on the
        // other geometries are kept. For example, {a:1, b:2} against {a:1, b:3} leaves {a:1}.
        if(wr != null && !wr.savedAttributes() && wrg.getAttributes() != null) {
            Map<String, Object>
                    commonAttributes = new HashMap<>();
            commonAttributes.putAll(wrg.getAttributes());

            // Keep only the attributes whose values agree across all geometries of the request
            for (WorkflowRequestGeometry wrGeo : wr.getWorkflowRequestGeometries()){
                List<String> keysToDelete = new ArrayList<>();

                for (String key : commonAttributes.keySet()) {
                    if (wrGeo.getAttributes() != null && wrGeo.getAttributes().containsKey(key)) {
                        if (commonAttributes.get(key) != null && wrGeo.getAttributes().get(key) != null) {
                            if (!commonAttributes.get(key).equals(wrGeo.getAttributes().get(key))) {
                                keysToDelete.add(key);
                            }
                        }
                    }
                }

                for (String keyToDelete : keysToDelete) {
                    commonAttributes.remove(keyToDelete);
                }
            }

            for (String key : commonAttributes.keySet()) {
                if (commonAttributes.get(key) != null)
                    attributes.put(key, String.valueOf(commonAttributes.get(key)));
            }
        }

        // The puts run in order of precedence, and a later source overwrites an earlier one:
        // common geometry attributes first, then attributes to copy, then the request's own
        // attributes. Entries with null values are skipped.
        if(wr.getAttributesToCopy() != null){
            for(String key : wr.getAttributesToCopy().keySet()){
                if(wr.getAttributesToCopy().get(key) != null)
                    attributes.put(key, String.valueOf(wr.getAttributesToCopy().get(key)));
            }

            // Copied attributes are used once: clearing them keeps the next refresh from
            // reapplying them over the user's edits.
            wr.setAttributesToCopy(null);
        }

        for(String key : wr.getAttributes().keySet()){
            attributes.put(key, wr.getAttributes().get(key));
        }

        wr.getAttributeFragment().setFields(attributes);

        // The flag is cleared before rebuilding, so the form is replaced only once. The new form
        // receives the merged attributes and copies all of them when it initializes.
        if(wr.isCopiedFromForm()){
            wr.setCopiedFromForm(false);

            wr.setAttributeFragment(new DynamicFormFragment()
                    .setProcessDefinitionKey(workflowProcessDefinition.getId())
                    .setFields(attributes)
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));

            wr.getAttributeFragment().setCopyAllOnInit(true);
        }
    }

    private View.OnClickListener ibSplitClear_OnClick(){
        return view -> {
            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.incCurrentSplitPosition();
            // Clearing is stored as a new history entry, so undo can bring back the points from
            // before the clear. The entry is inserted, and any entries after it stay in the list,
            // shifted one place.
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(),
                    (ArrayList)currentWorkflowRequest.getSplitPoints().clone());

            graphicsLayerSplit.getGraphics().clear();
            setUpOptions();
        };
    }

    private View.OnClickListener ibSplitRedo_OnClick(){
        return view -> {
            // Redo needs a later entry to exist; undo never moves below entry 0, which stays as
            // the oldest state.
            if (currentWorkflowRequest.getCurrentSplitPosition() < currentWorkflowRequest.getCachedSplitPoints().size() - 1){
                currentWorkflowRequest.incCurrentSplitPosition();
                // The entry is shallow-cloned so that editing the working list does not alter the
                // stored history. The GeoPoint objects themselves are shared.
                currentWorkflowRequest.setSplitPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedSplitPoints().get(
                        currentWorkflowRequest.getCurrentSplitPosition())).clone());

                graphicsLayerSplit.getGraphics().clear();
                drawSplitLine();
                drawSplitVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSplitUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentSplitPosition() > 0){
                currentWorkflowRequest.decCurrentSplitPosition();
                currentWorkflowRequest.setSplitPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedSplitPoints().get(
                        currentWorkflowRequest.getCurrentSplitPosition())).clone());

                graphicsLayerSplit.getGraphics().clear();
                drawSplitLine();
                drawSplitVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibSelectByDrawingUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() > 0){
                currentWorkflowRequest.decCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibSelectByDrawingRedo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1){
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingAddGpsPoint_OnClick(){
        return view -> addGPSPointInSelectionTool();
    }

    private View.OnClickListener ibSelectByDrawingAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llSelectByDrawing.setVisibility(View.GONE);
            // The history position at the start of auto-collect is kept, so the state before the
            // collected points is known.
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
            autoCollect(ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT);
        };
    }

    /**
     * Intersect uses the same draw-point history and drawing layer as select by drawing.
     */
    private View.OnClickListener ibIntersectUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() > 0){
                currentWorkflowRequest.decCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibIntersectRedo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1){
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibIntersectAddGpsPoint_OnClick(){
        return view -> addGPSPointInSelectionTool();
    }

    private View.OnClickListener ibIntersectAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.INTERSECT_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llIntersect.setVisibility(View.GONE);
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
            autoCollect(ToolEnum.INTERSECT_AUTO_COLLECT);
        };
    }

    private View.OnClickListener ibSplitAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.SPLIT_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llSplit.setVisibility(View.GONE);
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentSplitPosition();
            autoCollect(ToolEnum.SPLIT_AUTO_COLLECT);
        };
    }

    private View.OnClickListener ibAutoCollectPlay_OnClick(){
        return view -> {
            enableView(ibAutoCollectPause);
            disableView(ibAutoCollectPlay);
            // With no timer created yet, play only switches the buttons and nothing is scheduled.
            if(timerGPSAuto != null)
                scheduleTimerGPS(selectedTool);
        };
    }

    private View.OnClickListener ibAutoCollectPause_OnClick(){
        return view -> {
            disableView(ibAutoCollectPause);
            enableView(ibAutoCollectPlay);
            if(timerGPSAuto != null)
                timerGPSAuto.cancel();
        };
    }

    private View.OnClickListener ibEditVertexClear_OnClick(){
        return view -> {
            // In new-affected-area mode, clearing restores the geometries snapshotted by the last
            // new part. They are copied again so the snapshot stays intact for the next clear.
            if(isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                // Restore the geometries saved when the last part was started
                currentWorkflowRequestGeometry.getGeometryList().clear();
                currentWorkflowRequest.setHasSelectedFeature(false);
                for (Geometry geo : auxNewAffectedAreaGeometries) {
                    Geometry copiedGeo = copyGeometry(geo);
                    currentWorkflowRequestGeometry.getGeometryList().add(copiedGeo);
                }

                printGeometries();
            }else{
                // Outside that mode, clearing is recorded as a history entry holding one empty
                // GeoPoint and is marked in cachedDeletes, so undo can return to the points drawn
                // before it.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

                currentPosition++;
                this.cachedPoints.add(currentPosition, (ArrayList<GeoPoint>)currentWorkflowRequestGeometry.getGeoPoints().clone());
                cachedDeletes.put(currentPosition, true);
                isGeometryDeleted = true;
                // For point geometries the clear also drops the most recent finished point.
                if (geometryType == WorkflowGeometryType.POINT && currentWorkflowRequestGeometry.getGeometryList().size() >= 1){
                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getGeometryList().size() - 1);
                }

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                drawLine(true);
                drawVertex();
            }

            setUpOptions();
        };
    }

    private View.OnClickListener ibEditVertexRedo_OnClick(){
        return view -> {
            if (currentPosition < this.cachedPoints.size() - 1){
                currentPosition++;
                // Stepping onto a clear entry through redo, or off one through undo, sets
                // isGeometryDeleted. Neither handler ever resets it to false.
                if(cachedDeletes.containsKey(currentPosition)){
                    isGeometryDeleted = true;
                }

                currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>)this.cachedPoints.get(currentPosition).clone());

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibEditVertexUndo_OnClick(){
        return view -> {
            if (currentPosition > 0){
                if(cachedDeletes.containsKey(currentPosition)){
                    isGeometryDeleted = true;
                }

                currentPosition--;
                currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>)this.cachedPoints.get(currentPosition).clone());

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibEditVertexNewPart_OnClick(){
        return view -> {
            if(isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA){
                // The snapshot copies each geometry so that later edits cannot change the state a
                // clear restores to.
                auxNewAffectedAreaGeometries = new ArrayList<>();
                for(Geometry geo : currentWorkflowRequestGeometry.getGeometryList()){
                    Geometry copiedGeometry = copyGeometry(geo);
                    auxNewAffectedAreaGeometries.add(copiedGeometry);
                }

                partsInfoManager.addNewPartInfoIfNew(auxNewAffectedAreaPartInfos);
                GeometryPartInfos totals = partsInfoManager.getTotals();

                tvAreaTotal.setText(totals.getFormattedArea(getAreaUnit().getAbbreviation()));
                tvPerimetroTotal.setText(totals.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
                tvDistanciaTotal.setText(totals.getFormattedDistance(getLinearUnit().getAbbreviation()));
                layoutPartes.setVisibility(View.VISIBLE);

                // Totals are shown once with the pending part info. They are then recomputed from
                // the snapshot after the intersected-part operation runs.
                doIntersectedPartOperation(auxNewAffectedAreaGeometries);
                setDistAreaPerim(auxNewAffectedAreaGeometries);

                currentWorkflowRequest.setHasSelectedFeature(false);

                printGeometries(auxNewAffectedAreaGeometries);
                setUpOptions();
            }else {
                // Ask before discarding an unsaved geometry
                if (this.cachedPoints != null
                        && currentPosition > 0
                        && currentWorkflowRequest.getSavedPoints() != null
                        && currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() > 0) {
                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_dlg_unsaved_geometry),
                            getString(R.string.label_sim),
                            ((dialog, which) -> {
                                startNewPart(true, false);
                            }), getString(R.string.label_nao), ((dialog, which) -> {
                                startNewPart(false, false);
                            }));

                    return;
                }

                startNewPart(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0, true);
            }
        };
    }

    /**
     * Part infos are rebuilt from scratch with indices 0 to n-1, and the manager is replaced, so
     * earlier part infos are discarded.
     */
    private void setDistAreaPerim(ArrayList<Geometry> geometryList) {
        GeometryPartsInfoManager newPartInfoManager = new GeometryPartsInfoManager();
        int partsCount = 0;

        for(Geometry g : geometryList){
            GeometryPartInfos partInfo = getGeometryPartDimensionsInfo(g);
            partInfo.setIndex(partsCount);

            newPartInfoManager.addNewPartInfoIfNew(partInfo);
            newPartInfoManager.getTotals();
            partsCount++;
        }

        partsInfoManager = newPartInfoManager;

        GeometryPartInfos totalsAfterClicking = partsInfoManager.getTotals();
        tvAreaTotal.setText(totalsAfterClicking.getFormattedArea(getAreaUnit().getAbbreviation()));
        tvPerimetroTotal.setText(totalsAfterClicking.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
        tvDistanciaTotal.setText(totalsAfterClicking.getFormattedDistance(getLinearUnit().getAbbreviation()));
        layoutPartes.setVisibility(View.VISIBLE);
    }

    /**
     * The intersection is tested only when both geometries are set; a missing one gives false.
     */
    private boolean checkIntersectedParts(){
        if(auxNewGeometry != null && auxIntersectedGeometries != null && GeometryEngine.intersects(auxNewGeometry, auxIntersectedGeometries)){
            return true;
        }

        return false;
    }

    /**
     * Collapses the list, in place, into one union geometry. Unless the operation is
     * SELECT_NEW_AFFECTED_AREA, the saved affected-area parts join the union too. For example,
     * list [A, B] with saved [C] becomes [A∪B∪C]. The result also becomes
     * auxIntersectedGeometries, the base that a later subtraction starts from.
     */
    private void doIntersectedPartOperation(ArrayList<Geometry> geometries) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            for (Geometry g : auxNewAffectedAreaGeometries) {
                geometries.add(g);
            }
        }
        newGeometries.add(GeometryEngine.union(geometries));
        // Cleared and refilled rather than replaced, so the caller's list object (the request
        // geometry's list) is the one that changes.
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));
    }


    /**
     * Add choice of the add-or-subtract dialog. It does the same union as
     * doIntersectedPartOperation, then records the result as a saved part when the current part is
     * kept, and refreshes measures, options and drawing.
     */
    private void addIntersectedPartOperation(ArrayList<Geometry> geometries, boolean currentPartIsUp) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            for (Geometry g : auxNewAffectedAreaGeometries) {
                geometries.add(g);
            }
        }
        newGeometries.add(GeometryEngine.union(geometries));
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));
        if (currentPartIsUp) {
            auxNewAffectedAreaGeometries.add(currentWorkflowRequestGeometry.getGeometryList().get(0));
        }

        setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());
        setUpOptions();
        printGeometries();
    }


    /**
     * Subtract choice of the add-or-subtract dialog. The result is auxIntersectedGeometries minus
     * auxNewGeometry, and whatever the list held before is dropped, not merged. Both must be set,
     * and auxNewGeometry is only assigned in startNewPart once an intersection already exists. The
     * saved affected-area parts are replaced by this single result.
     */
    private void removeIntersectedPartOperation(ArrayList<Geometry> geometries, boolean currentPartIsUp) {
        ArrayList<Geometry> newGeometries = new ArrayList<>();
        geometries.clear();
        newGeometries.add(GeometryEngine.difference(auxIntersectedGeometries
                ,auxNewGeometry));
        auxNewAffectedAreaGeometries.clear();
        auxNewAffectedAreaGeometries.add(copyGeometry(newGeometries.get(0)));
        geometries.clear();
        geometries.add(newGeometries.get(0));
        auxIntersectedGeometries = copyGeometry(newGeometries.get(0));

        if (currentPartIsUp) {
            auxNewAffectedAreaGeometries.add(currentWorkflowRequestGeometry.getGeometryList().get(0));
        }
        setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());
        setUpOptions();
        printGeometries();
    }


    /**
     * Closes the part being drawn and resets edit state for the next one. When currentPartIsUp is
     * true the part is kept: for non-point types, the first geometry of the first request geometry
     * is appended as a new part. When it is false, vertex editing is cancelled instead.
     */
    private void startNewPart(boolean currentPartIsUp, boolean showConfirm) {
        if (currentWorkflowRequestGeometry.getSelectedPoint() != null) {
            currentWorkflowRequestGeometry.setSelectedPoint(null);
        }
        cachedDeletes.clear();

        if (currentPartIsUp) {
            if (geometryType != WorkflowGeometryType.POINT) {//não tem agrupamento de partes para ponot
                Geometry g = currentWorkflowRequest.getWorkflowRequestGeometries()
                        .get(0).getGeometryList()
                        .get(0);//sempre pega a primeira geometria
                currentWorkflowRequestGeometry.getGeometryList().add(copyGeometry(g));

            }


            //Após salvar uma nova geometria, determina qual dessas geometrias é a nova, para salvar na interseção
            for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                //se já existe interseção e a geometria é diferente dela, salva ela
                if (auxIntersectedGeometries != null && !g.toJson().equals(auxIntersectedGeometries.toJson())) {
                    auxNewGeometry = copyGeometry(g);
                    break;
                }
            }

            changedGeometryIfChangedPoints();
            deselectTool();

            if (geometryType != WorkflowGeometryType.POINT) {//não tem agrupamento de partes para ponot

                GeometryPartInfos infos = partsInfoManager.getTotals();
                if (geometryType != WorkflowGeometryType.LINE) {
                    tvAreaTotal.setText(infos.getFormattedArea(getAreaUnit().getAbbreviation()));
                    tvPerimetroTotal.setText(infos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
                    tvDistanciaTotal.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
                } else if (geometryType == WorkflowGeometryType.LINE) {
                    tvDistanciaTotal.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));

                }
                layoutPartes.setVisibility(View.VISIBLE);

            }
        } else {
            cancelEditVextex();
        }

        selectTool(ToolEnum.EDIT_VERTEX);

        // Every list restarts with exactly one empty GeoPoint because updateArea and later steps
        // read getGeoPoints().get(0). Snapshot 0 in cachedPoints holds this empty state, and
        // currentPosition 0 marks it.
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setMidPoints(new ArrayList<>());
        currentWorkflowRequestGeometry.getMidPoints().add(new GeoPoint());
        currentWorkflowRequestGeometry.setCurrentGeometry(null);
        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
        currentPosition = 0;
        cachedPoints = new ArrayList<>();
        cachedDeletes.clear();
        cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        if(isNewAffectedArea()) {

            // The dialog only appears when parts intersect and showConfirm is set. Its callbacks
            // run after this method returns, so printGeometries and setUpOptions below first run
            // on the list as it was before adding or subtracting. Without the dialog, the union is
            // applied at once.
            if ( checkIntersectedParts() && showConfirm) {

                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_tool_title),
                        getString(R.string.workflow_dlg_editar_vertice_subtrair_ou_somar),
                        getString(R.string.workflow_editar_vertice_somar),
                        (dialog, which) -> addIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList(), currentPartIsUp),
                        getString(R.string.workflow_editar_vertice_subtrair),
                        (dialog, which) -> removeIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList(), currentPartIsUp));

            } else {
                doIntersectedPartOperation(currentWorkflowRequestGeometry.getGeometryList());
                if (currentPartIsUp){
                    auxNewAffectedAreaGeometries.add( currentWorkflowRequestGeometry.getGeometryList().get(0));
                }
                setDistAreaPerim(currentWorkflowRequestGeometry.getGeometryList());

            }
        }
        printGeometries();

        if((geometryType == WorkflowGeometryType.POINT)  || isNewAffectedArea()){
            setUpOptions();
        }
   }

    /**
     * Does nothing while currentPosition is -1, and it sets -1 itself, so a second call does
     * nothing until startNewPart runs again. With saved part infos, the list is rebuilt from the
     * saved affected-area parts. Without them, the saved parts are rebuilt from the list. The
     * infos are then set to null, so the next switch takes the second path.
     */
    private void switchNewAffectedAreaCollectTool() {
        if (currentPosition > -1) {
            auxNewGeometry = null;
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            cachedPoints.clear();
            cachedDeletes.clear();
            currentPosition = -1;

            // For points, only the last collected geometry is dropped, and an empty list is left
            // alone.
            if (geometryType == WorkflowGeometryType.POINT && currentWorkflowRequestGeometry.getGeometryList().size() >= 1) {
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getGeometryList().size() - 1);
            }

            graphicsLayerCurrentEdit.getGraphics().clear();

            for (Geometry g : new ArrayList<>(currentWorkflowRequestGeometry.getGeometryList())) {
                if (currentWorkflowRequestGeometry.getCurrentGeometry() == g) {
                    currentWorkflowRequestGeometry.getGeometryList().remove(g);
                }
            }

            if (auxNewAffectedAreaPartInfos != null) {
                currentWorkflowRequestGeometry.getGeometryList().clear();
                for (Geometry g : auxNewAffectedAreaGeometries) {
                    Geometry g2 = copyGeometry(g);
                    currentWorkflowRequestGeometry.getGeometryList().add(g2);
                }
            } else {
                auxNewAffectedAreaGeometries = new ArrayList<>();
                for (Geometry g : currentWorkflowRequestGeometry.getGeometryList()) {
                    Geometry g2 = copyGeometry(g);
                    auxNewAffectedAreaGeometries.add(g2);
                }
            }

            currentWorkflowRequest.setHasSelectedFeature(false);
            drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
            drawLine(true);
            drawVertex();
            setUpOptions();
            swichedNewAffectedAreaCollectMode = true;
            auxNewAffectedAreaPartInfos = null;
        }
    }


    private View.OnClickListener ibEditVertexAddGpsPoint_OnClick() {
        return v -> addGPSPoint(selectedTool, false);

    }


    /**
     * Whether any request has pending changes is read once, before the dialog opens. That value
     * decides whether confirming closes at once or first asks about saving.
     */
    public void finishCurrentFragment() {
        boolean finish = true;
        for (WorkflowRequest wfr : listWorkflowRequest) {
            if (wfr.hasPendingChanges()) {
                finish = false;
                break;
            }
        }
        DialogUtils.showConfirmDialog(getContext(),
                getString(R.string.workflow_dlg_close_title),
                getString(R.string.workflow_dlg_close_message),
                getString(R.string.label_sim), dialogFinishConfirm(finish),
                getString(R.string.label_nao), dialogFinishCancel());
    }

    private DialogInterface.OnClickListener dialogFinishCancel() {
        return (dialog, which) -> {
        };
    }

    private DialogInterface.OnClickListener dialogFinishConfirm(boolean finish) {
        return (dialog, which) -> {
            if (finish) {
                finishFragment();
            } else {
                DialogUtils.showConfirmDialog(getContext(),
                        getString(R.string.workflow_dlg_close_title),
                        getString(R.string.workflow_dlg_unsaved_request),
                        getString(R.string.label_sim), dialogSaveConfirm(),
                        getString(R.string.label_nao), dialogSaveDiscard());
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveConfirm() {
        return (dialog, which) -> {
            // If validation fails, the dialog just closes and the fragment stays open.
            if (validate()) {
                showSaveWorkflowConfirm( true);
            }
        };
    }

    private DialogInterface.OnClickListener dialogSaveDiscard() {
        return (dialog, which) -> finishFragment();
    }

    /**
     * The map's touch listener and overlays are restored before the fragment is removed. commit()
     * and popBackStack() only schedule their work, so getActivity() still returns the activity for
     * the calls after them.
     */
    private void finishFragment() {
        deselectTool();
        removeWorkflowLayer();
        restoreOriginalLayerVisibility();
        if (oldSingleTapListener != null) {
            mapView.setOnTouchListener(oldSingleTapListener);
        }
        if (graphicsLayerCurrentEdit != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEdit);
        if (graphicsLayerCurrentEditHist != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerCurrentEditHist);
        if (graphicsLayerExtra != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerExtra);
        if (graphicsLayerAllItemPaths != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerAllItemPaths);
        if (graphicsLayerSplit != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerSplit);
        if (graphicsLayerInactive != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerInactive);
        if (graphicsLayerAffectedArea != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerAffectedArea);
        if (graphicsLayerDrawTool != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerDrawTool);
        if (graphicsLayerSubFormGeometryExtra != null)
            mapView.getGraphicsOverlays().remove(graphicsLayerSubFormGeometryExtra);


        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
        fm.popBackStack();

        ((MapActivity) getActivity()).drawWorkflows();
        ((MapActivity) getActivity()).finishTool();
    }

    private void removeWorkflowLayer() {
        if (workflowLayer != null) {
            mapView.getMap().getOperationalLayers().remove(workflowLayer);
        }
        //Remove também as demais camadas de workflow pelo prefixo do nome
        ArrayList<Layer> layersToRemove = new ArrayList<>();
        for (Layer l : mapView.getMap().getOperationalLayers()) {
            // Layers without a name are skipped, and the prefix test matches every workflow layer
            // besides workflowLayer.
            if (l.getName() != null && l.getName().startsWith("WKF_LAYER_")) {
                layersToRemove.add(l);
            }
        }
        // Removal happens after iteration, so the operational layer list is not modified while it
        // is being walked.
        for (Layer l : layersToRemove) {
            mapView.getMap().getOperationalLayers().remove(l);
        }
    }


    /**
     * Needs at least one point, because an empty list fails at get(0). With a single point, first
     * and last are the same point.
     */
    public double calcularDistanciaTotal(ArrayList<Point> points) {
        double distanciaTotal = 0.0;

        Point first = points.get(0);
        Point last = points.get(points.size() - 1);

        // 9001 = metros, 9102 = graus
        GeometryEngine.distanceGeodetic(first, last, (LinearUnit) Unit.fromUnitId(9001), (AngularUnit) Unit.fromUnitId(9102), GeodeticCurveType.GEODESIC);
        return distanciaTotal;
    }

    /**
     * Nothing is measured until the first GeoPoint has at least two vertices. Below that, the
     * measures stay 0 and are shown as "-".
     */
    public void updateArea(boolean currentPartIsUp) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        double area = 0.0;
        double distanciaTotal = 0.0;
        double perimetro = 0.0;
        // Só calcula área se tiver mais que 1 vértice

        if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 1) {
            if (geometryType == WorkflowGeometryType.LINE) {
                ArrayList<Point> points = new ArrayList<>();
                for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    points.add(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                }

                Polyline polyline = new Polyline(new PointCollection(points));

                LinearUnit  linearUnit = getLinearUnit();
                linearUnit.getAbbreviation();

                double  linha = GeometryEngine.length(polyline);
                // The planar length is passed through toMeters of the chosen linear unit.
                distanciaTotal = linearUnit.toMeters(linha);

            } else {
                ArrayList<Point> points = new ArrayList<>();
                // 9102 = graus
                AngularUnit linearUnit2 = (AngularUnit) Unit.fromUnitId(9102);
                // Sums geodesic distances between consecutive vertices, without the closing edge.
                // For example, three vertices give two segments. A segment that throws is logged
                // and left out, so the total comes up short by that segment.
                for (int i = 0; i < currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size(); i++) {
                    points.add(currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().get(i));
                    if (i > 0) {


                        try {
                            GeodeticDistanceResult linha = null;
                            linha = GeometryEngine.distanceGeodetic(points.get(i), points.get(i-1), getLinearUnit(), linearUnit2, GeodeticCurveType.GEODESIC);
                            distanciaTotal += linha.getDistance();


                        }catch (Exception ec){
                            ec.printStackTrace();
                        }
                    }
                }
                Polygon polygon = new Polygon(new PointCollection(points));

                AreaUnit areaUnit = getAreaUnit();
                LinearUnit linearUnit = getLinearUnit();
                areaUnit.getAbbreviation();
                linearUnit.getAbbreviation();

                if (geometryType == WorkflowGeometryType.LINE) {
                    area = GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);
                } else {
                    area = GeometryEngine.areaGeodetic(polygon, areaUnit, GeodeticCurveType.GEODESIC);
                }

                // Perimeter needs three points. Its geodesic length is taken on the polygon, so
                // unlike distanciaTotal it can include the closing edge.
                if (points.size() > 2) {
                    try {
                        perimetro = GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }


        // Kept polygon parts are stored through addNewPartInfoIfNew and their measures displayed.
        // Lines store and show only distance. Points, and polygon parts that are not kept, show
        // "-" for everything.
        if (currentPartIsUp && geometryType != WorkflowGeometryType.POINT && geometryType !=WorkflowGeometryType.LINE) {

            GeometryPartInfos infos = new GeometryPartInfos("poligono", area, perimetro, distanciaTotal);

            // Salva as informações atualizadas
            partsInfoManager.addNewPartInfoIfNew(infos);
            // A zero or negative value is displayed as "-" rather than a formatted number.
            if (area > 0) {
                tvArea.setText(infos.getFormattedArea(getAreaUnit().getAbbreviation()));
            }else{
                tvArea.setText("-");
            }
            if (perimetro > 0) {
                tvPerimetro.setText(infos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
            }else{
                tvPerimetro.setText("-");
            }
            if (distanciaTotal > 0) {
                tvDistancia.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
            } else {
                tvDistancia.setText("-");
            }

            tvArea.setVisibility(View.VISIBLE);
            tvPerimetro.setVisibility(View.VISIBLE);
            tvDistancia.setVisibility(View.VISIBLE);
        } else  if (geometryType == WorkflowGeometryType.LINE) {
            GeometryPartInfos infos = new GeometryPartInfos("poligono", area, perimetro, distanciaTotal);

            // Salva as informações atualizadas
            partsInfoManager.addNewPartInfoIfNew(infos);
            if (distanciaTotal > 0) {

                tvDistancia.setText(infos.getFormattedDistance(getLinearUnit().getAbbreviation()));
            } else {
                tvDistancia.setText("-");
            }


        } else {
            tvArea.setText("-");
            tvDistancia.setText("-");
            tvPerimetro.setText("-");
        }

        if (currentWorkflowRequestGeometryPosition >0) {

            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition,
                    (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

        }

    }


    /**
     * Lookup order: a non-empty UNIT_MEASURE_ABREV attribute on the request, then the first user
     * preference keyed LINEAR_UNIT, then the default distance unit. A lookup exception is logged
     * and falls through to the default, and so does a unit that is not a LinearUnit.
     */
    public LinearUnit getLinearUnit() {

        LinearUnit lAreaUnit;
        Unit unit = null;
        try {

            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") != null &&
                    !currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").equals("")) {
                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").toString()).getUnit();
            } else if (userPreferences.size() > 0) {
                for (UserPreference p : userPreferences) {
                    if (p.getPreferenceKey().equals("LINEAR_UNIT")) {
                        unit = p.getUnit();
                        break;
                    }
                }
            }

        }catch (Exception e){
            ExceptionManager.writeLog(getClass().getName(), "getLinearUnit", e);
        }

        // Se o unit não for nulo e for um LinearUnit, retornamos esse unit
        if (unit != null && unit instanceof LinearUnit) {
            lAreaUnit = (LinearUnit) unit;
        } else {
            // Se não encontrar um LinearUnit válido, usamos o padrão
            lAreaUnit = (LinearUnit) UnidadeMedidaUtils.getUnidadeDistanciaPadrao().getUnit();
        }

        return lAreaUnit;
    }

    /**
     * Precedence is the request's UNIT_MEASURE_ABREV attribute, then the AREA_UNIT user
     * preference, then the default area unit. Any exception, including a null current request, is
     * logged and falls through to the default. The cast requires every source to yield an area
     * unit.
     */
    public AreaUnit getAreaUnit() {
        Unit unit = null;

        try {
            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") != null) {
                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").toString()).getUnit();
            } else if (userPreferences.size() > 0) {
                for (UserPreference u : userPreferences) {
                    if (u.getPreferenceKey().equals("AREA_UNIT")) {
                        unit = u.getUnit();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getAreaUnit", e);
        }

        if (unit == null)
            unit = UnidadeMedidaUtils.getUnidadeAreaPadrao().getUnit();

        return (AreaUnit) unit;
    }

    /**
     * Each call builds new symbol objects, listed dark first and then light.
     */
    public List<WorkflowEditTheme> getWorkflowEditThemes() {
        List<WorkflowEditTheme> listWorkflowEditTheme = new LinkedList<WorkflowEditTheme>();
        listWorkflowEditTheme.add(getDarkTheme());
        listWorkflowEditTheme.add(getLightTheme());
        return listWorkflowEditTheme;
    }

    private WorkflowEditTheme getDarkTheme() {
        SimpleLineSymbol simpleLineSymbolPolyline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.white), 1);
        SimpleLineSymbol simpleLineSymbolPolyline2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.workflow_line), 2);
        SimpleLineSymbol simpleLineSymbolPolyline3 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.workflow_line), 4);
        SimpleLineSymbol simpleLineSymbolPolygon = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.alizarin), 1);
        SimpleLineSymbol simpleLineSymbolLock2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), 1);
        SimpleLineSymbol simpleLineSymbolSelectedInTool = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.belize_hole), 4);
        SimpleLineSymbol simpleLineSymbolNotVerifiedAgrian = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.material_gray_800), 1);
        SimpleLineSymbol simpleLineSymbolNotVerifiedPV = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), 2);

        SimpleFillSymbol simpleFillSymbolPolygon = new SimpleFillSymbol(SimpleFillSymbol.Style.DIAGONAL_CROSS, ResourcesUtil.getColorFromResources(R.color.pomegranate), simpleLineSymbolPolyline3);
        SimpleFillSymbol simpleFillSymbolNotVerifiedAgrian = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolygon);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.alizarin), simpleLineSymbolPolyline2);
        SimpleFillSymbol simpleFillSymbolNotFunction = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), simpleLineSymbolLock2);
        SimpleFillSymbol simpleFillSymbolSelectedInTool = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.belize_hole), simpleLineSymbolSelectedInTool);
        SimpleFillSymbol simpleFillSymbolNotVerifiedNotSigef = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.rgb(100, 150, 255), simpleLineSymbolNotVerifiedAgrian);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), simpleLineSymbolNotVerifiedPV);


        SimpleMarkerSymbol simpleMarkerSymbolPoint = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.turquoise), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedAgrian = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.clouds), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedPV = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.concrete), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotFuncao = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(127, 140, 141), 20);

        // The dark layer has a transparent fill with a thin white outline, so only outlines show
        // over the basemap.
        SimpleRenderer renderer = new SimpleRenderer(new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.TRANSPARENT, simpleLineSymbolPolyline));

        WorkflowEditTheme workflowEditTheme = new WorkflowEditTheme("DARK", getString(R.string.workflow_theme_dark));
        workflowEditTheme.setLayerRenderer(renderer);
        workflowEditTheme.setMarkerSymbols(simpleMarkerSymbolPoint, simpleMarkerSymbolNotVerifiedAgrian, simpleMarkerSymbolNotVerifiedPV, simpleMarkerSymbolNotFuncao);
        // Fill symbols are positional. Both themes must pass them in this same order, or the
        // states will swap symbols.
        workflowEditTheme.setFillSymbols(simpleFillSymbolPolygon, simpleFillSymbolNotVerifiedAgrian, simpleFillSymbolNotVerifiedPV, simpleFillSymbolNotFunction, simpleFillSymbolNotVerifiedNotSigef, simpleFillSymbolNotVerifiedPV2);
        workflowEditTheme.setSelectedInToolSymbol(simpleFillSymbolSelectedInTool);

        return workflowEditTheme;
    }

    private WorkflowEditTheme getLightTheme() {
        SimpleLineSymbol simpleLineSymbolPolyline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), 1);
        SimpleLineSymbol simpleLineSymbolPolyline2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.midnight_blue), 4);
        SimpleLineSymbol simpleLineSymbolPolyline3 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 2);
        SimpleLineSymbol simpleLineSymbolPolygon = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 4);
        SimpleLineSymbol simpleLineSymbolLock2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.asbestos), 1);
        SimpleLineSymbol simpleLineSymbolSelectedInTool = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.belize_hole), 4);
        SimpleLineSymbol simpleLineSymbolNotVerifiedAgrian = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.rgb(100, 150, 255), 1);
        SimpleLineSymbol simpleLineSymbolNotVerifiedPV = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), 2);


        SimpleFillSymbol simpleFillSymbolPolygon = new SimpleFillSymbol(SimpleFillSymbol.Style.DIAGONAL_CROSS, ResourcesUtil.getColorFromResources(R.color.midnight_blue), simpleLineSymbolPolyline2);
        SimpleFillSymbol simpleFillSymbolNotVerifiedAgrian = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolygon);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), simpleLineSymbolPolyline3);
        SimpleFillSymbol simpleFillSymbolNotFunction = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.asbestos), simpleLineSymbolLock2);
        SimpleFillSymbol simpleFillSymbolSelectedInTool = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.belize_hole), simpleLineSymbolSelectedInTool);
        SimpleFillSymbol simpleFillSymbolNotVerifiedNotSigef = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.rgb(100, 150, 255), simpleLineSymbolNotVerifiedAgrian);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), simpleLineSymbolNotVerifiedPV);

        SimpleMarkerSymbol simpleMarkerSymbolPoint = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.turquoise), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedAgrian = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.midnight_blue), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedPV = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.concrete), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotFuncao = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(127, 140, 141), 20);

        SimpleRenderer renderer = new SimpleRenderer(new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolyline));

        WorkflowEditTheme workflowEditTheme = new WorkflowEditTheme("LIGHT", getString(R.string.workflow_theme_light));
        workflowEditTheme.setLayerRenderer(renderer);
        workflowEditTheme.setMarkerSymbols(simpleMarkerSymbolPoint, simpleMarkerSymbolNotVerifiedAgrian, simpleMarkerSymbolNotVerifiedPV, simpleMarkerSymbolNotFuncao);
        workflowEditTheme.setFillSymbols(simpleFillSymbolPolygon, simpleFillSymbolNotVerifiedAgrian, simpleFillSymbolNotVerifiedPV, simpleFillSymbolNotFunction, simpleFillSymbolNotVerifiedNotSigef, simpleFillSymbolNotVerifiedPV2);
        workflowEditTheme.setSelectedInToolSymbol(simpleFillSymbolSelectedInTool);

        return workflowEditTheme;
    }

    // Remembers each layer's visibility and leaves only basemap layers visible, except the workflow layer
    private void saveOriginalLayerVisibility() {
        // Each call replaces the previous snapshot. A second call before restoring records
        // visibility that is already filtered.
        originalLayerVisibility = new HashMap<Layer, Boolean>();

        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            // The workflow layer is neither recorded nor hidden, so a restore never changes its
            // visibility.
            if (workflowLayer == null || workflowLayer != layer) {
                originalLayerVisibility.put(layer, layer.isVisible());
                // Basemap layers are turned on even if they were hidden before, and all other
                // layers are hidden.
                layer.setVisible(isBasemapLayer(layer));
            }
        }
    }

    private void restoreOriginalLayerVisibility() {
        if (originalLayerVisibility == null)
            return;

        Iterator<Map.Entry<Layer, Boolean>> iterator = originalLayerVisibility.entrySet().iterator();
        for (; iterator.hasNext(); ) {
            try {
                Map.Entry<Layer, Boolean> entry = iterator.next();

                // A layer removed from the map since the snapshot gives indexOf -1, and get then
                // throws. The catch logs it and skips iterator.remove, so that entry stays in the
                // map.
                Layer currentLayer = mapView.getMap().getOperationalLayers().get(mapView.getMap().getOperationalLayers().indexOf(entry.getKey()));

                if (currentLayer != null)
                    currentLayer.setVisible(entry.getValue());

                // Restored entries are dropped, so a repeated restore affects only layers that
                // failed before.
                iterator.remove();
            } catch (Exception e) {
                ExceptionManager.writeLog(this.getClass().getName(), "restoreOriginalLayerVisibility", e);
            }
        }
    }

    private boolean isBasemapLayer(Layer layer) {
        return (layer instanceof ArcGISTiledLayer) || (layer instanceof OpenStreetMapLayer);
    }

    public void showWorkflowSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View vSettings = getActivity().getLayoutInflater().inflate(R.layout.dialog_workflow_settings, null);
        builder.setView(vSettings);

        Switch swEditLayersOnly = (Switch) vSettings.findViewById(R.id.workflow_settings_layes_editable);
        // The initial state is set before the listener is attached, so opening the dialog does not
        // take or restore a snapshot.
        swEditLayersOnly.setChecked(editableLayerOnly);
        swEditLayersOnly.setOnCheckedChangeListener((compoundButton, b) -> {
            editableLayerOnly = b;
            if (b)
                saveOriginalLayerVisibility();
            else
                restoreOriginalLayerVisibility();
        });

        Switch swMiddleVertex = (Switch) vSettings.findViewById(R.id.workflow_settings_middle_vertex);
        swMiddleVertex.setChecked(showMiddleVertex);
        swMiddleVertex.setOnCheckedChangeListener((compoundButton, b) -> showMiddleVertex = b);

        int i = 0;
        int idx = -1;
        for (WorkflowEditTheme t : editThemes) {
            // If the current theme's ID is not found, idx stays -1 and the spinner keeps its
            // default position.
            if (editTheme.getID().equals(t.getID()))
                idx = i;
            i++;
        }
        Spinner spinner = (Spinner) vSettings.findViewById(R.id.workflow_settings_theme);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, editThemes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (idx > -1)
            spinner.setSelection(idx);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Changing the theme re-renders the workflow layer and deselects the active tool.
                editTheme = editThemes.get(i);
                if (workflowLayer != null)
                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());

                deselectTool();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Add action buttons
        builder.setCancelable(true);
        // Every setting is applied by its listener as it changes, so OK only closes the dialog.
        builder.setPositiveButton("OK",
                (dialog, id) -> {
                });
        builder.show();
    }

    /**
     * Builds one new request per overlapped geometry of the current geometry. Slot 0 holds the
     * current geometry, and slot 1 holds the overlapped geometries when there are any. The list is
     * reset first, so an exception leaves only the requests built so far.
     */
    public void prepareAffectedAreaSave() {
        try {
            listWorkflowRequest = new ArrayList<>();

            // Form data is loaded once and cloned for each request below. ArrayList.clone is
            // shallow, so each fragment gets its own list, but the WorkflowFormData elements start
            // out shared.
            ArrayList<WorkflowFormData> listWorkflowFormData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L, taskKey, false);

            for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(true);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setSavedAttributes(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setAtivo("S");

                WorkflowRequestGeometry wrgp = new WorkflowRequestGeometry();
                wrgp.setGeometryList(new ArrayList<>());
                wrgp.setGeometryOrigin(new ArrayList<>());
                wrgp.setSpatialUpdate(false);
                // This adds the current geometry itself, not a copy, so edits to it are seen by
                // every request built here.
                wrgp.getGeometryList().add(currentWorkflowRequestGeometry.getCurrentGeometry());

                workflowRequest.getWorkflowRequestGeometries().add(wrgp);

                WorkflowRequestGeometry wrgi = new WorkflowRequestGeometry();
                wrgi.setGeometryList(new ArrayList<>());
                wrgi.setGeometryOrigin(new ArrayList<>());
                wrgi.setSpatialUpdate(false);
                // This replaces the empty list set just above with the overlapped geometry's own
                // list. The cast requires getGeometries to return an ArrayList.
                wrgi.setGeometryList((ArrayList) overlapedGeometry.getGeometries());

                // True when the union of the overlapped geometries matches one of the auxiliary geometries
                boolean passou = false;
                // Without overlapped geometries the request carries only the slot 0 geometry.
                if (wrgi.getGeometryList().size() > 0) {
                    wrgi.setGeoPoints(new ArrayList<>());
                    wrgi.getGeoPoints().add(new GeoPoint());

                    // The current geometry is a copy of the last overlapped geometry, so edits do
                    // not touch the list entry.
                    wrgi.setCurrentGeometry(copyGeometry(wrgi.getGeometryList().get(wrgi.getGeometryList().size() - 1)));

                    if (geometryType == WorkflowGeometryType.POINT) {
                        Point p = (Point) copyGeometry(wrgi.getCurrentGeometry());
                        wrgi.getGeoPoints().get(0).getPoints().add(p);
                    } else {
                        // Any non-point type is treated as a Multipart. Vertices of all parts are
                        // flattened into a single GeoPoint, so part boundaries are not kept.
                        Multipart multipart = (Multipart) copyGeometry(wrgi.getCurrentGeometry());
                        for (int i = 0; i < multipart.getParts().size(); i++) {
                            for (Point p : multipart.getParts().get(i).getPoints()) {
                                wrgi.getGeoPoints().get(0).getPoints().add(p);

                            }
                        }

                        // passou is computed only for new affected areas with non-point geometry
                        // and stays false otherwise. It becomes true when the union of all
                        // overlapped geometries equals any auxiliary geometry. Copies are compared
                        // so the originals are not passed to the engine.
                        if (isNewAffectedArea()) {
                            Geometry geometry;
                            geometry = GeometryEngine.union(wrgi.getGeometryList());
                            passou = false;
                            Iterator<Geometry> iterator = overlapedGeometriesAux.iterator();
                            while (iterator.hasNext()) {
                                Geometry g = iterator.next();
                                if (GeometryEngine.equals(copyGeometry(geometry), copyGeometry(g)) == true) {
                                    passou = true;
                                }
                            }
                        }
                    }
                    // The size is summed over every overlapped geometry, not just the current one.
                    // For example, parts of 2.5 and 1.0 store geometry_length "3.5", while "map"
                    // holds only the last geometry's JSON.
                    double geometryTotalSize = 0;
                    wrgi.setGeometrySize(0);
                    wrgi.setSelectedPoint(null);
                    for (Geometry g : wrgi.getGeometryList()) {
                        geometryTotalSize = geometryTotalSize + getGeometrySize(g);
                    }

                    overlapedGeometry.getGeometryAttributes().put("geometry_length", String.valueOf(geometryTotalSize));
                    overlapedGeometry.getGeometryAttributes().put("map", String.valueOf(wrgi.getCurrentGeometry().toJson()));
                    wrgi.setAttributes(overlapedGeometry.getGeometryAttributes());
                    workflowRequest.getWorkflowRequestGeometries().add(wrgi);
                }
                workflowRequest.setAttributeFragment(new DynamicFormFragment()
                        .setProcessDefinitionKey(workflowProcessDefinition.getId(), (List<WorkflowFormData>) listWorkflowFormData.clone())
                        .setWorkflowTool(this)
                        .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
                );

                if (workflowRequest.getWorkflowRequestGeometries().size() > 0) {
                    // currentWorkflowRequest here is still the request that was active before this
                    // method ran. It is only replaced after the loop, so every new request copies
                    // its form answers from that same source.
                    copyListFormData(workflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());
                    refreshGISAttributes(workflowRequest);
                    if (isNewAffectedArea()) {
                        if (workflowRequest.isValidNewAffectedAreaRequest()) {
                            // For a new affected area, only requests that pass validation are
                            // kept. Otherwise every built request is kept.
                            listWorkflowRequest.add(workflowRequest);
                            for (WorkflowFormData workflowFormData : workflowRequest.getAttributeFragment().getListFormData()) {
                                if (workflowFormData.getField().equalsIgnoreCase("flag_entire_land_use_selected")) {
                                    // The flag is written only for requests that passed
                                    // validation, as "true" or "false" in answer slot 0.
                                    workflowFormData.setResposta(String.valueOf(passou), 0);
                                }
                            }
                        }
                    } else {
                        listWorkflowRequest.add(workflowRequest);
                    }

                    // This counts every request built, including ones rejected by
                    // isValidNewAffectedAreaRequest. It is never reset in this method, so it keeps
                    // growing across calls.
                    workflowReqPosFromCopyLitFormData++;
                }
            }
            // The last request built becomes current. If none was kept, the index is -1, so get
            // throws and the catch leaves currentWorkflowRequest unchanged while the position
            // stays -1.
            currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
            currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;

            currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);

        } catch (Exception e) {
            // Failures are only printed. Fields already reassigned above keep their new values.
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap in SELECT_NEW_AFFECTED_AREA mode. If the tap lands on a geometry the request
     * already holds, it is ignored. Otherwise the top feature of workflowLayer under the tap is
     * added to the current geometry after the already edited pieces, and its attributes and
     * geodetic area are stored.
     */
    private void newSelectFeature(float screenX, float screenY) {

        android.graphics.Point mapClickPoint = new android.graphics.Point(Math.round(screenX), Math.round(screenY));
        Point point = mapView.screenToLocation(mapClickPoint);

        // This check only runs once a feature has been selected, so a tap inside an existing
        // geometry never picks the same area a second time.
        if (currentWorkflowRequest.hasSelectedFeature()) {
            boolean selected = false;
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                // The inner loop only leaves itself, so this flag stops the outer loop too.
                if (selected)
                    break;
                for (Geometry g: wrg.getGeometryList()) {
                    if (GeometryEngine.intersects(g, point)) {
                        selected = true;
                        break;
                    }
                }
            }

            if (selected) return;
        }

        try {
            // Seleciona a geometria que foi clicada no Layer
            final ListenableFuture<IdentifyLayerResult> identifyLayerResultListenableFuture =
                    mapView.identifyLayerAsync(workflowLayer, mapClickPoint, 0, false, 1);
            // get() blocks the touch thread until the identify finishes. Tolerance 0 and a limit
            // of 1 mean at most one element comes back.
            IdentifyLayerResult layerResult = identifyLayerResultListenableFuture.get();


            // A tap on empty map leaves every field as it was.
            if (workflowLayer != null && !layerResult.getElements().isEmpty()) {
                // apaga a geometria original e coloca a geometria já editada
                currentWorkflowRequestGeometry.getGeometryList().clear();

                // The list is rebuilt from the edited pieces first and the new feature's pieces
                // are appended afterwards, so the order is old edits, then the new feature.
                for (Geometry geometry: auxNewAffectedAreaGeometries) {
                    currentWorkflowRequestGeometry.getGeometryList().add(geometry);
                }



                clearSelection();

                ArcGISFeature selectedFeature = (ArcGISFeature) layerResult.getElements().get(0);

                currentWorkflowRequestGeometry.setAttributes(selectedFeature.getAttributes());

                // If geometryType does not match the feature's real geometry, the cast throws and
                // the catch below ignores the tap.
                Multipart geometry;
                if (geometryType == WorkflowGeometryType.POLYGON) {
                    geometry = (Polygon) selectedFeature.getGeometry();
                } else {
                    geometry = (Polyline) selectedFeature.getGeometry();
                }

                double originalGeometrySize = 0;

                // With several parts, each part is measured as a standalone polygon and the areas
                // are summed. With one part, the whole geometry is measured.
                if(geometry.getParts().size() > 1) {
                    for (ImmutablePart part : geometry.getParts()) {
                        Polygon polygon = new Polygon(new PointCollection(part.getPoints()));
                        originalGeometrySize += GeometryEngine.areaGeodetic(polygon, getAreaUnit(), GeodeticCurveType.GEODESIC);
                    }
                } else {
                    originalGeometrySize = GeometryEngine.areaGeodetic(geometry, getAreaUnit(), GeodeticCurveType.GEODESIC);
                }

                // Stored in getAreaUnit() units.
                currentWorkflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);

                graphicsLayerCurrentEdit.clearSelection();

                // Also refreshes the area, perimeter and distance labels as a side effect.
                auxNewAffectedAreaPartInfos = getGeometryPartDimensionsInfo(geometry);

                for (Geometry g: adjustStand(geometry)) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(g, getSelectedSymbol()));
                    currentWorkflowRequestGeometry.getGeometryList().add(g);
                }

                currentPosition ++;
                currentWorkflowRequest.setHasSelectedFeature(true);

                setUpOptions();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "restoreOriginalLayerVisibility", ex);
        }
    }

    /**
     * Computes the geodetic area, perimeter and distance of a Multipart. It writes each value to
     * its label, showing "-" when the value is zero or less, makes the labels visible and returns
     * the values. Distance sums the segments between consecutive points of each part's first ring,
     * with no closing segment. For points A, B, C it is AB + BC.
     */
    private GeometryPartInfos getGeometryPartDimensionsInfo(Geometry geometry) {

        double multigeometryArea = 0;
        double perimetro =0;
        double distancia = 0;

        ArrayList<Point> points = new ArrayList<>();

        // 9102: grau decimal
        AngularUnit angularUnit = (AngularUnit) Unit.fromUnitId(9102);
        // Anything that is not a Polygon or Polyline fails this cast.
        Multipart multipart = (Multipart)copyGeometry(geometry);
        // A polygon built from one part has exactly one part, so geoPoints always has index 0
        // here.
        if(multipart.getParts().size() > 1) {
            for (ImmutablePart part : multipart.getParts()) {
                ArrayList<GeoPoint> geoPoints = new ArrayList<>();

                Polygon polygon = new Polygon(new PointCollection(part.getPoints()));

                multigeometryArea += GeometryEngine.areaGeodetic(polygon, getAreaUnit(), GeodeticCurveType.GEODESIC);
                perimetro += GeometryEngine.lengthGeodetic(polygon, getLinearUnit(), GeodeticCurveType.GEODESIC);

                for(int i=0; i< polygon.getParts().size(); i++){
                    geoPoints.add(new GeoPoint(i));
                    for(Point point:polygon.getParts().get(i).getPoints()){
                        geoPoints.get(i).getPoints().add(point);
                    }
                }

                // points keeps growing across parts, so the last two entries are the current
                // segment. Because i > 0 is tested per part, no segment joins one part to the
                // next.
                for(int i=0; i<geoPoints.get(0).getPoints().size(); i++) {
                    points.add(geoPoints.get(0).getPoints().get(i));
                    if (i > 0) {
                        // A segment whose distance throws is left out of the total. The other
                        // segments still count.
                        try {
                            distancia += GeometryEngine.distanceGeodetic(points.get(points.size() - 1), points.get(points.size() - 2), getLinearUnit(), angularUnit,  GeodeticCurveType.GEODESIC).getDistance();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        } else {
            ArrayList<GeoPoint> geoPoints = new ArrayList<>();

            // An empty geometry has no part 0, so geoPoints.get(0) below throws.
            for(int i=0; i< multipart.getParts().size(); i++){
                geoPoints.add(new GeoPoint(i));
                for(Point point:multipart.getParts().get(i).getPoints()){
                    geoPoints.get(i).getPoints().add(point);
                }
            }

            // points starts empty and only this loop fills it, so points.get(i) is the point just
            // added.
            for(int i=0; i<geoPoints.get(0).getPoints().size(); i++) {
                points.add(geoPoints.get(0).getPoints().get(i));
                if (i > 0) {
                    try {
                        distancia += GeometryEngine.distanceGeodetic(points.get(i), points.get(i - 1), getLinearUnit(), angularUnit,  GeodeticCurveType.GEODESIC).getDistance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            multigeometryArea = GeometryEngine.areaGeodetic(multipart, getAreaUnit(), GeodeticCurveType.GEODESIC);
            perimetro += GeometryEngine.lengthGeodetic(multipart, getLinearUnit(), GeodeticCurveType.GEODESIC);
        }

        GeometryPartInfos partInfos = new GeometryPartInfos("poligono", multigeometryArea, perimetro, distancia);

        if(multigeometryArea > 0){
            tvArea.setText(partInfos.getFormattedArea(getAreaUnit().getAbbreviation()));
        } else{
            tvArea.setText("-");
        }

        if(perimetro > 0){
            tvPerimetro.setText(partInfos.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
        } else{
            tvPerimetro.setText("-");
        }

        if(distancia > 0){
            tvDistancia.setText(partInfos.getFormattedDistance(getLinearUnit().getAbbreviation()));
        } else{
            tvDistancia.setText("-");
        }

        tvArea.setVisibility(View.VISIBLE);
        tvPerimetro.setVisibility(View.VISIBLE);
        tvDistancia.setVisibility(View.VISIBLE);
        return partInfos;
    }

    public GraphicsOverlay getGraphicsLayerCurrentEdit(){
        return graphicsLayerCurrentEdit;
    }

    public void toolDeleteGeometry_OnClick(){

    }

    /**
     * Dispatches taps first by selectedTool and then, for NONE and EDIT_VERTEX, by
     * geometryOperation.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        private Context context;

        MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
            this.context = context;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(event.getX()), Math.round(event.getY()));
            // Any value other than -1 makes INSERT, UPDATE and UPDATE_INSERT ignore taps in NONE
            // mode.
            Boolean currentWorkflowTemGeometriaEditada = currentWorkflowRequest.getCdWorkflowItemEdicao() != -1;

            switch (selectedTool) {
                case NONE:

                    switch (geometryOperation) {
                        case INSERT:
                            if (!currentWorkflowTemGeometriaEditada)
                                selectInsertedFeature(event.getX(), event.getY());
                            break;
                        case SELECT:
                            selectFeature(event.getX(), event.getY());
                            zoomToCurrentGeometry();

                            break;
                        case UPDATE:
                            if (!currentWorkflowTemGeometriaEditada) {
                                selectToUpdateFeature(event.getX(), event.getY(), false);
                                zoomToCurrentGeometry();
                            }
                            break;
                        case AREA_SELECT:
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(getString(R.string.gisagri_share_loading));
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // The Handler posts to this thread's looper. The 50 ms delay lets the
                            // dialog draw before the selection work blocks the same thread. The
                            // button visibility is refreshed again inside, because the call after
                            // the switch has already run by then.
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            selectToUpdateFeature(event.getX(), event.getY(), false);
                                            zoomToCurrentGeometry();
                                            updateButtonMultigeometryVisibility();
                                            progressDialog.dismiss();
                                        }
                                    }, 50);
                            break;
                        case UPDATE_INSERT:
                            if (!currentWorkflowTemGeometriaEditada)
                                selectToUpdateInsertFeature(event.getX(), event.getY());
                            break;

                    }
                    break;

                case SELECT_BY_DRAWING:
                    drawToSelectFeatures(event.getX(), event.getY(), true);
                    break;
                case EDIT_VERTEX:
                    switch (geometryOperation) {
                        case INSERT:
                            insertFeature(event.getX(), event.getY());
                            break;
                        case SELECT:
                            selectFeature(event.getX(), event.getY());
                            break;
                        case UPDATE:
                            updateFeature(event.getX(), event.getY());
                            break;
                        case UPDATE_INSERT:
                            insertFeature(event.getX(), event.getY());
                            break;
                        case SELECT_NEW_AFFECTED_AREA:
                            newSelectFeature(event.getX(), event.getY());
                            break;
                    }

                    break;
                case INTERSECT:
                    drawToIntersectFeatures(event.getX(), event.getY(), true);
                    break;
                case SELECT_COPIED_ITEM_TO_GET_PROPERTIES:
                    selectCopiedFeatureToGetProperties(event.getX(), event.getY());
                    break;
                case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                    selectMergedFeatureToGetProperties(event.getX(), event.getY());
                    break;
                case SELECT_ITEM:
                    selectItemFromMap(event.getX(), event.getY());
                    break;
                case REGROUP:
                    Point clickedPoint = mapView.screenToLocation(screenPoint);
                    workflowReagrupar.selectGeometry(clickedPoint, currentWorkflowRequestGeometry.getGeometryList());
                    break;
                case MERGE:
                    selectToMerge(event.getX(), event.getY());
                break;
                case COPY_ATTRIBUTES:
                    copyAttributes(event.getX(), event.getY());
                break;
                case SPLIT:
                    insertSplitPoint(event.getX(), event.getY());
                break;
                case COPY_GEOMETRY:
                    selectToCopyGeometry(event.getX(), event.getY());
                break;
            }


            updateButtonMultigeometryVisibility();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {

            // A long press removes the touched entry from a multigeometry request. It does nothing
            // if the current geometry or the request is already spatially changed or flagged as an
            // affected area.
            if (!isMultigeometry() || currentWorkflowRequestGeometry.hasSpatialUpdate() || hasFlagAffectedArea()) {
                return;
            }

            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(event.getX()), Math.round(event.getY()));
            Point mapPoint = mapView.screenToLocation(screenPoint);
            // The buffer distance is in the units of the map point's spatial reference.
            Polygon pol = GeometryEngine.buffer(mapPoint, TOUCH_BUFFER);

            int geometryCount = 0;
            boolean selectedOriginal = false;

            WorkflowRequestGeometry selectedGeometry = null;
            for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
                if (selectedGeometry != null) {
                    break;
                }

                // When the loop stops, this holds the index of the matching entry. It is only used
                // when a match was found.
                geometryCount = currentWorkflowRequest.getWorkflowRequestGeometries().indexOf(wrg);

                for (Geometry geo : wrg.getGeometryList()) {
                    if (GeometryEngine.intersects(pol, geo)) {
                        selectedOriginal = currentWorkflowRequestGeometry.equals(wrg);

                        selectedGeometry = wrg;
                        break;
                    }
                }
            }

            // Entries with a spatial update are never removed.
            if (selectedGeometry != null && !selectedGeometry.hasSpatialUpdate()) {
                currentWorkflowRequest.getWorkflowRequestGeometries().remove(geometryCount);
                currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || currentWorkflowRequest.savedAttributes());
                currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0);

                // Removing the last entry resets the current geometry to an empty one and adds a
                // clone of it, so the list never stays empty and the position becomes 0.
                if (currentWorkflowRequest.getWorkflowRequestGeometries().size() == 0) {
                    currentWorkflowRequest.setHasSelectedFeature(false);
                    currentWorkflowRequestGeometry.setSpatialUpdate(false);
                    currentWorkflowRequestGeometry.setCdWorkflowGeometria(-1L);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);
                    currentWorkflowRequestGeometry.setAttributes(new HashMap<>());
                    currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    currentWorkflowRequestGeometryPosition = 0;

                    currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

                } else {
                    // If the removed entry was the current one, the last remaining entry becomes
                    // current. If it came before the current one, the position shifts down to keep
                    // the same entry: position 3 with index 1 removed becomes 2.
                    if (selectedOriginal) {
                        currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition).clone();
                    } else if (geometryCount < currentWorkflowRequestGeometryPosition) {
                        currentWorkflowRequestGeometryPosition--;
                    }
                }

                printGeometries();
                updateButtonMultigeometryVisibility();
                zoomToCurrentGeometry();
            }
        }

        @Override
        public boolean onRotate(MotionEvent motionEvent, double v) {
            // The compass is only updated when the rotation differs from the last stored value.
            double currentRotation = mapView.getMapRotation();
            if (context instanceof MapActivity) {
                if (((MapActivity) context).lastRotationValue != currentRotation) {
                    ((MapActivity) context).mCompass.setRotationAngle(mapView.getMapRotation());
                    ((MapActivity) context).lastRotationValue = mapView.getMapRotation();
                }
            }
            return super.onRotate(motionEvent, v);
        }

    }

}

/*
 * Collects the attributes of a new event for a geometry drawn on the map and stores it. The caller
 * passes the geometry as ArcGIS JSON, plus its type code, measured value, map, intersecting
 * project, unit and description length, as Intent extras. onCreate fills the unit, region, project
 * and event-type spinners from the Database tables and preselects values from those extras. Photos
 * from the camera or gallery are collected as absolute paths in anexos and shown as thumbnails.
 * saveEvento validates the form, then inserts the Evento, its WGS84 vertices and its attachments
 * in that order, and finishes with RESULT_OK.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.tools.DrawAndMeasureTool;
import br.evvotec.gisagri.models.Anexo;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Projeto;
import br.evvotec.gisagri.models.Regiao;
import br.evvotec.gisagri.models.TipoEvento;
import br.evvotec.gisagri.models.UnidadeMedida;
import br.evvotec.gisagri.utils.DatePickerFragment;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ImageUtils;
import br.evvotec.gisagri.utils.TimePickerFragment;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NewEventActivity extends AppCompatActivity {

    /**
     * Identifies the camera result in onActivityResult; SELECT_PICTURE marks the gallery result,
     * and the two values must stay distinct for the branches there to be told apart.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final String FOLDER_ANEXO_NAME = "Anexos";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    private static final String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * Sent back to the caller by setResult after a successful save. It is -1, the same as the
     * platform's success code. onActivityResult also compares the camera and gallery result codes
     * against this field, so changing it changes both uses.
     */
    public static int RESULT_OK = -1;
    /**
     * Sent back when the user leaves through the Up button. Its value 0 equals the platform's
     * cancelled code, so the caller sees an ordinary cancellation.
     */
    public static int RESULT_NO_SAVE = 0;

    /**
     * Camera output target. attachImageFromCamera sets it, onActivityResult reads it back, and it
     * is stored under the key "fileUri" so that a result arriving after the activity was recreated
     * still finds the file.
     */
    private Uri fileUri;

    /**
     * Intent extra keys read in onCreate. PARAM_EVENTO_PTOS must hold something whose toString is
     * ArcGIS geometry JSON, and PARAM_EVENTO_TP_GEOMETRIA must be present. Both are used without a
     * null check, and any exception in onCreate is only logged.
     */
    public static String PARAM_EVENTO_PTOS = "ptos";
    public static String PARAM_EVENTO_TP_GEOMETRIA = "tpGeometria";
    public static String PARAM_EVENTO_VLR_MENSURADO  = "vlrMensurado";
    public static String PARAM_EVENTO_MAP = "map";
    public static String PARAM_EVENTO_SR = "sr";
    public static String PARAM_EVENTO_PRJ = "projIntersect";
    public static String PARAM_EVENTO_UND = "unidMed";
    public static String PARAM_EVENTO_DCR_SIZE = "dcrEventoSize";

    /**
     * Fallback names for unit preselection when the unit from the Intent matches no row: the area
     * pair is used for "POL" and the linear pair for "LIN". Each pair has a full description and
     * an abbreviation.
     */
    protected String DEFAULT_DCR_UNID_MEDIDA_AREA = "Hectares";
    protected String DEFAULT_ABREV_UNID_MEDIDA_AREA = "HA";
    protected String DEFAULT_DCR_UNID_MEDIDA_LIN = "Metros";
    protected String DEFAULT_ABREV_UNID_MEDIDA_LIN = "m";

    /**
     * Maximum description length, applied as both the counter limit and an input filter; it is 256
     * when the extra is absent.
     */
    private int dcrSize;
    private GISagriMap map;
    /**
     * Geometry type code from the Intent. "LIN" and "POL" pick the unit defaults, the code filters
     * the event types, and it is stored on the Evento unchanged.
     */
    private String TPGEO = null;
    private List<UnidadeMedida> unidades;
    private List<Projeto> projetos;
    private List<Regiao> regioes;
    private List<TipoEvento> tpsEvento;
    private Integer unidMedida;
    /**
     * Vertices of the received geometry, kept in its original spatial reference; they are
     * projected to WGS84 only at save time.
     */
    private ArrayList<Point> pontos;
    private int sr;
    /**
     * Absolute paths of the attached images, in the order added. addImage draws the last entry, a
     * confirmed long-press delete removes an entry, and saveEvento stores one Anexo row per entry.
     */
    private List<String> anexos = new LinkedList<String>();
    /**
     * saveEvento parses the date field with this pattern, so any text written into that field must
     * follow "dd/MM/yyyy - HH:mm". A parse failure ends in the catch of saveEvento and nothing is
     * saved.
     */
    private SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy - HH:mm", new Locale("pt", "BR"));
    private DatePickerDialog dlgDate = null;
    /**
     * Path of the thumbnail whose delete confirmation is open, taken from the view tag; both
     * dialog buttons reset it to null.
     */
    private String pathImgSelect = null;
    private static final int SELECT_PICTURE = 1;
    /**
     * Project code from the Intent. getIntExtra yields 0 when it is absent, and only a positive
     * value drives region and project preselection.
     */
    private Integer cdProjetoIntersect = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target, so a capture that outlives this activity instance can still
        // be added as an attachment.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_new_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        try {

            //resgata variaveis
            Intent intent = getIntent();
            // Fills pontos from the geometry JSON before anything else, because saveEvento writes
            // those points.
            deserealizeGeometry(intent.getSerializableExtra(PARAM_EVENTO_PTOS).toString());
            TPGEO = intent.getStringExtra(PARAM_EVENTO_TP_GEOMETRIA);
            double valorMensurado = intent.getDoubleExtra(PARAM_EVENTO_VLR_MENSURADO, 0);
            map = (GISagriMap) intent.getSerializableExtra(PARAM_EVENTO_MAP);
            sr = intent.getIntExtra(PARAM_EVENTO_SR, 0);
            cdProjetoIntersect = intent.getIntExtra(PARAM_EVENTO_PRJ, 0);
            unidMedida = intent.getIntExtra(PARAM_EVENTO_UND, 0);
            dcrSize = intent.getIntExtra(PARAM_EVENTO_DCR_SIZE, 256);

            /**
             * Seta o tamanho máximo permitido para a descrição do evento
             */
            TextInputLayout inputDesc = findViewById(R.id.layout_evt_edt_dsc);
            // The counter only displays the limit; the LengthFilter below is what stops typing
            // past dcrSize characters.
            inputDesc.setCounterMaxLength(dcrSize);

            EditText dscEventoEdt = findViewById(R.id.evt_edt_dsc);
            dscEventoEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(dcrSize)});

            // Seta campo data atual
            final EditText edtDateTime = findViewById(R.id.nevt_edt_dt_med);
            // Starts with the current time as "dd/MM/yyyy - HH:mm". With a null key listener the
            // keyboard cannot edit the field, so only the pickers change it, and saveEvento parses
            // this exact shape.
            edtDateTime.setText(getDateFormated());
            edtDateTime.setKeyListener(null);
            // Each tap opens both pickers, and setDateTime binds each of them to this same field.
            edtDateTime.setOnClickListener(view -> {
                new TimePickerFragment().setDateTime(edtDateTime).show(getSupportFragmentManager(), "timePicker");
                new DatePickerFragment().setDateTime(edtDateTime).show(getSupportFragmentManager(), "datePicker");
            });

            // Define componentes da tela
            final Spinner unidadeMedida = findViewById(R.id.nevt_sp_und_mdd);
            final Spinner projeto = findViewById(R.id.evt_spn_prj);
            final Spinner regiao = findViewById(R.id.evt_spn_reg);
            final Spinner tpEvento = findViewById(R.id.evt_spn_tpevt);

            TextView txtValorMedicao = findViewById(R.id.nevt_et_vlr_msd);
            // "%.3f" follows the default locale, so under pt-BR 12.5 becomes "12,500". saveEvento
            // parses the field with the default-locale NumberFormat, so the two stay consistent.
            txtValorMedicao.setText(String.format("%.3f", valorMensurado));

            // Carrega as unidade de medida
            unidades = Database.TABLE_CFG_UNIDADE_MEDIDA.getAllUnidadeMedida();
            ArrayAdapter<UnidadeMedida> adapter = new ArrayAdapter<UnidadeMedida>(this, android.R.layout.simple_spinner_item, unidades);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unidadeMedida.setAdapter(adapter);

            // Tenta preselecionar a unidade de medida
            int idx = -1;
            if (TPGEO.equals("LIN")) {
                for (int i = 0; i < unidades.size(); i++) {
                    UnidadeMedida u = unidades.get(i);

                    if (unidMedida != null && unidMedida > 0) {
                        if (u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getAbr(unidMedida)))
                            idx = i;

                        if (u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getUnPtBr(unidMedida)) ||
                                u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getUnSingPtBr(unidMedida))) {
                            idx = i;
                            break;
                        }
                    }
                }

                // Preselecionando a Unidade não deu certo, tenta selecionar pela opção padrão
                if (idx < 0) {
                    for (int i = 0; i < unidades.size(); i++) {
                        UnidadeMedida u = unidades.get(i);
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_DCR_UNID_MEDIDA_LIN)) {
                            idx = i;
                            break;
                        }
                        if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_ABREV_UNID_MEDIDA_LIN))
                            idx = i;
                    }
                }

            } else {
                if (TPGEO.equals("POL")) {
                    for (int i = 0; i < unidades.size(); i++) {
                        UnidadeMedida u = unidades.get(i);

                        if (unidMedida != null && unidMedida > 0) {
                            if (u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getAbr(unidMedida)))
                                idx = i;

                            if (u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getUnPtBr(unidMedida)) ||
                                    u.getDcrUnidadeMedida().trim().equalsIgnoreCase(DrawAndMeasureTool.getUnSingPtBr(unidMedida))) {
                                idx = i;
                                break;
                            }
                        }
                    }

                    // Preselecionando a Unidade não deu certo, tenta selecionar pela opção padrão
                    if (idx < 0) {
                        for (int i = 0; i < unidades.size(); i++) {
                            UnidadeMedida u = unidades.get(i);
                            if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_DCR_UNID_MEDIDA_AREA)) {
                                idx = i;
                                break;
                            }
                            if (u.getDcrUnidadeMedida().equalsIgnoreCase(DEFAULT_ABREV_UNID_MEDIDA_AREA))
                                idx = i;
                        }
                    }
                }
            }

            // If no rule matched, the first unit is selected.
            unidadeMedida.setSelection(idx >= 0 ? idx : 0);

            // Regions are listed unfiltered; the selection below only moves the cursor.
            regioes = Database.TABLE_CFG_REGIAO.getAllRegiao();
            final ArrayAdapter<Regiao> adapterRegiao = new ArrayAdapter<Regiao>(this, android.R.layout.simple_spinner_item, regioes);
            adapterRegiao.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            regiao.setAdapter(adapterRegiao);

            // Seleciona a regiao do projeto calculado
            if (cdProjetoIntersect != null && cdProjetoIntersect > 0) {
                Integer cdRegiao = Database.TABLE_CFG_PROJETO.getRegiaoByProjeto(cdProjetoIntersect);

                if (cdRegiao != null) {
                    Regiao r = Database.TABLE_CFG_REGIAO.getRegiaoByCode(cdRegiao);

                    // Seleciona a regiao
                    idx = -1;
                    for (int i = 0; i < regioes.size(); i++) {
                        if (regioes.get(i).getCdRegiao() == r.getCdRegiao()) {
                            idx = i;
                            break;
                        }
                    }

                    idx = idx >= 0 ? idx : 0;
                    regiao.setSelection(idx);
                }
            }

            // Kept so the anonymous listener below can pass this activity as the adapter context.
            final NewEventActivity actualActivity = this;

            // Each region selection reloads the projects of that region into the project spinner
            // and reselects the intersecting project when it is present. Otherwise position 0 is
            // selected. A Spinner also reports its initial selection once laid out, so this
            // listener also runs after onCreate and replaces the adapter set further below.
            regiao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Regiao r = (Regiao) parent.getItemAtPosition(position);
                    projetos = Database.TABLE_CFG_PROJETO.getAllProjetoByRegiao(r.getCdRegiao());

                    final ArrayAdapter<Projeto> adapterProj = new ArrayAdapter<Projeto>((Activity) actualActivity, android.R.layout.simple_spinner_item, projetos);
                    adapterProj.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner projeto = findViewById(R.id.evt_spn_prj);
                    projeto.setAdapter(adapterProj);

                    if (cdProjetoIntersect != null && cdProjetoIntersect > 0) {
                        // Starts at 0, so if the intersecting project is not in this region the
                        // first project is selected.
                        int idx = 0;
                        for (int i = 0; i < projetos.size(); i++) {
                            if (projetos.get(i).getCdProjeto() == cdProjetoIntersect) {
                                idx = i;
                                break;
                            }
                        }

                        projeto.setSelection(idx);
                    }
                    adapterProj.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Builds the first project list for the same region the region spinner shows. That is
            // the intersecting project's region when it is known, else the first region, or every
            // project when no region exists.
            if (regioes != null && regioes.size() > 0) {
                long cdRegiao = regioes.get(0).getCdRegiao();

                if (cdProjetoIntersect != null && cdProjetoIntersect > 0) {
                    Integer tmpCdRegiao = Database.TABLE_CFG_PROJETO.getRegiaoByProjeto(cdProjetoIntersect);
                    if (tmpCdRegiao != null) cdRegiao = tmpCdRegiao;
                }

                projetos = Database.TABLE_CFG_PROJETO.getAllProjetoByRegiao(cdRegiao);
            } else {
                projetos = Database.TABLE_CFG_PROJETO.getAllProjeto();
            }

            final ArrayAdapter<Projeto> adapterProj = new ArrayAdapter<Projeto>(this, android.R.layout.simple_spinner_item, projetos);
            adapterProj.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            projeto.setAdapter(adapterProj);

            // Selects the intersecting project by code, for example position 4 when the project at
            // index 4 has that code, and position 0 when none matches.
            if (cdProjetoIntersect != null && cdProjetoIntersect > 0) {
                int _idx = 0;

                for (int i = 0; i < projetos.size(); i++) {
                    if (projetos.get(i).getCdProjeto() == cdProjetoIntersect) {
                        _idx = i;
                        break;
                    }
                }
                projeto.setSelection(_idx);
            }


            // Preenche o combo de tipos de eventos
            tpsEvento = Database.TABLE_CFG_TIPO_EVENTO.getTipoEventoByGeometria(TPGEO);
            Collections.sort(tpsEvento);
            ArrayAdapter<TipoEvento> adapterTp = new ArrayAdapter<TipoEvento>(this, android.R.layout.simple_spinner_item, tpsEvento);
            adapterTp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            tpEvento.setAdapter(adapterTp);

            // Delega a leitura dos anexos
            View.OnClickListener action = view -> {
                AlertDialog attachDialog = new AlertDialog.Builder(actualActivity).create();

                final View convertView = getLayoutInflater().inflate(R.layout.dialog_attachment_choice, null);
                LinearLayout camImg = convertView.findViewById(R.id.attach_camera_select);
                LinearLayout gallImg = convertView.findViewById(R.id.attach_gallery_select);

                camImg.setOnClickListener(view1 -> {
                    attachDialog.dismiss();
                    attachImageFromCamera();
                });

                gallImg.setOnClickListener(view12 -> {
                    attachDialog.dismiss();
                    attachImageFromGallery();
                });

                attachDialog.setView(convertView);

                attachDialog.setCancelable(true);
                attachDialog.show();
            };

            this.findViewById(R.id.new_event_anexo).setOnClickListener(action);

            // Implementa botão Salvar.
            FloatingActionButton btnSalvar = this.findViewById(R.id.new_event_save);
            btnSalvar.setOnClickListener(view -> saveEvento());

        } catch (Exception ex) {
            ExceptionManager.writeLog("MapFragmentNewEvent", "onActivityCreated", ex);
        }
    }

    /**
     * Rebuilds pontos from ArcGIS JSON. Polygon and polyline vertices of all parts are flattened
     * into one ordered list, without part boundaries, and a multipoint yields its points. Any
     * other type leaves the list empty, in which case saveEvento writes no Geometria rows.
     */
    private void deserealizeGeometry(String jsonData) {
        pontos = new ArrayList<Point>();
        Geometry geom = Geometry.fromJson(jsonData);

        Iterator<Point> iterator = null;
        switch (geom.getGeometryType()) {
            case POLYGON:
            case POLYLINE:
                iterator = ((Multipart) geom).getParts().getPartsAsPoints().iterator();
                break;
            case MULTIPOINT:
                iterator = ((Multipoint) geom).getPoints().iterator();
                break;
        }

        if (iterator != null) {
            while (iterator.hasNext()) {
                pontos.add(iterator.next());
            }
        }
    }

    /**
     * Creates an empty JPEG in the "Anexos" folder of the current work folder, creating that
     * folder if it is missing, and names it from the current time to the second. It then asks the
     * camera to write there. If the file cannot be created the failure is logged and the camera is
     * not launched.
     */
    private void attachImageFromCamera() {
        // create a new Intent
        try {
            Intent camImgIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            DocumentFile currentFolder = FileManager.getCurrentWorkFolder();
            DocumentFile imgFile = null;

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("pt", "BR"));
            Date now = new Date();
            String fileName = formatter.format(now);


            try {
                DocumentFile anexo = currentFolder.findFile(FOLDER_ANEXO_NAME);

                if (anexo == null) {
                    anexo = currentFolder.createDirectory(FOLDER_ANEXO_NAME);
                }

                imgFile = anexo.createFile(JPEG_MIME_TYPE, fileName);
            } catch (Exception ex) {
                ExceptionManager.writeLog("NewEventActivity", "camImg.setOnClickListener", ex);
            }

            if (imgFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", new File(imgFile.getUri().getPath()));
                } else {
                    fileUri = imgFile.getUri();
                }

                // The camera writes the full image to this Uri; onActivityResult reads the same
                // Uri back from fileUri.
                camImgIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                startActivityForResult(camImgIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Makes sure "Anexos" exists first, because the gallery branch of onActivityResult copies the
     * picked image only when that folder is found.
     */
    private void attachImageFromGallery() {
        DocumentFile currentFolder = FileManager.getCurrentWorkFolder();
        DocumentFile anexo = currentFolder.findFile(FOLDER_ANEXO_NAME);

        if(anexo == null) {
            anexo = currentFolder.createDirectory(FOLDER_ANEXO_NAME);
        }

        Intent imgIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        imgIntent.setType("image/*");
        // setType clears the data Uri set above, and setAction replaces ACTION_PICK, so the
        // chooser receives a GET_CONTENT request for any image type.
        imgIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(
                Intent.createChooser(imgIntent, getString(R.string.select_picture_msg)), SELECT_PICTURE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Leaves without saving; the caller receives RESULT_NO_SAVE.
            setResult(RESULT_NO_SAVE);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Name, description and measured value are each checked, and a failed check marks the field
     * and clears fValid but does not stop the method, so every missing field is flagged in one
     * pass. A missing project returns early. Any exception, such as an unparsable value or date or
     * a null spinner selection, ends in the catch with an alert. The order of the writes is event,
     * then vertices, then attachments, and the activity finishes only when the event insert
     * returned an id above -1.
     */
    private void saveEvento() {
        try {
            FileManager.writeEventLog("btnSalvar.onClick");

            boolean fValid = true;
            Evento ev = new Evento();
            ev.setCdMapa(map.getId());
            ev.setCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
            ev.setTipoGeometria(TPGEO);

            // Define campos e suas validações
            EditText edtNmDcr = findViewById(R.id.evt_edt_nm);
            TextInputLayout layoutNmDcr = findViewById(R.id.evt_edt_nm_layout);
            String nmDcrStr = edtNmDcr.getText() == null ? "" : edtNmDcr.getText().toString();
            // Only the empty string is rejected; text made only of spaces passes.
            if (nmDcrStr == null || nmDcrStr.equals("")) {
                edtNmDcr.setError(this.getString(R.string.evt_nevt_txt_req_field));
                layoutNmDcr.setBackgroundResource(R.drawable.input_border_error);
                fValid = false;
            } else {
                layoutNmDcr.setBackgroundResource(0);
                ev.setNomeDesenho(nmDcrStr);
            }

            final Spinner unidadeMedida = findViewById(R.id.nevt_sp_und_mdd);
            final Spinner projeto = findViewById(R.id.evt_spn_prj);
            final Spinner regiao = findViewById(R.id.evt_spn_reg);
            final Spinner tpEvento = findViewById(R.id.evt_spn_tpevt);

            // With no units loaded the selected item is null and this throws, which lands in the
            // catch and shows the save error.
            ev.setCdUnidadeMedida(((UnidadeMedida) unidadeMedida.getSelectedItem()).getCdUnidadeMedida());

            Projeto projetoSelected = (Projeto) projeto.getSelectedItem();

            // This happens when the selected region has no projects. The method returns before the
            // remaining checks, so no field error is shown and nothing is saved.
            if (projetoSelected == null) {
                return;
            }

            ev.setCdProjeto(projetoSelected.getCdProjeto());
            ev.setCdRegiao(((Regiao) regiao.getSelectedItem()).getCdRegiao());
            ev.setCdTipoEvento(((TipoEvento) tpEvento.getSelectedItem()).getCdTipoEvento());

            EditText edtDcr = findViewById(R.id.evt_edt_dsc);
            TextInputLayout layoutDcr = findViewById(R.id.layout_evt_edt_dsc);
            String dcrStr = edtDcr.getText() == null ? "" : edtDcr.getText().toString();
            if (dcrStr == null || dcrStr.equals("")) {
                edtDcr.setError(this.getString(R.string.evt_nevt_txt_req_field));
                layoutDcr.setBackgroundResource(R.drawable.input_border_error);
                fValid = false;
            } else {
                ev.setDcrEvento(dcrStr);
                layoutDcr.setBackgroundResource(0);
            }

            EditText edtVlrMed = findViewById(R.id.nevt_et_vlr_msd);
            String vlrMedStr = edtVlrMed.getText() == null ? "" : edtVlrMed.getText().toString();
            if (vlrMedStr == null || vlrMedStr.equals("")) {
                edtVlrMed.setError(this.getString(R.string.evt_nevt_txt_req_field));
                fValid = false;
            } else {
                // Parses with the default locale, matching the "%.3f" text written in onCreate;
                // under pt-BR "12,500" gives 12.5. Text that does not start with a number throws a
                // ParseException and ends in the catch.
                Double vlr = NumberFormat.getNumberInstance().parse(vlrMedStr).doubleValue();
                ev.setQuantidade(vlr);
            }

            EditText dtMed = findViewById(R.id.nevt_edt_dt_med);
            // Must match SIMPLE_DATE_FORMAT; a mismatch throws and the whole save is abandoned
            // with the error alert.
            ev.setDataMedicao(SIMPLE_DATE_FORMAT.parse(dtMed.getText().toString()));

            // A new random GUID is drawn on every save attempt.
            ev.setGuid(UUID.randomUUID().toString());

            if (fValid) {
                FileManager.writeEventLog("Evento Validado");
                // salva o evento e, em seguida, os pontos da geometria em WGS84
                long idNewEv = Database.TABLE_CFG_EVENTO.insertEvento(ev);
                ev.setCdEvento(idNewEv);

                if (idNewEv > -1) {
                    int nuCoord = 0;
                    for (Point p : pontos) {
                        // Each vertex is projected from its own spatial reference to WGS84 (WKID
                        // 4326), so X holds longitude and Y holds latitude.
                        Point geoPonto = (Point) GeometryEngine.project(p, SpatialReference.create(4326));

                        Geometria g = new Geometria();
                        g.setCdEvento(idNewEv);
                        // The sequence number starts at 0 and keeps the vertex order, so a
                        // three-vertex list is stored as 0, 1 and 2.
                        g.setNumCoordenada(nuCoord);
                        g.setVlrX(geoPonto.getX());
                        g.setVlrY(geoPonto.getY());
                        g.setWkid(4326);

                        Database.TABLE_GIS_GEOMETRIA.insertGeometria(g);
                        nuCoord++;
                    }

                    if (this.anexos != null && this.anexos.size() > 0) {
                        FileManager.writeEventLog("Anexos: " + this.anexos.size());
                        for (String anexoPath : this.anexos) {
                            Anexo anKey = new Anexo();
                            anKey.setCaminhoArquivo(anexoPath);
                            anKey.setCdEvento(idNewEv);
                            Database.TABLE_ANEXO_EVENTO.insertAnexo(anKey);
                        }
                    }

                    setResult(RESULT_OK);
                    this.finish();
                }
            }
        } catch (Exception ex) {
            DialogUtils.showAlertDialog(getApplicationContext(), "Alerta", this.getString(R.string.evt_erro_save));
            ExceptionManager.writeLog("NewEventActivity", "btnSalvar-onClick", ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * For the camera, the file already exists at fileUri, so only its path is resolved and
     * recorded. For the gallery, the picked content is copied into "Anexos" and the copy's path is
     * recorded. Either failure is logged and shown as an error dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // On Android 7 and later fileUri is the FileProvider Uri. Its path, for
                    // example "/external_files/X/Anexos/a.jpg", is rewritten to
                    // "/storage/emulated/0/X/Anexos/a.jpg" and parsed back into a path-only Uri
                    // that FileManager can map to a File.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String _path = fileUri.getPath();
                        _path = _path.replace("/external_files/", "/storage/emulated/0/");
                        fileUri = Uri.parse(_path);
                    }

                    DocumentFile img = DocumentFile.fromSingleUri(getApplicationContext(), fileUri);
                    File f = FileManager.getFileFromDocumentFile(img);

                    if (f != null) {
                        anexos.add(f.getAbsolutePath());
                    }

                    // addImage draws the newest entry of anexos.
                    addImage();
                } catch (Exception ex) {
                    ExceptionManager.writeLog(this.getClass().getName(), "onActivityResult", ex);
                    DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.img_gallery_error));
                }
            }
        } else {
            if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
                try {
                    Uri selectedImageUri = data.getData();
                    DocumentFile currentFolder = FileManager.getCurrentWorkFolder();
                    DocumentFile anexo = currentFolder.findFile(FOLDER_ANEXO_NAME);

                    // If "Anexos" is missing, nothing is copied or added; attachImageFromGallery
                    // creates the folder before launching the picker.
                    if(anexo != null) {
                        anexo = FileManager.copy(selectedImageUri, anexo);
                        File f = FileManager.getFileFromDocumentFile(anexo);

                        if (f != null) {
                            anexos.add(f.getAbsolutePath());
                        }

                        addImage();
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog(this.getClass().getName(), "onActivityResult", ex);
                    DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.img_gallery_error));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Appends one thumbnail for the most recently added path and makes the attachment section
     * visible. With no attachments it hides the section instead. The view tag holds the path, so
     * the long-press handler knows which entry to delete.
     */
    public void addImage() {
        LinearLayout linearLayout = findViewById(R.id.evt_anexos);
        LinearLayout imgs = findViewById(R.id.evt_lyt_imgs);

        if (this.anexos != null && this.anexos.size() != 0) {
            linearLayout.setVisibility(View.VISIBLE);

            try {
                // Takes the last entry because each call follows exactly one append to anexos.
                final String anx = anexos.get(anexos.size() - 1);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);

                ImageView img = new ImageView(this.getApplicationContext());

                img.setLayoutParams(layoutParams);
                img.setTag(anx);

                setPic(img, anx);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            Uri uri = FileProvider.getUriForFile(
                                    NewEventActivity.this.getApplicationContext(),
                                    NewEventActivity.this.getApplicationContext().getPackageName() + ".provider",
                                    new File(anx));

                            intent.setDataAndType(uri, "image/*");
                        } else {
                            intent.setDataAndType(Uri.parse("file://" + anx), "image/*");
                        }

                        startActivity(intent);
                    }
                });

                final Activity activity = this;

                // Returning true consumes the long press, so the tap handler does not also open
                // the viewer.
                img.setOnLongClickListener(v -> {
                    // pega o choise
                    pathImgSelect = (String) v.getTag();

                    DialogInterface.OnClickListener ok = (dialog, which) -> {
                        // Removes the first entry equal to the path, deletes the file, and then
                        // removes the view. removeImage relies on the list already being updated
                        // to decide whether to hide the section.
                        anexos.remove(pathImgSelect);
                        FileManager.removeFile(pathImgSelect);
                        pathImgSelect = null;

                        removeImage(v);
                    };

                    DialogInterface.OnClickListener cancel = (dialog, which) -> pathImgSelect = null;

                    String title = getString(R.string.evt_nevt_dlg_tit_excluir);
                    String msg = getString(R.string.evt_nevt_dlg_msg_exc_img);
                    String btnOK = getString(R.string.evt_nevt_txt_btn_excluir);
                    String btnCancel = getString(R.string.evt_nevt_txt_btn_cancelar);

                    DialogUtils.showConfirmDialog(activity, title, msg, btnOK, ok, btnCancel, cancel);

                    return true;
                });

                imgs.addView(img);
            } catch (Exception ex) {
                DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_dlg_erro_add_img));
                ExceptionManager.writeLog(this.getClass().getName(), "addImage", ex);
            }
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a single thumbnail and hides the attachment section once anexos is empty. Callers
     * must remove the path from anexos before calling, as the delete handlers do.
     */
    public void removeImage(View view) {
        try {
            LinearLayout imgs = findViewById(R.id.evt_lyt_imgs);
            LinearLayout anexo = findViewById(R.id.evt_anexos);

            imgs.removeView(view);

            if (this.anexos == null || this.anexos.size() == 0) {
                anexo.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.evt_nevt_dlg_erro_exc_img));
            ExceptionManager.writeLog(this.getClass().getName(), "removeImage", ex);
        }
    }

    public void drawImages() {
        LinearLayout linearLayout = findViewById(R.id.evt_anexos);
        LinearLayout imgs = findViewById(R.id.evt_lyt_imgs);
        imgs.removeAllViews();

        if (this.anexos != null && this.anexos.size() != 0) {
            linearLayout.setVisibility(View.VISIBLE);

            for (String anx : anexos) {
                try {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(5, 5, 5, 5);

                    ImageView img = new ImageView(this.getApplicationContext());

                    img.setLayoutParams(layoutParams);
                    img.setTag(anx);

                    setPic(img, anx);

                    img.setOnClickListener(v -> {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + anx), "image/*");

                        startActivity(intent);
                    });

                    img.setOnLongClickListener(v -> {
                        // pega o choise
                        pathImgSelect = (String) v.getTag();
                        DialogInterface.OnClickListener ok = (dialog, which) -> {
                            anexos.remove(pathImgSelect);
                            FileManager.removeFile(pathImgSelect);
                            pathImgSelect = null;

                            removeImage(v);
                        };

                        DialogInterface.OnClickListener cancel = (dialog, which) -> pathImgSelect = null;

                        String title = getString(R.string.evt_nevt_dlg_tit_excluir);
                        String msg = getString(R.string.evt_nevt_dlg_msg_exc_img);
                        String btnOK = getString(R.string.evt_nevt_txt_btn_excluir);
                        String btnCancel = getString(R.string.evt_nevt_txt_btn_cancelar);

                        DialogUtils.showConfirmDialog(this.getApplicationContext(), title , msg, btnOK, ok, btnCancel, cancel);

                        return true;
                    });

                    imgs.addView(img);
                } catch (Exception e) {
                    ExceptionManager.writeLog(this.getClass().getName(), "drawImages", e);
                }
            }
        } else {
            linearLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Creates anexos if it is null, then loads the image at the path through ImageUtils with 128
     * by 128 as the target size.
     */
    private void setPic(ImageView mImageView, String mCurrentPath) throws IOException {
        if (this.anexos == null) {
            this.anexos = new LinkedList<String>();
        }

        ImageUtils.setImageViewFromPath(mImageView, mCurrentPath, 128, 128);

        // TODO: Criar thumb.
    }

    /**
     * Builds the same "dd/MM/yyyy - HH:mm" shape that saveEvento parses, padding each part below
     * 10 with a zero. Calendar.MONTH counts from 0, hence the +1. For example, day 5, month index
     * 2, hour 9 and minute 7 give "05/03/<year> - 09:07".
     */
    private String getDateFormated() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return (day < 10 ? "0" : "") + day + "/" + (month < 10 ? "0" : "") + month + "/" + year + " - " + (hour < 10 ? "0" : "") + hour + ":" + (minute >= 10 ? "" : "0") + minute;
    }

    /**
     * monthOfYear counts from 0, so the +1 gives the calendar month. The text has no zero padding
     * and no time; for example, day 5 with month index 2 is written as "5/3/<year>". It then hides
     * dlgDate.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            view.updateDate(year, monthOfYear, dayOfMonth);

            EditText et = findViewById(R.id.nevt_edt_dt_med);
            et.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

            dlgDate.hide();
        }
    }
}

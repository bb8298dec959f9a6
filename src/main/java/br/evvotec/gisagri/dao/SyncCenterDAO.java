/*
 * Drives two server syncs and builds the sync screen's model from a file list. syncMetadados asks
 * GisagriMobile for metadata and writes each JSON section into local tables through other DAOs,
 * then asks for editable-layer data; checkForUpdates fetches the server's file list and hands it
 * to a SyncDoneListener. load and loadUserFirstAccess turn such a list into Bloco sections of
 * Grupo entries through createBloco, createGrupo, createMetadataGrupo and createBlocoOthers.
 * createGrupo also sets each matched file's group back-reference. In multiclient mode,
 * metadata-like files are grouped per GrupoUnidadeGestao by comparing each file's filter with that
 * group's code.
 */
package br.evvotec.gisagri.dao;

import android.content.Context;
import android.util.Log;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Workflow.WorkflowProcessoMapaDAO;
import br.evvotec.gisagri.models.ColumnsSizeModel;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileInfo;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.SyncCenter.Bloco;
import br.evvotec.gisagri.models.SyncCenter.Grupo;
import br.evvotec.gisagri.sync.BaseSync;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.Extentions;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; each method creates the GisagriMobile or DAO objects it needs, so one instance
 * can serve any number of calls.
 */
public class SyncCenterDAO {

    /**
     * Runs two requests in order on one GisagriMobile. The metadata response is stored by the
     * first success listener, and the edits response is then passed to manageEditaveis. Request
     * failures are only logged by the shared fail listener. Exceptions while building or sending
     * are printed and swallowed, so the caller gets no signal either way.
     */
    public void syncMetadados(final Context context) {
        try {
            final GisagriMobile gisagriMobile = new GisagriMobile();
            // Shared by both requests below; it only logs the message, and nothing is retried or
            // reported to the caller.
            gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                @Override
                public void onFail(String Message, int requestId) {
                    Log.d(this.getClass().getSimpleName(), Message);
                }
            });

            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object o, int requestId) {
                    // Sections are written in a fixed order inside one try. A missing required key
                    // (user_preferences, maps, basemaps, relationship or cubos) makes getJSONArray
                    // or getJSONObject throw. The sections already written stay written, the rest
                    // and syncLog are skipped, and the error is logged by the catch below.
                    try {
                        UserPreferenceDAO userPreferenceDAO = new UserPreferenceDAO();
                        ColunasCubosDAO colunasCubosDAO = new ColunasCubosDAO();

                        MapaDAO mapaDAO = new MapaDAO();
                        BasemapDAO basemapDAO = new BasemapDAO();
                        RelMapaUsuarioDAO relMapaUsuarioDAO = new RelMapaUsuarioDAO();
                        RelMapaCubosDAO relMapaCubosDAO = new RelMapaCubosDAO();
                        WorkflowProcessoMapaDAO workflowProcessoMapaDAO = new WorkflowProcessoMapaDAO();
                        RelRuntimeBasemapDAO relRuntimeBasemapDAO = new RelRuntimeBasemapDAO();
                        ColumnsSizeDAO columnsSizeDAO = new ColumnsSizeDAO();

                        JSONObject jsonResultMetadado;
                        // The response object is turned back into text and reparsed, so its
                        // toString must yield a JSON object.
                        jsonResultMetadado = new JSONObject(o.toString());

                        //INSERIR PREFERENCIAS DO USUARIO
                        userPreferenceDAO.insert(jsonResultMetadado.getJSONArray("user_preferences"));

                        //MAPAS
                        mapaDAO.checkActiveMaps(jsonResultMetadado.getJSONArray("maps"));


                        //MAPAS BASES
                        basemapDAO.checkActiveBasemaps(jsonResultMetadado.getJSONArray("basemaps"));

                        //Columns_size
                        try {
                            // Column sizes are optional and parsed in their own try, so a missing
                            // or malformed columns_size block is only printed and the later
                            // sections still run.
                            GsonBuilder builder = new GsonBuilder();
                            builder.setPrettyPrinting();
                            Gson gson = builder.create();
                            if (jsonResultMetadado.has("db_properties") && jsonResultMetadado.getJSONObject("db_properties").has("columns_size")) {
                                // Gson maps the columns_size object straight onto
                                // ColumnsSizeModel; a shape mismatch raises JsonSyntaxException,
                                // caught below.
                                columnsSizeDAO.insert(gson.fromJson(jsonResultMetadado.getJSONObject("db_properties").
                                        getJSONObject("columns_size").toString(), ColumnsSizeModel.class));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }

                        //RELACIONAMENTO ENTRE MAPAS E USUARIOS
                        if (jsonResultMetadado.getJSONObject("relationship").has("map_user")) {
                            relMapaUsuarioDAO.insertUpdateRelRuntimeUsuario(jsonResultMetadado.getJSONObject("relationship").getJSONArray("map_user"));
                        }

                        //RELACIONAMENTO ENTRE MAPAS E CUBOS
                        if (jsonResultMetadado.getJSONObject("relationship").has("map_cubo")) {
                            relMapaCubosDAO.insertUpdateRelCuboMapa(jsonResultMetadado.getJSONObject("relationship").getJSONArray("map_cubo"));
                        }

                        //RELACIONAMENTO ENTRE BASEMAP E MAPA RUNTIME
                        if (jsonResultMetadado.getJSONObject("relationship").has("map_basemap")) {
                            relRuntimeBasemapDAO.insertUpdateRelMapaBasemap(jsonResultMetadado.getJSONObject("relationship").getJSONArray("map_basemap"));
                        }

                        //RELACIONAMENTO ENTRE WORKFLOW E MAPAS
                        if (jsonResultMetadado.getJSONObject("relationship").has("map_workflow")) {
                            workflowProcessoMapaDAO.insertUpdateRelWorkflowProcessoMapa(jsonResultMetadado.getJSONObject("relationship").getJSONArray("map_workflow"));
                        }

                        //METADADOS DOS CUBOS
                        if (jsonResultMetadado.getJSONObject("cubos").has("columns")) {
                            colunasCubosDAO.insertUpdateColunaCubo(jsonResultMetadado.getJSONObject("cubos").getJSONArray("columns"));
                        }

                        // Reached only when every section above was written without an exception.
                        BaseSync.syncLog();

                    } catch (Exception ex) {
                        ExceptionManager.writeLog(this.getClass().getSimpleName(), "syncMetadados -> setOnSuccessListener", ex);
                        ex.printStackTrace();
                    }
                }
            });

            // Sends the metadata request, whose response the success listener set above handles.
            gisagriMobile.syncMetadata();
            // Set only after syncMetadata() so that the metadata response goes to the listener
            // above and the edits response to this one; keep these calls in this order.
            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object o, int requestId) {
                    try {
                        // The raw edits response text goes to manageEditaveis with false as the
                        // last argument; failures are logged under the BaseSync tag and not
                        // rethrown.
                        Database.TABLE_GIS_GRP_EDIT_RUNTIME.manageEditaveis(context, o.toString(), false);

                    } catch (Exception ex) {
                        ExceptionManager.writeLog("BaseSync", "syncGeodatabaseEdits", ex);
                    }
                }
            });
            gisagriMobile.syncMetadataEdits();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server which files exist and reports the parsed list through syncDoneListener.
     */
    public void checkForUpdates(final SyncDoneListener syncDoneListener) {

        try {
            final ArrayList<File> files = new ArrayList<>();
            // A one-element array, because the anonymous fail listener can only capture
            // effectively final locals yet must set the flag read after the request.
            final boolean[] failed = {false};
            final GisagriMobile gisagriMobile = new GisagriMobile();

            gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                @Override
                public void onFail(String Message, int requestId) {
                    failed[0] = true;
                    // Failure is forwarded at once with the server message; the flag then stops
                    // the success report below.
                    syncDoneListener.onFailureCallBack(Message);
                }
            });

            gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                @Override
                public void onSuccess(Object o, int requestId) {

                    try {
                        // Dates in the file list are read with DateDeserializer; the body must be
                        // a JSON array of File objects.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
                        File[] fileArray = gson.fromJson(o.toString(), File[].class);
                        files.addAll(Arrays.asList(fileArray));

                    } catch (Exception ex) {
                        // A parse error is only printed: files stays empty and, with failed still
                        // false, the caller receives an empty list as success.
                        ex.printStackTrace();
                    }
                }
            });

            gisagriMobile.checkForUpdates();
            // The request runs on this thread. Unless it failed, success is reported with the same
            // list that the listener above fills.
            if (!failed[0]) syncDoneListener.onSuccessCallBack(files);

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions from building or running the request become a failure callback with the
            // exception message, which may be null.
            syncDoneListener.onFailureCallBack(e.getMessage());
        }
    }

    /**
     * Builds the sections of the regular sync screen. The result order is: pending updates or,
     * when nothing is pending, an INFO block with the last sync date; then the Others block; then
     * the up-to-date block. The pending and up-to-date blocks are left out when they end up with
     * no groups, and the Others block is left out when it has none.
     */
    public ArrayList<Bloco> load(ArrayList<File> files) {
        ArrayList<Bloco> blocos = new ArrayList<>();
        ArrayList<File> filesToUpdate = new ArrayList<>();
        ArrayList<File> filesSincronizados = new ArrayList<>();

        // Output parameters: the two fresh lists are filled by this call, synced files first and
        // files needing update second.
        new FileDAO().checkNeedsUpdate(files, filesSincronizados, filesToUpdate);
        // Fragments are built per list, so a pending cube and an already synced cube with the same
        // name are not merged.
        createFileFragments(filesSincronizados);
        createFileFragments(filesToUpdate);

        if (!filesToUpdate.isEmpty()) {
            // The pending block gets the item count in its name. Metadata groups come from
            // createMetadataGrupo with atualizados false. In multiclient mode that keeps only
            // files that are not up to date; otherwise it returns no groups, and createBloco's own
            // metadata group covers those files.
            Bloco blo_to_update = createBloco(GISagriApplication.getAppContext().getString(R.string.atualizacoes_pendentes), filesToUpdate, true, Bloco.BlocoType.NEED_TO_UPDATE,
                    containsMetadata(filesToUpdate) ? createMetadataGrupo(filesToUpdate, filesSincronizados, false) : null);
            if (blo_to_update.getGrupos().size() > 0) {
                blocos.add(blo_to_update);
            }
        } else {
            //Adiciona os dados de última atualização
            blocos.add(new Bloco() {{
                // When nothing is pending, the first block only shows the formatted date of the
                // latest file log, with search hidden.
                setName(Extentions.formatTextLastSync(new FileLogDAO().getLastUpdated().getUpdateDate()));
                isShowSearch(false);
                setType(Bloco.BlocoType.INFO);
            }});
        }

        // Edit groups already downloaded for the logged user, placed between the pending and
        // up-to-date blocks.
        Bloco outros = createBlocoOthers();
        if (!outros.getGrupos().isEmpty()) blocos.add(outros);

        if (!filesSincronizados.isEmpty()) {
            // The up-to-date block has no count in its name. Both metadata calls pass
            // filesToUpdate and filesSincronizados, so grouping always sees the full file list.
            Bloco blo_sync = createBloco(GISagriApplication.getAppContext().getString(R.string.atualizados), filesSincronizados, false, Bloco.BlocoType.UPDATED,
                    containsMetadata(filesSincronizados) ? createMetadataGrupo(filesToUpdate, filesSincronizados, true) : null);
            if (blo_sync.getGrupos().size() > 0) {
                blocos.add(blo_sync);
            }
        }

        return blocos;
    }

    /**
     * Builds the single download block shown on a first access. Maps, basemaps and cubes are not
     * listed here. In multiclient mode each GrupoUnidadeGestao from the user's preferences gets
     * one group with its metadata, panorama, geofence, workflow and LOCALIDADE_DB files; otherwise
     * each of those kinds gets its own group. Routes are added in both modes.
     */
    public ArrayList<Bloco> loadUserFirstAccess(final ArrayList<File> files) {
        ArrayList<Bloco> blocos = new ArrayList<Bloco>();

        // Double-brace initialization: the block is an anonymous Bloco subclass whose initializer
        // builds its groups right after construction, which is why files must be final to be read
        // inside it.
        Bloco bloco = new Bloco() {{
            setName(GISagriApplication.getAppContext().getString(R.string.gisagri_first_use_download_title));
            setGrupos(new ArrayList<>());
            setType(Bloco.BlocoType.NEED_TO_UPDATE);
            if (CheckTools.isMulticlient()) {
                GrupoUnidadeGestaoDAO grupoUnidadeGestaoDAO = new GrupoUnidadeGestaoDAO();
                List<GrupoUnidadeGestao> unidadeGestaoList = grupoUnidadeGestaoDAO.getGrupoUnidadeGestaoByPreferences();
                for (final GrupoUnidadeGestao grupoUnidadeGestao : unidadeGestaoList) {
                    Grupo grupo = new Grupo() {{
                        setName(String.format(GISagriApplication.getAppContext().getString(R.string.gisagri_metadata_client), grupoUnidadeGestao.getDcrGrupoUnidadeGestao()));
                        setFiles(new ArrayList<File>());
                        // Every per-client group uses the metadata icon, whatever file types it
                        // holds.
                        setIcon(getSyncIcon(File.Type.METADADO_DB));
                        for (File file : files) {
                            if (file.getType() == File.Type.METADADO_DB ||
                                    file.getType() == File.Type.PANORAMA ||
                                    file.getType() == File.Type.CERCAS_VIRTUAIS ||
                                    file.getType() == File.Type.WORKFLOW ||
                                    file.getType() == File.Type.LOCALIDADE_DB) {
                                // Files without a filter never join a client group, so in
                                // multiclient mode such files of these types are not offered.
                                if (file.getFilter() != null && file.getFilter().equals(grupoUnidadeGestao.getCdGrupoUnidadeGestao())) {
                                    getFiles().add(file);
                                }
                            }
                        }
                    }};
                    // Clients with no matching files get no group.
                    if (!grupo.getFiles().isEmpty()) {
                        getGrupos().add(grupo);
                    }
                }
            } else {
                // LOCALIDADE_DB files join the metadata group here and are renamed in place by
                // createGrupo.
                Grupo grupo_metadado = createGrupo(GISagriApplication.getAppContext().getString(R.string.metadados), files, false, File.Type.METADADO_DB, File.Type.LOCALIDADE_DB);
                Grupo grupo_panorama = createGrupo(GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights), files, false, File.Type.PANORAMA);
                Grupo grupo_cercasvirtuais = createGrupo(GISagriApplication.getAppContext().getString(R.string.geofence_name), files, false, File.Type.CERCAS_VIRTUAIS);
                Grupo grupo_workflow = createGrupo(GISagriApplication.getAppContext().getString(R.string.workflow), files, false, File.Type.WORKFLOW);
                if (!grupo_metadado.getFiles().isEmpty()) getGrupos().add(grupo_metadado);
                if (!grupo_panorama.getFiles().isEmpty()) getGrupos().add(grupo_panorama);
                if (!grupo_cercasvirtuais.getFiles().isEmpty()) getGrupos().add(grupo_cercasvirtuais);
                if (!grupo_workflow.getFiles().isEmpty()) getGrupos().add(grupo_workflow);
            }

            // Route files are grouped the same way in both modes, with no filter check.
            Grupo grupo_ordena = createGrupo(GISagriApplication.getAppContext().getString(R.string.rota), files, false, File.Type.ROTA);
            if (!grupo_ordena.getFiles().isEmpty()) getGrupos().add(grupo_ordena);
        }};

        // An empty download block is replaced by an INFO block with the first-access error, so the
        // result always holds exactly one block.
        if (bloco.getGrupos().isEmpty()) {
            blocos.add(new Bloco() {{
                setName(GISagriApplication.getAppContext().getString(R.string.primeiro_acesso_erro));
                setGrupos(new ArrayList<>());
                setType(Bloco.BlocoType.INFO);
            }});
        } else {
            blocos.add(bloco);
        }

        return blocos;
    }

    /**
     * Returns a new list holding the first group of each name, in encounter order; later groups
     * whose name was already kept are dropped. Example: [Metadados, Rota, Metadados] gives
     * [Metadados, Rota]. A null or empty input gives an empty list. Each group is checked against
     * every kept one, so cost grows with the square of the count.
     */
    private ArrayList<Grupo> uniqueGroupsList(ArrayList<Grupo> loadGroup) {
        ArrayList<Grupo> groups = new ArrayList<>();

        if (loadGroup != null && loadGroup.size() > 0) {
            for (Grupo loadGroup2 : loadGroup) {
                if (groups.size() == 0)
                    groups.add(loadGroup2);
                else {
                    boolean achou = false;
                    for (Grupo group : groups) {
                        // Names are compared with equals, so case and spacing must match exactly
                        // to count as a repeat.
                        if (loadGroup2.getName().equals(group.getName())) {
                            achou = true;
                        }
                    }
                    if (!achou)
                        groups.add(loadGroup2);
                }
            }
        }
        return groups;
    }

    /**
     * Builds a block from the given metadata groups, followed by one group per file kind in a
     * fixed order: route, maps, basemaps, cubes with LOCALIDADE_DB, geofences, workflow, panorama
     * and metadata. Each kind is added only when createGrupo found files for it.
     */
    public Bloco createBloco(final String nome, final ArrayList<File> files, final boolean concatFilesCountInName, final Bloco.BlocoType blocoType, final ArrayList<Grupo> metadata) {
        return new Bloco() {{
            setName(nome);
            setGrupos(new ArrayList<Grupo>());
            setType(blocoType);
            // quantidade is the number shown in the block name. A group with children counts its files;
            // any other non-empty group counts 1. Example: a metadata group with 3 files and no
            // children plus a map group with 2 files gives "Name (3)".
            int quantidade = 0;
            // Groups passed in go ahead of every kind below; null or empty metadata adds nothing.
            if (metadata != null && !metadata.isEmpty()) {
                for (Grupo grupo : metadata) {
                    if (!grupo.getFiles().isEmpty()) {
                        if (grupo.hasChildren()) {
                            quantidade += grupo.getFiles().size();
                        } else {
                            quantidade++;
                        }
                    }
                }
                getGrupos().addAll(metadata);
            }

            // Each createGrupo call resets the group back-reference of the files it takes, so a
            // file ends up pointing at the last group built for its type.
            Grupo grupo_ordena = createGrupo(GISagriApplication.getAppContext().getString(R.string.rota), files, false, File.Type.ROTA);
            if (!grupo_ordena.getFiles().isEmpty()) {
                getGrupos().add(grupo_ordena);
                if (grupo_ordena.hasChildren()) {
                    quantidade += grupo_ordena.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            // Maps, basemaps and cubes are built with hasChildren true, so each of their files
            // adds one to quantidade; for example, 4 map files add 4.
            Grupo grupo_mapa = createGrupo(GISagriApplication.getAppContext().getString(R.string.download_no_maps_title), files, true, File.Type.MAPA);
            if (!grupo_mapa.getFiles().isEmpty()) {
                getGrupos().add(grupo_mapa);
                if (grupo_mapa.hasChildren()) {
                    quantidade += grupo_mapa.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            // Basemap files enter only if canUpdateBasemap accepts them, so some listed basemaps
            // may not appear in the block.
            Grupo grupo_basemap = createGrupo(GISagriApplication.getAppContext().getString(R.string.mapabase), files, true, File.Type.BASEMAP);
            if (!grupo_basemap.getFiles().isEmpty()) {
                getGrupos().add(grupo_basemap);
                if (grupo_basemap.hasChildren()) {
                    quantidade += grupo_basemap.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            // LOCALIDADE_DB files are grouped with cubes here, unlike loadUserFirstAccess, where
            // they go with metadata.
            Grupo grupo_cubo = createGrupo(GISagriApplication.getAppContext().getString(R.string.contextmenu_item_cubo), files, true, File.Type.CUBO, File.Type.LOCALIDADE_DB);
            if (!grupo_cubo.getFiles().isEmpty()) {
                getGrupos().add(grupo_cubo);
                if (grupo_cubo.hasChildren()) {
                    quantidade += grupo_cubo.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            Grupo grupo_cercasvirtuais = createGrupo(GISagriApplication.getAppContext().getString(R.string.geofence_name), files, false, File.Type.CERCAS_VIRTUAIS);
            if (!grupo_cercasvirtuais.getFiles().isEmpty()) {
                getGrupos().add(grupo_cercasvirtuais);
                // Geofences add 1 whatever their file count, since the hasChildren check is not
                // applied.
                quantidade++;
            }

            Grupo grupo_workflow = createGrupo(GISagriApplication.getAppContext().getString(R.string.label_workflow), files, false, File.Type.WORKFLOW);
            if (!grupo_workflow.getFiles().isEmpty()) {
                // The workflow group is flagged alwaysSync whenever it has files.
                grupo_workflow.setAlwaysSync(true);
                getGrupos().add(grupo_workflow);
                if (grupo_workflow.hasChildren()) {
                    quantidade += grupo_workflow.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            Grupo grupo_panorama = createGrupo(GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights), files, false, File.Type.PANORAMA);
            if (!grupo_panorama.getFiles().isEmpty()) {
                getGrupos().add(grupo_panorama);
                if (grupo_panorama.hasChildren()) {
                    quantidade += grupo_panorama.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            // Only METADADO_DB here. In the non-multiclient pending block this is the group
            // holding the metadata files, because createMetadataGrupo returns none there.
            Grupo grupo_metadado = createGrupo(GISagriApplication.getAppContext().getString(R.string.metadados), files, false, File.Type.METADADO_DB);
            if (!grupo_metadado.getFiles().isEmpty()) {
                getGrupos().add(grupo_metadado);
                if (grupo_metadado.hasChildren()) {
                    quantidade += grupo_metadado.getFiles().size();
                } else {
                    quantidade++;
                }
            }

            // Keeps the first group of each name, so a metadata group passed in wins over a
            // same-named group built above (for example two "metadados" groups). quantidade was summed
            // before this, so the repeats still count in the name.
            setGrupos(uniqueGroupsList(getGrupos()));
            if (concatFilesCountInName) {
                setName(String.format("%s (%s)", getName(), quantidade));
            }
        }};
    }

    /**
     * Builds the OTHERS block from edit groups already downloaded for the logged user. When there
     * are any, one alwaysSync group with children gets a File per edit group, with id from its
     * code, its name and service URL, size 1 and marked up to date. With none, the block has no
     * groups and load leaves it out.
     */
    public Bloco createBlocoOthers() {
        return new Bloco() {{
            setName(GISagriApplication.getAppContext().getString(R.string.outros));
            setGrupos(new ArrayList<Grupo>());
            setType(Bloco.BlocoType.OTHERS);
            final List<GrupoEdicao> grupoEditAvailable = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getAllGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());
            if (!grupoEditAvailable.isEmpty()) {
                getGrupos().add(new Grupo() {{
                    setName(GISagriApplication.getAppContext().getString(R.string.listedits));
                    setFiles(new ArrayList<File>());
                    setIcon(getSyncIcon(File.Type.EDITAVEIS));
                    hasChildren(true);
                    setAlwaysSync(true);
                    for (GrupoEdicao grupoEdit : grupoEditAvailable) {
                        // Inside the Grupo initializer, this is the group being built, so each
                        // file points back to it.
                        getFiles().add(new File()
                                .setId(String.valueOf(grupoEdit.getCdGrpEdit()))
                                .setName(grupoEdit.getNmGrpEdit())
                                .setType(File.Type.EDITAVEIS)
                                .setUrl(grupoEdit.getUrlFService())
                                .setGrupo(this)
                                .setInfo(new FileInfo().setSize(1L))
                                .isUptodate(true));
                    }
                }});
            }
        }};
    }

    /**
     * Collects, in list order, every file whose type is among types into a new group, and sets the
     * group back-reference on each, replacing any earlier one. LOCALIDADE_DB files are renamed in
     * place to the metadata-cube label, which changes the shared File object. types must hold at
     * least one value, because getSyncIcon reads types[0].
     */
    public Grupo createGrupo(final String nomeGrupo, final ArrayList<File> files, final boolean hasChildren, final File.Type... types) {
        return new Grupo() {{
            setName(nomeGrupo);
            setFiles(new ArrayList<>());
            hasChildren(hasChildren);
            setIcon(getSyncIcon(types));
            //Atribui ao grupo os arquivos dos tipos informados
            for (File file : files) {
                for (File.Type type : types) {
                    // Other types pass on type alone; each basemap file costs a database lookup
                    // through canUpdateBasemap.
                    if (file.getType() == type && (type != File.Type.BASEMAP || canUpdateBasemap(file))) {
                        if (file.getType() == File.Type.LOCALIDADE_DB)
                            file.setName(GISagriApplication.getAppContext().getString(R.string.metadata_cubo));
                        getFiles().add(file);
                        file.setGrupo(this);
                    }
                }
            }
        }};
    }

    /**
     * A basemap is offered when its stored copy has a log status of UPDATED, OUTDATED or ERROR, or
     * else when the current user has a map related to it. A basemap never stored, or stored with
     * no log or another status, depends on that relationship alone. The file id must parse as a
     * long, or Long.valueOf throws NumberFormatException.
     */
    private boolean canUpdateBasemap(final File file) {
        // The stored copy is looked up by id, type name and filter text, with null passed when the
        // file has no filter.
        File fileFound = Database.TABLE_FILE.getFileByCompositeKey(file.getId(), file.getType().toString(), file.getFilter() == null ? null : file.getFilter().toString());
        if (fileFound != null) {
            FileLog fileLog = Database.TABLE_FILE_LOG.getFileLog(fileFound);
            return (fileLog != null && (fileLog.getStatus() == FileLog.LogStatus.UPDATED
                    || fileLog.getStatus() == FileLog.LogStatus.OUTDATED
                    || fileLog.getStatus() == FileLog.LogStatus.ERROR))
                    ||
                    Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(file.getId()));
        } else {
            return Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(file.getId()));
        }
    }

    /**
     * Picks the drawable from the first type only, so later types such as LOCALIDADE_DB in the
     * cube group do not change it. A first type with no case, such as LOCALIDADE_DB, gives 0. An
     * empty array throws ArrayIndexOutOfBoundsException, and a null first element throws
     * NullPointerException at the switch.
     */
    public static int getSyncIcon(File.Type... types) {
        switch (types[0]) {
            case MAPA:
                return R.drawable.icon_map_runtime;
            case CUBO:
                return R.drawable.icon_sync_report;
            case BASEMAP:
                return R.drawable.icon_sync_basemap;
            case METADADO_DB:
                return R.drawable.icon_sync_metadata;
            case ROTA:
                return R.drawable.icon_sync_route;
            case PANORAMA:
                return R.drawable.icon_sync_panorama;
            case CERCAS_VIRTUAIS:
                return R.drawable.icon_sync_geofence;
            case WORKFLOW:
                return R.drawable.icon_map_workflow;
            case EDITAVEIS:
                return R.drawable.icon_map_editavel;
        }
        return 0;
    }

    /**
     * Returns true as soon as one file has a metadata-like type, and false for an empty list.
     * Multiclient mode counts metadata, panorama, geofence, workflow and LOCALIDADE_DB files;
     * otherwise only metadata and LOCALIDADE_DB. load uses it to decide whether to build metadata
     * groups at all.
     */
    private boolean containsMetadata(ArrayList<File> files) {
        for (File file : files) {
            if (CheckTools.isMulticlient()) {
                if (file.getType() == File.Type.METADADO_DB ||
                        file.getType() == File.Type.PANORAMA ||
                        file.getType() == File.Type.CERCAS_VIRTUAIS ||
                        file.getType() == File.Type.WORKFLOW ||
                        file.getType() == File.Type.LOCALIDADE_DB) {
                    return true;
                }
            } else {
                if (file.getType() == File.Type.METADADO_DB ||
                        file.getType() == File.Type.LOCALIDADE_DB) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds metadata groups over the files of both lists; atualizados true asks for the
     * up-to-date view, false for the pending view. In multiclient mode there is one group per
     * GrupoUnidadeGestao of the logged user, holding only that client's metadata, panorama and
     * workflow files.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Grupo> createMetadataGrupo(ArrayList<File> filesToUpdate, ArrayList<File> filesToSync, boolean atualizados) {
        ArrayList<Grupo> grupos = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        // ArrayList.clone is shallow, so the merged list holds the same File objects, and renames
        // or group links made through it reach the callers' lists.
        files.addAll((ArrayList<File>) filesToUpdate.clone());
        files.addAll((ArrayList<File>) filesToSync.clone());

        if (CheckTools.isMulticlient()) {
            GrupoUnidadeGestaoDAO grupoUnidadeGestaoDAO = new GrupoUnidadeGestaoDAO();
            List<GrupoUnidadeGestao> unidadeGestaoList = grupoUnidadeGestaoDAO.getGrupoUnidadeGestaoByLoggedUser();
            for (final GrupoUnidadeGestao grupoUnidadeGestao : unidadeGestaoList) {
                Grupo grupo = new Grupo() {{
                    setName(String.format(GISagriApplication.getAppContext().getString(R.string.gisagri_metadata_client), grupoUnidadeGestao.getDcrGrupoUnidadeGestao()));
                    setFiles(new ArrayList<>());
                    setIcon(getSyncIcon(File.Type.METADADO_DB));
                    hasChildren(false);
                }};
                for (File file : files) {
                    if (file.getType() == File.Type.METADADO_DB ||
                            file.getType() == File.Type.PANORAMA ||
                            file.getType() == File.Type.WORKFLOW) {
                        if (file.getFilter() != null && file.getFilter().equals(grupoUnidadeGestao.getCdGrupoUnidadeGestao())) {
                            // In the up-to-date view, the first up-to-date workflow file of the
                            // client is the only file added, the group becomes alwaysSync and the
                            // loop stops. Up-to-date metadata and panorama files are skipped: a
                            // client with an up-to-date metadata file and an up-to-date workflow
                            // gets a group with just the workflow.
                            if (atualizados && file.getType() == File.Type.WORKFLOW && file.isUptodate()) {
                                grupo.setAlwaysSync(true);
                                grupo.getFiles().add(file);
                                break;
                            } else if (!file.isUptodate() && !atualizados) {
                                if (!grupo.isAlwaysSync() && file.getType() == File.Type.WORKFLOW) {
                                    grupo.setAlwaysSync(true);
                                }
                                grupo.getFiles().add(file);
                            }
                        }
                    }
                }
                if (!grupo.getFiles().isEmpty()) grupos.add(grupo);
            }
            // Grupo must be Comparable for this call; its compareTo sets the order of the client
            // groups.
            Collections.sort(grupos);
        } else {
            // Outside multiclient mode, each group is built over all files of its type, pending
            // and up to date alike.
            Grupo grupo_metadado = createGrupo(GISagriApplication.getAppContext().getString(R.string.metadados), files, false, File.Type.METADADO_DB);
            Grupo grupo_panorama = createGrupo(GISagriApplication.getAppContext().getString(R.string.sync_tit_sync_insights), files, false, File.Type.PANORAMA);
            Grupo grupo_workflow = createGrupo(GISagriApplication.getAppContext().getString(R.string.workflow), files, false, File.Type.WORKFLOW);

            // Only the up-to-date view adds anything: a group is added once per up-to-date file of
            // its type, so it can appear repeatedly, and createBloco's uniqueGroupsList collapses
            // the repeats. With atualizados false the result is empty.
            for (File file : files) {
                switch (file.getType()) {
                    case METADADO_DB:
                        if (!grupo_metadado.getFiles().isEmpty()) {
                            if (file.isUptodate() && atualizados) {
                                // Metadata and workflow groups are marked alwaysSync; the panorama
                                // group is not.
                                grupo_metadado.setAlwaysSync(true);
                                grupos.add(grupo_metadado);
                            }
                        }
                        break;
                    case PANORAMA:
                        if (!grupo_panorama.getFiles().isEmpty()) {
                            if (file.isUptodate() && atualizados) {
                                grupos.add(grupo_panorama);
                            }
                        }
                        break;
                    case WORKFLOW:
                        if (!grupo_workflow.getFiles().isEmpty()) {
                            if (file.isUptodate() && atualizados) {
                                grupo_workflow.setAlwaysSync(true);
                                grupos.add(grupo_workflow);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return grupos;
    }

    /**
     * Folds cube files that share a name into the first of them. Each other CUBO file with the
     * same name and a different id is added to that file's fragments and removed from the list.
     * Example: cubes [id 1 "A", id 2 "A", id 3 "B"] leave [id 1 with fragment id 2, id 3].
     * Exceptions are logged and leave the list partly processed.
     */
    private void createFileFragments(ArrayList<File> files) {
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);

                if (file.getType() == File.Type.CUBO) {
                    for (File fileItem : files) {
                        // Removed files always follow index i, since an earlier cube with the same
                        // name would already have absorbed this one, so the loop index stays valid
                        // after removal.
                        if (fileItem.getType() == File.Type.CUBO && !file.getId().equals(fileItem.getId()) && file.getName().equals(fileItem.getName())) {
                            file.getFragments().add(fileItem);
                        }
                    }

                    if (file.getFragments() != null && file.getFragments().size() > 0) {
                        // removeAll drops elements by equals, so every list entry equal to a
                        // fragment is removed.
                        files.removeAll(file.getFragments());
                    }

                }
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "createFileFragments", ex);
        }
    }

    /**
     * Result callback for checkForUpdates: the parsed file list on success, or a message on
     * failure. onSuccessCallBack is called at most once per request, and not after the request's
     * fail listener has run.
     */
    public interface SyncDoneListener {
        void onSuccessCallBack(ArrayList<File> files);

        void onFailureCallBack(String message);
    }
}

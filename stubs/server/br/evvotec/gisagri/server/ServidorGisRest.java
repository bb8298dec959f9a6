// Replaces the app's backend (GisRest) in tests: the server itself, started in-process on the
// loopback address on a free port.
package br.evvotec.gisagri.server;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.server.Catalogo.Conteudo;
import br.evvotec.gisagri.server.Catalogo.Item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's backend for tests. It answers at the paths of PreferenceManager's CAMINHOS below
 * {@link #baseUrl()}, which tests store as the environment's baseUrl (URL_GIS_REST):
 * <ul>
 *     <li>the token API: every answer is HTTP 200 with {"ResultCode", "Result"}, errors included,
 *     with utils.ResultCode's numbers; calls after login need header Token (the access token);</li>
 *     <li>the legacy API: plain JSON, no authentication;</li>
 *     <li>files: "api/Files/..." (header Token = the refresh token) and "api/Legacy/Files/...",
 *     GET and HEAD (200 when the file exists, 404 otherwise), no redirects.</li>
 * </ul>
 * Answers come from the store (users, and what the app sent) and the data folder ({@link Catalogo}).
 * It also plays Microsoft Graph's "v1.0/me" for the access tokens of {@link #tokenMicrosoft}, and
 * ArcGIS Online's portal below "sharing/rest/" ({@link PortalArcGIS}).
 */
public class ServidorGisRest {

    // utils.ResultCode
    static final int SUCCESS = 0;
    static final int INVALID_CREDENTIALS = 1;
    static final int TOKEN_INVALID = 2;
    static final int TOKEN_EXPIRED = 3;
    static final int TOKEN_REQUIRED = 4;
    static final int UNKNOW_ERROR = -1;

    // The types the first download of a user (and so GetDownloadSize) takes
    private static final List<String> TIPOS_PRIMEIRO_ACESSO = Arrays.asList("METADADO_DB", "LOCALIDADE_DB",
            "PANORAMA", "WORKFLOW", "CERCAS_VIRTUAIS", "ROTA");

    static class ErroApi extends Exception {
        final int codigo;
        final JsonElement resultado;

        ErroApi(int codigo, String mensagem) {
            this(codigo, new JsonPrimitive(mensagem));
        }

        ErroApi(int codigo, JsonElement resultado) {
            super(resultado.isJsonPrimitive() ? resultado.getAsString() : resultado.toString());
            this.codigo = codigo;
            this.resultado = resultado;
        }
    }

    private interface Chamada {
        JsonElement responder() throws Exception;
    }

    private interface ChamadaAutenticada {
        JsonElement responder(JsonObject usuario) throws Exception;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer servidor;
    private ExecutorService executor;
    private File pasta;
    private Estado estado;
    private Catalogo catalogo;
    private Tokens tokens;
    private PortalArcGIS portal;
    private String baseUrl;

    // *********************************************************************************************
    // For tests

    /**
     * Starts on a free port, with its store and files in dataFolder. Returns the base URL.
     */
    public String start(File dataFolder) throws IOException {
        pasta = dataFolder;
        pasta.mkdirs();
        estado = new Estado(pasta);
        catalogo = new Catalogo(pasta);
        tokens = new Tokens(estado.chave());
        portal = new PortalArcGIS(catalogo);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        servidor = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ServidorGisRest");
            t.setDaemon(true);
            return t;
        });
        servidor.setExecutor(executor);
        servidor.createContext("/", this::atender);
        servidor.start();

        String host = loopback.getHostAddress();
        baseUrl = "http://" + (loopback instanceof Inet6Address ? "[" + host + "]" : host) + ":"
                + servidor.getAddress().getPort() + "/";
        return baseUrl;
    }

    public void stop() {
        if (servidor != null)
            servidor.stop(0);
        if (executor != null)
            executor.shutdownNow();
        servidor = null;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * Adds (or replaces, by login or code) a user. The password is kept as the app sends it.
     */
    public UsuarioServidor addUser(String login, String password, String nome, long cdUsuario) {
        synchronized (estado) {
            JsonArray usuarios = estado.colecao("usuarios");
            for (int i = usuarios.size() - 1; i >= 0; i--) {
                JsonObject u = usuarios.get(i).getAsJsonObject();
                if (u.get("login").getAsString().equals(login) || u.get("cdUsuario").getAsLong() == cdUsuario)
                    usuarios.remove(i);
            }
            JsonObject usuario = obj("login", login, "senha", password, "nome", nome, "cdUsuario", cdUsuario,
                    "grupos", new JsonArray(), "preferencias", new JsonArray());
            usuarios.add(usuario);
            estado.salvar();
            return new UsuarioServidor(estado, usuario);
        }
    }

    /**
     * The access token that Microsoft's sign-in hands the app for the account of that e-mail:
     * Graph's "v1.0/me" (played here) answers that e-mail as the userPrincipalName.
     */
    public String tokenMicrosoft(String email) {
        return tokens.emitirMicrosoft(email);
    }

    /**
     * Writes a file at a path of the data folder (see {@link Catalogo} for the layout).
     */
    public File putFile(String relativePath, byte[] bytes) throws IOException {
        File f = new File(pasta, relativePath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    public File putFile(String relativePath, File source) throws IOException {
        File f = new File(pasta, relativePath);
        f.getParentFile().mkdirs();
        Files.copy(source.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /**
     * A copy of what the server stored: "eventos", "acoes", "workflows", "solicitacoes", "edicoes" or "usuarios".
     */
    public List<JsonObject> records(String colecao) {
        synchronized (estado) {
            List<JsonObject> copia = new ArrayList<>();
            for (JsonElement e : estado.colecao(colecao))
                copia.add(e.getAsJsonObject().deepCopy());
            return copia;
        }
    }

    // *********************************************************************************************
    // Dispatch (paths as in PreferenceManager.CAMINHOS)

    private void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath().substring(1);
            String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement c = texto.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(texto);
            Map<String, String> q = query(ex);

            if (caminho.startsWith("api/Files/")) {
                try {
                    usuarioDoToken(ex.getRequestHeaders().getFirst("Token"), Tokens.REFRESH);
                } catch (ErroApi e) {
                    enviar(ex, 401, e.getMessage().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                arquivo(ex, catalogo.conteudo(caminho.substring("api/Files/".length())));
                return;
            }
            if (caminho.startsWith("api/Legacy/Files/")) {
                arquivo(ex, catalogo.conteudoLegado(caminho.substring("api/Legacy/Files/".length())));
                return;
            }
            if (caminho.startsWith("api/Legacy/CubeFiles/")) {
                arquivo(ex, catalogo.conteudo("CUBO/" + caminho.substring("api/Legacy/CubeFiles/".length())));
                return;
            }

            if (caminho.equals("v1.0/me")) {
                contaMicrosoft(ex);
                return;
            }
            if (caminho.startsWith("sharing/rest/")) {
                portal(ex, caminho.substring("sharing/rest/".length()), q);
                return;
            }

            synchronized (estado) {
                switch (caminho) {
                    // Token API: autenticação
                    case "api/Auth/Login":
                        envelope(ex, () -> login(c.getAsJsonObject()));
                        return;
                    case "api/Auth/RenewToken":
                        envelope(ex, () -> renovar(ex.getRequestHeaders().getFirst("RefreshToken")));
                        return;
                    // Path of AbstractGisRestSecurity's fixed LoginADFS URL
                    case "gisrest_2/api/Auth/LoginADFS":
                        envelope(ex, () -> loginEmail(c.getAsJsonObject()));
                        return;
                    // Token API: sync center
                    case "api/SyncCenter/Metadata":
                        autenticado(ex, this::metadados);
                        return;
                    case "api/SyncCenter/MetadataEdit":
                        autenticado(ex, u -> gruposEdicao(cd(u)));
                        return;
                    case "api/SyncCenter/CheckForUpdates":
                        autenticado(ex, this::arquivos);
                        return;
                    case "api/SyncCenter/Maps":
                        autenticado(ex, this::mapasParaDownload);
                        return;
                    case "api/SyncCenter/DownloadSize":
                        autenticado(ex, this::tamanhoDownload);
                        return;
                    case "api/SyncCenter/Events":
                        autenticado(ex, u -> receberEvento(c.getAsJsonObject(), u));
                        return;
                    case "api/GISagriLink/ApplicationData":
                        autenticado(ex, u -> dadosAplicacao(c.getAsJsonObject(), true));
                        return;
                    // Token API: workflow
                    case "api/Workflow/Database":
                        autenticado(ex, u -> bancoWorkflow());
                        return;
                    case "api/Workflow/Start":
                        autenticado(ex, u -> iniciarWorkflow(c.getAsJsonObject(), u));
                        return;
                    case "api/Workflow/CompleteTask":
                        autenticado(ex, u -> concluirTarefa(c.getAsJsonObject()));
                        return;
                    case "api/Workflow/Status":
                        autenticado(ex, u -> statusWorkflows(c.getAsJsonObject()));
                        return;
                    // API legada
                    case "api/Legacy/Login":
                        json(ex, loginLegado(c.getAsJsonObject()));
                        return;
                    case "api/Legacy/CubeMapRelations":
                        json(ex, relacoesCubos());
                        return;
                    case "api/Legacy/ActiveMaps":
                        json(ex, mapasAtivos());
                        return;
                    case "api/Legacy/Basemaps":
                        json(ex, basemaps(false));
                        return;
                    case "api/Legacy/CubeColumns":
                        json(ex, colunasCubos());
                        return;
                    case "api/Legacy/UserMaps":
                        json(ex, mapasDoUsuario(Long.parseLong(q.get("cdUsuario"))));
                        return;
                    case "api/Legacy/Actions":
                        json(ex, receberAcoes(c.getAsJsonObject()));
                        return;
                    case "api/Legacy/AGSAuthentication":
                        json(ex, credencialAgs());
                        return;
                    case "api/Legacy/MapUpdates":
                        json(ex, dataMapa(q.get("cdMapa")));
                        return;
                    case "api/Legacy/CubeUpdates":
                        json(ex, dataCubos(q.get("cdMapa")));
                        return;
                    case "api/Legacy/Maps":
                        json(ex, mapasLegado(Long.parseLong(q.get("cdUsuario"))));
                        return;
                    case "api/Legacy/Cubes":
                        json(ex, listaCubos());
                        return;
                    case "api/Legacy/CubeDownloadInfo":
                        json(ex, infoCubos(q.get("cdMapaRuntimeGerado")));
                        return;
                    case "api/Legacy/CubesToDownload":
                        json(ex, cubosParaDownload(texto(c.getAsJsonObject(), "cdMapaRuntimeGerado")));
                        return;
                    case "api/Legacy/Events":
                        json(ex, eventoLegado(c.getAsJsonObject()));
                        return;
                    case "api/Legacy/Events/Check":
                        json(ex, eventosRecebidos(c.getAsJsonObject()));
                        return;
                    case "api/Legacy/WorkflowMaps":
                        json(ex, mapasWorkflow());
                        return;
                    case "api/Legacy/GISagriLink/ApplicationData":
                        json(ex, dadosAplicacaoLegado(c.getAsJsonObject()));
                        return;
                    case "api/Legacy/Solicitation":
                        json(ex, solicitacao(c.getAsJsonObject()));
                        return;
                }
                if (caminho.startsWith("api/SyncCenter/Maps/")) {
                    autenticado(ex, u -> infoMapa(caminho.substring("api/SyncCenter/Maps/".length()), u));
                } else if (caminho.startsWith("api/Legacy/MapBasemaps/")) {
                    json(ex, basemapsDoMapa(caminho.substring("api/Legacy/MapBasemaps/".length())));
                } else if (caminho.startsWith("api/Legacy/EditServices/")) {
                    json(ex, obj("message", gruposEdicao(Long.parseLong(caminho.substring("api/Legacy/EditServices/".length())))));
                } else if (caminho.startsWith("FeatureServer/")) {
                    servicoDeFeicoes(ex, caminho.substring("FeatureServer/".length()), texto);
                } else if (caminho.startsWith("api/Legacy/UserPreferences/")) {
                    json(ex, preferenciasLegado(Long.parseLong(caminho.substring("api/Legacy/UserPreferences/".length()))));
                } else {
                    enviar(ex, 404, ("Sem rota: " + caminho).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            enviar(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void autenticado(HttpExchange ex, ChamadaAutenticada chamada) throws IOException {
        envelope(ex, () -> chamada.responder(usuarioDoToken(ex.getRequestHeaders().getFirst("Token"), Tokens.TOKEN)));
    }

    private void envelope(HttpExchange ex, Chamada chamada) throws IOException {
        JsonObject resposta = new JsonObject();
        try {
            JsonElement resultado = chamada.responder();
            resposta.addProperty("ResultCode", SUCCESS);
            resposta.add("Result", resultado);
        } catch (ErroApi e) {
            resposta.addProperty("ResultCode", e.codigo);
            resposta.add("Result", e.resultado);
        } catch (Exception e) {
            resposta.addProperty("ResultCode", UNKNOW_ERROR);
            resposta.addProperty("Result", String.valueOf(e));
        }
        json(ex, resposta);
    }

    private JsonObject usuarioDoToken(String token, String tipo) throws ErroApi {
        if (token == null || token.isEmpty())
            throw new ErroApi(TOKEN_REQUIRED, "Token não informado");
        JsonObject usuario = estado.usuario(tokens.validar(token, tipo));
        if (usuario == null)
            throw new ErroApi(TOKEN_INVALID, "Usuário do token não encontrado");
        return usuario;
    }

    // *********************************************************************************************
    // Token API: autenticação

    /** The stored user whose login and password the body gives, or null. */
    private JsonObject credenciais(JsonObject corpo) {
        JsonObject usuario = estado.buscar("usuarios", "login", texto(corpo, "login"));
        return usuario != null && usuario.get("senha").getAsString().equals(texto(corpo, "password")) ? usuario : null;
    }

    private JsonElement login(JsonObject corpo) throws ErroApi {
        JsonObject usuario = credenciais(corpo);
        if (usuario == null)
            throw new ErroApi(INVALID_CREDENTIALS, obj("Message", "Usuário ou senha inválidos"));
        return sessao(usuario);
    }

    private JsonElement loginEmail(JsonObject corpo) throws ErroApi {
        JsonObject usuario = estado.buscar("usuarios", "email", texto(corpo, "email"));
        if (usuario == null)
            throw new ErroApi(INVALID_CREDENTIALS, obj("Message", "E-mail não cadastrado"));
        JsonObject sessao = sessao(usuario);
        sessao.add("login", usuario.get("login"));
        return sessao;
    }

    private JsonObject sessao(JsonObject usuario) {
        return obj("Token", tokens.emitir(usuario, Tokens.TOKEN), "RefreshToken", tokens.emitir(usuario, Tokens.REFRESH),
                "GrupoUnidadeGestao", usuario.get("grupos"));
    }

    private JsonElement renovar(String refreshToken) throws ErroApi {
        JsonObject usuario = usuarioDoToken(refreshToken, Tokens.REFRESH);
        return obj("Token", tokens.emitir(usuario, Tokens.TOKEN), "RefreshToken", tokens.emitir(usuario, Tokens.REFRESH));
    }

    /**
     * Microsoft Graph's "v1.0/me": the account of the bearer access token, else HTTP 401.
     */
    private void contaMicrosoft(HttpExchange ex) throws IOException {
        String autorizacao = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        try {
            // Only userPrincipalName is answered, taken from the token's upn claim, whereas
            // Microsoft Graph's v1.0/me returns a full user object for the signed-in account (id,
            // displayName, mail and more).
            json(ex, obj("userPrincipalName", tokens.claims(autorizacao.replaceFirst("^Bearer ", ""), Tokens.MICROSOFT).get("upn")));
        } catch (ErroApi e) {
            enviar(ex, 401, gson.toJson(obj("error", obj("code", "InvalidAuthenticationToken", "message", e.getMessage())))
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private void portal(HttpExchange ex, String caminho, Map<String, String> q) throws IOException {
        String[] partes = caminho.split("/");
        if (caminho.equals("portals/self"))
            json(ex, portal.self());
        else if (caminho.equals("search"))
            json(ex, portal.buscar(q.getOrDefault("q", ""), q.getOrDefault("sortField", ""), q.get("sortOrder")));
        else if (caminho.startsWith("content/items/") && partes.length == 6 && partes[3].equals("info") && partes[4].equals("thumbnail"))
            arquivo(ex, portal.miniatura(partes[2], partes[5]));
        else
            enviar(ex, 404, ("Sem rota: " + caminho).getBytes(StandardCharsets.UTF_8));
    }

    // *********************************************************************************************
    // Token API: sync center

    private JsonElement metadados(JsonObject usuario) throws IOException {
        JsonArray mapaBasemap = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA"))
            for (JsonElement basemap : mapa.lista("basemaps"))
                mapaBasemap.add(obj("CD_BASEMAP_OFFLINE", basemap.getAsInt(), "MAP_ID", mapa.id));
        JsonArray mapaWorkflow = new JsonArray();
        for (Item workflow : catalogo.itens("WORKFLOW"))
            for (JsonElement processo : workflow.lista("processos"))
                mapaWorkflow.add(obj("PROCESS_KEY", processo.getAsString(), "ID_WORKFLOW_MAPA_GERADO", workflow.id,
                        "MAP_FILTER", workflow.texto("mapFilter", "")));

        return obj("user_preferences", usuario.get("preferencias"),
                "maps", mapasAtivos(),
                "basemaps", basemaps(true),
                "relationship", obj("map_user", mapasDoUsuario(cd(usuario)), "map_cubo", relacoesCubos(), "map_basemap", mapaBasemap,
                        "map_workflow", mapaWorkflow),
                "cubos", obj("columns", colunasCubos()));
    }

    private JsonArray gruposEdicao(long cdUsuario) throws IOException {
        JsonArray grupos = new JsonArray();
        for (Item grupo : catalogo.itens("EDITAVEIS"))
            if (grupo.visivelPara(cdUsuario))
                grupos.add(obj("CD_GRP_EDIT", Long.parseLong(grupo.id), "NM_GRP_EDIT", grupo.nome(), "CD_USUARIO", cdUsuario,
                        "URL_FSERVICE", grupo.texto("url", "")));
        return grupos;
    }

    /**
     * CheckForUpdates: models.File items, url relative to DownloadFile.
     */
    private JsonElement arquivos(JsonObject usuario) throws IOException {
        JsonArray arquivos = new JsonArray();
        for (String tipo : Catalogo.TIPOS_ARQUIVO) {
            for (Item item : catalogo.itens(tipo)) {
                Conteudo c = catalogo.conteudo(item);
                if (c == null || !disponivel(item, usuario))
                    continue;
                arquivos.add(obj("id", item.id, "type", tipo, "filter", item.filtro, "url", item.caminho(), "name", item.nome(),
                        "metadata", metadados(item, c).toString(),
                        "info", obj("size", c.bytes.length, "hash", c.hash(), "date", Catalogo.data(c.data))));
            }
        }
        return arquivos;
    }

    private JsonElement mapasParaDownload(JsonObject usuario) throws IOException {
        JsonArray mapas = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA"))
            if (mapa.arquivo != null && mapa.visivelPara(cd(usuario)))
                mapas.add(obj("id", mapa.id, "name", mapa.nome(), "description", mapa.texto("description", ""),
                        "extent", mapa.descricao.get("extent")));
        return mapas;
    }

    private JsonElement infoMapa(String id, JsonObject usuario) throws Exception {
        Item mapa = catalogo.item("MAPA", id);
        Conteudo c = mapa == null || !mapa.visivelPara(cd(usuario)) ? null : catalogo.conteudo(mapa);
        if (c == null)
            throw new ErroApi(UNKNOW_ERROR, "Mapa " + id + " não encontrado");

        JsonArray dependencias = new JsonArray();
        List<Item> itens = new ArrayList<>();
        for (JsonElement basemap : mapa.lista("basemaps"))
            itens.add(catalogo.item("BASEMAP", basemap.getAsString()));
        itens.addAll(cubosDoMapa(mapa));
        for (Item item : itens) {
            Conteudo d = item == null ? null : catalogo.conteudo(item);
            if (d != null)
                dependencias.add(obj("id", item.id, "name", item.nome(), "type", item.tipo, "url", url(item.caminho(), true),
                        "size", d.bytes.length, "hash", d.hash(), "metadata", metadados(item, d).toString()));
        }
        return obj("id", mapa.id, "name", mapa.nome(), "description", mapa.texto("description", ""),
                "url", url(mapa.caminho(), true), "mapSize", c.bytes.length, "hash", c.hash(),
                "metadata", metadados(mapa, c).toString(), "extent", mapa.descricao.get("extent"),
                "dependencies", dependencias);
    }

    private JsonElement tamanhoDownload(JsonObject usuario) throws IOException {
        long base = 0;
        TreeMap<Integer, Long> filtros = new TreeMap<>();
        for (String tipo : TIPOS_PRIMEIRO_ACESSO) {
            for (Item item : catalogo.itens(tipo)) {
                Conteudo c = catalogo.conteudo(item);
                if (c == null || !disponivel(item, usuario))
                    continue;
                if (item.filtro == null)
                    base += c.bytes.length;
                else
                    filtros.merge(item.filtro, (long) c.bytes.length, Long::sum);
            }
        }
        JsonArray lista = new JsonArray();
        for (Map.Entry<Integer, Long> filtro : filtros.entrySet())
            lista.add(obj("id", filtro.getKey(), "size", filtro.getValue()));
        return obj("size", base, "filters", lista);
    }

    private JsonElement receberEvento(JsonObject evento, JsonObject usuario) throws ErroApi {
        if (texto(evento, "guid") == null)
            throw new ErroApi(UNKNOW_ERROR, "Evento sem guid");
        // The app keeps the event's id on this server (EventoSyncItemDAO.saveEventHistory)
        return guardarEvento(evento, cd(usuario)).get("idServidor");
    }

    /**
     * GISagriLink's application config; token API urls are relative to DownloadFile, legacy ones
     * absolute.
     */
    private JsonElement dadosAplicacao(JsonObject corpo, boolean token) throws Exception {
        String appId = texto(corpo, "app_id");
        Item app = appId == null ? null : catalogo.item("GISAGRILINK", appId);
        if (app == null || !app.texto("key", "").equals(texto(corpo, "app_key")))
            throw new ErroApi(UNKNOW_ERROR, "Aplicação não encontrada");
        Conteudo mapa = catalogo.conteudo(app.texto("mapa", ""));
        Item basemap = catalogo.item("BASEMAP", app.texto("basemap", ""));
        if (mapa == null || basemap == null)
            throw new ErroApi(UNKNOW_ERROR, "Mapa ou mapa base da aplicação não encontrado");

        JsonObject config = obj(
                "mapa", obj("cd_gisagri_link_mapa_gerado", (int) (mapa.data / 1000), "cd_gisagri_link_mapa", app.descricao.get("cdMapa"),
                        "url", url(app.texto("mapa", ""), token), "creation_time", Catalogo.data(mapa.data),
                        "app", obj("id", app.id, "key", app.texto("key", ""), "name", app.nome())),
                "layer", app.descricao.get("layer"),
                "layer_extra", app.descricao.get("layer_extra"),
                "basemap", obj("cd_basemap", Integer.parseInt(basemap.id), "name", basemap.nome(), "url", url(basemap.caminho(), token)));
        if (app.descricao.has("routes"))
            config.add("routes", obj("url", url(app.texto("routes", ""), token)));
        return config;
    }

    // *********************************************************************************************
    // Token API: workflow

    private JsonElement bancoWorkflow() throws IOException, ErroApi {
        String caminho = "evvotechub/workflow.zip";
        if (catalogo.conteudo(caminho) == null)
            throw new ErroApi(UNKNOW_ERROR, "Banco do workflow não encontrado");
        return new JsonPrimitive(caminho);
    }

    /**
     * Starts an instance of the process at its first task; the same guidId gives the same instance.
     */
    private JsonElement iniciarWorkflow(JsonObject corpo, JsonObject usuario) throws Exception {
        String processo = texto(corpo, "processDefinitionId");
        JsonObject instancia = estado.buscar("workflows", "guidId", texto(corpo, "guidId"));
        if (instancia == null) {
            JsonArray tarefas = catalogo.tarefas(processo);
            if (tarefas == null)
                throw erroWorkflow("Processo " + processo + " não encontrado");
            JsonArray workflows = estado.colecao("workflows");
            instancia = obj("Id", UUID.randomUUID().toString(), "Identification", String.format(Locale.US, "%06d", workflows.size() + 1),
                    "processDefinitionId", processo, "guidId", corpo.get("guidId"), "cdUsuario", cd(usuario),
                    "tarefas", tarefas, "tarefaAtual", 0, "concluidas", new JsonArray(),
                    "scopes", corpo.get("scopes"), "geometries", corpo.get("geometries"), "inicio", Catalogo.data(System.currentTimeMillis()));
            workflows.add(instancia);
            estado.salvar();
        }
        return obj("Id", instancia.get("Id"), "Status", "sucesso", "Identification", instancia.get("Identification"));
    }

    /**
     * Completes the instance's current task (its taskKey must be the one sent); after the last one
     * the instance has ended.
     */
    private JsonElement concluirTarefa(JsonObject corpo) throws ErroApi {
        JsonObject instancia = estado.buscar("workflows", "Id", texto(corpo, "processInstanceId"));
        if (instancia == null)
            throw erroWorkflow("Instância " + texto(corpo, "processInstanceId") + " não encontrada");
        JsonArray tarefas = instancia.getAsJsonArray("tarefas");
        int atual = instancia.get("tarefaAtual").getAsInt();
        if (atual >= tarefas.size())
            throw erroWorkflow("O processo já foi encerrado");
        String taskKey = tarefas.get(atual).getAsJsonObject().get("taskKey").getAsString();
        if (!taskKey.equals(texto(corpo, "taskKey")))
            throw erroWorkflow("A tarefa atual do processo é " + taskKey);

        instancia.getAsJsonArray("concluidas").add(obj("taskKey", taskKey, "variables", corpo.get("variables"),
                "data", Catalogo.data(System.currentTimeMillis())));
        instancia.addProperty("tarefaAtual", atual + 1);
        estado.salvar();
        return new JsonPrimitive(true);
    }

    /**
     * TaskName is the current task, or the last one once the instance has ended.
     */
    private JsonElement statusWorkflows(JsonObject corpo) {
        JsonArray status = new JsonArray();
        for (JsonElement id : corpo.getAsJsonArray("ids")) {
            JsonObject instancia = estado.buscar("workflows", "Id", id.getAsString());
            if (instancia == null)
                continue;
            JsonArray tarefas = instancia.getAsJsonArray("tarefas");
            int atual = instancia.get("tarefaAtual").getAsInt();
            boolean encerrado = atual >= tarefas.size();
            String tarefa = tarefas.size() == 0 ? ""
                    : tarefas.get(Math.min(atual, tarefas.size() - 1)).getAsJsonObject().get("name").getAsString();
            status.add(obj("Id", instancia.get("Id"), "TaskName", tarefa,
                    "Status", obj("Ended", String.valueOf(encerrado), "Suspended", "false")));
        }
        return status;
    }

    /**
     * EvvotecHub reads a failed workflow call's message from {"Exception": "{\"Message\": ...}"}.
     */
    private static ErroApi erroWorkflow(String mensagem) {
        return new ErroApi(UNKNOW_ERROR, obj("Exception", obj("Message", mensagem).toString()));
    }

    // *********************************************************************************************
    // API legada

    private JsonElement loginLegado(JsonObject corpo) {
        JsonObject usuario = credenciais(corpo);
        if (usuario == null)
            return obj("success", 0, "message", "Usuário ou senha inválidos");
        JsonObject mensagem = obj("login", usuario.get("login"), "nome", usuario.get("nome"), "cdUsuario", usuario.get("cdUsuario"),
                "cdUnidadeGestao", usuario.get("cdUnidadeGestao"));
        return obj("success", 1, "message", mensagem.toString());
    }

    private JsonArray relacoesCubos() throws IOException {
        JsonArray relacoes = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA"))
            for (JsonElement cdRelatorio : mapa.lista("cubos"))
                relacoes.add(obj("CD_RELATORIO", cdRelatorio.getAsInt(), "CD_RUNTIME_MAPA_GERADO", mapa.id));
        return relacoes;
    }

    private JsonElement mapasAtivos() throws IOException {
        JsonArray mapas = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA"))
            mapas.add(obj("CD_MAPA_RUNTIME", mapa.id));
        return mapas;
    }

    private JsonArray basemaps(boolean token) throws IOException {
        JsonArray basemaps = new JsonArray();
        for (Item basemap : catalogo.itens("BASEMAP")) {
            Conteudo c = catalogo.conteudo(basemap);
            if (c != null)
                basemaps.add(limites(obj("CD_BASEMAP_OFFLINE", Integer.parseInt(basemap.id), "DATA_CRIACAO_ARQUIVO", Catalogo.data(c.data),
                        "DCR_NOME", basemap.nome(), "DCR_PATH", url(basemap.caminho(), token)), catalogo.extentBasemap(basemap)));
        }
        return basemaps;
    }

    private JsonArray colunasCubos() throws IOException {
        JsonArray colunas = new JsonArray();
        for (Item cubo : catalogo.itens("CUBO")) {
            for (JsonElement coluna : cubo.lista("colunas")) {
                JsonObject c = coluna.getAsJsonObject().deepCopy();
                c.add("CUBO_PK", cubo.info().get("cdRelatorio"));
                colunas.add(c);
            }
        }
        return colunas;
    }

    private JsonElement mapasDoUsuario(long cdUsuario) throws IOException {
        JsonArray mapas = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA"))
            if (mapa.visivelPara(cdUsuario))
                mapas.add(obj("CD_RUNTIME_MAPA_GERADO", mapa.id));
        return mapas;
    }

    private JsonElement receberAcoes(JsonObject corpo) {
        if (!corpo.has("acoes"))
            return obj("success", false, "msg", "Nenhuma ação informada");
        JsonArray acoes = corpo.getAsJsonArray("acoes");
        for (JsonElement acao : acoes)
            estado.colecao("acoes").add(acao);
        estado.salvar();
        return obj("success", true, "msg", acoes.size() + " ações recebidas");
    }

    /**
     * An edit group's feature service (its URL_FSERVICE is {@code <baseUrl>FeatureServer/<id>}), from its replica
     * EDITAVEIS/<id>.geodatabase in the map stand-in's format: {@code <id>} describes it (syncEnabled, unless
     * EDITAVEIS/<id>.json says "syncEnabled": false; its layers from the file's GDB_ServiceItems),
     * {@code <id>/replica} answers the file, and {@code <id>/sync} stores the edits sent in "edicoes"
     * ({"servico", "edits"}).
     */
    private void servicoDeFeicoes(HttpExchange ex, String resto, String corpo) throws IOException {
        String[] partes = resto.split("/");
        File replica = new File(pasta, "EDITAVEIS/" + partes[0] + ".geodatabase");
        if (!replica.isFile()) {
            enviar(ex, 404, ("Sem serviço: " + resto).getBytes(StandardCharsets.UTF_8));
        } else if (partes.length == 1) {
            JsonArray camadas = new JsonArray();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(replica.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT ItemInfo FROM GDB_ServiceItems", null)) {
                while (c.moveToNext()) {
                    JsonObject info = JsonParser.parseString(c.getString(0)).getAsJsonObject();
                    camadas.add(obj("id", info.get("id"), "name", info.get("name")));
                }
            } finally {
                db.close();
            }
            json(ex, obj("syncEnabled", !"false".equals(catalogo.item("EDITAVEIS", partes[0]).texto("syncEnabled", "true")), "layers", camadas));
        } else if (partes[1].equals("replica")) {
            enviar(ex, 200, Files.readAllBytes(replica.toPath()));
        } else {
            estado.colecao("edicoes").add(obj("servico", partes[0], "edits", JsonParser.parseString(corpo).getAsJsonObject().get("edits")));
            estado.salvar();
            json(ex, obj("success", true));
        }
    }

    /**
     * The ArcGIS Server credential kept beside the store, in .servidor/ags.json (never served).
     */
    private JsonElement credencialAgs() throws IOException {
        File credencial = new File(pasta, ".servidor/ags.json");
        if (!credencial.isFile())
            return obj("success", false, "msg", "Nenhuma credencial do ArcGIS Server cadastrada");
        return obj("success", true, "obj", JsonParser.parseString(new String(Files.readAllBytes(credencial.toPath()), StandardCharsets.UTF_8)));
    }

    private JsonElement dataMapa(String cdMapa) throws IOException {
        JsonArray datas = new JsonArray();
        Item mapa = catalogo.item("MAPA", cdMapa);
        Conteudo c = mapa == null ? null : catalogo.conteudo(mapa);
        if (c != null)
            datas.add(obj("DATA_CRIACAO_ARQUIVO", Catalogo.data(c.data)));
        return datas;
    }

    /**
     * The dates of the map's cubes, newest first.
     */
    private JsonElement dataCubos(String cdMapa) throws IOException {
        List<Long> datas = new ArrayList<>();
        Item mapa = catalogo.item("MAPA", cdMapa);
        for (Item cubo : mapa == null ? new ArrayList<Item>() : cubosDoMapa(mapa)) {
            Conteudo c = catalogo.conteudo(cubo);
            if (c != null)
                datas.add(c.data);
        }
        datas.sort((a, b) -> Long.compare(b, a));
        JsonArray lista = new JsonArray();
        for (long data : datas)
            lista.add(obj("DATA_CRIACAO_ARQUIVO", Catalogo.data(data)));
        return lista;
    }

    private JsonElement mapasLegado(long cdUsuario) throws IOException {
        JsonArray mapas = new JsonArray();
        for (Item mapa : catalogo.itens("MAPA")) {
            Conteudo c = catalogo.conteudo(mapa);
            if (c != null && mapa.visivelPara(cdUsuario))
                mapas.add(limites(obj("CD_MAPA_RUNTIME", mapa.id, "DCR_NOME", mapa.nome(), "DCR_MAPA", mapa.texto("description", ""),
                        "DCR_PATH_ARQUIVO_GERADO", url(mapa.caminho(), false), "DATA_CRIACAO_ARQUIVO", Catalogo.data(c.data)),
                        mapa.descricao.getAsJsonObject("extent")));
        }
        return mapas;
    }

    private JsonElement listaCubos() throws IOException {
        JsonArray cubos = new JsonArray();
        for (Item cubo : catalogo.itens("CUBO"))
            cubos.add(obj("CD_RELATORIO", cubo.info().get("cdRelatorio"), "CD_VISAO", cubo.descricao.get("cdVisao"),
                    "DCR_RELATORIO", cubo.texto("dcrRelatorio", ""), "DCR_NOME_FISICO", cubo.texto("dcrNomeFisico", "")));
        return cubos;
    }

    private JsonElement infoCubos(String cdMapa) throws IOException {
        JsonArray infos = new JsonArray();
        Item mapa = catalogo.item("MAPA", cdMapa);
        for (Item cubo : mapa == null ? new ArrayList<Item>() : cubosDoMapa(mapa)) {
            JsonObject info = cubo.info();
            infos.add(obj("DCR_CAMPO_CUBO", texto(info, "dcrCampoCubo", ""), "DCR_LYR_NOME", texto(info, "dcrLyrNome", ""),
                    "DCR_LYR_CAMPO_REL", texto(info, "dcrLyrCampoRel", ""), "DCR_TBR_NOME", texto(info, "dcrTbrNome", ""),
                    "DCR_TBR_CAMPO_REL", texto(info, "dcrTbrCampoRel", ""), "DCR_NOME_FISICO", cubo.texto("dcrNomeFisico", ""),
                    "CD_VISAO", cubo.descricao.get("cdVisao"), "CD_RELATORIO", info.get("cdRelatorio"),
                    "DCR_CAMPO", texto(info, "dcrCampoIdentify", ""), "NUM_PRIORIDADE", info.get("prioridade")));
        }
        return infos;
    }

    /**
     * The map's cubes that have a file; CUBO is the name UrlDownCubos takes.
     */
    private JsonElement cubosParaDownload(String cdMapa) throws IOException {
        JsonArray cubos = new JsonArray();
        Item mapa = catalogo.item("MAPA", cdMapa);
        for (Item cubo : mapa == null ? new ArrayList<Item>() : cubosDoMapa(mapa)) {
            if (cubo.arquivo != null)
                cubos.add(obj("CUBO", cubo.id, "CD_VISAO", cubo.descricao.get("cdVisao"), "DCR_CAMPO", texto(cubo.info(), "dcrCampoIdentify", ""),
                        "CD_RELATORIO", cubo.info().get("cdRelatorio"), "NUM_PRIORIDADE", cubo.info().get("prioridade")));
        }
        return cubos;
    }

    private JsonElement eventoLegado(JsonObject evento) {
        if (texto(evento, "guid") == null)
            return obj("success", 0, "message", "Evento sem guid");
        guardarEvento(evento, null);
        return obj("success", 1);
    }

    private JsonElement eventosRecebidos(JsonObject corpo) {
        JsonObject recebidos = new JsonObject();
        for (JsonElement guid : corpo.getAsJsonArray("guids"))
            recebidos.addProperty(guid.getAsString(), estado.buscar("eventos", "guid", guid.getAsString()) != null);
        return recebidos;
    }

    private JsonElement mapasWorkflow() throws IOException {
        JsonArray mapas = new JsonArray();
        for (Item mapa : catalogo.itens("WORKFLOW")) {
            Conteudo c = catalogo.conteudo(mapa);
            if (c != null)
                mapas.add(obj("ID_WORKFLOW_MAPA", mapa.id, "DATA_GERACAO", Catalogo.data(c.data), "DCR_URL_DOWNLOAD", url(mapa.caminho(), false),
                        "DCR_LAYER", mapa.texto("dcrLayer", ""), "DCR_CAMPO_PRINCIPAL", mapa.texto("dcrField", ""),
                        "PROCESSES", mapa.lista("processos")));
        }
        return obj("success", true, "message", "", "obj", mapas);
    }

    private JsonElement dadosAplicacaoLegado(JsonObject corpo) throws Exception {
        try {
            return obj("success", true, "message", dadosAplicacao(corpo, false));
        } catch (ErroApi e) {
            return obj("success", false, "message", e.resultado);
        }
    }

    private JsonElement solicitacao(JsonObject corpo) {
        if (texto(corpo, "nome") == null || texto(corpo, "email") == null)
            return obj("success", false, "message", "Informe o nome e o e-mail");
        JsonObject registro = corpo.deepCopy();
        registro.addProperty("recebidoEm", Catalogo.data(System.currentTimeMillis()));
        estado.colecao("solicitacoes").add(registro);
        estado.salvar();
        return obj("success", true, "message", "Solicitação recebida");
    }

    private JsonElement basemapsDoMapa(String cdMapa) throws IOException {
        JsonArray basemaps = new JsonArray();
        Item mapa = catalogo.item("MAPA", cdMapa);
        if (mapa != null)
            for (JsonElement basemap : mapa.lista("basemaps"))
                basemaps.add(obj("CD_BASEMAP_OFFLINE", basemap.getAsInt()));
        return basemaps;
    }

    private JsonElement preferenciasLegado(long cdUsuario) {
        JsonObject usuario = estado.usuario(cdUsuario);
        if (usuario == null)
            return obj("success", false, "msg", "Usuário não encontrado");
        return obj("success", true, "obj", usuario.get("preferencias"), "msg", "");
    }

    // *********************************************************************************************
    // Apoio

    /**
     * Events are kept once per guid; the first copy stays.
     */
    private JsonObject guardarEvento(JsonObject evento, Long cdUsuario) {
        JsonObject salvo = estado.buscar("eventos", "guid", texto(evento, "guid"));
        if (salvo == null) {
            JsonArray eventos = estado.colecao("eventos");
            salvo = evento.deepCopy();
            salvo.addProperty("idServidor", eventos.size() + 1);
            salvo.addProperty("recebidoEm", Catalogo.data(System.currentTimeMillis()));
            if (cdUsuario != null)
                salvo.addProperty("cdUsuarioToken", cdUsuario);
            eventos.add(salvo);
            estado.salvar();
        }
        return salvo;
    }

    /**
     * The description sent as a file's metadata, with what the app also reads there.
     */
    private JsonObject metadados(Item item, Conteudo c) {
        JsonObject metadados = item.descricao.deepCopy();
        metadados.addProperty("name", item.nome());
        switch (item.tipo) {
            case "MAPA":
                metadados.addProperty("description", item.texto("description", ""));
                // MapaDAO stores creationDate as it comes and reads it back as a DB date
                metadados.addProperty("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(c.data)));
                break;
            case "BASEMAP":
                JsonObject extent = catalogo.extentBasemap(item);
                if (extent != null)
                    metadados.add("extent", extent);
                break;
            case "WORKFLOW":
                metadados.addProperty("id", item.id);
                break;
        }
        return metadados;
    }

    private List<Item> cubosDoMapa(Item mapa) throws IOException {
        List<Item> cubos = new ArrayList<>();
        List<Item> todos = catalogo.itens("CUBO");
        for (JsonElement cdRelatorio : mapa.lista("cubos"))
            for (Item cubo : todos)
                if (cubo.info().has("cdRelatorio") && cubo.info().get("cdRelatorio").getAsInt() == cdRelatorio.getAsInt())
                    cubos.add(cubo);
        return cubos;
    }

    private boolean disponivel(Item item, JsonObject usuario) {
        if (!item.visivelPara(cd(usuario)))
            return false;
        if (item.filtro == null)
            return true;
        for (JsonElement grupo : usuario.getAsJsonArray("grupos"))
            if (grupo.getAsJsonObject().get("cdGrupoUnidadeGestao").getAsInt() == item.filtro)
                return true;
        return false;
    }

    private String url(String caminho, boolean token) {
        return token ? baseUrl + "api/Files/" + caminho : baseUrl + "api/Legacy/Files/" + caminho;
    }

    /**
     * UR_X/UR_Y/LL_X/LL_Y of an extent {xMin, yMin, xMax, yMax}; 0 without one.
     */
    private static JsonObject limites(JsonObject destino, JsonObject extent) {
        destino.addProperty("UR_X", extent == null ? 0 : extent.get("xMax").getAsDouble());
        destino.addProperty("UR_Y", extent == null ? 0 : extent.get("yMax").getAsDouble());
        destino.addProperty("LL_X", extent == null ? 0 : extent.get("xMin").getAsDouble());
        destino.addProperty("LL_Y", extent == null ? 0 : extent.get("yMin").getAsDouble());
        return destino;
    }

    private static long cd(JsonObject usuario) {
        return usuario.get("cdUsuario").getAsLong();
    }

    private static String texto(JsonObject o, String chave) {
        return texto(o, chave, null);
    }

    private static String texto(JsonObject o, String chave, String padrao) {
        return o.has(chave) && !o.get(chave).isJsonNull() ? o.get(chave).getAsString() : padrao;
    }

    /**
     * An object from key/value pairs; null values are left out.
     */
    static JsonObject obj(Object... pares) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pares.length; i += 2) {
            String chave = (String) pares[i];
            Object valor = pares[i + 1];
            if (valor instanceof JsonElement)
                o.add(chave, (JsonElement) valor);
            else if (valor instanceof Number)
                o.addProperty(chave, (Number) valor);
            else if (valor instanceof Boolean)
                o.addProperty(chave, (Boolean) valor);
            else if (valor != null)
                o.addProperty(chave, valor.toString());
        }
        return o;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String bruta = ex.getRequestURI().getRawQuery();
        for (String par : bruta == null ? new String[0] : bruta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0)
                q.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private void arquivo(HttpExchange ex, Conteudo c) throws IOException {
        if (c == null) {
            enviar(ex, 404, new byte[0]);
        } else if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            enviar(ex, 200, c.bytes);
        }
    }

    /**
     * The app reads answers in the platform charset, so everything past ASCII goes as \\uXXXX.
     */
    private void json(HttpExchange ex, JsonElement e) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char ch : gson.toJson(e).toCharArray())
            sb.append(ch < 0x80 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        enviar(ex, 200, sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void enviar(HttpExchange ex, int status, byte[] corpo) throws IOException {
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0)
            ex.getResponseBody().write(corpo);
    }
}

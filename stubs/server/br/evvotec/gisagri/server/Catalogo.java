// Replaces the app's backend (GisRest) in tests: what the server's data folder holds.
package br.evvotec.gisagri.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The data folder. One folder per sync-center file type (models.File.Type names), each item named
 * by its id: a file {@code <id>.<ext>}, a folder {@code <id>/} or a zip {@code <id>.zip}, with an
 * optional description {@code <id>.json}. An item is served as {@code <TYPE>/<id>.zip}: the zip
 * itself, else the folder's contents or the single file, zipped when asked for. Size and hash
 * come from those bytes, the date from the newest file's mtime. Description keys:
 * <ul>
 *     <li>METADADO_DB, LOCALIDADE_DB, PANORAMA, WORKFLOW, CERCAS_VIRTUAIS: an id starting with
 *     {@code <n>_} belongs to client group n (the "filter"), or key {@code filter};</li>
 *     <li>MAPA: {@code name, description, extent {xMin, yMin, xMax, yMax}}, and optional
 *     {@code usuarios [cdUsuario]} (absent: every user), {@code basemaps [BASEMAP id]},
 *     {@code cubos [cdRelatorio]};</li>
 *     <li>BASEMAP (numeric id): {@code name}; the extent is the .tpk's tilecache.json extent unless
 *     {@code extent} is given;</li>
 *     <li>CUBO: the app's cube metadata {@code cdVisao, dcrRelatorio, dcrNomeFisico, info
 *     {cdRelatorio, dcrCampoCubo, dcrCampoIdentify, prioridade, dcrLyrNome, dcrLyrCampoRel,
 *     dcrTbrNome, dcrTbrCampoRel}}, and {@code colunas [{COL_PK, NM_COL, DESC_COL, DATA_TYPE,
 *     TIP_AREA_VISUALIZACAO}]};</li>
 *     <li>WORKFLOW (workflow maps): {@code name, dcrLayer, dcrField, processos [processKey],
 *     mapFilter};</li>
 *     <li>CERCAS_VIRTUAIS: {@code geofences [...]}, as the app reads it;</li>
 *     <li>EDITAVEIS (numeric id, description only): {@code name, url} (feature service),
 *     {@code usuarios}; the group's replica {@code <id>.geodatabase} is its feature service, served at
 *     {@code FeatureServer/<id>};</li>
 *     <li>GISAGRILINK (application id, description only): {@code key, name, cdMapa, mapa} (path of
 *     a served file), {@code layer {name, alias}, layer_extra {name, alias}, basemap} (BASEMAP id),
 *     optional {@code routes} (path of a served file).</li>
 * </ul>
 * Besides: {@code evvotechub/workflow.sqlite} (the workflow database) with
 * {@code evvotechub/<processDefinitionId>.json} = {@code {"tarefas": [{"taskKey", "name"}]}} per
 * process; {@code PORTAL/<id>.json} and its thumbnail {@code PORTAL/<id>.<ext>} (ArcGIS Online's
 * items, see PortalArcGIS); {@code .servidor/ags.json} = the ArcGIS Server credential {@code {"mode", "credential"}}
 * of UrlAGSAuthentication (beside the store, not served); and any
 * other file the legacy API names (basecadastro, mapaapoio/, network, ...), found at the root or in
 * a type folder. Names starting with "." are never served.
 */
class Catalogo {

    static final List<String> TIPOS_ARQUIVO = Arrays.asList("METADADO_DB", "LOCALIDADE_DB", "MAPA", "BASEMAP",
            "CUBO", "ROTA", "WORKFLOW", "PANORAMA", "CERCAS_VIRTUAIS");
    private static final List<String> TIPOS_POR_CLIENTE = Arrays.asList("METADADO_DB", "LOCALIDADE_DB",
            "PANORAMA", "WORKFLOW", "CERCAS_VIRTUAIS");
    private static final Pattern PREFIXO_FILTRO = Pattern.compile("^(\\d+)_");
    // The stand-in TileCache's description entry
    private static final String DESCRICAO_TPK = "tilecache.json";

    private final File pasta;

    Catalogo(File pasta) {
        this.pasta = pasta;
    }

    static class Item {
        final String tipo;
        final String id;
        final File arquivo;
        final JsonObject descricao;
        final Integer filtro;

        Item(String tipo, String id, File arquivo, JsonObject descricao) {
            this.tipo = tipo;
            this.id = id;
            this.arquivo = arquivo;
            this.descricao = descricao;
            Matcher m = PREFIXO_FILTRO.matcher(id);
            if (descricao.has("filter"))
                filtro = descricao.get("filter").getAsInt();
            else
                filtro = TIPOS_POR_CLIENTE.contains(tipo) && m.find() ? Integer.valueOf(m.group(1)) : null;
        }

        String caminho() {
            return tipo + "/" + id + ".zip";
        }

        String texto(String chave, String padrao) {
            return descricao.has(chave) ? descricao.get(chave).getAsString() : padrao;
        }

        String nome() {
            return texto("name", id);
        }

        JsonArray lista(String chave) {
            return descricao.has(chave) ? descricao.getAsJsonArray(chave) : new JsonArray();
        }

        JsonObject info() {
            return descricao.has("info") ? descricao.getAsJsonObject("info") : new JsonObject();
        }

        boolean visivelPara(long cdUsuario) {
            if (!descricao.has("usuarios"))
                return true;
            for (JsonElement cd : descricao.getAsJsonArray("usuarios"))
                if (cd.getAsLong() == cdUsuario)
                    return true;
            return false;
        }
    }

    /**
     * Bytes served and the date they carry.
     */
    static class Conteudo {
        final byte[] bytes;
        final long data;

        Conteudo(byte[] bytes, long data) {
            this.bytes = bytes;
            this.data = data;
        }

        String hash() {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                    sb.append(String.format("%02x", b));
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    List<Item> itens(String tipo) throws IOException {
        TreeMap<String, File> arquivos = new TreeMap<>();
        TreeMap<String, File> descricoes = new TreeMap<>();
        File[] fs = new File(pasta, tipo).listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            String nome = f.getName();
            if (nome.startsWith("."))
                continue;
            int ponto = nome.lastIndexOf('.');
            String base = f.isDirectory() || ponto <= 0 ? nome : nome.substring(0, ponto);
            if (f.isFile() && nome.endsWith(".json"))
                descricoes.put(base, f);
            else if (nome.endsWith(".zip") || !arquivos.containsKey(base))
                arquivos.put(base, f);
        }
        TreeSet<String> ids = new TreeSet<>(arquivos.keySet());
        ids.addAll(descricoes.keySet());
        List<Item> itens = new ArrayList<>();
        for (String id : ids) {
            File d = descricoes.get(id);
            JsonObject descricao = d == null ? new JsonObject()
                    : JsonParser.parseString(new String(Files.readAllBytes(d.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            itens.add(new Item(tipo, id, arquivos.get(id), descricao));
        }
        return itens;
    }

    Item item(String tipo, String id) throws IOException {
        for (Item item : itens(tipo))
            if (item.id.equals(id))
                return item;
        return null;
    }

    /**
     * The item's file as served, or null when it has none.
     */
    Conteudo conteudo(Item item) throws IOException {
        return item.arquivo == null ? null : conteudo(item.caminho());
    }

    /**
     * The bytes at a path of the data folder: the file itself, or for "x.zip" the folder "x" or the
     * single file "x.*" zipped. Null when nothing is there.
     */
    Conteudo conteudo(String caminho) throws IOException {
        if (caminho.isEmpty())
            return null;
        for (String parte : caminho.split("/", -1))
            if (parte.isEmpty() || parte.startsWith("."))
                return null;
        File f = new File(pasta, caminho);
        if (f.isFile())
            return new Conteudo(Files.readAllBytes(f.toPath()), f.lastModified());
        if (!caminho.endsWith(".zip"))
            return null;
        File base = new File(pasta, caminho.substring(0, caminho.length() - 4));
        if (base.isDirectory())
            return zipar(base, base.listFiles());
        File[] irmaos = base.getParentFile().listFiles((dir, nome) -> nome.startsWith(base.getName() + ".")
                && !nome.endsWith(".json") && !nome.endsWith(".zip") && new File(dir, nome).isFile());
        if (irmaos == null || irmaos.length == 0)
            return null;
        Arrays.sort(irmaos);
        return zipar(base.getParentFile(), new File[]{irmaos[0]});
    }

    /**
     * Legacy API: the path from the root, else the same name in a type folder.
     */
    Conteudo conteudoLegado(String caminho) throws IOException {
        Conteudo c = conteudo(caminho);
        for (int i = 0; c == null && !caminho.contains("/") && i < TIPOS_ARQUIVO.size(); i++)
            c = conteudo(TIPOS_ARQUIVO.get(i) + "/" + caminho);
        return c;
    }

    /**
     * The files given (folders with their contents), with paths relative to raiz, in name order.
     */
    private Conteudo zipar(File raiz, File[] arquivos) throws IOException {
        TreeMap<String, File> entradas = new TreeMap<>();
        for (File f : arquivos)
            listar(raiz, f, entradas);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long data = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String nome : entradas.keySet()) {
                File f = entradas.get(nome);
                ZipEntry entrada = new ZipEntry(nome);
                entrada.setTime(f.lastModified());
                zip.putNextEntry(entrada);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
                data = Math.max(data, f.lastModified());
            }
        }
        return new Conteudo(bytes.toByteArray(), data);
    }

    private static void listar(File raiz, File f, TreeMap<String, File> entradas) {
        if (f.getName().startsWith("."))
            return;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            for (File filho : fs == null ? new File[0] : fs)
                listar(raiz, filho, entradas);
        } else {
            entradas.put(raiz.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), f);
        }
    }

    /**
     * A basemap's extent {xMin, yMin, xMax, yMax}: its description's, else the extent in its .tpk's
     * tilecache.json, else null.
     */
    JsonObject extentBasemap(Item item) {
        if (item.descricao.has("extent"))
            return item.descricao.getAsJsonObject("extent");
        File tpk = item.arquivo;
        if (tpk != null && tpk.isDirectory()) {
            File[] tpks = tpk.listFiles((dir, nome) -> nome.endsWith(".tpk"));
            tpk = tpks == null || tpks.length == 0 ? null : tpks[0];
        }
        if (tpk == null || !tpk.getName().endsWith(".tpk"))
            return null;
        try (ZipFile zip = new ZipFile(tpk)) {
            ZipEntry entrada = zip.getEntry(DESCRICAO_TPK);
            try (InputStream in = zip.getInputStream(entrada)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                JsonObject e = JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject().getAsJsonObject("extent");
                JsonObject extent = new JsonObject();
                extent.add("xMin", e.get("xmin"));
                extent.add("yMin", e.get("ymin"));
                extent.add("xMax", e.get("xmax"));
                extent.add("yMax", e.get("ymax"));
                return extent;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The process definition's tasks, or null when the process is unknown.
     */
    JsonArray tarefas(String processDefinitionId) throws IOException {
        Conteudo c = processDefinitionId == null ? null : conteudo("evvotechub/" + processDefinitionId + ".json");
        if (c == null)
            return null;
        return JsonParser.parseString(new String(c.bytes, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("tarefas");
    }

    /**
     * Server dates: yyyy-MM-ddTHH:mm:ss.
     */
    static String data(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(millis));
    }
}

// Replaces ArcGIS Online's portal in tests: the item search and thumbnails of the map screen's
// online basemap gallery, answered by the backend replacement's server below "sharing/rest/".
package br.evvotec.gisagri.server;

import static br.evvotec.gisagri.server.ServidorGisRest.obj;

import br.evvotec.gisagri.server.Catalogo.Conteudo;
import br.evvotec.gisagri.server.Catalogo.Item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The portal's items are the data folder's PORTAL items (see Catalogo): a description
 * {@code <id>.json} = {@code {title, owner}} and the thumbnail {@code <id>.<ext>}. An item's record:
 * id, title, owner, name (the description's, else the title) and thumbnail ("thumbnail/" and the
 * file's name, or null). Paths below "sharing/rest/": "portals/self" (an anonymous public portal,
 * no sign-in), "search" (q: field:value terms joined by OR; sortField, sortOrder asc or desc) and
 * "content/items/&lt;id&gt;/info/thumbnail/&lt;file&gt;" (the thumbnail's bytes).
 */
class PortalArcGIS {

    private final Catalogo catalogo;

    PortalArcGIS(Catalogo catalogo) {
        this.catalogo = catalogo;
    }

    JsonObject self() {
        return obj("isPortal", false, "access", "public", "supportsOAuth", false);
    }

    JsonObject buscar(String q, String campoOrdem, String ordem) throws IOException {
        List<JsonObject> achados = new ArrayList<>();
        for (Item item : catalogo.itens("PORTAL")) {
            JsonObject registro = registro(item);
            // A record matches only when a term's value equals the whole field, ignoring case, and
            // only OR joins terms; ArcGIS Online's search also takes AND, NOT, wildcards and free
            // text.
            for (String termo : q.split("\\s+OR\\s+")) {
                String[] campoValor = termo.trim().split(":", 2);
                JsonElement valor = registro.get(campoValor[0]);
                if (campoValor.length == 2 && valor != null && !valor.isJsonNull() && valor.getAsString().equalsIgnoreCase(campoValor[1])) {
                    achados.add(registro);
                    break;
                }
            }
        }
        Comparator<JsonObject> porCampo = Comparator.comparing(r -> r.has(campoOrdem) && !r.get(campoOrdem).isJsonNull()
                ? r.get(campoOrdem).getAsString().toLowerCase(Locale.ROOT) : "");
        achados.sort("desc".equals(ordem) ? porCampo.reversed() : porCampo);
        JsonArray resultados = new JsonArray();
        achados.forEach(resultados::add);
        // All matches come back at once, without ArcGIS Online's start, num and nextStart paging.
        return obj("query", q, "total", achados.size(), "results", resultados);
    }

    /** The thumbnail of the item, when its file has this name; else null. */
    Conteudo miniatura(String id, String arquivo) throws IOException {
        Item item = catalogo.item("PORTAL", id);
        return item == null || item.arquivo == null || !item.arquivo.getName().equals(arquivo) ? null
                : catalogo.conteudo("PORTAL/" + arquivo);
    }

    private static JsonObject registro(Item item) {
        String titulo = item.texto("title", item.id);
        return obj("id", item.id, "title", titulo, "owner", item.texto("owner", null), "name", item.texto("name", titulo),
                "thumbnail", item.arquivo == null ? null : "thumbnail/" + item.arquivo.getName());
    }
}

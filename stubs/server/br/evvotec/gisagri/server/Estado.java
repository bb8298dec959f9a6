// Replaces the app's backend (GisRest) in tests: the server's own store.
package br.evvotec.gisagri.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * What the server stores, in {@code <data>/.servidor/estado.json}, written after each change:
 * "usuarios" (login, senha as the app sends it, i.e. plain text, nome, cdUsuario, and optional
 * email, cdUnidadeGestao, grupos, preferencias), what the app sends ("eventos", "acoes",
 * "workflows", "solicitacoes", "edicoes") and the key that signs the tokens. Callers synchronize on it.
 */
class Estado {

    static final String[] COLECOES = {"usuarios", "eventos", "acoes", "workflows", "solicitacoes", "edicoes"};

    private final File arquivo;
    private final JsonObject raiz;

    Estado(File pasta) throws IOException {
        arquivo = new File(pasta, ".servidor/estado.json");
        raiz = arquivo.isFile()
                ? JsonParser.parseString(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        for (String colecao : COLECOES)
            if (!raiz.has(colecao))
                raiz.add(colecao, new JsonArray());
        if (!raiz.has("chave")) {
            byte[] chave = new byte[32];
            new SecureRandom().nextBytes(chave);
            raiz.addProperty("chave", Base64.getEncoder().encodeToString(chave));
        }
        salvar();
    }

    synchronized JsonArray colecao(String nome) {
        return raiz.getAsJsonArray(nome);
    }

    byte[] chave() {
        return Base64.getDecoder().decode(raiz.get("chave").getAsString());
    }

    synchronized void salvar() {
        try {
            arquivo.getParentFile().mkdirs();
            Files.write(arquivo.toPath(), new Gson().toJson(raiz).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first record of a collection whose field has the value, or null.
     */
    synchronized JsonObject buscar(String colecao, String campo, String valor) {
        for (JsonElement e : colecao(colecao)) {
            JsonObject o = e.getAsJsonObject();
            if (valor != null && o.has(campo) && valor.equals(o.get(campo).getAsString()))
                return o;
        }
        return null;
    }

    synchronized JsonObject usuario(long cdUsuario) {
        return buscar("usuarios", "cdUsuario", String.valueOf(cdUsuario));
    }
}

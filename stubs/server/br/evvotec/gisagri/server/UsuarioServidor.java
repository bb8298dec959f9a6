// Replaces the app's backend (GisRest) in tests: a user of the server's store, as tests set it up.
package br.evvotec.gisagri.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Each call changes the stored user and saves the store.
 */
public class UsuarioServidor {

    private final Estado estado;
    private final JsonObject dados;

    UsuarioServidor(Estado estado, JsonObject dados) {
        this.estado = estado;
        this.dados = dados;
    }

    /**
     * Management unit of the legacy login (its files are "<unit>_basecadastro", ...).
     */
    public UsuarioServidor unidadeGestao(int cdUnidadeGestao) {
        synchronized (estado) {
            dados.addProperty("cdUnidadeGestao", cdUnidadeGestao);
            estado.salvar();
        }
        return this;
    }

    /**
     * E-mail of the e-mail (AD) login.
     */
    public UsuarioServidor email(String email) {
        synchronized (estado) {
            dados.addProperty("email", email);
            estado.salvar();
        }
        return this;
    }

    /**
     * A client group (multi-client login) with its management units.
     */
    public UsuarioServidor grupo(int cdGrupoUnidadeGestao, String nome, int... unidades) {
        synchronized (estado) {
            JsonObject grupo = new JsonObject();
            grupo.addProperty("cdGrupoUnidadeGestao", cdGrupoUnidadeGestao);
            grupo.addProperty("nomGrupoUnidadeGestao", nome);
            JsonArray lista = new JsonArray();
            for (int unidade : unidades)
                lista.add(unidade);
            grupo.add("listCdUnidadeGestao", lista);
            dados.getAsJsonArray("grupos").add(grupo);
            estado.salvar();
        }
        return this;
    }

    public UsuarioServidor preferencia(String chave, String... valores) {
        synchronized (estado) {
            JsonObject preferencia = new JsonObject();
            preferencia.addProperty("PreferenceKey", chave);
            JsonArray lista = new JsonArray();
            for (String valor : valores)
                lista.add(valor);
            preferencia.add("PreferenceValue", lista);
            dados.getAsJsonArray("preferencias").add(preferencia);
            estado.salvar();
        }
        return this;
    }
}

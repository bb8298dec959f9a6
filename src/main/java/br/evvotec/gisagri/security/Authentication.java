package br.evvotec.gisagri.security;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.UsuarioDAO;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;
import br.evvotec.gisagri.utils.Seguranca;

import org.json.JSONObject;

/**
 * Classe composta de métodos de autenticação
 */
public class Authentication {


    /**
     * Takes no action; the static overload below sends the login request.
     */
    public void connectedLogin() {

    }

    /**
     * Método responsável por realizar o login se houver conexão com a base de dados
     *
     * @param Login    Login do usuário
     * @param Senha    Senha do usuário
     * @param runOnSucces Implementação de métodos caso o Login seja realizado com sucesso
     * @param runOnError Implementação de métodos caso ocorra alguma exceção durante o Login
     * @throws Exception
     */
    public static void connectedLogin(String Login, String Senha, ParameterRunnable runOnSucces, ParameterRunnable runOnError) throws Exception {

        String url = PreferenceManager.getInstance().getApiPreferences("UrlLogin");

        JSONObject json = new JSONObject();
        // accumulate on a new object stores a single value per key, so the body is {"login": ...,
        // "password": ...}.
        json.accumulate("login", Login);
        json.accumulate("password", Senha);

        // Returns before the response arrives; the outcome reaches the caller only through
        // runOnSucces or runOnError.
        RestConnectionManager.POSTasync(runOnSucces, runOnError, json, url);
    }

    /**
     * Método responsável por realizar o login quando não há conexão com a base de dados
     *
     * @param Login Login do usuário
     * @param Senha Senha do usuário
     * @param senhaCriptografada se a senha já está criptografada
     * @return Objeto do tipo Usuário
     */
    public static Usuario offlineLogin(String Login, String Senha, boolean senhaCriptografada) throws Exception {
        Usuario user = new UsuarioDAO().getUsuarioByLogin(Login);

        if (user == null) {
            throw new Exception(GISagriApplication.getAppContext().getString(R.string.lgn_msg_usu_ncad));
        }

        // The stored password is compared in encrypted form, so plain input is encrypted first;
        // when senhaCriptografada is true, Senha is compared as given.
        if (!senhaCriptografada) {
            Senha = Seguranca.criptografaSenha(Senha);
        }

        // A null Senha, whether passed in or returned by criptografaSenha, is rejected like a
        // wrong password.
        if (Senha == null || !Senha.equals(user.getSenha())) {
            throw new Exception(GISagriApplication.getAppContext().getString(R.string.lgn_msg_lgn_inv));
        }

        return user;
    }

    /**
     * Copies only these five fields and takes the password from pass rather than from user; all
     * other fields keep Usuario defaults.
     */
    public static void setCurrentApplicationUser(final Usuario user, final String pass)
    {
        Usuario usuario = new Usuario(){{
            setCdUsuario(user.getCdUsuario());
            setLogin(user.getLogin());
            setNome(user.getNome());
            setSenha(pass);
            setCdUnidadeGestao(user.getCdUnidadeGestao());
        }};
        GISagriApplication.setLoggedUser(usuario);
    }
}

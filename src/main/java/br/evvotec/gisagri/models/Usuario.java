/*
 * Represents a user with a login, a numeric user code, a name, a password and a management unit
 * code. Three constructors cover empty, four-field and five-field creation.
 */
package br.evvotec.gisagri.models;

public class Usuario {

    private String login;
    private long cdUsuario;
    private String nome;
    private String senha;
    private long cdUnidadeGestao;

    /**
     * Leaves the strings null and both codes at 0 until the setters fill them in.
     */
    public Usuario() {

    }

    /**
     * cdUnidadeGestao is not set here and stays 0, so callers that need it use the five-argument
     * constructor or setCdUnidadeGestao.
     */
    public Usuario(String login, long cdUsuario, String nome, String senha) {
        this.login = login;
        this.cdUsuario = cdUsuario;
        this.nome = nome;
        this.senha = senha;
    }

    public Usuario(String login, long cdUsuario, String nome, String senha, long cdUnidadeGestao) {
        this.login = login;
        this.cdUsuario = cdUsuario;
        this.nome = nome;
        this.senha = senha;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public long getCdUnidadeGestao(){
        return  cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(long cd){
         cdUnidadeGestao = cd;
    }
}

/*
 * Gathers everything one request needs into a single object: application id and key, client key,
 * user id, environment, display settings, an action, a tool list, settings for the primary and
 * additional layers, select options, and login and password. The layer and select parts are
 * ConfigLayer, ConfigExtraLayer and ConfigSelect objects, so those are built first and passed in.
 * The one constructor sets every field, and most fields can be replaced later through setters.
 */
package br.evvotec.gisagri.models.GISagriLink;

import java.util.ArrayList;

public class Parameter {

    private String application_id;

    private String application_key;

    private String client_key;

    private int user_id;

    private String environment;

    private ConfigDisplay display;

    private String action;

    /**
     * Held by reference: the constructor and setTools store the caller's list as is, so later adds
     * or removes made by the caller show through getTools.
     */
    private ArrayList<String> tools;

    private ConfigLayer primary_layer;

    /**
     * additional_layer and select_option are plain references that nothing here checks, so either
     * one is null if the caller passes null.
     */
    private ConfigExtraLayer additional_layer;

    private ConfigSelect select_option;

    /**
     * login and password have getters but no setters, so they can only be given through the
     * constructor.
     */
    private String login;

    private String password;

    /**
     * The envionment argument is stored in the environment field; every other argument goes to the
     * field with the same name.
     */
    public Parameter(String application_id, String application_key, String client_key, int user_id, String envionment,
                     ConfigDisplay display, String action, ArrayList<String> tools, ConfigLayer primary_layer,
                     ConfigExtraLayer additional_layer, ConfigSelect select_option, String login, String password) {
        this.application_id = application_id;
        this.application_key = application_key;
        this.client_key = client_key;
        this.user_id = user_id;
        this.environment = envionment;
        this.display = display;
        this.action = action;
        this.tools = tools;
        this.primary_layer = primary_layer;
        this.additional_layer = additional_layer;
        this.select_option = select_option;
        this.login = login;
        this.password = password;
    }

    public String getApplication_id() {
        return application_id;
    }

    public void setApplication_id(String application_id) {
        this.application_id = application_id;
    }

    public String getApplication_key() {
        return application_key;
    }

    public void setApplication_key(String application_key) {
        this.application_key = application_key;
    }

    public String getClient_key() {
        return client_key;
    }

    public void setClient_key(String client_key) {
        this.client_key = client_key;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public ConfigDisplay getDisplay() {
        return display;
    }

    public void setDisplay(ConfigDisplay display) {
        this.display = display;
    }

    public String getAction() {
        return action;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public ArrayList<String> getTools() {
        return tools;
    }

    public void setTools(ArrayList<String> tools) {
        this.tools = tools;
    }

    public ConfigLayer getPrimary_layer() {
        return primary_layer;
    }

    public void setPrimary_layer(ConfigLayer primary_layer) {
        this.primary_layer = primary_layer;
    }

    public ConfigExtraLayer getAdditional_layer() {
        return additional_layer;
    }

    public void setAdditional_layer(ConfigExtraLayer additional_layer) {
        this.additional_layer = additional_layer;
    }

    public ConfigSelect getSelect_option() {
        return select_option;
    }

    public void setSelect_option(ConfigSelect select_option) {
        this.select_option = select_option;
    }
}

/*
 * Collects the app's shared string keys, codes and colors as static constants, some at top level
 * and the rest grouped by area in nested static classes: link actions and replies, JSON field
 * names, form properties, security fields, HTTP methods and tools. The class holds no state and
 * has no methods, and callers read values directly, so any comparison or lookup sees the string
 * value, not the constant name. Literal String and int values are compile-time constants that Java
 * copies into the classes that read them. The colors are instead computed by Color calls when this
 * class is first initialized.
 */
package br.evvotec.gisagri.utils;

import android.graphics.Color;

public class Constants {

    /**
     * The wiki and share URLs end with a slash, so a relative path can be appended to them
     * directly; the site URL has no trailing slash.
     */
    public final static String GISAGRI_SITE = "http://www.app.example";
    public final static String GISAGRI_WIKI = "http://wiki.vendor.example/";
    public final static String GISAGRI_TV = "";
    public final static String GISAGRI_SHARE_URL = "https://mobile.app.example/";

    public final static String AGOL_PORTAL_URL = "https://www.arcgis.com";

    /**
     * Opaque item identifiers, one per basemap style, kept as literal strings; nothing here checks
     * them, so a changed character goes unnoticed until something uses the value.
     */
    public final static String BASEMAP_STREETS_AGOL_ID = "8bf7167d20924cbf8e25e7b11c7c502c";
    public final static String BASEMAP_SATELLITE_AGOL_ID = "716b600dbbac433faa4bec9220c76b3a";
    public final static String BASEMAP_TOPO_AGOL_ID = "d5e02a0c1f2b4ec399823fdd3c2fdebd";
    public final static String BASEMAP_GRAY_AGOL_ID = "149a9bb14d604bd18f4597b21c19fac7";
    public final static String BASEMAP_OCEANS_AGOL_ID = "2adf08a4a1a84834a773805a6e86f69e";
    public final static String BASEMAP_OSM_AGOL_ID = "b834a68d7a484c5fb473d4ba90d35e71";

    /**
     * Each value is its constant name without the OPEN_ prefix, e.g. OPEN_MAP_MODE_SHARE holds
     * "MAP_MODE_SHARE", and all seven are distinct strings.
     */
    public final static String OPEN_MAP_MODE_NORMAL = "MAP_MODE_NORMAL";
    public final static String OPEN_MAP_MODE_SHARE = "MAP_MODE_SHARE";
    public final static String OPEN_MAP_MODE_GOOGLE_MAPS = "MAP_MODE_GOOGLE_MAPS";
    public final static String OPEN_MAP_MODE_GEOFENCES = "MAP_MODE_GEOFENCES";
    public final static String OPEN_MAP_MODE_EXTERNAL = "MAP_MODE_EXTERNAL";
    public static final String OPEN_MAP_MODE_IN_EDIT = "MAP_MODE_IN_EDIT";
    public final static String OPEN_MAP_MODE_WORKFLOW = "MAP_MODE_WORKFLOW";

    /**
     * The leading dot is part of the value, so "base" + TPK_EXTENSION yields "base.tpk" with no
     * separator to add.
     */
    public final static String TPK_EXTENSION = ".tpk";
    /**
     * "BASIC" is also the value of ARCGIS_SERVER.AUTH_MODE_BASIC, so an equals check cannot tell a
     * license type from an auth mode; test each only in its own context.
     */
    public final static String GISAGRI_LICENSE_TYPE_STANDARD = "STANDARD";
    public final static String GISAGRI_LICENSE_TYPE_BASIC = "BASIC";
    public final static String GISAGRI_LICENSE_TYPE_TRIAL = "TRIAL";
    public final static String GISAGRI_ENVIRONMENT_DEV = "DEV";
    public final static String GISAGRI_ENVIRONMENT_QAS = "QAS";
    public final static String GISAGRI_ENVIRONMENT_PRD = "PRD";
    /**
     * Several setting values differ from their names, e.g. GIS_REST_API holds "URL_GIS_REST" and
     * EDIT_PASS holds "EDIT_PWD", so search by value when tracing where a key is read.
     */
    public final static String GISAGRI_ENVIRONMENT_SETTING_PORTAL_URL = "PORTAL_URL";
    public final static String GISAGRI_ENVIRONMENT_SETTING_LOGGED_USER = "LOGGED_USER";
    public final static String GISAGRI_ENVIRONMENT_SETTING_GIS_REST_API = "URL_GIS_REST";
    public static final String GISAGRI_ENVIRONMENT_SETTING_GIS_REST_API2 = "URL_GIS_REST2";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB = "URL_EVVOTEC_HUB";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB_CD_EMPRESA = "EVVOTEC_HUB_CD_EMPRESA";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB_GROUP_DEVICE_ID = "EVVOTEC_HUB_GROUP_DEVICE_ID";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB_REG_STATUS = "EVVOTEC_HUB_REG_STATUS";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB_REG_STATUS_NOT_AUTHORIZED = "NOT_AUTHORIZED";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EVVOTEC_HUB_REG_STATUS_REGISTER = "REGISTER";

    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_USER = "EDIT_USER";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_PASS = "EDIT_PWD";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_CREDENTIAL_AGOL_JSON = "EDOT_CREDENTIAL_AGOL_JSON";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_USER_AGOL = "EDIT_USER_AGOL";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_PASS_AGOL = "EDIT_PWD_AGOL";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_USER_BACKUP = "EDIT_USER_BACKUP";
    public final static String GISAGRI_ENVIRONMENT_SETTING_EDIT_PASS_BACKUP = "EDIT_PWD_BACKUP";
    /**
     * TRIAL_USER has the same value as JSON_APP_REGISTRATION.TRIAL_USER, but the password keys
     * differ: "TRIAL_PASSWORD" here and "TRIAL_PASS" there.
     */
    public final static String GISAGRI_ENVIRONMENT_SETTING_TRIAL_USER = "TRIAL_USER";
    public final static String GISAGRI_ENVIRONMENT_SETTING_TRIAL_PASSWORD = "TRIAL_PASSWORD";
    public final static String GISAGRI_ENVIRONMENT_SETTING_AUT_INTERNA_EDITAVEIS = "AUT_INTERNA_EDITAVEIS";
    public final static String GISAGRI_ENVIRONMENT_SETTING_LOGIN_MODE = "LOGIN_MODE";


    // Tipos de Mapa Geofence
    public final static String TP_ACAO_DOWNLOAD_RUNTIME = "DOWNLOAD_MAPA_RUNTIME";
    /**
     * Each action value inserts MAPA between the two parts of its constant name, e.g.
     * TP_ACAO_DOWNLOAD_WORKFLOW holds "DOWNLOAD_MAPA_WORKFLOW".
     */
    public final static String TP_ACAO_DOWNLOAD_WORKFLOW = "DOWNLOAD_MAPA_WORKFLOW";

    public final static String TP_ACAO_VISUALIZACAO_RUNTIME = "VISUALIZACAO_MAPA_RUNTIME";
    public final static String TP_ACAO_VISUALIZACAO_WORKFLOW = "VISUALIZACAO_MAPA_WORKFLOW";

    // Tipos de INSIGHTS (TAB de Insights onda esses vÃ£o ser vizualizados)
    public static final String INSIGHT_TYPE_EVENTO = "EVENTO";
    public static final String INSIGHT_TYPE_CUBO = "CUBO";

    /**
     * Color.rgb sets alpha to 255, so these colors are opaque and pack as 0xAARRGGBB; for example,
     * rgb(46, 204, 113) gives 0xFF2ECC71. The _TRANSP variants reuse the same RGB with alpha 50,
     * about 20 percent opacity (50/255).
     */
    public static final int COLOR_MAP_DEFAULT = Color.rgb(255, 255, 206);
    public static final int COLOR_SPATIAL_BUFFER_VALIDATE_IN_TRANSP = Color.argb(50, 46, 204, 113);
    public static final int COLOR_SPATIAL_BUFFER_VALIDATE_IN = Color.rgb(46,204,113);
    public static final int COLOR_SPATIAL_BUFFER_VALIDATE_OUT_TRANSP = Color.argb(50, 231, 76, 60);
    public static final int COLOR_SPATIAL_BUFFER_VALIDATE_OUT = Color.rgb(231,76,60);

    public final static String CUBO_FILTER_COLUMN_FLAG = "F";
    public static final int QTD_INI_INSIGHTS_TAB = 3;

    public static final String GISAGRI_MAIN_TOOL = "GISAGRI_MAIN_TOOL";

    /**
     * These have no access modifier, so only classes in br.evvotec.gisagri.utils can read them.
     */
    static final String ABREV_UNIDADE_MEDIDA_PADRAO_LOCAL = "UM_LOCAL";
    /**
     * Two-letter uppercase country codes, the case Locale.getCountry() returns, so a plain equals
     * against that result matches.
     */
    static final String SIGLA_PAIS_BRASIL = "BR";
    static final String SIGLA_PAIS_PORTUGAL = "PT";
    static final String SIGLA_PAIS_ESTADOS_UNIDOS = "US";
    static final String SIGLA_PAIS_CHINA = "CN";
    static final String SIGLA_PAIS_URUGUAI = "UY";

    /**
     * Nested classes are public static and hold only constants, so callers reach them as
     * Constants.ARCGIS_SERVER.AUTH_MODE_TOKEN without an instance.
     */
    public static class ARCGIS_SERVER {
        public final static String AUTH_MODE_TOKEN = "TOKEN";
        public final static String AUTH_MODE_BASIC = "BASIC";
        public final static int TOKEN_REQUIRED_CODE = 499;
    }

    /**
     * Every value here equals its constant name. GISAGRI_TOOLS.WORKFLOW_TOOL ("WORKFLOW_TOOL") and
     * GISAGRI_TOOLS_IDS.ID_GISAGRI_WORKFLOW_TOOL ("GISAGRI_WORKFLOW_TOOL") are different strings,
     * so the two sets are not interchangeable.
     */
    public static class GISAGRI_TOOLS {
        public final static String CUBE_TOOL = "CUBE_TOOL";
        public final static String IDENTIFY_TOOL = "IDENTIFY_TOOL";
        public final static String EDIT_TOOL = "EDIT_TOOL";
        public final static String ROUTE_TOOL = "ROUTE_TOOL";
        public final static String DRAW_AND_MEASURE_TOOL = "DRAW_AND_MEASURE_TOOL";
        public final static String WORKFLOW_TOOL = "WORKFLOW_TOOL";
        public final static String LEGEND_TOOL = "LEGEND_TOOL";
        public final static String BASEMAP_TOOL = "BASEMAP_TOOL";
    }

    public static class GISAGRI_TOOLS_IDS {
        public final static String ID_GISAGRI_TRAVEL_MODES_TOOL = "GISAGRI_TRAVEL_MODES_TOOL";
        public final static String ID_GISAGRI_WORKFLOW_TOOL = "GISAGRI_WORKFLOW_TOOL";
    }

    /**
     * HTTP method names are case-sensitive, so keep these uppercase forms exactly as they are.
     */
    public static class HTTP_METHODS {
        public final static String GET = "GET";
        public final static String POST = "POST";
        public final static String PUT = "PUT";
        public final static String DELETE = "DELETE";
    }

    public static class GISAGRI_LINK {
        public final static String RETURN_KEY = "RETURN";
        public final static String ACTION_SELECT = "SELECT";
        public final static String ACTION_SYNC = "SYNC";
        public final static String ACTION_ESRI_AUTH = "ESRI_AUTH";
        public final static String ACTION_VIEW = "VIEW";
    }

    /**
     * MAP_OK and MAP_OK_LICENSE_BASIC share a prefix, as do the three MAP_NOT_FOUND values, so a
     * startsWith check matches a whole family while equals matches exactly one.
     */
    public static class GISAGRI_LINK_MESSAGES {
        public final static String OK = "OK";
        public final static String USER_CANCEL_ERROR = "USER_CANCEL_ERROR";
        public final static String MAP_OK = "MAP_OK";
        public final static String MAP_OK_LICENSE_BASIC = "MAP_OK_LICENSE_BASIC";
        public final static String MAP_NOT_FOUND = "MAP_NOT_FOUND";
        public final static String MAP_NOT_FOUND_NO_NETWORK_CONNECTION = "MAP_NOT_FOUND_NO_NETWORK_CONNECTION";
        public final static String MAP_NOT_FOUND_IGNORED = "MAP_NOT_FOUND_IGNORED";
        public final static String ERROR = "ERROR";
        public final static String USER_ERROR = "USER_ERROR";
    }

    /**
     * Most lower-case names equal their values, but the nested ones do not: display_title holds
     * "title", and both layer groups use "where_clause" and "visible". A lookup by those keys
     * alone cannot tell primary from additional layer, so the enclosing object must be chosen
     * first.
     */
    public static class JSON_GISAGRI_LINK {
        public final static String action = "action";

        public final static String user_id = "user_id";
        public final static String client_key = "client_key";

        public final static String application_id = "application_id";
        public final static String application_key = "application_key";

        public final static String environment = "environment";

        public final static String display = "display";
        public final static String display_title = "title";
        public final static String display_info = "info";

        public final static String tools = "tools";

        public final static String primary_layer = "primary_layer";
        public final static String primary_layer_where_clause = "where_clause";
        public final static String primary_layer_symbology = "symbology";
        public final static String primary_layer_visible = "visible";

        public final static String additional_layer = "additional_layer";
        public final static String additional_layer_where_clause = "where_clause";
        public final static String additional_layer_spatial_filter = "spatial_filter";
        public final static String additional_layer_visible = "visible";

    }

    /**
     * Java string equality is case-sensitive, so "textArea" in camelCase must be matched as
     * written, while "minlength" and "readonly" are all lowercase.
     */
    public static class GISAGRI_WORKFLOW_FORM_PROPERTIES {

        public final static String MIN_LENGTH = "minlength";
        public final static String MAX_LENGTH = "maxlength";
        public final static String MIN_VALUE = "min";
        public final static String MAX_VALUE = "max";
        public final static String mask = "mask";
        public final static String FULL_GEOMETRY_IN_EVENT_MAP = "full_geometry_in_event_map";
        public final static String USE_GEOMETRY_VALUE ="use_geometry_value";
        public final static String FIELD_REQUIRED = "required";
        public final static String FIELD_READ_ONLY = "readonly";
        public final static String FIELD_VISIBLE = "visible";
        public final static String FIELD_TEXT_AREA = "textArea";
        public final static String FIELD_PRECISION = "precision";
        public final static String FLAG_AFFECTED_AREA = "flag_affected_area";
        public final static String FLAG_MULTIGEOMETRY = "flag_multigeometry";
        public final static String PREFIX = "prefix";
        public final static String SUFFIX = "suffix";

    }

    /**
     * "iat" and "exp" are the standard JWT claim names for issued-at and expiry. The other values
     * mix lowercase ("email", "login") with capitalized ("Token", "Result") forms, and USERNAME
     * holds "login".
     */
    public static class SECURITY {
        public final static String EMAIL = "email";
        public final static String PASSWORD = "password";
        public final static String USERNAME = "login";
        public final static String NOME = "nome";
        public final static String ISSUED_AT = "iat";
        public final static String EXPIRATION_TIME = "exp";
        public final static String CD_USUARIO = "cdUsuario";
        public final static String TOKEN = "Token";
        public final static String REFRESH_TOKEN = "RefreshToken";
        public final static String GRUPO_UNIDADE_GESTAO = "GrupoUnidadeGestao";
        public final static String SYNC_TIME = "SyncTime";
        public final static String RESULT = "Result";
        public final static String RESULT_CODE = "ResultCode";
        public final static String RESULT_MESSAGE = "Message";
    }

    /**
     * 12290 is 2 + 4096 + 8192, that is TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED |
     * TYPE_NUMBER_FLAG_DECIMAL. Because it is a literal, it must be recomputed by hand if the
     * combination changes.
     */
    public static class CUSTOM_INPUT_TYPES {
        /**
         *  InputType.TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED | TYPE_NUMBER_FLAG_DECIMAL
         **/
        public final static int DECIMAL_SIGNED = 12290;
    }

    /**
     * Each registration key's value equals its constant name.
     */
    public static class JSON_APP_REGISTRATION {

        public final static String TRIAL_USER = "TRIAL_USER";
        public final static String TRIAL_PASS = "TRIAL_PASS";
        public final static String TPURL = "TPURL";
        public final static String URL = "URL";
        public final static String ICON = "ICON";
        public final static String EMPRESA = "EMPRESA";
        public final static String AMBIENTE ="AMBIENTE";
        public final static String AGOL = "AGOL";

    }

}

/*
 * Carries the method, URI, JSON body and headers for one HttpRequest call; each setter returns
 * this so calls can be chained.
 */
package br.evvotec.gisagri.utils;

import java.io.Serializable;
import java.util.Map;

public class HttpRequestParams implements Serializable {
    private String method;
    private String body;
    private String uri;
    /**
     * When null or empty, HttpRequest sets no caller headers.
     */
    private Map<String, String> headers;

    public String getMethod() {
        return method;
    }

    public HttpRequestParams setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public HttpRequestParams setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Stores uri.toString() as the address.
     */
    public HttpRequestParams setUri(PreferenceManager.URLs uri) {
        this.uri = uri.toString();
        return this;
    }

    public String getBody() {
        return body;
    }

    public HttpRequestParams setBody(String body) {
        this.body = body;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpRequestParams setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
}

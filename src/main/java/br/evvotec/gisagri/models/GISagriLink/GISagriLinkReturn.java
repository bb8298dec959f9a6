/*
 * Result object with no getters. Its three fields exist only to be serialized, and their names are
 * the JSON keys.
 */
package br.evvotec.gisagri.models.GISagriLink;

/**
 * What a GISagriLink call hands back to the calling app, as Gson JSON in EXTRA_TEXT:
 * {"success": bool, "status": "OK"|"ERROR"|..., "value": ...}.
 */
public class GISagriLinkReturn {

    private boolean success;
    private String status;
    /**
     * Any object; Gson writes it according to its runtime type.
     */
    private Object value;

    public GISagriLinkReturn(boolean success, String status, Object value) {
        this.success = success;
        this.status = status;
        this.value = value;
    }
}

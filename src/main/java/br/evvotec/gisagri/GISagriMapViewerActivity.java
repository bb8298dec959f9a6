/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package br.evvotec.gisagri;

public class GISagriMapViewerActivity {
}

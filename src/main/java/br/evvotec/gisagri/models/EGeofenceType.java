/*
 * Enum with no constants, so values() returns an empty array.
 */
package br.evvotec.gisagri.models;

public enum EGeofenceType {
    ;
}

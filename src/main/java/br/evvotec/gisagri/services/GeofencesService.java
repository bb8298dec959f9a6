/*
 * Declares an empty services class with no fields or methods.
 */
package br.evvotec.gisagri.services;

public class GeofencesService {
}

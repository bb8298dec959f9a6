package br.evvotec.gisagri.models.GISagriLink;

/**
 * One entry of a UniqueValueRenderer's render_values. The app keeps the entries but reads none of
 * their contents.
 */
public class UniqueValue {
}

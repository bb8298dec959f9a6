/*
 * Declares an empty class that has no fields or methods.
 */
package br.evvotec.gisagri.firebase;

public class MessagingService {}

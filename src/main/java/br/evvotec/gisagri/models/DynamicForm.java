/*
 * Empty class with no fields or methods; instances carry no state.
 */
package br.evvotec.gisagri.models;

public class DynamicForm {

}

/*
 * Listener receiving a type and name string, an untyped value and a boxed Short.
 */
package br.evvotec.gisagri.interfaces;

public interface TypeChangedListener {
    void change(String type, String name, Object value, Short decimal);
}

/*
 * Declares one no-argument method, reloadFragment, for implementing fragments to provide.
 */
package br.evvotec.gisagri.fragments.main.tabs;

public interface IReloadableFragment {
    void reloadFragment();
}

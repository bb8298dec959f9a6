/*
 * Callbacks through which a host sets the item container's, back button's, next button's and date
 * text's visibility, and the item text.
 */
package br.evvotec.gisagri.fragments.tools;

public interface  NavigationCallback {

    void itensContainerVisibility(final int visibility);

    void textViewItensText(final String text);

    void ibItemBackVisibility(final int visibility);

    void ibItemNextVisibility(final int visibility);

    void textViewItemDate(final String position, final int visibility);
}

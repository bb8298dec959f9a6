/*
 * Listener with four parallel methods, one per form input kind, each passing the new text, a
 * position and a mandatory flag.
 */
package br.evvotec.gisagri.interfaces;

public interface OnWorkflowListFormDataChangeListener{
    void onEditTextChanged(String text, int position, Boolean mandatory);
    void onSpinnerChanged(String selectedText, int position, Boolean mandatory);
    void onLastSubFormChanged(String selectedText, int position, Boolean mandatory);
    void onSwitchChanged(String selectedText, int position, Boolean mandatory);
}

/*
 * Holds a preference key, its label and its list of options. The list is kept exactly as passed
 * in, so later changes to it show through.
 */
package br.evvotec.gisagri.models.Preferences;

import java.util.List;

/**
 * One user preference row: the preference key, the text shown for it and the options to choose
 * from.
 */
public class PreferenceItem {

    private String key;
    private String description;
    private List<PreferenceOption> options;

    public PreferenceItem(String key, String description, List<PreferenceOption> options) {
        this.key = key;
        this.description = description;
        this.options = options;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public List<PreferenceOption> getOptions() {
        return options;
    }

    /**
     * The options' names, in list order, for a single-choice dialog.
     */
    public CharSequence[] getOptionsAsText() {
        // The array is sized to the list, so an empty options list gives an empty array. Options
        // named A and B give {A, B}.
        CharSequence[] texts = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            texts[i] = options.get(i).getName();
        }
        return texts;
    }
}

/*
 * Pairs a display name and description with a key value, and supplies a comparator that sorts
 * options by name alone, ignoring case and tolerating null names.
 */
package br.evvotec.gisagri.models.Preferences;

import java.util.Comparator;

public class PreferenceOption {
    private String name;
    private String description;
    private String keyValue;

    public PreferenceOption(String name, String description, String keyValue) {
        this.name = name;
        this.description = description;
        this.keyValue = keyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }

    /**
     * Each call returns a new anonymous comparator that looks only at the names, so two options
     * with equal names compare as 0 even when their keys differ.
     */
    public static Comparator<PreferenceOption> getComparator(){
        return new Comparator<PreferenceOption>() {
            @Override
            public int compare(PreferenceOption preferenceOption, PreferenceOption t1) {
                return nullSafeStringComparator(preferenceOption.getName(), t1.getName());
            }
        };
    }

    /**
     * A null sorts before any string. Exactly one null is caught by the XOR: compare(null, "a")
     * gives -1 and compare("a", null) gives 1. Two nulls give 0, and otherwise compareToIgnoreCase
     * makes "abc" and "ABC" equal.
     */
    private static int nullSafeStringComparator(String s1, String s2) {
        if (s1 == null ^ s2 == null) {
            return (s1 == null) ? -1 : 1;
        }
        if (s1 == null && s2 == null) {
            return 0;
        }
        return s1.compareToIgnoreCase(s2);
    }
}

/*
 * Backs an autocomplete-style ArrayAdapter of strings whose visible rows come from geocodeResults,
 * a filtered view of the full geocodeList. The filter keeps entries containing the typed text,
 * ignoring case and surrounding spaces, and publishResults swaps the result list in and redraws.
 * removeAcentos is a separate static helper. It replaces any character in each pattern's set with
 * the letter at the same index in REPLACES and upper-cases the text.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GeocodeListAdapter extends ArrayAdapter<String> implements Filterable {

    private List<String> geocodeList;
    /**
     * Starts as the same list as geocodeList, so every entry shows until a filter runs.
     */
    private List<String> geocodeResults;
    private Filter geocodeFilter;
    public static String[] REPLACES = {"a", "e", "i", "o", "u", "c"};
    public static Pattern[] PATTERNS = null;

    public GeocodeListAdapter(Context context, int resource, List<String> geocodeList) {
        super(context, resource, geocodeList);
        this.geocodeList = geocodeList;
        this.geocodeResults = geocodeList;
        this.geocodeFilter = new GeocodeFilter();
    }

    @Override
    public int getCount() {
        return this.geocodeResults == null ? 0 : this.geocodeResults.size();
    }

    @Override
    public String getItem(int position) {
        // Returns null for an empty result or a position past its end instead of throwing.
        if (this.geocodeResults == null || this.geocodeResults.size() == 0 || position >= this.geocodeResults.size())
            return null;
        else
            return this.geocodeResults.get(position);
    }

    @Override
    public Filter getFilter() {
        return geocodeFilter;
    }

    private class GeocodeFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<String> tempList = new ArrayList<String>();
            // A null constraint yields an empty result and hides every entry. An empty string
            // matches every non-null entry, since indexOf of "" is 0.
            if (constraint != null) {
                String filterPattern = constraint.toString().trim().toLowerCase();

                for (String geocode: geocodeList) {
                    // Null entries are skipped. For example, " Rua " becomes "rua" and matches
                    // "Nova Rua".
                    if (geocode != null && geocode.toLowerCase().indexOf(filterPattern) > -1) {
                        tempList.add(geocode);
                    }
                }

            }

            filterResults.values = tempList;
            filterResults.count = tempList.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults filterResults) {
            geocodeResults = (ArrayList<String>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    public static void compilePatterns() {

        // PATTERNS[i] pairs with REPLACES[i], so both arrays must keep the same order and length.
        PATTERNS = new Pattern[REPLACES.length];

        PATTERNS[0] = Pattern.compile("[\u00e2\u00e3\u00e1\u00e0\u00e4]", Pattern.CASE_INSENSITIVE);
        PATTERNS[1] = Pattern.compile("[\u00e9\u00e8\u00ea\u00eb]", Pattern.CASE_INSENSITIVE);
        PATTERNS[2] = Pattern.compile("[\u00ed\u00ec\u00ee\u00ef]", Pattern.CASE_INSENSITIVE);
        PATTERNS[3] = Pattern.compile("[\u00f3\u00f2\u00f4\u00f5\u00f6]", Pattern.CASE_INSENSITIVE);
        PATTERNS[4] = Pattern.compile("[\u00fa\u00f9\u00fb\u00fc]", Pattern.CASE_INSENSITIVE);
        PATTERNS[5] = Pattern.compile("[\u00e7]", Pattern.CASE_INSENSITIVE);
    }

    public static String removeAcentos(String text) {

        // The patterns are compiled lazily on the first call.
        if (PATTERNS == null)
            compilePatterns();

        for (int i = 0; i < PATTERNS.length; i += 1) {
            text = PATTERNS[i].matcher(text).replaceAll(REPLACES[i]);
        }

        // The text is upper-cased after replacement, so the replacement letters end up upper case
        // too.
        return text.toUpperCase();
    }
}

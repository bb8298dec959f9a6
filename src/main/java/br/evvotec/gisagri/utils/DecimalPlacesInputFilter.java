package br.evvotec.gisagri.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Limits the digits after the decimal point to the count given. Returning "" rejects an edit;
 * returning the text accepts it.
 */
public class DecimalPlacesInputFilter extends DigitsKeyListener {
    private int mDigits;


    public DecimalPlacesInputFilter(int numberDecimals) {
        // Signed and decimal, so the base class already limits input to digits, sign and point.
        super(true,true);
        mDigits = numberDecimals;
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        // null from the base filter means accept unchanged. Otherwise its replacement is checked
        // instead, rebased to start at 0.
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }

        int len = end - start;
        // if deleting, source is empty
        // and deleting can't break anything
        if (len == 0) {
            return source;
        }

        int dlen = dest.length();

        // Find the position of the decimal .
        for (int i = 0; i < dstart; i++) {
            // Digits after the point once inserted are dlen - (i + 1) + len. For "1.23" with
            // mDigits 2, typing "4" at the end gives 4 - 2 + 1 = 3 > 2, so it is rejected.
            if (dest.charAt(i) == '.') {
                // being here means, that a number has
                // been inserted after the dot
                // check if the amount of digits is right
                return (dlen - (i + 1) + len > mDigits)
                        ? ""
                        : new SpannableStringBuilder(source, start, end);
            }
        }

        for (int i = start; i < end; ++i) {
            // A new point is followed by the dest text after dend plus the source after the point.
            // For "12345" with the cursor after "1" and mDigits 2, that gives 4 + 0 > 2, so it is
            // rejected.
            if (source.charAt(i) == '.' ) {
                // being here means, dot has been inserted
                // check if the amount of digits is right
                if ( ( dlen - dend ) + (end -( i + 1)) > mDigits )
                    return "";
                else
                    break;
            }
        }

        // if the dot is after the inserted part,
        // nothing can break
        return new SpannableStringBuilder(source, start, end);
    }
}

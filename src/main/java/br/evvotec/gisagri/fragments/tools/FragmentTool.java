/*
 * Abstract fragment base whose subclasses must each handle a back press.
 */
package br.evvotec.gisagri.fragments.tools;

import androidx.fragment.app.Fragment;

public abstract class FragmentTool extends Fragment {
    public abstract void onBackPressed();
}

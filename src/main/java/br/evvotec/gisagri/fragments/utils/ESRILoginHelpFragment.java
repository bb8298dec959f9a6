/*
 * Shows a help panel for the ESRI login, with three buttons that each call back into the hosting
 * login activity. The close icon and the OK button both call closeESRILoginHelp, and the
 * no-account button calls noESRIAccount. The activity reference is captured in onAttach only when
 * the host is an EsriLoginActivity; otherwise it stays null and every button press does nothing.
 */
package br.evvotec.gisagri.fragments.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.R;

public class ESRILoginHelpFragment extends Fragment {
    /**
     * Set only in onAttach. It is null before attach or when the host is another activity type,
     * which both handlers check.
     */
    private EsriLoginActivity esriLoginActivity;

    /**
     * The argument bundle is left empty, and nothing in this class reads it.
     */
    public static ESRILoginHelpFragment newInstance() {
        ESRILoginHelpFragment fragment = new ESRILoginHelpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_esrilogin_help, container, false);

        // close login
        ImageView closeHelp = view.findViewById(R.id.esri_login_help_close);
        // The close icon and the OK button share the same closeHelp path.
        closeHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHelp();
            }
        });

        // already have a esri account
        Button loginHelpOk = view.findViewById(R.id.esri_login_help_ok);
        loginHelpOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeHelp();
            }
        });

        // want to create a esri account
        Button loginHelpNoAccount = view.findViewById(R.id.esri_login_help_no_account);
        loginHelpNoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noAccount();
            }
        });

        return view;
    }

    /**
     * Close login help fragment
     */
    private void closeHelp() {
        // Without an EsriLoginActivity host the tap is ignored instead of failing on a null
        // reference.
        if (esriLoginActivity == null)
            return;

        esriLoginActivity.closeESRILoginHelp();
    }

    /**
     * Close login help fragment to create a new account
     */
    private void noAccount() {
        if (esriLoginActivity == null)
            return;

        esriLoginActivity.noESRIAccount();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves esriLoginActivity null.
        if (context instanceof EsriLoginActivity) {
            esriLoginActivity = (EsriLoginActivity)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

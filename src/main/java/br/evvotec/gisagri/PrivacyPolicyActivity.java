/*
 * Shows the privacy policy as HTML text. It offers an accept and decline pair, or only a single OK
 * button when the needAcceptance extra is false or absent. Accepting records the first access in
 * PreferenceManager and closes; declining or OK only closes.
 */
package br.evvotec.gisagri;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.utils.PreferenceManager;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_privacy_policy);

        // A missing extra defaults to false, which gives view-only mode.
        boolean needAcceptance = this.getIntent().getBooleanExtra("needAcceptance", false);

        TextView tvViewAccept = (TextView) findViewById(R.id.activity_privacy_policy_accept);
        TextView tvViewDecline = (TextView) findViewById(R.id.activity_privacy_policy_decline);
        // Decline is wired in both modes. In view-only mode it is relabelled OK and is the only
        // button shown.
        tvViewDecline.setOnClickListener(declineOnClick());
        if(needAcceptance) {

            tvViewAccept.setOnClickListener(acceptOnClick());
            tvViewAccept.setVisibility(View.VISIBLE);
        }else {
            tvViewAccept.setVisibility(View.GONE);
            tvViewDecline.setText(this.getResources().getString(R.string.label_ok));
        }


        TextView tvPrivacyPolicy = (TextView) findViewById(R.id.activity_privacy_policy_tv_policy);
        // API 24 added the flags overload of Html.fromHtml; older devices fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvPrivacyPolicy.setText(Html.fromHtml(this.getResources().getString(R.string.privacy_policy), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvPrivacyPolicy.setText(Html.fromHtml(this.getResources().getString(R.string.privacy_policy)));
        }
    }

    private View.OnClickListener declineOnClick(){
        return view -> {
            PrivacyPolicyActivity.this.finish();
        };
    }

    private View.OnClickListener acceptOnClick() {

        return view ->{
            // The first access is recorded before finishing; nothing is stored on decline.
            PreferenceManager.getInstance().registerAppFirstAccess();
            PrivacyPolicyActivity.this.finish();
        };

    }
}

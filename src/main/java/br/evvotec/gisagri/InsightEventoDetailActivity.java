/*
 * Shows the details of the event that one insight item refers to, or a not-found screen when there
 * is no such event. onCreate reads the insight and item codes from string extras, loads the item,
 * parses its field value as the event code and loads the event; showInformation then fills each
 * label. The toolbar is set up after either layout, so both layouts are expected to contain
 * R.id.toolbar.
 */
package br.evvotec.gisagri;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.InsightItem;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public class InsightEventoDetailActivity extends AppCompatActivity {

  private final int COLOR_MARKER = Color.rgb(231, 76, 60);
  private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
  private final int COLOR_MARKER_STRANS = Color.argb(100, 231, 76, 60);


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Enable vector drawables loaded from resources
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    Intent it = getIntent();

    // Both extras arrive as strings and are parsed to int; a missing or non-numeric value makes
    // parseInt throw, and onCreate fails.
    int cdInsightItem = Integer.parseInt(it.getStringExtra("cdInsightItem"));
    int cdInsight = Integer.parseInt(it.getStringExtra("cdInsight"));
    InsightItem item = Database.TABLE_INSIGHTS.getInsightItem(cdInsight, cdInsightItem, null);
    // The item's field value holds the event code as text, so it must also be numeric.
    Evento evento = Database.TABLE_INSIGHTS.getInsightEvento(Integer.parseInt(item.getFieldValue()));

    if (evento == null) {
      // The not-found layout shows the item code that was asked for; for example, cdInsightItem 15
      // shows "15".
      setContentView(R.layout.activity_insight_detail_notfound);
      TextView txtEnxame = (TextView) findViewById(R.id.insight_detail_txt_not_found_value);
      if (txtEnxame != null) {
        txtEnxame.setText(String.valueOf(cdInsightItem));
      }
    } else {
      setContentView(R.layout.activity_insight_evento_detail);
      CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
      collapsingToolbarLayout.setTitle(item.getInsight().getInsightName());
      if (evento != null) {
        showInformation(evento);
      }
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }


  /**
   * Each label is filled only when it exists in the layout, and a missing part of the event shows
   * as an empty string instead of null.
   */
  private void showInformation(Evento evento) {
    TextView lblCdEvento = (TextView) findViewById(R.id.detail_evt_lbl_cod);
    TextView txtNomeDesenho = (TextView) findViewById(R.id.detail_evt_txt_nm);
    TextView txtDcrTipoEvento = (TextView) findViewById(R.id.detail_evt_txt_tpevt);
    TextView txtDcrEvento = (TextView) findViewById(R.id.detail_evt_txt_dsc);
    TextView txtNomeRegiao = (TextView) findViewById(R.id.detail_evt_txt_reg);
    TextView txtNomeProjeto = (TextView) findViewById(R.id.detail_evt_txt_proj);
    TextView txtQuantidade = (TextView) findViewById(R.id.detail_evt_txt_qtaf);
    TextView txtDataMedicao = (TextView) findViewById(R.id.detail_nevt_txt_dt_med);
    TextView txtUsuario = (TextView) findViewById(R.id.detail_evt_txt_user);



    // The event code is shown only when it is positive; zero or a negative value shows an empty
    // label.
    if (lblCdEvento != null) lblCdEvento.setText((evento != null && evento.getCdEvento() > 0 ? evento.getCdEvento() + "" : ""));
    if (txtNomeDesenho != null) txtNomeDesenho.setText((evento != null && evento.getNomeDesenho() != null ? evento.getNomeDesenho() : ""));
    if (txtDcrTipoEvento != null) txtDcrTipoEvento.setText((evento != null && evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null ? evento.getTipoEvento().getDcrTipoEvento() : ""));
    if (txtDcrEvento != null) txtDcrEvento.setText((evento != null && evento.getDcrEvento() != null ? evento.getDcrEvento() : ""));
    if (txtNomeRegiao != null) txtNomeRegiao.setText((evento != null && evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null ? evento.getRegiao().getDcrRegiao() : ""));
    if (txtNomeProjeto != null) txtNomeProjeto.setText((evento != null && evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null ? evento.getProjeto().getNomProjeto() : ""));
    // Joins the quantity and the unit description with a space, so the text ends with a space when
    // there is no unit.
    if (txtQuantidade != null) txtQuantidade.setText((evento != null ? evento.getQuantidade() +" "+ (evento.getUnidadeMedida() != null ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "") : ""));
    // Concatenating with "" always yields a non-null string, so this check passes whenever evento
    // is non-null.
    if (txtDataMedicao != null) txtDataMedicao.setText((evento != null && "" + evento.getDateString() != null ? "" + evento.getDateString() : ""));
    if (txtUsuario != null) txtUsuario.setText((evento != null && "" + evento.getCdUsuario() != null ? "" + evento.getCdUsuario() : ""));

  }


}

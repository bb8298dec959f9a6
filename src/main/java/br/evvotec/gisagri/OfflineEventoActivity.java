/*
 * Loads one occurrence from the event table by its guid and shows it in two steps: showInformation
 * fills the text fields and showImages adds a thumbnail per attachment. A missing or unknown guid
 * puts a not-found message in the name field and skips both steps, leaving the other fields as the
 * layout has them.
 */
package br.evvotec.gisagri;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Anexo;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ImageUtils;

/**
 * Shows one occurrence saved on the device, opened from MenuEventos with its guid under the
 * extra "evento".
 */
public class OfflineEventoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Enable vector drawables loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_offline_evento);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.sync_evento_meus_eventos));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The extra is read as Serializable and cast, so the caller must put a String there.
        String guid = (String) getIntent().getSerializableExtra("evento");
        Evento evento = guid != null ? Database.TABLE_CFG_EVENTO.getEventoByGUID(guid) : null;

        // Both failure cases end here: no extra, or a guid the table does not hold.
        if (evento == null) {
            ((TextView) findViewById(R.id.detail_evt_txt_nm)).setText(getString(R.string.evt_nao_encontrado));
            return;
        }

        showInformation(evento);
        showImages(evento);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each missing value shows as empty text.
     */
    private void showInformation(Evento evento) {
        TextView txtNomeDesenho = (TextView) findViewById(R.id.detail_evt_txt_nm);
        TextView txtDcrTipoEvento = (TextView) findViewById(R.id.detail_evt_txt_tpevt);
        TextView txtDcrEvento = (TextView) findViewById(R.id.detail_evt_txt_dsc);
        TextView txtNomeRegiao = (TextView) findViewById(R.id.detail_evt_txt_reg);
        TextView txtNomeProjeto = (TextView) findViewById(R.id.detail_evt_txt_proj);
        TextView txtQuantidade = (TextView) findViewById(R.id.detail_evt_txt_qtaf);
        TextView txtDataMedicao = (TextView) findViewById(R.id.detail_nevt_txt_dt_med);

        // Each nested value is checked link by link, e.g. the region's description only when the
        // region itself is present, so a partly filled event never throws here.
        txtNomeDesenho.setText(evento.getNomeDesenho() != null ? evento.getNomeDesenho() : "");
        txtDcrTipoEvento.setText(evento.getTipoEvento() != null && evento.getTipoEvento().getDcrTipoEvento() != null ? evento.getTipoEvento().getDcrTipoEvento() : "");
        txtDcrEvento.setText(evento.getDcrEvento() != null ? evento.getDcrEvento() : "");
        txtNomeRegiao.setText(evento.getRegiao() != null && evento.getRegiao().getDcrRegiao() != null ? evento.getRegiao().getDcrRegiao() : "");
        txtNomeProjeto.setText(evento.getProjeto() != null && evento.getProjeto().getNomProjeto() != null ? evento.getProjeto().getNomProjeto() : "");
        // Quantidade e descrição da unidade de medida
        txtQuantidade.setText(evento.getQuantidade() + " " + (evento.getUnidadeMedida() != null && evento.getUnidadeMedida().getDcrUnidadeMedida() != null ? evento.getUnidadeMedida().getDcrUnidadeMedida() : ""));
        txtDataMedicao.setText(evento.getDateString());
    }

    /**
     * One 128x128 thumbnail per attachment.
     */
    private void showImages(Evento evento) {
        LinearLayout imgs = findViewById(R.id.evt_lyt_imgs);

        // An event without attachments leaves the image container empty.
        if (evento.getAnexo() == null) {
            return;
        }

        for (Anexo anexo : evento.getAnexo()) {
            // Each attachment has its own try, so an image that fails to load is logged and
            // skipped while the rest are still added.
            try {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, 5 on every side between thumbnails.
                layoutParams.setMargins(5, 5, 5, 5);

                ImageView img = new ImageView(this);
                img.setLayoutParams(layoutParams);
                ImageUtils.setImageViewFromPath(img, anexo.getCaminhoArquivo(), 128, 128);

                imgs.addView(img);
            } catch (Exception e) {
                ExceptionManager.writeLog(this.getClass().getName(), "showImages", e);
            }
        }
    }
}

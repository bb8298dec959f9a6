/*
 * Replaces the Spinner dropdown with a dialog that has a search box over a list. onTouchEvent
 * sends each finger release to performClick, which opens the dialog when the view allows it. The
 * dialog keeps two parallel lists, the texts shown and their adapter positions, and rebuilds both
 * through filtrar on every text change. A row tap is mapped back to the adapter position and
 * passed to setSelection.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AlertDialog;

import br.evvotec.gisagri.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner that opens a list with a search field instead of its dropdown. The list shows each
 * adapter item's toString and keeps those containing the typed text, ignoring case; the item
 * picked is selected as with setSelection. With setTouch(false) (display mode) a tap opens nothing.
 */
public class SearchableSpinner extends Spinner {

    /**
     * Defaults to true. setTouch can change it at any time, and it is checked on each tap.
     */
    private boolean touch = true;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouch(boolean touch) {
        this.touch = touch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches never reach Spinner, which would open its own dropdown.
        if (touch && isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // Every event is consumed, even when disabled or with touch off, so the base Spinner never
        // opens its dropdown.
        return true;
    }

    @Override
    public boolean performClick() {
        // Without an adapter there is nothing to list, so nothing opens.
        if (!touch || !isEnabled() || getAdapter() == null) {
            return false;
        }
        showSearchDialog();
        return true;
    }

    private void showSearchDialog() {
        // Read once, so the dialog keeps filtering the adapter that was set when it opened.
        final SpinnerAdapter adapter = getAdapter();
        // posicoes.get(i) is the adapter position of the i-th item in the filtered list
        final List<Integer> posicoes = new ArrayList<>();
        // Backed by a fresh ArrayList so that clear and add can change it.
        final ArrayAdapter<String> itens = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());

        EditText edtPesquisa = new EditText(getContext());
        edtPesquisa.setHint(R.string.search);
        edtPesquisa.setSingleLine(true);

        ListView lista = new ListView(getContext());
        lista.setAdapter(itens);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(edtPesquisa);
        layout.addView(lista);

        // Filling with an empty filter before showing lists every item.
        filtrar("", adapter, posicoes, itens);

        // The dialog is created before the row listener so the lambda can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getPrompt())
                .setView(layout)
                .setNegativeButton(R.string.label_cancel, null)
                .create();

        lista.setOnItemClickListener((parent, view, position, id) -> {
            // The position is in the filtered list. With items Apple, Banana and Mango filtered by
            // "an", posicoes is [1, 2], so tapping the second row selects adapter position 2.
            setSelection(posicoes.get(position));
            dialog.dismiss();
        });

        edtPesquisa.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after each edit, so every keystroke rebuilds the list from the full
                // adapter.
                filtrar(s.toString(), adapter, posicoes, itens);
            }
        });

        dialog.show();
    }

    private void filtrar(String texto, SpinnerAdapter adapter, List<Integer> posicoes, ArrayAdapter<String> itens) {
        // An empty or blank filter matches every item, because any string contains "".
        String filtro = texto.trim().toLowerCase();

        posicoes.clear();
        // Stops a notification on every add; one notification follows the loop.
        itens.setNotifyOnChange(false);
        itens.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null item shows as blank and is kept only while the filter is empty.
            String nome = item == null ? "" : item.toString();
            if (nome.toLowerCase().contains(filtro)) {
                posicoes.add(i);
                itens.add(nome);
            }
        }
        itens.notifyDataSetChanged();
    }
}

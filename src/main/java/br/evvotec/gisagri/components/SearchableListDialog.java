/*
 * Dialog fragment holding a search field over a filtered RecyclerView. Callers chain setTitle,
 * setAdapter and setPositiveButton on the instance from newInstance before showing it, since
 * onCreateDialog builds the AlertDialog from those fields. Each query change goes to the adapter's
 * Filter and then to the optional text listener; submitting only drops focus.
 */
package br.evvotec.gisagri.components;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.SearchableDialogAdapter;

import java.io.Serializable;

public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private SearchView searchView;
    private RecyclerView listView;
    private SearchableDialogAdapter adapter;
    private OnSearchTextChanged onSearchTextChanged;
    private String dialogTitle;
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonAction;

    public interface OnSearchTextChanged {
        void onSearchTextChanged(String strText);
    }

    public interface CustomSearchableListItem<T> extends Serializable {
        void onSearchableItemClicked(T o, int position);
    }

    /**
     * Returns an unconfigured dialog; each setter returns it so calls can be chained.
     */
    public static SearchableListDialog newInstance() {
        return new SearchableListDialog();
    }

    public SearchableListDialog setTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        return this;
    }

    public SearchableListDialog setAdapter(SearchableDialogAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public SearchableListDialog setPositiveButton(String positiveText, DialogInterface.OnClickListener onClickListener) {
        this.positiveButtonText = positiveText;
        this.positiveButtonAction = onClickListener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. on rotation), the setters have not run again: with no
        // adapter, title or button the dialog is not built, and it closes.
        if (savedInstanceState != null && adapter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // No parent is passed because the view goes into the AlertDialog through setView rather
        // than into a container.
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_searchable_list, null);

        setData(dialogView);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(dialogView);

        builder.setTitle(dialogTitle);

        // Without an action the dialog gets no positive button, even if text was set.
        if (positiveButtonAction != null) {
            builder.setPositiveButton(positiveButtonText, positiveButtonAction);
        }

        return builder.create();
    }

    private void setData(View dialogView) {

        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        this.searchView = dialogView.findViewById(R.id.txt_search);
        // Ties the field to the hosting activity's searchable configuration, looked up by the
        // activity's component name.
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Keeps the field expanded rather than collapsed to an icon.
        this.searchView.setIconifiedByDefault(false);
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setOnCloseListener(this);

        this.listView = dialogView.findViewById(R.id.lst_search);
        this.listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.listView.setAdapter(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.searchView.clearFocus();
        // Returning true marks the submit as handled, so the SearchView takes no default action
        // for it.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both null and empty queries reach the filter as null.
        if (TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter(null);
        } else {
            adapter.getFilter().filter(newText);
        }
        if (onSearchTextChanged != null) {
            onSearchTextChanged.onSearchTextChanged(newText);
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close handling, which clears the query.
        return false;
    }
}

/*
 * Shows each preference as a row with its description and current value, and lets the user change
 * it through a single-choice dialog. onBindViewHolder reads the stored value from the
 * PreferenceManager singleton, maps it to an option's display name, and wires a click handler only
 * when the item has options. Picking an option writes that option's key value back to
 * PreferenceManager and calls notifyDataSetChanged, so every row is rebound and re-reads its value
 * from storage.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Preferences.PreferenceItem;
import br.evvotec.gisagri.models.Preferences.PreferenceOption;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.List;

public class PreferenceAdapter extends RecyclerView.Adapter {
    /**
     * Used as the parent context for the AlertDialog built when a row is clicked.
     */
    private Context context;
    private List<PreferenceItem> preferences;

    public PreferenceAdapter(Context context, List<PreferenceItem> preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PreferenceViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PreferenceViewHolder preferenceViewHolder = (PreferenceViewHolder) holder;
        final PreferenceItem item = preferences.get(position);

        preferenceViewHolder.preferenceTitle.setText(item.getDescription());
        // The stored value is an option key, not its label. The loop below swaps it for the name
        // of the first option whose key value equals it. It shows the raw value when no option
        // matches or the item has no options. For example, a stored "1" with an option whose key
        // value is "1" and name "Yes" shows "Yes".
        final String value = PreferenceManager.getInstance().getUserPreferences(item.getKey());
        String optionText = value;
        if (item.getOptions() != null) {
            for (PreferenceOption option : item.getOptions()) {
                if(option.getKeyValue().equals(value)) {
                    optionText = option.getName();
                    break;
                }
            }
        }
        preferenceViewHolder.preferenceValue.setText(optionText);

        // Holders are recycled, so rows without options clear the listener in the else branch.
        // Otherwise a reused row could open another preference's dialog.
        if(item.getOptions() != null && item.getOptions().size() > 0) {
            preferenceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 tells setSingleChoiceItems to preselect nothing when the stored value
                    // matches no option.
                    int checkedItem = -1;
                    for (int i = 0; i < item.getOptions().size(); i++) {
                        if (value.equals(item.getOptions().get(i).getKeyValue())) {
                            checkedItem = i;
                            break;
                        }
                    }
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(item.getDescription())
                            .setSingleChoiceItems(item.getOptionsAsText(), checkedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // which indexes into getOptions, so getOptionsAsText must
                                        // list the labels in the same order as getOptions.
                                        PreferenceManager.getInstance().setUserPreferences(item.getKey(),
                                                item.getOptions().get(which).getKeyValue());
                                        notifyDataSetChanged();
                                    }
                                    catch (Exception e) {
                                        ExceptionManager.writeLog("PreferenceAdapter", "onBindViewHolder", e);
                                    }
                                    finally {
                                        // Runs whether saving succeeded or threw, so the dialog
                                        // closes after any choice; a failure is only logged.
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.show();
                }
            });
        } else {
            preferenceViewHolder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null preference list is treated as empty.
        return preferences == null ? 0 : preferences.size();
    }

    static class PreferenceViewHolder extends RecyclerView.ViewHolder {
        TextView preferenceTitle;
        TextView preferenceValue;

        PreferenceViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.adapter_item_preference, parent, false));
            preferenceTitle = itemView.findViewById(R.id.txt_preference_title);
            preferenceValue = itemView.findViewById(R.id.txt_preference_actual_value);
        }
    }
}

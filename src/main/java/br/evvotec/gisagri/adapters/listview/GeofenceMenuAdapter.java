/*
 * Shows a checklist of geofences headed by a synthetic "all" row, and writes each box's state back
 * into the Geofence objects' visibility. The constructor builds that row with code -1 and starts
 * it checked only when every passed geofence is visible. It then copies that row and the passed
 * geofences into a new list. Binding records holders: the -1 row's holder is kept on its own, and
 * the others go into a list that the "all" toggle walks. The changeChilds flag is shared by the
 * listener, onBindViewHolder and checkAllChecked. checkAllChecked needs the "all" row to have been
 * bound first, because it uses allFencesHolder.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Geofence;

import java.util.ArrayList;
import java.util.List;

public class GeofenceMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index 0 holds the synthetic "all" entry made by the constructor, and the passed geofences
     * follow in their given order.
     */
    private List<Geofence> geofences;
    private GeofenceMenuViewHolder allFencesHolder;
    /**
     * A holder is appended on every bind, so a recycled child holder that is bound again can
     * appear more than once.
     */
    private List<GeofenceMenuViewHolder> itensHolder;
    private boolean changeChilds = true;

    public GeofenceMenuAdapter(Context context, List<Geofence> geofences) {

        // Code -1 marks the "all" row; the listener, binding and checkAllChecked all test for it.
        Geofence allFences = new Geofence();
        allFences.setCdGeofence(-1);
        allFences.setName(context.getResources().getString(R.string.geofence_all));

        // Example: with three geofences where the second is hidden, the loop stops there and the
        // "all" box starts unchecked. An empty list leaves it checked.
        boolean allChecked = true;
        for(Geofence geofence : geofences){
            if(!geofence.isVisible()){
                allChecked = false;
                break;
            }
        }
        allFences.setVisible(allChecked);

        this.geofences = new ArrayList<>();
        this.geofences.add(allFences);
        this.geofences.addAll(geofences);
        itensHolder = new ArrayList<>();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_geofence_menu, parent, false);
        return new GeofenceMenuViewHolder(v);
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final GeofenceMenuViewHolder geofenceMenuViewHolder = (GeofenceMenuViewHolder) holder;
        // Position 0 is always the "all" entry, because the constructor put it first.
        final Geofence geofence = geofences.get(position);
        geofenceMenuViewHolder.checkGeofence.setText(geofence.getName());

        geofenceMenuViewHolder.checkGeofence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // False while a box is set in code (binding or checkAllChecked), so that change
                // neither writes visibility nor cascades to every child.
                if(changeChilds) {
                    geofence.setVisible(isChecked);
                    // Toggling the "all" row writes every geofence's visibility, then sets each
                    // bound child box to match.
                    if(geofence.getCdGeofence() == -1){
                        // The loop also covers the "all" entry at index 0, which has just been set
                        // to the same value.
                        for (Geofence item : geofences) {
                            item.setVisible(isChecked);
                        }
                        // Only holders bound so far are reached, and rows bound later take their
                        // state from visibility instead. Each setChecked that changes a box fires
                        // that child's own listener while changeChilds is true, so it also sets
                        // that geofence and runs checkAllChecked.
                        for (GeofenceMenuViewHolder itensHolder : GeofenceMenuAdapter.this.itensHolder) {
                            itensHolder.checkGeofence.setChecked(isChecked);
                        }
                    } else {
                        checkAllChecked();
                    }
                }
            }
        });
        // Runs after the listener is set, so changeChilds is cleared to keep a state change here
        // from writing visibility or cascading.
        changeChilds = false;
        geofenceMenuViewHolder.checkGeofence.setChecked(geofence.isVisible());
        changeChilds = true;

        // Keeping these references lets the cascade and checkAllChecked update boxes outside the
        // row being bound.
        if(geofence.getCdGeofence() == -1) {
            this.allFencesHolder = geofenceMenuViewHolder;
        } else {
            this.itensHolder.add(geofenceMenuViewHolder);
        }
    }

    /**
     * Recomputes the "all" state after a single row changes, counting only entries whose code is
     * above -1. Example: if rows 5 and 7 are visible and row 9 is hidden, the loop breaks at 9.
     * Entry 0 is then set false and the "all" box is unchecked without cascading.
     */
    private void checkAllChecked(){
        boolean allChecked = true;
        for(Geofence geofence : geofences){
            if(!geofence.isVisible() && geofence.getCdGeofence() > -1){
                allChecked = false;
                break;
            }
        }
        geofences.get(0).setVisible(allChecked);
        changeChilds = false;
        allFencesHolder.checkGeofence.setChecked(allChecked);
        changeChilds = true;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, but the constructor always creates one, so this shows at
        // least the "all" row.
        return geofences != null ? geofences.size() : 0;
    }

    private static class GeofenceMenuViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkGeofence;

        public GeofenceMenuViewHolder(View v) {
            super(v);
            this.checkGeofence = (CheckBox) v.findViewById(R.id.geofence_menu_check);
        }
    }

    /**
     * Returns the adapter's own list, with the "all" entry first, rather than the list that was
     * passed in.
     */
    public List<Geofence> getItems() {
        return geofences;
    }
}

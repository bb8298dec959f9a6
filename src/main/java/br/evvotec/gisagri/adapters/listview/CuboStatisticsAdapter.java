/*
 * Builds a fixed menu of four aggregate statistics (MIN, MAX, SUM, AVG), each with a localized
 * label and an icon, and shows them as cells in a RecyclerView. The constructor fills the option
 * list once, and each bind reads the option at its position, shows its label and icon, and tags
 * the text view with the option ID. A tap passes that option to the listener given at
 * construction. getItemAtPosition lets callers read an option by its adapter position.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.LinkedList;
import java.util.List;

public class CuboStatisticsAdapter extends RecyclerView.Adapter{
    /**
     * Click callback shared by every cell; it receives the whole option, so the receiver can
     * switch on its ID.
     */
    private CuboStatisticsOnItemClickListener onClickAction;
    /**
     * Options in display order: the list index is the adapter position, so the order of the add
     * calls below is the order on screen.
     */
    private List<CuboStatisticsOption> cuboOptions;

    public CuboStatisticsAdapter(final Activity activity, CuboStatisticsOnItemClickListener onClickAction) {
        this.onClickAction = onClickAction;
        cuboOptions = new LinkedList<>();
        // Each option pairs a fixed ID used as the text view tag with a label from string
        // resources and an icon loaded through ResourcesUtil; adding or removing an entry here
        // changes the item count.
        cuboOptions.add(new CuboStatisticsAdapter.CuboStatisticsOption("MIN",
                activity.getString(R.string.cubo_statistics_option_min),
                ResourcesUtil.getDrawableFromResources(activity, R.drawable.ic_statistics_min)));
        cuboOptions.add(new CuboStatisticsAdapter.CuboStatisticsOption("MAX",
                activity.getString(R.string.cubo_statistics_option_max),
                ResourcesUtil.getDrawableFromResources(activity, R.drawable.ic_statistics_max)));
        cuboOptions.add(new CuboStatisticsAdapter.CuboStatisticsOption("SUM",
                activity.getString(R.string.cubo_statistics_option_sum),
                ResourcesUtil.getDrawableFromResources(activity, R.drawable.ic_statistics_sum)));
        cuboOptions.add(new CuboStatisticsAdapter.CuboStatisticsOption("AVG",
                activity.getString(R.string.cubo_statistics_option_avg),
                ResourcesUtil.getDrawableFromResources(activity, R.drawable.ic_statistics_avg)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All positions share the default view type, so one holder kind, which inflates the option
        // cell layout, serves every cell.
        return new CuboStatisticsAdapter.CuboStatisticsViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof CuboStatisticsAdapter.CuboStatisticsViewHolder) {
            CuboStatisticsAdapter.CuboStatisticsViewHolder cellHolder = (CuboStatisticsAdapter.CuboStatisticsViewHolder) holder;
            final CuboStatisticsOption item = cuboOptions.get(position);
            // The click listener is set again on every bind, so a recycled cell reports the option
            // now at its position rather than the one it showed before.
            cellHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAction.onItemClick(item);
                }
            });

            cellHolder.txtOptionText.setText(item.getOptionText());
            // The tag carries the option ID, for example "SUM", so code holding only the text view
            // can tell which statistic it shows.
            cellHolder.txtOptionText.setTag(item.getID());
            cellHolder.imgOptionIcon.setImageDrawable(item.getOptionIcon());
        }
    }

    @Override
    public int getItemCount() {
        return cuboOptions == null ? 0 : cuboOptions.size();
    }

    public CuboStatisticsAdapter.CuboStatisticsOption getItemAtPosition(int position){
        // Returns null only when the list itself is null; a position outside 0 to size minus 1
        // makes LinkedList.get throw IndexOutOfBoundsException.
        return cuboOptions == null ? null : cuboOptions.get(position);
    }

    static class CuboStatisticsViewHolder extends RecyclerView.ViewHolder{

        TextView txtOptionText;
        ImageView imgOptionIcon;

        public CuboStatisticsViewHolder(ViewGroup parent) {
            // attachToRoot is false because the RecyclerView adds the cell view to the parent
            // itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_grid_statistics_option, parent, false));
            txtOptionText = (TextView) this.itemView.findViewById(R.id.option_text);
            imgOptionIcon = (ImageView) this.itemView.findViewById(R.id.option_icon);
        }
    }

    /**
     * As a non-static inner class, each option keeps a reference to the adapter that created it
     * and can only be built through an adapter instance.
     */
    public class CuboStatisticsOption{
        private String ID;
        private String optionText;
        private Drawable optionIcon;

        public CuboStatisticsOption(String ID, String optionText, Drawable optionIcon){
            this.ID = ID;
            this.optionText = optionText;
            this.optionIcon = optionIcon;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getOptionText() {
            return optionText;
        }

        public void setOptionText(String optionText) {
            this.optionText = optionText;
        }

        public Drawable getOptionIcon() {
            return optionIcon;
        }

        public void setOptionIcon(Drawable optionIcon) {
            this.optionIcon = optionIcon;
        }
    }

    public interface CuboStatisticsOnItemClickListener{
        void onItemClick(CuboStatisticsOption option);
    }
}

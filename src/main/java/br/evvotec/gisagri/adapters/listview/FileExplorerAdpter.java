/*
 * Drives a file-browser RecyclerView in which each row is either a group header card with a
 * toolbar menu or a single file entry. Both come from one layout and are switched by visibility.
 * Binding happens only when the list holds more than three items, matching isEmpty, which treats
 * three or fewer as empty. Selection is stored on each FileExploreItem and toggled by long press,
 * and getSelectedItems reads it back from the list. Clicks, long presses and header menu choices
 * call the callbacks from the setters without a null check, so those callbacks must be set before
 * the user interacts with the list.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.FileExploreItem;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FileExplorerAdpter extends RecyclerView.Adapter {

    private Context context;
    private List<FileExploreItem> fileExploreItems;
    private CallSelectedItem callSelectedItem;
    private OnLongPressItem onLongPressItem;
    private RecyclerView recyclerView;
    private OnMenuItemClickListener onMenuItemClickListener;

    public void setOnItemClick(CallSelectedItem callSelectedItem) {
        this.callSelectedItem = callSelectedItem;
    }

    public void setOnLongPressItem(OnLongPressItem onLongPressItem) {
        this.onLongPressItem = onLongPressItem;
    }

    /**
     * Returns this so it can be chained with setRecyclerView.
     */
    public FileExplorerAdpter setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
        return this;
    }

    public FileExplorerAdpter setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setFileExploreItems(List<FileExploreItem> items) {
        this.fileExploreItems = items;
        notifyDataSetChanged();
    }

    public FileExplorerAdpter(Context context, List<FileExploreItem> fileExploreItems) {
        this.context = context;
        this.fileExploreItems = fileExploreItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_cardview_file_explorer, parent, false);
        return new FileExploreViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder base_holder, int position) {

        try {
            // With three or fewer items the method returns without touching the holder. This is
            // the same threshold isEmpty uses.
            if (fileExploreItems.size() > 3 && base_holder instanceof FileExploreViewHolder) {
                FileExploreViewHolder holder = (FileExploreViewHolder) base_holder;

                FileExploreItem currentItem = fileExploreItems.get(position);

                if (currentItem != null) {
                    // A root folder is drawn as a header card only when it has items. For example,
                    // size 5 gives the subtitle "5 Itens".
                    if (currentItem.isRootFolder() && currentItem.getSize() > 0) {
                        // The menu is cleared before inflating so that a rebound holder does not
                        // collect duplicate menu items.
                        holder.toolbar_group.getMenu().clear();
                        holder.toolbar_group.inflateMenu(R.menu.menu_cardview_item_file_explore);
                        // The sync action is hidden whenever PreferenceManager.hasSyncCenter() is
                        // true.
                        holder.toolbar_group.getMenu().findItem(R.id.file_explore_sync).setVisible(!PreferenceManager.hasSyncCenter());
                        holder.toolbar_group.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Passes the header's root type so the listener knows which group
                                // the menu belongs to. Returning false leaves the event
                                // unconsumed.
                                onMenuItemClickListener.onMenuItemClick(currentItem.getRootType(), menuItem);
                                return false;
                            }
                        });

                        holder.cardview_group.setVisibility(View.VISIBLE);
                        holder.item.setVisibility(View.GONE);

                        holder.toolbar_group.setTitle(currentItem.getNome());
                        holder.toolbar_group.setSubtitle(String.format("%s Itens", currentItem.getSize()));

                    } else if (currentItem.isFile()) {

                        holder.cardview_group.setVisibility(View.GONE);
                        holder.item.setVisibility(View.VISIBLE);

                        holder.txvwTitle.setText(currentItem.getNome());
                        holder.txvwSubTitle.setText(FileManager.fileSizeConversionToShow(currentItem.getSize()));
                        holder.icon_selected.setVisibility(currentItem.isSelected() ? View.VISIBLE : View.GONE);

                        // Icon by root type of the item
                        switch (currentItem.getRootType()) {
                            case 1:
                                holder.icon.setImageResource(R.drawable.icon_map_runtime);
                                break;
                            case 2:
                                holder.icon.setImageResource(R.drawable.icon_sync_basemap);
                                break;
                            case 3:
                                holder.icon.setImageResource(R.drawable.icon_map_editavel);
                                break;
                            // Types 2 and 4 share one icon. Any other root type sets no image
                            // here.
                            case 4:
                                holder.icon.setImageResource(R.drawable.icon_sync_basemap);
                                break;
                        }

                        holder.item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callSelectedItem.callItemPressed(currentItem);
                            }
                        });

                        // A long press toggles selection only for non-root items, updates the
                        // check icon at once and reports true with the item. Returning true
                        // consumes the press so the click handler does not also run.
                        holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {

                                if (!currentItem.isRootFolder()) {

                                    currentItem.isSelected(!currentItem.isSelected());
                                    holder.icon_selected.setVisibility(currentItem.isSelected() ? View.VISIBLE : View.GONE);
                                    onLongPressItem.onLongPressItem(true, currentItem);
                                    return true;
                                }
                                return false;
                            }
                        });

                    } else {
                        // Any other item, for example a root folder with size 0 that is not a
                        // file, hides both the card and the file row.
                        holder.cardview_group.setVisibility(View.GONE);
                        holder.item.setVisibility(View.GONE);
                    }
                }
            }

        } catch (Exception e) {
            // An exception while binding one row is logged and does not stop the other rows from
            // binding.
            Log.e("FileExplorerAdpter", "onBindViewHolder", e);
        }
    }

    @Override
    public int getItemCount() {
        return fileExploreItems.size();
    }

    /**
     * Three or fewer items count as empty, the same threshold onBindViewHolder uses.
     */
    public boolean isEmpty() {
        return fileExploreItems.size() <= 3;
    }

    /**
     * Looks the item up by the holder's current adapter position.
     */
    public FileExploreItem getItem(FileExploreViewHolder vh) {
        return fileExploreItems.get(vh.getAdapterPosition());
    }

    /**
     * Collects the items whose selected flag is set, in list order, without changing any flags.
     */
    public List<FileExploreItem> getSelectedItems() {
        List<FileExploreItem> items = new ArrayList<>();
        for (FileExploreItem item : fileExploreItems) {
            if (!item.isSelected())
                continue;
            items.add(item);
        }

        return items;
    }

    /**
     * Returns the non-root items whose root type equals groupType. Header items are always left
     * out.
     */
    public List<FileExploreItem> getItemByGroup(int groupType) {
        List<FileExploreItem> items = new ArrayList<>();
        for (FileExploreItem item : fileExploreItems) {
            if (!item.isRootFolder())
                if (item.getRootType() == groupType) {
                    items.add(item);
                }
        }
        return items;
    }

    /**
     * Removes by equality without notifying, so the caller must notify for the row to disappear.
     */
    public void removeItem(FileExploreItem item) {
        fileExploreItems.remove(item);
    }

    /**
     * Rebuilds the list from FileExploreItem.getRootItens and redraws every row, replacing any
     * list set before.
     */
    public void notifyDataChanged() {
        this.fileExploreItems = FileExploreItem.getRootItens(context);
        super.notifyDataSetChanged();
    }

    public class FileExploreViewHolder extends RecyclerView.ViewHolder {

        /**
         * The header card and the file row live in the same item layout, and binding shows one
         * while hiding the other.
         */
        CardView cardview_group;
        Toolbar toolbar_group;
        FrameLayout item;
        ImageView icon;
        ImageView icon_selected;
        TextView txvwTitle;
        TextView txvwSubTitle;

        public FileExploreViewHolder(View item) {
            super(item);
            cardview_group = item.findViewById(R.id.card_view_group);
            toolbar_group = item.findViewById(R.id.toolbar_group);
            this.item = item.findViewById(R.id.group_item);
            txvwTitle = item.findViewById(R.id.title_text_view);
            txvwSubTitle = item.findViewById(R.id.description_text_view);
            icon_selected = item.findViewById(R.id.icon_selected);
            icon = item.findViewById(R.id.icon);
        }

    }

    public interface CallSelectedItem {
        void callItemPressed(FileExploreItem item);
    }

    public interface OnLongPressItem {
        void onLongPressItem(boolean state, FileExploreItem item);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int groupType, MenuItem menuItem);
    }
}

/*
 * Lists geofence notifications with their title, their message and an icon looked up by name among
 * the app's drawables. Only the first row shows an arrow, and only when there is more than one
 * notification. The arrow's click goes to the listener given to the constructor. The list is kept
 * as passed, so its size at bind time decides whether the arrow appears.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.modules.geofence.GeofenceNotification;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.List;

public class GeofenceNotificationAdapter extends RecyclerView.Adapter<GeofenceNotificationAdapter.GeofenceNotificationHolder> {

    private Context context;
    private List<GeofenceNotification> notifications;
    private View.OnClickListener arrowClick;

    public GeofenceNotificationAdapter(Context context, List<GeofenceNotification> notifications,
                                       View.OnClickListener arrowClick) {
        this.context = context;
        this.notifications = notifications;
        this.arrowClick = arrowClick;
    }

    @Override
    public GeofenceNotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GeofenceNotificationHolder(parent);
    }

    @Override
    public void onBindViewHolder(GeofenceNotificationHolder holder, int position) {
        GeofenceNotification notification = notifications.get(position);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvSubtitle.setText(notification.getMessage());
        holder.ivwIcon.setImageDrawable(getGeofenceDrawableIcon(notification));

        // Holders are recycled, so the else branch hides the arrow and removes the listener on
        // every other row. Otherwise a holder reused from position 0 would keep both.
        if(position == 0 && notifications.size() > 1){
            holder.ivwArrow.setVisibility(View.VISIBLE);
            holder.ivwArrow.setOnClickListener(arrowClick);
        } else {
            holder.ivwArrow.setVisibility(View.GONE);
            holder.ivwArrow.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the notification list must not be null.
        return notifications.size();
    }

    private Drawable getGeofenceDrawableIcon(GeofenceNotification geofence) {
        try {
            // Android resource names cannot contain hyphens, so hyphens become underscores.
            // Example: icon "water-tank" gives "geofence_water_tank", and a null or empty icon
            // gives "geofence_default".
            String iconPath = "geofence_" + ((geofence.getIcon() != null && !"".equals(geofence.getIcon())) ?
                    geofence.getIcon().replace("-", "_") : "default");

            // getIdentifier returns 0 when no drawable has that name, and the next line uses that
            // to choose the default icon.
            int resourceAddress = context.getResources().getIdentifier(iconPath, "drawable", context.getPackageName());

            return  (resourceAddress == 0) ? ResourcesUtil.getDrawableFromResources(context, R.drawable.geofence_default) :
                    ResourcesUtil.getDrawableFromResources(context, resourceAddress);

        } catch (Exception e) {
            // Any failure during the lookup also falls back to the default geofence drawable.
            return ResourcesUtil.getDrawableFromResources(context, R.drawable.geofence_default);
        }
    }


    /**
     * Inflates its own row layout from the parent, so onCreateViewHolder needs no layout work.
     */
    static class GeofenceNotificationHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvSubtitle;
        ImageView ivwIcon;
        ImageView ivwArrow;

        private GeofenceNotificationHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.geofence_notification_item, parent, false));

            tvTitle = itemView.findViewById(R.id.tvw_title);
            tvSubtitle = itemView.findViewById(R.id.tvw_subtitle);
            ivwIcon = itemView.findViewById(R.id.ivw_icon);
            ivwArrow = itemView.findViewById(R.id.ivw_arrow);
        }
    }

}

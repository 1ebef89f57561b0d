/*
 * Shows shipment notifications as cards and filters them by a case-insensitive substring of the
 * notification number. Only the notification number comes from each row's item. Delivery priority
 * and unloading point are read from MainActivity.purchaseOrderLineItem, so every card shows the
 * same two values. Filtering reads ShipmentNotification_fragment.shipmentNotificationListfull and
 * rewrites that fragment's shipmentNotificationList and count label.
 */
package com.quaverio.cbad.labelprinter.activities.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.fragments.ShipmentNotification_fragment;
import com.quaverio.cbad.labelprinter.activities.main.models.ShipmentNotification;

import java.util.ArrayList;
import java.util.List;

public class ShipmentNotificationAdapter extends ArrayAdapter<ShipmentNotification> implements Filterable {

    public ShipmentNotificationAdapter(Context context, int resource, List<ShipmentNotification> shipmentNotificationList) {
        super(context, resource, shipmentNotificationList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A new card is inflated and its three text views are cached in a ViewHolder only when no
        // recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_shipmentnotification, parent, false);
            holder = new ViewHolder();
            holder.asn = convertView.findViewById(R.id.card_asn_txt_asn);
            holder.deliveryPriority = convertView.findViewById(R.id.card_asn_txt_delivery_priority);
            holder.unloadingPoint = convertView.findViewById(R.id.card_asn_txt_unloading_point);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShipmentNotification shipmentNotification = getItem(position);
        String asn = "";
        String deliveryPriorityText = "";
        String unloadingPointText = "";

        // Whenever an item exists, MainActivity.purchaseOrderLineItem must already be set before
        // rows render; a null item blanks all three fields.
        if(shipmentNotification != null)
        {
            asn = shipmentNotification.getShipmentNotification();
            deliveryPriorityText = MainActivity.purchaseOrderLineItem.getDeliveryPriority();
            unloadingPointText = MainActivity.purchaseOrderLineItem.getUnloadingPoints();
        }

        holder.asn.setText(asn);
        holder.deliveryPriority.setText(deliveryPriorityText);
        holder.unloadingPoint.setText(unloadingPointText);
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each pass starts a new list, so matches from a previous search never carry over.
            List<ShipmentNotification> filteredList = new ArrayList<>();

            // A null or empty search returns the full list; otherwise the trimmed, lower-cased
            // text is matched against the lower-cased notification number.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(ShipmentNotification_fragment.shipmentNotificationListfull);
            } else {//filter on text search
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (ShipmentNotification shipmentNotification : ShipmentNotification_fragment.shipmentNotificationListfull) {
                    if (shipmentNotification.getShipmentNotification().toLowerCase().contains(filterPattern)) {
                        filteredList.add(shipmentNotification);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The visible list is cleared and refilled in place and the count label is updated
            // before the adapter is told to redraw.
            ShipmentNotification_fragment.shipmentNotificationList.clear();
            ShipmentNotification_fragment.shipmentNotificationList.addAll((List) results.values);

            ShipmentNotification_fragment.shipmentNotificationCount.setText(String.format("( %s )",ShipmentNotification_fragment.shipmentNotificationList.size()));

            notifyDataSetChanged();
        }
    };

    private static class ViewHolder {
        TextView asn;
        TextView deliveryPriority;
        TextView unloadingPoint;
    }
}

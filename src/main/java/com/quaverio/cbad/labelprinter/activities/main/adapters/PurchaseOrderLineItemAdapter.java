/*
 * Shows the line items of a purchase order as cards with item number, material, description,
 * quantity and unit, and filters them by a case-insensitive substring of the line item number. The
 * filter reads the full set from PurchaseOrderLineItem_fragment.purchaseOrderLineItemListfull. It
 * writes the matches back into that fragment's purchaseOrderLineItemList, then refreshes its count
 * label and this adapter. No backend or database access happens here.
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
import com.quaverio.cbad.labelprinter.activities.main.fragments.PurchaseOrderLineItem_fragment;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrderLineItem;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderLineItemAdapter extends ArrayAdapter<PurchaseOrderLineItem>  implements Filterable {
    /**
     * resource is only handed to ArrayAdapter; getView always inflates
     * card_purchaseorder_lineitem.
     */
    public PurchaseOrderLineItemAdapter(Context context, int resource, List<PurchaseOrderLineItem> purchaseOrderLineItemList) {
        super(context, resource, purchaseOrderLineItemList);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated card and reused through the ViewHolder tag on
        // recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_purchaseorder_lineitem, parent, false);
            holder = new ViewHolder();
            holder.lineItem = convertView.findViewById(R.id.card_line_item_txt_line_item);
            holder.matID = convertView.findViewById(R.id.card_line_item_txt_material_id);
            holder.matDescription = convertView.findViewById(R.id.card_line_item_txt_material_description);
            holder.quantity = convertView.findViewById(R.id.card_line_item_txt_quantity);
            holder.unitOfMeasure = convertView.findViewById(R.id.card_line_item_txt_unit_of_measure);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PurchaseOrderLineItem purchaseOrderLineItem = getItem(position);
        String lineItem = "";
        String materialID = "";
        String materialDescriptionText = "";
        String quantityText = "";
        String unitOfMeasureText = "";

        // With no item at this position, every field is set to an empty string, clearing text left
        // by a recycled row.
        if(purchaseOrderLineItem != null)
        {
            lineItem = purchaseOrderLineItem.getPurchaseorderLineitem();
            materialID = purchaseOrderLineItem.getMaterial();
            materialDescriptionText = purchaseOrderLineItem.getMaterialDescription();
            quantityText = purchaseOrderLineItem.getQuantity();
            unitOfMeasureText = purchaseOrderLineItem.getUnitOfMeasurement();
        }

        holder.lineItem.setText(lineItem);
        holder.matID.setText(materialID);
        holder.matDescription.setText(materialDescriptionText);
        holder.quantity.setText(quantityText);
        holder.unitOfMeasure.setText(unitOfMeasureText);
        return convertView;
    }

    private static class ViewHolder {
        TextView lineItem;
        TextView matID;
        TextView matDescription;
        TextView quantity;
        TextView unitOfMeasure;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * performFiltering builds a fresh list on the filter's worker thread; publishResults then
     * changes the fragment's static list on the UI thread.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<PurchaseOrderLineItem> filteredList = new ArrayList<>();

            // A null or empty search returns every line item; otherwise the text is trimmed and
            // lower-cased first, so " 10 " matches both "00010" and "00100".
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(PurchaseOrderLineItem_fragment.purchaseOrderLineItemListfull);
            } else {//filter on text search
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (PurchaseOrderLineItem purchaseOrderLineItem : PurchaseOrderLineItem_fragment.purchaseOrderLineItemListfull) {
                    if (purchaseOrderLineItem.getPurchaseorderLineitem().toLowerCase().contains(filterPattern)) {
                        filteredList.add(purchaseOrderLineItem);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Cleared and refilled in place, after which the count label shows e.g. "( 2 )" for
            // two matches.
            PurchaseOrderLineItem_fragment.purchaseOrderLineItemList.clear();
            PurchaseOrderLineItem_fragment.purchaseOrderLineItemList.addAll((List) results.values);

            PurchaseOrderLineItem_fragment.purchaseOrderLineItemCount.setText(String.format("( %s )",PurchaseOrderLineItem_fragment.purchaseOrderLineItemList.size()));

            notifyDataSetChanged();
        }
    };
}

/*
 * Shows packages as checkbox rows and keeps their checked state in step with Package_fragment's
 * static selectedPackages list. Its filter searches Package_fragment.packageListfull by package
 * number, writes the matches into Package_fragment.packageList, updates the packageCount label and
 * notifies the adapter. Both the click handler and the filter work on the fragment's static
 * collections, so that state is shared with the fragment rather than held here.
 */
package com.quaverio.cbad.labelprinter.activities.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.fragments.Package_fragment;
import com.quaverio.cbad.labelprinter.activities.main.models.Package;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends ArrayAdapter<Package> implements Filterable {

    public PackageAdapter(Context context, int resource, List<Package> packages) {
        super(context, resource, packages);

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.card_package, parent, false);
            viewHolder = new ViewHolder();

            CheckBox checkBox = convertView.findViewById(R.id.card_package_txt_checkBox);
            checkBox.setTag(position);
            viewHolder.checkBox = checkBox;


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The item is captured as final so the click listener below toggles the package of this
        // particular binding.
        final Package packageModel = getItem(position);

        String packageNumber = "";
        boolean packagechecked = false;
        if (packageModel != null) {
            packageNumber = packageModel.getPackageNumber();
            packagechecked = packageModel.isChecked();

        }

        viewHolder.checkBox.setText(packageNumber);
        viewHolder.checkBox.setChecked(packagechecked);

        // The listener is set on every bind, not only at inflation, so a recycled checkbox acts on
        // the package it now shows rather than on an earlier one.
        viewHolder.checkBox.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking an unchecked package marks it and adds it to selectedPackages;
                        // clicking a checked one clears it and removes it. A null item changes
                        // nothing.
                        if (packageModel == null || !packageModel.isChecked()) {
                            if (packageModel != null) {
                                packageModel.setChecked(true);
                                Package_fragment.selectedPackages.add(packageModel);

                            }
                        } else {
                            packageModel.setChecked(false);
                            Package_fragment.selectedPackages.remove(packageModel);
                        }

                    }
                });
        return convertView;
    }

    private static class ViewHolder {
        CheckBox checkBox;

    }

    @Override
    @NonNull
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so only
     * the latter touches the views.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Package> filteredList = new ArrayList<>();

            // A null or empty query brings back every package in the full list.
            if (charSequence == null || charSequence.length() == 0) {

                filteredList.addAll(Package_fragment.packageListfull);
            } else {
                // Matching is a case-insensitive substring test on the package number, with the
                // query trimmed first, so " AB1 " matches "xab12".
                String filterPattern = charSequence.toString().toLowerCase().trim();

                for (Package item : Package_fragment.packageListfull) {
                    if (item.getPackageNumber().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // The shared list is cleared and refilled in place rather than replaced, and the label
            // then reads like "( 3 )" for three matches.
            Package_fragment.packageList.clear();
            Package_fragment.packageList.addAll((List) results.values);
            Package_fragment.packageCount.setText(String.format("( %s )",Package_fragment.packageList.size()));
            notifyDataSetChanged();
        }
    };
}

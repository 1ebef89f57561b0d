/*
 * Renders Printer items into card_printer rows that show each printer's name and code, reusing
 * recycled rows through a ViewHolder kept in the row's tag.
 */
package com.quaverio.cbad.labelprinter.activities.main.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.models.Printer;

import java.util.List;

public class PrinterAdapter extends ArrayAdapter<Printer> {


    public PrinterAdapter(Context context, int resource, List<Printer> printers) {
        super(context, resource, printers);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.card_printer, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.name = convertView.findViewById(R.id.card_printer_name);
            viewHolder.code = convertView.findViewById(R.id.card_printer_ID);

            // Stored so the else branch below finds the same two text views when this row is
            // recycled.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null item binds empty strings, so a recycled row never keeps the previous printer's
        // name or code.
        Printer printer = getItem(position);
        String name = "";
        String code = "";


        if (printer != null) {
            code = printer.getCode();
            name = printer.getName();

        }

        viewHolder.name.setText(name);
        viewHolder.code.setText(code);


        return convertView;
    }

    private static class ViewHolder {
        TextView name;
        TextView code;

    }
}

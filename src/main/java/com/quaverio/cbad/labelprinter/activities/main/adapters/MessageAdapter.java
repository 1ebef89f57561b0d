/*
 * Renders Message items into card_dialog rows, showing the text and code and colouring a strip by
 * severity. Newly inflated rows keep their views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the view lookups.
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
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {


    public MessageAdapter(Context context, int resource, List<Message> messages) {
        super(context, resource, messages);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.card_dialog, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.message = convertView.findViewById(R.id.card_dialog_text);
            viewHolder.color = convertView.findViewById(R.id.card_dialog_color);
            viewHolder.code = convertView.findViewById(R.id.card_dialog_code);

            // The holder is stored on the row so that the else branch can fetch it when the list
            // hands this row back for reuse.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Message m = getItem(position);
        String message = "";
        // These defaults apply when the item is null: empty text and code, and the information
        // colour.
        String severity = "information";
        String code = "";
        if (m != null) {
            code = m.getCode();
            severity = m.getSeverity();
            message = m.getMessage();
        }

        viewHolder.message.setText(message);
        viewHolder.code.setText(code);
        // error and abort share red. A severity outside these five cases leaves the strip's
        // background untouched, so a recycled row keeps the colour of the message it showed
        // before.
        switch (severity) {
            case "error":
                viewHolder.color.setBackgroundColor(getContext().getColor(R.color.redColor));
                break;
            case "success":
                viewHolder.color.setBackgroundColor(getContext().getColor(R.color.colorPrimary));
                break;
            case "information":
                viewHolder.color.setBackgroundColor(getContext().getColor(R.color.colorAccent));
                break;
            case "abort":
                viewHolder.color.setBackgroundColor(getContext().getColor(R.color.redColor));
                break;
            case "warning":
                viewHolder.color.setBackgroundColor(getContext().getColor(R.color.yellow));
                break;
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView message;
        ConstraintLayout color;
        TextView code;

    }
}

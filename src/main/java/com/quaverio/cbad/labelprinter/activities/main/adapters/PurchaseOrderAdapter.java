/*
 * Shows purchase orders as cards and filters them by a case-insensitive substring of the order
 * number. The full set is read from PurchaseOrder_fragment.purchaseOrderListfull, and the visible
 * subset is written back into PurchaseOrder_fragment.purchaseOrderList along with its count label.
 * When a search of exactly ten characters finds nothing locally, getSpecificPO requests that order
 * from the SAP backend through MAS and saves the JSON reply as a Couchbase Lite document.
 * getPOFromDatabase then reads it back into PurchaseOrder objects. Those objects are appended to
 * the current filtered list and to both fragment lists, so a later search finds the order locally.
 */
package com.quaverio.cbad.labelprinter.activities.main.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.fragments.PurchaseOrder_fragment;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrder;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASResponse;
import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Expression;
import com.couchbase.lite.Meta;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseOrderAdapter extends ArrayAdapter<PurchaseOrder> implements Filterable {

    /**
     * Used to build the toast and its inflater in getSpecificPO; the error dialogs use
     * ArrayAdapter's getContext() instead.
     */
    private Context context;
    /**
     * Replaced with a new list on every performFiltering run and also appended to by
     * getPOFromDatabase, so a backend result lands in whichever list the most recent filter pass
     * created.
     */
    private List<PurchaseOrder> purchaseOrderFilteredList;

    /**
     * layout is only handed to ArrayAdapter; getView always inflates card_purchase_order itself.
     */
    public PurchaseOrderAdapter(Context context, int layout, List<PurchaseOrder> purchaseOrderList) {
        super(context, layout, purchaseOrderList);

        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as a tag, so the lookups by id run only
        // when a new card is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_purchase_order, parent, false);
            holder = new ViewHolder();
            holder.po = convertView.findViewById(R.id.card_purchase_order_txt_purchase_order);
            holder.customer = convertView.findViewById(R.id.card_purchase_order_txt_customer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PurchaseOrder purchaseOrder = getItem(position);
        String po = "";
        String customer = "";
        // A null item leaves both fields blank rather than keeping text a recycled view showed
        // before.
        if (purchaseOrder != null) {
            po = purchaseOrder.getPurchaseorder();
            customer = purchaseOrder.getCustomer();
        }

        holder.po.setText(po);
        holder.customer.setText(customer);
        return convertView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread; this
     * single instance is returned by every getFilter call.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            purchaseOrderFilteredList = new ArrayList<>();

            // An empty or null search restores the full list; otherwise each order whose
            // lower-cased number contains the trimmed, lower-cased text is kept, e.g. a search for
            // "ab" keeps "XAB1" but not "X1".
            if (constraint == null || constraint.length() == 0) {
                purchaseOrderFilteredList.addAll(PurchaseOrder_fragment.purchaseOrderListfull);
            } else {//filter on text search
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (PurchaseOrder purchaseOrder : PurchaseOrder_fragment.purchaseOrderListfull) {
                    if (purchaseOrder.getPurchaseorder().toLowerCase().contains(filterPattern)) {
                        purchaseOrderFilteredList.add(purchaseOrder);
                    }
                }
            }

            // No local match for a full-length PO number: fetch it from the backend
            if (purchaseOrderFilteredList.isEmpty() && constraint != null && constraint.length() == 10) {
                try {
                    getSpecificPO(constraint.toString());
                } catch (Exception e) {
                    MyApp.SharedObject().handleException(e);
                }
            }

            FilterResults results = new FilterResults();
            results.values = purchaseOrderFilteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The fragment list is emptied and refilled in place rather than replaced, and the
            // label then reads e.g. "( 3 )" for three matches.
            PurchaseOrder_fragment.purchaseOrderList.clear();
            PurchaseOrder_fragment.purchaseOrderList.addAll((List) results.values);

            PurchaseOrder_fragment.purchaseOrderCount.setText(String.format("( %s )",PurchaseOrder_fragment.purchaseOrderList.size()));

            notifyDataSetChanged();
        }
    };

    private void getSpecificPO(String purchaseOrderNumber) {
        MyApp.SharedObject().resetLogTransactionID();

        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Fetching Specific PO : "+purchaseOrderNumber, "I", "MEDIUM", "Method");

        // Declared outside the try so onError can cancel it; it is shown only when an inflater is
        // obtained.
        Toast toast = new Toast(this.context.getApplicationContext());
        if(this.context!=null)
        {
            try {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if(inflater != null) {
                    //Getting the View object as defined in the toast layout
                    @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.toast, null);

                    //Set the text of the TextView of the message
                    TextView textView = layout.findViewById(R.id.toast_txt);
                    textView.setText("Finding "+purchaseOrderNumber+"...");

                    //Setting the background color of the toast
                    layout.setBackgroundColor(this.context.getColor(R.color.colorAccent));

                    // Pinned to the top edge across the full width with no offset.
                    toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            } catch (Exception e) {
                MyApp.SharedObject().handleException(e);
            }
        }


        // Single quotes are doubled so the value stays inside the OData key literal
        String defaultURL = MyApp.SharedObject().getSAPBackendUrl()+"PurchaseOrderSet('" + purchaseOrderNumber.replace("'", "''") + "')?$expand=PurchaseOrderLineItemSet/ShippingNotificationSet";
        // encodedPath takes the string as already encoded, so the URL text, including any doubled
        // quotes, is passed on without further escaping.
        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(defaultURL);

        MASRequest.MASRequestBuilder builder = new MASRequest.MASRequestBuilder(uriBuilder.build());

        // Every default header from MyApp is copied onto the request.
        for (Map.Entry<String, String> entry : MyApp.SharedObject().getDefaultHeader().entrySet()){
            builder.header(entry.getKey(), entry.getValue());
        }

        MAS.invoke(builder.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                // A handler on the main looper makes MAS deliver onSuccess and onError on the UI
                // thread, where the adapter and its views are updated.
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> masResponse) {
                try {
                    // Only a JSON content type is parsed; any other type is logged and shown to
                    // the user as the generic error message.
                    if (masResponse.getBody().getContentType().contains("application/json")) {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Response received from server", "I", "MEDIUM", "Method");

                        // The OData reply wraps the order in a "d" object; an empty object means
                        // no details came back, and only a warning is logged.
                        JSONObject obj = masResponse.getBody().getContent().getJSONObject("d");

                        if(obj.length()>0)
                        {
                            Map<String, Object> purchaseOrderMap = MyApp.SharedObject().toMap(obj);

                            // The order number becomes the document id, so a repeat fetch of the
                            // same order saves to the same id instead of creating a second
                            // document.
                            MutableDocument doc = new MutableDocument(obj.getString("Purchaseorder"), purchaseOrderMap);

                            try {
                                MyApp.SharedObject().Database().save(doc);
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Saved PO to database", "I", "MEDIUM", "Method");
                            } catch (CouchbaseLiteException e) {
                                MyApp.SharedObject().handleException(e);
                            }

                            // Runs even if the save threw, so an order already stored under that
                            // id can still be shown.
                            getPOFromDatabase(obj.getString("Purchaseorder"));
                        } else {
                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "PO "+purchaseOrderNumber+" details not returned", "W", "MEDIUM", "Method");
                        }
                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Response not in Json type" + " (" + masResponse.getBody().getContentType() + ")", "E", "MEDIUM", "Method");

                        List<Message> errList = new ArrayList<Message>();
                        errList.add(MyApp.SharedObject().getGenericMessage());
                        MyApp.SharedObject().showError(getContext(),"Error",errList);
                    }
                } catch (Exception e) {
                    MyApp.SharedObject().handleException(e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Error fetching Specific PO", "I", "MEDIUM", "Method");

                    List<Message> errList = MyApp.SharedObject().handleMAGError(throwable, "SpecificPO");

                    MyApp.SharedObject().logErrorMessage(errList);
                    // The toast is cancelled only on this path; on success it simply runs out
                    // after LENGTH_LONG.
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed", errList);
                    toast.cancel();
                } catch (Exception e) {
                    MyApp.SharedObject().handleException(e);
                }
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void getPOFromDatabase(String purchaseOrder) {
        try
        {
            // SelectResult.all() nests each document's properties under one key, read below as
            // labelPrinter; Meta.id is selected but not read.
            Query query = QueryBuilder.select
                    (
                            SelectResult.expression(Meta.id),
                            SelectResult.all()
                    )
                    .from(DataSource.database(MyApp.SharedObject().Database()))
                    .where(Expression.property("Purchaseorder").equalTo(Expression.string(purchaseOrder)));
            ResultSet rs = query.execute();
            for (Result result : rs)
            {
                PurchaseOrder purchase = new PurchaseOrder();

                Dictionary dic = result.getDictionary("labelPrinter");

                purchase.setPurchaseorder(dic.getString("Purchaseorder"));
                purchase.setCustomer(dic.getString("Customer"));

                Array arr = dic.getArray("PurchaseOrderLineItemSet");
                // Line items are converted by the shared MyApp helper from the stored array.
                purchase.setPurchaseOrderLineItemSet(MyApp.SharedObject().readPurchaseOrderLineItemSetFromDatabase(arr));

                // Each match goes into three lists: the filtered list of the last pass, the
                // visible list, and the full list that later searches read.
                this.purchaseOrderFilteredList.add(purchase);
                PurchaseOrder_fragment.purchaseOrderList.add(purchase);
                PurchaseOrder_fragment.purchaseOrderListfull.add(purchase);

                // The count and the list refresh once per result row, so several matching
                // documents update them several times.
                PurchaseOrder_fragment.purchaseOrderCount.setText(String.format("( %s )",PurchaseOrder_fragment.purchaseOrderList.size()));
                notifyDataSetChanged();
            }
        }
        catch (CouchbaseLiteException e)
        {
            MyApp.SharedObject().handleException(e);
        }
    }

    /**
     * Caches the two text views of one card so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView po;
        TextView customer;
    }
}

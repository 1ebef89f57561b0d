/*
 * Shows the line items of the purchase order held in MainActivity.purchaseOrder as a searchable
 * list with a count, and hides the activity's title lines while showing its back button.
 * onViewCreated copies the order's line items into two static lists and builds the adapter over
 * the first one. The search box filters through that adapter. A tapped item is stored in
 * MainActivity.purchaseOrderLineItem before a ShipmentNotification_fragment is stacked on top.
 * Taps that come within 1200 ms of the last accepted tap are dropped.
 */
package com.quaverio.cbad.labelprinter.activities.main.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.adapters.PurchaseOrderLineItemAdapter;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrderLineItem;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderLineItem_fragment extends Fragment {
    /**
     * Both static lists get the same line items in getPurchaseOrderLineItemList, but only this one
     * is handed to the adapter. Being static, they keep their contents across fragment instances
     * until the next load clears them.
     */
    public static List<PurchaseOrderLineItem> purchaseOrderLineItemList = new ArrayList<>();
    public static List<PurchaseOrderLineItem> purchaseOrderLineItemListfull = new ArrayList<>();
    public static ListView listView;
    private PurchaseOrderLineItemAdapter purchaseOrderLineItemAdapter;
    private SearchView purchaseOrderLineItemSearchView;
    public static TextView purchaseOrderLineItemCount;
    /**
     * Starts at 0, so the first tap is accepted once the device has been up longer than 1200 ms,
     * since elapsedRealtime counts from boot.
     */
    private long mLastClickTime = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchaseorder_lineitem, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_line_item);
        TextView txtPurchaseOrder = view.findViewById(R.id.fragment_line_item_txt_purchase_order);
        purchaseOrderLineItemSearchView = view.findViewById(R.id.search_bar_srchview);
        purchaseOrderLineItemCount = view.findViewById(R.id.fragment_line_item_txt_count);
        // With no selected order the header shows an empty string, and the list below is left
        // without an adapter.
        txtPurchaseOrder.setText(MainActivity.purchaseOrder != null ? MainActivity.purchaseOrder.getPurchaseorder() : "");
        MainActivity.toptitle.setVisibility(View.GONE);
        MainActivity.topsubtitle.setVisibility(View.GONE);
        MainActivity.backButton.setVisibility(View.VISIBLE);
        if(MainActivity.purchaseOrder != null) {
            getPurchaseOrderLineItemList();
            purchaseOrderLineItemAdapter = new PurchaseOrderLineItemAdapter(getActivity(),
                    R.layout.fragment_purchaseorder_lineitem, purchaseOrderLineItemList);
            listView.setAdapter(purchaseOrderLineItemAdapter);
            // The count is taken from the unfiltered list size at build time; for example, three
            // line items display as "( 3 )".
            purchaseOrderLineItemCount.setText(String.format("( %s )", purchaseOrderLineItemList.size()));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (preventFastMulticlick()) {
                    return;
                }
                // The item is read through the adapter rather than the static list, so after a
                // search filter the tapped position maps to the row actually shown.
                PurchaseOrderLineItem purchaseOrderLineItem = (PurchaseOrderLineItem) adapterView.getAdapter().getItem(position);
                // The selection is passed to the next fragment through this MainActivity static
                // field, so it must be set before that fragment is created.
                MainActivity.purchaseOrderLineItem = purchaseOrderLineItem;
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                        "START", "PurchaseOrderLineItem : "+MainActivity.purchaseOrderLineItem.getPurchaseorderLineitem()
                                +" Clicked, Navigating to shipmentNotification fragment",
                        "I", "LOW", "Method");
                ShipmentNotification_fragment shipmentNotification_fragment = new ShipmentNotification_fragment();
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.right_to_left,R.anim.left_to_right,
                            R.anim.right_to_left,R.anim.left_to_right);
                    // Adding with a back stack entry, instead of replacing, keeps this fragment
                    // underneath, so going back pops the shipment screen and returns here with its
                    // state intact.
                    transaction.addToBackStack("purchaseOrderLineItemFragment");
                    transaction.add(R.id.activity_main_fragment_container, shipmentNotification_fragment).commit();
                }
            }
        });
        purchaseOrderLineItemSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the search field on a tap anywhere on the view, not only on its icon.
                purchaseOrderLineItemSearchView.onActionViewExpanded();
            }
        });
        purchaseOrderLineItemSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its default submit handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No adapter is built while no purchase order is selected.
                if (purchaseOrderLineItemAdapter != null) {
                    purchaseOrderLineItemAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
    }

    /**
     * Refills both lists from MainActivity.purchaseOrder; onViewCreated calls it only after
     * checking that the order is non-null.
     */
    public void getPurchaseOrderLineItemList(){
        try {
            // Clearing first keeps a repeat load from appending duplicates. If the copy throws,
            // the exception goes to handleException and the lists keep whatever was added before
            // the failure.
            purchaseOrderLineItemList.clear();
            purchaseOrderLineItemListfull.clear();
            purchaseOrderLineItemList.addAll(MainActivity.purchaseOrder.getPurchaseOrderLineItemSet());
            purchaseOrderLineItemListfull.addAll(MainActivity.purchaseOrder.getPurchaseOrderLineItemSet());
        }
        catch (Exception e){
            MyApp.SharedObject().handleException(e);
        }
    }

    /**
     * Records the click time only when at least 1200 ms have passed since the last recorded time,
     * and otherwise returns true so the click is ignored. elapsedRealtime is monotonic, so wall
     * clock changes do not affect the gap.
     */
    private boolean preventFastMulticlick(){
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200){
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}

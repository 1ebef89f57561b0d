/*
 * Lists the shipment notifications of the purchase-order line item held in MainActivity, filters
 * them by search text, and on a tap loads that notification's packages from the backend before
 * opening Package_fragment. onViewCreated reads MainActivity's selected order and line item,
 * copies the line item's notifications into two static lists and binds the adapter. The click
 * handler stores the tapped item in MainActivity.shipmentNotification, which getPackagesFromServer
 * then reads to build the request. The response goes to MainActivity.packageJsonArray for the next
 * fragment. The shared progress bar shows while a request runs and is hidden when it ends or when
 * this fragment is destroyed.
 */
package com.quaverio.cbad.labelprinter.activities.main.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.quaverio.cbad.labelprinter.activities.main.adapters.ShipmentNotificationAdapter;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.ShipmentNotification;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASClaimsBuilder;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShipmentNotification_fragment extends Fragment {

    TextView parentPurchaseOrder;
    TextView parentPurchaseOrderLineItem;
    /**
     * Static, so this field, the lists and the count below are shared by every instance and
     * outlive the view; each onViewCreated rebinds them to the new view.
     */
    public static ListView listView;
    private ShipmentNotificationAdapter shipmentNotificationAdapter;
    /**
     * getShipmentNotificationList fills both lists with the same items; the adapter gets
     * shipmentNotificationList, and shipmentNotificationListfull keeps a second copy of the full
     * set.
     */
    public static List<ShipmentNotification> shipmentNotificationList = new ArrayList<>();
    public static List<ShipmentNotification> shipmentNotificationListfull = new ArrayList<>();
    private SearchView shipmentNotificationSearchView;
    public static TextView shipmentNotificationCount;
    /**
     * Elapsed-realtime of the last accepted list click, read and updated only by
     * preventFastMulticlick.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shipmentnotification, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get componenets
        listView = view.findViewById(R.id.list_asn);
        parentPurchaseOrder = view.findViewById(R.id.fargment_asn_txt_purchase_order);
        parentPurchaseOrderLineItem = view.findViewById(R.id.fargment_asn_txt_line_item);
        shipmentNotificationSearchView = view.findViewById(R.id.search_bar_srchview);
        shipmentNotificationCount = view.findViewById(R.id.fargment_asn_txt_count);

        // hiding top title and subtitle
        MainActivity.toptitle.setVisibility(View.GONE);
        MainActivity.topsubtitle.setVisibility(View.GONE);
        MainActivity.backButton.setVisibility(View.VISIBLE);

        // setting parent values
        parentPurchaseOrder.setText(MainActivity.purchaseOrder != null ? MainActivity.purchaseOrder.getPurchaseorder() : "");
        parentPurchaseOrderLineItem.setText(MainActivity.purchaseOrderLineItem != null ? MainActivity.purchaseOrderLineItem.getPurchaseorderLineitem() : "");

        // populating listview
        if (MainActivity.purchaseOrderLineItem != null){
            getShipmentNotificationList();
            shipmentNotificationAdapter = new ShipmentNotificationAdapter(getActivity(), R.layout.fragment_shipmentnotification, shipmentNotificationList);
            listView.setAdapter(shipmentNotificationAdapter);
            // Shows the list size at the time the view is built, e.g. three notifications give "(
            // 3 )"; nothing in this class updates it when the filter changes.
            shipmentNotificationCount.setText(String.format("( %s )", shipmentNotificationList.size()));
        }

        // handling listview click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (preventFastMulticlick()) {
                    return;
                }

                // Stored in MainActivity before the request starts, because getPackagesFromServer
                // and its callback read the notification from there.
                MainActivity.shipmentNotification = (ShipmentNotification)adapterView.getAdapter().getItem(position);
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","START","ASN " + MainActivity.shipmentNotification.getShipmentNotification() + ", Clicked", "I", "MEDIUM", "Method");
                getPackagesFromServer();
            }
        });

        // handling search view onclick
        shipmentNotificationSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the search field on a tap anywhere on the view, not only on its icon.
                shipmentNotificationSearchView.onActionViewExpanded();
            }
        });

        // handling searchview query
        shipmentNotificationSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter.filter runs asynchronously, so the list updates shortly after each
                // keystroke. No adapter is built while no line item is selected.
                if (shipmentNotificationAdapter != null) {
                    shipmentNotificationAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the progress bar that a pending request would otherwise leave visible, then
        // cancels every pending MAS request, not only this fragment's, so a package fetch started
        // here does not call back after the fragment is gone.
        MainActivity.progressBar.setVisibility(View.GONE);
        MAS.cancelAllRequests();
    }

    private void getPackagesFromServer(){

        // creating custom log object to add logs
        MyApp.SharedObject().resetLogTransactionID();
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Fetching packages from server", "I", "MEDIUM", "Method");

        // Clears any selection left in Package_fragment from an earlier notification, so the new
        // package list starts with none chosen.
        Package_fragment.selectedPackages.clear();

        // showing progress bar to inform user that they have to wait
        MainActivity.progressBar.setVisibility(View.VISIBLE);

        // preparing url to fetch data
        String path = MyApp.SharedObject().getSAPBackendUrl() + "LabelSet('" + MainActivity.shipmentNotification.getShipmentNotification() + "')?$expand=PackageSet" ;
        Uri.Builder builder = new Uri.Builder().encodedPath(path);
        MASRequest.MASRequestBuilder masRequestBuilder = new MASRequest.MASRequestBuilder(builder.build());

        // adding header to the request
        for (Map.Entry<String, String> entry : MyApp.SharedObject().getDefaultHeader().entrySet()){
            masRequestBuilder.header(entry.getKey(),entry.getValue());
        }

        // signing the package request with claims that expire in 5 seconds
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND,5);
        masRequestBuilder.sign(new MASClaimsBuilder().expirationTime(calendar.getTime()).build());
        MASRequest request = masRequestBuilder.build();

        // submitting request
        MAS.invoke(request, new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                // Results come through a main-looper handler, so onSuccess and onError can touch
                // views and commit fragment transactions directly.
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Packages fetched ", "I", "MEDIUM", "Method");

                    // checking if there are any data received
                    if (response.getBody().getContentType().contains("application/json")) {

                        // Follows the d, then PackageSet, then results path of the response; a
                        // missing key throws JSONException, which the catch below turns into an
                        // error dialog.
                        MainActivity.packageJsonArray = response.getBody().getContent().getJSONObject("d").getJSONObject("PackageSet").getJSONArray("results");
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","PROCESS","Packages count " +MainActivity.packageJsonArray.length(), "I", "MEDIUM", "Method");

                        // navigating to package fragment
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","END","Navigating to package fragment", "I", "MEDIUM", "Method");
                        Package_fragment packageFragment = new Package_fragment();
                        // getFragmentManager returns null once the fragment is detached; the
                        // packages are then stored but no navigation happens.
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null){
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.right_to_left, R.anim.left_to_right);
                            // Using add rather than replace keeps this fragment beneath the
                            // package list, and the back-stack entry lets the back button return
                            // here.
                            transaction.addToBackStack("ShipmentNotificationFragment").add(R.id.activity_main_fragment_container,packageFragment).commit();
                        }
                    } else {

                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","END","Content type is Not JSON Type (" + response.getBody().getContentType() +")", "E", "MEDIUM", "Method");
                        List<Message> list = new ArrayList<>();
                        list.add(MyApp.SharedObject().getGenericMessage());
                        MyApp.SharedObject().showError(getContext(),"Error",list);
                    }
                }catch (Exception e){
                    // Also catches a null body or content type on the path above, and shows
                    // messages built from the exception.
                    List<Message> list = MyApp.SharedObject().handleException(e);
                    MyApp.SharedObject().showError(getContext(),"Error",list);
                }
                // Runs after either branch or a caught exception, so a response that arrives never
                // leaves the progress bar showing.
                MainActivity.progressBar.setVisibility(View.GONE);
                MyApp.SharedObject().resetLogTransactionID();
            }

            @Override
            public void onError(Throwable e) {
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","END","Error occured in fetching Packages ", "I", "MEDIUM", "Method");
                // Hidden before the messages are built, so it is cleared even if that step throws.
                MainActivity.progressBar.setVisibility(View.GONE);
                try{
                    // Maps the error to messages with "Shipment Notification" as context, logs
                    // them and shows them full screen; if this throws, messages from the second
                    // exception are shown instead.
                    List<Message> list = MyApp.SharedObject().handleMAGError(e,"Shipment Notification");
                    MyApp.SharedObject().logErrorMessage(list);
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed",list);
                }catch (Exception ex){
                    List<Message> list = MyApp.SharedObject().handleException(ex);
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed",list);
                }
            }
        });

    }

    /**
     * Clears both lists before refilling them from the selected line item, so repeat visits add no
     * duplicates. If the set is null, addAll throws, both lists stay empty and the error is
     * logged.
     */
    public void getShipmentNotificationList(){
        try{
            shipmentNotificationList.clear();
            shipmentNotificationListfull.clear();
            shipmentNotificationList.addAll(MainActivity.purchaseOrderLineItem.getShippingNotificationSet());
            shipmentNotificationListfull.addAll(MainActivity.purchaseOrderLineItem.getShippingNotificationSet());
        }catch (Exception e){
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL","END","Error getting ASN list : ","E", "MEDIUM", "Method");
            MyApp.SharedObject().handleException(e);
        }
    }
    /**
     * Example: a click at 5000 ms is accepted and recorded; a click at 5800 ms (800 < 1200) is
     * ignored and the time is not updated; a click at 6300 ms (1300) is accepted.
     */
    private boolean preventFastMulticlick() {
        // records the click time unless the previous click was within 1200 ms, which is then
        // ignored
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200){
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}

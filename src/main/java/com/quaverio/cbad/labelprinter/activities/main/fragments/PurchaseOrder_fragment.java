/*
 * Loads purchase orders from the SAP backend through a MAS request, caches each one as a Couchbase
 * Lite document, and shows the cached orders as a searchable list with a count. getDataFromServer
 * sends the request, and its main-thread callback wipes the database, saves every returned order,
 * then calls getPOListFromDatabase to fill the static lists and rebuild the adapter. On a 400
 * during the first load the cached orders are read instead, and an empty cache triggers a refresh
 * request. Tapping an order stores it in MainActivity.purchaseOrder and stacks a
 * PurchaseOrderLineItem_fragment on top.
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
import android.widget.Button;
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
import com.quaverio.cbad.labelprinter.SharedPrefManager;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.adapters.PurchaseOrderAdapter;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrder;
import com.ca.mas.core.error.TargetApiException;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASResponse;
import com.couchbase.lite.Array;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Dictionary;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrder_fragment extends Fragment {

    /**
     * purchaseOrderList backs the adapter, and purchaseOrderListfull receives the same orders in
     * each load. Both are static, so their contents outlive this fragment's view.
     */
    public static List<PurchaseOrder> purchaseOrderList = new ArrayList<>();
    public static List<PurchaseOrder> purchaseOrderListfull = new ArrayList<>();
    public static TextView error_message, purchaseOrderCount;
    public FragmentManager manager;
    private ListView listView;
    private PurchaseOrderAdapter purchaseOrderAdapter;
    private SearchView purchaseOrderSearchView;
    private Button btnRefresh;
    private FragmentTransaction fragmentTransaction;
    /**
     * Shared by the list tap and the refresh button, so a refresh within 1200 ms of an accepted
     * order tap is ignored, and the reverse as well.
     */
    private long mLastClickTime = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase_order, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.list_purchase_order);
        error_message = view.findViewById(R.id.fragment_purchase_order_txt);
        purchaseOrderSearchView = view.findViewById(R.id.search_bar_srchview);
        btnRefresh = view.findViewById(R.id.fragment_purchase_order_btn_refresh);
        purchaseOrderCount = view.findViewById(R.id.fragment_purchase_order_txt_count);

        MainActivity.toptitle.setVisibility(View.VISIBLE);
        MainActivity.topsubtitle.setVisibility(View.VISIBLE);
        MainActivity.backButton.setVisibility(View.GONE);
        try {
            // The request is asynchronous, so populateListView runs at once on whatever the static
            // list already holds (on a first launch it is empty and shows "( 0 )"). The callback
            // later replaces this view.
            getDataFromServer(false);
            populateListView();
        } catch (Exception e){
            List<Message> messageList = MyApp.SharedObject().handleException(e);
            MyApp.SharedObject().showFullScreen(getContext(),"Error",messageList);
        }


//        List item click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (preventFastMulticlick()) {
                    return;
                }
                try {
                    PurchaseOrder purchaseOrder = (PurchaseOrder) adapterView.getAdapter().getItem(position);
                    MainActivity.purchaseOrder = purchaseOrder;
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                            "START", "PurchaseOrder : "+MainActivity.purchaseOrder.getPurchaseorder()
                                    +" Clicked, Navigating to purchaseOrderLineItem fragment",
                            "I", "LOW", "Method");
                    // Resets the log transaction only after the tap has been logged, so that entry
                    // belongs to the current transaction and later entries start a new one.
                    MyApp.SharedObject().resetLogTransactionID();
                    PurchaseOrderLineItem_fragment purchaseOrderLineItem_fragment = new PurchaseOrderLineItem_fragment();
                    manager = getFragmentManager();
                    if (manager != null) {
                        fragmentTransaction = manager.beginTransaction();
                    }
                    fragmentTransaction.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
                            R.anim.right_to_left, R.anim.left_to_right);
                    // Adding with a back stack entry keeps this list underneath, so back
                    // navigation returns to it without a reload.
                    fragmentTransaction.addToBackStack("purchaseOrderFragment");
                    fragmentTransaction.add(R.id.activity_main_fragment_container, purchaseOrderLineItem_fragment).commit();
                }
                catch (Exception e){
                    MyApp.SharedObject().handleException(e);
                }
            }
        });

        purchaseOrderSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseOrderSearchView.onActionViewExpanded();
            }
        });
        purchaseOrderSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                purchaseOrderAdapter.getFilter().filter(newText);
                return false;
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preventFastMulticlick()) {
                    return;
                }
                // Sends the refresh header, and unlike the first load, a 400 reply is then shown
                // as an error instead of falling back to the cache.
                getDataFromServer(true);
            }
        });
    }

    public void getDataFromServer(boolean refresh){
        MyApp.SharedObject().resetLogTransactionID();
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                "START", "Fetching PO list from server with refresh : "+refresh,
                "I", "LOW", "Method");
        // Disables the refresh button and shows the progress bar until a callback finishes; each
        // success, failure and error path turns them back.
        btnRefresh.setEnabled(false);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        error_message.setVisibility(View.GONE);
        error_message.setText("");

        // The $expand option asks the OData service to inline each order's line items and their
        // shipping notifications in one response, which is what the database read later relies on.
        String backendURL = MyApp.SharedObject().getSAPBackendUrl() + "PurchaseOrderSet?$expand=PurchaseOrderLineItemSet/ShippingNotificationSet";
        // encodedPath takes the string as given without re-encoding it, so the $ and / in the
        // query survive.
        Uri.Builder builder = new Uri.Builder().encodedPath(backendURL);
        MASRequest.MASRequestBuilder requestBuilder = new MASRequest.MASRequestBuilder(builder.build());

        // Default headers go first; the refresh or token headers below are added after them.
        Map<String,String> headers = MyApp.SharedObject().getDefaultHeader();
        for(Map.Entry<String,String> entry : headers.entrySet()){
            requestBuilder.header(entry.getKey(),entry.getValue());
        }
        try {
            // A refresh sends refresh: X. The first load instead asks for a CSRF token with the
            // Fetch value and reports the app's version code and name, which are skipped when the
            // fragment has no context.
            if (refresh) {
                requestBuilder.header("refresh", "X");
            } else {
                requestBuilder.header("X-CSRF-Token", "Fetch");
                if (getContext() != null){
                    requestBuilder.header("VersionCode", String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode));
                    requestBuilder.header("VersionName", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
                }
            }
        } catch (Exception e){
            MyApp.SharedObject().handleException(e);
        }

        MAS.invoke(requestBuilder.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                // Posting callbacks to the main looper lets them touch views and the list
                // directly.
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    // The first token value is stored for later requests; a missing or empty
                    // header leaves the saved token unchanged.
                    List<String> x_csrf_token = response.getHeaders().get("X-CSRF-Token");
                    if (x_csrf_token != null && x_csrf_token.size() > 0){
//                    Save CSRF token
                        SharedPrefManager.getInstance(MyApp.getAppContext()).saveToken(x_csrf_token.get(0));
                    }
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                            "END", "Fetched data from server successfully",
                            "I", "MEDIUM", "Method");
                    // A non-JSON body leaves the database untouched and shows a generic error.
                    if (response.getBody().getContentType().contains("application/json")) {
                        // The cache is wiped before the body is parsed, so if parsing then throws,
                        // the database stays empty and the failure screen is shown.
                        MyApp.SharedObject().deleteDatabase();
                        JSONObject jsonRootObject;
                        JSONArray jsonArray;
                        try {
                            jsonRootObject = response.getBody().getContent();
                            // The body follows the OData V2 JSON layout, with the order entries in
                            // the results array under d.
                            JSONObject jsonORD = jsonRootObject.getJSONObject("d");
                            jsonArray = jsonORD.getJSONArray("results");
                            if (jsonArray.length() > 0) {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                                        "PROCESS", "Numbers of PO fetched " + jsonArray.length() ,
                                        "I", "MEDIUM", "Method");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    Map<String, Object> dataObject = MyApp.SharedObject().toMap(object);
                                    // The order number is the document ID. If two entries share
                                    // one number, the later save replaces the earlier document. A
                                    // failed save is logged and the loop goes on with the next
                                    // order.
                                    MutableDocument mutableDocument = new MutableDocument(object.getString("Purchaseorder"), dataObject);
                                    try {
                                        MyApp.SharedObject().Database().save(mutableDocument);
                                    } catch (CouchbaseLiteException e) {
                                        MyApp.SharedObject().handleException(e);
                                    }
                                }
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                                        "PROCESS", "Saving PO fetched to database",
                                        "I", "MEDIUM", "Method");
                                // The list is rebuilt from the database rather than from the JSON,
                                // so it shows exactly what was stored.
                                getPOListFromDatabase();
                            } else {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                                        "PROCESS", "No purchase orders found.",
                                        "W", "MEDIUM", "Method");
                                // With no results, a message is shown and the list is emptied like
                                // the database.
                                purchaseOrderList.clear();
                                purchaseOrderListfull.clear();
                                // Rebuilding on the emptied lists shows a blank list with the
                                // count "( 0 )" under the not-found message.
                                populateListView();
                                error_message.setText(R.string.no_purchase_order_found);
                                error_message.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e){
                            MyApp.SharedObject().showFullScreen(getContext(),"Failed",MyApp.SharedObject().handleException(e));
                        }

                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                                "END", "Content type is Not JSON Type",
                                "E", "MEDIUM", "Method");
                        List<Message> messageList = new ArrayList<>();
                        messageList.add(MyApp.SharedObject().getGenericMessage());
                        MyApp.SharedObject().showError(getContext(), "Error", messageList);
                    }
                    btnRefresh.setEnabled(true);
                    MainActivity.progressBar.setVisibility(View.GONE);
                }catch (Exception e){
                    btnRefresh.setEnabled(true);
                    MainActivity.progressBar.setVisibility(View.GONE);
                    List<Message> messageList = MyApp.SharedObject().handleException(e);
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed",messageList);
                }
            }

            @Override
            public void onError(Throwable e) {
                btnRefresh.setEnabled(true);
                MainActivity.progressBar.setVisibility(View.GONE);
                try{
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                            "END", "Failed fetching data from server",
                            "E", "MEDIUM", "Method");
                    // Only a TargetApiException cause carries the server's response, which is
                    // needed for the token and the status code.
                    if(e.getCause() instanceof TargetApiException) {
                        TargetApiException exception = (TargetApiException) e.getCause();
                        List<String> x_csrf_token = exception.getResponse().getHeaders().get("X-CSRF-Token");
                        if (x_csrf_token != null && x_csrf_token.size() > 0) {
                            // The token is saved even on failure, so a later request can use it.
                            SharedPrefManager.getInstance(MyApp.getAppContext()).saveToken(x_csrf_token.get(0));
                        }
                        if(exception.getResponse().getResponseCode() == 400){
                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                                    "PROCESS", "User already downloaded the data",
                                    "W", "MEDIUM", "Method");
                            // On the first load a 400 means the data was already downloaded, so
                            // cached orders are shown with no error screen. If that cache is
                            // empty, getPOListFromDatabase then requests a refresh.
                            if (!refresh){
                                getPOListFromDatabase();
                                return;
                            }
                        }
                    }
                    // Any other failure, including a 400 on a refresh, is turned into messages,
                    // logged, and shown full screen.
                    List<Message> messageList = MyApp.SharedObject().handleMAGError(e,"PurchaseOrder");
                    MyApp.SharedObject().logErrorMessage(messageList);
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed",messageList);
                } catch (Exception ex) {
                    List<Message> messageList = MyApp.SharedObject().handleException(ex);
                    MyApp.SharedObject().showFullScreen(getContext(),"Failed",messageList);
                }
            }
        });
    }

    public void getPOListFromDatabase(){
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                "PROCESS", "Getting PO list from database",
                "I", "MEDIUM", "Method");
        // Selects each document's ID and all its properties; SelectResult.all() nests the
        // properties under a single key, read below as labelPrinter.
        Query query = QueryBuilder.select(SelectResult.expression(Meta.id), SelectResult.all())
                .from(DataSource.database(MyApp.SharedObject().Database()));
        try {
            ResultSet rs = query.execute();
            // The lists are cleared only after the query runs, so a failed query leaves the
            // previous contents in place.
            purchaseOrderList.clear();
            purchaseOrderListfull.clear();
            for(Result rec : rs){
                PurchaseOrder purchaseOrder = new PurchaseOrder();
                Dictionary dictionaryData = rec.getDictionary("labelPrinter");
                purchaseOrder.setPurchaseorder(dictionaryData.getString("Purchaseorder"));
                purchaseOrder.setCustomer(dictionaryData.getString("Customer"));
                Array purchaseOrderLineItemArray = dictionaryData.getArray("PurchaseOrderLineItemSet");
                // Only the order number, customer and line items are copied into each
                // PurchaseOrder.
                purchaseOrder.setPurchaseOrderLineItemSet(MyApp.SharedObject().readPurchaseOrderLineItemSetFromDatabase( purchaseOrderLineItemArray ));
                purchaseOrderList.add(purchaseOrder);
                purchaseOrderListfull.add(purchaseOrder);
            }
            if(!purchaseOrderList.isEmpty()) {
                populateListView();
            } else{
                // An empty cache triggers a refresh request. If that refresh gets a 400, the error
                // screen is shown instead of another database read.
                getDataFromServer(true);
            }
            // Runs after every successful read, whether the list was shown or a refresh was
            // requested.
            MyApp.SharedObject().fetchSettingFromServer();
        } catch (Exception e) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL",
                    "PROCESS", "Error getting PO list from database",
                    "E", "MEDIUM", "Method");
            MyApp.SharedObject().handleException(e);
        }
    }

    private void populateListView (){
        // A new adapter is built on every call over the current purchaseOrderList, replacing the
        // one the search listener filters.
        purchaseOrderAdapter = new PurchaseOrderAdapter(getActivity(),
                R.layout.fragment_purchase_order, purchaseOrderList);
        listView.setAdapter(purchaseOrderAdapter);
        purchaseOrderCount.setText(String.format("( %s )", purchaseOrderList.size()));
    }

    /**
     * The click time is recorded only when at least 1200 ms have passed since the last recorded
     * time. Otherwise it returns true and the click is ignored.
     */
    private boolean preventFastMulticlick(){
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200){
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
}

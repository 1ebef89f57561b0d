/*
 * Lists the packages from MainActivity.packageJsonArray in a searchable, selectable list and
 * prints their labels on a saved or discovered printer. Pressing print posts the selected package
 * numbers to the backend LabelSet endpoint and keeps the returned label XML in labelsXML. After a
 * confirmation sheet, it runs PrintXMLInBackground against the saved Bluetooth MAC or network IP.
 * That task checks printer status and the stored template, then does one of four things: prints;
 * fetches and uploads the template through fetchPrinterFormatFromServer and SendFormatInBackground
 * and then prints again; shows the printer's status messages with a retry; or falls into
 * troubleshootConnection, which checks the adapter and discovers printers for the user to pick.
 * While a step runs, printBtn is disabled and the shared MainActivity.progressBar is shown, and
 * printCycleFlag lets an empty discovery switch transport at most once per confirmed print.
 */
package com.quaverio.cbad.labelprinter.activities.main.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.SharedPrefManager;
import com.quaverio.cbad.labelprinter.ZebraDiscovery;
import com.quaverio.cbad.labelprinter.ZebraDiscovery.DiscoveryHandler;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.adapters.MessageAdapter;
import com.quaverio.cbad.labelprinter.activities.main.adapters.PackageAdapter;
import com.quaverio.cbad.labelprinter.activities.main.adapters.PrinterAdapter;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.Package;
import com.quaverio.cbad.labelprinter.activities.main.models.Printer;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;
import com.ca.mas.foundation.MAS;
import com.ca.mas.foundation.MASCallback;
import com.ca.mas.foundation.MASRequest;
import com.ca.mas.foundation.MASRequestBody;
import com.ca.mas.foundation.MASResponse;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Package_fragment extends Fragment {
    /**
     * Static list of the Package objects the adapter shows, rebuilt by getPackageList; being
     * static, its contents outlive a single fragment instance.
     */
    public static List<Package> packageList = new ArrayList<>();
    /**
     * Packages the user has ticked, holding the same object references as packageList, so each
     * entry's checked flag matches what the list shows. Its size drives the confirm sheet's label
     * count and the print write timeout, and its entries form the LabelSet request body.
     */
    public static List<Package> selectedPackages = new ArrayList<>();
    /**
     * Filled in the same loop as packageList with the same Package objects, so both lists hold
     * identical entries after getPackageList.
     */
    public static List<Package> packageListfull = new ArrayList<>();
    /**
     * Static count label, bound in onViewCreated and written by getPackageList as "( n )".
     */
    public static TextView packageCount;
    private PackageAdapter packageAdapter;
    private ListView listView;
    private Button printBtn;
    private SearchView packageSearchView;
    /**
     * Label payload from the last successful LabelSet response, possibly with its encoding text
     * rewritten; retries and transport fallbacks print this same value without calling the server
     * again.
     */
    private String labelsXML;
    /**
     * Printer MAC or IP that the latest PrintXMLInBackground read from preferences, kept on the
     * fragment so the GET_FORMAT branch can hand it to fetchPrinterFormatFromServer.
     */
    private String conString;
    private CheckBox selectAll;
    /**
     * Message list filled by PrintXMLInBackground and shown by its onPostExecute; it is cleared at
     * the start of each run and replaced entirely when the printer reports a status problem.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * elapsedRealtime in milliseconds of the last print click that preventFastMulticlick let
     * through.
     */
    private long mLastClickTime = 0;
    /**
     * Counts transport fallbacks in the current print cycle; the confirm button resets it to 0,
     * and the discovery handlers switch transport only while it is below 1.
     */
    private int printCycleFlag = 0;

    /**
     * Inflates fragment_package with attachToRoot false, because the fragment framework attaches
     * the returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_package, container, false);
    }

    /**
     * Binds the views, fills the list, then wires search, select-all and print handlers;
     * getPackageList must come after the findViewById calls because it writes to listView and
     * packageCount.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.listView = view.findViewById(R.id.list_package);
        this.printBtn = view.findViewById(R.id.fragment_package_btn_print);
        this.packageSearchView = view.findViewById(R.id.search_bar_srchview);
        packageCount = view.findViewById(R.id.fragment_package_txt_count);
        this.selectAll = view.findViewById(R.id.fragment_package_checkbox_selectall);
        // Runs before the listeners are set, so packageAdapter exists by the time search or
        // select-all can use it.
        getPackageList();

        // Expands the search field when any part of the SearchView is tapped, not only its icon.
        this.packageSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                packageSearchView.onActionViewExpanded();
            }
        });
        this.packageSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Each keystroke goes through the adapter's Filter, so what stays visible depends on
            // PackageAdapter's filtering; returning false leaves the SearchView's own handling in
            // place.
            @Override
            public boolean onQueryTextChange(String newText) {
                packageAdapter.getFilter().filter(newText);
                return false;
            }
        });
        // Copies the select-all box's state onto every item the list view's adapter currently
        // reports, updating both the row checkbox and the Package's checked flag.
        this.selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAll.isChecked()) {
                    View view = null;
                    // getView is called with the previous row as convertView to get a row to tick;
                    // what persists is the Package flag, and notifyDataSetChanged redraws rows
                    // from those flags.
                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        Package aPackage = (Package) listView.getAdapter().getItem(i);
                        view = packageAdapter.getView(i, view, listView);
                        CheckBox checkBox = view.findViewById(R.id.card_package_txt_checkBox);
                        checkBox.setChecked(true);
                        packageAdapter.notifyDataSetChanged();
                        // The isChecked guard keeps repeats out of selectedPackages. Example: with
                        // 3 rows and one already ticked by hand, select-all adds only the other 2,
                        // leaving a size of 3.
                        if (!aPackage.isChecked()) {
                            aPackage.setChecked(true);
                            selectedPackages.add(aPackage);
                        }
                    }
                } else {
                    View view = null;
                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        Package aPackage = (Package) listView.getAdapter().getItem(i);
                        view = packageAdapter.getView(i, view, listView);
                        CheckBox checkBox = view.findViewById(R.id.card_package_txt_checkBox);
                        checkBox.setChecked(false);
                        packageAdapter.notifyDataSetChanged();
                        // Mirror of the select path: only packages currently flagged are unflagged
                        // and removed, so unticked ones are left alone.
                        if (aPackage.isChecked()) {
                            aPackage.setChecked(false);
                            selectedPackages.remove(aPackage);
                        }
                    }
                }
            }
        });
        // Print flow: debounce the click, build the JSON body from selectedPackages, then request
        // the label XML; an empty selection and a failed build end in the same toast.
        printBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second click within 1200 ms of the last accepted one is dropped before
                // anything is logged or sent.
                if (preventFastMulticlick()) {
                    return;
                }
                MyApp.SharedObject().resetLogTransactionID();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Print Button Clicked", "I", "MEDIUM", "Method");
                if (!selectedPackages.isEmpty()) {
                    JSONObject obj = createPackageListJsonFormat();
                    // A null body only comes from createPackageListJsonFormat catching an
                    // exception.
                    if (obj != null) {
                        getLabelsXmlFromServer(obj);
                    } else {
                        // getContext is null once the fragment is detached, and the toast is
                        // skipped then.
                        if (getContext() != null) {
                            MyApp.SharedObject().showToast("Please select packages", getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                        }
                    }
                } else {
                    if (getContext() != null) {
                        MyApp.SharedObject().showToast("Please select packages", getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                    }
                }
            }
        });
    }

    /**
     * The progress bar belongs to MainActivity, so it is hidden here to keep it from staying
     * visible after this fragment is gone; pending MAS requests are cancelled too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.progressBar.setVisibility(View.GONE);
        MAS.cancelAllRequests();
    }

    /**
     * Rebuilds packageList and packageListfull from MainActivity.packageJsonArray, reading only
     * each entry's PackageNumber, then installs a new PackageAdapter and updates the count label.
     */
    public void getPackageList() {
        try {
            packageList.clear();
            packageListfull.clear();
            JSONArray array = MainActivity.packageJsonArray;
            // A null array leaves both lists empty, so the adapter wraps an empty list and the
            // label reads "( 0 )".
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Package aPackage = new Package();
                    // getString throws if an entry lacks PackageNumber; the catch then leaves the
                    // lists holding the entries parsed so far, and no new adapter is set.
                    aPackage.setPackageNumber(object.getString("PackageNumber"));
                    packageList.add(aPackage);
                    packageListfull.add(aPackage);
                }
            }
            // The adapter wraps the static packageList itself rather than a copy taken here.
            this.packageAdapter = new PackageAdapter(getActivity(), R.layout.fragment_package, packageList);
            this.listView.setAdapter(packageAdapter);
            // For three packages the label reads "( 3 )".
            packageCount.setText(String.format("( %s )", packageList.size()));
        } catch (Exception e) {
            MyApp.SharedObject().handleException(e);
        }

    }

    /**
     * Builds the LabelSet request body as {"ShipmentNotification": n, "PackageSet": [entry, ...]},
     * with one entry per selected package carrying its number and the same shipment notification.
     * It returns null only when an exception is caught.
     */
    public JSONObject createPackageListJsonFormat() {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "START", "Creating PackageList json format", "I", "MEDIUM", "Method");
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray packageJsonArray = new JSONArray();
            for (Package aPackage : selectedPackages) {
                // A fresh Package is built for each entry, so the objects in selectedPackages are
                // not modified while the body is made.
                Package packageEntry = new Package();
                packageEntry.setPackageNumber(aPackage.getPackageNumber());
                packageEntry.setShipmentNotification(MainActivity.shipmentNotification.getShipmentNotification());
                packageJsonArray.put(packageEntry.toJSON());
            }
            // The shipment notification from MainActivity is written both at the top level and
            // inside every PackageSet entry.
            jsonObject.put("ShipmentNotification", MainActivity.shipmentNotification.getShipmentNotification());
            jsonObject.put("PackageSet", packageJsonArray);
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "PackageList json format Created ", "I", "MEDIUM", "Method");
            return jsonObject;
        } catch (Exception e) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Error in PackageList json format Creation", "I", "MEDIUM", "Method");
            MyApp.SharedObject().handleException(e);
        }
        return null;
    }

    /**
     * POSTs the package JSON to the LabelSet endpoint and, on a JSON reply carrying a non-empty
     * "d" object, stores its Payload in labelsXML and opens the print confirmation sheet.
     */
    @SuppressLint("StaticFieldLeak")
    private void getLabelsXmlFromServer(JSONObject jsonObject) {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Fetching LabelXML from server", "I", "MEDIUM", "Method");
        // The button and progress bar stay locked until onSuccess or onError restores them.
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        printBtn.setEnabled(false);
        String endPoint = MyApp.SharedObject().getSAPBackendUrl() + "LabelSet";
        // encodedPath takes the endpoint text as already encoded, so the URL is passed on
        // unchanged.
        Uri.Builder builder = new Uri.Builder().encodedPath(endPoint);
        MASRequest.MASRequestBuilder request = new MASRequest.MASRequestBuilder(builder.build());
        for (Map.Entry<String, String> entry : MyApp.SharedObject().getDefaultHeader().entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }
        // The X-CSRF-Token header comes from SharedPrefManager and is added after the default
        // headers.
        request.header("X-CSRF-Token", SharedPrefManager.getInstance(getContext()).getToken());
        request.post(MASRequestBody.jsonBody(jsonObject));
        // getHandler returns a main-looper Handler, so both callbacks run on the UI thread and can
        // touch views directly.
        MAS.invoke(request.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    // The content type is checked before the body is read as JSON; any other type
                    // falls to the generic error message.
                    if (response.getBody().getContentType().contains("application/json")) {
                        // The reply is expected as {"d": {"Payload": "..."}}; a missing "d" or
                        // Payload throws and goes to the catch.
                        JSONObject jsonObject = response.getBody().getContent().getJSONObject("d");
                        // An empty "d" object shows no dialog and no error; only the progress bar
                        // and button are restored below.
                        if (jsonObject.length() > 0) {
                            String payLoad = jsonObject.getString("Payload");
                            // String.replace swaps every occurrence of "utf-16" in the payload for
                            // "utf-8", not just the first; a payload without that text is stored
                            // as it is.
                            if (payLoad.contains("utf-16")) {
                                labelsXML = payLoad.replace("utf-16", "utf-8");
                            } else {
                                labelsXML = payLoad;
                            }
                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "LabelXML fetched", "I", "MEDIUM", "Method");
                            // The confirm sheet takes the hosting Activity, which it needs for its
                            // layout inflater.
                            showBottomDialog(getActivity());
                        }
                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Not in json format (" + response.getBody().getContentType() + ")", "E", "MEDIUM", "Method");
                        List<Message> messageList = new ArrayList<>();
                        messageList.add(MyApp.SharedObject().getGenericMessage());
                        MyApp.SharedObject().showError(getContext(), "Error", messageList);
                    }
                } catch (Exception e) {
                    List<Message> messageList = MyApp.SharedObject().handleException(e);
                    MyApp.SharedObject().showError(getContext(), "Error", messageList);
                }
                // Reached after the success, wrong-content-type and exception paths alike, so the
                // UI is always unlocked once onSuccess returns.
                MainActivity.progressBar.setVisibility(View.GONE);
                printBtn.setEnabled(true);
            }

            @Override
            public void onError(Throwable e) {
                // The UI is restored before the error is mapped, so it is unlocked even if
                // handleMAGError or the dialog throws.
                printBtn.setEnabled(true);
                MainActivity.progressBar.setVisibility(View.GONE);
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESSING", "Error fetching LabelXML from server", "I", "MEDIUM", "Method");
                    List<Message> messageList = MyApp.SharedObject().handleMAGError(e, "Package_fragment");
                    MyApp.SharedObject().logErrorMessage(messageList);
                    MyApp.SharedObject().showFullScreen(getContext(), "Failed", messageList);
                } catch (Exception ex) {
                    List<Message> messageList = MyApp.SharedObject().handleException(ex);
                    MyApp.SharedObject().showFullScreen(getContext(), "Failed", messageList);
                }
            }
        });
    }


    /**
     * Shows a bottom sheet with the number of labels to print, which is selectedPackages' size;
     * cancel only closes it, while confirm starts a print cycle.
     */
    public void showBottomDialog(final Activity activity) {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Showing print confirm dialog", "I", "MEDIUM", "Method");
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        TextView cancelBtn = view.findViewById(R.id.dialog_confirm_btn_cancel);
        TextView numberOfLabels = view.findViewById(R.id.dialog_confirm_txt_number_of_labels);
        Button confirmBtn = view.findViewById(R.id.dialog_confirm_btn_confirm);
        numberOfLabels.setText(String.valueOf(selectedPackages.size()));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Print 'Cancel' clicked !", "W", "MEDIUM", "Method");
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Print 'Confirmed' clicked !", "I", "MEDIUM", "Method");
                // A confirmed print starts a new cycle, so one transport fallback is allowed
                // again.
                printCycleFlag = 0;
                // The transport comes from the default print option saved in preferences, passed
                // as the bluetooth flag, where true means a Bluetooth MAC and false a network IP.
                new PrintXMLInBackground(getContext(), SharedPrefManager.getInstance(MyApp.getAppContext()).getDefaultPrintOption()).execute();
            }
        });
        dialog.show();
    }

    /**
     * Full-screen dialog listing the printer's status messages, with Cancel and a visible Retry
     * that reruns PrintXMLInBackground on the same transport with the labelsXML already fetched.
     */
    @SuppressLint("SetTextI18n")
    public void retryPrintDialog(Context context, String title, final List<Message> msgList, final boolean bluetooth) {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Showing printrer status dialog with re-try", "I", "MEDIUM", "Method");
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.full_screen_dialog);
        if (dialog.getWindow() != null) {
            // MATCH_PARENT in both directions makes the dialog fill the screen; the window is
            // checked for null before use.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ListView listView = dialog.findViewById(R.id.dialog_list);
        MessageAdapter adapter = new MessageAdapter(context, R.layout.full_screen_dialog, msgList);
        listView.setAdapter(adapter);
        TextView titleTxt = dialog.findViewById(R.id.txt_title);
        titleTxt.setText(title);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView cancelBtn = dialog.findViewById(R.id.full_screen_dialog_btn);
        cancelBtn.setText(R.string.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "'Cancel' clicked !", "W", "MEDIUM", "Method");
            }
        });

        TextView retryBtn = dialog.findViewById(R.id.full_screen_dialog_btn2);
        retryBtn.setVisibility(View.VISIBLE);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "'Retry' clicked !", "I", "MEDIUM", "Method");
                // The retry uses the fragment's context rather than the dialog's context
                // parameter, and it does not reset printCycleFlag.
                new PrintXMLInBackground(getContext(), bluetooth).execute();
            }
        });
        dialog.show();
    }

    /**
     * Entered from PrintXMLInBackground when no printer is saved or the attempt threw; it checks
     * the radio for the chosen transport before discovery.
     */
    public void troubleshootConnection(final boolean bluetooth) {
        if (bluetooth) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Method : troubleshootConnection: For Bluetooth", "I", "MEDIUM", "Method");
            checkBluetoothAvailability();
        } else {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Method : troubleshootConnection: For Network", "I", "MEDIUM", "Method");
            checkNetworkAvailability();
        }
    }

    /**
     * Locks the UI, then either reports a missing or disabled Bluetooth adapter and unlocks, or
     * starts Bluetooth discovery, which keeps the UI locked until its callbacks run.
     */
    private void checkBluetoothAvailability() {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Checking bluetooth availability", "I", "MEDIUM", "Method");
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        printBtn.setEnabled(false);
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on hardware without Bluetooth.
            if (bluetoothAdapter == null) {
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Device does not support bluetooth", "E", "MEDIUM", "Method");
                if (getContext() != null) {
                    MyApp.SharedObject().showToast("Device does not support Bluetooth", getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                }
                MainActivity.progressBar.setVisibility(View.GONE);
                printBtn.setEnabled(true);
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Bluetooth is not enabled, Please enable bluetooth", "W", "MEDIUM", "Method");
                    if (getContext() != null) {
                        MyApp.SharedObject().showToast("Please enable bluetooth", getContext().getColor(R.color.yellow), Package_fragment.this.getContext());
                    }
                    MainActivity.progressBar.setVisibility(View.GONE);
                    printBtn.setEnabled(true);
                } else discoverBluetoothPrinter();
            }
        } catch (Exception e) {
            MyApp.SharedObject().handleException(e);
        }
    }

    /**
     * With Wi-Fi off, or on but not joined to a network, it offers to print over Bluetooth
     * instead; with a joined network, it starts network discovery.
     */
    private void checkNetworkAvailability() {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Checking network availability", "I", "MEDIUM", "Method");
        printBtn.setEnabled(false);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        try {
            if (getActivity() != null) {
                final WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.isWifiEnabled()) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Wi-Fi adapter is ON", "I", "MEDIUM", "Method");
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // WifiInfo reports network ID -1 when the device is not associated with any
                    // network.
                    if (wifiInfo.getNetworkId() == -1) {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Not connected to any SSID", "W", "MEDIUM", "Method");
                        printBtn.setEnabled(true);
                        MainActivity.progressBar.setVisibility(View.GONE);
                        showPrintByBluetoothDialog(getContext(), "You are not connected to any netowrk.\nDo you want to print over bluetooth?");
                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Connected to SSID : " + wifiInfo.getSSID(), "I", "MEDIUM", "Method");
                        // The button and progress bar are reset just before discoverNetworkPrinter
                        // locks them again at its start.
                        printBtn.setEnabled(true);
                        MainActivity.progressBar.setVisibility(View.GONE);
                        discoverNetworkPrinter();
                    }
                } else {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Wi-Fi adapter is OFF", "I", "MEDIUM", "Method");
                    printBtn.setEnabled(true);
                    MainActivity.progressBar.setVisibility(View.GONE);
                    showPrintByBluetoothDialog(getContext(), "Your Wifi is off.\nDo you want to print over bluetooth?");
                }
            }
        } catch (final Exception ex) {
            printBtn.setEnabled(true);
            MainActivity.progressBar.setVisibility(View.GONE);
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "" + ex.getMessage(), "E", "MEDIUM", "Method");
        }

    }

    /**
     * Runs network discovery through ZebraDiscovery, collecting printers as they are reported, and
     * on finish either offers the list for picking or, if none were found, tries Bluetooth
     * printing once per cycle.
     */
    public void discoverNetworkPrinter() {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Discovering printers over network", "I", "MEDIUM", "Method");
        printBtn.setEnabled(false);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            MyApp.SharedObject().showToast("Discovering printers over network", getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
        }
        // A fresh list is made for each discovery and captured by the handler, so results from an
        // earlier run never mix in.
        final List<Printer> printerList = new ArrayList<>();
        try {
            DiscoveryHandler discoveryHandler = new DiscoveryHandler() {
                @Override
                public void foundPrinter(Printer printer) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Discovered, Printer " + printer.getName() + " - " + printer.getCode(), "I", "MEDIUM", "Method");
                    printerList.add(printer);
                }

                @Override
                public void discoveryFinished() {
                    if (getActivity() != null) {
                        // UI work is posted with runOnUiThread so view changes happen on the main
                        // thread whatever thread calls the handler; it is skipped once the
                        // fragment has no activity.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printBtn.setEnabled(true);
                                MainActivity.progressBar.setVisibility(View.GONE);
                                if (printerList.isEmpty()) {
                                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "No Printer discoverd over network !", "W", "MEDIUM", "Method");
                                    if (getContext() != null) {
                                        MyApp.SharedObject().showToast("No network printers found", getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                                    }
                                    // Fall back to bluetooth printing once per print cycle
                                    if (printCycleFlag < 1) {
                                        printCycleFlag++;
                                        new PrintXMLInBackground(getContext(), true).execute();
                                    }
                                } else {
                                    // false marks these as network printers, so the picked
                                    // printer's code is saved as the network IP.
                                    showDiscoveredPrintersDialog(getContext(), printerList, false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void discoveryError(final String err) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "printer discovery error : " + err, "W", "MEDIUM", "Method");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printBtn.setEnabled(true);
                                MainActivity.progressBar.setVisibility(View.GONE);
                                if (getContext() != null) {
                                    MyApp.SharedObject().showToast(err, getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                                }
                            }
                        });
                    }
                }
            };
            new ZebraDiscovery(getContext(), discoveryHandler).findNetworkPrinters();
        } catch (Exception exception) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "An error occurred during network discovery", "E", "MEDIUM", "Method");
            MyApp.SharedObject().handleException(exception);
            printBtn.setEnabled(true);
            MainActivity.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Bluetooth counterpart of discoverNetworkPrinter: it collects found printers, offers them for
     * picking, or, when none are found, falls back to network printing once per cycle.
     */
    private void discoverBluetoothPrinter() {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Discovering printers over bluetooth", "I", "MEDIUM", "Method");
        printBtn.setEnabled(false);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            MyApp.SharedObject().showToast("Discovering printers over bluetooth", getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
        }
        final List<Printer> printerList = new ArrayList<>();
        try {
            DiscoveryHandler discoveryHandler = new DiscoveryHandler() {
                @Override
                public void foundPrinter(Printer printer) {
                    printerList.add(printer);
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Discovered, Printer " + printer.getName() + " - " + printer.getCode(), "I", "MEDIUM", "Method");
                }

                @Override
                public void discoveryFinished() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printBtn.setEnabled(true);
                                MainActivity.progressBar.setVisibility(View.GONE);
                                if (printerList.isEmpty()) {
                                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "No bluetooth printers found", "W", "MEDIUM", "Method");
                                    if (getContext() != null) {
                                        MyApp.SharedObject().showToast("No bluetooth printers found", getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                                    }
                                    // Fall back to network printing once per print cycle
                                    if (printCycleFlag < 1) {
                                        printCycleFlag++;
                                        new PrintXMLInBackground(getContext(), false).execute();
                                    }
                                } else {
                                    // true marks these as Bluetooth printers, so the picked
                                    // printer's code is saved as the Bluetooth MAC.
                                    showDiscoveredPrintersDialog(getContext(), printerList, true);
                                }
                            }
                        });
                    }
                }

                @Override
                public void discoveryError(final String message) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "An error occurred during bluetooth discovery : " + message, "E", "MEDIUM", "Method");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                printBtn.setEnabled(true);
                                MainActivity.progressBar.setVisibility(View.GONE);
                                if (getContext() != null) {
                                    MyApp.SharedObject().showToast(message, getContext().getColor(R.color.redColor), Package_fragment.this.getContext());
                                }
                            }
                        });
                    }
                }
            };
            new ZebraDiscovery(getContext(), discoveryHandler).findBluetoothPrinters();
        } catch (Exception exception) {
            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "An error occurred during bluetooth discovery", "E", "MEDIUM", "Method");
            MyApp.SharedObject().handleException(exception);
            printBtn.setEnabled(true);
            MainActivity.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the label template with the fixed LabelSet('FORMAT') key and hands its Payload to
     * SendFormatInBackground for upload to the printer named by connectionString. It starts a new
     * log transaction first.
     */
    @SuppressLint("StaticFieldLeak")
    public void fetchPrinterFormatFromServer(String connectionString, boolean bluetooth) {
        MyApp.SharedObject().resetLogTransactionID();
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Fetching format from server", "I", "MEDIUM", "Method");
        printBtn.setEnabled(false);
        MainActivity.progressBar.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            MyApp.SharedObject().showToast("Downloading label template from server", getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
        }
        String endpoint = MyApp.SharedObject().getSAPBackendUrl() + "LabelSet('FORMAT')";
        Uri.Builder builder = new Uri.Builder().encodedPath(endpoint);
        // Only the default headers are added and no body is set, unlike the LabelSet POST, which
        // also sends the CSRF token.
        MASRequest.MASRequestBuilder request = new MASRequest.MASRequestBuilder(builder.build());
        for (Map.Entry<String, String> entry : MyApp.SharedObject().getDefaultHeader().entrySet()) {
            request.header(entry.getKey(), entry.getValue());
        }
        MAS.invoke(request.build(), new MASCallback<MASResponse<JSONObject>>() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onSuccess(MASResponse<JSONObject> response) {
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Fetching label template from server Sucess", "I", "MEDIUM", "Method");
                    if (response.getBody().getContentType().contains("application/json")) {
                        JSONObject jsonObject = response.getBody().getContent();
                        jsonObject = jsonObject.getJSONObject("d");
                        String format = jsonObject.getString("Payload");
                        if (getContext() != null) {
                            MyApp.SharedObject().showToast("Sending label template to printer : " + connectionString, getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
                        }
                        // On this path the button and progress bar stay locked;
                        // SendFormatInBackground's onPostExecute unlocks them.
                        new SendFormatInBackground(connectionString, format, bluetooth).execute();
                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Response not in json type", "E", "MEDIUM", "Method");
                        List<Message> messageList = new ArrayList<>();
                        messageList.add(MyApp.SharedObject().getGenericMessage());
                        MyApp.SharedObject().showError(getContext(), "Error", messageList);
                    }
                } catch (Exception e) {
                    MyApp.SharedObject().handleException(e);
                    List<Message> messageList = new ArrayList<>();
                    messageList.add(MyApp.SharedObject().getGenericMessage());
                    MyApp.SharedObject().showError(getContext(), "Error", messageList);
                    printBtn.setEnabled(true);
                    MainActivity.progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(Throwable throwable) {
                printBtn.setEnabled(true);
                MainActivity.progressBar.setVisibility(View.GONE);
                try {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "END", "Error fetching label template from server", "E", "MEDIUM", "Method");
                    List<Message> messageList = MyApp.SharedObject().handleMAGError(throwable, "package_fragment");
                    MyApp.SharedObject().logErrorMessage(messageList);
                    MyApp.SharedObject().showFullScreen(getContext(), "Failed", messageList);
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
        });
    }

    /**
     * Opens a Bluetooth or TCP connection to one printer, uploads the label template, closes the
     * connection, and on success starts PrintXMLInBackground again so the print check finds the
     * template this time.
     */
    public class SendFormatInBackground extends AsyncTask<Void, String, Void> {
        private String connectionString, labelTemplate;
        /**
         * result and msg are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the UI thread after the background work ends.
         */
        private boolean result = false, bluetooth;
        private String msg = "";

        private SendFormatInBackground(String connectionString, String labelTemplate, boolean bluetooth) {
            this.connectionString = connectionString;
            this.labelTemplate = labelTemplate;
            this.bluetooth = bluetooth;
        }

        @Override
        protected Void doInBackground(Void... params) {
            BluetoothSocket btSocket = null;
            Socket tcpSocket = null;
            try {
                OutputStream outputStream = null;
                InputStream inputStream = null;
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Sending template to printer " + connectionString, "I", "MEDIUM", "Method");
                boolean connected = false;
                if (bluetooth) {
                    // For Bluetooth, connectionString is used as the remote device's MAC address.
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectionString);
                    // An RFCOMM socket is made to the service with this fixed UUID; connect blocks
                    // this background thread until it succeeds or throws.
                    btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                    btSocket.connect();
                    connected = btSocket.isConnected();
                    if (connected) {
                        outputStream = btSocket.getOutputStream();
                        inputStream = btSocket.getInputStream();
                    }
                } else {
                    // For network printers, connectionString is resolved as a host name or IP and
                    // reached on port 9100, with connect waiting up to 15000 ms.
                    SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(connectionString), 9100);
                    tcpSocket = new Socket();
                    tcpSocket.connect(sockaddr, 15000);
                    connected = tcpSocket.isConnected();
                    if (connected) {
                        outputStream = tcpSocket.getOutputStream();
                        inputStream = tcpSocket.getInputStream();
                    }
                }

                if (connected) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Connected to printer, Uploading template", "I", "MEDIUM", "Method");
                    // ZebraDiscovery is built over the open streams, so the upload goes through
                    // the socket opened above.
                    ZebraDiscovery zebraDiscovery = new ZebraDiscovery(outputStream, inputStream);
                    zebraDiscovery.uploadTemplateToPrinter(labelTemplate);
                    result = true;
                    msg = "Template Uploaded";
                } else {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Error connecting to printer ", "I", "MEDIUM", "Method");
                    result = false;
                    msg = "Error connecting to printer ";
                }
            } catch (Exception ex) {
                MyApp.SharedObject().handleException(ex);
                // The exception's message becomes the text shown in the error dialog.
                msg = ex.getMessage();
                result = false;
            } finally {
                // Only one of the two sockets is created in a run, so the if/else closes whichever
                // one was opened; close errors are passed to handleException.
                try {
                    if (btSocket != null) {
                        btSocket.close();
                    } else if (tcpSocket != null) {
                        tcpSocket.close();
                    }
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            printBtn.setEnabled(true);
            MainActivity.progressBar.setVisibility(View.GONE);
            if (result) {
                if (getContext() != null) {
                    MyApp.SharedObject().showToast("Label template updated in printer ", getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
                }
                // Rerunning the print task repeats the status and template check before printing,
                // on the same transport as the upload.
                new PrintXMLInBackground(getContext(), bluetooth).execute();
            } else {
                List<Message> messageList = new ArrayList<>();
                messageList.add(new Message("", "Error", msg));
                MyApp.SharedObject().showError(getContext(), "Error", messageList);
            }
        }
    }

    /**
     * Prints labelsXML on the saved printer for the chosen transport, recording the outcome in
     * flag. onPostExecute turns the flag into success, a template fetch, troubleshooting, a status
     * dialog with retry, or a plain error.
     */
    @SuppressLint("StaticFieldLeak")
    public class PrintXMLInBackground extends AsyncTask<Void, String, Void> {
        /**
         * One of PRINTED, GET_FORMAT, TROUBLESHOOT_CONNECTION or SHOW_PRINTER_STATUS; it stays
         * null when the connection opens but reports not connected.
         */
        private String flag;
        private boolean bluetooth;
        private Context context;

        private PrintXMLInBackground(Context context, boolean bluetooth) {
            this.context = context;
            this.bluetooth = bluetooth;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            printBtn.setEnabled(false);
            MainActivity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            MyApp.SharedObject().showToast(values[0], context.getColor(R.color.colorAccent), context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BluetoothSocket btSocket = null;
            Socket tcpSocket = null;
            try {
                boolean connected = false;
                // The shared messages list is emptied and conString cleared so nothing from a
                // previous run is shown or reused.
                messages.clear();
                conString = null;
                if (bluetooth) {
                    // The saved Bluetooth MAC or network IP becomes the connection string; that
                    // value is saved by showDiscoveredPrintersDialog.
                    conString = SharedPrefManager.getInstance(context).getBluetoothMAC();
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Checking Saved Printers, with bluetooth ", "I", "MEDIUM", "Method");
                } else {
                    conString = SharedPrefManager.getInstance(context).getNetworkIP();
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Checking Saved Printers, with network ", "I", "MEDIUM", "Method");
                }
                // A null value means no printer is saved for this transport, which leads to
                // troubleshooting and discovery.
                if (conString != null) {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Found saved printer " + conString, "I", "MEDIUM", "Method");
                    OutputStream outputStream = null;
                    InputStream inputStream = null;
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Connecting to printer : " + conString, "I", "MEDIUM", "Method");
                    publishProgress("Connecting to printer : " + conString);
                    if (bluetooth) {
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(conString);
                        btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                        btSocket.connect();
                        connected = btSocket.isConnected();
                        if (connected) {
                            outputStream = btSocket.getOutputStream();
                            inputStream = btSocket.getInputStream();
                        }
                    } else {
                        SocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(conString), 9100);
                        tcpSocket = new Socket();
                        tcpSocket.connect(sockaddr, 15000);
                        connected = tcpSocket.isConnected();
                        if (connected) {
                            outputStream = tcpSocket.getOutputStream();
                            inputStream = tcpSocket.getInputStream();
                        }
                    }

                    if (connected) {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Connected to printer , Checking Status ", "I", "MEDIUM", "Method");
                        ZebraDiscovery zebraDiscovery = new ZebraDiscovery(outputStream, inputStream);
                        // A false status leaves the reasons in zebraDiscovery.status, which are
                        // shown instead of printing.
                        boolean status = zebraDiscovery.getPrinterStatus();
                        if (status) {
                            MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Printer status is ReadyToPrint, Checking label template", "I", "MEDIUM", "Method");
                            publishProgress("Checking label template");
                            // The printer is asked whether it holds the template named by
                            // Setting.XmlFormat; if not, the template is fetched and uploaded
                            // first.
                            boolean formatExist = zebraDiscovery.checkFormat(Setting.XmlFormat);
                            if (formatExist) {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Label template found, Printing ......", "I", "MEDIUM", "Method");
                                publishProgress("Printing");
                                int labelPrintCount = Package_fragment.selectedPackages.size();
                                // Scale the write timeout with the number of labels being printed
                                if (labelPrintCount >= 10 && labelPrintCount <= 49) {
                                    zebraDiscovery.writeTime = Setting.XmlPrintWriteTimeout + 10000;
                                } else if (labelPrintCount >= 50) {
                                    zebraDiscovery.writeTime = Setting.XmlPrintWriteTimeout + (labelPrintCount * 400);
                                } else {
                                    zebraDiscovery.writeTime = Setting.XmlPrintWriteTimeout;
                                }
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Setting Label print timeout " + zebraDiscovery.writeTime + " milli sec, for " + labelPrintCount + " labels", "I", "MEDIUM", "Method");
                                zebraDiscovery.printLabel(labelsXML);
                                flag = "PRINTED";
                            } else {
                                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Format not found", "W", "MEDIUM", "Method");
                                flag = "GET_FORMAT";
                            }
                        } else {
                            // The list is replaced rather than appended to, so only the printer's
                            // status messages reach the retry dialog.
                            messages = zebraDiscovery.status.getStatusList();
                            MyApp.SharedObject().logErrorMessage(messages);
                            flag = "SHOW_PRINTER_STATUS";
                        }
                    } else {
                        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "connection not open", "E", "MEDIUM", "Method");
                        // The flag is not set here, so onPostExecute takes its default branch and
                        // shows this message as an error.
                        messages.add(new Message("", "error", "connection not open"));
                    }
                } else {
                    MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "No saved printers", "I", "MEDIUM", "Method");
                    messages.add(new Message("", "error", "No saved printers."));
                    flag = "TROUBLESHOOT_CONNECTION";
                }
            } catch (Exception exception) {
                // Any failure in connecting or talking to the printer is treated as a connection
                // problem and leads to transport checks and discovery.
                MyApp.SharedObject().handleException(exception);
                messages.add(new Message("", "error", exception.getMessage()));
                flag = "TROUBLESHOOT_CONNECTION";
            } finally {
                try {
                    // Only one socket is created per run, so closing whichever is non-null
                    // releases the connection on every path.
                    if (btSocket != null) {
                        btSocket.close();
                    } else if (tcpSocket != null) {
                        tcpSocket.close();
                    }
                } catch (Exception ex) {
                    MyApp.SharedObject().handleException(ex);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            printBtn.setEnabled(true);
            MainActivity.progressBar.setVisibility(View.GONE);
            try {
                // A null flag is mapped to "" so the switch reaches the default error branch
                // instead of throwing.
                switch (flag == null ? "" : flag) {
                    case "PRINTED":
                        // After printing, the fragment is popped off the back stack so the user
                        // returns to the previous screen.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStackImmediate();
                        }
                        List<String> successMsg = new ArrayList<>();
                        successMsg.add("Printing request has been sent sucessfully");
                        MyApp.SharedObject().showSuccess(context, "Success", successMsg);
                        break;
                    case "GET_FORMAT":
                        // conString still holds the printer this run connected to, so the template
                        // is uploaded to that same printer.
                        fetchPrinterFormatFromServer(conString, bluetooth);
                        break;
                    case "TROUBLESHOOT_CONNECTION":
                        troubleshootConnection(bluetooth);
                        break;
                    case "SHOW_PRINTER_STATUS":
                        retryPrintDialog(getContext(), "Error", messages, bluetooth);
                        break;
                    default:
                        MyApp.SharedObject().showError(getContext(), "Error", messages);
                        break;
                }
            } catch (Exception e) {
                MyApp.SharedObject().handleException(e);
            }
        }
    }

    /**
     * Cancellable dialog shown when Wi-Fi cannot be used; OK starts a Bluetooth print with the
     * saved MAC, and Cancel only closes it.
     */
    @SuppressLint("SetTextI18n")
    public void showPrintByBluetoothDialog(Context context, String msg) {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Showing print with bluetooth dialog", "I", "MEDIUM", "Method");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_printing_option);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView cancel = dialog.findViewById(R.id.printing_dialog_cancel);
        TextView ok = dialog.findViewById(R.id.printing_dialog_btn_ok);
        TextView title = dialog.findViewById(R.id.printing_dialog_txt_title);
        TextView message = dialog.findViewById(R.id.printing_dialog_message);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "'Cancel' clicked", "W", "MEDIUM", "Method");
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "'Ok' clicked", "I", "MEDIUM", "Method");
                // This print does not touch printCycleFlag.
                new PrintXMLInBackground(getContext(), true).execute();
            }
        });
        title.setText(R.string.error);
        message.setText(msg);
        dialog.show();
    }

    /**
     * Lists discovered printers. Tapping one saves its code as the Bluetooth MAC or network IP for
     * that transport, then prints to it right away.
     */
    public void showDiscoveredPrintersDialog(final Context context, final List<Printer> printerList, final boolean bluetooth) {
        MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Showing discovered printer dialog list", "I", "MEDIUM", "Method");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable, so the dialog closes only when a printer is picked or Cancel is
        // pressed.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_printer_list);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView cancel = dialog.findViewById(R.id.dialog_printers_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView printerListView = dialog.findViewById(R.id.dialog_printers_listview);
        PrinterAdapter adapter = new PrinterAdapter(context, R.layout.dialog_printer_list, printerList);
        printerListView.setAdapter(adapter);
        printerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The printer's code is what the print and upload tasks later use as the MAC or IP
                // to connect to.
                Printer selectedPrinter = (Printer) parent.getAdapter().getItem(position);
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Selected printer : " + selectedPrinter.getCode(), "I", "MEDIUM", "Method");
                MyApp.SharedObject().getCustomLog().createLog("TECHNICAL", "PROCESS", "Saving printer to shared preferences", "I", "MEDIUM", "Method");
                if (bluetooth) {
                    String mac = SharedPrefManager.getInstance(getContext()).getBluetoothMAC();
                    // The preference is written only when it is empty or differs from the picked
                    // printer's code.
                    if (mac == null || !mac.equals(selectedPrinter.getCode())) {
                        SharedPrefManager.getInstance(getContext()).saveBluetoothMAC(selectedPrinter.getCode());
                    }
                } else {
                    String ip = SharedPrefManager.getInstance(getContext()).getNetworkIP();
                    if (ip == null || !ip.equals(selectedPrinter.getCode())) {
                        SharedPrefManager.getInstance(getContext()).saveNetworkIP(selectedPrinter.getCode());
                    }
                }
                dialog.dismiss();
                if (getContext() != null) {
                    MyApp.SharedObject().showToast("Selected printer: " + selectedPrinter.getCode(), getContext().getColor(R.color.colorAccent), Package_fragment.this.getContext());
                }
                // The print task reads the printer back from preferences, which is why the save
                // above comes first.
                new PrintXMLInBackground(getContext(), bluetooth).execute();
            }
        });
        dialog.show();
    }

    /**
     * Returns true to drop a click within 1200 ms of the last accepted one. Example: a click at
     * 5000 ms is accepted and recorded, one at 5800 ms is dropped without updating the time, and
     * one at 6300 ms (1300 ms later) is accepted.
     */
    private boolean preventFastMulticlick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1200L) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

}

/*
 * Shows the printer settings menu and runs a printer status check. onViewCreated wires the menu
 * rows: editing the saved Bluetooth MAC or network IP, then refreshing the two static labels;
 * signing out; syncing logs; and saving the default print option toggle. The status button starts
 * GetPrinterStatus. That task reads the saved address from SharedPrefManager, opens either a
 * Bluetooth RFCOMM socket or a TCP socket, and asks ZebraDiscovery for the status. It then reports
 * a toast or an error dialog on the UI thread. The code depends on SettingActivity's static
 * header, back button and progress bar being set before this view is created.
 */
package com.quaverio.cbad.labelprinter.activities.setting.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.quaverio.cbad.labelprinter.MyApp;
import com.quaverio.cbad.labelprinter.R;
import com.quaverio.cbad.labelprinter.SharedPrefManager;
import com.quaverio.cbad.labelprinter.ZebraDiscovery;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Setting_menu_fragment extends Fragment {



    private TextView version ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_menu, container, false);
    }

    /**
     * updatePrinterIpAndMac writes these static labels whenever the saved addresses are re-read.
     */
    public static TextView mac ,ip;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConstraintLayout btnSignOut = view.findViewById(R.id.fragment_setting_menu_btn_sign_out);
        ConstraintLayout btnCheckPrinterStatus = view.findViewById(R.id.fragment_setting_menu_btn_check_printer_status);
        ConstraintLayout btnPrinterBluetoothMac = view.findViewById(R.id.printer_bluetooth_mac);
        ConstraintLayout btnPrinterNetworkIp = view.findViewById(R.id.printer_network_ip);
        ConstraintLayout btnSyncLogs = view.findViewById(R.id.fragment_setting_menu_btn_synclogs);


        ToggleButton btnDefaultPrinterToogle = view.findViewById(R.id.fragment_setting_toogle_printer_default);
        mac = view.findViewById(R.id.fragment_setting_menu_txt_bluetooth_mac);
        ip = view.findViewById(R.id.network_ip);
        version = view.findViewById(R.id.setting_txt_version);


        // The version name comes from the package manager. Any exception here hides the label
        // instead of leaving a half-filled text.
        try {
            version.setText("Version "+getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
        }catch (Exception e){
            version.setVisibility(View.GONE);
        }

        // Fills the MAC and IP labels from saved preferences before any row is tapped.
        updatePrinterIpAndMac();

        SettingActivity.header.setVisibility(View.VISIBLE);
        SettingActivity.backButton.setVisibility(View.GONE);
        // The shared back button pops this fragment manager's back stack. It does nothing if the
        // fragment is no longer attached to a manager.
        SettingActivity.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getFragmentManager()==null) return;
                getFragmentManager().popBackStackImmediate();
            }
        });

        btnCheckPrinterStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventFastMulticlick();
                // The saved default print option picks the transport for the check: true means
                // Bluetooth and false means network.
                boolean bluetooth=SharedPrefManager.getInstance(MyApp.getAppContext()).getDefaultPrintOption();
                new GetPrinterStatus(getActivity(),bluetooth).execute();
            }
        });
        btnPrinterBluetoothMac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventFastMulticlick();
                MyApp.SharedObject().showUpdate(getContext(),"Bluetooth MAC",true);
                // Re-reads the saved MAC and IP into the labels after the update dialog is shown.
                updatePrinterIpAndMac();
            }
        });
        btnPrinterNetworkIp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventFastMulticlick();
                MyApp.SharedObject().showUpdate(getContext(),"Network IP",false);
                updatePrinterIpAndMac();
            }
        });
        btnSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventFastMulticlick();
                MyApp.SharedObject().logout(getContext());
            }
        });
        // The initial state is set before the listener is attached, so restoring it does not write
        // the preference back.
        btnDefaultPrinterToogle.setChecked(SharedPrefManager.getInstance(MyApp.getAppContext()).getDefaultPrintOption());
        btnDefaultPrinterToogle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle change is saved to preferences right away.
                SharedPrefManager.getInstance(MyApp.getAppContext()).saveDefaultPrintOption(isChecked);
            }
        });

        btnSyncLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preventFastMulticlick();
                MyApp.SharedObject().sendLogstoServer();
            }
        });
    }

    /**
     * A null saved value leaves the label's current text unchanged.
     */
    public void updatePrinterIpAndMac(){
        if(SharedPrefManager.getInstance(getContext()).getNetworkIP()!=null){
            ip.setText(SharedPrefManager.getInstance(getContext()).getNetworkIP());
        }
        if(SharedPrefManager.getInstance(getContext()).getBluetoothMAC()!=null){
            mac.setText(SharedPrefManager.getInstance(getContext()).getBluetoothMAC());
        }
    }

    /**
     * Starting at 0 lets the first click through unless the device has been up for less than 1000
     * ms.
     */
    private long mLastClickTime = 0;
    /**
     * mLastClickTime only moves when at least 1000 ms of elapsedRealtime have passed since the
     * last recorded click; a sooner click returns true, to be ignored. elapsedRealtime ignores
     * wall-clock changes.
     */
    public boolean preventFastMulticlick(){
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Runs the status check off the UI thread. flag records which of the outcomes was reached, and
     * messages holds the details shown in an error dialog.
     */
    public static class GetPrinterStatus extends AsyncTask<Void, Void,Void> {

        private Activity context;
        private boolean bluetooth;
        /**
         * flag stays empty if the socket reports not connected or an exception is thrown.
         * onPostExecute then takes its last branch.
         */
        private String flag="";
        private GetPrinterStatus( Activity context,boolean bluetooth) {
            this.context = context;
            this.bluetooth = bluetooth;
        }

        private BluetoothSocket btSocket=null;
        private Socket nwSocket=null;
        private List<Message> messages= new ArrayList<>();



        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the activity's static progress bar can be shown here.
            SettingActivity.progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String bluetoothMacAddr= SharedPrefManager.getInstance(context).getBluetoothMAC();
            String networkIp= SharedPrefManager.getInstance(context).getNetworkIP();

            try {

                if(bluetooth){
                    // A null address, or one of 8 characters or fewer, counts as no saved printer.
                    // For example, "12:34" has length 5, so no connection is tried.
                    if(bluetoothMacAddr==null || bluetoothMacAddr.length()<=8  ){
                        flag="NO_SAVED_PRINTER";
                    }else {
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothMacAddr);
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                        btSocket = device.createRfcommSocketToServiceRecord(uuid);
                        // connect blocks until the link is up or throws. A thrown exception goes
                        // to the catch block, which records its message.
                        btSocket.connect();
                        if (btSocket.isConnected()) {
                            ZebraDiscovery zebraDiscovery = new ZebraDiscovery(btSocket.getOutputStream(), btSocket.getInputStream());
                            if (zebraDiscovery.getPrinterStatus()) {
                                flag = "READY_TO_PRINT";
                            } else {
                                flag = "NOT_READY";
                                // When the printer is not ready, messages is replaced with
                                // ZebraDiscovery's status list.
                                messages = zebraDiscovery.status.getStatusList();
                            }
                        }
                    }
                }else {
                    if(networkIp==null || networkIp.length()<=8 ){
                        flag="NO_SAVED_PRINTER";
                    }else{
                        // InetAddress.getByName accepts a literal address or a host name, and a
                        // name lookup happens here on the background thread.
                        InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(networkIp), 9100);
                        nwSocket = new Socket();
                        // If no connection is made within 15000 ms, an exception is thrown and
                        // handled in the catch block below.
                        nwSocket.connect(socketAddress, 15000);

                        if (nwSocket.isConnected()) {
                            ZebraDiscovery zebraDiscovery = new ZebraDiscovery(nwSocket.getOutputStream(), nwSocket.getInputStream());
                            if (zebraDiscovery.getPrinterStatus()) {
                                flag = "READY_TO_PRINT";
                            } else {
                                flag = "NOT_READY";
                                messages = zebraDiscovery.status.getStatusList();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A null exception message is replaced with fallback text. It is then added as a
                // Message of type "error", which the final branch of onPostExecute displays.
                String error=e.getMessage();
                if(error==null) error="Unknown error occured";
                messages.add( new Message("","error",error));
            } finally {
                try {
                    // Only one socket is opened per run, because the bluetooth flag picks the
                    // branch. Closing either socket may throw, and that failure is passed to
                    // handleException.
                    if(btSocket!=null){
                        btSocket.close();
                    }
                    else if(nwSocket!=null){
                        nwSocket.close();
                    }
                } catch (Exception e) {
                    MyApp.SharedObject().handleException(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the progress bar before any result is shown, whatever the outcome.
            SettingActivity.progressBar.setVisibility(View.INVISIBLE);

            // READY_TO_PRINT shows a toast, NOT_READY shows the printer's status list, and
            // NO_SAVED_PRINTER shows a red toast.
            if (flag.equalsIgnoreCase("READY_TO_PRINT")) {
                MyApp.SharedObject().showToast("Printer Ready",context.getColor(R.color.colorPrimary),context);
            }
            else if(flag.equalsIgnoreCase("NOT_READY")){
                MyApp.SharedObject().showError(context,"Error",messages);
            }else if(flag.equals("NO_SAVED_PRINTER")){
                MyApp.SharedObject().showToast("No saved printer",context.getColor(R.color.redColor),context);
            }else{
                // This branch covers an empty flag, from an exception or a socket that never
                // reported connected. It shows whatever messages were collected, which may be
                // none.
                MyApp.SharedObject().showError(context,"error",messages);
            }
        }
    }

}

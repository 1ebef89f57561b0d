/*
 * Most tests sign in, open ASN row 1, tick two packages, tap Print and confirm. They then expect a
 * success dialog and two labels recorded by the printer started in AppTestBase. The tests vary the
 * printer's state and how it is reached: template stored or not, paper out then retry, a saved
 * network IP, network discovery, Bluetooth discovery driven by broadcasts, a saved Bluetooth MAC
 * after discovery finds nothing, and a scan that never starts. The last two tests call
 * ZebraDiscovery directly, first over a TCP connection and then over a pipe.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.StandIns;

/** Labels of the selected packages are fetched and printed on the saved or a discovered printer. */
public class PrintTest extends AppTestBase {

    /**
     * Stores the template under the name that checkFormat(Setting.XmlFormat) is later expected to
     * find, so the app sees the format as present.
     */
    private static void storeTemplate() throws Exception {
        printer.storeFormat("E:ASN_LBL.ZPL", new String(Files.readAllBytes(Paths.get("stubs", "data", "label_template.zpl"))));
    }

    /** Opens the packages of ASN 180000002 (three packages) and ticks the first two. */
    private static MainActivity selectTwoPackages() throws Exception {
        MainActivity main = signIn();
        // Settings arrive after sign-in. Waiting for this address means network discovery will
        // target the local printer's discovery port.
        waitFor("settings", () -> "127.0.0.1".equals(com.quaverio.cbad.labelprinter.activities.main.models.Setting.DiscoveryBroadcastAddress));
        openPackages(main, 1);
        ListView list = top(main).findViewById(R.id.list_package);
        // Clicks the checkbox in a row view built by getView, relying on the click to update the
        // selection.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.card_package_txt_checkBox)).performClick();
        }
        return main;
    }

    /** Print, then Confirm in the bottom sheet that says how many labels. */
    private static void printAndConfirm(MainActivity main) {
        top(main).findViewById(R.id.fragment_package_btn_print).performClick();
        waitFor("confirm sheet", () -> latestDialogWith(R.id.dialog_confirm_btn_confirm) != null);
        Dialog sheet = latestDialogWith(R.id.dialog_confirm_btn_confirm);
        // The sheet's label count must match the two ticked packages.
        assertEquals("2", ((TextView) sheet.findViewById(R.id.dialog_confirm_txt_number_of_labels)).getText().toString());
        sheet.findViewById(R.id.dialog_confirm_btn_confirm).performClick();
    }

    /** Wi-Fi on and joined to a network, so printing may look for network printers. */
    private static void enableWifi() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A connection info with a network id set makes the app see a joined network, not just
        // Wi-Fi switched on.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static void assertPrintedTwoLabels() {
        waitFor("success dialog", () -> dialogMessage() != null && dialogMessage().contains("Printing request has been sent"));
        // The printer records each label's fields: the first label carries the first ticked
        // package and the second carries the ASN number.
        assertEquals(2, printer.printedLabels().size());
        assertEquals("PKG1000021", printer.printedLabels().get(0).get("Package"));
        assertEquals("180000002", printer.printedLabels().get(1).get("ASN"));
    }

    @Test
    public void printsSelectedPackagesOnTheSavedNetworkPrinter() throws Exception {
        storeTemplate();
        MainActivity main = selectTwoPackages();
        // With a saved IP, the app prints on that address without running discovery.
        SharedPrefManager.getInstance(main).saveNetworkIP("127.0.0.1");
        printAndConfirm(main);
        assertPrintedTwoLabels();
    }

    @Test
    public void missingTemplateIsFetchedUploadedAndThenPrinted() throws Exception {
        // This test alone stores no template first, so the template must reach the printer during
        // printing, as the check after printing confirms.
        MainActivity main = selectTwoPackages();
        SharedPrefManager.getInstance(main).saveNetworkIP("127.0.0.1");
        printAndConfirm(main);
        assertPrintedTwoLabels();
        assertTrue(printer.storedFormats().contains("E:ASN_LBL.ZPL"));
    }

    @Test
    public void printerNotReadyShowsRetryDialogWithItsMessages() throws Exception {
        storeTemplate();
        // While paperOut is set the printer reports itself not ready, so nothing prints and the
        // retry dialog lists "Paper out" first.
        printer.paperOut = true;
        MainActivity main = selectTwoPackages();
        SharedPrefManager.getInstance(main).saveNetworkIP("127.0.0.1");
        printAndConfirm(main);
        waitFor("retry dialog", () -> latestDialogWith(R.id.full_screen_dialog_btn2) != null);
        Dialog retry = latestDialogWith(R.id.full_screen_dialog_btn2);
        ListView messages = retry.findViewById(R.id.dialog_list);
        assertEquals("Paper out", ((Message) messages.getAdapter().getItem(0)).getMessage());
        assertTrue(printer.printedLabels().isEmpty());

        // Clears the fault before tapping retry, so the second attempt prints both labels.
        printer.paperOut = false;
        retry.findViewById(R.id.full_screen_dialog_btn2).performClick();
        assertPrintedTwoLabels();
    }

    @Test
    public void withoutSavedPrinterDiscoveryOnTheNetworkFindsAndSavesIt() throws Exception {
        storeTemplate();
        enableWifi();
        MainActivity main = selectTwoPackages();
        // No IP or MAC has been saved, so confirming leads to a printer list.
        printAndConfirm(main);

        waitFor("printer list", () -> latestDialogWith(R.id.dialog_printers_listview) != null);
        ListView printers = latestDialogWith(R.id.dialog_printers_listview).findViewById(R.id.dialog_printers_listview);
        // Passes a null view, so the list's click handling must go by position alone; picking row
        // 0 saves its address and prints.
        printers.performItemClick(null, 0, 0);
        assertEquals("127.0.0.1", SharedPrefManager.getInstance(main).getNetworkIP());
        assertPrintedTwoLabels();
    }

    @Test
    public void emptyNetworkDiscoveryFallsBackOnceToTheSavedBluetoothPrinter() throws Exception {
        storeTemplate();
        enableWifi();
        printer.stop();
        // A discovery port of -1 leaves the printer on its print port but unanswering to
        // discovery, so network discovery finds nothing and the saved MAC is used.
        printer.start(StandIns.PRINTER_PORT, -1);
        try {
            MainActivity main = selectTwoPackages();
            SharedPrefManager.getInstance(main).saveBluetoothMAC(PRINTER_MAC);
            printerOnBluetooth();
            printAndConfirm(main);
            assertPrintedTwoLabels();
        } finally {
            // Restores discovery, because the printer is shared by later tests in the same
            // process.
            printer.stop();
            printer.start(StandIns.PRINTER_PORT, StandIns.DISCOVERY_PORT);
        }
    }

    @Test
    public void withoutSavedPrinterDiscoveryOverBluetoothFindsSavesAndPrintsOnIt() throws Exception {
        storeTemplate();
        MainActivity main = selectTwoPackages();
        // With this option saved as true and no saved printer, the test expects a Bluetooth scan
        // instead of network discovery.
        SharedPrefManager.getInstance(main).saveDefaultPrintOption(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printAndConfirm(main);
        waitFor("bluetooth discovery", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // The host reports the printer it found, then the end of discovery.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER_MAC);
        // Gives the device a class and a name before ACTION_FOUND, so the receiver sees a device
        // carrying both.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x0680)));
        shadowOf(device).setName("ZebraStub");
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Discovery finishing is what brings up the list of found printers.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor("printer list", () -> latestDialogWith(R.id.dialog_printers_listview) != null);

        // Must run before the tap, so that the socket the app opens on selection is already
        // served.
        printerOnBluetooth();
        ListView printers = latestDialogWith(R.id.dialog_printers_listview).findViewById(R.id.dialog_printers_listview);
        printers.performItemClick(null, 0, 0);
        assertEquals(PRINTER_MAC, SharedPrefManager.getInstance(main).getBluetoothMAC());
        assertPrintedTwoLabels();
    }

    /** An adapter that does not start a scan, as one that is turning off. */
    @Implements(BluetoothAdapter.class)
    public static class ScanNotStartingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // Returning false tells the app the scan did not start.
            return false;
        }
    }

    @Test
    @Config(shadows = ScanNotStartingAdapter.class)
    public void bluetoothScanThatDoesNotStartEndsTheDiscovery() throws Exception {
        MainActivity main = selectTwoPackages();
        SharedPrefManager.getInstance(main).saveDefaultPrintOption(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printAndConfirm(main);
        // The app must end discovery at once and show the no-printers toast rather than wait for
        // broadcasts that never come.
        waitFor("end of bluetooth discovery", () -> ShadowToast.showedCustomToast("No bluetooth printers found", R.id.toast_txt));
    }

    @Test
    public void printWithNothingSelectedAsksToSelectPackages() throws Exception {
        MainActivity main = signIn();
        openPackages(main, 1);
        top(main).findViewById(R.id.fragment_package_btn_print).performClick();
        assertEquals("Please select packages", toastText());
        // With nothing ticked, Print only shows the toast and the progress bar stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_progressBar).getVisibility());
    }

    @Test
    public void templateUploadThenFormatCheckOnOneConnectionReadsThePrintersListing() throws Exception {
        // Upload and format check share one connection, so checkFormat must read the listing that
        // follows the upload.
        try (Socket socket = new Socket("127.0.0.1", StandIns.PRINTER_PORT)) {
            ZebraDiscovery zebra = new ZebraDiscovery(socket.getOutputStream(), socket.getInputStream());
            zebra.uploadTemplateToPrinter(new String(Files.readAllBytes(Paths.get("stubs", "data", "label_template.zpl"))));
            assertTrue(zebra.checkFormat(Setting.XmlFormat));
        }
    }

    @Test
    public void quotedListingArrivingInTwoPiecesIsReadWhole() throws Exception {
        PipedOutputStream printerSide = new PipedOutputStream();
        ZebraDiscovery zebra = new ZebraDiscovery(new ByteArrayOutputStream(), new PipedInputStream(printerSide));
        Thread reply = new Thread(() -> {
            try {
                // The opening quote arrives with another format and the closing quote arrives with
                // the template, so a match needs both pieces joined.
                printerSide.write("\"E:OTHER.ZPL 1024\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(500);
                printerSide.write("E:ASN_LBL.ZPL 2048\"".getBytes(StandardCharsets.US_ASCII));
                // Keeps the writing thread alive, so a read past the data blocks instead of
                // failing on a dead pipe writer.
                Thread.sleep(6000);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        reply.setDaemon(true);
        reply.start();
        long start = System.currentTimeMillis();
        assertTrue(zebra.checkFormat(Setting.XmlFormat));
        // The reply ends at its closing quote; taking under 4 s shows checkFormat stops there
        // instead of waiting out the idle writer.
        assertTrue("a whole quoted reply is not waited on", System.currentTimeMillis() - start < 4000);
    }
}

/*
 * Drives the settings screen: the version line, the printer status check, the network IP and
 * Bluetooth MAC rows, and the default transport toggle. edit opens a row's input dialog, types a
 * value and presses OK, and returns the dialog so a test can see whether invalid input kept it
 * open. checkStatus clears earlier toasts before pressing the check button, so toastText reports
 * only this check's result. The printer's headOpen flag and printerOnBluetooth set what the status
 * check will find.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/** Settings: version line, printer status check, printer addresses and the default transport. */
public class SettingsTest extends AppTestBase {

    /**
     * The dialog is returned still attached so callers can check isShowing after a rejected value.
     */
    private static Dialog edit(SettingActivity settings, int row, String value) {
        settings.findViewById(row).performClick();
        Dialog dialog = latestDialogWith(R.id.dialog_with_input_txt);
        ((TextView) dialog.findViewById(R.id.dialog_with_input_txt)).setText(value);
        dialog.findViewById(R.id.dialog_with_input_btn_ok).performClick();
        return dialog;
    }

    private static void checkStatus(SettingActivity settings) {
        // Without this reset a toast from an earlier check could satisfy the next waitFor.
        org.robolectric.shadows.ShadowToast.reset();
        settings.findViewById(R.id.fragment_setting_menu_btn_check_printer_status).performClick();
    }

    @Test
    public void versionLineAndNetworkPrinterStatusCheck() throws Exception {
        SettingActivity settings = openSettings(signIn());
        assertEquals("Version 1.0", text(settings, R.id.setting_txt_version));

        checkStatus(settings);
        // No IP or MAC has been saved yet, so the check has no printer to ask.
        waitFor("no printer toast", () -> "No saved printer".equals(toastText()));

        // "300.1.2" has three parts and 300 exceeds 255; it is rejected and the dialog stays open
        // for a new value.
        Dialog dialog = edit(settings, R.id.printer_network_ip, "300.1.2");
        assertEquals("Invalid IP address", toastText());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.dialog_with_input_txt)).setText("127.0.0.1");
        dialog.findViewById(R.id.dialog_with_input_btn_ok).performClick();
        assertEquals("127.0.0.1", text(settings, R.id.network_ip));

        checkStatus(settings);
        waitFor("ready toast", () -> "Printer Ready".equals(toastText()));

        // With the head open the check shows its messages in a dialog instead of a "Printer Ready"
        // toast.
        printer.headOpen = true;
        checkStatus(settings);
        waitFor("status messages", () -> dialogMessage() != null && dialogMessage().contains("Head Open"));

        // An empty value removes the saved IP, so getNetworkIP returns null.
        edit(settings, R.id.printer_network_ip, "");
        assertNull(SharedPrefManager.getInstance(settings).getNetworkIP());
    }

    @Test
    public void typedBluetoothMacIsSavedInTheFormTheAdapterTakesAndReachesThePrinter() throws Exception {
        SettingActivity settings = openSettings(signIn());
        // Only five groups, so it is rejected with a toast whose text ends in a space.
        Dialog dialog = edit(settings, R.id.printer_bluetooth_mac, "00:1a:2b:3c:4d");
        assertEquals("Invalid MAC address ", toastText());
        assertTrue(dialog.isShowing());

        edit(settings, R.id.printer_bluetooth_mac, "00:22:58:aa:bb:cc");
        // Compared with PRINTER_MAC, not with the lower-case text typed, so saving changes the
        // typed form.
        assertEquals(PRINTER_MAC, SharedPrefManager.getInstance(settings).getBluetoothMAC());
        assertEquals(PRINTER_MAC, text(settings, R.id.fragment_setting_menu_txt_bluetooth_mac));

        ((ToggleButton) settings.findViewById(R.id.fragment_setting_toogle_printer_default)).performClick();
        // The toggle stores true as the default print option.
        assertTrue(SharedPrefManager.getInstance(settings).getDefaultPrintOption());

        // The adapter must be enabled and the printer reachable over Bluetooth before the check
        // can answer "Printer Ready".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printerOnBluetooth();
        checkStatus(settings);
        waitFor("ready toast", () -> "Printer Ready".equals(toastText()));
    }
}

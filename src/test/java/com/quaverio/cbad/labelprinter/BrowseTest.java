/*
 * Each test signs in, then drives MainActivity's fragment stack. Tapping a row pushes the next
 * screen, and searches are judged by the "( n )" count label. Back presses pop the stack.
 * Selection is read from the static Package_fragment.selectedPackages and MainActivity fields.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.fragments.Package_fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Line items, shipment notifications and packages, each with search and count. */
public class BrowseTest extends AppTestBase {

    @Test
    public void lineItemsThenShipmentNotificationsWithSearchAndCount() throws Exception {
        MainActivity main = signIn();
        tapRow(main, R.id.list_purchase_order, 0);
        assertEquals("4500000001", text(top(main), R.id.fragment_line_item_txt_purchase_order));
        // Two line items are expected under the first order, and the back button appears once a
        // screen sits over the orders.
        assertEquals("( 2 )", text(top(main), R.id.fragment_line_item_txt_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_btn_back).getVisibility());

        search(main, "20");
        // Waits instead of asserting at once, so a filter that settles on a later main-looper pass
        // is still seen. One of the two items matches "20", and an empty query brings both back.
        waitFor("filtered line items", () -> text(top(main), R.id.fragment_line_item_txt_count).equals("( 1 )"));
        search(main, "");
        waitFor("all line items", () -> text(top(main), R.id.fragment_line_item_txt_count).equals("( 2 )"));

        tapRow(main, R.id.list_line_item, 0);
        assertEquals("00010", text(top(main), R.id.fargment_asn_txt_line_item));
        assertEquals("( 2 )", text(top(main), R.id.fargment_asn_txt_count));
        search(main, "02");
        waitFor("filtered ASNs", () -> text(top(main), R.id.fargment_asn_txt_count).equals("( 1 )"));

        // Each press pops one screen: shipment notifications, then line items. At the orders the
        // back stack is empty and the back button is gone again.
        main.onBackPressed();
        main.onBackPressed();
        waitFor("back at the orders", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(View.GONE, main.findViewById(R.id.top_bar_btn_back).getVisibility());
    }

    @Test
    public void packagesOfAShipmentNotificationWithSelectAllAndSearch() throws Exception {
        MainActivity main = signIn();
        openPackages(main, 0);
        assertEquals("( 12 )", text(top(main), R.id.fragment_package_txt_count));

        // The select-all box toggles: the first tap puts all 12 packages into the static
        // selection, and the second empties it.
        top(main).findViewById(R.id.fragment_package_checkbox_selectall).performClick();
        assertEquals(12, Package_fragment.selectedPackages.size());
        top(main).findViewById(R.id.fragment_package_checkbox_selectall).performClick();
        assertEquals(0, Package_fragment.selectedPackages.size());

        search(main, "0011");
        waitFor("filtered packages", () -> text(top(main), R.id.fragment_package_txt_count).equals("( 1 )"));
    }

    /**
     * Clicks the same row twice with no clock advance between them, so the second click falls
     * inside the 1.2 s tap guard noted in AppTestBase.
     */
    private static void doubleTapFirstRow(MainActivity main, int listId) {
        ListView list = top(main).findViewById(listId);
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doubleTapsOnRowsOpenEachScreenOnce() throws Exception {
        MainActivity main = signIn();
        doubleTapFirstRow(main, R.id.list_purchase_order);
        doubleTapFirstRow(main, R.id.list_line_item);
        doubleTapFirstRow(main, R.id.list_asn);
        waitFor("packages", () -> top(main).findViewById(R.id.list_package) != null);
        // Gives any screen that a second tap queued time to appear. One entry each for line items,
        // shipment notifications and packages gives 3.
        settle(1500);
        assertEquals(3, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void screensRestoredWithoutTheirSelectionOpenEmpty() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The list is filled asynchronously, so the test waits for both orders before tapping.
        waitFor("orders", () -> controller.get().findViewById(R.id.list_purchase_order) != null
                && ((ListView) controller.get().findViewById(R.id.list_purchase_order)).getCount() == 2);
        tapRow(controller.get(), R.id.list_purchase_order, 0);
        tapRow(controller.get(), R.id.list_line_item, 0);
        // The process was gone, so the screens come back but the static selection does not.
        MainActivity.purchaseOrder = null;
        MainActivity.purchaseOrderLineItem = null;
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if recreation brings back both stacked screens even with the static
        // selection cleared.
        assertEquals(2, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}

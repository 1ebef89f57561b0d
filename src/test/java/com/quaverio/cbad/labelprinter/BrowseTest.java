package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.fragments.Package_fragment;

import org.junit.Test;

/** Jobs 5 and 6: line items, shipment notifications and packages, each with search and count. */
public class BrowseTest extends AppTestBase {

    @Test
    public void lineItemsThenShipmentNotificationsWithSearchAndCount() throws Exception {
        MainActivity main = signIn();
        tapRow(main, R.id.list_purchase_order, 0);
        assertEquals("4500000001", text(top(main), R.id.fragment_line_item_txt_purchase_order));
        assertEquals("( 2 )", text(top(main), R.id.fragment_line_item_txt_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_btn_back).getVisibility());

        search(main, "20");
        waitFor("filtered line items", () -> text(top(main), R.id.fragment_line_item_txt_count).equals("( 1 )"));
        search(main, "");
        waitFor("all line items", () -> text(top(main), R.id.fragment_line_item_txt_count).equals("( 2 )"));

        tapRow(main, R.id.list_line_item, 0);
        assertEquals("00010", text(top(main), R.id.fargment_asn_txt_line_item));
        assertEquals("( 2 )", text(top(main), R.id.fargment_asn_txt_count));
        search(main, "02");
        waitFor("filtered ASNs", () -> text(top(main), R.id.fargment_asn_txt_count).equals("( 1 )"));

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

        top(main).findViewById(R.id.fragment_package_checkbox_selectall).performClick();
        assertEquals(12, Package_fragment.selectedPackages.size());
        top(main).findViewById(R.id.fragment_package_checkbox_selectall).performClick();
        assertEquals(0, Package_fragment.selectedPackages.size());

        search(main, "0011");
        waitFor("filtered packages", () -> text(top(main), R.id.fragment_package_txt_count).equals("( 1 )"));
    }
}

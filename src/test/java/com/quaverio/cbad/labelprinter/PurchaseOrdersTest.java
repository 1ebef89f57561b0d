/*
 * Runs the purchase-order screen of MainActivity against the local gateway and checks the app's
 * shared state after each step. Signing in fetches the orders into MyApp's shared database and
 * applies settings sent by the server. A refresh replaces the stored documents, and the search
 * field either filters the listed orders or fetches an unlisted order by its number. Setting
 * fields and the database are shared by every test, so each assertion rests on a value the test
 * sets itself or waits for. The last test builds a gateway error answer by hand and checks the
 * message code that handleMAGError derives from it.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ca.mas.core.error.TargetApiException;
import com.ca.mas.foundation.MASResponse;
import com.ca.mas.foundation.MASResponseBody;
import com.couchbase.lite.MutableDocument;
import com.quaverio.cbad.labelprinter.activities.main.MainActivity;
import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.PurchaseOrder;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The order list, its storage, refresh, settings, and search. */
public class PurchaseOrdersTest extends AppTestBase {

    /**
     * Reads the order through the list's adapter rather than the database, so a search filter is
     * reflected: position 0 is the first order still shown.
     */
    private static String row(MainActivity main, int position) {
        ListView list = top(main).findViewById(R.id.list_purchase_order);
        return ((PurchaseOrder) list.getAdapter().getItem(position)).getPurchaseorder();
    }

    @Test
    public void ordersAreFetchedStoredListedAndSettingsApplied() throws Exception {
        // Preset to 20000 so that the wait below for 2000 can only pass once the server's settings
        // have been applied, never from a value left by an earlier test.
        Setting.XmlPrintWriteTimeout = 20000;
        MainActivity main = signIn();

        // The count label uses the form "( n )"; the gateway holds two orders for the default
        // user.
        assertEquals("( 2 )", text(main, R.id.fragment_purchase_order_txt_count));
        assertEquals("4500000001", row(main, 0));
        // One stored document per fetched order, so two orders give a count of 2.
        assertEquals(2, MyApp.SharedObject().Database().getCount());
        assertNotNull(SharedPrefManager.getInstance(main).getToken());
        // Settings arrive after the main screen opens, so this polls instead of asserting at once.
        waitFor("settings applied", () -> Setting.XmlPrintWriteTimeout == 2000);
        assertEquals("127.0.0.1", Setting.DiscoveryBroadcastAddress);
    }

    @Test
    public void secondFirstDownloadListsStoredOrdersAndRefreshReplacesThem() throws Exception {
        signIn();
        Map<String, Object> local = new HashMap<>();
        local.put("Purchaseorder", "4500000777");
        local.put("Customer", "Kept locally");
        local.put("PurchaseOrderLineItemSet", new java.util.ArrayList<>());
        // The document id is the order number, and the line-item set is empty; the order exists
        // only on the device, which shows whether a refresh keeps or drops it.
        MyApp.SharedObject().Database().save(new MutableDocument("4500000777", local));

        // The same device downloads again: the server answers 400 and the stored orders are shown.
        MainActivity again = openMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The two orders from the first download plus the local one give "( 3 )".
        assertEquals("( 3 )", text(again, R.id.fragment_purchase_order_txt_count));

        again.findViewById(R.id.fragment_purchase_order_btn_refresh).performClick();
        // After refresh the count drops back to 2 and the database agrees, so refresh deletes
        // stored orders instead of merging with them.
        waitFor("refreshed list", () -> text(again, R.id.fragment_purchase_order_txt_count).equals("( 2 )"));
        assertEquals(2, MyApp.SharedObject().Database().getCount());
    }

    @Test
    public void userWithoutOrdersSeesNoOrdersMessage() throws Exception {
        MainActivity main = signIn("trainee", "Trainee1");
        TextView message = main.findViewById(R.id.fragment_purchase_order_txt);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.no_purchase_order_found), message.getText().toString());
    }

    @Test
    public void searchFiltersAndFetchesAnUnlistedOrderByNumber() throws Exception {
        MainActivity main = signIn();
        // "0002" appears only in 4500000002 of the two listed numbers, so one row remains.
        search(main, "0002");
        waitFor("filtered list", () -> text(main, R.id.fragment_purchase_order_txt_count).equals("( 1 )"));
        assertEquals("4500000002", row(main, 0));

        // 4500000003 is not listed, so the search goes to the gateway; the wait also needs a
        // database count of 3, meaning the fetched order is stored as well as shown.
        search(main, "4500000003");
        waitFor("fetched order", () -> text(main, R.id.fragment_purchase_order_txt_count).equals("( 1 )")
                && MyApp.SharedObject().Database().getCount() == 3);
        assertEquals("4500000003", row(main, 0));
    }

    @Test
    public void unknownOrderNumberShowsFailedScreen() throws Exception {
        MainActivity main = signIn();
        search(main, "4500000099");
        // The failure appears as a dialog holding a message list, found by that list's view id.
        waitFor("failed screen", () -> latestDialogWith(R.id.dialog_list) != null);
        Dialog failed = latestDialogWith(R.id.dialog_list);
        assertEquals("Failed", ((TextView) failed.findViewById(R.id.txt_title)).getText().toString());
        ListView messages = failed.findViewById(R.id.dialog_list);
        String shown = ((com.quaverio.cbad.labelprinter.activities.main.models.Message) messages.getAdapter().getItem(0)).getMessage();
        assertTrue(shown, shown.contains("4500000099 not found"));
    }

    @Test
    public void jsonErrorBodyWithoutSapInnerErrorGivesTheUnexpectedErrorMessage() throws Exception {
        // The error body has a code and a message but no SAP inner error, so handleMAGError is
        // expected to answer its own code SO002 instead of GW001.
        String body = "{\"error\":{\"code\":\"GW001\",\"message\":{\"value\":\"Gateway busy\"}}}";
        MASResponseBody<JSONObject> content = ReflectionHelpers.callConstructor(MASResponseBody.class,
                ClassParameter.from(String.class, "application/json"),
                ClassParameter.from(byte[].class, body.getBytes(StandardCharsets.UTF_8)),
                ClassParameter.from(Object.class, new JSONObject(body)));
        // Case-insensitive keys, as MAS.send builds response headers, so a lookup of
        // "content-type" still finds the header.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", Collections.singletonList("application/json"));
        MASResponse<JSONObject> response = ReflectionHelpers.callConstructor(MASResponse.class,
                ClassParameter.from(int.class, 503), ClassParameter.from(String.class, "Service Unavailable"),
                ClassParameter.from(Map.class, headers), ClassParameter.from(MASResponseBody.class, content));

        // Wrapped in a plain Exception with the TargetApiException as cause, the same shape
        // MAS.run hands to onError.
        List<Message> messages = MyApp.SharedObject().handleMAGError(new Exception(new TargetApiException(response)), "PurchaseOrder");
        assertEquals(1, messages.size());
        assertEquals("SO002", messages.get(0).getCode());
    }
}

/*
 * Both tests sign in, open settings, tap Sync logs and then watch two things: the log database
 * from MyApp.SharedObject() and the log ids the gateway records as received. The first test checks
 * that stored logs are uploaded and flagged IsSynced. The second test seeds synced logs and checks
 * the age-based deletion.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.MutableDocument;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Every log is stored, Sync logs uploads the unsynced ones and marks the echoed ones. */
public class LogsTest extends AppTestBase {

    @Test
    public void syncLogsUploadsStoredLogsAndMarksThemSynced() throws Exception {
        SettingActivity settings = openSettings(signIn());
        Database logs = MyApp.SharedObject().LogDatabase();
        long stored = logs.getCount();
        // Signing in and opening settings leave more than ten log documents on their own.
        assertTrue(stored > 10);
        // The gateway is shared across tests in the process, so only ids past this index belong to
        // this sync.
        int before = gateway.receivedLogIds().size();

        settings.findViewById(R.id.fragment_setting_menu_btn_synclogs).performClick();
        waitFor("upload", () -> gateway.receivedLogIds().size() >= before + stored);
        List<String> sent = gateway.receivedLogIds().subList(before, gateway.receivedLogIds().size());
        // Waits until the last id sent carries IsSynced, then checks every id sent.
        waitFor("marked synced", () -> Boolean.TRUE.equals(logs.getDocument(sent.get(sent.size() - 1)).toMap().get("IsSynced")));
        for (String id : sent) {
            assertEquals(id, Boolean.TRUE, logs.getDocument(id).toMap().get("IsSynced"));
        }
        assertFalse(sent.contains(null));
    }

    @Test
    public void syncDeletesSyncedLogsOlderThanFiveDaysAndKeepsRecentOnes() throws Exception {
        SettingActivity settings = openSettings(signIn());
        Database logs = MyApp.SharedObject().LogDatabase();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Dates are stored as yyyyMMdd integers computed in UTC. Ten days back is 10 × 86,400,000
        // ms, past the five days the test name gives.
        int tenDaysAgo = Integer.parseInt(day.format(new Date(System.currentTimeMillis() - 10L * 86400000)));
        logs.save(new MutableDocument("old-synced", new HashMap<>()).setInt("Date", tenDaysAgo).setBoolean("IsSynced", true).setString("Logtime", "1"));
        logs.save(new MutableDocument("recent-synced", new HashMap<>()).setInt("Date", Integer.parseInt(day.format(new Date()))).setBoolean("IsSynced", true).setString("Logtime", "2"));

        settings.findViewById(R.id.fragment_setting_menu_btn_synclogs).performClick();
        waitFor("old synced log deleted", () -> logs.getDocument("old-synced") == null);
        assertTrue(logs.getDocument("recent-synced") != null);
        // The old log was already synced, so it is deleted without being uploaded, while the
        // recent one stays.
        assertFalse(gateway.receivedLogIds().contains("old-synced"));
    }
}

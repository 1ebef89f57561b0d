package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.quaverio.cbad.labelprinter.activities.setting.SettingActivity;

import org.junit.Test;

import java.util.List;

/** Job 9: every log is stored, Sync logs uploads the unsynced ones and marks the echoed ones. */
public class LogsTest extends AppTestBase {

    @Test
    public void syncLogsUploadsStoredLogsAndMarksThemSynced() throws Exception {
        SettingActivity settings = openSettings(signIn());
        Database logs = MyApp.SharedObject().LogDatabase();
        long stored = logs.getCount();
        assertTrue(stored > 10);
        int before = gateway.receivedLogIds().size();

        settings.findViewById(R.id.fragment_setting_menu_btn_synclogs).performClick();
        waitFor("upload", () -> gateway.receivedLogIds().size() >= before + stored);
        List<String> sent = gateway.receivedLogIds().subList(before, gateway.receivedLogIds().size());
        waitFor("marked synced", () -> Boolean.TRUE.equals(logs.getDocument(sent.get(sent.size() - 1)).toMap().get("IsSynced")));
        for (String id : sent) {
            assertEquals(id, Boolean.TRUE, logs.getDocument(id).toMap().get("IsSynced"));
        }
        assertFalse(sent.contains(null));
    }
}

/*
 * Checks the first launch: the login screen shows its username, password and login controls, and
 * settings already stored on the device are read into the Setting fields during start-up. The
 * stored value is a string keyed by the setting's name and must arrive as an int.
 */
package com.quaverio.cbad.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.couchbase.lite.MutableDocument;
import com.quaverio.cbad.labelprinter.activities.login.LoginActivity;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginScreenAndReadsStoredSettings() throws Exception {
        Map<String, Object> stored = new HashMap<>();
        stored.put("Zkey", "XmlPrintWriteTimeout");
        stored.put("Value", "4321");
        // Stored under the setting's name with Zkey and a string Value; "4321" must end up as the
        // int 4321.
        MyApp.SharedObject().getSettingDatabase().save(new MutableDocument("XmlPrintWriteTimeout", stored));

        LoginActivity login = launch();

        assertNotNull(login.findViewById(R.id.activity_login_username));
        assertNotNull(login.findViewById(R.id.activity_login_password));
        assertNotNull(login.findViewById(R.id.activity_login_btn_login));
        assertEquals(4321, Setting.XmlPrintWriteTimeout);
    }
}

// Stand-in for the mobile API gateway SDK, written for this project (see README): reads the gateway settings file.
package com.ca.mas.core.conf;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ConfigurationManager {
    /** The settings file shipped in the app's assets. */
    public static final String CONFIG_FILE = "msso_config.json";
    private static final ConfigurationManager instance = new ConfigurationManager();
    private ConfigurationProvider provider;

    public static ConfigurationManager getInstance() {
        return instance;
    }

    /** Null until load has read the settings file. */
    public ConfigurationProvider getConnectedGatewayConfigurationProvider() {
        return provider;
    }

    public void load(Context context) throws Exception {
        String text;
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject server = new JSONObject(text).getJSONObject("server");
        provider = new ConfigurationProvider(server.getString("hostname"), server.getInt("port"), server.getString("client_id"));
    }
}

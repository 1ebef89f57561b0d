// Stand-in for the mobile API gateway SDK, written for this project (see README): the gateway's address and client id.
package com.ca.mas.core.conf;

public class ConfigurationProvider {
    private final String hostname;
    private final int port;
    private final String clientId;

    ConfigurationProvider(String hostname, int port, String clientId) {
        this.hostname = hostname;
        this.port = port;
        this.clientId = clientId;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getClientId() {
        return clientId;
    }
}

// Stand-in launcher, written for this project (see README): starts the gateway/backend stand-in and the
// printer stand-in on this machine until the process is stopped.
package stubs;

import java.nio.file.Paths;

public class StandIns {
    /** The gateway port of src/main/assets/msso_config.json, and the printer's fixed ports. */
    public static final int GATEWAY_PORT = 18080, PRINTER_PORT = 9100, DISCOVERY_PORT = 4201;

    public static void main(String[] args) throws Exception {
        new GatewayServer(GATEWAY_PORT, Paths.get("stubs", "data")).start();
        new ZebraPrinter().start(PRINTER_PORT, DISCOVERY_PORT);
        Thread.currentThread().join();
    }
}

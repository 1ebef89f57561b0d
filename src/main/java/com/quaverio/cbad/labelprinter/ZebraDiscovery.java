/*
 * Finds label printers on the network and over Bluetooth, and talks to a connected printer through
 * a pair of streams. The Context-and-handler constructor serves discovery: each find method works
 * on a new thread and reports through DiscoveryHandler callbacks, which therefore arrive off the
 * caller's thread. The stream constructor serves a live connection: status, format check, template
 * upload and printing all write in 1024-byte chunks and poll the input stream for a reply. Each
 * group of methods relies on fields that only its own constructor sets.
 */
package com.quaverio.cbad.labelprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quaverio.cbad.labelprinter.activities.main.models.Message;
import com.quaverio.cbad.labelprinter.activities.main.models.Printer;
import com.quaverio.cbad.labelprinter.activities.main.models.Setting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZebraDiscovery {
    /**
     * Replaced with a fresh object on every getPrinterStatus call; null before the first.
     */
    public PrinterStatus status;
    private String TAG = "ZebraDiscovery";
    /**
     * Milliseconds that sendAndWaitForResponse waits for the first reply byte, 20000 by default;
     * public, so callers may change it.
     */
    public double writeTime = 20 * 1000;
    private BtReceiver btReceiver = null;
    private Context context;
    private DiscoveryHandler discoveryHandler;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * One list shared by every PrinterStatus, cleared and refilled by each getStatusList call, so
     * a list returned earlier changes on the next call.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Three-byte command sent as the second of the two queries in getPrinterStatus.
     */
    private static final String ZPLUtilities_PRINTER_STATUS = new String(new byte[]{0x10, 'H', 'S'});

    public ZebraDiscovery(Context context, DiscoveryHandler discoveryHandler) {
        this.discoveryHandler = discoveryHandler;
        this.context = context;
    }

    public ZebraDiscovery(OutputStream outputStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
    }

    /**
     * Tries the broadcast address first and falls back to the multicast address only when that
     * attempt failed; discoveryFinished is called at the end either way. A failed first attempt
     * has already passed its message to discoveryError before the fallback runs.
     */
    public void findNetworkPrinters() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (!doDiscovery(InetAddress.getAllByName(Setting.DiscoveryBroadcastAddress))) {
                        doDiscovery(InetAddress.getAllByName(Setting.DiscoveryMulticastAddress));
                    }
                    discoveryHandler.discoveryFinished();
                } catch (Exception ex) {
                    discoveryHandler.discoveryError(ex.getMessage());
                    discoveryHandler.discoveryFinished();
                }
            }

            // Sends the fixed 13-byte request to each address on UDP port 4201, then collects
            // replies until the 6-second receive timeout ends the loop. Returns true once replies
            // stop, even if none came; false only when socket setup or sending throws.
            private boolean doDiscovery(InetAddress[] broadcastAddresses) {
                byte[] discoveryData = new byte[]{0x2e, 0x2c, 0x3a, 0x01, 0, 0, 0, 0x01, (byte) 0xa4, (byte) 0xed, 0, 0, 0};
                // 600 bytes covers the furthest field read, the four address bytes at offsets 332
                // to 335.
                byte[] buffer = new byte[200 * 3];
                MulticastSocket multicastSocket = null;
                try {
                    multicastSocket = new MulticastSocket();
                    multicastSocket.setSoTimeout(6000);
                    // A TTL of 3 lets the request cross at most three router hops.
                    multicastSocket.setTimeToLive(3);
                    DatagramPacket discoveryPacket = new DatagramPacket(discoveryData, discoveryData.length);
                    DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                    sendDiscoveryRequest(multicastSocket, discoveryPacket, broadcastAddresses);
                    getDiscoveryResponses(multicastSocket, receivePacket);
                    multicastSocket.close();
                    return true;
                } catch (Exception ex) {
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                    discoveryHandler.discoveryError(ex.getMessage());
                    return false;
                }
            }

            // Always false, so discovery keeps listening for further printers until the timeout.
            private boolean shouldExitOnceAPrinterIsFound() {
                return false;
            }

            private void sendDiscoveryRequest(MulticastSocket multicastSocket, DatagramPacket discoveryPacket, InetAddress[] broadcastAddresses) throws Exception {
                for (InetAddress address : broadcastAddresses) {
                    discoveryPacket.setSocketAddress(new InetSocketAddress(address, 4201));
                    multicastSocket.send(discoveryPacket);
                }
            }

            // Any exception, whether the receive timeout or an unknown packet version, ends the
            // loop; printers already reported stay reported. One packet and buffer are reused for
            // every reply.
            private void getDiscoveryResponses(MulticastSocket multicastSocket, DatagramPacket response) {
                while (true) {
                    try {
                        multicastSocket.receive(response);
                        byte[] responseData = response.getData();
                        if ((responseData != null) && (responseData.length > 3)) {
                            // Byte 3 holds the packet version that selects the layout: version 3
                            // reads the mac string at 84 and the address at 72, version 4 reads
                            // them at 13 and 332.
                            int packetType = byte2int(responseData[3]);
                            if (packetType == 3) {
                                String mac = parseGeneralString(responseData, 84, 25);
                                String hostName = parseAddress(responseData, 72, 4);
                                discoveryHandler.foundPrinter(new Printer(hostName, mac));
                            } else if (packetType == 4) {
                                String mac = parseGeneralString(responseData, 13, 63);
                                String hostName = parseAddress(responseData, 332, 4);
                                discoveryHandler.foundPrinter(new Printer(hostName, mac));
                            } else {
                                throw new Exception("Unable to parse the supplied discovery packet due to an invalid discovery packet version");
                            }
                        }
                        if (shouldExitOnceAPrinterIsFound()) break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            }

            // Reads at most length bytes from offset, stopping at the first zero byte, and decodes
            // them with the platform charset; bytes 'A','B',0 at offset 84 give "AB".
            private String parseGeneralString(byte[] buffer, int offset, int length) {
                int strlen = 0;
                while (((offset + strlen) < (offset + length)) && (buffer[offset + strlen] != 0)) {
                    strlen++;
                }
                return new String(buffer, offset, strlen);
            }

            private String parseAddress(byte[] buffer, int offset, int length) {
                StringBuilder sb = new StringBuilder();
                for (int i = offset; i < offset + length; i++) {
                    sb.append(byte2int(buffer[i]));
                    if ((i + 1) != offset + length)
                        sb.append(".");
                }
                return sb.toString();
            }

            // Maps a signed byte to 0–255: -64 becomes 256 + (-64) = 192.
            private int byte2int(byte b) {
                return b < 0 ? 256 + b : b;
            }
        }).start();
    }

    /**
     * Only starts discovery and registers the receiver; results arrive later through BtReceiver,
     * which reports the finish and unregisters itself. A discovery already running is cancelled
     * first, before the new one is started.
     */
    public void findBluetoothPrinters() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }
                    IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    IntentFilter discoveryEnd = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    btReceiver = new BtReceiver();
                    // The same receiver is registered for both actions, so it hears found-device
                    // and finished broadcasts alike.
                    context.registerReceiver(btReceiver, discoveryFilter);
                    context.registerReceiver(btReceiver, discoveryEnd);
                    // A false return becomes an exception so the catch reports it, ends discovery
                    // and unregisters the receiver.
                    if (!bluetoothAdapter.startDiscovery()) {
                        throw new Exception("Unable to start bluetooth discovery");
                    }
                } catch (Exception ex) {
                    discoveryHandler.discoveryError(ex.getMessage());
                    discoveryHandler.discoveryFinished();
                    if (btReceiver != null) {
                        context.unregisterReceiver(btReceiver);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends two status queries, keeps only printable ASCII from each reply after turning 0x03
     * bytes into commas, and splits the combined text on commas. At least 25 fields are required;
     * fields 1, 2, 5, 7, 10, 11, 14 and 15 set the flags. Ready-to-print is true only when
     * paper-out, paused, buffer-full, head-too-hot, head-open and ribbon-out are all false;
     * head-cold and partial-format are recorded but do not affect it.
     */
    public boolean getPrinterStatus() throws Exception {
        status = new PrinterStatus();

        // Get the host status
        String response = sendAndWaitForResponse("~HS", true);
        byte[] responseBytes = response.getBytes();
        int statusStartIndex = 0;
        StringBuilder s = new StringBuilder();

        // Add the host status to a string.
        String[] statusValues = new String[0];
        if (responseBytes != null) {
            findStartOfHsResponse(responseBytes);
            for (int i = 0; i < responseBytes.length; i++) {
                // 0x03 becomes a comma so the end of one reply group also separates fields; 0x02
                // and other control bytes then fall outside the printable range 32–126 and are
                // dropped. The bytes 0x02 "1,0" 0x03 give "1,0,".
                if (responseBytes[i] == 0x03) {
                    responseBytes[i] = ',';
                }
                if ((responseBytes[i] > 31) && responseBytes[i] < 127) {
                    s.append((char) responseBytes[i]);
                }
            }
        }

        // Get SGD value
        responseBytes = sendAndWaitForResponse(ZPLUtilities_PRINTER_STATUS, true).getBytes();

        // The response must contain a 0x02 start marker; all printable bytes are appended
        if (responseBytes != null) {
            // The search stops at the array length when this reply holds no 0x02 byte, which is
            // the case rejected next.
            statusStartIndex = findStartOfHsResponse(responseBytes);

            if (statusStartIndex == responseBytes.length) {
                throw new Exception("Malformed status response - unable to determine printer status");
            }

            for (int i = 0; i < responseBytes.length; i++) {
                if (responseBytes[i] == 0x03) {
                    responseBytes[i] = ',';
                }
                if ((responseBytes[i] > 31) && responseBytes[i] < 127) {
                    s.append((char) responseBytes[i]);
                }
            }
        }

        if (s.length() >= 1) {
            // Empty fields between commas are kept and a trailing empty one is dropped, so "a,,b,"
            // gives three fields: a, empty, b.
            statusValues = split(s.toString(), ",");
            if (statusValues.length < 25) {
                throw new Exception("Malformed status response - unable to determine printer status");
            }
        }
        status.isPartialFormatInProgress = statusValues[7].equals("1");
        status.isHeadCold = statusValues[10].equals("1");
        status.isHeadOpen = statusValues[14].equals("1");
        status.isHeadTooHot = statusValues[11].equals("1");
        status.isPaperOut = statusValues[1].equals("1");
        status.isRibbonOut = statusValues[15].equals("1");
        status.isReceiveBufferFull = statusValues[5].equals("1");
        status.isPaused = statusValues[2].equals("1");
        // Built up step by step: any one of the six blocking flags turns the result false.
        status.isReadyToPrint = !status.isPaperOut;
        status.isReadyToPrint = status.isReadyToPrint & !status.isPaused;
        status.isReadyToPrint = status.isReadyToPrint & !status.isReceiveBufferFull;
        status.isReadyToPrint = status.isReadyToPrint & !status.isHeadTooHot;
        status.isReadyToPrint = status.isReadyToPrint & !status.isHeadOpen;
        status.isReadyToPrint = status.isReadyToPrint & !status.isRibbonOut;

        return status.isReadyToPrint;
    }

    /**
     * Sends a JSON query for the printer's file directory and checks whether the lower-cased reply
     * contains format; format itself is not lower-cased, so it matches only when passed in lower
     * case.
     */
    public boolean checkFormat(String format) throws Exception {
        String response = sendAndWaitForResponse("{}{\"file.dir\":\"\"}", true);
        return response != null && response.toLowerCase().contains(format);
    }

    /**
     * Writes the UTF-8 template in 1024-byte chunks with a 10 ms pause after each, then waits up
     * to 5 s for any reply byte without reading it. A 2500-byte template goes out as 1024, 1024
     * and 452. Failures go to the shared handler and are then rethrown.
     */
    public void uploadTemplateToPrinter(String template) throws Exception {
        try {
            byte[] buffer = template.getBytes(StandardCharsets.UTF_8);
            int length = buffer.length;
            int maxChunkSize = 1024;
            int offset = 0;

            while (length > 0) {
                int chunkSize = Math.min(maxChunkSize, length);
                outputStream.write(buffer, offset, chunkSize);
                outputStream.flush();
                Thread.sleep(10);

                offset += chunkSize;
                length -= chunkSize;
            }
            long waitLimit = System.currentTimeMillis() + 5000;
            while (inputStream.available() == 0 && System.currentTimeMillis() < waitLimit) {
                Log.w(TAG, "Waiting for stream to close ..");
                Thread.sleep(50);
            }
        } catch (Exception ex) {
            MyApp.SharedObject().handleException(ex);
            throw ex;
        }
    }

    /**
     * Sends without reading, yet still waits up to writeTime for a reply byte to appear; a null
     * command sends nothing.
     */
    public void printLabel(String printCommands) throws Exception {
        if (printCommands != null) {
            sendAndWaitForResponse(printCommands, false);
        }
    }

    /**
     * Encodes with the platform default charset, unlike the UTF-8 used for templates. After
     * writing, it waits up to writeTime for the first byte; when reading, it drains whatever is
     * available in rounds. A reply that is not read stays in the stream, where the next reading
     * call will collect it.
     */
    private String sendAndWaitForResponse(String cmd, boolean doReadResponse) throws Exception {
        String response = "";
        byte[] buffer = cmd.getBytes();
        int length = buffer.length;
        int maxChunkSize = 1024;
        int offset = 0;

        while (length > 0) {
            int chunkSize = Math.min(maxChunkSize, length);
            outputStream.write(buffer, offset, chunkSize);
            outputStream.flush();
            Thread.sleep(10);

            offset += chunkSize;
            length -= chunkSize;
        }
        double waitLimit = System.currentTimeMillis() + this.writeTime;

        while (inputStream.available() == 0 && System.currentTimeMillis() < waitLimit) {
            Thread.sleep(50);
        }

        if (doReadResponse) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The loop ends as soon as nothing is available, so a reply arriving after a gap is
            // cut short unless the quote rule below holds the loop open.
            while (inputStream.available() > 0) {
                int availableLength = inputStream.available();
                byte[] data = null;
                if (availableLength > 0) {
                    data = new byte[availableLength];
                    inputStream.read(data);
                }
                os.write(data);
                data = os.toByteArray();
                // The extra 5 s wait applies only while the collected data starts with a quote and
                // does not yet end with the closing one.
                long dataEndLimit = System.currentTimeMillis() + 5000;
                // A response wrapped in quotes may still be arriving, so give it more time
                boolean doLimitDataInput = data[0] == '\"' && (data.length == 1 || data[data.length - 1] != '\"');

                if (doLimitDataInput) {
                    while (inputStream.available() == 0 && System.currentTimeMillis() < dataEndLimit) {
                        Thread.sleep(50);
                    }
                }
            }
            response = new String(os.toByteArray());
        }
        return response;
    }

    /**
     * Returns the index of the first 0x02 byte, or responseBytes.length when there is none.
     */
    private int findStartOfHsResponse(byte[] responseBytes) {
        int statusStartIndex = 0;
        while ((statusStartIndex < responseBytes.length) && responseBytes[statusStartIndex] != 0x02) {
            statusStartIndex++;
        }
        return statusStartIndex;
    }

    /**
     * Unlike String.split, the separator is literal text rather than a regex. Empty middle fields
     * are kept, while a trailing empty field and an empty source add no entry: "a," gives only
     * "a".
     */
    private static String[] split(String source, String splitter) {
        int index = 0;
        int lastIndex = 0;
        List<String> totalList = new ArrayList<String>();
        while (index >= 0) {
            index = source.indexOf(splitter, lastIndex);
            if (index >= 0) {
                totalList.add(source.substring(lastIndex, index));
                lastIndex = index + splitter.length();
            } else {
                if (lastIndex <= source.length() - 1) {
                    totalList.add(source.substring(lastIndex));
                }
            }
        }
        String[] splitArray = new String[totalList.size()];
        totalList.toArray(splitArray);
        return splitArray;
    }

    /**
     * Network callbacks come from the discovery thread; Bluetooth found and finished callbacks
     * come from the receiver's onReceive.
     */
    public interface DiscoveryHandler {
        void foundPrinter(Printer printer);

        void discoveryFinished();

        void discoveryError(String message);
    }

    // Create a local broadcast receiver that will listen for bluetooth advertisements.
    private class BtReceiver extends BroadcastReceiver {

        /**
         * Keyed by device address, so a device seen twice in one run is reported once; each
         * findBluetoothPrinters call builds a new receiver, so this map starts empty.
         */
        private Map<String, BluetoothDevice> foundDevices = new HashMap<String, BluetoothDevice>();

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Printer gets the device address where network discovery passes the IP, and the
                // name (or the address if unnamed) where it passes the mac string.
                if (!foundDevices.keySet().contains(device.getAddress()) &&
                        isZebraPrinterClass(device)) {
                    foundDevices.put(device.getAddress(), device);
                    String name = device.getName();
                    if (name == null) {
                        name = device.getAddress();
                    }
                    discoveryHandler
                            .foundPrinter(new Printer(device.getAddress(), name));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                discoveryHandler.discoveryFinished();
                // Unregisters the receiver held in the outer field, using the context that
                // delivered this broadcast.
                if (btReceiver != null) {
                    context.unregisterReceiver(btReceiver);
                }
            }
        }

        /**
         * Method to verify the class of the bluetooth device.
         * A printer reports the imaging/printer device class (0x0680).
         *
         * @param device the bluetooth device to check.
         * @return true if the device is a zebra printer.
         */
        private boolean isZebraPrinterClass(BluetoothDevice device) {
            // A device that reports no class is not taken as a printer.
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            return bluetoothClass != null
                    && (bluetoothClass.getDeviceClass() == 0x0680);
        }

    }

    /**
     * Its flags are written only by getPrinterStatus, which reaches these private fields from the
     * enclosing class.
     */
    public class PrinterStatus {
        private boolean isReadyToPrint;
        private boolean isPartialFormatInProgress;
        private boolean isPaused;
        private boolean isHeadOpen;
        private boolean isHeadCold;
        private boolean isHeadTooHot;
        private boolean isPaperOut;
        private boolean isRibbonOut;
        private boolean isReceiveBufferFull;

        /**
         * Adds one message per set flag in a fixed order, marking head-too-hot and ribbon-out as
         * errors and the rest as warnings. Returns the enclosing object's shared list rather than
         * a new one.
         */
        public List<Message> getStatusList() {
            messages.clear();
            if (isHeadCold)
                messages.add(new Message("", "warning", "Head Cold"));
            if ((isHeadOpen))
                messages.add(new Message("", "warning", "Head Open"));
            if ((isHeadTooHot))
                messages.add(new Message("", "error", "Head too hot"));
            if ((isPaperOut))
                messages.add(new Message("", "warning", "Paper out"));
            if ((isPaused))
                messages.add(new Message("", "warning", "Printer paused"));
            if ((isReceiveBufferFull))
                messages.add(new Message("", "warning", "Receive buffer Full"));
            if ((isRibbonOut))
                messages.add(new Message("", "error", "Ribbon out"));
            if ((isPartialFormatInProgress))
                messages.add(new Message("", "warning", "Partial format in progressa"));

            return messages;
        }
    }


}

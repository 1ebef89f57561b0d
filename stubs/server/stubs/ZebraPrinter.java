/*
 * ZebraPrinter: a test stand-in for a Zebra label printer (ZPL firmware), plain JDK only.
 * It speaks exactly what the app's ZebraDiscovery sends:
 *   ~HS               -> host status, three STX..ETX CR LF lines (12 + 11 + 2 = 25 fields)
 *   0x10 'H' 'S'      -> one framed line: ready flag (1/0), printer name
 *   {}{"file.dir":""} -> a quoted directory listing of the stored formats
 *   ^XA ... ^XZ       -> ^DF<name>^FS stores a format; any other ZPL is only logged
 *   <?xml ..><labels _FORMAT="E:X.ZPL">..</labels> -> prints each <label> if the format is stored
 * and it answers the UDP discovery request (0x2e 0x2c 0x3a 0x01 ...) with a "type 3" packet:
 * IPv4 address at 72..75, name (zero-terminated, max 25 bytes) at 84.
 * The app waits for inputStream.available() > 0 and then drains only what is there, so every
 * reply goes out in ONE write + flush. Nothing is sent for print jobs or format uploads.
 * TCP (the app uses 9100) serves one thread per connection; serve(in, out) runs the same command
 * loop on any stream pair (e.g. a fake Bluetooth socket under Robolectric).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZebraPrinter {
    private static final String[] MARKERS = {"~HS", "\u0010HS", "{", "^XA", "<?xml", "<labels"};
    private static final int MAX_PENDING = 4 << 20; // an unterminated command longer than this is dropped
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern DF = Pattern.compile("\\^DF([^\\^~]+)", FLAGS);
    private static final Pattern LABELS_TAG = Pattern.compile("<labels\\b[^>]*>", FLAGS);
    private static final Pattern FORMAT_ATTR = Pattern.compile("\\b_FORMAT\\s*=\\s*([\"'])(.*?)\\1", FLAGS);
    private static final Pattern LABEL = Pattern.compile("<label\\b([^>]*?)(?:/>|>(.*?)</label\\s*>)", FLAGS);
    private static final Pattern VARIABLE = Pattern.compile(
            "<variable\\b[^>]*?\\bname\\s*=\\s*([\"'])(.*?)\\1[^>]*?(?:/>|>(.*?)</variable\\s*>)", FLAGS);

    private final String name;
    /** Printer state reported by ~HS (field index in the app's parse in brackets). */
    public volatile boolean paperOut /*1*/, paused /*2*/, receiveBufferFull /*5*/, partialFormat /*7*/,
            headCold /*10*/, headTooHot /*11*/, headOpen /*14*/, ribbonOut /*15*/;

    private final Map<String, String> formats = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map<String, String>> labels = Collections.synchronizedList(new ArrayList<>());
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile DatagramSocket udp;
    private final List<Thread> listeners = new ArrayList<>();

    public ZebraPrinter(String name) { this.name = name; }

    public ZebraPrinter() { this("ZebraStub"); }

    // ---- lifecycle -------------------------------------------------------------------------

    /** Binds TCP 127.0.0.1:tcpPort and UDP 127.0.0.1:udpPort (0 = any free port, negative = off). */
    public synchronized void start(int tcpPort, int udpPort) throws IOException {
        if (server != null || udp != null) throw new IllegalStateException("already started");
        InetAddress bind = InetAddress.getLoopbackAddress();
        try {
            if (tcpPort >= 0) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(bind, tcpPort));
                server = ss;
                listeners.add(daemon("zebra-tcp-accept", () -> acceptLoop(ss)));
            }
            if (udpPort >= 0) {
                DatagramSocket ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(bind, udpPort));
                udp = ds;
                listeners.add(daemon("zebra-udp-discovery", () -> udpLoop(ds)));
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        log("listening tcp=" + tcpPort() + " udp=" + udpPort());
    }

    public synchronized void stop() {
        if (server != null) try { server.close(); } catch (IOException ignored) { }
        if (udp != null) udp.close();
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
        // A port is only free once the thread blocked in accept/receive on it has returned.
        for (Thread t : listeners) try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        listeners.clear();
        server = null;
        udp = null;
    }

    /** Actual bound ports (useful after start(0, 0)); -1 when not listening. */
    public int tcpPort() { ServerSocket s = server; return s == null ? -1 : s.getLocalPort(); }

    public int udpPort() { DatagramSocket d = udp; return d == null ? -1 : d.getLocalPort(); }

    // ---- state for tests -------------------------------------------------------------------

    public String name() { return name; }

    /** Ready exactly as the app computes it: head cold and partial format do not block. */
    public boolean ready() {
        return !(paperOut || paused || receiveBufferFull || headTooHot || headOpen || ribbonOut);
    }

    /** One map (variable name -> value, document order) per printed XML label. */
    public List<Map<String, String>> printedLabels() { synchronized (labels) { return new ArrayList<>(labels); } }

    /** Stored format names, e.g. "E:ASN_LBL.ZPL". */
    public List<String> storedFormats() { synchronized (formats) { return new ArrayList<>(formats.keySet()); } }

    public void storeFormat(String name, String zpl) {
        String full = fullName(name);
        synchronized (formats) {
            formats.keySet().removeIf(k -> key(k).equals(key(full)));
            formats.put(full, zpl);
        }
    }

    /** Resets formats, printed labels and all state flags. */
    public void clear() {
        formats.clear(); labels.clear();
        paperOut = paused = receiveBufferFull = partialFormat = false;
        headCold = headTooHot = headOpen = ribbonOut = false;
    }

    // ---- command loop ----------------------------------------------------------------------

    /** Runs the command loop until end of stream (or an I/O error); never throws. */
    public void serve(InputStream in, OutputStream out) {
        byte[] data = new byte[16384], chunk = new byte[8192];
        int len = 0;
        try {
            for (int n; (n = in.read(chunk)) != -1; ) {
                if (len + n > data.length) data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, len + n));
                System.arraycopy(chunk, 0, data, len, n);
                len = drain(data, len + n, out, false);
            }
            drain(data, len, out, true);
        } catch (IOException e) {
            log("connection ended: " + e);
        }
    }

    /** Handles complete commands at the head of data[0..len); returns how many bytes are left. */
    private int drain(byte[] data, int len, OutputStream out, boolean eof) throws IOException {
        for (int used; len > 0 && (used = handleHead(data, len, out, eof)) > 0; len -= used) {
            System.arraycopy(data, used, data, 0, len - used);
        }
        return len;
    }

    /** Bytes consumed by the command at the head, or 0 when it is still incomplete. */
    private int handleHead(byte[] b, int len, OutputStream out, boolean eof) throws IOException {
        String s = new String(b, 0, len, StandardCharsets.ISO_8859_1); // one char per byte
        if (starts(s, "~HS")) {
            reply(out, frame(String.join(",", "030", f(paperOut), f(paused), "0812", "000",
                    f(receiveBufferFull), "0", f(partialFormat), "000", "0", f(headCold), f(headTooHot)))
                    + frame(String.join(",", "001", "0", f(headOpen), f(ribbonOut), "1", "2", "6", "0",
                    "00000000", "1", "000"))
                    + frame("1234,0"));
            return 3;
        }
        if (starts(s, "\u0010HS")) {
            reply(out, frame(f(ready()) + "," + name.replace(',', ' ')));
            return 3;
        }
        if (s.charAt(0) == '{') { // JSON SGD: "{}" envelope followed by the request object
            int end = jsonEnd(s, 0);
            if (end == 2 && (len > 2 ? s.charAt(2) == '{' : !eof)) end = len > 2 ? jsonEnd(s, 2) : -1;
            if (end < 0) return pending(len, eof, "SGD");
            String sgd = s.substring(0, end);
            reply(out, indexOf(sgd, "file.dir", 0) >= 0 ? fileDir() : "\"?\"");
            return end;
        }
        if (starts(s, "^XA")) {
            int end = indexOf(s, "^XZ", 3);
            if (end < 0) return pending(len, eof, "ZPL");
            handleZpl(new String(b, 0, end + 3, StandardCharsets.UTF_8));
            return end + 3;
        }
        if (starts(s, "<?xml") || starts(s, "<labels")) {
            int end = indexOf(s, "</labels>", 0);
            if (end < 0) return pending(len, eof, "XML");
            handleXml(new String(b, 0, end + 9, StandardCharsets.UTF_8));
            return end + 9;
        }
        for (String m : MARKERS) { // the head may be the start of a command split across reads
            if (len < m.length() && m.regionMatches(true, 0, s, 0, len)) return eof ? len : 0;
        }
        return 1; // unknown byte (CR, LF, BOM, other ~ commands...): skip it
    }

    private int pending(int len, boolean eof, String what) {
        if (!eof && len <= MAX_PENDING) return 0;
        log("ERROR: incomplete " + what + " command dropped (" + len + " bytes)");
        return len;
    }

    private void handleZpl(String zpl) {
        Matcher m = DF.matcher(zpl);
        if (m.find()) {
            String full = fullName(m.group(1).trim());
            storeFormat(full, zpl);
            log("stored format " + full + " (" + zpl.length() + " bytes)");
        } else {
            log("printed raw ZPL job (" + zpl.length() + " bytes)");
        }
    }

    private void handleXml(String xml) {
        Matcher tag = LABELS_TAG.matcher(xml);
        String jobFormat = null;
        if (tag.find()) {
            Matcher fm = FORMAT_ATTR.matcher(tag.group());
            if (fm.find()) jobFormat = fm.group(2);
        }
        Matcher lm = LABEL.matcher(xml);
        for (int i = 1; lm.find(); i++) {
            Matcher fm = FORMAT_ATTR.matcher(lm.group(1));
            String format = fm.find() ? fm.group(2) : jobFormat, stored = format == null ? null : findFormat(format);
            if (stored == null) {
                log("ERROR: label " + i + " not printed, format " + format + " is not stored (have " + storedFormats() + ")");
                continue;
            }
            Map<String, String> vars = new LinkedHashMap<>();
            Matcher vm = VARIABLE.matcher(lm.group(2) == null ? "" : lm.group(2));
            while (vm.find()) vars.put(unescape(vm.group(2)), unescape(vm.group(3) == null ? "" : vm.group(3)));
            labels.add(vars);
            log("printed label " + i + " with " + stored + ": " + vars);
        }
    }

    private String fileDir() {
        StringBuilder sb = new StringBuilder("\"Directory E:\r\n\r\n");
        synchronized (formats) {
            formats.forEach((k, v) -> sb.append(String.format("* %-30s %8d\r\n", k, v.getBytes(StandardCharsets.UTF_8).length)));
        }
        return sb.append("\r\n  6389760 bytes free E: ONBOARD FLASH\r\n\"").toString();
    }

    private void reply(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1)); // one write, one flush
        out.flush();
    }

    // ---- UDP discovery / TCP accept ----------------------------------------------------------

    private void udpLoop(DatagramSocket ds) {
        byte[] buf = new byte[1500];
        while (!ds.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ds.receive(p);
                if (p.getLength() < 4 || buf[0] != 0x2e || buf[1] != 0x2c || buf[2] != 0x3a || buf[3] != 0x01) continue;
                byte[] r = new byte[400];
                r[0] = 0x2e; r[1] = 0x2c; r[2] = 0x3a; r[3] = 3;
                byte[] ip = InetAddress.getLoopbackAddress().getAddress();
                System.arraycopy(ip, 0, r, 72, Math.min(4, ip.length));
                byte[] n = name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(n, 0, r, 84, Math.min(25, n.length));
                ds.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                log("answered discovery from " + p.getSocketAddress());
            } catch (IOException e) {
                if (!ds.isClosed()) log("udp error: " + e);
            }
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
                s.setTcpNoDelay(true);
            } catch (IOException e) {
                break;
            }
            clients.add(s);
            daemon("zebra-tcp-" + s.getPort(), () -> {
                try (Socket c = s) {
                    serve(c.getInputStream(), c.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    clients.remove(s);
                }
            });
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private String findFormat(String name) {
        synchronized (formats) {
            for (String k : formats.keySet()) if (key(k).equals(key(name))) return k;
        }
        return null;
    }

    /** Comparison key: upper case, no drive prefix, ".ZPL" when there is no extension. */
    private static String key(String n) {
        String k = n.trim().toUpperCase(Locale.ROOT);
        if (k.length() > 1 && k.charAt(1) == ':') k = k.substring(2);
        return k.contains(".") ? k : k + ".ZPL";
    }

    /** Stored name: upper case with a drive (R: as on a Zebra when none given) and extension. */
    private static String fullName(String n) {
        String k = n.trim().toUpperCase(Locale.ROOT);
        return (k.length() > 1 && k.charAt(1) == ':' ? k.substring(0, 2) : "R:") + key(k);
    }

    private static int jsonEnd(String s, int from) {
        int depth = 0;
        boolean str = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') str = false;
            } else if (c == '"') str = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i + 1;
        }
        return -1;
    }

    private static boolean starts(String s, String m) { return s.regionMatches(true, 0, m, 0, m.length()); }

    private static int indexOf(String s, String m, int from) {
        for (int i = from; i + m.length() <= s.length(); i++) if (s.regionMatches(true, i, m, 0, m.length())) return i;
        return -1;
    }

    private static String frame(String body) { return "\u0002" + body + "\u0003\r\n"; }

    private static String f(boolean b) { return b ? "1" : "0"; }

    private static String unescape(String v) {
        if (v.contains("<![CDATA[")) v = v.replace("<![CDATA[", "").replace("]]>", "");
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void log(String m) { System.out.println("[ZebraPrinter " + name + "] " + m); }
}

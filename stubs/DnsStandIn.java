/*
 * Stand-in for the upstream DNS resolver, for tests and local runs only: a small UDP DNS server on
 * 127.0.0.1 that answers A queries for the names in a names file and NXDOMAIN for any other name.
 * Names file: one "name address [address ...]" per line; blank lines and lines starting with # skip.
 *
 * Start: java stubs/DnsStandIn.java <names file> <port>
 * Then point the app at it: setting "upstream_dns" = "127.0.0.1:<port>" (DnsMonitorVpnService).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DnsStandIn implements Closeable {
    private final Map<String, List<String>> names = new HashMap<>();
    private final DatagramSocket socket;

    public DnsStandIn(Path namesFile, int port) throws IOException {
        for (String line : Files.readAllLines(namesFile)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            names.put(parts[0].toLowerCase(Locale.ROOT), Arrays.asList(parts).subList(1, parts.length));
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "dns-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (SocketException closed) {
                return;
            } catch (IOException ignored) {
                // A bad datagram is dropped.
            }
        }
    }

    /** The response to one query, or null when it is not a well-formed question. */
    private byte[] answer(byte[] q) throws IOException {
        if (q.length < 12 || u16(q, 4) < 1) return null;
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < q.length && q[i] != 0) {
            int len = q[i] & 0xFF;
            if (len > 63 || i + 1 + len > q.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, "US-ASCII"));
            i += 1 + len;
        }
        int qEnd = i + 5; // zero byte, type, class
        if (qEnd > q.length) return null;
        int type = u16(q, i + 1);
        List<String> addresses = names.get(name.toString().toLowerCase(Locale.ROOT));
        int count = addresses != null && type == 1 ? addresses.size() : 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        int flags = 0x8080 | (u16(q, 2) & 0x0100) | (addresses == null ? 3 : 0);
        out.write(new byte[] {(byte) (flags >> 8), (byte) flags, 0, 1, 0, (byte) count, 0, 0, 0, 0});
        out.write(q, 12, qEnd - 12);
        for (int a = 0; a < count; a++) {
            // Name as a pointer to the question, type A, class IN, TTL 60, 4 bytes of address.
            out.write(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            out.write(InetAddress.getByName(addresses.get(a)).getAddress());
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static void main(String[] args) throws Exception {
        DnsStandIn server = new DnsStandIn(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("DNS stand-in on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}

// Stand-in for the home router (a device) that the CCDN job talks to through MiniupnpWrapper: a
// UPnP Internet Gateway Device on this machine; see below.
package router;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The home router: a UPnP Internet Gateway Device that answers the SSDP search on this machine
 * (UDP 1900) and keeps, in memory, the port mappings it is asked for (WANIPConnection's
 * GetGenericPortMappingEntry, AddPortMapping, DeletePortMapping, GetExternalIPAddress). Start it
 * with new FakeRouter() (stop() ends it), or alone: java router.FakeRouter.
 */
public class FakeRouter {
    /** {external port, internal client, description} */
    public final List<String[]> mappings = Collections.synchronizedList(new ArrayList<String[]>());
    private final HttpServer http;
    private final MulticastSocket ssdp;

    public FakeRouter() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int port = http.getAddress().getPort();
        http.createContext("/desc.xml", ex -> reply(ex, 200,
                "<root><device><serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
                        + "<controlURL>/ctl</controlURL></service></serviceList></device></root>"));
        http.createContext("/ctl", ex -> {
            String body = read(ex.getRequestBody());
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            if (action.contains("GetGenericPortMappingEntry")) {
                int i = Integer.parseInt(value(body, "NewPortMappingIndex"));
                if (i < mappings.size()) {
                    String[] m = mappings.get(i);
                    // Always reports TCP and an internal port equal to the external one, whatever
                    // AddPortMapping was given.
                    reply(ex, 200, "<NewExternalPort>" + m[0] + "</NewExternalPort><NewProtocol>TCP</NewProtocol><NewInternalClient>" + m[1]
                            + "</NewInternalClient><NewInternalPort>" + m[0] + "</NewInternalPort><NewPortMappingDescription>" + m[2] + "</NewPortMappingDescription>");
                } else {
                    reply(ex, 500, "<s:Fault>SpecifiedArrayIndexInvalid</s:Fault>");
                }
            } else if (action.contains("AddPortMapping")) {
                // Appends even when the external port is already mapped, so duplicates pile up; a
                // UPnP gateway replaces or refuses such a mapping.
                mappings.add(new String[]{value(body, "NewExternalPort"), value(body, "NewInternalClient"), value(body, "NewPortMappingDescription")});
                reply(ex, 200, "");
            } else if (action.contains("DeletePortMapping")) {
                String external = value(body, "NewExternalPort");
                synchronized (mappings) {
                    mappings.removeIf(m -> m[0].equals(external));
                }
                reply(ex, 200, "");
            } else {
                reply(ex, 200, "<NewExternalIPAddress>203.0.113.7</NewExternalIPAddress>");
            }
        });
        http.start();
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(InetAddress.getByName("239.255.255.250"));
        Thread answer = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (!ssdp.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    ssdp.receive(packet);
                    String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    if (search.startsWith("M-SEARCH")) {
                        byte[] r = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                                + "LOCATION: http://127.0.0.1:" + port + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        ssdp.send(new DatagramPacket(r, r.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException ignored) {
            }
        });
        answer.setDaemon(true);
        answer.start();
    }

    public static void main(String[] args) throws IOException {
        new FakeRouter();
        System.out.println("router answering the SSDP search on this machine");
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String inBody) throws IOException {
        byte[] b = ("<s:Envelope><s:Body>" + inBody + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}

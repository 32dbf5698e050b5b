package com.garmeren.android.upnp;

import com.garmeren.android.utils.CLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UPnP client for the router (Internet Gateway Device): finds it with an SSDP search, reads its
 * description for the WAN connection service, and lists, adds and removes port mappings with
 * that service's SOAP actions.
 */
public class MiniupnpWrapper {
    private static final String TAG = "MiniupnpWrapper";
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int SEARCH_TIMEOUT = 2000;
    private static final int MAX_ENTRIES = 256;
    private static final String[] SERVICES = {
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANIPConnection:2",
            "urn:schemas-upnp-org:service:WANPPPConnection:1"};

    private String controlUrl;
    private String serviceType;

    /**
     * The router and its mappings, or null when no router answers.
     */
    public UpnpInfo getInfo() {
        // Searches afresh on every call and refreshes the control URL when a router answers; the
        // redirect methods reuse the cached one.
        if (!discover()) {
            return null;
        }
        UpnpInfo info = new UpnpInfo();
        info.controlUrl = controlUrl;
        info.serviceType = serviceType;
        try {
            // externalIP stays null when the router won't give it; the mappings are still listed.
            info.externalIP = value(soap("GetExternalIPAddress", ""), "NewExternalIPAddress");
        } catch (IOException e) {
            CLog.e(TAG, "external address: " + e);
        }
        // Indexes are read in order until the first fault, with at most MAX_ENTRIES of them.
        for (int i = 0; i < MAX_ENTRIES; i++) {
            String reply;
            try {
                reply = soap("GetGenericPortMappingEntry", "<NewPortMappingIndex>" + i + "</NewPortMappingIndex>");
            } catch (IOException e) {
                // the router answers with a fault past the last entry
                break;
            }
            // A tag missing from the reply leaves that field null.
            info.entries.add(new UpnpEntry(value(reply, "NewExternalPort"), value(reply, "NewProtocol"),
                    value(reply, "NewInternalClient"), value(reply, "NewInternalPort"), value(reply, "NewPortMappingDescription")));
        }
        return info;
    }

    /**
     * Maps the router's external port to internalIP:internalPort; 0 when done, -1 otherwise.
     */
    public int addRedirect(String internalIP, String externalPort, String internalPort, String protocol, String desc) {
        // Discovery runs only while no control URL is known; after that, the cached one is used
        // until getInfo searches again.
        if (controlUrl == null && !discover()) {
            return -1;
        }
        try {
            // An empty remote host and a lease of 0 ask for a mapping open to every remote host
            // with no expiry.
            soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost>"
                    + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                    + "<NewProtocol>" + protocol + "</NewProtocol>"
                    + "<NewInternalPort>" + internalPort + "</NewInternalPort>"
                    + "<NewInternalClient>" + internalIP + "</NewInternalClient>"
                    + "<NewEnabled>1</NewEnabled>"
                    + "<NewPortMappingDescription>" + escape(desc) + "</NewPortMappingDescription>"
                    + "<NewLeaseDuration>0</NewLeaseDuration>");
            return 0;
        } catch (IOException e) {
            CLog.e(TAG, "AddPortMapping: " + e);
            return -1;
        }
    }

    /**
     * Removes the router's mapping of the external port; 0 when done, -1 otherwise.
     */
    public int removeRedirect(String externalPort, String protocol) {
        if (controlUrl == null && !discover()) {
            return -1;
        }
        try {
            // The protocol must match the mapping's, since a mapping is identified by remote host,
            // external port and protocol.
            soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost>"
                    + "<NewExternalPort>" + externalPort + "</NewExternalPort>"
                    + "<NewProtocol>" + protocol + "</NewProtocol>");
            return 0;
        } catch (IOException e) {
            CLog.e(TAG, "DeletePortMapping: " + e);
            return -1;
        }
    }

    /**
     * SSDP search for a gateway, then its description for the WAN connection's control URL.
     */
    private boolean discover() {
        String location = null;
        MulticastSocket socket = null;
        try {
            // An unbound socket on any port, because SSDP answers come back unicast to the sender.
            socket = new MulticastSocket();
            socket.setSoTimeout(SEARCH_TIMEOUT);
            // MX 2 lets devices delay their answers up to 2 seconds, matching SEARCH_TIMEOUT.
            String search = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
            byte[] data = search.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
            // Answers longer than 2048 bytes are cut, losing any LOCATION header past that point.
            byte[] buf = new byte[2048];
            long end = System.currentTimeMillis() + SEARCH_TIMEOUT;
            // Both the deadline and the socket timeout bound the wait. The first answer carrying a
            // LOCATION wins, and others are ignored.
            while (location == null && System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String answer = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
                // Case-insensitive and anchored at any line start, since header names vary in case
                // between devices.
                Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(answer);
                if (m.find()) {
                    location = m.group(1);
                }
            }
        } catch (SocketTimeoutException e) {
            // Reached when nothing arrives within SEARCH_TIMEOUT; it means no router, not an
            // error.
            CLog.i(TAG, "no gateway answered");
        } catch (IOException e) {
            CLog.e(TAG, "search: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        if (location == null) {
            return false;
        }
        try {
            String description = http(location, null, null);
            // Types are tried in the array's order, so WANIPConnection:1 is preferred over the
            // others.
            for (String type : SERVICES) {
                int at = description.indexOf("<serviceType>" + type + "</serviceType>");
                if (at < 0) {
                    continue;
                }
                // The section is cut at the next </service> so the controlURL read belongs to this
                // service, not a later one.
                int end = description.indexOf("</service>", at);
                String service = description.substring(at, end < 0 ? description.length() : end);
                String control = value(service, "controlURL");
                if (control != null) {
                    // A relative control URL resolves against the description's address.
                    controlUrl = new URL(new URL(location), control).toString();
                    serviceType = type;
                    return true;
                }
            }
        } catch (IOException e) {
            CLog.e(TAG, "description: " + e);
        }
        return false;
    }

    private String soap(String action, String args) throws IOException {
        String body = "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        // The SOAPAction header is the quoted service type and action, joined by '#'.
        return http(controlUrl, "\"" + serviceType + "#" + action + "\"", body);
    }

    /**
     * A null body makes a GET (the description); otherwise the request is a SOAP POST.
     */
    private static String http(String url, String soapAction, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(3000);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPAction", soapAction);
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status but 200 throws. Routers send SOAP faults with an error status, and this
            // is what ends the listing in getInfo.
            if (code != 200) {
                throw new IOException(url + " answered " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Stops at the end of the stream (-1).
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // The connection is dropped whether or not reading succeeded.
            conn.disconnect();
        }
    }

    private static String value(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        // Matches the first element with this tag, with or without a namespace prefix. Text
        // holding '<' is not matched, so an element with children gives null.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)</(?:\\w+:)?" + tag + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String escape(String s) {
        // Null gives an empty description. & is replaced first so that the entities made for < and
        // > are not escaped again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

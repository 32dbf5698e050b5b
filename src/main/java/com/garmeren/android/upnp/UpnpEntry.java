package com.garmeren.android.upnp;

/**
 * One port mapping of the router: external port (export), protocol, the inside address and port
 * it goes to, and its description.
 */
public class UpnpEntry {
    /**
     * Values are kept as the router sent them, as text; any may be null when missing from its
     * reply.
     */
    public String export;
    public String protocol;
    public String address;
    public String port;
    public String desc;

    public UpnpEntry(String export, String protocol, String address, String port, String desc) {
        this.export = export;
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.desc = desc;
    }
}

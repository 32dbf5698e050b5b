package com.garmeren.android.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * The router found on the network: where it is controlled, its outside address, and its port
 * mappings.
 */
public class UpnpInfo {
    public String controlUrl;
    public String serviceType;
    /**
     * Null when the router won't give its outside address.
     */
    public String externalIP;
    public List<UpnpEntry> entries = new ArrayList<>();
}

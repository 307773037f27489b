/*
 * Turns a URL string into its host name, and a host name into a 32-bit int. Each step returns null
 * or -1 instead of throwing when it fails.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import java.net.InetAddress;
import java.net.URL;

/**
 * A URL's host, and a host's IPv4 address as the int requestRouteToHost takes.
 */
public class AddressConverter {

    public static String extractHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /** The address in network byte order, least significant byte first; -1 when unknown. */
    public static int hostToInt(String host) {
        try {
            byte[] addr = InetAddress.getByName(host).getAddress();
            return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
        } catch (Exception e) {
            return -1;
        }
    }
}

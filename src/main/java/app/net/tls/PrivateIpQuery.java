/*
 * Builds a URL query fragment that lists the device's non-loopback addresses. It walks every
 * network interface and gathers IPv4 and IPv6 host address strings into two separate sets, which
 * drops duplicates. It then joins up to five of each with "-" after "&private_ip=" and
 * "&private_ip_v6=". A family with no addresses adds nothing, so the result can be "". Any
 * exception also yields "".
 */
package app.net.tls;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public abstract class PrivateIpQuery {
    public static String privateIpQuery() {
        try {
            Set<String> localAddressesIPv4 = new HashSet<>();
            Set<String> localAddressesIPv6 = new HashSet<>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress ip = addresses.nextElement();
                    if (ip.isLoopbackAddress()) {
                        continue;
                    }
                    if (ip instanceof Inet4Address) {
                        localAddressesIPv4.add(ip.getHostAddress());
                    } else if (ip instanceof Inet6Address) {
                        localAddressesIPv6.add(ip.getHostAddress());
                    }
                }
            }
            StringBuilder plainIps = new StringBuilder();
            StringBuilder plainIpsV6 = new StringBuilder();
            StringBuilder private_ip = new StringBuilder();
            // Which five addresses are kept, and in what order, follows HashSet iteration rather
            // than interface order. For example, three IPv4 addresses a, b and c give
            // "&private_ip=a-b-c".
            if (localAddressesIPv4.size() > 0) {
                Object[] ips = localAddressesIPv4.toArray();
                final int maxIpSize = Math.min(ips.length, 5);
                for (int i = 0; i < maxIpSize; i++) {
                    plainIps.append((String) ips[i]);
                    // A separator goes only between entries, never after index maxIpSize - 1, so
                    // the list has no trailing dash.
                    if (i < maxIpSize - 1) {
                        plainIps.append("-");
                    }
                }
                private_ip.append("&private_ip=" + plainIps.toString());
            }
            if (localAddressesIPv6.size() > 0) {
                Object[] ipsv6 = localAddressesIPv6.toArray();
                final int maxIpV6Size = Math.min(ipsv6.length, 5);
                for (int i = 0; i < maxIpV6Size; i++) {
                    String ipv6 = ((String) ipsv6[i]);
                    // strip the zone index ("%wlan0") from scoped IPv6 addresses
                    if (ipv6.contains("%")) {
                        // Duplicates were removed before the zone was stripped. Two addresses that
                        // differ only in their zone therefore both appear, with the same text.
                        int per = ipv6.indexOf("%");
                        ipv6 = ipv6.substring(0, per);
                    }
                    plainIpsV6.append(ipv6);
                    if (i < maxIpV6Size - 1) {
                        plainIpsV6.append("-");
                    }
                }
                private_ip.append("&private_ip_v6=" + plainIpsV6.toString());
            }
            return private_ip.toString();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

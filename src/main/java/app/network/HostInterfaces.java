/*
 * Reports how many IPv4 addresses on the device's network interfaces pass the filter set by the
 * public static flags, and fetches one of them by position. Both lookup methods walk interfaces
 * and their addresses in enumeration order and apply isUsableAddress and the IPv4 check the same
 * way. So an index below the count returned by countHostAddresses selects an address in
 * findAddress. The flags are shared static state, read afresh on each call.
 */
package app.network;

import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class HostInterfaces {

    public static boolean allowLoopback = false;
    public static boolean disableIpv6 = false;
    public static boolean disableIpv4 = false;
    private static String overrideHost = "";

    public static final int countHostAddresses() {
        Log.d("HostInterface", "---------------------getNHostAddresses begin---------------------");
        // A non-empty override skips enumeration and reports exactly one address.
        if (hasOverrideHost()) return 1;

        int hostAddrCnt = 0;
        try {
            for (Enumeration<NetworkInterface> networkInterfs = NetworkInterface.getNetworkInterfaces(); networkInterfs.hasMoreElements(); ) {
                Log.d("HostInterface", "hasMoreElements NetworkInterface");
                Enumeration<InetAddress> inetAddrs = networkInterfs.nextElement().getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress addr = inetAddrs.nextElement();
                    Log.d("HostInterface", "hasMoreElements InetAddress:" + addr.toString());
                    if (!isUsableAddress(addr)) {
                        Log.d("HostInterface", "hasMoreElements isUsableAddress false");
                        continue;
                    }
                    // Only IPv4 addresses are counted, so IPv6 addresses are never counted
                    // whatever disableIpv6 says, and setting disableIpv4 makes the count zero.
                    if (addr instanceof Inet4Address) {
                        hostAddrCnt++;
                        Log.d("HostInterface", "hasMoreElements Inet4Address:" + hostAddrCnt);
                    }
                }
            }
        } catch (Exception ex) {
            // An exception partway through returns the count reached so far instead of
            // propagating.
            ex.printStackTrace();
        }
        Log.d("HostInterface", "---------------------getNHostAddresses end---------------------");
        return hostAddrCnt;
    }

    /**
     * Returns the zero-based index-th usable IPv4 address, or null when an override host is set.
     */
    public static final InetAddress findAddress(int index) {
        Log.d("HostInterface", "getAddress n:" + index);
        if (hasOverrideHost()) return null;

        int hostAddrCnt = 0;
        try {
            for (Enumeration<NetworkInterface> networkInterfs = NetworkInterface.getNetworkInterfaces(); networkInterfs.hasMoreElements(); ) {
                Enumeration<InetAddress> inetAddrs = networkInterfs.nextElement().getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress addr = inetAddrs.nextElement();
                    Log.d("HostInterface", "getHostAddress hostAddrCnt:" + hostAddrCnt);
                    Log.d("HostInterface", "getHostAddress addr:" + addr.toString());
                    if (!isUsableAddress(addr)) continue;
                    if (addr instanceof Inet4Address) {
                        // Post-increment compares before counting: for index 1, the first match
                        // sees 0 < 1 and is skipped, the second sees 1 < 1 false and is returned;
                        // a negative index returns the first match.
                        if (hostAddrCnt++ < index) continue;
                        Log.d("HostInterface", "getHostAddress host:" + addr.getHostAddress());
                        return addr;
                    }
                }
            }
        } catch (Exception ex) {
            // lookup failure means no address is returned
        }

        // Reached when fewer than index + 1 usable IPv4 addresses exist or enumeration threw.
        return null;
    }

    /**
     * Rejects loopback addresses unless allowLoopback is set, then drops whichever address family
     * has been disabled.
     */
    static final boolean isUsableAddress(InetAddress addr) {
        if (!allowLoopback && addr.isLoopbackAddress())
            return false;
        if (disableIpv6 && addr instanceof Inet6Address)
            return false;
        if (disableIpv4 && addr instanceof Inet4Address)
            return false;
        return true;
    }

    private static final boolean hasOverrideHost() {
        // An empty string means no override is in effect.
        return overrideHost.length() > 0;
    }
}

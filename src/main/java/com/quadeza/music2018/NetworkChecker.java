/*
 * Reports whether any network interface other than loopback is up. A failure to list interfaces
 * counts as no network. Only the interfaces are inspected, not whether any host can be reached.
 */
package com.quadeza.music2018;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {
    // A network is available when an interface other than loopback is up.
    public static boolean isAvailable() {
        try {
            // Returns at the first interface that qualifies.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}

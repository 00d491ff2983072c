package com.renvovik.chancethereppersongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download over.
 */
public class NetworkChecker {

    // True when a network interface other than loopback is up
    static boolean isAvailable() {
        try {
            // Any interface that is up and not loopback counts, whether or not it reaches the
            // internet.
            for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if(ni.isUp() && !ni.isLoopback())
                    return true;
        } catch(SocketException e) {
            // A failure to list interfaces counts as no network.
            return false;
        }
        return false;
    }
}

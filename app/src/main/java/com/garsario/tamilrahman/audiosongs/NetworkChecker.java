/*
 * Reports whether any non-loopback network interface is up, using only java.net. An interface
 * being up does not show that a remote host is reachable, and a SocketException makes the answer
 * false.
 */
package com.garsario.tamilrahman.audiosongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is there without a Context: some network interface is up and is not
 * loopback.
 */
public final class NetworkChecker {

    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}

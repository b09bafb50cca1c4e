/*
 * Chooses one hardware address from network interfaces that are up and not loopback. Each address
 * is formatted as six uppercase hex pairs separated by colons, and the all-zero, all-ones and
 * placeholder values are discarded. Candidates are sorted by name rank, then name, then address,
 * so the same interface set always gives the same result. Returns null when no candidate remains
 * or when any exception occurs.
 */
package com.ixvetia.receiver;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

final class DeviceMacAddress {
    private static final String ANDROID_PLACEHOLDER_MAC = "02:00:00:00:00:00";
    private static final String ZERO_MAC = "00:00:00:00:00:00";
    private static final String BROADCAST_MAC = "FF:FF:FF:FF:FF:FF";

    private DeviceMacAddress() {
    }

    /**
     * A null interface name becomes an empty string, which ranks as two and sorts before other
     * rank-two names.
     */
    static String resolve() {
        try {
            List<Candidate> candidates = new ArrayList<>();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface == null || !isUsable(networkInterface)) {
                    continue;
                }
                String mac = normalize(networkInterface.getHardwareAddress());
                if (mac == null) {
                    continue;
                }
                String name = networkInterface.getName() == null ? "" : networkInterface.getName();
                candidates.add(new Candidate(mac, name, rank(name)));
            }
            if (candidates.isEmpty()) {
                return null;
            }
            // Lower rank wins, with name and then address as tie-breakers, so the order of
            // interface enumeration does not affect the result.
            Collections.sort(candidates, Comparator
                    .comparingInt((Candidate candidate) -> candidate.rank)
                    .thenComparing(candidate -> candidate.name)
                    .thenComparing(candidate -> candidate.mac));
            return candidates.get(0).mac;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns null unless exactly six bytes are given.
     */
    static String normalize(byte[] bytes) {
        if (bytes == null || bytes.length != 6) {
            return null;
        }
        StringBuilder builder = new StringBuilder(17);
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) {
                builder.append(':');
            }
            // Masking with 0xFF avoids sign extension, so byte -1 formats as FF rather than
            // FFFFFFFF.
            builder.append(String.format(Locale.US, "%02X", bytes[index] & 0xFF));
        }
        String mac = builder.toString();
        if (ZERO_MAC.equals(mac)
                || ANDROID_PLACEHOLDER_MAC.equals(mac)
                || BROADCAST_MAC.equals(mac)) {
            return null;
        }
        return mac;
    }

    /**
     * Any exception from the state queries makes the interface unusable instead of aborting the
     * whole search.
     */
    private static boolean isUsable(NetworkInterface networkInterface) {
        try {
            return networkInterface.isUp()
                    && !networkInterface.isLoopback();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Prefixes are tested before substrings, so a name such as eth-vpn0 still ranks zero.
     * Lowercasing with Locale.US keeps matching stable regardless of the default locale.
     */
    private static int rank(String name) {
        String normalized = name.toLowerCase(Locale.US);
        if (normalized.startsWith("eth") || normalized.startsWith("en")) {
            return 0;
        }
        if (normalized.startsWith("wlan") || normalized.startsWith("wifi")) {
            return 1;
        }
        if (normalized.contains("dummy") || normalized.contains("tun") || normalized.contains("vpn")) {
            return 3;
        }
        return 2;
    }

    private static final class Candidate {
        final String mac;
        final String name;
        final int rank;

        Candidate(String mac, String name, int rank) {
            this.mac = mac;
            this.name = name;
            this.rank = rank;
        }
    }
}

package com.lanbevio.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Parses literal internet addresses without looking names up.
 */
public final class InetAddresses {

    private InetAddresses() {
    }

    /**
     * Parses a dotted IPv4 address or an IPv6 address in hexadecimal form.
     * @throws IllegalArgumentException if the string is not such a literal.
     */
    public static InetAddress parse(String address) throws IllegalArgumentException {
        // The pattern lets through only dotted quads and strings containing a colon. Names such as
        // "localhost" are refused before getByName could look them up.
        if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.%]*"))
            throw new IllegalArgumentException("Not a literal address: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            // A literal that getByName cannot parse is reported like a malformed one.
            throw new IllegalArgumentException("Not a literal address: " + address);
        }
    }
}

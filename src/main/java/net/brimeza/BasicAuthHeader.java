/*
 * Builds an HTTP Basic authorization value by joining username and password with a colon, encoding
 * those characters as ISO-8859-1 bytes, Base64-encoding them and prefixing "Basic ".
 */
package net.brimeza;

import java.io.UnsupportedEncodingException;

import java.util.Base64;

/**
 * Builds the value of a "Basic" authorization header.
 */
public abstract class BasicAuthHeader {
    public static String encodeBasicAuth(final String username,
                                         final String password) {
        try {
            return "Basic " +
                    Base64.getEncoder().encodeToString((username + ":" + password).getBytes("ISO-8859-1"));
        }
        catch (final UnsupportedEncodingException ignored) {
            throw new AssertionError();
        }
    }
}

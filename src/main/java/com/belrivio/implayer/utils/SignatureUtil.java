package com.belrivio.implayer.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stalker portal helpers: the get_profile signature and the Host value of a portal URL.
 */
public class SignatureUtil {

    /** SHA-256 of mac followed by random, as upper-case hex. Null parts count as empty. */
    public static String getSignature(String mac, String random) {
        String text = (mac == null ? "" : mac) + (random == null ? "" : random);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host of url with its port when one is given: "http://h:8080/c/" gives "h:8080",
     * "http://h/c/" gives "h". A URL that does not parse gives the text between "://" and the
     * next "/".
     */
    public static String getHost(String url) {
        if (url == null) {
            return "";
        }
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() != null) {
                return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
            }
        } catch (Exception ignored) {
            // fall through to the plain cut below
        }
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme != -1) {
            rest = rest.substring(scheme + 3);
        }
        int slash = rest.indexOf('/');
        return slash == -1 ? rest : rest.substring(0, slash);
    }
}

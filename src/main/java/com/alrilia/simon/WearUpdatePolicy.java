/*
 * Two static checks for a watch update download. allowed accepts only an https link to one fixed
 * host, on the default port, with a versioned APK path and no user info, query or fragment.
 * matches confirms that a file's SHA-256 equals an expected hex digest.
 */
package com.alrilia.simon;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;

final class WearUpdatePolicy {
    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                    && "quiz.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getRawPath().matches("/downloads/cromivio-wear-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean matches(File file, String expected) throws Exception {
        if (expected == null || !expected.matches("[a-fA-F0-9]{64}")) return false;
        // Empty files and files over 50 MiB are rejected before hashing.
        if (!file.isFile() || file.length() == 0 || file.length() > 50 * 1024 * 1024) return false;

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder actual = new StringBuilder();
        for (byte item : digest.digest()) {
            // Builds lowercase hex, two digits per byte, and compares it ignoring case, since the
            // expected digest may use either case.
            actual.append(String.format("%02x", item & 0xff));
        }
        return actual.toString().equalsIgnoreCase(expected);
    }
}

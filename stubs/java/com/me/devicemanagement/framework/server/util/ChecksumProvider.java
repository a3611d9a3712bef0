// Stand-in for the host server's checksum provider; computes the real SHA-256 of a file (or of a text).
package com.me.devicemanagement.framework.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Checksums as lower-case hex text. */
public final class ChecksumProvider {

    private static final Logger LOGGER = Logger.getLogger(ChecksumProvider.class.getName());
    private static final ChecksumProvider INSTANCE = new ChecksumProvider();

    private ChecksumProvider() {
    }

    public static ChecksumProvider getInstance() {
        return INSTANCE;
    }

    /**
     * SHA-256 of the file at {@code input} when {@code isFile} is true, else of the UTF-8 bytes of
     * {@code input}; null when the file cannot be read.
     */
    public String GetSHA256CheckSum(String input, boolean isFile) {
        if (input == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (isFile) {
                try (InputStream in = Files.newInputStream(Paths.get(input))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        digest.update(buffer, 0, n);
                    }
                }
            } else {
                digest.update(input.getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot compute the SHA-256 of " + input, e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}

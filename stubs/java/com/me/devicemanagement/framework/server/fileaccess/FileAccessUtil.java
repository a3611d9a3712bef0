// Stand-in for the host server's file helpers; copies real files and checks paths for traversal and unsafe characters.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileAccessUtil {

    private static final Logger LOGGER = Logger.getLogger(FileAccessUtil.class.getName());

    /** Characters that never belong in a path the server builds (besides the ".." traversal). */
    private static final String VULNERABLE_CHARS = "<>\"|?*\0\r\n";

    private FileAccessUtil() {
    }

    /**
     * Copies the file at source to destination (absolute paths as given), replacing an existing
     * file and creating missing parent folders. False when the source is not a regular file or the
     * copy fails.
     */
    public static boolean copyFile(String source, String destination) {
        try {
            Path src = Paths.get(source);
            if (!Files.isRegularFile(src)) {
                LOGGER.log(Level.WARNING, "copyFile: source is not a file: {0}", source);
                return false;
            }
            Path dst = Paths.get(destination);
            if (dst.getParent() != null) {
                Files.createDirectories(dst.getParent());
            }
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "copyFile failed: " + source + " -> " + destination, e);
            return false;
        }
    }

    /** True when the path holds a ".." segment or a character from {@code < > " | ? *}, NUL, CR or LF. */
    public static boolean isPathHasVulnerableChars(String path) {
        if (path == null) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            if (VULNERABLE_CHARS.indexOf(path.charAt(i)) >= 0) {
                return true;
            }
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}

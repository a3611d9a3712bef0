// Stand-in for the host server's upload helper; checks names for path tricks, checks extensions against a pattern, and copies uploads into a directory on disk.
package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class FileUploadUtil {
    private static final Logger LOGGER = Logger.getLogger(FileUploadUtil.class.getName());
    /**
     * Characters a plain name (file, computer, domain, id) never needs: separators, wildcards,
     * redirection, quotes. The colon is allowed, since agent unique ids may be MAC addresses.
     */
    private static final String FORBIDDEN = "/\\*?\"<>|";

    /**
     * True when the value could leave its directory or is not a plain name: ".." , a path
     * separator, a forbidden character, a control character, or an encoded dot/slash.
     * Null and "" are not vulnerable.
     */
    public static boolean hasVulnerabilityInFileName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        if (name.contains("..")) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || FORBIDDEN.indexOf(c) >= 0) {
                return true;
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("%2e") || lower.contains("%2f") || lower.contains("%5c") || lower.contains("%00");
    }

    /** True when the file name's extension (after the last dot) matches extRegex entirely, ignoring case. */
    public static boolean isValidFileExtension(String fileName, String extRegex) {
        if (fileName == null || extRegex == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        String extension = fileName.substring(dot + 1);
        return Pattern.compile("(?:" + extRegex + ")", Pattern.CASE_INSENSITIVE).matcher(extension).matches();
    }

    /**
     * Copies the stream to dir/fileName (the directory is created, an existing file replaced) and
     * closes the stream. False when the name is refused or the copy fails.
     */
    public Boolean copyFileToServer(InputStream in, String fileName, String dir) {
        try (InputStream source = in) {
            if (fileName == null || dir == null || hasVulnerabilityInFileName(fileName)) {
                LOGGER.log(Level.WARNING, "copyFileToServer: refused file name {0}", fileName);
                return Boolean.FALSE;
            }
            Path directory = Paths.get(dir);
            Files.createDirectories(directory);
            Files.copy(source, directory.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            return Boolean.TRUE;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "copyFileToServer: could not copy " + fileName + " to " + dir, e);
            return Boolean.FALSE;
        }
    }
}

// Stand-in for the host server's download manager; really copies the file a URL names (file: URLs and http://127.0.0.1 only; anything else is refused).
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Downloads a URL to a file. Allowed sources: {@code file:} URLs, and {@code http://127.0.0.1}
 * (any port; redirects are not followed; only answer 200 counts). Every other URL is refused
 * with {@link DownloadStatus#URL_NOT_ALLOWED} and nothing is fetched. The file is written to a
 * temporary file beside the destination and then moved in place, so a failed download leaves no
 * partial file; missing parent folders are created.
 * <p>{@link #proxyType}: how the server reaches the internet; 3 means "offline, use the files
 * already in the local repository" (callers then skip the download). Default 0 (direct). A test
 * may set it.
 * <p>Glue: {@link #lastModified(String)}.
 */
public final class DownloadManager {

    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    private static final DownloadManager INSTANCE = new DownloadManager();
    private static final int TIMEOUT_MS = 30000;

    public static int proxyType = 0;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * The sslValidation options are ignored in this stub, which reads only file: and plain http
     * sources, whereas the host's download manager applies them to https downloads.
     */
    public DownloadStatus downloadFile(String url, String destFile, SSLValidationType... sslValidation) {
        URI uri;
        try {
            uri = allowedSource(url);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Download refused: {0}", e.getMessage());
            return new DownloadStatus(DownloadStatus.URL_NOT_ALLOWED, e.getMessage());
        }
        if (destFile == null || destFile.isEmpty()) {
            return new DownloadStatus(DownloadStatus.FAILED, "No destination file given");
        }
        Path dest = Paths.get(destFile).toAbsolutePath().normalize();
        Path temp = null;
        try {
            Files.createDirectories(dest.getParent());
            temp = Files.createTempFile(dest.getParent(), dest.getFileName().toString(), ".part");
            if ("file".equals(uri.getScheme())) {
                Files.copy(Paths.get(uri), temp, StandardCopyOption.REPLACE_EXISTING);
            } else {
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Files.deleteIfExists(temp);
                        return new DownloadStatus(DownloadStatus.FAILED, "HTTP " + code + " from " + url);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "Downloaded {0} to {1}", new Object[]{url, dest});
            return new DownloadStatus(DownloadStatus.SUCCESS, "Downloaded " + url);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Download of " + url + " failed", e);
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignore) {
                    // nothing more to clean up
                }
            }
            return new DownloadStatus(DownloadStatus.FAILED, "Download of " + url + " failed: " + e);
        }
    }

    /**
     * Glue: the last-modified time (ms) of an allowed source, or -1 when it is not known
     * (e.g. no Last-Modified header). Throws IllegalArgumentException for a refused URL.
     */
    public long lastModified(String url) throws IOException {
        URI uri = allowedSource(url);
        if ("file".equals(uri.getScheme())) {
            Path source = Paths.get(uri);
            return Files.exists(source) ? Files.getLastModifiedTime(source).toMillis() : -1L;
        }
        URLConnection connection = uri.toURL().openConnection();
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setRequestMethod("HEAD");
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(TIMEOUT_MS);
        http.setReadTimeout(TIMEOUT_MS);
        try {
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1L;
            }
            long modified = http.getLastModified();
            return modified == 0 ? -1L : modified;
        } finally {
            http.disconnect();
        }
    }

    /** The URL as a URI when it is a file: URL or an http URL on host 127.0.0.1; else IllegalArgumentException. */
    static URI allowedSource(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("No URL given");
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a URL: " + url);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("file".equals(scheme)) {
            if (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
                throw new IllegalArgumentException("file: URL with a host is not allowed: " + url);
            }
            return uri;
        }
        if ("http".equals(scheme) && "127.0.0.1".equals(uri.getHost()) && uri.getUserInfo() == null) {
            return uri;
        }
        throw new IllegalArgumentException("Only file: URLs and http://127.0.0.1 may be downloaded, not " + url);
    }
}

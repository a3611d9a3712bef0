// Stand-in for the host server's web-client request helper; opens the request body as a reader in the request's charset (UTF-8 when none), un-gzipping a gzip-encoded body.
package com.me.devicemanagement.framework.webclient.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

public class SYMClientUtil {
    private static final SYMClientUtil INSTANCE = new SYMClientUtil();

    public static SYMClientUtil getInstance() {
        return INSTANCE;
    }

    /** A reader over the request body; the reader passed in (the caller's, usually null) is returned when already open. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        if (reader != null) {
            return reader;
        }
        Charset charset = StandardCharsets.UTF_8;
        String encoding = request.getCharacterEncoding();
        if (encoding != null && Charset.isSupported(encoding)) {
            charset = Charset.forName(encoding);
        }
        InputStream body = request.getInputStream();
        String contentEncoding = request.getHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.trim().equalsIgnoreCase("gzip")) {
            body = new GZIPInputStream(body);
        }
        return new BufferedReader(new InputStreamReader(body, charset));
    }
}

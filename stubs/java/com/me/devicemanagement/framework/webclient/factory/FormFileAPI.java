// Stand-in for the host server's form-file API (the object WebclientAPIFactoryProvider.getFormFileAPI() returns); reads one multipart/form-data part of the request and saves it to a temporary file under <server.home>/temp/uploads.
package com.me.devicemanagement.framework.webclient.factory;

import com.adventnet.iam.security.UploadedFileItem;
import com.me.smp.examplehost.HostDb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class FormFileAPI {
    /** Request attribute through which Jetty learns the multipart settings when the servlet declares none. */
    private static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    /**
     * The part named fieldName, saved to a temporary file. Null when the request is not
     * multipart/form-data or has no such part; a part that is a plain field (no file name) gives
     * an item with a null file name.
     */
    public UploadedFileItem getUploadedFileItem(HttpServletRequest request, String fieldName) throws IOException, ServletException {
        String contentType = request.getContentType();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }
        Path uploadDir = HostDb.serverHome().resolve("temp").resolve("uploads");
        Files.createDirectories(uploadDir);
        if (request.getAttribute(JETTY_MULTIPART_CONFIG) == null) {
            request.setAttribute(JETTY_MULTIPART_CONFIG, new MultipartConfigElement(uploadDir.toString()));
        }
        Part part = request.getPart(fieldName);
        if (part == null) {
            return null;
        }
        Path saved = Files.createTempFile(uploadDir, "upload-", ".tmp");
        try (InputStream in = part.getInputStream()) {
            Files.copy(in, saved, StandardCopyOption.REPLACE_EXISTING);
        }
        File file = saved.toFile();
        return new UploadedFileItem(part.getSubmittedFileName(), file, file.length());
    }
}

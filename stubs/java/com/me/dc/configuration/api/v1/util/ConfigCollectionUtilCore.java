// Stand-in for the host server's configuration REST helper; reads the API version (e.g. "v1") from the request's Content-Type or Accept media type.
package com.me.dc.configuration.api.v1.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

/**
 * The configuration API's media types carry their version: {@code application/<name>.v1+json} has version "v1".
 */
public class ConfigCollectionUtilCore {

    private static final Pattern VERSION = Pattern.compile("\\.(v\\d+)(\\+|;|$)", Pattern.CASE_INSENSITIVE);
    private static final ConfigCollectionUtilCore INSTANCE = new ConfigCollectionUtilCore();

    private ConfigCollectionUtilCore() {
    }

    public static ConfigCollectionUtilCore getInstance() {
        return INSTANCE;
    }

    /** Version in the request's Content-Type header, or null when the header is absent or carries none. */
    public String getMimeVersionFromContentType(ContainerRequestContext requestContext) {
        return versionOf(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE));
    }

    /** Version of the first media type in the Accept header that carries one, or null. */
    public String getMimeVersionFromAccept(ContainerRequestContext requestContext) {
        String accept = requestContext.getHeaderString(HttpHeaders.ACCEPT);
        if (accept == null) {
            return null;
        }
        for (String mediaType : accept.split(",")) {
            String version = versionOf(mediaType);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    private static String versionOf(String mediaType) {
        if (mediaType == null) {
            return null;
        }
        String type = mediaType.trim();
        int semi = type.indexOf(';');
        if (semi >= 0) {
            type = type.substring(0, semi).trim();
        }
        Matcher m = VERSION.matcher(type);
        return m.find() ? m.group(1).toLowerCase() : null;
    }
}

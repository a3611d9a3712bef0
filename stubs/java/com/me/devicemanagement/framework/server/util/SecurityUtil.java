// Stand-in for the host server's request security helpers; normalizes the request URI (path segments, repeated slashes, path parameters).
package com.me.devicemanagement.framework.server.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    /**
     * The request's URI path with path parameters (";jsessionid=...") cut off, empty segments (repeated slashes)
     * dropped and "." / ".." segments resolved (".." never climbs above the root); null when the request has no URI.
     * Example: "/dlp//agentdata/./x/../data;jsessionid=1" gives "/dlp/agentdata/data".
     */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : uri.split("/")) {
            int semi = segment.indexOf(';');
            if (semi >= 0) {
                segment = segment.substring(0, semi);
            }
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                segments.pollLast();
            } else {
                segments.addLast(segment);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            path.append('/').append(segment);
        }
        if (path.length() == 0) {
            return "/";
        }
        if (uri.endsWith("/")) {
            path.append('/');
        }
        return path.toString();
    }
}

// Stand-in for the host server's SSL validation options of a download; this host downloads only from file: URLs and plain http on 127.0.0.1, so there is no option.
package com.me.devicemanagement.framework.server.downloadmgr;

/** SSL checks to relax for a download; none apply to this host's sources (no https). */
public enum SSLValidationType {
}

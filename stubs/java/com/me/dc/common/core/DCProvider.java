// Stand-in for the host server's REST provider ids; the key under which controller classes are registered.
package com.me.dc.common.core;

/** REST providers; the example host serves the DCAPI provider's controllers under /api/. */
public enum DCProvider {
    DCAPI
}

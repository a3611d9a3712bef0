// Stand-in for the host server's scope-of-management listener base; every callback is a no-op a module overrides as needed.
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;

/**
 * Base class of SoM (scope of management) listeners. Register a subclass with
 * {@link SoMHandler#addSoMListener}; {@link SoMHandler} calls the callback matching each change.
 */
public abstract class AbstractSoMListenerImpl {

    /** Computers were added to the host's inventory. */
    public void computersAdded(SoMEvent[] somEvents) {
    }

    /** Computers were deleted from the host's inventory. */
    public void computersDeleted(SoMEvent[] somEvents) {
    }

    /** Computers became managed (agent installed). */
    public void computersManaged(SoMEvent[] somEvents) {
    }

    /** Computers stopped being managed. */
    public void computersNotManaged(SoMEvent[] somEvents) {
    }

    /** Domains were added to the host's scope. */
    public void domainsAdded(SoMEvent[] somEvents) {
    }

    /** Domains became managed. */
    public void domainsManaged(SoMEvent[] somEvents) {
    }
}

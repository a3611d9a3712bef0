// Stand-in for the host server's custom-group listener interface; the callbacks CustomGroupUtil fires on group changes.
package com.me.devicemanagement.framework.server.customgroup;

/** Callbacks for custom-group changes; register an implementation with {@link CustomGroupUtil#addCustomGroupListener}. */
public interface CustomGroupListener {

    void customGroupAdded(CustomGroupEvent cgEvent);

    void customGroupDeleted(CustomGroupEvent cgEvent);

    void customGroupModified(CustomGroupEvent cgEvent);
}

// Stand-in for the host server's free-edition add-on computer listener interface; a module implements it to hear of computer changes under a free licence.
package com.me.dc.server.addons.listener;

/**
 * Called by the host when computers change while an add-on runs under a free ("F") licence
 * (SecurityAddonHandlerUtil.fireFreeEditionComputersModified, after SoMHandler's computer events).
 * This host's licence is "R"; only a test switches it to "F" (LicenseProvider.setLicenseType).
 */
public interface FreeAddOnsComputerListener {

    void computersModified(Long[] computerIds);
}

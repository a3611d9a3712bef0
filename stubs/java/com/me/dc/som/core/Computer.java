// Stand-in for the host server's computer identity model; a plain value object used to look up a managed computer's resource id.
package com.me.dc.som.core;

/**
 * Identity of a computer as an agent reports it: name, domain (NetBIOS name), customer and platform; see
 * com.adventnet.sym.server.admin.SoMCoreUtil#getManagedCompResourceId. The agent's optional unique value is not
 * kept: the host tables here store none to compare it with.
 */
public class Computer {

    private final String computerName;
    private final String domainName;
    private final Long customerId;
    private Integer osPlatform;

    public Computer(String computerName, String domainName, Long customerId, String uniqueValue) {
        this.computerName = computerName;
        this.domainName = domainName;
        this.customerId = customerId;
    }

    public void setOsPlatForm(int osPlatform) {
        this.osPlatform = osPlatform;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    /** The OS platform the agent reported, or null when it sent none. */
    public Integer getOsPlatForm() {
        return osPlatform;
    }

    @Override
    public String toString() {
        return "Computer[" + computerName + "@" + domainName + ", customer=" + customerId + ", platform=" + osPlatform + "]";
    }
}

// Stand-in for the host server's custom-group usage bean; a plain bean a module fills to say how it uses a custom group.
package com.me.devicemanagement.framework.server.customgroup;

/**
 * What a module reports about its use of one custom group (shown by the host's custom-group usage view).
 * The module calls the setters; the getters are for the host side (and tests).
 */
public class CGUsageModuleDetails {

    private String uniqueName;
    private String commonInfo;
    private String displayName;
    private String viewName;
    private int count;

    public CGUsageModuleDetails() {
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getCommonInfo() {
        return commonInfo;
    }

    public void setCommonInfo(String commonInfo) {
        this.commonInfo = commonInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "CGUsageModuleDetails[" + uniqueName + ", " + displayName + ", count=" + count + ", view=" + viewName + "]";
    }
}

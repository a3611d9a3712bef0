// Stand-in for the host server's custom-group option bean; the id and name of one group returned by SMPResourceService.getCustomGroupForUser.
package com.me.smp.common.api.v1.model.helpermodel;

/**
 * One custom group offered to a user. Glue: the constructor, used by SMPResourceService.
 */
public class CustomGroupBean {

    private final Long groupId;
    private final String groupName;

    public CustomGroupBean(Long groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public String toString() {
        return "CustomGroupBean[" + groupId + ", " + groupName + "]";
    }
}

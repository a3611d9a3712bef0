// Stand-in for the host server's custom-group summary bean; a plain bean (resource id, name, category) that Jackson can write.
package com.me.smp.common.api.v1.model;

/**
 * A custom group as the REST layer shows it. The getters of name and category are there so the
 * bean serialises fully when it is part of a response.
 */
public class CustomGroupBean {

    private Long resourceID;
    private String name;
    private Integer cgCategory;

    public CustomGroupBean() {
    }

    public Long getResourceID() {
        return resourceID;
    }

    public void setResourceID(Long resourceID) {
        this.resourceID = resourceID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCgCategory() {
        return cgCategory;
    }

    public void setCgCategory(Integer cgCategory) {
        this.cgCategory = cgCategory;
    }
}

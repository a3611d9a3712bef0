/*
 * Carries both sides of boundary tuning for one boundary type in one mutable bean. A request fills
 * boundaryType, actionType and boundaryValues, while a response is built through the setters with
 * the name, the associated values and the two destination lists. Nothing here checks that the
 * fields of one side are set, or that the other side's fields are empty.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.me.smp.dlp.api.v1.model.helpermodel.DestinationBean;

import java.util.List;

/**
 * Boundary tuning detail of one boundary type for a custom group. Jackson reads and writes it wrapped
 * as {"corpBoundaryFPDetail": {...}}. A tuning request carries boundaryType, actionType and
 * boundaryValues; the response lists the values already in the boundary and the self-approved and
 * pending destinations.
 */
@JsonTypeName("corpBoundaryFPDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CorpBoundaryFPForTypeBean {

    private Long boundaryType;
    private String boundaryTypeName;
    /**
     * Plain strings, unlike the DestinationBean entries of the self-approved and pending lists
     * below.
     */
    private List<String> alreadyAssociated;
    private List<DestinationBean> selfApproved;
    private List<DestinationBean> pendingApproval;
    /**
     * A Long object, so it stays null unless a request or a caller sets it.
     */
    private Long resourceId;
    /**
     * Boxed and list fields stay null when a request leaves them out, so readers must check them
     * before unboxing actionType or iterating boundaryValues.
     */
    private Long actionType;
    private List<String> boundaryValues;

    public Long getBoundaryType() {
        return boundaryType;
    }

    public void setBoundaryType(Long boundaryType) {
        this.boundaryType = boundaryType;
    }

    public String getBoundaryTypeName() {
        return boundaryTypeName;
    }

    public void setBoundaryTypeName(String boundaryTypeName) {
        this.boundaryTypeName = boundaryTypeName;
    }

    /**
     * The getters and setters return and store the list reference itself, so a change made through
     * either one shows in this bean.
     */
    public List<String> getAlreadyAssociated() {
        return alreadyAssociated;
    }

    public void setAlreadyAssociated(List<String> alreadyAssociated) {
        this.alreadyAssociated = alreadyAssociated;
    }

    public List<DestinationBean> getSelfApproved() {
        return selfApproved;
    }

    public void setSelfApproved(List<DestinationBean> selfApproved) {
        this.selfApproved = selfApproved;
    }

    public List<DestinationBean> getPendingApproval() {
        return pendingApproval;
    }

    public void setPendingApproval(List<DestinationBean> pendingApproval) {
        this.pendingApproval = pendingApproval;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getActionType() {
        return actionType;
    }

    public void setActionType(Long actionType) {
        this.actionType = actionType;
    }

    public List<String> getBoundaryValues() {
        return boundaryValues;
    }

    public void setBoundaryValues(List<String> boundaryValues) {
        this.boundaryValues = boundaryValues;
    }
}

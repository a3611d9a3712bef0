/*
 * A JAX-RS resource that lets clients create, read, update, delete and list DLP data groups, check
 * whether a group name is usable, and check whether the caller may reach a group. Each endpoint
 * takes the customer, user or login id from the request context through SMPCtrlRequestUtil and
 * passes the work to DataClassificationUtil or DataClassificationService. After a create, update
 * or delete succeeds, the code builds a DataGroupEvent holding a map of group id to name, the
 * customer id and a Properties bag, and hands it to DataGroupHandler with the matching added,
 * modified or deleted constant. Update and delete first run a scope check through
 * DlpCGResourceUtil. Most failures are logged and rethrown as a DCAPIException with
 * INTERNAL_ERROR.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.DataGroupBean;
import com.me.smp.dlp.api.v1.model.helpermodel.DataGroupDetailBean;
import com.me.smp.dlp.api.v1.service.DataClassificationService;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupEvent;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Keeps no per-request state. Every call builds fresh helper and service instances, so endpoints
 * share nothing except the two static constants.
 */
@Path("dlp/data-classification/data-group")
public class DataGroupController {

    /**
     * Entries go to a shared logger named after the DLP feature rather than this class, so
     * SOURCE_CLASS is added to each message to tell this resource's entries apart.
     */
    private static final Logger LOGGER            = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS      = DataGroupController.class.getName();

    
    /**
     * Returns whatever validateScopeForUser decides for a one-element list holding the requested
     * id. A caller with the Common_Write role is passed to that check as an admin. The FALSE
     * initial value is never returned, because the method either returns the check's result or
     * throws INTERNAL_ERROR.
     */
    @GET
    @Path("/data-group-check")
    public Boolean isDataGroupAccessible(@QueryParam("dataGroupId") Long dataGroupId, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest) throws DCAPIException {

        String sourceMethod = "isDataGroupAccessible";
        Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
        Boolean isDataGroupAccessible = Boolean.FALSE;
        try {
            boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
            isDataGroupAccessible = new DlpCGResourceUtil().validateScopeForUser(loginID, Collections.singletonList(dataGroupId), isAdmin);
            return isDataGroupAccessible;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while checking DataGroup accessibility :: "+exception);
        }
    }

    /**
     * Validity is checked per customer, because the request's customer id goes to the util with
     * the name. Create and update treat a false result as a name clash and reject it with the
     * rule_name_exist key.
     */
    @GET
    @Path("/data-group-name")
    public Boolean isDataGroupNameValid(@Context ContainerRequestContext requestContext, @QueryParam("dataGroupName") String dataGroupName) throws DCAPIException {

        String sourceMethod = "isDataGroupNameValid";
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        Boolean dataGroupValid = Boolean.FALSE;
        try {
            dataGroupValid = new DataClassificationUtil().isDataGroupNameValid(dataGroupName,customerID);
            return dataGroupValid;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while checking DataGroup name validity :: "+exception);
        }
    }
    
    /**
     * Inserts a new group. Customer, timestamps and user ids come from the server, and the name
     * must pass the per-customer check before anything is stored. The returned bean is the request
     * bean, filled in with the new id.
     */
    @POST
    @Path("/data-group-details")
    @Consumes("application/dataGroupDetail.v1+json")
    @Produces("application/dataGroupDetail.v1+json")
    public DataGroupBean createDataGroup(DataGroupBean dataGroupBean, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "createDataGroup";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        try {            
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            // These setters overwrite any customer, time or user values sent in the body. The two
            // currentTimeMillis calls are separate, so the creation and modification times can
            // differ by a millisecond.
            dataGroupBean.setCustomerId(customerID);
            dataGroupBean.setCreationTime(System.currentTimeMillis());
            dataGroupBean.setCreatedUserId(userID);
            dataGroupBean.setLastModifiedTime(System.currentTimeMillis());
            dataGroupBean.setLastModifiedUserId(userID);
            Boolean dataGroupValid = new DataClassificationUtil().isDataGroupNameValid(dataGroupBean.getDataGroupName(),customerID);
            if(!dataGroupValid){
                // This is thrown inside the try, so the first catch rethrows it unchanged and the
                // client keeps the BAD_REQUEST status instead of a generic internal error.
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "smp.dlp.error.rule_name_exist");

            }
            // Passing false with no DataObject selects the insert path. Update passes true
            // together with the record it has already loaded.
            Long dataGroupId = new DataClassificationService().createOrUpdateDLPDataGroup(dataGroupBean, false, null);
            dataGroupBean.setDataGroupId(dataGroupId);
            // The onboarding status is updated even when the service returned a null id. Only the
            // listener event below depends on the id.
            new DlpOnboardService().updateDGOnboardStatus(userID);
            if (dataGroupId != null) {
                // Create sends listeners only userName. The update and delete events also carry
                // performedTime and userID.
                Properties props = new Properties();
                props.put("userName", loginName);
                HashMap dataGroupMap = new HashMap();
                dataGroupMap.put(dataGroupId, dataGroupBean.getDataGroupName());
                DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerID, props);
                new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_ADDED);
            }
            return dataGroupBean;
        }
        catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        catch (Exception exception) {
            // A failure writes event 40007 with the group name. The one-line log uses the bean's
            // id, which is still null if the failure happened before the id was set.
            DCEventLogUtil.getInstance().addEvent(40007, loginName, null, "smp.dlp.eventlog.dg_creation_fail",
                    dataGroupBean.getDataGroupName(), Boolean.TRUE);
            DlpOneLineLogUtil.dataGroupLog(dataGroupBean.getDataGroupId(), "DATA_GROUP_CREATION_FAILED");
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while creating DataGroup :: " + exception.getMessage());
        }
    }
    
    /**
     * Replaces an existing group. The order is: scope check, load the stored record for this
     * customer, check the name only if it changed, stamp the bean, save, update onboarding, then
     * fire the modified event.
     */
    @PUT
    @Path("/data-group-details/{dataGroupId}")
    @Consumes("application/dataGroupDetail.v1+json")
    @Produces("application/dataGroupDetail.v1+json")
    public DataGroupBean updateDataGroup(@PathParam("dataGroupId") Long dataGroupId, DataGroupBean dataGroupBean, @Context ContainerRequestContext requestContext, @Context HttpServletRequest httpServletRequest)
            throws Exception {
        String sourceMethod = "updateDataGroup";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        // Declared outside the try so the failure event log can name the group. It stays null if
        // the failure comes before the lookup, and it is set to "--" when no record exists.
        String dataGroupName = null;
        try {
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            DataObject dataGroupDataObject = null;
            boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
            boolean isValid = new DlpCGResourceUtil().validateScopeForUser(SMPCtrlRequestUtil.getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
            // The UNAUTHORIZED exception passes through the DCAPIException catch unchanged, so the
            // client gets that status rather than INTERNAL_ERROR.
            if (!isValid) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            dataGroupDataObject = dataClassificationUtil.getDataGroup(dataGroupId, customerID);
            if (dataGroupDataObject.isEmpty()) {
                dataGroupName = "--";
                // A missing record is raised as a plain Exception, so it ends in the generic catch
                // and is reported as INTERNAL_ERROR, not as not-found.
                throw new Exception("No record found for the given dataGroup id");
            }
            dataGroupName = (String) dataGroupDataObject.getRow("DataGroup").get("DATAGROUP_NAME");
            // The uniqueness check runs only when the name changes, so a group saved under its own
            // name does not clash with itself. For example, stored "PCI" with request "PCI" skips
            // the check, while request "PII" runs it. A body with no name throws
            // NullPointerException here, which also reaches the generic catch.
            if (!dataGroupBean.getDataGroupName().equals(dataGroupName)) {
                Boolean dataGroupValid = dataClassificationUtil.isDataGroupNameValid(dataGroupBean.getDataGroupName(), customerID);
                if (!dataGroupValid) {
                    throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, "smp.dlp.error.rule_name_exist");
                }
            }
            dataGroupBean.setCustomerId(customerID);
            // The bean gets the same stamps as on create, including creation time and creator,
            // before the service is given both the bean and the loaded DataObject.
            dataGroupBean.setCreationTime(System.currentTimeMillis());
            dataGroupBean.setCreatedUserId(userID);
            dataGroupBean.setLastModifiedTime(System.currentTimeMillis());
            dataGroupBean.setLastModifiedUserId(userID);
            dataGroupBean.setDataGroupId(dataGroupId);
            Long dataGroupIdReturned = new DataClassificationService().createOrUpdateDLPDataGroup(dataGroupBean, true, dataGroupDataObject);
            new DlpOnboardService().updateDGOnboardStatus(userID);
            if (dataGroupIdReturned != null) {
                Properties props = new Properties();
                // Listeners get the stamped modification time and user id, so the event time
                // matches what was written to the bean.
                props.put("performedTime", dataGroupBean.getLastModifiedTime());
                props.put("userID", dataGroupBean.getLastModifiedUserId());
                props.put("userName", loginName);
                HashMap dataGroupMap = new HashMap();
                dataGroupMap.put(dataGroupId, dataGroupBean.getDataGroupName());
                DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerID, props);
                new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_MODIFIED);
            }
            return dataGroupBean;
        }
        catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        catch (Exception exception) {
            DCEventLogUtil.getInstance().addEvent(40009, loginName, null, "smp.dlp.eventlog.dg_update_fail",
                    dataGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.dataGroupLog(dataGroupId, "DATA_GROUP_MODIFICATION_FAILED");
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while updating DataGroup :: " + exception.getMessage());
        }
    }
    
    /**
     * Fetches one group by path id, scoped to the request's customer. Any exception, including one
     * from the service, becomes INTERNAL_ERROR with the original message added.
     */
    @GET
    @Path("/data-group-details/{dataGroupId}")
    @Produces("application/dataGroupDetail.v1+json")
    public DataGroupBean getDataGroup(@Context ContainerRequestContext requestContext, @PathParam("dataGroupId") Long dataGroupId) throws DCAPIException {

        String sourceMethod = "getDataGroup";
        try{
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            DataGroupBean dataGroupBean = new DataClassificationService().getDataGroup(dataGroupId, customerID);
            return dataGroupBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataGroup :: "+exception.getMessage());
        }       
    }
    
    
    /**
     * Deletes a group only after the caller passes the scope check, the record exists for this
     * customer, and the policy check finds no blocking policies. Only then does the deleted event
     * fire.
     */
    @DELETE
    @Path("/data-group-details/{dataGroupId}")
    public void deleteDataGroup(@Context ContainerRequestContext requestContext, @PathParam("dataGroupId") Long dataGroupId, @Context HttpServletRequest httpServletRequest) throws Exception {
        String sourceMethod = "deleteDataGroup";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        Long userID = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
        String dataGroupName = null;
        try {
            Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            boolean isAdmin = httpServletRequest.isUserInRole("Common_Write");
            boolean isValid = new DlpCGResourceUtil().validateScopeForUser(SMPCtrlRequestUtil.getLoginIdFromReq(requestContext), Collections.singletonList(dataGroupId), isAdmin);
            if (!isValid) {
                // Unlike update, the unauthorized message here is resolved through I18N, so the
                // client receives localized text instead of a message key.
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("smp.dlp.error.delete_dg_no_access", new Object[0]));
            }
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            DataObject dataGroupDO = dataClassificationUtil.getDataGroup(dataGroupId, customerId);
            if (dataGroupDO.isEmpty()) {
                dataGroupName = "--";
                throw new Exception("No record found for the given dataGroup id");
            }
            dataGroupName = (String) dataGroupDO.getRow("DataGroup").get("DATAGROUP_NAME");
            // The policy ids are collected before deletion so they can still travel in the event
            // afterwards.
            List<Long> policyIDs = new DlpPolicyUtil().getPolicyIDsAssociated(dataGroupId, 1);
            String policies = dataClassificationUtil.getPoliciesWithSingleDataGroup(policyIDs);
            // Any non-null string from the policy check blocks deletion. Its "$policies$"
            // placeholder in the localized template is replaced by the returned text, and the
            // request fails as BAD_REQUEST.
            if (policies != null) {
                String errorMessage = I18N.getMsg("smp.dlp.error.delete_dg_associated_policies", new Object[0]).replace("$policies$", policies);
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_ERROR, errorMessage);
            }
            new DataClassificationService().deleteDataGroup(dataGroupId, dataGroupDO);
            Properties props = new Properties();
            props.put("performedTime", System.currentTimeMillis());
            props.put("userID", userID);
            props.put("userName", loginName);
            // Listeners receive the list of policy ids that referred to the deleted group, which
            // the create and update events do not carry.
            props.put("policyIDs", policyIDs);
            HashMap dataGroupMap = new HashMap();
            // The name is read again from the DataObject loaded before deletion, not from the
            // database.
            dataGroupMap.put(dataGroupId, dataGroupDO.getRow("DataGroup").get("DATAGROUP_NAME"));
            DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, customerId, props);
            new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_DELETED);
        }
        catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
            throw e;
        }
        catch (Exception exception) {
            DCEventLogUtil.getInstance().addEvent(40011, loginName, null, "smp.dlp.eventlog.dg_delete_fail",
                    dataGroupName, Boolean.TRUE);
            DlpOneLineLogUtil.dataGroupLog(dataGroupId, "DATA_GROUP_DELETION_FAILED");
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while deleting DataGroup :: " + exception.getMessage());
        }
    }
    
    /**
     * Returns every group for the request's customer under a single "dataGroups" key, so the body
     * is a map rather than a bare list.
     */
    @GET
    @Path("/data-groups")
    @Produces("application/dataGroups.v1+json")
    public HashMap<String, Object> getAllDataGroups(@Context ContainerRequestContext requestContext) throws DCAPIException {

        String sourceMethod = "getAllDataGroups";
        HashMap<String, Object> dataGroups=new HashMap<>();
        try{
            Long customerId = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            ArrayList<DataGroupDetailBean> dataGroupDetailBeanList = new DataClassificationService().getAllDataGroup(customerId);
            dataGroups.put("dataGroups", dataGroupDetailBeanList);
             return dataGroups;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching DataGroups :: "+exception.getMessage());
        }
    }
    
    /**
     * Reports whether the calling user's first data group is still pending, under the key
     * showOccurrenceInfo. Only SyMException is caught and wrapped; any other exception leaves the
     * method as it is.
     */
    @GET
    @Path("/status")
    @Produces("application/getDGOnBoardStatus.v1+json")
    public HashMap<String, Object> getDGOnBoardStatus(@Context ContainerRequestContext requestContext) throws DCAPIException {

        String sourceMethod = "getDGOnBoardStatus";
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
            Long userId = dcUser.getUserID();
            HashMap<String, Object> status=new HashMap<>();
            status.put("showOccurrenceInfo", new DlpOnboardService().isFirstDataGroup(userId));
            return status;

        } catch (SyMException exception) {

            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Dlp DataGroup on-board Status :: "+exception.getMessage());

        }
    }

    /**
     * Re-stamps every group that has a policy link with the current time and user, then fires one
     * modified event covering all of them. It returns a plain-text message, and any failure
     * becomes INTERNAL_ERROR with a fixed message and no cause text.
     */
    @PUT
    @Path("update-datagroups")
    @Produces("text/plain")
    public String updatePolicyAssociatedDataGroups(@Context ContainerRequestContext requestContext) throws Exception {

        String sourceMethod = "updatePolicyAssociatedDataGroups";  
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
            Long currentTime = SyMUtil.getCurrentTime();            
            Long userID = dcUser.getUserID();
            String userName = dcUser.getName();
            Properties props = new Properties();
            props.put("performedTime", currentTime);
            props.put("userID", userID);
            props.put("userName", userName);
            DataClassificationUtil dataClassificationUtil = new DataClassificationUtil();
            // The map's keys are used as data group ids for the update, and the whole map becomes
            // the event's id-to-name payload.
            HashMap dataGroupMap = (HashMap) dataClassificationUtil.getAllPolicyAssociatedDGs();
            // This runs before the emptiness test, so the update call is made even when the list
            // is empty. An empty map then returns early without firing listeners.
            dataClassificationUtil.updateDataGroup(new ArrayList(dataGroupMap.keySet()), currentTime, userID);
            if (dataGroupMap.isEmpty()) {
                return "No Data Groups Associated to Policy";
            }
            // The customer id here comes from CustomerInfoUtil, not from the request as in the
            // other endpoints.
            DataGroupEvent dataGroupEvent = new DataGroupEvent(dataGroupMap, CustomerInfoUtil.getInstance().getCustomerId(), props);
            new DataGroupHandler().invokeDataGroupListeners(dataGroupEvent, DlpListenerConstants.DATA_GROUP_MODIFIED);
            return "Policy Associated Data Groups Updated";
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating data groups associated to policy");
        }
    }
}

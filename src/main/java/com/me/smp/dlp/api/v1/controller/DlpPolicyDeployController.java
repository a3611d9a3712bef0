/*
 * Serves REST endpoints under dlp/deployment for a DLP policy tied to a custom group: read,
 * create, update and delete it, list the custom groups a user may pick, and fetch group or
 * computer summaries. Each handler reads the login, customer and user details from the request
 * context and checks access to the group or computer before it calls the service classes. Create
 * and update save the policy and push its configuration. They then optionally trigger an immediate
 * deploy, set the resource policy status to waiting-for-agent, and notify DLP listeners, in that
 * order. Failures are logged with class and method name, and most handlers pass DCAPIException
 * through while wrapping any other exception in a DCAPIException with a generic message.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtilCore;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.constants.SMPCoreConstants;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.common.util.SMPUtil;
import com.me.smp.dlp.api.v1.model.DetailedResourceSummaryBean;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.api.v1.model.SummaryBean;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.api.v1.service.DlpPolicyDeployService;
import com.me.smp.dlp.api.v1.service.DlpSummaryService;
import com.me.smp.dlp.api.v1.service.validation.PolicyValidator;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.constants.DlpListenerConstants;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpResourcePolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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

@Path("dlp/deployment")
public class DlpPolicyDeployController {

    /**
     * One named logger for every handler; each log call adds SOURCE_CLASS and the method name as
     * message parameters.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    private static final String SOURCE_CLASS = DlpPolicyDeployController.class.getName();
    /**
     * Created once per controller instance and reused by every handler, though addPolicyDetails
     * also builds a separate instance just to create the config field map.
     */
    private DlpPolicyDeployService dlpPolicyDeployService = new DlpPolicyDeployService();

    @GET
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean getPolicyDetails(@PathParam("cgID") Long resourceID, @Context ContainerRequestContext requestContext) throws DCAPIException {
        // The read handlers pass true to isCGAccessible, while the create, update and delete
        // handlers pass false.
        String sourceMethod = "getPolicyDetails";
        DlpPolicyBean dlpPolicyBean = null;
        // This call sits outside the try, so a failure here skips the logging and wrapping below.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try {
            Long loginId = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginId, resourceID, "EndpointDLP", true);
            dlpPolicyBean = dlpPolicyDeployService.getPolicy(resourceID, customerID);
            return dlpPolicyBean;
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching DLP Policy");
        }
    }

    @POST
    @Path("policies")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean addPolicyDetails(DlpPolicyBean policyBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "addPolicyDetails";
        try {
            // Validation runs before the resource ID is read from the body, so the access check
            // below uses the group named inside the request body.
            new SMPUtil().validateBeanThrowAsException(policyBean, LOGGER);
            Long loginId = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            Long resourceId = policyBean.getResourceID();
            new SMPResourceService().isCGAccessible(loginId, resourceId, "EndpointDLP", false);
            final int configId = DlpConstants.DLP;
            // A null action type throws a NullPointerException here, which the generic catch turns
            // into INTERNAL_SERVER_ERROR.
            final boolean isImmediate = policyBean.getActionType().equals(DlpConstants.DEPLOY_IMMEDIATELY);
            final String configType = "Computer";
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
            Long userId = dcUser.getUserID();
            // For create, the MIME version comes from the Content-Type header; updatePolicyDetails
            // reads it from the Accept header instead.
            String mimeVersion = ConfigCollectionUtilCore.getInstance().getMimeVersionFromContentType(requestContext);
            // Both validations run before anything is stored, so a rejected boundary or
            // predefined-app setup leaves no saved policy.
            dlpPolicyDeployService.validateAddPredefinedAppToBoundary(policyBean, customerID, userId);
            new PolicyValidator().validatePolicyLeakPrevCorpBound(policyBean);
            // The group category is set before saving, so the stored policy and the later
            // immediate deploy call use the same category.
            policyBean.setCgCategory(ResourceDataProvider.getCGCategoryID(resourceId, customerID));
            // The bean the service returns replaces the request bean, so the created and modified
            // times used below come from the saved policy.
            policyBean = dlpPolicyDeployService.addPolicy(policyBean, customerID, userId);
            
            DlpPolicyDeployService policyService = new DlpPolicyDeployService();
            // The field map built from the saved policy is the configuration that
            // deployConfiguration pushes for the DLP config ID.
            HashMap configFieldsMap = (HashMap) policyService.createMapFields(policyBean, configType);
            dlpPolicyDeployService.deployConfiguration(configId, isImmediate, configFieldsMap, customerID, dcUser, mimeVersion);
            new DlpOnboardService().updatePolicyOnboardStatus(userId);
            // The first-policy creation time is written only when no value exists for this
            // customer, so the earliest creation is kept and later creates leave it unchanged.
            if (CustomerParamsHandler.getInstance().getParameterValue("_dlp_fistPolicyCreationTime", customerID) == null) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_fistPolicyCreationTime", policyBean.getCreatedTime().toString(), customerID);
            }
            if (isImmediate) {
                // Only immediate deployment triggers this extra deploy call; other action types
                // rely on the configuration pushed above.
                dlpPolicyDeployService.deployPolicyNsCall(loginId, resourceId, customerID, policyBean.getCgCategory());
            }
            // Marks the group's resource policy status with the waiting-for-agent message and the
            // policy's modified time, after deployment has been started.
            new DlpResourcePolicyUtil().invokeResourcePolicyUpdate(policyBean, customerID, 12, policyBean.getModifiedTime(), I18N.getMsg("smp.dlp.policystatus.waitingforagent"));
            // Listeners are notified last, with the associate event, once the policy is saved and
            // deployed.
            dlpPolicyDeployService.invokeDlpPolicyListener(policyBean, DlpListenerConstants.DLP_POLICY_ASSOCIATE, loginId, customerID);
            return policyBean;
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception Occurred While Creating DLP Policy");
        }
    }

    @PUT
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    @Produces("application/policyDetails.v1+json")
    public DlpPolicyBean updatePolicyDetails(@PathParam("cgID") Long resourceID, DlpPolicyBean policyBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "updatePolicyDetails";
        try {
            new SMPUtil().validateBeanThrowAsException(policyBean, LOGGER);
            Long loginId = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginId, resourceID, "EndpointDLP", false);
            final boolean isImmediate = policyBean.getActionType().equals(DlpConstants.DEPLOY_IMMEDIATELY);
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            // The user comes straight from the security principal here, while addPolicyDetails
            // gets it through SMPCtrlRequestUtil.getUser.
            DCUser dcUser = (DCUser) requestContext.getSecurityContext().getUserPrincipal();
            Long userId = SMPCtrlRequestUtil.getUserIdFromReq(requestContext);
            String mimeVersion = ConfigCollectionUtilCore.getInstance().getMimeVersionFromAccept(requestContext);
            // The collection belongs to the group from the path, which is the one checked for access
            Long collectionId = new SMPPolicyDataProvider().getCollectionIDAssociatedToGroup(resourceID, "DataLossPrevention");
            // The path ID overwrites any resource ID in the body, so the update always targets the
            // group that passed the access check.
            policyBean.setResourceID(resourceID);
            dlpPolicyDeployService.validateAddPredefinedAppToBoundary(policyBean, customerID, userId);
            new PolicyValidator().validatePolicyLeakPrevCorpBound(policyBean);
            policyBean.setCgCategory(ResourceDataProvider.getCGCategoryID(resourceID, customerID));
            // Every follow-up step depends on this flag; when it is false, the request bean is
            // returned as is and nothing is redeployed or reported to listeners.
            boolean isUpdated = dlpPolicyDeployService.updatePolicy(policyBean, customerID, userId);
            if (isUpdated) {
                // Redeploys the existing collection of the group rather than building a new field
                // map as create does.
                dlpPolicyDeployService.deployModifiedConfiguration(customerID, dcUser, mimeVersion, collectionId, isImmediate);
                if (isImmediate) {
                    dlpPolicyDeployService.deployPolicyNsCall(loginId, resourceID, customerID, policyBean.getCgCategory());
                }
                new DlpOnboardService().updatePolicyOnboardStatus(userId);
                new DlpResourcePolicyUtil().invokeResourcePolicyUpdate(policyBean, customerID, 12,
                        policyBean.getModifiedTime(), I18N.getMsg("smp.dlp.policystatus.waitingforagent"));
                // Update sends the modify event, and unlike create it never touches the
                // first-policy creation time.
                dlpPolicyDeployService.invokeDlpPolicyListener(policyBean, DlpListenerConstants.DLP_POLICY_MODIFY, loginId, customerID);
            }
            return policyBean;
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception Occurred While Updating DLP Policy");
        }
    }

    @DELETE
    @Path("policies/{cgID}")
    @Consumes("application/policyDetails.v1+json")
    public void deletePolicyDetails(@PathParam("cgID") Long resourceID,
            @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "deletePolicyDetails";
        // The login lookup and access check run outside the try, so their exceptions reach the
        // caller without being logged or wrapped.
        Long loginId = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
        new SMPResourceService().isCGAccessible(loginId, resourceID, "EndpointDLP", false);
        try {
            Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
            List<Long> policyIDs = new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(resourceID, "DataLossPrevention", customerID);
            // A group with no DLP policy is reported as INTERNAL_ERROR, and the first catch below
            // rethrows that exception unchanged.
            if (policyIDs.isEmpty()) {
                throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "No Policy associated to the Custom Group");
            }
            // All policy IDs linked to the group are passed together, so a group holding several
            // DLP policies loses all of them.
            dlpPolicyDeployService.deletePolicy(policyIDs, customerID);
        } catch (DCAPIException exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw exception;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While deleting DLP Policy");
        }
    }

    @GET
    @Path("customgroups")
    @Produces("application/customgroups.v1+json")
    public HashMap getCustomGroups(@QueryParam("searchStr") String searchString, @QueryParam("startIndex") Integer startIndex,
            @QueryParam("limit") Integer limit, @QueryParam("fetchCG") Integer fetchCG, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getCustomGroups";
        HashMap<String, Object> response = new HashMap<>();
        try {
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            ArrayList<String> smpAdminRoleList = new ArrayList<>(SMPCoreConstants.SMP_MODULE_ADMINS.values());
            // Checks whether the user holds any of the SMP module admin roles.
            boolean isScopedAdmin = new SMPResourceService().isUserInRoleList(loginID, smpAdminRoleList);
            boolean isAllScope = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            // A missing limit or start index defaults to 0, and a missing fetchCG defaults to
            // ALL_CG, before the group query runs.
            if (limit == null) {
                limit = 0;
            }
            if (startIndex == null) {
                startIndex = 0;
            }
            if(fetchCG == null) {
            	fetchCG = DlpConstants.ALL_CG;
            }
            // Shared technician groups are included only when the user has an SMP admin role and
            // also the All_Managed_Computer role; either one alone leaves them out.
            boolean includeTechCGShare = false;
            if (isScopedAdmin && isAllScope) {
                includeTechCGShare = true;
            }
            // The response is a map with the single key customgroups, holding the list the utility
            // returns.
            response.put("customgroups", new DlpCGResourceUtil().getCustomGroupForUser(searchString, loginID, startIndex, limit, fetchCG, includeTechCGShare, false));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Fetching CG's");
        }
        return response;
    }

    @GET
    @Path("/resource-summaries")
    @Produces("application/getDetailResourceSummary.v1+json")
    public DetailedResourceSummaryBean getDetailResourceSummary(@QueryParam("resourceId") Long resourceId, @Context ContainerRequestContext requestContext) throws DCAPIException {
        String sourceMethod = "getDetailResourceSummary";
        try {
            DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            // Holding Common_Write decides the admin flag that the computer access check receives.
            boolean isAdmin = dcUser.isUserInRole("Common_Write");
            // This check runs before the summary is built; an exception from it is caught below
            // and reported as INTERNAL_ERROR, like any other failure here.
            dlpPolicyDeployService.isComputerAccessible(loginID, isAdmin, resourceId);
            DetailedResourceSummaryBean detailedResourceSummaryBean = new DlpSummaryService().getDetailResourcePolicySummary(resourceId);
            return detailedResourceSummaryBean;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, exception});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception occurred while fetching resource summary");
        }
    }

    @GET
    @Path("summaries/{customgroupid}")
    @Produces("application/getSummary.v1+json")
    public SummaryBean getSummary(@PathParam("customgroupid") Long customGroupID, @Context ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "getSummary";
        try {
            // The customer ID comes from CustomerInfoUtil rather than from the request context,
            // unlike the other handlers.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            // Access to the group is checked before the summary service is called, so a refused
            // group never reaches getSummaryDetails.
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP", true);
            return new DlpSummaryService().getSummaryDetails(customGroupID, customerID);
        } catch (DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        } catch (Exception e) {
            // Non-API failures from building the summary become INTERNAL_ERROR, while
            // DCAPIException from the access check is rethrown unchanged above.
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting summary");
        }
    }
}

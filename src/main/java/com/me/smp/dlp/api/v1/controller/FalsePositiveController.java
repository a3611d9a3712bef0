/*
 * Serves the REST endpoints under dlp/falsepositive, which read and update false-positive tuning
 * for one custom group: corporate boundary exclusions and data-classification rule exclusions,
 * plus email detail lookup and per-user flags for hiding the info panels. The group endpoints
 * follow one order: resolve the customer, reject groups that are not DLP-managed, resolve the
 * login and call isCGAccessible (GET endpoints pass true, PUT endpoints pass false), then delegate
 * to a new FalsePositiveService. A DCAPIException is logged and rethrown as is, while any other
 * exception is logged and replaced by an INTERNAL_ERROR DCAPIException. The two update endpoints
 * also record a failure event and a one-line log before rethrowing. The only state kept between
 * requests is the static logger; helper and service objects are created fresh on every call.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.collections.SMPPolicyDataProvider;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPBean;
import com.me.smp.dlp.api.v1.model.CorpBoundaryFPForTypeBean;
import com.me.smp.dlp.api.v1.model.DataClassFPBean;
import com.me.smp.dlp.api.v1.model.EmailBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveModuleBean;
import com.me.smp.dlp.api.v1.model.FalsePositiveRuleWrapperBean;
import com.me.smp.dlp.api.v1.service.FalsePositiveService;
import com.me.smp.dlp.core.util.DlpCGResourceUtil;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/falsepositive")
public class FalsePositiveController
{
    /**
     * All endpoints log to this named logger rather than one derived from the class, and log only
     * at SEVERE from their catch blocks.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Passed as the first placeholder of every log message so entries can be traced back to this
     * controller.
     */
    private static final String SOURCE_CLASS = FalsePositiveController.class.getName();

    /**
     * Returns a map with one key, "boundaryTypes", holding the corporate boundary false-positive
     * entries for the group given by the customgroup_id query parameter.
     */
    @GET
    @Path("boundary-types")
    @Produces({"application/corpBoundaryFPTypes.v1+json"})
    public HashMap<String, List<CorpBoundaryFPBean>> getFalsePositiveBoundaryTypes(@QueryParam("customgroup_id") Long customGroupID, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "getFalsePositiveBoundaryTypes";
        HashMap<String, List<CorpBoundaryFPBean>> result = new HashMap<>();
        try
        {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The plain Exception thrown here is caught by the generic handler below, so a group
            // that is not DLP-managed reaches the client as an INTERNAL_ERROR with the generic
            // message, not with this text.
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)) {
                throw new Exception("Invalid CustomGroup For DLP");
            }
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",true);
            // The service result is copied into a new ArrayList before it is put under the
            // response key.
            List<CorpBoundaryFPBean> falsePositiveCorpBoundary = new ArrayList<>(new FalsePositiveService().getCorpBoundaryFalsePositives(customGroupID, customerID));
            result.put("boundaryTypes", falsePositiveCorpBoundary);
            return result;
        }
        catch (final DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[]{SOURCE_CLASS, sourceMethod, e});
            throw e;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving corporate boundary Types with count");
        }
    }

    /**
     * Returns the false-positive boundaries of one boundary type, chosen by the boundary_type
     * query parameter, for the group in the path.
     */
    @GET
    @Path("boundaries/{customgroupid}")
    @Produces({"application/corpBoundaryFPDetail.v1+json"})
    public CorpBoundaryFPForTypeBean getFalsePositiveBoundaries(@PathParam("customgroupid") Long customGroupID, @QueryParam("boundary_type") Long boundaryTypeID, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "getFalsePositiveBoundaries";
        CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean = null;
        try
        {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)) {
                throw new Exception("Invalid CustomGroup For DLP");
            }
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",true);
            corpBoundaryFPForTypeBean = new FalsePositiveService().getFalsePositiveBoundaries(customGroupID, boundaryTypeID,customerID);
            // The group ID from the path is written onto the bean so the response names the
            // resource it belongs to.
            corpBoundaryFPForTypeBean.setResourceId(customGroupID);
            return corpBoundaryFPForTypeBean;
        }
        catch (final DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
            throw e;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving corporate boundaries False Positives");
        }
    }


    /**
     * Applies the boundary settings from the request body to every DLP policy associated with the
     * group, then echoes the same bean object back.
     */
    @PUT
    @Path("boundaries/{customgroupid}")
    @Consumes({"application/corpBoundaryFPDetail.v1+json"})
    @Produces({"application/corpBoundaryFPDetail.v1+json"})
    public CorpBoundaryFPForTypeBean updateFalsePositiveBoundaries(@PathParam("customgroupid") Long customGroupID, final CorpBoundaryFPForTypeBean corpBoundaryFPForTypeBean, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "updateFalsePositiveBoundaries";
        // Read before the try block so the catch block can still name the user in the failure
        // event.
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        try
        {
            // The user ID is passed to the service along with the login name and is kept apart
            // from the login ID used for the access check.
            DCUser dcUser=SMPCtrlRequestUtil.getUser(requestContext);
            final Long userId=dcUser.getUserID();
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)) {
                throw new Exception("Invalid CustomGroup For DLP");
            }
            // Access is checked with false, as in every PUT endpoint here, after the group has
            // been confirmed as DLP-managed.
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",false);
            // Policy IDs are looked up for the group under the "DataLossPrevention" module and the
            // current customer; each lookup returns a list that is copied here.
            List<Long> policyIds = new ArrayList<>(new SMPPolicyDataProvider().getPolicyIDAssociatedToGroup(customGroupID, "DataLossPrevention",customerID));
            // The corporate boundary IDs are derived from the same policy list, so the service
            // receives both the policies and the boundaries those policies reference.
            List<Long> corpBoundaryIds = new DlpPolicyUtil().getCorpBoundaryIDs(policyIds);
            new FalsePositiveService().updateCorpBoundary(policyIds, corpBoundaryFPForTypeBean, corpBoundaryIds,customerID,userId,loginName);
            // The response is the same bean object that came in the request body, returned after
            // the service call.
            return corpBoundaryFPForTypeBean;
        }
        catch (final DCAPIException dcapiException) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, dcapiException });
            throw dcapiException;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            // Only non-API failures reach this point; they are recorded as a failed policy-tuning
            // event carrying the boundary type name from the request body.
            DCEventLogUtil.getInstance().addEvent(40013, loginName, null, "smp.dlp.eventlog.pt_cb_failed", corpBoundaryFPForTypeBean.getBoundaryTypeName(), Boolean.TRUE);
            // Writes the matching one-line log entry with the PT_CB_FAILED status for the same
            // boundary type.
            DlpOneLineLogUtil.policyTuningCBLog(corpBoundaryFPForTypeBean.getBoundaryTypeName(), "PT_CB_FAILED");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating corporate boundary False Positives");
        }
    }


    /**
     * Returns a map with one key, "rules", holding the data-classification false-positive rules
     * for the group given by the customgroup_id query parameter.
     */
    @GET
    @Path("rules")
    @Produces({"application/dataClassificationFPRules.v1+json"})
    public HashMap<String, List<FalsePositiveRuleWrapperBean>> getFalsePositiveRules(@QueryParam("customgroup_id") final Long customGroupID, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "getFalsePositiveRules";
        try
        {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)){
                throw new Exception("Invalid CustomGroup For DLP");
            }
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP", true);
            // The anonymous HashMap subclass fills itself in its instance initializer, so the
            // service call runs while this map is being built and any exception it throws still
            // reaches the catch blocks below. The captured customGroupID and customerID are final,
            // which lets the initializer use them.
            return new HashMap<String, List<FalsePositiveRuleWrapperBean>>() {
                {
                    put("rules", new FalsePositiveService().getFalsePositiveRules(customGroupID, customerID));
                }
            };
        }
        catch (final DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
            throw e;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Data Classification False Positive rules with count");
        }
    }

    /**
     * Returns the false-positive details of one rule for the group in the path, found either by
     * the ruleID query parameter or by the source group passed in the name query parameter.
     */
    @GET
    @Path("rule-details/{customgroupid}")
    @Produces({"application/dataClassificationFPDetail.v1+json"})
    public DataClassFPBean getFalsePositiveRule(@PathParam("customgroupid") Long customGroupID, @QueryParam("ruleID") Long ruleID, @QueryParam("name") String sourceGroup, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "getFalsePositiveRule";
        DataClassFPBean dataClassFPBean = null;
        try
        {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)) {
                throw new Exception("Invalid CustomGroup For DLP");
            }
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",true);
            FalsePositiveService falsePositiveService = new FalsePositiveService();
            // Without a rule ID the lookup is by source group name (context rule)
            if (ruleID == null)
            {
                // sourceGroup comes from the "name" query parameter and is used only on this
                // branch.
                dataClassFPBean = falsePositiveService.getContextFalsePositives(customGroupID, sourceGroup, customerID);
            }
            else
            {
                // When a ruleID is present, it alone picks the rule and any name parameter is
                // ignored; for example, ruleID=7 with name=X reads the content rule 7.
                dataClassFPBean = falsePositiveService.getContentFalsePositives(customGroupID, ruleID, customerID);
            }
            // As with boundaries, the path group ID is stamped on the returned bean as its
            // resource ID.
            dataClassFPBean.setResourceID(customGroupID);
            return dataClassFPBean;
        }
        catch (final DCAPIException e) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
            throw e;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Data Classification False Positive details for a ruleID");
        }
    }


    /**
     * Saves the false-positive settings of one data-classification rule for the group in the path
     * and echoes the request bean back.
     */
    @PUT
    @Path("rule-details/{customgroupid}")
    @Consumes({"application/dataClassificationFPDetail.v1+json"})
    @Produces({"application/dataClassificationFPDetail.v1+json"})
    public DataClassFPBean updateFalsePositiveRule(@PathParam("customgroupid") final Long customGroupID, final DataClassFPBean dataClassFPBean, @Context final ContainerRequestContext requestContext) throws Exception
    {
        final String sourceMethod = "updateFalsePositiveRule";
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        // The rule name is read from the body before the try block, so a body without rule info
        // fails here with an exception that is not wrapped; once read, the catch block can still
        // name the rule in the failure event.
        String ruleName = dataClassFPBean.getRuleInfo().getDataRuleName();
        try
        {
            // In this method the group check runs before the user is resolved; the order differs
            // from the boundary update, but both checks run before any data changes.
            if (!new DlpCGResourceUtil().isDlpManagedCG(customGroupID)) {
                throw new Exception("Invalid CustomGroup For DLP");
            }
            DCUser dcUser=SMPCtrlRequestUtil.getUser(requestContext);
            final Long userId=dcUser.getUserID();
            final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The service is told whether the user holds the "Common_Write" role, and may act
            // differently for such users.
            boolean isAdmin = dcUser.isUserInRole("Common_Write");
            new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",false);
            new FalsePositiveService().updateFalsePositiveRule(dataClassFPBean, userId, customerID,loginName,ruleName,customGroupID,isAdmin);
            return dataClassFPBean;
        }
        catch (final DCAPIException dcapiException) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, dcapiException });
            throw dcapiException;
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            // Failures that are not API errors are recorded as a failed rule-tuning event carrying
            // the rule name read at the start.
            DCEventLogUtil.getInstance().addEvent(40016, loginName, null, "smp.dlp.eventlog.pt_rule_failed", ruleName, Boolean.TRUE);
            // Writes the matching one-line log entry with the PT_RULE_FAILED status for the same
            // rule.
            DlpOneLineLogUtil.policyTuningRuleLog(ruleName, "PT_RULE_FAILED");
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Data Classification False Positive rule");
        }
    }


    /**
     * Returns the email detail for the detail ID in the path; unlike the group endpoints, it takes
     * no group or request context.
     */
    @GET
    @Path("emaildlps/{detailID}")
    @Produces({"application/getEmailDetail.v1+json"})
    public EmailBean getEmailDetail(@PathParam("detailID") final Long detailID) throws Exception
    {
        final String sourceMethod = "getEmailDetail";
        try
        {
            // Every exception from the service, a DCAPIException included, goes to the single
            // catch block and is replaced by an INTERNAL_ERROR with the email message.
            return new FalsePositiveService().getEmailDetail(detailID);
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting email details");
        }
    }

    /**
     * Returns the false-positive module details for the group in the path and the calling user.
     */
    @GET
    @Path("module/{customGroupID}")
    @Produces({"application/fpmodule.v1+json"})
    public FalsePositiveModuleBean getFPModule(@PathParam("customGroupID") Long customGroupID, @Context final ContainerRequestContext requestContext) throws Exception
    {
        String sourceMethod = "getFPModule";
        // The user, login and access check are resolved outside the try block, so failures in
        // these steps propagate as thrown and are not replaced by the INTERNAL_ERROR below.
        DCUser dcUser=SMPCtrlRequestUtil.getUser(requestContext);
        Long userID=dcUser.getUserID();
        final Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
        // Here the customer ID is taken from the request, where the group endpoints above use
        // CustomerInfoUtil.
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        new SMPResourceService().isCGAccessible(loginID, customGroupID, "EndpointDLP",true);
        try
        {
            return new FalsePositiveService().getFPModuleDetails(customGroupID, userID,customerID);
        }
        catch (final Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting FP Modules Details");
        }

    }

    /**
     * Returns two flags, "corporateBoundary" and "dataClassification", telling whether each
     * false-positive info panel should still be shown to the calling user.
     */
    @GET
    @Path("info")
    @Produces({"application/fpinfo.v1+json"})
    public HashMap getFPUserInfo(@Context final ContainerRequestContext requestContext) throws Exception
    {
        String sourceMethod = "getFPUserInfo";
        HashMap<String, Boolean> reponse = new HashMap<>();
        DCUser dcUser=SMPCtrlRequestUtil.getUser(requestContext);
        Long userID=dcUser.getUserID();
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try
        {
            // Each flag is a customer parameter whose name ends with the user ID; for user 42 the
            // boundary flag is read from "_dlp_FP_USER_CB_INFO_42" under the request's customer.
            String cbInfoValue = CustomerParamsHandler.getInstance().getParameterValue("_dlp_FP_USER_CB_INFO_" + userID,customerID);
            String dcInfoValue = CustomerParamsHandler.getInstance().getParameterValue("_dlp_FP_USER_DC_INFO_" + userID,customerID);
            // Info is shown unless the user has marked it as hidden
            reponse.put("corporateBoundary",(cbInfoValue == null || !cbInfoValue.equals("hidden")));
            // A missing parameter and any value other than "hidden" both give true; for example,
            // null gives true and "hidden" gives false, for each module on its own.
            reponse.put("dataClassification",(dcInfoValue == null || !dcInfoValue.equals("hidden")));
            return reponse;
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting false positive info details");
        }
    }

    /**
     * Marks one info panel as hidden for the calling user by writing "hidden" to that user's
     * customer parameter; getFPUserInfo then reports false for it.
     */
    @PUT
    @Path("info")
    @Produces({"text/plain"})
    public String updateFPUserInfo(@QueryParam("module") final String module, @Context final ContainerRequestContext requestContext) throws Exception {
        String sourceMethod = "updateFPUserInfo";
        DCUser dcUser=SMPCtrlRequestUtil.getUser(requestContext);
        Long userID=dcUser.getUserID();
        Long customerID = SMPCtrlRequestUtil.getCustomerIdFromReq(requestContext);
        try {
            // A null module throws here and is wrapped as an INTERNAL_ERROR by the catch block.
            if (module.equals("corporateBoundary")) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_FP_USER_CB_INFO_" + userID, "hidden",customerID);
            }
            // The two checks are independent, and a module matching neither name writes nothing
            // yet still returns "success".
            if(module.equals("dataClassification")){
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_FP_USER_DC_INFO_" + userID, "hidden",customerID);
            }
            // Returns the plain-text "success" once the chosen flag has been written; there is no
            // call to clear a flag, so once hidden the panel stays hidden.
            return "success";
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] { SOURCE_CLASS, sourceMethod, exception });
            throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While getting false positive info details");
        }
    }

}

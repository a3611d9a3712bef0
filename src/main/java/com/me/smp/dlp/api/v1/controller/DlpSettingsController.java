/*
 * Exposes JAX-RS endpoints under dlp/settings that read and write four groups of DLP settings:
 * justification, consent, audit and notification. Most endpoints delegate to a new
 * DlpSettingService created for each call, so the class keeps no state between requests apart from
 * its logger constants. Every endpoint except the justification one treats the path id as a
 * singleton key and rejects anything but 1 before doing any work. Failures are logged and surface
 * as DCAPIException, with unexpected exceptions mapped to INTERNAL_ERROR. Audit updates go through
 * a private helper that persists archive and audit data, optionally stores a delay parameter, and
 * then regenerates the customer's global settings JSON.
 */
package com.me.smp.dlp.api.v1.controller;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.model.DCconsentSettingBean;
import com.me.smp.dlp.api.v1.model.JustificationBean;
import com.me.smp.dlp.api.v1.model.NotificationSettingBean;
import com.me.smp.dlp.api.v1.service.DlpSettingService;
import com.me.smp.dlp.core.dataprovider.dlp.EventAuditDataProvider;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("dlp/settings")
public class DlpSettingsController {
    /**
     * Shared, named logger for the module, so entries from this controller sit alongside other
     * loggers that use the same name.
     */
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    /**
     * Logged with each failure as the {0} argument, together with a per-method sourceMethod
     * string, so log lines show which endpoint failed.
     */
    private static final String SOURCE_CLASS = DlpSettingsController.class.getName();
	
    /** 
     * This method can be used for updating Justification settings. API URL: /dlp/settings/justification-settings/:id Methods: PUT.
     * @param justificationID - Long
     * @param justificationBean - JustificationBean 
     * @param requestContext 
     * @return JustificationBean 
     * @throws DCAPIException
    */
    @PUT
    @Path("justification-settings/{justificationID}")
    @Produces("application/justificationSettings.v1+json")
    public JustificationBean updateJustificaion(@PathParam("justificationID") Long justificationID, JustificationBean justificationBean, @Context ContainerRequestContext requestContext) throws DCAPIException {
		String sourceMethod = "updateJustificaion";
    	try {
    		Long loginID = SMPCtrlRequestUtil.getLoginIdFromReq(requestContext);
            // Both roles are required, so a user holding only one is rejected. This check is done
            // by hand because the method has no @RolesAllowed, unlike the consent endpoints.
            if (!(SoMUserHandler.isUserInRole(loginID, "All_Managed_Computer") && SoMUserHandler.isUserInRole(loginID, "DLP_Admin"))) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]);
            }
    		// The id from the path overwrites any id sent in the body, so the URL decides which
    		// justification is updated.
    		justificationBean.setJustificationID(justificationID);
    		// The numeric user ID comes from the request's user object, which is separate from the
    		// login ID used for the role check above. It is passed to the service with the bean.
    		Long userId = SMPCtrlRequestUtil.getUser(requestContext).getUserID();
    		justificationBean =  new DlpSettingService().updateJustification(justificationBean,userId);
		} catch (DCAPIException exception){
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			// The exception is rebuilt from its status, code and message rather than rethrown as
			// is, so the caller receives a fresh DCAPIException with the same HTTP outcome.
			throw new DCAPIException(exception.getHttpStatus(), exception.getErrorCode(), exception.getErrorMsg());
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Updating Justification Details");
		}
    	return justificationBean;
    }
    
    
    /** 
     * This method can be used for fetching Consent settings. API URL: /dlp/settings/consent-settings/:id Methods: GET.
     * @param id - Long
     * @return DCconsentSettingBean
     * @throws DCAPIException
     */
    @GET
    @Path("consent-settings/{id}")
    @Produces("application/consentSettings.v1+json")
    @RolesAllowed({"All_Managed_Computer"})
    public DCconsentSettingBean getConstent(@PathParam("id") Long id) throws DCAPIException {
		DCconsentSettingBean consentSettingBean = null;
		String sourceMethod = "getConstent";
		try {
			// id is a boxed Long compared with a primitive, so it is unboxed first. A null id
			// throws NullPointerException, which the generic catch turns into INTERNAL_ERROR. Any
			// value other than 1, for example 2, gives INVALID_DATA.
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
			// No customer ID is passed on read, while the matching PUT passes the current customer
			// ID to the service.
			consentSettingBean =  new DlpSettingService().getConsentSetting();
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			// DCAPIExceptions such as the wrong-id error are rethrown unchanged so their specific
			// code reaches the client. Only other exceptions are wrapped.
			throw exception;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Fetching Consent Settings Details");
		}
		return consentSettingBean;
    }
    
    
    /** 
     * This method can be used for updating Consent settings. API URL: /dlp/settings/consent-settings/:id, Methods: PUT.
     * @param id -Long
     * @param consentSettingBean - DCconsentSettingBean
     * @return DCconsentSettingBean
     * @throws DCAPIException
     */
    @PUT
    @Path("consent-settings/{id}")
    @Produces("application/consentSettings.v1+json")
    @RolesAllowed({"All_Managed_Computer"})
    public DCconsentSettingBean updateConsentSetting(@PathParam("id") Long id, DCconsentSettingBean consentSettingBean) throws DCAPIException {
		String sourceMethod = "updateConsentSetting";
    	try {
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
    		// The customer comes from CustomerInfoUtil, not from the request or the body, so the
    		// update applies to whatever customer that utility reports for the current call.
    		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
    		new DlpSettingService().updateConsentSetting(consentSettingBean,customerID);
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		}catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Updating Consent Settings Details");
		}
    	// Returns the bean exactly as received. Nothing is read back after the service call, so
    	// values the service may change are not reflected in the response.
    	return 	consentSettingBean;
    }
    
    
    /** 
     * This method can be used for fetching Audit settings. API URL: /dlp/settings/audit-settings/:id, Methods: GET
     * @param id - Long
     * @return AuditSettingBean
     * @throws DCAPIException 
     */
    @GET
    @Path("audit-settings/{id}")
    @Produces("application/auditSettings.v1+json")
    public AuditSettingBean getAuditSetting(@PathParam("id") Long id) throws DCAPIException {
		AuditSettingBean auditSettingBean = null;
		String sourceMethod = "getAuditSetting";
		try {
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
			// Like the consent GET, no customer ID is supplied here. The audit update path, by
			// contrast, scopes its writes to the current customer.
			auditSettingBean =  new DlpSettingService().getAuditSetting();
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Fetching audit Settings Details");
		}
		return auditSettingBean;
    }
    
    /** 
     * This method can be used for Updating Audit settings. API URL: /dlp/settings/audit-settings/:id, Methods: PUT
     * @param id - Long
     * @param auditSettingBean - AuditSettingBean
     * @return AuditSettingBean
     * @throws DCAPIException 
     */
    @PUT
    @Path("audit-settings/{id}")
    @Produces("application/auditSettings.v1+json")
    @Consumes("application/auditSettings.v1+json")
    public AuditSettingBean addOrUpdateAuditSetting(@PathParam("id") Long id,AuditSettingBean auditSettingBean) throws DCAPIException {
		String sourceMethod = "addOrUpdateAuditSetting";
		// Logged before the id check, so the entry appears even for requests later rejected as
		// INVALID_DATA.
		LOGGER.log(Level.INFO,"Invoked updateAuditSetting  API");
    	try {
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
			// Errors inside the helper are logged there and then again here, so a single failure
			// produces two SEVERE entries.
			auditSettingBean = addUpdateAuditSetting(auditSettingBean);
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		}catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Fetching audit Settings Details");
		}
    	return auditSettingBean;
    }
    
    /** 
     * This method can be used for fetching Notification settings. API URL: /dlp/settings/notification-settings/:id Methods: GET.
     * @param id - Long
     * @return NotificationSettingBean
     * @throws DCAPIException 
     */
    @GET
    @Path("notification-settings/{id}")
    @Produces("application/notificationSettings.v1+json")
    public NotificationSettingBean getNotificationSetting(@PathParam("id") Long id) throws DCAPIException {
		NotificationSettingBean notificationSettingBean = null;
		String sourceMethod = "getNotificationSetting";
		try {
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
    		// Notification reads and writes are both scoped to the customer ID taken from
    		// CustomerInfoUtil.
    		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			notificationSettingBean = new DlpSettingService().getNotificationSetting(customerID);
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While fetching Notification Settings Details");
    	}
		return notificationSettingBean;
    }

    /** 
     * This method can be used for updating Notification settings. API URL: /dlp/settings/notification-settings/:id Methods: PUT.
     * @param id - Long
     * @param notificationSettingBean - NotificationSettingBean
     * @return NotificationSettingBean
     * @throws DCAPIException 
     */
    @PUT
    @Path("notification-settings/{id}")
    @Produces("application/notificationSettings.v1+json")
    public NotificationSettingBean updateNotificationSetting(@PathParam("id") Long id,NotificationSettingBean notificationSettingBean) throws DCAPIException {
		String sourceMethod = "updateNotificationSetting";
    	try {
			if(id != 1L){
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA,"Wrong id");
			}
	    	Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			new DlpSettingService().updateNotificationSetting(notificationSettingBean,customerID);
		} catch (DCAPIException exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw exception;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "class : {0} method : {1} Exception : {2}", new Object[] {SOURCE_CLASS,sourceMethod,exception});
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"Exception Occurred While Updating Notification Settings Details");
		}
		// As with consent, the response echoes the request body rather than a re-read of stored
		// settings.
		return notificationSettingBean;
    }
    
    /** 
     * Saves the Audit and Archive settings for DLP and regenerates the global settings JSON.
     * @param auditSettingBean AuditSettingBean
     * @return AuditSettingBean
     * @throws DCAPIException 
     */
    private AuditSettingBean addUpdateAuditSetting(AuditSettingBean auditSettingBean) throws DCAPIException{
        try {
            LOGGER.log(Level.INFO, "Invoked addUpdateAuditSetting  method");
    		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			EventAuditDataProvider eventAuditDataProvider=new EventAuditDataProvider();
			// The customer is set before either fetchAsMap call, so both maps are built after the
			// customer has been attached to the bean.
			auditSettingBean.setCustomerID(customerID);
			HashMap archivemap = auditSettingBean.fetchAsMap();
			// Only the archive map is tagged with the module id. The audit provider below gets its
			// own fetchAsMap result instead of archivemap.
			archivemap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
			// All three conditions must hold to reject the request: archiving is enabled, the
			// metadata API reports the path as unreachable, and validateSharePath returns true.
			// For example, an enabled archive on an unreachable path for which validateSharePath
			// returns false passes this check and is saved. Because && short-circuits, the
			// reachability call is skipped when archiving is disabled.
			if (auditSettingBean.getIsArchiveEnabled() && (!DLPApiFactoryProvider.getDLPMetaDataApi().isArchiveLocationReachable(auditSettingBean.getArchivePath()) && new DlpSettingService().validateSharePath(auditSettingBean.getArchivePath()))) {
			    LOGGER.log(Level.INFO, "Sensitive path usage:{0}", auditSettingBean.getArchivePath());
			    // Rejected with UNAUTHORIZED status and a UAC_UNAUTHORIZED code, not INVALID_DATA,
			    // before anything is persisted.
			    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, I18N.getMsg("Provided path don't have full access."));
			}
			// Archive settings are written before audit settings. If the audit write below fails,
			// the archive write has already been made, and the failure is reported as
			// INTERNAL_ERROR.
			DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(archivemap);
			eventAuditDataProvider.addUpdateAuditSetting(auditSettingBean.fetchAsMap());
			// A null delay leaves any stored _dlp_delayInterval parameter untouched. A value such
			// as 30 is stored as the string "30" for this customer.
			if(auditSettingBean.getDelayInterval() != null ) {
				CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_delayInterval", (auditSettingBean.getDelayInterval()).toString(), customerID);
			}
			LOGGER.log(Level.FINEST,"event Audit Setting persisted in DB");
			// Runs last, after every write, so the generated JSON reflects the archive, audit and
			// delay values just saved. If generation fails, those writes remain in place and the
			// call returns INTERNAL_ERROR.
			new DlpSettingFileHandling().generateGlobalSettingJSON(customerID);
		
        } catch (DCAPIException sme) {
            LOGGER.log(Level.SEVERE, "Exception while saving audit and archive settings response {0}", sme);
            // Kept separate from the generic catch so the UNAUTHORIZED path rejection keeps its
            // status and is not turned into a 500.
            throw sme;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while forming addUpdateAuditSetting response {0}", ex);
            // This sets INTERNAL_SERVER_ERROR explicitly, while the public endpoints build
            // INTERNAL_ERROR exceptions without a status argument.
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR,DCAPIErrorCodes.INTERNAL_ERROR, "Exception while forming response");
		}
		return auditSettingBean;
   
    }
    
}

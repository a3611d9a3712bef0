/*
 * Exposes REST endpoints under dlp/dashboard that read and set two per-user flags kept as user
 * parameters: "_dlp_DLPUSERONBOARDED" for the DLP onboarding and "_dlp_DLPNEWPRODUCTONBOARD" for
 * the new-product redirect. Each GET derives its status from the stored flag, while each PUT
 * stores "true" for the current user and echoes the request body unchanged. Any exception is
 * logged with the class name and rethrown as an INTERNAL_ERROR DCAPIException.
 */
package com.me.smp.dlp.api.v1.controller;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.smp.common.util.SMPCtrlRequestUtil;
import com.me.smp.dlp.api.v1.model.helpermodel.OnboardStatus;
import com.me.smp.dlp.api.v1.model.helpermodel.RedirectDetail;
import com.me.smp.dlp.api.v1.service.DlpOnboardService;
import com.me.smp.dlp.core.util.DlpParamUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("dlp/dashboard")
public class DlpOnboardController {
	
	private static Logger logger = Logger.getLogger("DataLossPreventionLogger");
	
	/**
	 * Class name included in each SEVERE log message below.
	 */
	private String sourceClass = getClass().getName();
	
	/**
	 * In the result, onboardstatus true means the user has not yet onboarded; the service's detail
	 * map is then returned with the id added, otherwise only the id and false are returned.
	 */
	@GET
	@Path("onboard-statuses/{id}")
	@Produces({ "application/getOnBoardStatus.v1+json" })
	public OnboardStatus getOnBoardStatus(@PathParam("id") Long id, @Context ContainerRequestContext requestContext) throws DCAPIException {
		try {
			// Only id 1 is accepted; since the check sits inside the try, the INVALID_DATA
			// exception is rewrapped by the catch as INTERNAL_ERROR, and a null id fails when
			// unboxed and ends the same way.
			if (id != 1) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id", new String[] {});
			}
			DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
			Long userId = dcUser.getUserID();
			// Boolean.valueOf returns false for a null or non-"true" string, so a user with no
			// stored value counts as yet to onboard.
			Boolean isYetToOnBoard = !Boolean.valueOf(SyMUtil.getUserParameter(userId, "_dlp_DLPUSERONBOARDED"));
			HashMap<String, Object> status;
			if (isYetToOnBoard) {
				// The returned map is modified in place to add the id and the flag.
				status = new DlpOnboardService().getDlpOnboardStatus(userId);
				status.put("id", id);
				status.put("onboardstatus", true);
			} 
			else {
				status = new HashMap<String, Object>();
				status.put("id", id);
				status.put("onboardstatus", false);
			}
			OnboardStatus onboardStatus = new OnboardStatus();
			onboardStatus.setOnboardStatus(status);
			return onboardStatus;
		}
		catch (Exception exception) {
			logger.log(Level.SEVERE, "class : " + sourceClass + ",  method : getOnBoardStatus ::", exception);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving Dlp on-board Status :: " + exception.getMessage(), new String[0]);
		}
	}
	
	/**
	 * The body's contents are not read; the flag is always set to "true" and the body is returned
	 * as received, so this call cannot reset onboarding.
	 */
	@PUT
	@Path("onboard-statuses/{id}")
	@Consumes({ "application/getOnBoardStatus.v1+json" })
	@Produces({ "application/getOnBoardStatus.v1+json" })
	public OnboardStatus updateUserOnboardSetting(@PathParam("id") Long id, @Context ContainerRequestContext requestContext,
			OnboardStatus onboardStatus) throws DCAPIException {
		try {
			if (id != 1) {
				throw new DCAPIException(DCAPIErrorCodes.INVALID_DATA, "Wrong id", new String[0]);
			}
			DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
			Long userId = dcUser.getUserID();
			SyMUtil.updateUserParameter(userId, "_dlp_DLPUSERONBOARDED", "true");
			return onboardStatus;
		}
		catch (Exception exception) {
			logger.log(Level.SEVERE, "class : " + sourceClass + ",  method : updateUserOnboardSetting ::", exception);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Dlp on-board Status", new String[0]);
		}
	}
	
	/**
	 * Demo mode always reports true; otherwise, with the enableDlpPromotion parameter on, the
	 * user's stored flag is reported, and with it off the result is true.
	 */
	@GET
	@Path("/redirect-info")
	@Produces({ "application/getRedirectInfo.v1+json" })
	public RedirectDetail getRedirectInfo(@Context ContainerRequestContext requestContext) throws DCAPIException {
		try {
			HashMap<String, Object> status = new HashMap<String, Object>();
			RedirectDetail redirectDetail = new RedirectDetail();
			if (ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
				status.put("newProductOnboardStatus", true);
			} 
			else {
				DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
				Long userId = dcUser.getUserID();
				boolean dlpPromotionStatus = Boolean.valueOf(DlpParamUtil.getDlpParameter("enableDlpPromotion"));
				boolean newProductOnboardStatus = Boolean.valueOf(SyMUtil.getUserParameter(userId, "_dlp_DLPNEWPRODUCTONBOARD"));
				// Example: promotion enabled and the user parameter unset gives false, since
				// Boolean.valueOf(null) is false, until the PUT below stores "true".
				status.put("newProductOnboardStatus", dlpPromotionStatus ? newProductOnboardStatus : true);
			}
			redirectDetail.setRedirectDetail(status);
			return redirectDetail;
		}
		catch (Exception exception) {
			logger.log(Level.SEVERE, "class : " + sourceClass + ",  method : getRedirectInfo ::", exception);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While Retrieving redirect details :: " + exception.getMessage(), new String[0]);
		}
	}
	
	/**
	 * Marks the new-product redirect as seen for the current user and returns the given body
	 * unchanged; nothing in the body affects the stored value.
	 */
	@PUT
	@Path("/redirect-info")
	@Consumes({ "application/getRedirectInfo.v1+json" })
	@Produces({ "application/getRedirectInfo.v1+json" })
	public RedirectDetail updateNewProductOnboard(@Context ContainerRequestContext requestContext, RedirectDetail redirectDetail) throws DCAPIException {
		try {
			DCUser dcUser = SMPCtrlRequestUtil.getUser(requestContext);
			Long userId = dcUser.getUserID();
			SyMUtil.updateUserParameter(userId, "_dlp_DLPNEWPRODUCTONBOARD","true");
			return redirectDetail;
		} 
		catch (Exception exception) {
			logger.log(Level.SEVERE, "class : " + sourceClass + ",  method : updateNewProductOnboard ::", exception);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Exception Occurred While updating Dlp new product on-board Status", new String[0]);
		}
	}
	
}

/*
 * Rejects a DLP leak-prevention policy when a channel's action does not match the lists that go
 * with it. The single method ORs twelve action and list pairings. If any pairing holds, it throws
 * DCAPIException with INVALID_ARGUMENT and an empty argument array. Otherwise it returns normally.
 */
package com.me.smp.dlp.api.v1.service.validation;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.dlp.api.v1.model.DlpPolicyBean;
import com.me.smp.dlp.core.constants.DlpLeakPreventionConstants;

import org.apache.commons.collections.CollectionUtils;

public class PolicyValidator {

    /**
     * CollectionUtils.isEmpty counts a null list as empty, so an absent list and an empty list are
     * judged the same. Example: email ALLOW_WITHIN_BOUNDARY_ID with no domains throws, and email
     * BLOCK_ID with one domain also throws. Print ALLOW_WITHIN_BOUNDARY_ID passes as long as
     * either devices or network printers is non-empty.
     */
    public void validatePolicyLeakPrevCorpBound(DlpPolicyBean policyBean) throws DCAPIException {
        // The devices list is shared by the USB and print checks. If print and USB are both
        // BLOCK_ID, devices must be empty. If USB is ALLOW_WITHIN_BOUNDARY_ID, devices must be
        // non-empty. So one list can satisfy one rule while failing another.
        if ( (policyBean.getFileAccessAction().equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getProducts()))
                || ((policyBean.getEmailAction().equals(DlpLeakPreventionConstants.NO_ACTION_ID) || policyBean.getEmailAction().equals(DlpLeakPreventionConstants.BLOCK_ID)) && !CollectionUtils.isEmpty(policyBean.getEmailDomains()))
                || (policyBean.getEmailAction().equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getEmailDomains()))
                || (policyBean.getFileUploadAction().equals(DlpLeakPreventionConstants.NO_ACTION_ID) && !CollectionUtils.isEmpty(policyBean.getBrowsers())) // browsers must be empty when file upload has no action
                || (!policyBean.getFileUploadAction().equals(DlpLeakPreventionConstants.NO_ACTION_ID) && CollectionUtils.isEmpty(policyBean.getBrowsers())) // browsers must not be empty when file upload has an action
                || (((policyBean.getFileUploadAction().equals(DlpLeakPreventionConstants.NO_ACTION_ID) || policyBean.getFileUploadAction().equals(DlpLeakPreventionConstants.BLOCK_ID)) && !CollectionUtils.isEmpty(policyBean.getWebDomains())))
                || (policyBean.getFileUploadAction().equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getWebDomains()))
                || (policyBean.getScreenCaptureAction().equals(DlpLeakPreventionConstants.BLOCK_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getProducts()))
                || (policyBean.getUsbTransferAction().equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getDevices()))
                || (policyBean.getPrintAction().equals(DlpLeakPreventionConstants.ALLOW_WITHIN_BOUNDARY_ID) && CollectionUtils.isEmpty(policyBean.getDevices()) &&  CollectionUtils.isEmpty(policyBean.getNetworkPrinters()))
                || (policyBean.getPrintAction().equals(DlpLeakPreventionConstants.BLOCK_ID) && !CollectionUtils.isEmpty(policyBean.getNetworkPrinters()) )
                || (policyBean.getPrintAction().equals(DlpLeakPreventionConstants.BLOCK_ID) && policyBean.getUsbTransferAction().equals(DlpLeakPreventionConstants.BLOCK_ID) && !CollectionUtils.isEmpty(policyBean.getDevices())))
            throw new DCAPIException(DCAPIErrorCodes.INVALID_ARGUMENT,"Dlp policy validations failed.", new String[]{});
    }

}

/*
 * Brings the DLP module up at server start through the ServiceHandlerAPI lifecycle. The
 * synchronous phase first does system-wide wiring: dependent module registration, five listener
 * registrations and the daily scheduler. It then runs per-organisation setup, which consumes
 * one-shot DLP parameters, seeds default customer params and archive settings, and writes setting
 * JSON files. The asynchronous phase runs post-PPM work driven by more one-shot parameters: custom
 * rule migration, addon disabling, and regeneration of corporate boundary and policy collection
 * files. Several steps catch and log their own exceptions; a failed addon disable or a non-numeric
 * boundary parameter ends the post-PPM sequence early.
 */
package com.me.smp.dlp.core.service.serverstartup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.ems.framework.featureflags.SecurityAddOnFlags;
import com.me.smp.common.api.v1.service.AddonService;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dataclassengine.api.v1.service.DataClassificationEngineService;
import com.me.smp.dlp.api.v1.model.AuditSettingBean;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.constants.DlpConstants;
import com.me.smp.dlp.core.filehandling.DLPDataClassFileHandling;
import com.me.smp.dlp.core.filehandling.DlpCollnFileHandling;
import com.me.smp.dlp.core.filehandling.DlpSettingFileHandling;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.DlpFileSyncService;
import com.me.smp.dlp.core.service.DlpSchedulerService;
import com.me.smp.dlp.core.service.listernerImpl.DlpCGListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpCorpBoundaryListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpDataGroupListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpPolicyListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpSoMListenerImpl;
import com.me.smp.dlp.core.util.DataClassificationUtil;
import com.me.smp.dlp.core.util.DlpLicenseUtill;
import com.me.smp.dlp.core.util.DlpOneLineLogUtil;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.dlp.core.util.DlpPolicyUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpServiceHandler implements ServiceHandlerAPI {

    /**
     * Passed as the first argument of most log messages below. LOGGER is looked up by name, so
     * every Logger.getLogger call with the same name shares this logger.
     */
    private static final String SOURCE_CLASS = DlpServiceHandler.class.getName();
    private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
    


    public void initialize() {
       
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronousInitiate() {
        // System wiring runs before organisation setup, so the listeners and the scheduler are
        // registered before handleOrg changes addon state or customer parameters.
        handleSystem();
        handleOrg();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void asynchronousInitiate() {

        LOGGER.log(Level.INFO,"Inside asynchronousInitiate of DlpServiceHandler");
            DataClassificationEngineService.ifInterruptDLPDBUpdate();

        handlePostPPMTasks();

    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {

    }


    /**
     * Order is dependent modules, then listeners, then the daily scheduler task. None of these
     * steps catches exceptions, so a failure propagates out of synchronousInitiate and handleOrg
     * is never reached.
     */
    public void handleSystem() {

        registerDependentModules();
        registerListenersForDlp();
        createDLPSchedulers();
    }

    /**
     * enableDLPAddon comes first, so any addon change requested by a pending parameter is applied
     * before the customer-info status, predefined files and JSON files are handled. The customer
     * params and archive settings steps catch their own exceptions, but the other calls here have
     * no local handler.
     */
    public void handleOrg() {
        enableDLPAddon();
        new DlpLicenseUtill().setDlpStatusInCustomerInfo();
        new DLPDataClassFileHandling().movePreDefinedFiles();
        populateDLPCustomerParams();
        prePopulateArchiveSettings();
        handleServerStartupJSONs();
        checkForSDPIntegration();
    }


    private void enableDLPAddon() {
        
    	
        // One-shot request parameter: when present, its integer value is the status passed to
        // enableAddon. It is deleted after the attempt whether or not the license check allowed
        // enabling.
        String enableDlpAddon = DlpParamUtil.getDlpParameter("enabledlpaddon");
    	
    	String resetDlpAddonStatus = DlpParamUtil.getDlpParameter("dlpAddonStatusChange");

        try {
            if (enableDlpAddon != null) {

        		// Stays 0 when the license has no server property, or when the server count is
        		// null, empty or "unlimited"; in those cases only the managed computer count goes
        		// toward the limit.
        		int noOfServers = 0;
        		boolean isServerCountPresent = new LicenseProvider().isServerPropertyPresent();
        		if (isServerCountPresent) {
        			String serverCount = LicenseProvider.getInstance().getDCLicenseAPI().getNoOfServersLicense();
        			
        			if ((serverCount != null) && (!serverCount.equalsIgnoreCase("unlimited")) && (!"".equals(serverCount))) {
        				// A non-numeric count throws here. The outer catch logs it and neither
        				// parameter is deleted, so both are read again on the next startup.
        				noOfServers = Integer.valueOf(serverCount).intValue();
        			}
        		} 
        		// Enabled when explicitly allowed, for non-"R" licenses, or when at most 250 computers and servers are managed
        		Boolean dlpaddonallowed = Boolean.valueOf(DlpParamUtil.getDlpParameter("dlpaddonallowed"));
        		// The three conditions are ORed and evaluated left to right, so the computer count
        		// is parsed only when the flag is false and the license type is "R". Example: type
        		// "R", 200 managed computers and a server count of "40" give 240 <= 250, so the
        		// addon is enabled; 230 computers and 40 servers give 270, and it is not.
        		if ((dlpaddonallowed.booleanValue()) || (
        				(!SecurityAddOnFlags.getInstance().getLicenseType().equalsIgnoreCase("R"))) || 
        				(Integer.parseInt(LicenseProvider.getInstance().getDCLicenseAPI().getNoOfComutersManaged()) + noOfServers <= 250)) {
        			DlpAddonService dlpAddonService = new DlpAddonService();
        			dlpAddonService.enableAddon("EndpointDLP", Integer.parseInt(enableDlpAddon));
        		}                

        		DlpParamUtil.deleteDlpParameter("enabledlpaddon");
        	}
    		
    		// Second one-shot parameter: its integer value is written as the EndpointDLP addon
    		// status, then the parameter is removed. It shares the try block above, so an
    		// exception in the enable step skips this step too.
    		if(resetDlpAddonStatus!=null){
    			SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
    			List<String> addonList = new ArrayList<>();
    			addonList.add("EndpointDLP");
    			securityAddonHandlerUtil.updateAddOnStatus(Integer.parseInt(resetDlpAddonStatus), addonList);
    			DlpParamUtil.deleteDlpParameter("dlpAddonStatusChange");
    		}

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, ":{0} Exception while enabling DLP Addon, "
                    + "enableAddonKey : {1} , execption : : {2} ", new Object[]{SOURCE_CLASS, enableDlpAddon, exception});
        }
    }


    /**
     * Each call creates fresh listener instances and hands them to their handlers. The
     * registration methods are static synchronized, so they serialize on the class object.
     */
    private void registerListenersForDlp() {
        registerDlpCorpBoundaryListener();
        registerDataGroupListener();
        registerDlpPolicyListener();
        registerDlpCGListener();
        registerDlpSoMListener();
    }

    private void createDLPSchedulers() {
        new DlpSchedulerService().dlpDailyTask();
    }

    private static synchronized void registerDlpCorpBoundaryListener() {
        String sourceMethod = "registerDlpCorpBoundaryListener";
        DlpCorpBoundaryListenerImpl dlpCorpBoundaryListenerImpl = new DlpCorpBoundaryListenerImpl();
        new CorpBoundaryHandler().addCorpBoundaryListener(dlpCorpBoundaryListenerImpl);
        LOGGER.log(Level.INFO, "Added Corporate Boundary Listener for DLP module /n source class : : {0} , "
                + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});

    }

    private static synchronized void registerDataGroupListener() {
        String sourceMethod = "registerDataGroupListener";
        DlpDataGroupListenerImpl dlpDataGroupListener = new DlpDataGroupListenerImpl();
        new DataGroupHandler().addDataGroupListener(dlpDataGroupListener);
        LOGGER.log(Level.INFO, "Added Data Group Listener for DLP module /n source class : : {0} , "
                + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
    }

    private static synchronized void registerDlpPolicyListener() {
        String sourceMethod = "registerDlpPolicyListener";
        DlpPolicyListenerImpl dlpPolicyListenerImpl = new DlpPolicyListenerImpl();
        new DlpPolicyHandler().addDlpPolicyListener(dlpPolicyListenerImpl);
        LOGGER.log(Level.INFO, "Added DLP Policy Listener for DLP module  /n source class : : {0} , "
                + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
    }

    private static synchronized void registerDlpCGListener() {
        String sourceMethod = "registerDlpCGListener";
        DlpCGListenerImpl dlpCGListener = new DlpCGListenerImpl();
        CustomGroupUtil.addCustomGroupListener(dlpCGListener);
        LOGGER.log(Level.INFO, "Added Custom Group listeners for DLP module /n source class : : {0} , "
                + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
    }

    private static synchronized void registerDlpSoMListener() {
        String sourceMethod = "registerDlpSoMListener";
        DlpSoMListenerImpl dlpSoMListener = new DlpSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(dlpSoMListener);
        LOGGER.log(Level.INFO, "Added SoM listeners for DLP module /n source class : : {0} , "
                + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
    }

    /**
     * Seeds three customer parameters with defaults only when they are absent, so values already
     * set survive restarts and repeated calls. MSP servers are skipped entirely. Example: if only
     * _dlp_delayInterval is missing, it alone is written as "250", and the other two keep their
     * stored values.
     */
    public static synchronized void populateDLPCustomerParams() {
        String sourceMethod = "populateDLPCustomerParams";
        try {
            if (CustomerInfoUtil.getInstance().isMSP()) {
                LOGGER.log(Level.INFO, "DLP Customer Params is skipped for MSP server : {0} : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
                return;
            }
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (CustomerParamsHandler.getInstance().getParameterValue("_dlp_installBrowserExt", customerID) == null) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_installBrowserExt", "0", customerID);
            }
            if (CustomerParamsHandler.getInstance().getParameterValue("_dlp_emailAuditConsent", customerID) == null) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_emailAuditConsent", "0", customerID);
            }
            if (CustomerParamsHandler.getInstance().getParameterValue("_dlp_delayInterval", customerID) == null) {
                CustomerParamsHandler.getInstance().addOrUpdateParameter("_dlp_delayInterval", "250", customerID);
            }
            LOGGER.log(Level.INFO, "DLP Customer Params Populated : {0} : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating Browser Extension Setting JSON File {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Writes default archive settings for the DLP event data module only when none exist for the
     * current customer, so this method leaves existing settings untouched. The defaults come from
     * a fresh AuditSettingBean map, with customerID and moduleId added before it is passed to
     * addupdateArchiveSetting.
     */
    public static synchronized void prePopulateArchiveSettings() {
        String sourceMethod = "prePopulateArchiveSettings";
        try {
            if (CustomerInfoUtil.getInstance().isMSP()) {
                LOGGER.log(Level.INFO, "DLP archive setting data is skipped for MSP server {0} : {1} ", new Object[]{SOURCE_CLASS, sourceMethod});
                return;
            }

            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (isArchiveDataNeeded(customerID)) {
                HashMap<String, Object> archiveMap = new AuditSettingBean().fetchAsMap();
                archiveMap.put("customerID", customerID);
                archiveMap.put("moduleId", AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
                DLPApiFactoryProvider.getDLPMetaDataApi().addupdateArchiveSetting(archiveMap);
            }
            // Logged on both branches, including when settings already existed and nothing was
            // written.
            LOGGER.log(Level.INFO, "DLP archive setting data Populated : {0} : {1} ", new Object[]{SOURCE_CLASS, sourceMethod});
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "{0}: Exception while creating pre-populating archive setting data {1}", new Object[]{SOURCE_CLASS, exception});
        }
    }

    /**
     * Nothing is caught here, so a failure in JSON generation propagates out of handleOrg and
     * checkForSDPIntegration does not run.
     */
    public static synchronized void handleServerStartupJSONs() {
        String sourceMethod = "handleServerStartupJSONs";
        boolean isAddOnApplicable = SecurityAddOnFlags.getInstance().isAddonApplicable("EndpointDLP");
        if (isAddOnApplicable) {
            DlpSettingFileHandling dlpSettingFileHandling = new DlpSettingFileHandling();
            dlpSettingFileHandling.generateGlobalSettingJSON();
            dlpSettingFileHandling.generateConsentSettingJSON();
            LOGGER.log(Level.INFO, "Server Startup JSON's Handled /n source class : : {0} , "
                    + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
        } else {
            LOGGER.log(Level.INFO, "Server Startup JSON's skipped /n source class : : {0} , "
                    + "source method : : {1}", new Object[]{SOURCE_CLASS, sourceMethod});
        }

    }

    /**
     * Applies only to the DLP product. The integration parameter is updated when its stored value
     * is null or exactly "false"; the comparison is case-sensitive, so "FALSE" or "true" leave it
     * unchanged.
     */
    private static void checkForSDPIntegration() {

        if (CustomerInfoUtil.isDLPProduct()) {
            String integModuleDisabled = DLPApiFactoryProvider.getDLPMetaDataApi().getIntegrationParamsValue();
            if (integModuleDisabled == null || integModuleDisabled.equals("false")) {
                DLPApiFactoryProvider.getDLPMetaDataApi().updateIntegrationParameter();
            }

        }
    }

    private static synchronized void registerDependentModules() {
        DLPApiFactoryProvider.getDLPMetaDataApi().registerACPDependentModules("EndpointDLP");
        DLPApiFactoryProvider.getDLPMetaDataApi().registerDCPDependentModules("EndpointDLP");
    }

    /**
     * True when the archive settings lookup for this customer and the DLP event data archive
     * module returns an empty collection.
     */
    private static boolean isArchiveDataNeeded(Long customerID) {
        return DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(customerID, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID).isEmpty();
    }

    /**
     * Skipped for SAS and MSP setups. Only an exception that escapes a step reaches the catch
     * below, which stops the remaining steps and records a DLP_SYSTEM_EVENT_FAILED one-line event.
     * The boundary query and regenerateDLPPolicyJson handle their own failures, so they do not
     * stop the sequence.
     */
    private void handlePostPPMTasks() {
        if (CustomerInfoUtil.isSAS() || CustomerInfoUtil.getInstance().isMSP()) {
            return;
        }
        LOGGER.log(Level.INFO, "************** DLP Post PPM startup task initiated **************");
        try {
            String migrateCustomRulesParam = DlpParamUtil.getDlpParameter("migrateCustomRules");
            // Migration runs only when the parameter equals "true" exactly; any other value,
            // including "TRUE", skips it.
            if(migrateCustomRulesParam != null && migrateCustomRulesParam.equals(Boolean.TRUE.toString()))
            {
            new DataClassificationUtil().migrateCustomRules();
            }
            disableDLPAddonPostPPM();
            regenerateBoundaryJson();
            // Null means there are no extra IDs to merge, so only the IDs read from
            // DLPPolicyDetails are used.
            regenerateDLPPolicyJson(null);
            DlpSettingFileHandling dlpSettingFileHandling = new DlpSettingFileHandling();
            // Regenerated on every post-PPM run that reaches this point, independent of the
            // one-shot parameters.
            dlpSettingFileHandling.generateGlobalSettingJSON();
            LOGGER.log(Level.INFO, "************** DLP Post PPM startup task completed **************");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "************** DLP Post PPM startup task is incomplete with exceptions **************", ex);
             DlpOneLineLogUtil.eventLog("DlpPostPPMStartupTask", "DLP_SYSTEM_EVENT_FAILED");
        }
    }

    /**
     * Disabling is judged by comparing the returned message with the exact success text. Any other
     * message is thrown as an exception and the disableDlpAddon parameter is left in place, so the
     * attempt repeats on the next run. On success the policy regeneration flag is also deleted, so
     * regenerateDLPPolicyJson then finds no flag and does nothing.
     */
    private void disableDLPAddonPostPPM() throws Exception {
        try {
            String disableAddon = DlpParamUtil.getDlpParameter("disableDlpAddon");
            if (disableAddon != null && disableAddon.equals(Boolean.TRUE.toString())) {
                String message = new AddonService().disableAddon("EndpointDLP");
                if (!message.equals("EndpointDLP Addon Disabled Successfully.")) {
                    throw new Exception(message);
                } else {
                    DlpParamUtil.deleteDlpParameter("disableDlpAddon");
                    DlpParamUtil.deleteDlpParameter("regnrtDLPPolicyJson");
                    LOGGER.log(Level.INFO, "Disabled DLP addon in post PPM startup task");
                }
            }
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Caught exception while disabling DLP addon in post PPM startup task", ex);
            // Rethrown after logging so that handlePostPPMTasks abandons the boundary, policy and
            // global setting JSON steps.
            throw ex;
        }
    }

    private void regenerateBoundaryJson() {
        String regenerateBoundaryJson = DlpParamUtil.getDlpParameter("regnrtBoundaryJson");
        // Runs only when the parameter is a positive number and the addon is enabled.
        // Long.parseLong sits outside the try, so a non-numeric value throws to
        // handlePostPPMTasks. That skips the remaining steps and leaves the parameter set.
        if (regenerateBoundaryJson != null && Long.parseLong(regenerateBoundaryJson) > 0 && CustomerInfoUtil.isDLPAddonEnabled()) {
            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            Long lastModified = Long.parseLong(regenerateBoundaryJson);
            List<Long> boundaryIds = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CorporateBoundary"));
            sq.addSelectColumn(Column.getColumn("CorporateBoundary", "BOUNDARY_ID"));
            // The stored number is matched against CorporateBoundary.MODIFIED_TIME, together with
            // the default customer's ID.
            Criteria criteria = new Criteria(Column.getColumn("CorporateBoundary", "CUSTOMER_ID"), customerId, 0);
            criteria = criteria.and(Column.getColumn("CorporateBoundary", "MODIFIED_TIME"), lastModified, 0);
            sq.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // Try-with-resources closes the DataSet and the Connection even when JSON generation
            // fails. Such a failure is only logged, and the parameter is kept.
            try (Connection con = relationalAPI.getConnection();
                    DataSet dataSet = relationalAPI.executeQuery(sq, con))
            {
                DlpCollnFileHandling dlpCollnFileHandling = new DlpCollnFileHandling();
                while (dataSet.next()) {
                    Long boundaryId = (Long) dataSet.getValue("BOUNDARY_ID");
                    // One boundary JSON is generated per selected row, and each ID is collected
                    // for the associated policy lookup.
                    dlpCollnFileHandling.generateCorpBoundaryJSON(boundaryId, customerId);
                    boundaryIds.add(boundaryId);
                }

                List<Long> policyIds = new DlpPolicyUtil().getPolicyIDsAssociated(boundaryIds, 0);
                // When a full policy regeneration is pending and the addon is enabled, the
                // per-boundary policy update is skipped. regenerateDLPPolicyJson, called next,
                // updates every policy in DLPPolicyDetails.
                if (!isParamEnabled("regnrtDLPPolicyJson")) {
                    new DlpFileSyncService().invokePolicyCollnFileUpdation(customerId, policyIds);
                }
                // The boundary parameter is deleted once its boundaries are regenerated; a pending
                // full policy regeneration flag is left for regenerateDLPPolicyJson.
                DlpParamUtil.deleteDlpParameter("regnrtBoundaryJson");
                LOGGER.log(Level.INFO, "DLP corporate boundary json has been regenerated in post PPM startup task");
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Unable to regenerate DLP corporate boundary json in post PPM startup task", ex);
            }
        } else {
            // On the skip path the parameter is deleted as well; only a failed regeneration
            // leaves it set.
            DlpParamUtil.deleteDlpParameter("regnrtBoundaryJson");
            LOGGER.log(Level.INFO, "DLP corporate boundary json regeneration is skipped in post PPM startup task");
        }
    }

    /**
     * When the flag is set, every DLP_POLICY_ID is appended to policyIdsToMerge (or to a new list
     * for null), and one collection file update is requested for the default customer. The
     * caller's list is appended to rather than replaced, so IDs it already holds can appear twice.
     * With no policy rows no update is requested, but the flag is still deleted. An exception
     * keeps the flag for the next run.
     */
    private void regenerateDLPPolicyJson(List<Long> policyIdsToMerge) {
        try {
            if (isParamEnabled("regnrtDLPPolicyJson")) {
                List<Long> policyIDs = policyIdsToMerge == null ? new ArrayList<>() : policyIdsToMerge;
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DLPPolicyDetails"));
                selectQuery.addSelectColumn(Column.getColumn("DLPPolicyDetails", "DLP_POLICY_ID"));
                DataObject policyDO = DataAccess.get(selectQuery);
                if (!policyDO.isEmpty()) {
                    Iterator policyIterator = policyDO.getRows("DLPPolicyDetails");
                    while (policyIterator.hasNext()) {
                        Row policyDetailsRow = (Row) policyIterator.next();
                        policyIDs.add((Long) policyDetailsRow.get("DLP_POLICY_ID"));
                    }
                    new DlpFileSyncService().invokePolicyCollnFileUpdation(CustomerInfoUtil.getInstance().getDefaultCustomer(), policyIDs);
                }
                DlpParamUtil.deleteDlpParameter("regnrtDLPPolicyJson");
                LOGGER.log(Level.INFO, "DLP policy json has been regenerated in post PPM startup task");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to regenerate DLP policy json in post PPM startup task", ex);
        }
    }

    /**
     * Boolean.parseBoolean accepts "true" in any case and gives false for null, so a missing
     * parameter counts as disabled. The addon must also be enabled for this to return true.
     */
    private boolean isParamEnabled(String paramName) {
        String paramValue = DlpParamUtil.getDlpParameter(paramName);
        return Boolean.parseBoolean(paramValue) && CustomerInfoUtil.isDLPAddonEnabled();
    }

    private Criteria getPolicyRegenerationCriteria() {
        Criteria criteria = new Criteria(Column.getColumn("DLPPolicyDetails", "CLIPBOARD_RESTRICTION"), DlpConstants.ENABLE, 0);
        return criteria;
    }
}

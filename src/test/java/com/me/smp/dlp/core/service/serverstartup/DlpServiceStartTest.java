package com.me.smp.dlp.core.service.serverstartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.common.core.DCProvider;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.DLPApiFactoryProvider;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.common.constants.AuditSettingConstants;
import com.me.smp.dataclassengine.api.jersey.DataClassEngineJerseyController;
import com.me.smp.dlp.api.jersey.DlpJerseyController;
import com.me.smp.dlp.api.v1.service.DlpAddonService;
import com.me.smp.dlp.core.listener.corpboundary.CorpBoundaryHandler;
import com.me.smp.dlp.core.listener.dataGroup.DataGroupHandler;
import com.me.smp.dlp.core.listener.policy.DlpPolicyHandler;
import com.me.smp.dlp.core.service.listernerImpl.DlpCGListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpCorpBoundaryListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpDataGroupListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpPolicyListenerImpl;
import com.me.smp.dlp.core.service.listernerImpl.DlpSoMListenerImpl;
import com.me.smp.dlp.core.util.DlpParamUtil;
import com.me.smp.examplehost.HostTestSupport;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** Issue 3: the module's start (DlpService) as the host runs it; each test on a fresh database and server home. */
public class DlpServiceStartTest {

    private static final CustomerParamsHandler PARAMS = CustomerParamsHandler.getInstance();

    private static boolean holds(Collection<?> listeners, Class<?> type) {
        return listeners.stream().anyMatch(type::isInstance);
    }

    private static Collection<?> moduleListeners(Class<?> handler, String field) throws Exception {
        Field list = handler.getDeclaredField(field);
        list.setAccessible(true);
        return (Collection<?>) list.get(null);
    }

    private static Path globalSettings(Path home) {
        return home.resolve("webapps/DesktopCentral/client-data/1/dlp-resources/dlp-globalsettings/dlp-globalsetting.json");
    }

    private static Row storedParam(String name) throws Exception {
        return DataAccess.get("DLPPARAMS", new Criteria(Column.getColumn("DLPPARAMS", "PARAM_NAME"), name, QueryConstants.EQUAL)).getRow("DLPPARAMS");
    }

    @Test
    public void startSeedsSettingsRegistersListenersScheduleAndControllers() throws Exception {
        Path home = HostTestSupport.freshHome();
        PARAMS.addOrUpdateParameter("_dlp_delayInterval", "500", 1L);

        DlpService service = new DlpService();
        service.synchronousCreate(null);
        service.synchronousStart();

        assertEquals("0", PARAMS.getParameterValue("_dlp_installBrowserExt", 1L));
        assertEquals("0", PARAMS.getParameterValue("_dlp_emailAuditConsent", 1L));
        assertEquals("500", PARAMS.getParameterValue("_dlp_delayInterval", 1L));

        HashMap<String, Object> archive = DLPApiFactoryProvider.getDLPMetaDataApi().getArchiveSettings(1L, AuditSettingConstants.DLP_EVENT_DATA_ARCHIVE_MODULE_ID);
        assertEquals(Boolean.FALSE, archive.get("isEnabled"));
        assertEquals(AuditSettingConstants.DEFAULT_FILE_DAYS_TO_RETAIN, archive.get("daysToRetain"));

        assertTrue(holds(CustomGroupUtil.getCustomGroupListeners(), DlpCGListenerImpl.class));
        assertTrue(holds(SoMHandler.getInstance().getSoMListeners(), DlpSoMListenerImpl.class));
        assertTrue(holds(moduleListeners(DlpPolicyHandler.class, "DLPPOLICYLISTENERLIST"), DlpPolicyListenerImpl.class));
        assertTrue(holds(moduleListeners(CorpBoundaryHandler.class, "CORPBOUNDARYLISTENERLIST"), DlpCorpBoundaryListenerImpl.class));
        assertTrue(holds(moduleListeners(DataGroupHandler.class, "DATAGROUPLISTENERLIST"), DlpDataGroupListenerImpl.class));

        // Neither applicable nor enabled: the daily task exists but does not run, and no settings JSON is written.
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        assertTrue(ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("DLPDailyTask"));
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
        assertFalse(Files.exists(globalSettings(home)));

        Set<Class<?>> controllers = new HashSet<>(DlpJerseyController.getDlpJerseyControllers());
        controllers.addAll(DataClassEngineJerseyController.getDataClassEngineJerseyControllers());
        assertEquals(8, controllers.size());
        assertEquals(controllers, JerseyControllerLoader.getInstance().getControllerClasses(DCProvider.DCAPI));
    }

    private static void setManagedComputers(int managed, int notManaged) throws Exception {
        DataAccess.delete("ManagedComputer", (Criteria) null);
        DataObject computers = SyMUtil.getPersistence().constructDataObject();
        for (int i = 0; i < managed + notManaged; i++) {
            Row computer = new Row("ManagedComputer");
            computer.set("RESOURCE_ID", 5000L + i);
            computer.set("MANAGED_STATUS", i < managed ? 61 : 62);
            computers.addRow(computer);
        }
        SyMUtil.getPersistence().add(computers);
    }

    /** DlpServiceHandler.enableDLPAddon: licence "R", no server count, so the managed computers decide. */
    @Test
    public void enableAddonParameterEnablesTheAddonOnlyUpTo250ManagedComputers() throws Exception {
        HostTestSupport.freshHome();
        setManagedComputers(251, 0);
        DlpParamUtil.updateDlpParameter("enabledlpaddon", "1");
        new DlpService().synchronousStart();
        assertFalse(CustomerInfoUtil.isDLPAddonEnabled());
        assertNull(SecurityAddonHandlerUtil.getAddOnStatus("EndpointDLP"));
        assertNull(storedParam("enabledlpaddon"));

        setManagedComputers(250, 1);
        DlpParamUtil.updateDlpParameter("enabledlpaddon", "1");
        new DlpService().synchronousStart();
        assertTrue(CustomerInfoUtil.isDLPAddonEnabled());
        assertEquals(Integer.valueOf(1), SecurityAddonHandlerUtil.getAddOnStatus("EndpointDLP"));
        assertEquals("true", PARAMS.getParameterValue("DLP_ADDON_ENABLED", 1L));
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getSchedulerAPI().isSchedulerEnabled("DLPDailyTask"));
        assertNull(storedParam("enabledlpaddon"));
    }

    @Test
    public void asyncStartRegeneratesPolicyJsonOnlyWhileTheAddonIsEnabledAndWritesGlobalSettings() throws Exception {
        Path home = HostTestSupport.freshHome();
        DlpService service = new DlpService();
        service.synchronousCreate(null);
        service.synchronousStart();
        DlpParamUtil.updateDlpParameter("regnrtDLPPolicyJson", "true");
        assertFalse(Files.exists(globalSettings(home)));

        service.asynchronousStart();
        assertEquals("true", storedParam("regnrtDLPPolicyJson").get("PARAM_VALUE"));
        JSONObject global = new JSONObject(new String(Files.readAllBytes(globalSettings(home)), "UTF-8"));
        assertEquals(250L, global.getLong("delayInterval"));
        assertEquals(5, global.getJSONArray("justificationInfo").length());

        new DlpAddonService().enableAddon("EndpointDLP", 1);
        service.asynchronousStart();
        assertNull(storedParam("regnrtDLPPolicyJson"));
    }
}

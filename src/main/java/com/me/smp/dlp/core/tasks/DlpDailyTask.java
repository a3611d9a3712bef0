/*
 * Runs the daily DLP maintenance job, but only when the DLP add-on is enabled and the server is
 * not in demo mode. It first cleans up the event audit report, then removes unassociated
 * data-class files. Each step has its own try/catch, so a failed report cleanup is logged and file
 * removal still runs.
 */
package com.me.smp.dlp.core.tasks;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.smp.dlp.core.filehandling.DLPDataClassFileHandling;
import com.me.smp.dlp.core.service.handler.EventAuditReportHandler;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DlpDailyTask implements SchedulerExecutionInterface
{
    private static final Logger LOGGER = Logger.getLogger("DlpEventsLogger");
    @Override
    public void executeTask(final Properties props)
    {
        // The add-on check comes first, so the demo-mode check is only reached when the add-on is
        // enabled.
        if (!CustomerInfoUtil.isDLPAddonEnabled()) {
            LOGGER.log(Level.INFO, "DLP Daily tasks SKIPPED : DLP Addon disabled");
        }
        else if(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            LOGGER.log(Level.FINE, "DLP Daily tasks SKIPPED : Demo mode");
        }
        else
        {
            LOGGER.log(Level.INFO, "DLP Daily tasks STARTED");
            // Report cleanup always runs before file removal, and the log line between them marks
            // the handover.
            cleanupEventReport();
            LOGGER.log(Level.INFO, "DLP Daily tasks - Completed: Cleanup report, Starting: Unassociated file removal");
            removeUnassociatedFiles();
            LOGGER.log(Level.INFO, "DLP Daily tasks ENDED");
        }
    }
    /**
     * Any exception is logged as SEVERE and swallowed, so executeTask carries on to the next step.
     */
    private void cleanupEventReport() {
        try {
            final EventAuditReportHandler eventAuditReportHandler = new EventAuditReportHandler();
            eventAuditReportHandler.cleanUpEventReport();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " DlpDailyTask :: cleanupEventReport : Error - ", ex);
        }
    }
    /**
     * Failures are logged and swallowed here too, so executeTask always returns normally.
     */
    private void removeUnassociatedFiles() {
        try
        {
            DLPDataClassFileHandling dlpDataClassFileHandling = new DLPDataClassFileHandling();
            dlpDataClassFileHandling.removeUnassociatedFiles();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " DlpDailyTask :: removeUnassociatedFiles : Error - ", ex);
        }
    }
}

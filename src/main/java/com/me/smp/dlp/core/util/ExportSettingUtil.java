/*
 * For DLP products, moves both the on-demand and the scheduled export redact type from 0 to 1,
 * leaving any other existing value untouched.
 */
package com.me.smp.dlp.core.util;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.export.ExportSettingsUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportSettingUtil {
	private static final Logger LOGGER = Logger.getLogger("DataLossPreventionLogger");
	private static final String SOURCE_CLASS = ExportSettingUtil.class.getName();

	public void updateExportSettings() {
		String sourceMethod = "updateExportSetting";
		try {
			if (CustomerInfoUtil.isDLPProduct()) {

				final int redactionType = ExportSettingsUtil.getRedactTypeOfExportSettings();
				if (redactionType == 0) {
					int IResult = ExportSettingsUtil.setRedactTypeOfExportSettings(1);
					// A return code other than 3001 is only logged at INFO; the method goes on to
					// the scheduled setting and still logs success below.
					if (IResult != 3001) {
						LOGGER.log(Level.INFO,
								"{0} {1} File write not successful while updating Redact Type in Export Setting",
								new Object[] { SOURCE_CLASS, sourceMethod });
					}
				}

				final int scheduleRedactionType = ExportSettingsUtil.getScheduleExportRedactType();
				if (scheduleRedactionType == 0) {
					int IResult = ExportSettingsUtil.setScheduleReportRedactType(1);
					if (IResult != 3001) {
						LOGGER.log(Level.INFO,
								"{0} {1} File write not successful while updating Redact Type in Schedule Export Setting",
								new Object[] { SOURCE_CLASS, sourceMethod });
					}
				}
			}
			// Logged on every path without an exception, including non-DLP products where nothing
			// changed; exceptions are logged at SEVERE and not rethrown, so callers never see a
			// failure.
			LOGGER.log(Level.INFO, "{0} {1} Export Setting Updated", new Object[] { SOURCE_CLASS, sourceMethod });
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " {0} {1} Exception :: {2}", new Object[] { SOURCE_CLASS, sourceMethod, e });
		}
	}
}

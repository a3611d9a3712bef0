// Stand-in for the host server's e-mail alert sender; builds the alert through the module's data class bound in dlp-module.properties (mail.alert.<alertType>=<class>) and "sends" it by writing the mail as a file under <server.home>/mails/.
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.persistence.DataObject;
import com.me.smp.examplehost.HostConfig;
import com.me.smp.examplehost.HostDb;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCEMailAlertsHandler {
    private static final Logger LOGGER = Logger.getLogger(DCEMailAlertsHandler.class.getName());
    private static final DCEMailAlertsHandler INSTANCE = new DCEMailAlertsHandler();
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private final AtomicLong sequence = new AtomicLong();

    public static DCEMailAlertsHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the alert: when a data class is bound to alertType it builds the alert's DataObject and
     * XML data file (<name>.xml next to the mail) and the mail carries that XML; otherwise the mail
     * carries the alert JSON. The mail file <name>.mail holds the alert type, module, recipients
     * (the alert's "Email"), subject and body. Failures are logged, not thrown (as a mail send).
     */
    public void sendEMailAlerts(String alertType, String module, JSONObject data) {
        try {
            Path mailsDir = HostDb.serverHome().resolve("mails");
            Files.createDirectories(mailsDir);
            String baseName = LocalDateTime.now().format(FILE_TIME) + "-" + sequence.incrementAndGet() + "-" + safe(alertType);

            String subject = alertType;
            String body;
            String dataClass = HostConfig.get("mail.alert." + alertType);
            if (dataClass != null && !dataClass.trim().isEmpty()) {
                DCEMailAlertData alertData = (DCEMailAlertData) Class.forName(dataClass.trim()).getDeclaredConstructor().newInstance();
                DataObject alertDO = alertData.createEmailAlertDO(data, null);
                Path xmlFile = mailsDir.resolve(baseName + ".xml");
                if (!alertData.generateXMLDataFile(xmlFile.toString(), alertDO) || !Files.exists(xmlFile)) {
                    LOGGER.log(Level.WARNING, "mail alert {0}: no XML data file was generated, mail not sent", alertType);
                    return;
                }
                body = new String(Files.readAllBytes(xmlFile), StandardCharsets.UTF_8);
                if (alertData.mailSubject != null) {
                    subject = alertData.mailSubject;
                }
            } else {
                body = data == null ? "" : data.toString(2);
            }

            String recipients = data == null ? "" : data.optString("Email", "");
            StringBuilder mail = new StringBuilder();
            mail.append("Alert-Type: ").append(alertType).append('\n');
            mail.append("Module: ").append(module).append('\n');
            mail.append("To: ").append(recipients).append('\n');
            mail.append("Subject: ").append(subject).append('\n');
            mail.append("Date: ").append(OffsetDateTime.now()).append('\n');
            mail.append('\n');
            mail.append(body);
            Path mailFile = mailsDir.resolve(baseName + ".mail");
            Files.write(mailFile, mail.toString().getBytes(StandardCharsets.UTF_8));
            LOGGER.log(Level.INFO, "mail alert {0} written to {1}", new Object[] {alertType, mailFile});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "mail alert " + alertType + " could not be sent", e);
        }
    }

    private static String safe(String name) {
        return name == null ? "alert" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}

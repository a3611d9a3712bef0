package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Sensitive-event notification settings. Jackson reads and writes it wrapped as
 * {"notificationSettings": {...}}. mailIds is the stored mail ID list as one string.
 */
@JsonTypeName("notificationSettings")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationSettingBean {

    /**
     * Kept as one string as stored; this bean neither splits nor checks the mail IDs.
     */
    private String mailIds;

    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }
}

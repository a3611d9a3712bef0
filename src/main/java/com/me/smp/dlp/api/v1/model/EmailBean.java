/*
 * Carries one e-mail event's fields for output: the sender, the recipients, the subject, body,
 * send time, status and attachment list. Each field is set through its setter before Jackson
 * writes the bean. There is no JsonIgnoreProperties annotation here, unlike the request beans,
 * because this bean is only written.
 */
package com.me.smp.dlp.api.v1.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * One e-mail DLP event, written wrapped as {"emailDetail": {...}}. Response only.
 */
@JsonTypeName("emailDetail")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class EmailBean {

    /**
     * Jackson takes the key detailID from the getter, keeping the capital ID.
     */
    private Long detailID;
    private String resourceName;
    /**
     * from, to, cc and bcc are each one string; this class neither splits nor checks the addresses
     * in them.
     */
    private String from;
    private String to;
    private String bcc;
    private String cc;
    private String subject;
    /**
     * Subject and body are kept in full; nothing here shortens them.
     */
    private String body;
    private String emailSentBy;
    /**
     * A Long object, so a send time that was never set stays null rather than 0.
     */
    private Long emailSentTime;
    private String emailStatus;
    /**
     * The getter returns the stored list itself, so a caller that changes it changes this bean.
     */
    private List<String> attachment;

    public Long getDetailID() {
        return detailID;
    }

    public void setDetailID(Long detailID) {
        this.detailID = detailID;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEmailSentBy() {
        return emailSentBy;
    }

    public void setEmailSentBy(String emailSentBy) {
        this.emailSentBy = emailSentBy;
    }

    public Long getEmailSentTime() {
        return emailSentTime;
    }

    public void setEmailSentTime(Long emailSentTime) {
        this.emailSentTime = emailSentTime;
    }

    public String getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(String emailStatus) {
        this.emailStatus = emailStatus;
    }

    public List<String> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<String> attachment) {
        this.attachment = attachment;
    }
}

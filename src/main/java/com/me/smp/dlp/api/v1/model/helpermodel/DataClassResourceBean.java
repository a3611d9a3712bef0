/*
 * Carries one false-positive report between JSON and code: Jackson binds it through the implicit
 * no-arg constructor and the setters, writes it through the getters, and skips unknown properties
 * when reading. The class checks nothing itself, so which of the file and mail fields apply is up
 * to the code that fills and reads it.
 */
package com.me.smp.dlp.api.v1.model.helpermodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One false-positive report of a data rule on a computer. cardType is 0 for a file event and 1 for an
 * e-mail event, which also fills the mail fields; the flags are primitive booleans.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataClassResourceBean {

    private String resourceName;
    private Long eventTime;
    /**
     * This count is a Long, while the counts in the other beans here are Integer.
     */
    private Long occurrenceCount;
    private String sourceName;
    /**
     * cardType is boxed, so a report without a card type holds null here. Nothing in the class
     * ties this value to the mail fields, so callers must keep them consistent.
     */
    private Integer cardType;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    /**
     * emailBodySensitive is a primitive, so when it is absent from the JSON or never set it stays
     * false, never null. The is-prefixed getter gives the JSON property emailBodySensitive.
     */
    private boolean emailBodySensitive;
    private String fileName;
    /**
     * Like emailBodySensitive, overridden is false by default and is written as the overridden
     * property.
     */
    private boolean overridden;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public Long getEventTime() {
        return eventTime;
    }

    public void setEventTime(Long eventTime) {
        this.eventTime = eventTime;
    }

    public Long getOccurrenceCount() {
        return occurrenceCount;
    }

    public void setOccurrenceCount(Long occurrenceCount) {
        this.occurrenceCount = occurrenceCount;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Integer getCardType() {
        return cardType;
    }

    public void setCardType(Integer cardType) {
        this.cardType = cardType;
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

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isEmailBodySensitive() {
        return emailBodySensitive;
    }

    public void setEmailBodySensitive(boolean emailBodySensitive) {
        this.emailBodySensitive = emailBodySensitive;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isOverridden() {
        return overridden;
    }

    public void setOverridden(boolean overridden) {
        this.overridden = overridden;
    }
}

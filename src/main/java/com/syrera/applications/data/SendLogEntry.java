/*
 * Models one record of a message sent to a user about a work item, identified by a composite
 * SendLogKey plus the time it was sent. Equality, hashing and the four field getters all delegate
 * to the key, so the timestamp never affects identity.
 */
package com.syrera.applications.data;

import java.util.Date;

public class SendLogEntry {
    private SendLogKey id;

    private Date sentTimestamp;

    /**
     * Protocol and type constants are plain strings meant to fill the key's messageProtocol and
     * messageType fields.
     */
    public static final String PROTOCOL_SMS = "sms";
    public static final String PROTOCOL_RSS = "rss";
    public static final String PROTOCOL_EMAIL = "email";
    public static final String PROTOCOL_HTML = "html";

    public static final String TYPE_TASK = "task";
    public static final String TYPE_STATUS = "status";


    /**
     * Delegates to the key, so entries whose keys are equal hash alike whatever their timestamps.
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof SendLogEntry) {
            SendLogEntry o = (SendLogEntry) other;
            return (this.id.equals(o.getId()));
        }
        return false;
    }

    /**
     * Builds the key from the four parts; a null timestamp is later replaced with the current time
     * by setSentTimestamp.
     */
    public SendLogEntry(String username,
                        String workitemId,
                        String messageProtocol,
                        String messageType,
                        Date sentTimestamp) {
        this(new SendLogKey(username, workitemId, messageProtocol, messageType), sentTimestamp);
    }

    public SendLogEntry(String username,
                        String workitemId,
                        String messageProtocol,
                        String messageType) {
        this(username, workitemId, messageProtocol, messageType, null);
    }

    public SendLogEntry(SendLogKey sendLogKey, Date date) {
        this.setId(sendLogKey);
        this.setSentTimestamp(date);
    }
    /**
     * Leaves id and timestamp null, so hashCode, equals and the field getters need setId before
     * use.
     */
    public SendLogEntry() {}

    public SendLogKey getId() {
        return id;
    }

    public Date getSentTimestamp() {
        return sentTimestamp;
    }

    public void setId(SendLogKey id) {
        this.id = id;
    }

    // A missing timestamp defaults to the current time.
    public void setSentTimestamp(Date sentTimestamp) {
        if(sentTimestamp == null) {
            sentTimestamp = new Date();
        }
        this.sentTimestamp = sentTimestamp;
    }

    public String getUsername() {
        return this.id.getUsername();
    }
    public String getWorkitemId() {
        return this.id.getWorkitemId();
    }
    public String getMessageProtocol() {
        return this.id.getMessageProtocol();
    }

    public String getMessageType() {
        return this.id.getMessageType();
    }
}

/*
 * Composite key of username, work item id, message protocol and message type that identifies a
 * sent-message record. Equality and hashing compare all four fields null-aware, so keys built from
 * the same strings match even if some are null. It is Serializable and has a no-arg constructor,
 * letting it be filled through setters after creation.
 */
package com.syrera.applications.data;

import java.io.Serializable;

public class SendLogKey implements Serializable {
    private String username;

    private String workitemId;

    private String messageProtocol;

    private String messageType;

    public SendLogKey() {

    }

    public SendLogKey(String username,
                      String workitemId,
                      String messageProtocol,
                      String messageType) {
        this.setUsername(username);
        this.setWorkitemId(workitemId);
        this.setMessageProtocol(messageProtocol);
        this.setMessageType(messageType);
    }

    /**
     * Weights the field hashes 23, 13, 5 and 1 and treats null as 0. For example, a key with all
     * four fields null hashes to 0, and one differing only in protocol shifts the sum by 23 times
     * that string's hash.
     */
    @Override
    public int hashCode() {
        return (messageProtocol == null ? 0 : messageProtocol.hashCode()) * 23 +
            (messageType == null ? 0 : messageType.hashCode()) * 13 +
            (username == null ? 0 : username.hashCode()) * 5 +
            (workitemId == null ? 0 : workitemId.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof SendLogKey) {
            SendLogKey o = (SendLogKey) other;
            // Each field matches when both references are identical (which covers both null) or
            // when this side is non-null and equals the other side. A null here against a non-null
            // there fails both tests.
            return ((this.messageType == o.getMessageType() ||
                (this.messageType != null && this.messageType.equals(o.getMessageType()))) &&
                (this.messageProtocol == o.getMessageProtocol() ||
                    (this.messageProtocol != null && this.messageProtocol.equals(o.getMessageProtocol()))) &&
                (this.username == o.getUsername() ||
                    (this.username != null && this.username.equals(o.getUsername()))) &&
                (this.workitemId == o.getWorkitemId() ||
                    (this.workitemId != null && this.workitemId.equals(o.getWorkitemId()))));
        }
        return false;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setWorkitemId(String workitemId) {
        this.workitemId = workitemId;
    }

    public void setMessageProtocol(String messageProtocol) {
        this.messageProtocol = messageProtocol;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getUsername() {
        return username;
    }

    public String getWorkitemId() {
        return workitemId;
    }

    public String getMessageProtocol() {
        return messageProtocol;
    }

    public String getMessageType() {
        return messageType;
    }
}

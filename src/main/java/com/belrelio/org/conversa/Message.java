/*
 * Bean stored at each key under a conversation's messages node; Firebase maps it through the
 * no-argument constructor and the getters and setters. Text messages carry the sender's encrypted
 * text under a language name, while media messages use their type as the map key. The read
 * property is the one MessageConversationsActivity sets directly through the child named read.
 */
package com.belrelio.org.conversa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One message. messageText maps a language name, or Image, Audio or Video, to the text or the
 * media link.
 */
public class Message implements Serializable {

    Map<String, String> messageText = new HashMap<>();
    String messageType, sentBy, timestamp;
    /**
     * Written false when sent; the conversation screen sets it true when someone other than the
     * sender views it.
     */
    boolean read;

    public Message() {
    }

    public Message(Map<String, String> messageText, String messageType, String sentBy, String timestamp, boolean read) {
        setMessageText(messageText);
        setMessageType(messageType);
        setSentBy(sentBy);
        setTimestamp(timestamp);
        setRead(read);
    }

    public Map<String, String> getMessageText() {
        return messageText;
    }

    public void setMessageText(Map<String, String> messageText) {
        this.messageText = messageText;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}

/*
 * Holds a conversation's messages node as a map from message key to Message, so the whole node
 * reads back in one getValue call.
 */
package com.belrelio.org.conversa;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages of a conversation, by their keys.
 */
public class Conversations implements Serializable {

    Map<String, Message> messages = new HashMap<>();

    public Conversations() {
    }

    public Map<String, Message> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, Message> messages) {
        this.messages = messages;
    }
}

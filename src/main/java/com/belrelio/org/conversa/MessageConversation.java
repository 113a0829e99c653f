/*
 * Serializable holder pairing a Conversations object with a conversation ID, both reachable
 * through getters and setters. Java serialization also requires the Conversations type to be
 * serializable, or writing this object fails.
 */
package com.belrelio.org.conversa;

import java.io.Serializable;

public class MessageConversation implements Serializable {

    /**
     * The field initializer means every constructor starts from a non-null, fresh Conversations.
     */
    Conversations conversations = new Conversations();
    String conversationID;

    public MessageConversation() {
    }

    public MessageConversation(Conversations conversations, String conversationID) {
        this.setConversations(conversations);
        this.setConversationID(conversationID);
    }


    /**
     * Passes the field to its own setter, so the object keeps the fresh Conversations from the
     * field initializer.
     */
    public MessageConversation(String conversationID) {
        this.setConversations(conversations);
        this.setConversationID(conversationID);
    }

    public Conversations getConversations() {
        return conversations;
    }

    public void setConversations(Conversations conversations) {
        this.conversations = conversations;
    }

    public String getConversationID() {
        return conversationID;
    }


    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }
}

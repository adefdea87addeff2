/*
 * Maps a response's status and messages text to and from JSON through the Jackson annotations on
 * its getters. Here messages is a single string, unlike the list in ErrorDTO, and both fields
 * start null.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseDTO {
    private String status;
    private String messages;

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("messages")
    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }
}

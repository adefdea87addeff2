/*
 * Maps an error response whose messages key holds a list of objects, each carrying a description,
 * onto the nested ErrorMessage class.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ErrorDTO {
    /**
     * Starts as an empty list, so the getter returns null only after setMessages has been given
     * null.
     */
    private List<ErrorMessage> messages = new ArrayList<>();

    @JsonProperty("messages")
    public List<ErrorMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ErrorMessage> messages) {
        this.messages = messages;
    }

    public static class ErrorMessage {
        private String description;

        @JsonProperty("description")
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}

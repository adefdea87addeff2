/*
 * Wraps one email string under the JSON key email, so it maps to a one-field object.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Email {
    private String email;

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}

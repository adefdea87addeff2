/*
 * Reads the "user" object of a reply into a User, alongside BaseDTO's fields.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserDTO extends BaseDTO {
    private User user;

    @JsonProperty("user")
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}

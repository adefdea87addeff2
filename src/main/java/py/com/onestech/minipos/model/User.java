/*
 * Holds a user's id and token, mapped from the keys "id" and "user_token".
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class User {
    /**
     * Boxed Long, so a reply without an id leaves it null.
     */
    private Long id;
    private String userToken;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("user_token")
    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}

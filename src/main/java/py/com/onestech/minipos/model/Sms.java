/*
 * Holds a phone number that Jackson reads and writes under the JSON property phone_number.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Sms{
    private String phone;


    @JsonProperty("phone_number")
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

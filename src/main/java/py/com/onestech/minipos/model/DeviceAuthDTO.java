/*
 * Adds a commerce id to BaseDTO's fields, which Jackson serializes under the JSON name
 * commerce_id.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceAuthDTO extends BaseDTO {
    private int commerceId;

    @JsonProperty("commerce_id")
    public int getCommerceId() {
        return commerceId;
    }

    public void setCommerceId(int commerceId) {
        this.commerceId = commerceId;
    }
}

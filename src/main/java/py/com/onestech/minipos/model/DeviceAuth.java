/*
 * Carries a device's registration record to and from JSON through Jackson, with each getter mapped
 * to a snake_case key such as phone_id or commerce_id. The numeric fields other than user_id are
 * boxed Longs that stay null when absent, and device_type nests a DeviceType object.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceAuth {
    /**
     * Field names mix snake_case and camelCase; the JSON keys come from the getter annotations,
     * not from these names.
     */
    private String phone_id;
    /**
     * Primitive, so a record that never sets it reads 0 rather than null.
     */
    private long user_id;
    private String device_id;
    private Long commerceId;
    private Long branchId;
    private DeviceType deviceType;
    private Long id;
    private Long deviceKey;

    @JsonProperty("phone_id")
    public String getPhoneId() {
        return phone_id;
    }

    public void setPhoneId(String phoneId) {
        this.phone_id = phoneId;
    }

    @JsonProperty("user_id")
    public long getUserId() {
        return user_id;
    }

    public void setUserId(long userId) {
        this.user_id = userId;
    }

    @JsonProperty("device_id")
    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }


    @JsonProperty("branch_id")
    public Long getBranchId() {
        return branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    @JsonProperty("commerce_id")
    public Long getCommerceId() {
        return commerceId;
    }

    public void setCommerceId(Long commerceId) {
        this.commerceId = commerceId;
    }

    @JsonProperty("device_type")
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("device_key")
    public Long getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(Long deviceKey) {
        this.deviceKey = deviceKey;
    }
}

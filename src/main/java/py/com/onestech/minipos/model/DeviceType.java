/*
 * Maps a device type's id and name to the JSON keys id and name; DeviceAuth nests it under
 * device_type.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceType {
    private Long id;
    private String name;

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

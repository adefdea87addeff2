/*
 * Keeps address and name fixed after construction, while serial has no constructor argument and is
 * the only settable field.
 */
package py.com.onestech.minipos.model;

/**
 * A bonded reader: its Bluetooth address and name, and the serial it reports once opened.
 */
public class Device {
    private String address;
    private String name;
    private String serial = "";

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}

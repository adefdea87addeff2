/*
 * Holds a payment reply, a numeric id and a TLV cryptogram string, read from the keys "id" and
 * "tlv_response_cryptogram".
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentResponse {
    /**
     * Primitive long, so a reply without an id reads as 0.
     */
    private long id;
    private String tlvResponseCryptogram;

    @JsonProperty("id")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonProperty("tlv_response_cryptogram")
    public String getTlvResponseCryptogram() {
        return tlvResponseCryptogram;
    }

    public void setTlvResponseCryptogram(String tlvResponseCryptogram) {
        this.tlvResponseCryptogram = tlvResponseCryptogram;
    }
}

/*
 * Wraps a Payment so that it serializes as an object under the single "payment" key.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentDTO {
    private Payment payment;

    @JsonProperty("payment")
    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}

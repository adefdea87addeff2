/*
 * Reads the "payment" object of a reply into a PaymentResponse, alongside whatever fields BaseDTO
 * declares.
 */
package py.com.onestech.minipos.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentResponseDTO extends BaseDTO {
    private PaymentResponse payment;

    @JsonProperty("payment")
    public PaymentResponse getPayment() {
        return payment;
    }

    public void setPayment(PaymentResponse payment) {
        this.payment = payment;
    }
}

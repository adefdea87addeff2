/*
 * Callback set for a payment transaction. PaymentServiceImp reports success with the
 * PaymentResponse, reports general failures, and reports unauthorized HTTP replies separately
 * through onUnAuthorized.
 */
package py.com.onestech.minipos.networking.interfaces;

import py.com.onestech.minipos.model.PaymentResponse;

public interface ITransactionListener {

    void onTransactionStart();

    void onTransactionSuccess(PaymentResponse response);

    void onTransactionFailure(String message);

    void onTransactionCancelled();

    void onUnAuthorized(String message);

}

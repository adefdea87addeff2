/*
 * Submits a payment to the server and routes the result to an ITransactionListener. createPayment
 * wraps the Payment in a PaymentDTO and posts it through the Retrofit service built from token and
 * email. It handles the asynchronous reply in three ways: success with the returned payment,
 * unauthorized when the HTTP code equals ConfigHelper.HTTP_UNAUTHORIZED, and failure otherwise.
 */
package py.com.onestech.minipos.networking.services;

import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.model.Payment;
import py.com.onestech.minipos.model.PaymentDTO;
import py.com.onestech.minipos.model.PaymentResponseDTO;
import py.com.onestech.minipos.networking.interfaces.ITransactionListener;
import py.com.onestech.minipos.util.API;
import py.com.onestech.minipos.util.ConfigHelper;
import py.com.onestech.minipos.util.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentServiceImp {

    private static PaymentServiceImp instance;

    public static PaymentServiceImp getInstance() {
        if (instance == null) {
            instance = new PaymentServiceImp();
        }
        return instance;
    }

    public void createPayment(
        final ITransactionListener callback,
        Payment payment,
        String token,
        String email
    ) {
        // The Payment is sent nested inside a PaymentDTO, which is the body type that
        // createPayment in APIService declares.
        PaymentDTO paymentDTO = new PaymentDTO();
        paymentDTO.setPayment(payment);

        Call<PaymentResponseDTO> service = API.get().getRetrofitService(token, email).createPayment(paymentDTO);
        service.enqueue(new Callback<PaymentResponseDTO>() {
            @Override
            public void onResponse(Call<PaymentResponseDTO> call, Response<PaymentResponseDTO> response) {
                if (response.isSuccessful()) {
                    PaymentResponseDTO data = response.body();

                    // Only a "success" status in the body reports the returned payment; any other
                    // body is a failure with its messages.
                    if (data != null && "success".equals(data.getStatus())) {
                        callback.onTransactionSuccess(data.getPayment());
                    } else {
                        // A null body or null messages both give an empty failure message instead
                        // of null.
                        callback.onTransactionFailure(data != null && data.getMessages() != null ? data.getMessages() : "");
                    }
                } else {
                    String errorAPI = "";
                    if (response.errorBody() != null) {
                        ErrorDTO error = ErrorUtils.parseError(response);
                        if (error.getMessages().size() > 0) {
                            errorAPI = error.getMessages().get(0).getDescription();
                        }
                    }
                    // The status code alone picks the callback. A code equal to
                    // ConfigHelper.HTTP_UNAUTHORIZED goes to onUnAuthorized, and every other
                    // non-2xx code goes to onTransactionFailure, both with the same parsed text.
                    if (response.code() == ConfigHelper.HTTP_UNAUTHORIZED) {
                        callback.onUnAuthorized(errorAPI);
                    } else {
                        callback.onTransactionFailure(errorAPI);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentResponseDTO> call, Throwable t) {
                // Network errors and replies that cannot be converted are reported as ordinary
                // transaction failures, not as unauthorized.
                callback.onTransactionFailure(t.getMessage());
            }
        });
    }
}

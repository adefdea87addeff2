/*
 * Sends a payment's voucher by email or by SMS to the payment's notification route and reports the
 * result to an ICallbackListener. Both methods follow the same path: wrap the destination in its
 * request body, build the Retrofit service from token and email, enqueue the call, and map the
 * reply. Any 2xx reply counts as success. Other replies report the first error description, and
 * network failures report the throwable's message.
 */
package py.com.onestech.minipos.networking.services;

import py.com.onestech.minipos.model.BaseDTO;
import py.com.onestech.minipos.model.Email;
import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.model.Sms;
import py.com.onestech.minipos.networking.interfaces.ICallbackListener;
import py.com.onestech.minipos.util.API;
import py.com.onestech.minipos.util.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationImp {

    private static NotificationImp instance;

    public static NotificationImp getInstance() {
        if (instance == null) {
            instance = new NotificationImp();
        }
        return instance;
    }

    /**
     * emailData is the address that receives the voucher, while email goes with token to build the
     * service; swapping the two would send the request to the wrong address.
     */
    public void sendEmailVoucher(
        final ICallbackListener callback,
        String emailData,
        int paymentId,
        String token,
        String email
    ) {
        Email emailVoucher = new Email();
        emailVoucher.setEmail(emailData);

        // paymentId fills {id}, so payment 17 is posted to payments/17/email-notification.
        Call<BaseDTO> service = API.get()
            .getRetrofitService(token, email)
            .sendNotificationByEmail(paymentId, emailVoucher);

        service.enqueue(new Callback<BaseDTO>() {
            @Override
            public void onResponse(Call<BaseDTO> call, Response<BaseDTO> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // Stays empty when the error body is missing or has no messages; otherwise it
                    // takes the first message's description.
                    String errorAPI = "";
                    if (response.errorBody() != null) {
                        ErrorDTO error = ErrorUtils.parseError(response);
                        if (error.getMessages().size() > 0) {
                            errorAPI = error.getMessages().get(0).getDescription();
                        }
                    }
                    callback.onError(errorAPI);
                }
            }

            @Override
            public void onFailure(Call<BaseDTO> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Works like sendEmailVoucher, but the body carries a phone number and the post goes to the
     * SMS notification route.
     */
    public void sendSmsVoucher(
        final ICallbackListener callback,
        String phone,
        int paymentId,
        String token,
        String email
    ) {
        Sms smsVoucher = new Sms();
        smsVoucher.setPhone(phone);

        Call<BaseDTO> service = API.get()
            .getRetrofitService(token, email)
            .sendNotificationBySMS(paymentId, smsVoucher);

        service.enqueue(new Callback<BaseDTO>() {
            @Override
            public void onResponse(Call<BaseDTO> call, Response<BaseDTO> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    String errorAPI = "";
                    if (response.errorBody() != null) {
                        ErrorDTO error = ErrorUtils.parseError(response);
                        // With several messages in the error body, only the first one's
                        // description reaches the callback.
                        if (error.getMessages().size() > 0) {
                            errorAPI = error.getMessages().get(0).getDescription();
                        }
                    }
                    callback.onError(errorAPI);
                }
            }

            @Override
            public void onFailure(Call<BaseDTO> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }
}

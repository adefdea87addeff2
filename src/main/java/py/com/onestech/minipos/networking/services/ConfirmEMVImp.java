/*
 * Sends an EMV confirmation for a payment id and reports the result to an ICallbackListener.
 * Callers get the shared instance from getInstance, then pass the token and email that API uses to
 * build the Retrofit service. The request runs asynchronously, so the result arrives later in
 * Retrofit's callback, not when confirmEMV returns.
 */
package py.com.onestech.minipos.networking.services;

import py.com.onestech.minipos.model.BaseDTO;
import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.networking.interfaces.ICallbackListener;
import py.com.onestech.minipos.util.API;
import py.com.onestech.minipos.util.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmEMVImp {

    private static ConfirmEMVImp instance;

    public static ConfirmEMVImp getInstance() {
        if (instance == null) {
            instance = new ConfirmEMVImp();
        }
        return instance;
    }

    public void confirmEMV(
        final ICallbackListener callback,
        long paymentId,
        String token,
        String email
    ) {
        Call<BaseDTO> service = API.get()
            .getRetrofitService(token, email)
            .confirmEMV(paymentId);

        service.enqueue(new Callback<BaseDTO>() {
            @Override
            public void onResponse(Call<BaseDTO> call, Response<BaseDTO> response) {
                if (response.isSuccessful()) {
                    BaseDTO data = response.body();

                    // A 2xx reply still counts as an error unless the body's status is exactly
                    // "success"; otherwise the body's messages become the error text.
                    if (data.getStatus().equals("success")) {
                        callback.onSuccess();
                    } else {
                        callback.onError(data.getMessages());
                    }
                } else {
                    // Stays empty when there is no error body or when it holds no messages;
                    // otherwise it takes the first message's description.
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
}

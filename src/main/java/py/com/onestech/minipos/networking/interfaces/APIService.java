/*
 * Declares the Retrofit endpoints the app calls: login, device authentication, payment creation,
 * EMV confirmation, and voucher notification by email or SMS. Paths come from the UserRoutes and
 * PaymentRoutes constants, and each {id} segment is filled from the @Path argument. Each method
 * returns a Call that has not run yet; the service classes enqueue it so it runs asynchronously.
 */
package py.com.onestech.minipos.networking.interfaces;

import py.com.onestech.minipos.model.BaseDTO;
import py.com.onestech.minipos.model.DeviceAuth;
import py.com.onestech.minipos.model.DeviceAuthDTO;
import py.com.onestech.minipos.model.Email;
import py.com.onestech.minipos.model.Login;
import py.com.onestech.minipos.model.PaymentDTO;
import py.com.onestech.minipos.model.PaymentResponseDTO;
import py.com.onestech.minipos.model.Sms;
import py.com.onestech.minipos.model.UserDTO;
import py.com.onestech.minipos.networking.routes.PaymentRoutes;
import py.com.onestech.minipos.networking.routes.UserRoutes;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface APIService {

    @POST(UserRoutes.AUTH_LOGIN)
    Call<UserDTO> authorize(@Body Login login);

    @POST(UserRoutes.AUTH_DEVICE)
    Call<DeviceAuthDTO> deviceAuthentication(@Body DeviceAuth device);

    @POST(PaymentRoutes.CREATE_PAYMENT)
    Call<PaymentResponseDTO> createPayment(@Body PaymentDTO payment);

    /**
     * The long id replaces {id} in the route, so id 42 becomes payments/42/emv_confirm, sent as a
     * PUT with no body.
     */
    @PUT(PaymentRoutes.EMV_CONFIRM)
    Call<BaseDTO> confirmEMV(@Path("id") long id);

    @POST(PaymentRoutes.EMAIL_NOTIFICATION)
    Call<BaseDTO> sendNotificationByEmail(
            @Path("id") int id,
            @Body Email email
    );

    @POST(PaymentRoutes.SMS_NOTIFICATION)
    Call<BaseDTO> sendNotificationBySMS(
            @Path("id") int id,
            @Body Sms phone
    );
}

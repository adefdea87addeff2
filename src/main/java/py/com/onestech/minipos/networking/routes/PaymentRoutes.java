/*
 * Relative paths for payment requests. Entries with {id} are Retrofit path templates, while
 * PAYMENT holds a %s placeholder for String.format-style substitution.
 */
package py.com.onestech.minipos.networking.routes;

public class PaymentRoutes {

    public static final String CREATE_PAYMENT = "payments";
    public static final String PAYMENT = "payments/%s";
    public static final String SIGNATURE = "payments/signature";
    public static final String EMV_CONFIRM= "payments/{id}/emv_confirm";
    public static final String EMAIL_NOTIFICATION = "payments/{id}/email-notification";
    public static final String SMS_NOTIFICATION = "payments/{id}/sms-notification";
}

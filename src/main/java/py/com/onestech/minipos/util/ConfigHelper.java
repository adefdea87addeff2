/*
 * Holds app-wide constants. APP_VERSION is sent with login and payments. The Spanish texts are
 * shown to the user and on the reader. The string codes are compared with equals() against error
 * strings from the reader and the backend. The device type ids label payments.
 */
package py.com.onestech.minipos.util;

/**
 * Constantes globales de la aplicacion
 */
public class ConfigHelper {

     public static final String APP_VERSION = "AND 3.6.9";

    /**
     * These texts are shown as they are, including their newlines, so edits change what the user
     * sees.
     */
    public static final String MESSAGE_WAIT                     = "Por favor aguarde...";
    public static final String MESSAGE_WAIT_DISCOVER_DEVICES    = "Por favor aguarde, buscando dispositivos";
    public static final String ON_FOUND_DEVICES                 = "miniPOS - Nueva venta";
    public static final String ON_FOUND_DEVICE                  = "\nDeslice tarjeta o \ninserte tarjeta con \nchip";
    public static final String INSERT_CARD_TOREAD               = "Ingrese tarjeta para lectura";
    public static final String PIN_MESSAGE                      = "Ingrese PIN";
    public static final String AFTER_PIN_MESSAGE                = "Muchas gracias!";

    /**
     * Written to the reader after every approved payment.
     */
    public static final String TRANSACTION_APPROVED             = "Transaccion aprobada";

    public static final String ON_BATTERY_LOW                   = "Bateria muy baja";
    public static final String ON_READER_EMV_ERROR              = "Ocurrio un error al leer la tarjeta";
    public static final String ON_READER_EMV_PIN_TIMEOUT        = "Tiempo agotado para ingresar PIN";
    public static final String ON_TIMEOUT                       = "Tiempo agotado, reinicie el cobro";
    public static final String ON_ERR_EMV_ERROR                 = "Error en el chip, deslice tarjeta";
    public static final String ON_EMV_REQUIRED                  = "\nInserte tarjeta chip en lector de chip";

    /**
     * MIURA_M010 is the device type id set on every payment in MposUi.onReadCard.
     */
    public static final int MIURA_M010  = 2;
    public static final int MIURA_M006  = 3;

    public static final String MASKED_CARD_GOURMET = "5047";

    /**
     * Matched exactly against reader and backend errors. A change in spelling or case makes the
     * match fail and sends the case down the generic error path.
     */
    public static final String EMV_FALLBACK_REQUIRED = "EMVFallback";
    public static final String EMV_PROCESS_REQUIRED = "EMVProcessRequired";
    public static final String PIN_REQUIRED = "PINRequired";

    /**
     * Not final, unlike the other constants, so it can be reassigned.
     */
    public static int HTTP_UNAUTHORIZED = 401;
}

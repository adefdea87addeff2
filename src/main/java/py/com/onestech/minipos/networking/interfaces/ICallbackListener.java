/*
 * Callback for requests whose success carries no data and whose failure carries a message.
 */
package py.com.onestech.minipos.networking.interfaces;

public interface ICallbackListener {

    void onSuccess();

    void onError(String message);
}

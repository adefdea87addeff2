/*
 * Callback that gets the commerce id when device authentication succeeds, or a failure message.
 */
package py.com.onestech.minipos.networking.interfaces;

public interface IDeviceAuthListener {

    void onSuccess(int commerceId);

    void onFailure(String message);
}

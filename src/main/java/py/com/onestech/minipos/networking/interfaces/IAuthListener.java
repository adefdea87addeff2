/*
 * Callback pair that receives either the authenticated User or a failure message.
 */
package py.com.onestech.minipos.networking.interfaces;

import py.com.onestech.minipos.model.User;

public interface IAuthListener {

    void onSuccess(User user);

    void onFailure(String message);

}

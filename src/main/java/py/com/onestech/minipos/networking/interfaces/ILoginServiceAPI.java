/*
 * Contract for an asynchronous login. The nested callback receives either the User the server
 * returned or a failure message.
 */
package py.com.onestech.minipos.networking.interfaces;

import py.com.onestech.minipos.model.User;

public interface ILoginServiceAPI {

    void login(
        ILoginServiceCallback listener,
        String email,
        String password,
        String appVersion
    );

    interface ILoginServiceCallback {
        void onSuccess(User user);
        void onFailure(String message);
    }
}

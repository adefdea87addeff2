/*
 * Implements ILoginServiceAPI by posting the user's email, password and app version to the
 * authenticate route. It passes the returned User, or an error message, to the callback. The
 * request is built with an empty token and the user's email, then enqueued, so the answer arrives
 * asynchronously. Callers reuse one lazily created instance from getInstance.
 */
package py.com.onestech.minipos.networking.services;

import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.model.Login;
import py.com.onestech.minipos.model.UserDTO;
import py.com.onestech.minipos.networking.interfaces.ILoginServiceAPI;
import py.com.onestech.minipos.util.API;
import py.com.onestech.minipos.util.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginServiceImp implements ILoginServiceAPI {

    private static LoginServiceImp instance;

    /**
     * The object is created on the first call and kept in the static field, so later calls return
     * that same object.
     */
    public static LoginServiceImp getInstance() {
        if (instance == null) {
            instance = new LoginServiceImp();
        }
        return instance;
    }

    @Override
    public void login(
        final ILoginServiceCallback listener,
        String email,
        String password,
        String appVersion
    ) {
        Login userData = new Login();
        userData.setEmail(email);
        userData.setPassword(password);
        userData.setAppVersion(appVersion);

        // No token exists yet before authenticating
        Call<UserDTO> service = API.get().getRetrofitService("", email).authorize(userData);

        service.enqueue(new Callback<UserDTO>() {

            @Override
            public void onResponse(Call<UserDTO> call,
                                   Response<UserDTO> response) {

                if (response.isSuccessful()) {
                    final UserDTO user = response.body();

                    // A 2xx reply counts as success without checking any status field, and the
                    // User is taken out of the UserDTO wrapper.
                    listener.onSuccess(user.getUser());
                } else {
                    // Stays empty unless the parsed error body has at least one message; then it
                    // takes the first message's description.
                    String errorAPI = "";
                    if (response.errorBody() != null) {
                        ErrorDTO error = ErrorUtils.parseError(response);

                        if (error.getMessages().size() > 0) {
                            errorAPI = error.getMessages().get(0).getDescription();
                        }
                    }
                    listener.onFailure(errorAPI);
                }
            }

            @Override
            public void onFailure(Call<UserDTO> call,
                                  Throwable t) {

                // Network errors end here, and the throwable's message, which can be null, is
                // passed on as the failure text.
                listener.onFailure(t.getMessage());
            }
        });
    }
}

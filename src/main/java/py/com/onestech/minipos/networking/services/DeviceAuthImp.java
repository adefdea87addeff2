/*
 * Authenticates a device with the server and hands the caller the commerce id from the reply. The
 * shared instance from getInstance builds a Retrofit service from the token and email and posts
 * the DeviceAuth body. It reports through IDeviceAuthListener once the asynchronous call
 * completes.
 */
package py.com.onestech.minipos.networking.services;

import py.com.onestech.minipos.model.DeviceAuth;
import py.com.onestech.minipos.model.DeviceAuthDTO;
import py.com.onestech.minipos.model.ErrorDTO;
import py.com.onestech.minipos.networking.interfaces.IDeviceAuthListener;
import py.com.onestech.minipos.util.API;
import py.com.onestech.minipos.util.ErrorUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceAuthImp {

    private static DeviceAuthImp instance;

    public static DeviceAuthImp getInstance() {
        if (instance == null) {
            instance = new DeviceAuthImp();
        }
        return instance;
    }

    public void onAuthDevice(
        final IDeviceAuthListener listener,
        DeviceAuth device,
        String token,
        String email
    ) {
        Call<DeviceAuthDTO> service = API.get().getRetrofitService(token, email).deviceAuthentication(device);

        service.enqueue(new Callback<DeviceAuthDTO>() {
            @Override
            public void onResponse(Call<DeviceAuthDTO> call, Response<DeviceAuthDTO> response) {
                if (response.isSuccessful()) {
                    DeviceAuthDTO deviceAuthDTO = response.body();

                    // Any 2xx reply is treated as success with no status check on the body, and
                    // only the commerce id is passed on.
                    listener.onSuccess(deviceAuthDTO.getCommerceId());
                } else {
                    // Failure text defaults to empty and is replaced by the first message
                    // description in the parsed error body, if one exists.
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
            public void onFailure(Call<DeviceAuthDTO> call, Throwable t) {
                // Transport errors and replies that cannot be converted end here, and the
                // throwable's message, which can be null, becomes the failure text.
                listener.onFailure(t.getMessage());
            }
        });
    }
}

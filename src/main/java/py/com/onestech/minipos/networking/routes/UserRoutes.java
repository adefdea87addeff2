/*
 * Relative paths for login and device authentication, which Retrofit resolves against its base
 * URL.
 */
package py.com.onestech.minipos.networking.routes;

public class UserRoutes {

    public static final String PATH = "users";
    public static final String AUTH_LOGIN = "users/authenticate";
    public static final String AUTH_DEVICE = "device_authentication";
}

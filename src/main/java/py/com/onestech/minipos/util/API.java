/*
 * Builds one Retrofit APIService for the backend and signs every request it sends. An interceptor
 * adds a DATE header and an AUTHORIZATION value. That value is a SHA-1 hex digest of the secret,
 * the date, the HTTP method and the URL path, each on its own line. The user token is used when
 * one is set, otherwise the session key. The shared Retrofit is also used by ErrorUtils to decode
 * error bodies.
 */
package py.com.onestech.minipos.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import py.com.onestech.minipos.networking.interfaces.APIService;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class API {

    public static String AUTHORIZATION_HEADER = "AUTHORIZATION";
    public static String X_BAAS_AUTH_HEADER = "X-BAAS-AUTH";
    public static String X_BAAS_SESSION_SEED_HEADER = "X-Baas-Session-Seed";
    public static String DATE_HEADER = "DATE";
    /**
     * Formatted with Locale.US so day and month names stay in English whatever the device
     * language.
     */
    public static String HTTP_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * The payments backend; set before the first request to point the app at another server.
     */
    public static String BASE_URL = "https://vpos.example:4443/mpos/api/0.1/";

    private static API instance;
    private Retrofit retrofit;
    private APIService service;

    private String mUserToken;
    private String mEmail;

    private API() {

    }

    public static API get() {
        if (instance == null) {
            instance = new API();
        }

        return instance;
    }

    /**
     * The token and email are replaced on every call, but the client is built only once. The
     * interceptor reads the fields when each request is sent, so the latest call's credentials
     * sign all requests after that.
     */
    public APIService getRetrofitService(String usertoken, String email) {

        mUserToken = usertoken;
        mEmail = email;

        if (service == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {

                    String dateHeader = getServerTime();
                    // Keeps only the text before any "+", so a zone shown as "GMT+00:00" is sent
                    // as "GMT". The DATE header carries exactly the string that was signed.
                    dateHeader = dateHeader.split("\\+")[0];

                    Request original = chain.request();

                    // user token signature, or the session key signature when no user is logged in
                    String authKey = getBaasAuthKey(dateHeader, original.method(), original.url().uri().getPath());
                    if (authKey.isEmpty()) {
                        authKey = getSessionKeyHash("YOUR_SESSION_PRIVATE_KEY", dateHeader,
                                original.method(), original.url().uri().getPath());
                    }

                    Request request = chain.request().newBuilder()
                            .header(DATE_HEADER, dateHeader)
                            .header(AUTHORIZATION_HEADER, authKey)
                            .build();

                    return chain.proceed(request);
                }
            });

            // Added after the signing interceptor, so it sees the request with the DATE and
            // AUTHORIZATION headers already set.
            httpClient.addInterceptor(new LoggingInterceptor());

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(JacksonConverterFactory.create())
                    .client(httpClient.build())
                    .build();

            service = retrofit.create(APIService.class);
        }

        return service;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    private String getSessionKeyHash(String sessionPrivateKey, String dateTime, String method, String servicePath) {
        String toEncrypt = sessionPrivateKey + "\n" + dateTime + "\n" + method + "\n" + servicePath;

        // The result is the public key, a colon, and the digest of the four newline-joined lines.
        return "YOUR_SESSION_PUBLIC_KEY" + ":" + Sha1Utils.hexDigest(toEncrypt);
    }

    private String getBaasAuthKey(String dateTime, String method, String servicePath) {
        String baasKey = "";
        // An empty token returns "", which makes the interceptor fall back to the session key
        // signature.
        if (mUserToken.length() > 0) {
            String toEncrypt = mUserToken + "\n" + dateTime + "\n" + method + "\n" + servicePath;

            baasKey = "BAAS v1 user-tokens/" + mEmail + ":" + Sha1Utils.hexDigest(toEncrypt);
        }
        return baasKey;

    }

    /**
     * Formats the device's own clock in GMT. No value comes from the server.
     */
    private static String getServerTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                HTTP_TIME_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }
}

/*
 * Checks that the confirm-EMV and e-mail voucher services report a payment they do not know. The
 * test signs in through LoginServiceImp against BackendStandIn, then sends payment id 1 with the
 * user's token to ConfirmEMVImp and NotificationImp. Each asynchronous answer lands in an
 * AtomicReference. await runs the Robolectric main looper until that reference fills, because the
 * answers are delivered on that looper and would not run otherwise.
 */
package py.com.onestech.minipos.networking.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import py.com.onestech.minipos.model.User;
import py.com.onestech.minipos.networking.interfaces.ICallbackListener;
import py.com.onestech.minipos.networking.interfaces.ILoginServiceAPI;
import py.com.onestech.minipos.util.API;
import stubs.backend.BackendStandIn;

/** The minipos services' error answers that MposUiTest does not reach, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {

    private static final String EMAIL = "cajero@comercio.com.py";

    @BeforeClass
    public static void pointApiAtStandIn() throws Exception {
        API.BASE_URL = BackendStandIn.start().url();
    }

    /** Waits for a callback, running the main looper that Retrofit answers on. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds plus looper work, and
        // stops at the first non-null value. A timeout gives null, so a callback that stored null
        // would look the same as no answer.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static User login(String password) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        LoginServiceImp.getInstance().login(new ILoginServiceAPI.ILoginServiceCallback() {
            public void onSuccess(User user) { result.set(user); }
            public void onFailure(String message) { result.set(message); }
        }, EMAIL, password, "AND 3.6.9");
        Object answer = await(result);
        // A failure message and a timeout both give null, so a refused login shows up as a
        // NullPointerException at getUserToken rather than as an assertion.
        return answer instanceof User ? (User) answer : null;
    }

    private static String callback(boolean email, long id, String token) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // The "ok" and "error:" prefixes let one String record which callback ran, so one
        // assertion checks both the outcome and the message.
        ICallbackListener listener = new ICallbackListener() {
            public void onSuccess() { result.set("ok"); }
            public void onError(String message) { result.set("error:" + message); }
        };
        if (email) {
            // The voucher call takes an int, so the long is narrowed: 1 passes unchanged, while a
            // value past Integer.MAX_VALUE would wrap.
            NotificationImp.getInstance().sendEmailVoucher(listener, "cliente@correo.com", (int) id, token, EMAIL);
        } else {
            ConfirmEMVImp.getInstance().confirmEMV(listener, id, token, EMAIL);
        }
        return await(result);
    }

    @Test
    public void confirmAndVoucherOfAnUnknownPaymentFail() throws Exception {
        String token = login("clave123").getUserToken();
        // This test makes no sale before asking for payment 1, so both calls are expected to end
        // in onError with the not-found message.
        assertEquals("error:Pago no encontrado", callback(false, 1, token));
        assertEquals("error:Pago no encontrado", callback(true, 1, token));
    }
}

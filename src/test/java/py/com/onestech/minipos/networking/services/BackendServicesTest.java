package py.com.onestech.minipos.networking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import py.com.onestech.minipos.model.DeviceAuth;
import py.com.onestech.minipos.model.Payment;
import py.com.onestech.minipos.model.PaymentResponse;
import py.com.onestech.minipos.model.User;
import py.com.onestech.minipos.networking.interfaces.ICallbackListener;
import py.com.onestech.minipos.networking.interfaces.IDeviceAuthListener;
import py.com.onestech.minipos.networking.interfaces.ILoginServiceAPI;
import py.com.onestech.minipos.networking.interfaces.ITransactionListener;
import py.com.onestech.minipos.util.API;
import stubs.backend.BackendStandIn;

/** The minipos services against the backend stand-in, as MposUi calls them. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {

    private static final String EMAIL = "cajero@comercio.com.py";
    private static final String CHIP_BIT55 = "9F0607A00000000410109F2608A1B2C3D4E5F60718";

    @BeforeClass
    public static void pointApiAtStandIn() throws Exception {
        API.BASE_URL = BackendStandIn.start().url();
    }

    /** Waits for a callback, running the main looper that Retrofit answers on. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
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
        return answer instanceof User ? (User) answer : null;
    }

    private static String pay(Payment payment, String token) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        PaymentServiceImp.getInstance().createPayment(new ITransactionListener() {
            public void onTransactionStart() { }
            public void onTransactionSuccess(PaymentResponse response) {
                result.set(response.getId() + ":" + response.getTlvResponseCryptogram());
            }
            public void onTransactionFailure(String message) { result.set("failure:" + message); }
            public void onTransactionCancelled() { }
            public void onUnAuthorized(String message) { result.set("unauthorized"); }
        }, payment, token, EMAIL);
        return await(result);
    }

    private static Payment swipe(String track2, String pinblock) {
        Payment payment = new Payment();
        payment.setAmount(1500.0);
        payment.setCardData("000" + String.format("%03d", track2.length()) + track2 + "000");
        payment.setPinblock(pinblock);
        return payment;
    }

    private static String callback(boolean email, long id, String token) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        ICallbackListener listener = new ICallbackListener() {
            public void onSuccess() { result.set("ok"); }
            public void onError(String message) { result.set("error:" + message); }
        };
        if (email) {
            NotificationImp.getInstance().sendEmailVoucher(listener, "cliente@correo.com", (int) id, token, EMAIL);
        } else {
            ConfirmEMVImp.getInstance().confirmEMV(listener, id, token, EMAIL);
        }
        return await(result);
    }

    @Test
    public void loginAndDeviceAuthentication() throws Exception {
        assertEquals(null, login("wrong"));
        User user = login("clave123");
        assertEquals(Long.valueOf(17), user.getId());

        for (String serial : new String[] {"M010-0042", "M010-9999"}) {
            DeviceAuth device = new DeviceAuth();
            device.setDeviceId(serial);
            device.setUserId(user.getId());
            AtomicReference<String> result = new AtomicReference<>();
            DeviceAuthImp.getInstance().onAuthDevice(new IDeviceAuthListener() {
                public void onSuccess(int commerceId) { result.set("commerce " + commerceId); }
                public void onFailure(String message) { result.set(message); }
            }, device, user.getUserToken(), EMAIL);
            assertEquals(serial.endsWith("0042") ? "commerce 5" : "Lector no autorizado", await(result));
        }
    }

    @Test
    public void chipPaymentIsStoredWithHostAnswerThenConfirmedAndVouchered() throws Exception {
        String token = login("clave123").getUserToken();
        Payment chip = new Payment();
        chip.setEmvCard(true);
        chip.setTlvCryptogram(CHIP_BIT55);
        String[] answer = pay(chip, token).split(":");
        assertTrue(answer[1].matches("910A[0-9A-F]{16}3030"));
        chip.setTlvCryptogram(CHIP_BIT55.replace("A1B2", "0000"));
        assertNotEquals(answer[1], pay(chip, token).split(":")[1]);

        long id = Long.parseLong(answer[0]);
        assertEquals("ok", callback(false, id, token));
        assertEquals("error:Pago no encontrado", callback(false, 1, token));
        assertEquals("ok", callback(true, id, token));
        assertEquals("error:Pago no encontrado", callback(true, 1, token));
    }

    @Test
    public void swipeRulesAndSignatures() throws Exception {
        String token = login("clave123").getUserToken();
        assertEquals("failure:EMVProcessRequired", pay(swipe("4111111111111111=25122011000", null), token));
        Payment fallback = swipe("4111111111111111=25122011000", null);
        fallback.setFallback(true);
        assertTrue(pay(fallback, token).endsWith(":null"));

        assertEquals("failure:PINRequired", pay(swipe("5500000000000004=25121201000", null), token));
        assertTrue(pay(swipe("5500000000000004=25121201000", "0102030405060708"), token).endsWith(":null"));

        assertEquals("unauthorized", pay(swipe("5500000000000004=25121201000", "01"), "another-token"));
    }
}

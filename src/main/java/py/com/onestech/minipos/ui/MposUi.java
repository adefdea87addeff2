/*
 * Drives one card payment from reader detection to the payments backend and passes each outcome to
 * a single OnDeviceListener. The DeviceFactory reports device events back through the
 * IDeviceListener methods. A detected reader starts a chain of login, then device authorization,
 * which stores the token and DeviceAuth that later requests need. createTransaction builds a
 * Payment and starts a card read. The read result or the PIN result completes that Payment, and
 * sendTransaction submits it. Server replies that ask for a PIN, a chip or a fallback lead back to
 * the reader or the caller, and later calls reuse the same Payment.
 */
package py.com.onestech.minipos.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

import com.bbpos.emvswipe.EmvSwipeController;

import py.com.onestech.minipos.model.Device;
import py.com.onestech.minipos.model.DeviceAuth;
import py.com.onestech.minipos.model.Payment;
import py.com.onestech.minipos.model.PaymentResponse;
import py.com.onestech.minipos.model.User;
import py.com.onestech.minipos.networking.interfaces.ICallbackListener;
import py.com.onestech.minipos.networking.interfaces.IDeviceAuthListener;
import py.com.onestech.minipos.networking.interfaces.ILoginServiceAPI;
import py.com.onestech.minipos.networking.interfaces.ITransactionListener;
import py.com.onestech.minipos.networking.services.ConfirmEMVImp;
import py.com.onestech.minipos.networking.services.DeviceAuthImp;
import py.com.onestech.minipos.networking.services.LoginServiceImp;
import py.com.onestech.minipos.networking.services.NotificationImp;
import py.com.onestech.minipos.networking.services.PaymentServiceImp;
import py.com.onestech.minipos.util.ConfigHelper;
import py.com.onestech.minipos.util.DateUtil;

/**
 * Kept as one shared instance. It is the DeviceFactory's listener, so every reader callback for
 * the current session arrives here and is turned into an OnDeviceListener call.
 */
public class MposUi implements IDeviceListener {

    private static String TAG = MposUi.class.getSimpleName();
    /**
     * EMV tag keys looked up in the TLV map that EmvSwipeController.decodeTlv builds from the chip
     * cryptogram data.
     */
    public static final String EMV_APPLICATION_IDENTIFIER = "9F06";
    public static final String EMV_APPLICATION_CRYPTOGRAM = "9F26";

    private String mUser;
    private String mPassword;
    /**
     * Set by deviceAuthenticate and sent with every payment, confirmation and voucher request
     * after that.
     */
    private String mToken;
    private String mSerialNumber;
    private String mPhoneNumber;
    /**
     * Built with this object as its listener. Its events come back through the IDeviceListener
     * overrides below.
     */
    private DeviceFactory mFactory = new DeviceFactory(this);
    private DeviceAuth mAuth;
    /**
     * Replaced on every createTransaction. The read, PIN, CVV and fallback steps all add to the
     * payment held here.
     */
    private Payment mPayment;

    public OnDeviceListener mListener;

    public interface OnDeviceListener {
        void onDeviceDetected(String code, String name);

        void onError();

        void onError(String label);

        void onFallback(String label);

        void onRequestEnableBluetooth();

        void onAuthFailed();

        void onAuthDeviceFailed();

        void onSessionExpired();

        void onSuccess();
        void onDisconnected();

        void onTransactionData(PaymentResponse response);

        void onCVVRequired();

        void onNotificationSuccess();
    }

    /**
     * Null until initialize runs, so getInstance returns null before that.
     */
    private static MposUi instance;

    /**
     * Saves the credentials and starts the device layer in the given mode. Login waits until the
     * device reports success.
     */
    private MposUi(DeviceFactory.DeviceMode mode, String user, String pass, String phoneNumber, OnDeviceListener listener) {
        mListener = listener;
        mUser = user;
        mPassword = pass;
        mPhoneNumber = phoneNumber;

        mFactory.initialize(mode);
    }

    public static MposUi getInstance() {
        return instance;
    }

    /**
     * Each call makes a new instance with a new DeviceFactory. References to the earlier instance
     * stay valid but are no longer returned.
     */
    public static MposUi initialize(DeviceFactory.DeviceMode mode, String user, String pass, String phoneNumber, OnDeviceListener listener) {
        instance = new MposUi(mode, user, pass, phoneNumber, listener);

        return instance;
    }

    @Override
    public void onActionRequestEnable() {
        mListener.onRequestEnableBluetooth();
    }

    @Override
    public void onMissingBluetoothDevice() {
        mListener.onError();
    }

    @Override
    public void onFailureDevice() {
        mListener.onError();
    }

    @Override
    public void onConnecting() {
        mFactory.execute();
    }

    @Override
    public void onSuccess(Device device) {
        mListener.onDeviceDetected(device.getSerial(), device.getName());
        authenticate(device.getSerial());
    }

    @Override
    public void onWaitCallback(String message) {
    }

    @Override
    public void onReadCard(GetCardResponse result) {
        // Lowercases the masked PAN and turns each 'f' into '*', so "4111FFFFFFFF1111" becomes
        // "4111********1111".
        String maskedCardNumber = result.getMaskedPan().toLowerCase().replace("f", "*");

        mPayment.setCardData(result.getTracks());
        mPayment.setCardEncryptionKey(result.getKSN());
        mPayment.setHstApi(true);
        mPayment.setCurrency(600);
        mPayment.setType("Payment");
        mPayment.setDeviceTypeId(ConfigHelper.MIURA_M010);
        mPayment.setEmvApplicationName("");
        mPayment.setClientCardNumber(maskedCardNumber);

        // chip card: cryptogram data comes from the reader
        if (result.getCardType() == PinpadInterface.PINAPI_CONTACT_CHIP_CARD) {
            // The factory's cryptogram response gives the TLV data, PIN block and KSN for chip
            // cards. For those cards the PIN block and KSN taken from the card result are
            // overwritten.
            String emvData = mFactory.getCryptogramResponse().getOutCrypt();

            mPayment.setEmvCard(true);
            mPayment.setPinblock(mFactory.getCryptogramResponse().getPinblock());
            mPayment.setPinKsn(mFactory.getCryptogramResponse().getKSN());
            mPayment.setTlvCryptogram(emvData);
            mPayment.setPosEntryMode("051");
            // Each tag is looked up with decodeTlv twice. A missing tag gives an empty string
            // rather than null.
            mPayment.setApplicationId(EmvSwipeController.decodeTlv(emvData).get(EMV_APPLICATION_IDENTIFIER) != null ? EmvSwipeController.decodeTlv(emvData).get(EMV_APPLICATION_IDENTIFIER) : "");
            mPayment.setCardRefname(EmvSwipeController.decodeTlv(emvData).get(EMV_APPLICATION_CRYPTOGRAM) != null ? EmvSwipeController.decodeTlv(emvData).get(EMV_APPLICATION_CRYPTOGRAM) : "");

            // Chip payments are sent right away. The other branch waits for the caller to pass a
            // CVV to continueTransaction, which sends the payment.
            sendTransaction();
        } else {
            mPayment.setEmvCard(false);
            mPayment.setPosEntryMode("901");

            mListener.onCVVRequired();
        }
    }

    @Override
    public void onError(String error) {

        // mPayment may still be null if the reader fails before createTransaction. The flag is
        // then only set later, through continueWithFallback.
        if (error.equals(ConfigHelper.EMV_FALLBACK_REQUIRED)) {
            if (mPayment != null) mPayment.setFallback(true);
            mListener.onFallback(error);
        } else {
            mListener.onError(error);
        }
    }

    @Override
    public void onGotoNextStep(String pinblock, String ksn) {
        mPayment.setPinblock(pinblock);
        mPayment.setPinKsn(ksn);
        sendTransaction();
    }

    private void sendTransaction() {
        PaymentServiceImp.getInstance().createPayment(new ITransactionListener() {
            @Override
            public void onTransactionStart() {
            }

            @Override
            public void onTransactionSuccess(PaymentResponse response) {

                // confirmEMV runs asynchronously, so its onSuccess may reach the listener after
                // onTransactionData. The host's response cryptogram is passed back to the reader
                // to finish the chip transaction.
                if (mPayment.isEmvCard()) {
                    confirmEMV(response.getId());
                    mFactory.completeEMVTransaction(response.getTlvResponseCryptogram(), false);
                }
                mListener.onTransactionData(response);
                mFactory.writeToDevice(ConfigHelper.TRANSACTION_APPROVED);
            }

            @Override
            public void onTransactionFailure(String response) {

                // A PIN_REQUIRED reply starts a PIN read on the reader. That leads to
                // onGotoNextStep, which resubmits the payment. Other replies are shown to the
                // listener and on the reader.
                if (response.equals(ConfigHelper.PIN_REQUIRED)) {
                    mListener.onError(ConfigHelper.PIN_MESSAGE);
                    mFactory.readPin();
                } else if (response.equals(ConfigHelper.EMV_PROCESS_REQUIRED)) {
                    mListener.onError(ConfigHelper.ON_EMV_REQUIRED);
                    mFactory.writeToDevice(ConfigHelper.ON_EMV_REQUIRED);
                } else {
                    mListener.onError(response);
                    mFactory.writeToDevice(response);
                }
            }

            @Override
            public void onTransactionCancelled() {
                mListener.onError();
            }

            @Override
            public void onUnAuthorized(String message) {
                // Any unauthorized reply is treated as an expired session, and the message is
                // dropped.
                mListener.onSessionExpired();
            }
        }, mPayment, mToken, mUser);
    }

    private void authenticate(final String serial) {
        mSerialNumber = serial;

        // A successful login leads straight into device authorization with the user's token and
        // id. Either failure ends the chain with its own listener callback.
        LoginServiceImp.getInstance().login(new ILoginServiceAPI.ILoginServiceCallback() {

            @Override
            public void onSuccess(User user) {
                deviceAuthenticate(user.getUserToken(), mSerialNumber, user.getId());
            }

            @Override
            public void onFailure(String message) {
                mListener.onAuthFailed();
            }
        }, mUser, mPassword, ConfigHelper.APP_VERSION);
    }

    private void deviceAuthenticate(String token, String serial, Long user) {
        mAuth = new DeviceAuth();
        mAuth.setDeviceId(serial);
        mAuth.setPhoneId(mPhoneNumber);
        mAuth.setUserId(user);
        // Stored before the device request starts, so the token is in place even if that request
        // fails.
        mToken = token;

        DeviceAuthImp.getInstance().onAuthDevice(new IDeviceAuthListener() {
            @Override
            public void onSuccess(int code) {
                mListener.onSuccess();
            }

            @Override
            public void onFailure(String message) {
                mListener.onAuthDeviceFailed();
            }
        }, mAuth, mToken, mUser);
    }

    /**
     * Needs a finished device authorization, because the user id comes from mAuth. Any earlier
     * payment is discarded.
     */
    public void createTransaction(Context context, Double amount) {
        mPayment = new Payment();
        mPayment.setAmount(amount);
        mPayment.setAppVersion(ConfigHelper.APP_VERSION);
        mPayment.setUserId(mAuth.getUserId());
        mPayment.setReaderSerialNumber(mSerialNumber);

        readCard(context);
    }

    /**
     * Keeps the current payment and reads the card again, with the fallback flag set.
     */
    public void continueWithFallback(Context context) {
        mPayment.setFallback(true);

        readCard(context);
    }

    public void confirmEMV(long transactionId) {
        ConfirmEMVImp.getInstance().confirmEMV(new ICallbackListener() {
            @Override
            public void onSuccess() {
                mListener.onSuccess();
            }
            @Override
            public void onError(String message) {
                mListener.onError(message);
            }
        }, transactionId, mToken, mUser);
    }

    private void readCard(Context context) {
        // The timestamp is 12 digits, for example "250301143005" for 14:30:05.
        final String dateTime = DateUtil.data("yyMMddHHmmss");

        // Only an Activity context starts a read. Other contexts report a plain error. The read
        // runs on an AsyncTask thread, not the calling thread.
        if (context instanceof Activity) {
            final Context ctx = context;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    mFactory.startReadCard(mPayment.getAmount(), "0600", dateTime, ConfigHelper.APP_VERSION, ctx);
                    return null;
                }
            }.execute();
        } else {
            mListener.onError();
        }
    }

    public void disconnect() {
        // The listener is notified right after the factory call returns, without waiting for a
        // device callback.
        mFactory.disconnect();
        mListener.onDisconnected();
    }

    public void continueTransaction(String cvv) {
        mPayment.setCvv(cvv);
        sendTransaction();
    }

    /**
     * Uses the token from device authorization, so it only works after login has finished. Both
     * voucher kinds report success through onNotificationSuccess.
     */
    public void sendEmailVoucher(int paymentId, String email) {
        NotificationImp.getInstance().sendEmailVoucher(new ICallbackListener() {
            @Override
            public void onSuccess() {
                mListener.onNotificationSuccess();
            }

            @Override
            public void onError(String message) {
                mListener.onError(message);
            }
        }, email, paymentId, mToken, mUser);
    }

    public void sendSmsVoucher(int paymentId, String phone) {
        NotificationImp.getInstance().sendSmsVoucher(new ICallbackListener() {
            @Override
            public void onSuccess() {
                mListener.onNotificationSuccess();
            }

            @Override
            public void onError(String message) {
                mListener.onError(message);
            }
        }, phone, paymentId, mToken, mUser);
    }
}

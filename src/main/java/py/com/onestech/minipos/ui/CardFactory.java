/*
 * Drives one card read on the pinpad. startReadCard, run through execute, asks the device to wait
 * for a card. A separate polling thread then reads the result, gets a cryptogram for non-magstripe
 * cards, and reports to every registered ICardListener. readPin reads a PIN on its own task and
 * reports the block and KSN. completeEMVTransaction passes host response data to the pinpad. The
 * pinpad interface, amount, currency and date come in through the constructor, while
 * cryptogramResponse and the PIN fields carry state between these steps and are read back by the
 * dispatch methods.
 */
package py.com.onestech.minipos.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers start it with execute(). doInBackground only starts the read and spawns the polling
 * thread, so the task finishes before any card is presented and every result arrives through the
 * listeners.
 */
public class CardFactory extends AsyncTask<Void, Void, Void> {

    /**
     * completeEMVTransaction builds its data from the last five constants. The two tag lists hold
     * the same text as the literals that generateCryptogram chooses between.
     */
    public final static String EMV_BIT55_FORMAT_MIURA = "9F06;82;9F26;9F27;9F36;9F10;9F45;95;9F33;9F34;9F37;9A;9F02;9C;9F1A;5F2A;5F34",
            EMV_BIT55_FORMAT_MIURA_GOURMET = "82;9F26;9F06;9F27;9F36;9F10;95;9F33;9F34;9F37;9A;9F02;9C;9F1A;5F2A",
            EMV_SUCCESS_CRYPTOGRAM = "8A023030",
            EMV_ERROR_CRYPTOGRAM = "8A023035",
            EMV_ISSUER_AUTHDATA_91 = "91",
            EMV_AUTHRESPONSE_CODE = "8A02",
            EMV_BIT55_FORMAT = "95;9F10;9F5B";

    /**
     * Kept in registration order, and every dispatch method loops over all of them. The card-read
     * and polling-error dispatches run on the polling thread, not the UI thread, so listeners must
     * move any UI work themselves.
     */
    protected List<ICardListener> alisteners;
    private Double mAmount;
    private String mCurrencyCode, mTransDateTime, mSelectUITitle;
    private Context mContext;
    private PinpadInterface mPinpad;
    /**
     * isFallback becomes true only when polling ends with one of the card, EMV or software error
     * codes. After the constructor, nothing in this class sets it back to false.
     */
    private boolean mIsEMVCard, isFallback;

    // Fallback data
    private String mPinKsn = "";
    /**
     * Both stay empty until readPin succeeds. dispatchContinueFallback then hands them to
     * listeners.
     */
    private String mPinBlock = "";

    /**
     * Written on the polling thread by generateCryptogram. It stays null for a magstripe read that
     * comes before any chip attempt.
     */
    private GenerateCryptogramResponse cryptogramResponse;

    /**
     * The constructor is protected, so instances come from this package. A null listener is
     * skipped by registerListener, which leaves nobody to notify.
     */
    protected CardFactory(ICardListener listener, Double amount, String currencyCode, String transDateTime, String selectUITitle, Context context, PinpadInterface pinpadInterface) {
        alisteners = new ArrayList<>();
        mAmount = amount;
        mCurrencyCode = currencyCode;
        mTransDateTime = transDateTime;
        mSelectUITitle = selectUITitle;
        mContext = context;
        mPinpad = pinpadInterface;

        mIsEMVCard = false;
        setFallback(false);
        registerListener(listener);
    }

    /**
     * No duplicate check is made, so a listener registered twice receives every event twice.
     */
    public void registerListener(ICardListener mListener) {
        if (mListener != null) {
            alisteners.add(mListener);
        }
    }

    protected void dispatchErrorBatteryLow() {
        for (ICardListener mListener : alisteners) {
            mListener.onError("Bateria muy baja");
        }
    }

    protected void dispatchErrorEMV() {
        for (ICardListener mListener : alisteners) {
            mListener.onError("Ocurrio un error al leer la tarjeta");
        }
    }

    /**
     * The fallback case uses onError with the marker text "EMVFallback" rather than its own
     * callback, so listeners must match this exact string to tell it from a real error.
     */
    protected void dispatchFallback() {
        for (ICardListener mListener : alisteners) {
            mListener.onError("EMVFallback");
        }
    }

    protected void dispatchTimeout() {
        for (ICardListener mListener : alisteners) {
            mListener.onError("Tiempo agotado, reinicie el cobro");
        }
    }

    /**
     * Reads the stored PIN block and KSN, so the result is only meaningful after readPin's success
     * branch has set them.
     */
    protected void dispatchContinueFallback() {
        for (ICardListener mListener : alisteners) {
            mListener.onReadCard(getPinBlock(), getPinKsn());
        }
    }

    /**
     * Only a successful chip attempt leaves a cryptogram response set, so a swipe after a failed
     * chip attempt is delivered through the one-argument callback.
     */
    protected void dispatchOnReadCard(GetCardResponse response) {
        for (ICardListener mListener : alisteners) {
            if(getCryptogramResponse() != null) {
                mListener.onReadCard(response, getCryptogramResponse());
            } else {
                mListener.onReadCard(response);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... values) {
        startReadCard();
        return null;
    }

    /*
    It is in charge of executing startReadCard () and waiting for the user to
    pass the card to be able to call the decryption / encryption methods.
    */
    public void startReadCard() {
        // The amount is truncated to whole units and zero-padded to 12 digits, so 15000.75 becomes
        // "000000015000". A null amount throws when it is unboxed.
        String _amount = String.format("%012d", Double.valueOf(mAmount).longValue()),
                mSouchCashTransString = "00",
                mSouchCashTypeString = "00";

        // A nonzero result returns without starting the polling thread and without notifying any
        // listener.
        int err = mPinpad.startReadCard(
                _amount,
                mSouchCashTransString,
                mCurrencyCode,
                mSouchCashTypeString,
                "00",
                mTransDateTime,
                mSelectUITitle);

        if (err == 0) {

            mPinpad.writeText("\nDeslice tarjeta o \ninserte tarjeta con \nchip");

            // Thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.interrupted()) {
                        try {
                            // Reset on every pass. Only a delivered card, a timeout, a fallback
                            // error code or an exception ends the loop.
                            boolean exitThread = false;
                            GetCardResponse getCardResponse = new GetCardResponse();
                            // mContext must be an Activity. Otherwise the cast fails, and the
                            // catch below reports an EMV error and ends the polling thread.
                            int err = mPinpad.getReadCardResult(getCardResponse, ((Activity) mContext));
                            if (err == 0) {
                                // A magstripe card goes to listeners without a cryptogram. Every
                                // other type first needs a successful generateCryptogram.
                                if (getCardResponse.getCardType() == PinpadInterface.PINAPI_MAGSTRIPE_CARD) {
                                    setEMVCard(false);
                                    dispatchOnReadCard(getCardResponse);
                                } else {
                                    // The first four characters of the masked PAN choose the tag
                                    // list. If the cryptogram fails, continue skips exitThread and
                                    // polls again for a card. A masked PAN that is null or shorter
                                    // than four characters throws, which ends polling with an EMV
                                    // error.
                                    if (generateCryptogram(getCardResponse.getMaskedPan().substring(0, 4), _amount)) dispatchOnReadCard(getCardResponse);
                                    else continue;
                                }
                                exitThread = true;
                            } else {
                                switch (err) {
                                    // Timeout notifies listeners and stops polling. Low battery
                                    // and an invalid chip card notify listeners but keep polling,
                                    // so the same error can be reported repeatedly. Unlisted codes
                                    // keep polling silently.
                                    case PINAPIErrorCodes.PINAPI_ERR_TIMEOUT:
                                        dispatchTimeout();
                                        exitThread = true;
                                        break;
                                    case PINAPIErrorCodes.PINAPI_ERR_EMV_ERROR:
                                    case PINAPIErrorCodes.PINAPI_ERR_INVALID_CARD:
                                    case PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR:
                                        // The fallback flag is set before listeners hear of it, so
                                        // a listener can check isFallback inside onError and then
                                        // call readPin.
                                        setFallback(true);
                                        dispatchFallback();
                                        exitThread = true;
                                        break;
                                    case PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW:
                                        dispatchErrorBatteryLow();
                                        break;
                                    case PINAPIErrorCodes.PINAPI_ERR_INVALID_CHIPCARD:
                                        dispatchErrorEMV();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (exitThread) break;
                        } catch (Exception e) {
                            // Any exception is reported once as an EMV error and stops polling,
                            // including one thrown by a listener during dispatch.
                            dispatchErrorEMV();
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Null until generateCryptogram succeeds, and null again after a later attempt fails.
     */
    public GenerateCryptogramResponse getCryptogramResponse() {
        return cryptogramResponse;
    }

    /**
     * Returns true only when generateCriptogram returns 0, and then marks the card as EMV. On any
     * other code the response object is dropped.
     */
    private boolean generateCryptogram(String maskedPan, String _amount) {

        // Amount
        String mAmoutOtherString = "000000000000", // No soportar para el flujo
                mCurrencyCodeString = "0600", // Guaranies
                mTransTypeString = "00", // Compra
                mChipDataToExtractString = "00";

        // Optimizacion
        if (maskedPan.equals("5047")) {
            //Gourmet no pide - 5F34
            mChipDataToExtractString = "82;9F26;9F06;9F27;9F36;9F10;95;9F33;9F34;9F37;9A;9F02;9C;9F1A;5F2A";
        } else {
            // debe pedir - 5F34
            mChipDataToExtractString = "9F06;82;9F26;9F27;9F36;9F10;9F45;95;9F33;9F34;9F37;9A;9F02;9C;9F1A;5F2A;5F34";
        }

        // TODO: Iniciar de forma dinamica

        // Master Key
        String masterKey = "00112233445566778899AABBCCDDEEFF";

        // The key type is the same one readPin uses. The call below sends the method's fixed
        // currency string in both currency positions, whatever mCurrencyCode the constructor
        // received, and it passes the chosen tag list twice.
        int cryptoVersion = PinpadInterface.PINAPI_KEY_TYPE_DUKPT3DES;

        int digestAlgorithm = 1;

        // Creando objeto de criptograma
        cryptogramResponse = new GenerateCryptogramResponse();

        // Encriptando
        int err = mPinpad.generateCriptogram(
                _amount,
                mAmoutOtherString,
                mTransTypeString,
                mCurrencyCodeString,
                "00",
                mCurrencyCodeString,
                mChipDataToExtractString,
                cryptoVersion,
                digestAlgorithm,
                mChipDataToExtractString,
                cryptogramResponse);

        // The response object was created before the call so the pinpad call can fill it. Only
        // this success branch keeps it for dispatchOnReadCard.
        if (err == 0) {
            setEMVCard(true);
            return true;
        } else {
            cryptogramResponse = null;
            return false;
        }
    }

    public String getPinKsn() {
        return mPinKsn;
    }

    public void setPinKsn(String pinKsn) {
        mPinKsn = pinKsn;
    }

    public String getPinBlock() {
        return mPinBlock;
    }

    public void setPinBlock(String pinBlock) {
        mPinBlock = pinBlock;
    }

    /**
     * Reads a PIN of 4 to 6 digits on its own AsyncTask. It must be started from the UI thread.
     * Only result 0 stores the block and KSN and notifies listeners; a timeout or any other
     * failure is reported as an error.
     */
    public void readPin() {

        // Master Key
        final String masterKey = "00112233445566778899AABBCCDDEEFF";

        new AsyncTask<Void, Void, Integer>() {
            // Output buffers for the pinpad call. onPostExecute reads them on the UI thread after
            // doInBackground has returned.
            final StringBuilder pinBlock = new StringBuilder(),
                    KSN = new StringBuilder();

            @Override
            protected Integer doInBackground(Void... params) {
                int PINTYPE = PinpadInterface.PINAPI_KEY_TYPE_DUKPT3DES, // Tipo de algoritmo
                        pinReadSlotNumber = 1, // Slot para el PIN
                        minLength = 4, // PIN minimo
                        maxLength = 6, // PIN Maximo
                        readPinTimeout = 9999; // Timeout

                int err = mPinpad.readPin(
                        PINTYPE,
                        pinReadSlotNumber,
                        masterKey,
                        minLength,
                        maxLength,
                        "Ingrese PIN",
                        "Muchas gracias!",
                        readPinTimeout,
                        pinBlock,
                        KSN);
                return err;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The KSN and block are stored before dispatchContinueFallback, which reads them
                // back through the getters.
                switch (result) {
                    case 0:
                        setPinKsn(KSN.toString());
                        setPinBlock(pinBlock.toString());
                        dispatchContinueFallback();
                        break;
                    case PINAPIErrorCodes.PINAPI_ERR_TIMEOUT:
                        dispatchTimeout();
                        break;
                    default:
                        dispatchErrorEMV();
                        break;
                }
            }
        }.execute(null, null, null);

    }

    public void setEMVCard(boolean mIsEMVCard) {
        this.mIsEMVCard = mIsEMVCard;
    }

    public boolean isFallback() {
        return isFallback;
    }

    public void setFallback(boolean fallback) {
        isFallback = fallback;
    }

    /**
     * If hostBit55 contains "91" anywhere and is longer than 10 characters, it is rebuilt from its
     * tail. If it contains "91" but has 10 characters or fewer, it goes out unchanged. Without
     * "91" it is replaced by the error or success constant, chosen by isError. A null hostBit55
     * throws.
     */
    public void completeEMVTransaction(String hostBit55, boolean isError) {
        if (hostBit55.contains(CardFactory.EMV_ISSUER_AUTHDATA_91)) {
            if (hostBit55.length() > 10) {

                String cm = hostBit55.substring(10, hostBit55.length()),
                        cm1 = "";
                // cm is everything after the tenth character, and cm1 is cm's last four
                // characters. For a 16-character input, cm has 6 characters and the result is
                // "8A02" + cm1 + cm, 14 characters in all.
                int mLength = cm.length() - 4;

                if (cm.length() > mLength) {
                    cm1 = cm.substring(mLength, cm.length());
                    hostBit55 = CardFactory.EMV_AUTHRESPONSE_CODE + cm1 + cm;
                }
            }
        } else {
            if (isError) {
                hostBit55 = CardFactory.EMV_ERROR_CRYPTOGRAM;
            } else {
                hostBit55 = CardFactory.EMV_SUCCESS_CRYPTOGRAM;
            }
        }
        CompleteEMVTransactionResponse completeEMVResponse = new CompleteEMVTransactionResponse();
        // EMV_BIT55_FORMAT is sent whichever branch built hostBit55.
        mPinpad.completeEMVTransaction(hostBit55, CardFactory.EMV_BIT55_FORMAT, completeEMVResponse);
    }
}

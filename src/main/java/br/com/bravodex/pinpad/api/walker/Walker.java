/*
 * Adapts the generic pinpad API to a card reader driven through WalkerComm, which runs on its own
 * thread around an EmvSwipeController. Callers construct the object, call initializeAPI to open
 * the link, then call startReadCard and poll getReadCardResult; chip cards go on to
 * generateCriptogram and completeEMVTransaction, and the session ends with finalizeAPI. Most
 * working operations first let the base class validate arguments, then check isConnected, device
 * presence and battery, returning the first failing code. Chip application selection runs in an
 * AsyncTask so that getReadCardResult can keep answering PINAPI_ERR_PROCESSING until selection
 * finishes. Key, PIN, display and firmware operations only return PINAPI_ERR_NOT_SUPPORTED.
 */
package br.com.bravodex.pinpad.api.walker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import br.com.bravodex.pinpad.api.Log4Android;
import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.PinpadInterfaceBase;
import br.com.bravodex.pinpad.api.bean.ApplicationInfo;
import br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig;
import br.com.bravodex.pinpad.api.bean.EMV_CAPKBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;
import br.com.bravodex.pinpad.api.types.SelectApplicationUI;
import br.com.bravodex.pinpad.api.types.TLVData;
import br.com.bravodex.pinpad.api.types.Utils;

import com.bbpos.emvswipe.EmvSwipeController;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implementa a API HST para o pinpad Walker.
 *
 */
public class Walker extends PinpadInterfaceBase {
    /**
     * Link to the device. Every hardware call goes through it, and the constructor runs it on a
     * separate thread.
     */
    private WalkerComm walkercomm = null;
    /**
     * Activity passed to the most recent getReadCardResult call. applicationSelection shows the
     * application chooser on it when a chip card offers more than one application.
     */
    private Activity currentActivity = null;
    /**
     * Title passed to startReadCard and shown by the application chooser. It stays null until a
     * startReadCard call gets past the validation and connection checks.
     */
    private String selectUITitle = null;
    private Activity getCurrentActivity() {return currentActivity;}
    private void setCurrentActivity(Activity val) {this.currentActivity = val;}
    private String getSelectUITitle() {return selectUITitle;}
    private void setSelectUITitle(String val) {this.selectUITitle = val;}
    private DeviceInitializationInfo mInfo = null;

    /**
     * Set to this at the end of the constructor, so the inner task can reach the private
     * applicationSelection method through it.
     */
    private Walker mWalkerDevice = null;
    /**
     * Selection task that is pending or finished. Null means no selection is under way, and
     * getReadCardResult sets it back to null after reading a result so that the next chip card
     * starts a fresh task.
     */
    private AsyncSelectApplication mSelectAppThread = null;
    /**
     * True from a successful initializeAPI until finalizeAPI. Most operations return
     * PINAPI_ERR_NOT_OPEN while it is false.
     */
    private boolean isConnected = false;

    /**
     * Tarefa assincrona para a selecao de aplicacao EMV
     *
     */
    private class AsyncSelectApplication extends AsyncTask<String, Integer, Integer> {
        /**
         * Filled only when the selection returns 0; on any other result they stay null, so readers
         * must check the task's return code first.
         */
        String mTracks = null;
        String mMaskedPan = null;
        String mKSN = null;

        @Override
        protected Integer doInBackground(String... args) {
            // Runs the blocking applicationSelection away from the UI thread, because it may wait
            // on the chooser dialog and then poll the device until data arrive. The three builders
            // collect its outputs.
            StringBuilder sTracks = new StringBuilder();
            StringBuilder sMaskedPan = new StringBuilder();
            StringBuilder sKSN = new StringBuilder();
            int retAppSel = mWalkerDevice.applicationSelection(sTracks, sMaskedPan, sKSN);
            if (retAppSel == 0) {
                mTracks = sTracks.toString();
                mMaskedPan = sMaskedPan.toString();
                mKSN = sKSN.toString();
            }
            return retAppSel;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        /**
         * getReadCardResult reads these getters only after get() has returned 0.
         */
        public String getTracks() {return mTracks;}
        public String getMaskedPan() {return mMaskedPan;}
        public String getKsn() {return mKSN;}
    }

    /**
     * Construtor da classe
     *
     */
    public Walker(DeviceInitializationInfo info) {
        // The base class receives the same initialization data before any device thread exists.
        super(info);
        // Sets the debug level for all later Log4Android output from this process.
        Log4Android.setLEVEL(Log.DEBUG);
        // The first stack frame of a freshly created exception is the current method, so its name
        // becomes the log tag; every method here opens the same way.
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        mInfo = info;
        walkercomm = new WalkerComm();
        // WalkerComm runs on its own thread. The constructor waits at most 20 × 100 ms = 2 s for
        // that thread to build its controller, ignores interruptions, and goes on even if it never starts.
        Thread tWalkercomm = new Thread(walkercomm);
        tWalkercomm.start();
        int c = 0;
        while ((c < 20) && (!tWalkercomm.isAlive() || walkercomm.emvSwipeController == null)){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            c++;
        }
        mWalkerDevice = this;
        Log4Android.d(TAG, "Fim ...");
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#initializeAPI(int)
     */
    @Override
    public int initializeAPI(int timeout) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        // Starts as a hardware error, so a second call while already connected returns
        // PINAPI_ERR_HARDWARE_ERROR, unless the battery check below replaces it.
        int retVal = PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;

        if (super.initializeAPI(timeout) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        // The device link is opened only once; isConnected blocks repeated initialisation until
        // finalizeAPI clears it.
        if (!isConnected) {
            walkercomm.walkerCommInit();
            retVal = 0;
            isConnected = true;
        }
        // The battery check also runs right after a fresh init, so the API can be marked connected
        // while still reporting PINAPI_ERR_BATTERY_CRITICAL_LOW; finalizeAPI is still required to
        // close it.
        if(walkercomm.isBatteryLow()) {
            retVal = PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }
        Log4Android.d(TAG, "Fim ...");
        return retVal;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#finalizeAPI()
     */
    @Override
    public int finalizeAPI() {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        // Closing is skipped when nothing is open, and 0 is returned either way, so calling this
        // twice also yields 0.
        if (isConnected) {
            walkercomm.walkerCommFini();
            isConnected = false;
        }
        Log4Android.d(TAG, "Fim ...");
        return 0;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#getDeviceInfo(br.com.bravodex.pinpad.api.bean.DeviceStatusBean)
     */
    @Override
    public int getDeviceInfo(DeviceStatusBean deviceStatus) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        if (super.getDeviceInfo(deviceStatus) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        // The checks run in a fixed order (not open, device unplugged, low battery), and the first
        // one that fails sets the returned code.
        if (!isConnected) {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        if(!walkercomm.isDevicePluged()){
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }

        Hashtable<String, String> data = new Hashtable<String, String>();
        // The empty table is replaced by the one WalkerComm returns. Firmware version and battery
        // level are read from it by key, and an absent key gives null.
        data = walkercomm.walkerCommGetDeviceInfo();

        // Capability flags are fixed values rather than read from the device; of these, only EMV
        // parameters and own encryption keys are reported as supported.
        deviceStatus.setDisplaySupported(false);
        deviceStatus.setKeyExchangeSupported(false);
        deviceStatus.setCardDataEncrptionSupported(false);
        deviceStatus.setFirmwareUpdateSupported(false);
        deviceStatus.setEMVParametersSupported(true);
        deviceStatus.setOwnEncryptionKeys(true);
        deviceStatus.setSupportedCryptModes(3L);

        // The serial number is not read from the device and is reported as an empty string;
        // manufacturer and model are constant strings.
        deviceStatus.setSerialNumber("");
        deviceStatus.setManuf("AnywhereCommerce");
        deviceStatus.setModel("Walker");
        deviceStatus.setFirmwareVersion(data.get("firmwareVersion"));
        // The battery level is written as text after a label; a reported level of 80 becomes
        // Battery:80, and a missing key becomes Battery:null.
        deviceStatus.setExtra("Battery:"+data.get("batteryLevel"));

        Log4Android.d(TAG, "Fim ...");
        return 0;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#importMK(int, int, java.lang.String)
     */
    @Override
    public int importMK(int slot, int keyType, String mk) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        // Master key import is not available for this reader, so the call only logs and returns
        // PINAPI_ERR_NOT_SUPPORTED, leaving connection state untouched.
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#startReadCard(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public int startReadCard(String amount, String amountOther, String currencyCode, String currencyExp,
                             String transactionType, String transactionDate, String selectAppTitle) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        if (super.startReadCard(amount, amountOther, currencyCode, currencyExp, transactionType, transactionDate, selectAppTitle) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        if (!isConnected) {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        // The title is stored before the plug and battery checks, so it is ready when the
        // background selection task later builds the chooser.
        setSelectUITitle(selectAppTitle);

        if(!walkercomm.isDevicePluged()){
            return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }
        // Only amount, currency code, transaction type and date reach the device; amountOther,
        // currencyExp and selectAppTitle are not forwarded.
        int retVal = walkercomm.walkerCommStartReadCard(amount, currencyCode, transactionType, transactionDate);
        Log4Android.d(TAG, "Fim ... retVal: ["+retVal+"]");
        return retVal;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#getReadCardResult(br.com.bravodex.pinpad.api.bean.GetCardResponse, android.app.Activity)
     */
    @Override
    @SuppressLint("DefaultLocale")
    public int getReadCardResult(GetCardResponse getCardResponse, Activity activity) {
        // Meant to be polled. Each call looks at the current card-check result and then either
        // returns PINAPI_ERR_PROCESSING to request another call, or fills getCardResponse and
        // returns a final code.
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        if (super.getReadCardResult(getCardResponse, activity) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            Log4Android.d(TAG, "Fim ... parametros invalidos.");
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        if (!isConnected) {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        // Saved for applicationSelection, which shows the chooser on this activity when the chip
        // lists several applications.
        setCurrentActivity(activity);
        Hashtable<String, Object> sDecodeData = new Hashtable<String, Object>();

        if(!walkercomm.isDevicePluged()){
            Log4Android.d(TAG, "Fim ... device nao plugado.");
            return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }
        // Magnetic stripe: WalkerComm fills sDecodeData with the encrypted tracks and their
        // lengths, or returns PINAPI_ERR_PROCESSING while the swipe data are not ready.
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.MCR) {
            int retVal = walkercomm.walkerCommReadCardResult(sDecodeData);
            if (retVal == PINAPIErrorCodes.PINAPI_ERR_PROCESSING) {
                Log4Android.d(TAG, "Fim ... aguardando.");
                return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
            }
            String sTrack1Length = sDecodeData.get("track1Length").toString();
            String sTrack1 = sDecodeData.get("encTrack1").toString();
            String sTrack2Length = sDecodeData.get("track2Length").toString();
            String sTrack2 = sDecodeData.get("encTrack2").toString();
            String sTrack3Length = sDecodeData.get("track3Length").toString();
            String sTrack3 = sDecodeData.get("encTrack3").toString();
            // Each track is written as a three-digit zero-padded length followed by its data, and
            // an empty length counts as 0. For lengths 76, 37 and empty, the result is 076 and
            // track 1, then 037 and track 2, then 000 and track 3.
            String concat = String.format("%03d%s%03d%s%03d%s", (sTrack1Length.isEmpty() ? 0 : Integer.parseInt(sTrack1Length)), (sTrack1 == "" ? "" : sTrack1),
                    (sTrack2Length.isEmpty() ? 0 : Integer.parseInt(sTrack2Length)), (sTrack2 == "" ? "" : sTrack2),
                    (sTrack3Length.isEmpty() ? 0 : Integer.parseInt(sTrack3Length)), (sTrack3 == "" ? "" : sTrack3));

            Log4Android.d(TAG, "concat = " + concat);
            getCardResponse.setCardType(PINAPI_MAGSTRIPE_CARD);
            getCardResponse.setTracks(concat);

            Log4Android.d(TAG, "Fim ...");
            // Returns the code from walkerCommReadCardResult as it is, after the response has been
            // filled.
            return retVal;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.ICC) {
            // A chip was detected but WalkerComm has no application list yet. The call fails at
            // once instead of asking for another poll.
            if (walkercomm.getAppList().size() == 0) {
                Log4Android.d(TAG, "Fim ... ainda nao tem lista de app.");
                return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
            }
            // The first poll for this card starts the background selection and returns
            // immediately. doInBackground does not read the single empty-string argument.
            if (mSelectAppThread == null) {
                mSelectAppThread = new AsyncSelectApplication();
                String[] params = {""};
                mSelectAppThread.execute(params);
                Log4Android.d(TAG, "Fim ... criou thread aguardando dados.");
                return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
            }
            AsyncTask.Status execStatus = mSelectAppThread.getStatus();
            // PENDING is treated as waiting too, because the task may not have started yet when
            // the next poll arrives.
            if ((execStatus == AsyncTask.Status.RUNNING) || (execStatus == AsyncTask.Status.PENDING)) {
                Log4Android.d(TAG, "Fim ... aguardando.");
                return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
            }
            try {
                // get() does not block here, because the status is already FINISHED; it returns
                // the code from applicationSelection.
                int retAppSel = mSelectAppThread.get();
                if (retAppSel == 0) {
                    getCardResponse.setCardType(PINAPI_CONTACT_CHIP_CARD);
                    getCardResponse.setTracks(mSelectAppThread.getTracks());
                    getCardResponse.setMaskedPan(mSelectAppThread.getMaskedPan());
                    getCardResponse.setKSN(mSelectAppThread.getKsn());
                    // The list is cleared only after a successful selection, so the next card can
                    // produce a new list; after a failure the old list is kept.
                    walkercomm.resetAppList();
                }
                // Cleared whatever the result, so the next chip card creates a new task.
                mSelectAppThread = null;
                Log4Android.d(TAG, "Fim ...");
                return retAppSel;
            } catch (Exception e) {
                e.printStackTrace();
                Log4Android.d(TAG, "Fim ... Exception");
                return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
            }
        }
        // The reader expected a chip but could not read it as one, logged as a card inserted the
        // wrong way round. This maps to PINAPI_ERR_INVALID_CHIPCARD.
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.NOT_ICC) {
            Log4Android.d(TAG, "Fim ... cartao invertido.");
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_CHIPCARD;
        }
        // No card yet counts as still in progress, as do the two track-2-only results below; bad
        // swipes, magnetic head failure and no response count as software errors.
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.NONE) {
            return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.BAD_SWIPE) {
            return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.MAG_HEAD_FAIL) {
            return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.NO_RESPONSE) {
            return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.TRACK2_ONLY) {
            return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
        }
        if (walkercomm.getCheckCardResult() == EmvSwipeController.CheckCardResult.NFC_TRACK2) {
            return PINAPIErrorCodes.PINAPI_ERR_PROCESSING;
        }

        // Any other card-check result, a null one included, since every comparison above then
        // fails, ends as a software error.
        return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#generateCriptogram(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, int, int, java.lang.String, br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse)
     */
    @Override
    public int generateCriptogram(String amount, String amountOther, String transactionType,
                                  String transactionCurrencyCode, String transactionCurrencyExponent,
                                  String terminalCountryCode, String bitFormat, int encType,
                                  int encMKIdx, String encWK, GenerateCryptogramResponse generateCriptogramResponse) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        if (super.generateCriptogram(amount, amountOther, transactionType, transactionCurrencyCode,
                transactionCurrencyExponent, terminalCountryCode, bitFormat, encType, encMKIdx,
                encWK, generateCriptogramResponse) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }

        if (isConnected) {
            // Only transaction types 00, 09, 30, 40 and 50 are accepted. The check runs only once
            // connected, so a closed API reports PINAPI_ERR_NOT_OPEN instead.
            if (!transactionType.contentEquals("00") && !transactionType.contentEquals("09") && !transactionType.contentEquals("30")
                    && !transactionType.contentEquals("40") && !transactionType.contentEquals("50")) {
                return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
            }
        } else {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        if(!walkercomm.isDevicePluged()){
            return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }

        // Builds field 55 from the semicolon-separated tag list in bitFormat. Each tag that
        // WalkerComm can decode is written as tag, a one-byte hex length, then the value, and tags
        // that decode to null are skipped. For 9F26 with a 16-character hex value, the entry is
        // 9F26, then 08, then the value.
        StringBuilder tempBit55 = new StringBuilder();
        for (String curIdx : bitFormat.split(";")) {
            String curTag = walkercomm.decodeTlv(curIdx);
            if (curTag != null) {
                tempBit55.append(curIdx);
                // The length counts bytes: two hex characters make one byte, so the string length
                // is halved and printed as two uppercase hex digits.
                tempBit55.append(String.format("%02X", curTag.length()/2));
                tempBit55.append(curTag);
            }
        }
        // An empty result means none of the requested tags were available, and this is reported as
        // a software error.
        if (tempBit55.length() > 0) {
            String cid = walkercomm.decodeTlv("9F27");
            // The first byte of the device's 9F27 value becomes the output cryptogram type.
            generateCriptogramResponse.setOutCryptType(Utils.HexStringToByteArray(cid)[0]);
            generateCriptogramResponse.setOutCrypt(tempBit55.toString());
            Log4Android.d(TAG, "Fim ...");
            return 0;
        }
        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#prepareForFirmwareUpdate()
     */
    @Override
    public int prepareForFirmwareUpdate() {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        // Firmware update is not offered for this reader; this call and the two firmware calls
        // below only log and return PINAPI_ERR_NOT_SUPPORTED.
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#firmwareUpdate(java.lang.String)
     */
    @Override
    public int firmwareUpdate(String filePath) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#confirmFirmwareUpdate()
     */
    @Override
    public int confirmFirmwareUpdate() {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#readPin(int, int, java.lang.String, int, int, java.lang.String, java.lang.String, int, java.lang.StringBuilder, java.lang.StringBuilder)
     */
    @Override
    public int readPin(int encType, int encMKIdx, String encWK, int iMinimumPINLength,
            int iMaximumPINLength, String mainDisplayMsg, String mainDisplayMsgEmpty,
            int iTimeout, StringBuilder pinBlock, StringBuilder ksn) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        // PIN entry is not available here; pinBlock and ksn are left untouched, and the call
        // returns PINAPI_ERR_NOT_SUPPORTED.
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#getKSN(int, java.lang.StringBuilder)
     */
    @Override
    public int getKSN(int encMKIdx, StringBuilder ksn) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#writeText(java.lang.String)
     */
    @Override
    public int writeText(String text) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#writeText(int, int, java.lang.String)
     */
    @Override
    public int writeText(int pos, int line, String text) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#generateTransportKey(java.lang.String, java.lang.StringBuilder)
     */
    @Override
    public int generateTransportKey(String rsa, StringBuilder transportKey) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        // Transport key generation is not supported, so transportKey stays as the caller passed
        // it.
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#getKeyKCV(int, java.lang.StringBuilder)
     */
    @Override
    public int getKeyKCV(int encMKIdx, StringBuilder kcv) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#setEmvParameters(java.lang.String, br.com.bravodex.pinpad.api.bean.EMV_AIDsConfig[], br.com.bravodex.pinpad.api.bean.EMV_CAPKBean[])
     */
    @Override
    public int setEmvParameters(String terminalCountryCode, EMV_AIDsConfig[] aidList, EMV_CAPKBean[] capkList) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        if (super.setEmvParameters(terminalCountryCode, aidList, capkList) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        if (isConnected) {
            if(!walkercomm.isDevicePluged()){
                return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
            }
        } else {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }

        // The AID and CAPK lists are checked by the base class but not forwarded. Instead, the
        // device is asked for its EMV card data, and the call reports 0.
        walkercomm.walkerCommGetEmvCardData();
        Log4Android.d(TAG, "Fim ...");
        return 0;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#completeEMVTransaction(java.lang.String, java.lang.String, br.com.bravodex.pinpad.api.bean.CompleteEMVTransactionResponse)
     */
    @Override
    public int completeEMVTransaction(String tlv55, String bitFormat,
            CompleteEMVTransactionResponse emvTransactionResponse) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        if (super.completeEMVTransaction(tlv55, bitFormat, emvTransactionResponse) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        if (isConnected) {
            if(!walkercomm.isDevicePluged()){
                return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
            }
        } else {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        if(walkercomm.isBatteryLow()) {
            Log4Android.d(TAG, "Bateria fraca Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
        }

        StringBuilder tempStrTlv = new StringBuilder();
        // The host response in tlv55 is passed to the device unchanged.
        tempStrTlv.append(tlv55);

        Log4Android.d(TAG, "tempStrTlv = " + tempStrTlv.toString());
        // The response is sent before any tags are read, and the tags below are then read with
        // decodeTlvBatchResult rather than decodeTlv.
        walkercomm.walkerCommSendOnlineProcessResult(tempStrTlv.toString());

        StringBuilder tempBit55 = new StringBuilder();
        // Uses the same tag, length, value layout as generateCriptogram, with each value taken
        // from the batch result.
        for (String curIdx : bitFormat.split(";")) {
            String curTag = walkercomm.decodeTlvBatchResult(curIdx);
            if (curTag != null) {
                tempBit55.append(curIdx);
                tempBit55.append(String.format("%02X", curTag.length()/2));
                tempBit55.append(curTag);
            }
        }
        if (tempBit55.length() > 0) {
            emvTransactionResponse.setOutCrypt(tempBit55.toString());
            // ISR holder tagged 9F5B, whose other two fields start as one-byte zero arrays. Its
            // value is replaced by the device's 9F5B data when present.
            TLVData isr = new TLVData(new byte[] {(byte) 0x9F, 0x5B}, new byte[1], new byte[1]);

            String tempIsr= walkercomm.decodeTlvBatchResult("9F5B");
            if (tempIsr != null) {
                isr.setValue(Utils.HexStringToByteArray(tempIsr));
            }
            // Searches the 9F5B data for a nested 9F27 entry; only when one is found are its raw
            // bytes set on the response as a UTF-8 string.
            TLVData cidTag = isr.findTag(new byte[] {(byte) 0x9F, 0x27});

            if (cidTag != null) {
                try {
                    emvTransactionResponse.setIsr(new String(cidTag.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Log4Android.d(TAG, "Fim ...");
            return 0;
        }
        Log4Android.d(TAG, "Fim ...");
        return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
    }

    /**
     * @see br.com.bravodex.pinpad.api.PinpadInterfaceBase#getEmvParametersTimestamp(java.lang.StringBuilder)
     */
    @Override
    public int getEmvParametersTimestamp(StringBuilder timestamp) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");
        if (super.getEmvParametersTimestamp(timestamp) == PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS) {
            return PINAPIErrorCodes.PINAPI_ERR_INVALID_PARAMETERS;
        }
        // Nothing is written to timestamp; when connected, plugged in and with enough battery, the
        // call just returns 0.
        if (isConnected) {
            if(!walkercomm.isDevicePluged()){
                return PINAPIErrorCodes.PINAPI_ERR_HARDWARE_ERROR;
            }
            if(walkercomm.isBatteryLow()) {
                Log4Android.d(TAG, "Bateria fraca Fim ...");
                return PINAPIErrorCodes.PINAPI_ERR_BATTERY_CRITICAL_LOW;
            }
        } else {
            Log4Android.d(TAG, "Fim ...");
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
        Log4Android.d(TAG, "Fim ...");
        return 0;
    }

    /**
     * Runs inside the background task. It builds the application list from WalkerComm's names,
     * lets the user choose when there are several, sends the chosen index to the device, and then
     * polls until data arrive, copying track, masked PAN and KSN into the builders.
     */
    private int applicationSelection(StringBuilder tracksData, StringBuilder maskedPan, StringBuilder ksn) {
        final String TAG = new Exception().getStackTrace()[0].getMethodName();
        Log4Android.d(TAG, "Inicio ...");

        List<ApplicationInfo> aplic = new ArrayList<ApplicationInfo>();
        ArrayList<String> appList = walkercomm.getAppList();
        if (appList.size() > 0) {
            for (int c = 0; c < appList.size(); c++) {
                // The list index serves as the identifier: BigInteger.valueOf(c).toByteArray()
                // gives one byte equal to c for 0 to 127, and the first byte is what is later sent
                // to the device.
                BigInteger bigInt = BigInteger.valueOf(c);
                // Application names become bytes in the platform default charset.
                aplic.add(new ApplicationInfo(bigInt.toByteArray(), appList.get(c).getBytes()));
            }
        } else {
            Log4Android.d(TAG, "Fim ... appList is null.");
            return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
        }

        byte[] aplicacao;
        // With a single application, no chooser is shown and index 0 is used directly.
        if (appList.size() > 1) {
            SelectApplicationUI selAppUI = new SelectApplicationUI(getCurrentActivity(), getSelectUITitle());
            // A nonzero result from the chooser aborts selection with a software error, before
            // anything is sent to the device.
            if (selAppUI.execute(aplic) != 0) {
                Log4Android.d(TAG, "Fim ... selAppUI");
                return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
            }
            aplicacao = selAppUI.getSelectedApplication().getAID();
        } else {
            aplicacao = aplic.get(0).getAID();
        }

        Log4Android.d(TAG, "Aplicação = " + aplicacao[0]);
        walkercomm.selectAplication(aplicacao[0]);

        String tlvStr = null;
        boolean isDataReady = false;
        // Polls every 10 ms, with no time limit, until the device reports a transaction result or
        // returns a non-empty online processing TLV string. The data are copied once, on the pass
        // that first sees either condition.
        while (! isDataReady) {
            tlvStr = walkercomm.getStrTlvOnlineProcessing();
            if ((walkercomm.isTransactionResult()) || (!tlvStr.isEmpty())) {
                tracksData.append(walkercomm.decodeTlv("encTrack2Eq"));
                maskedPan.append(walkercomm.decodeTlv("maskedPAN"));
                ksn.append(walkercomm.decodeTlv("track2EqKsn"));
                isDataReady = true;
            }
            // An interrupt during the wait aborts with a software error; on the last pass, the
            // builders may already hold data.
            try { Thread.sleep(10); } catch (InterruptedException e){
                e.printStackTrace();
                Log4Android.d(TAG, "Fim ... InterruptedException na Thread.sleep");
                return PINAPIErrorCodes.PINAPI_ERR_SOFTWARE_ERROR;
            }
        }
        Log4Android.d(TAG, "Fim ...");
        return 0;
    }

}

/*
 * Finds a card reader over Bluetooth and then serves as the app's entry point for card operations.
 * initialize checks the mode and adapter and must reach its enabled branch before execute.
 * doInBackground then collects bonded candidates and, in MIURA mode, initializes the first that
 * responds, reporting the result through onSuccess. After that, startReadCard builds a CardFactory
 * around the connected pinpad and turns its callbacks into IDeviceListener events. readPin,
 * completeEMVTransaction, writeToDevice and disconnect forward to that CardFactory or to the
 * pinpad.
 */
package py.com.onestech.minipos.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.PinpadFactory;
import br.com.bravodex.pinpad.api.PinpadInterface;
import br.com.bravodex.pinpad.api.bean.DeviceInitializationInfo;
import br.com.bravodex.pinpad.api.bean.DeviceStatusBean;
import br.com.bravodex.pinpad.api.bean.GenerateCryptogramResponse;
import br.com.bravodex.pinpad.api.bean.GetCardResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import py.com.onestech.minipos.model.Device;

/**
 * Looks for bonded Miura readers in the background. It returns the first one that initialized, or
 * an empty Device("", "").
 */
public class DeviceFactory extends AsyncTask<Void, Void, Device> {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created by initialize and filled by getListDevices. verifyMiuraConnection writes the serial
     * into the entry it picks.
     */
    private List<Device> mDevices;
    /**
     * Set on the background thread during verifyMiuraConnection and passed to each new
     * CardFactory. getPinPad callers, writeToDevice and disconnect need it to be non-null.
     */
    private PinpadInterface mPinpad;
    private DeviceMode mMode;

    protected List<IDeviceListener> alisteners;
    private int INTERNAL_TIMEOUT = 15000;
    /**
     * Written only by the two-argument card callback. The other callbacks leave it as it was.
     */
    private GenerateCryptogramResponse cryptogramResponse;
    /**
     * Replaced on each startReadCard, so readPin and completeEMVTransaction act on the most recent
     * read.
     */
    public CardFactory mCardFactory;

    /**
     * Modes are compared by their string values. initialize rejects WALKER, and doInBackground
     * attempts a connection only for MIURA.
     */
    public enum DeviceMode {
        WALKER("walker"),
        MIURA("miura"),
        SUNYARD("sunyard");

        protected String sValue;

        DeviceMode(String sValue) {
            this.sValue = sValue;
        }

        protected String getValue() {
            return this.sValue;
        }
    }

    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;

    protected DeviceFactory(IDeviceListener listener) {
        alisteners = new ArrayList<>();
        registerListener(listener);
    }

    public void registerListener(IDeviceListener mListener) {
        if (mListener != null) {
            alisteners.add(mListener);
        }
    }

    /**
     * Receives CardFactory's error texts unchanged, including the "EMVFallback" marker.
     */
    protected void dispatchError(String message) {
        for (IDeviceListener mListener : alisteners) {
            mListener.onError(message);
        }
    }

    protected void dispatchOnStart() {
        for (IDeviceListener mListener : alisteners) {
            mListener.onConnecting();
        }
    }

    /**
     * Carries the PIN block and KSN from CardFactory's PIN read.
     */
    protected void dispatchOnContinue(String block, String ksn) {
        for (IDeviceListener mListener : alisteners) {
            mListener.onGotoNextStep(block, ksn);
        }
    }

    protected void dispatchOnSuccess(Device device) {
        for (IDeviceListener mListener : alisteners) {
            mListener.onSuccess(device);
        }
    }

    protected void dispatchOnRequestBluetoothEnable() {
        for (IDeviceListener mListener : alisteners) {
            mListener.onActionRequestEnable();
        }
    }

    protected void dispatchMissingBluetoothDevice() {
        for (IDeviceListener mListener : alisteners) {
            mListener.onMissingBluetoothDevice();
        }
    }

    protected void dispatchOnFailure() {
        for (IDeviceListener mListener : alisteners) {
            mListener.onFailureDevice();
        }
    }

    protected void dispatchOnReadCard(GetCardResponse getCardResponse) {
        for (IDeviceListener mListener : alisteners) {
            mListener.onReadCard(getCardResponse);
        }
    }

    /**
     * The empty Device is returned when nothing is bonded, when the mode is not MIURA, or when
     * verification throws. The exception is only printed.
     */
    @Override
    protected Device doInBackground(Void... values) {
        Device mDevice = new Device("", "");
        if (getListDevices()) {
            if (mMode != null && mMode.getValue().equals(DeviceMode.MIURA.getValue())) {
                try {
                    mDevice = verifyMiuraConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mDevice;
    }

    /**
     * Runs on the UI thread and reports success even when the result is the empty Device, so
     * listeners must check its fields.
     */
    @Override
    protected void onPostExecute(Device result) {
        dispatchOnSuccess(result);
    }

    /**
     * A null mode throws. A disabled adapter only asks for enabling and leaves mDevices and mMode
     * unset, so call initialize again once Bluetooth is on and before execute.
     */
    public void initialize(DeviceMode mode) {
        if (mode.getValue().equals(DeviceMode.MIURA.getValue()) || mode.getValue().equals(DeviceMode.SUNYARD.getValue())) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    dispatchOnRequestBluetoothEnable();
                } else {
                    mDevices = new ArrayList<>();
                    mMode = mode;
                    dispatchOnStart();
                }
            } else {
                dispatchMissingBluetoothDevice();
            }
        } else {
            dispatchOnFailure();
        }
    }

    /**
     * Returns true whenever any device is bonded, even if none matched, so mDevices may stay
     * empty. A bonded device with a null name matches by its address alone.
     */
    private boolean getListDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String address = device.getAddress(), name = device.getName();
                // A device is a candidate if its address starts with the fixed "20:13" prefix or
                // its name starts with "miura" in any letter case.
                if (address.startsWith("20:13") || (name != null && name.toLowerCase().startsWith("miura"))) {
                    mDevices.add(new Device(address, name));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Candidates are tried in turn until one initializes; mPinpad is then that device's interface.
     */
    private Device verifyMiuraConnection() throws Exception {
        Device mDevice = new Device("", "");

        if (mDevices.size() > 0) {
            for (Device device : mDevices) {
                // Each candidate gets a new interface keyed by its name. If none initializes,
                // mPinpad stays as the last one created, which may be null.
                mPinpad = PinpadFactory.createPinpadInterface(new DeviceInitializationInfo(PinpadInterface.PINAPI_PINPAD_MODEL_MIURA, device.getName(), ""));
                if (mPinpad != null) {
                    try {
                        DeviceStatusBean info = new DeviceStatusBean();

                        // A nonzero result moves on quietly to the next candidate.
                        int err = mPinpad.initializeAPI(INTERNAL_TIMEOUT);

                        // Si no hubo errores
                        if (err == 0) {
                            // Obtenemos la información
                            mPinpad.getDeviceInfo(info);

                            // Obtenemos el nro de serie y se lo asignamos al dispositivo
                            device.setSerial(info.getSerialNumber());

                            // Mostramos un mensaje en la pantalla
                            mPinpad.writeText("miniPOS - Nueva venta");

                            mDevice = device;
                            break;
                        }
                    } catch (Exception e) {
                        // Only the message is kept, and the search ends at the first exception
                        // instead of trying the remaining candidates.
                        throw new Exception(e.getMessage());
                    }
                }
            }
        }

        return mDevice;
    }

    public PinpadInterface getPinPad() {
        return mPinpad;
    }

    public GenerateCryptogramResponse getCryptogramResponse() {
        return cryptogramResponse;
    }

    /**
     * Captures mPinpad now, so a connection must already exist. Listeners are called on
     * CardFactory's polling thread for card results and on the UI thread for PIN results.
     */
    public void startReadCard(
            Double amount,
            String currencyCode,
            String transDateTime,
            String selectUITitle,
            Context context) {
        mCardFactory = new CardFactory(new ICardListener() {
            @Override
            public void onError(String message) {
                dispatchError(message);
            }

            @Override
            public void onReadCard(GetCardResponse getCardResponse, GenerateCryptogramResponse mCryptogramResponse) {
                // Stored before forwarding, so a listener can fetch it through
                // getCryptogramResponse while handling onReadCard.
                cryptogramResponse = mCryptogramResponse;
                dispatchOnReadCard(getCardResponse);
            }

            @Override
            public void onReadCard(GetCardResponse getCardResponse) {
                dispatchOnReadCard(getCardResponse);
            }

            @Override
            public void onReadCard(String pinblock, String pinKsn) {
                dispatchOnContinue(pinblock, pinKsn);
            }
        }, amount, currencyCode, transDateTime, selectUITitle, context, mPinpad);
        mCardFactory.execute();
    }

    /**
     * Does nothing before startReadCard. Otherwise it must run on the UI thread, because
     * CardFactory.readPin starts an AsyncTask.
     */
    public void readPin() {
        if (mCardFactory != null) {
            mCardFactory.readPin();
        }
    }

    /**
     * Calls finalizeAPI until it returns 0 or reports that the device is not open.
     */
    public void disconnect() {

        int err;

        // Any other nonzero code triggers an immediate retry with no limit. mPinpad must be
        // non-null.
        do
            err = mPinpad.finalizeAPI();
        while (err != 0 && err != PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN);
    }

    public void writeToDevice(String message) {
        mPinpad.writeText(message);
    }

    /**
     * Throws if startReadCard was never called, because mCardFactory is still null then.
     */
    public void completeEMVTransaction(String resp55, boolean error) {
        mCardFactory.completeEMVTransaction(resp55, error);
    }
}

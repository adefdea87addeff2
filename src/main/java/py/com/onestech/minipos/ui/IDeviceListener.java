/*
 * Callbacks from DeviceFactory for Bluetooth checks, connection start and result, card reads, the
 * PIN result passed as onGotoNextStep, and error texts.
 */
package py.com.onestech.minipos.ui;

import br.com.bravodex.pinpad.api.bean.GetCardResponse;

import py.com.onestech.minipos.model.Device;

public interface IDeviceListener {

    void onActionRequestEnable();

    void onMissingBluetoothDevice();

    void onFailureDevice();

    void onConnecting();

    void onSuccess(Device device);

    void onWaitCallback(String status);

    void onReadCard(GetCardResponse response);

    void onError(String message);

    void onGotoNextStep(String block, String ksn);
}

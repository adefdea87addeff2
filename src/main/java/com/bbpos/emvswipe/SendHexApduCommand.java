/*
 * Sends caller-supplied hex as packet type 120 after the readiness check. It sets hexMode, resets
 * the shared session, then writes a two-byte zero length and the decoded bytes, so "00A4" gives
 * the payload 00 00 00 A4.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendHexApduCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  SendHexApduCommand(EmvSwipeController controller, String hexData)
  {
    this.controller = controller;
    this.hexData = hexData;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // hexMode is set for this form. The APDU-length form of the same command clears it.
    this.controller.hexMode = true;
    EmvSwipeController.session.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    // Two zero bytes fill the length slot that the APDU form uses, so this form always declares
    // length 0.
    payload.write(0);
    payload.write(0);
    // Decoding comes after hexMode and the session have changed, so bad hex throws with those
    // changes already in place.
    byte[] data = HexCodec.fromHex(this.hexData);
    payload.write(data, 0, data.length);
    sent = this.controller.sendPacket(new DevicePacket((byte)120, payload.toByteArray()));
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

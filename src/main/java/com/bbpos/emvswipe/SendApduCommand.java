/*
 * Sends an APDU as packet type 120. After the readiness check it clears hexMode, resets the shared
 * session, and builds a payload of a two-byte length followed by the decoded hex bytes. The
 * raw-hex command uses the same packet type, and only hexMode and the length field differ between
 * the two.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendApduCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final int apduLength;
  private final String hexApdu;
  
  SendApduCommand(EmvSwipeController controller, int apduLength, String hexApdu)
  {
    this.controller = controller;
    this.apduLength = apduLength;
    this.hexApdu = hexApdu;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // hexMode is cleared for this form. The raw-hex form of the same command sets it to true.
    this.controller.hexMode = false;
    EmvSwipeController.session.reset();
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    // The caller's apduLength is sent as two bytes, high first, and is never checked against the
    // decoded data. For example, 261 gives 0x01 0x05.
    payload.write((byte)(this.apduLength >> 8));
    payload.write((byte)this.apduLength);
    // Malformed or null hex throws here, after hexMode and the session have already been changed.
    byte[] apdu = HexCodec.fromHex(this.hexApdu);
    payload.write(apdu, 0, apdu.length);
    sent = this.controller.sendPacket(new DevicePacket((byte)120, payload.toByteArray()));
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$76
  implements Runnable
{
  private EmvSwipeController controller;
  private final int apduLength;
  private final String hexApdu;
  
  EmvSwipeController$76(EmvSwipeController paramEmvSwipeController, int paramInt, String paramString)
  {
    this.controller = paramEmvSwipeController;
    this.apduLength = paramInt;
    this.hexApdu = paramString;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // hexMode is cleared for this form. The raw-hex form of the same command sets it to true.
    this.controller.hexMode = false;
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    // The caller's apduLength is sent as two bytes, high first, and is never checked against the
    // decoded data. For example, 261 gives 0x01 0x05.
    localByteArrayOutputStream.write((byte)(this.apduLength >> 8));
    localByteArrayOutputStream.write((byte)this.apduLength);
    byte[] arrayOfByte = HexCodec.fromHex(this.hexApdu);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    bool = this.controller.sendPacket(new DevicePacket((byte)120, localByteArrayOutputStream.toByteArray()));
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

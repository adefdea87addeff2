package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$77
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$77(EmvSwipeController paramEmvSwipeController, String paramString)
  {
    this.controller = paramEmvSwipeController;
    this.hexData = paramString;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // hexMode is set for this form. The APDU-length form of the same command clears it.
    this.controller.hexMode = true;
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    // Two zero bytes fill the length slot that the APDU form uses, so this form always declares
    // length 0.
    localByteArrayOutputStream.write(0);
    localByteArrayOutputStream.write(0);
    byte[] arrayOfByte = HexCodec.fromHex(this.hexData);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    bool = this.controller.sendPacket(new DevicePacket((byte)120, localByteArrayOutputStream.toByteArray()));
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

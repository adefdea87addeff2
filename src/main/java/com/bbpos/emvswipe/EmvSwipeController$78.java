package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$78
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$78(EmvSwipeController paramEmvSwipeController, String paramString)
  {
    this.controller = paramEmvSwipeController;
    this.hexData = paramString;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset first, and the caller's hex is decoded before the header is written.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    byte[] arrayOfByte = HexCodec.fromHex(this.hexData);
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    // The header differs from the block-sending command only in this byte. The following length is
    // two bytes, high first, so data must stay within 65535 bytes.
    localByteArrayOutputStream.write(27);
    localByteArrayOutputStream.write(255);
    localByteArrayOutputStream.write(0);
    localByteArrayOutputStream.write(0);
    localByteArrayOutputStream.write(0xFF & arrayOfByte.length >> 8);
    localByteArrayOutputStream.write(0xFF & arrayOfByte.length);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)118, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$87
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$87(EmvSwipeController paramEmvSwipeController, String paramString)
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
    byte[] arrayOfByte = HexCodec.fromHex(this.hexData);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    // The session is reset only after the payload is built. If hex decoding throws, the session is
    // left untouched.
    EmvSwipeController.session.reset();
    if (!this.controller.sendPacket(new DevicePacket((byte)72, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

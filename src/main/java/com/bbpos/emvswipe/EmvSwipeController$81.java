package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$81
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$81(EmvSwipeController paramEmvSwipeController, String paramString)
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
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    // The mode code comes first, then the decoded hex without a length prefix. A null hexData
    // fails while decoding, before anything is sent.
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    byte[] arrayOfByte = HexCodec.fromHex(this.hexData);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)54, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

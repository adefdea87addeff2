package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$83
  implements Runnable
{
  private EmvSwipeController controller;
  private final int dataLength;
  private final String hexData;
  
  EmvSwipeController$83(EmvSwipeController paramEmvSwipeController, int paramInt, String paramString)
  {
    this.controller = paramEmvSwipeController;
    this.dataLength = paramInt;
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
    // The caller-supplied length is sent as two bytes, high first, with no mode code. It is never
    // compared with the decoded data; 512 gives 0x02 0x00.
    localByteArrayOutputStream.write((byte)(this.dataLength >> 8));
    localByteArrayOutputStream.write((byte)this.dataLength);
    byte[] arrayOfByte = HexCodec.fromHex(this.hexData);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)58, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

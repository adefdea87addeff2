package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$56
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexA;
  private final String hexB;
  private final int indexA;
  private final int indexB;
  
  EmvSwipeController$56(EmvSwipeController paramEmvSwipeController, String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    this.controller = paramEmvSwipeController;
    this.hexA = paramString1;
    this.hexB = paramString2;
    this.indexA = paramInt1;
    this.indexB = paramInt2;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // Neither hex string may be null. Both are decoded before any byte is written.
    byte[] arrayOfByte1 = HexCodec.fromHex(this.hexA);
    byte[] arrayOfByte2 = HexCodec.fromHex(this.hexB);
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    // write() keeps only the low 8 bits, so each index must be 0 to 255. The decoded blocks have
    // no length prefix, so changing hexA's length moves where indexB lands.
    localByteArrayOutputStream.write(this.indexA);
    localByteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
    localByteArrayOutputStream.write(this.indexB);
    localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)64, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

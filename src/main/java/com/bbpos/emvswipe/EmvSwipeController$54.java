package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$54
  implements Runnable
{
  private EmvSwipeController controller;
  private final int value;
  private final String firstHex;
  private final String secondHex;
  
  EmvSwipeController$54(EmvSwipeController paramEmvSwipeController, int paramInt, String paramString1, String paramString2)
  {
    this.controller = paramEmvSwipeController;
    this.value = paramInt;
    this.firstHex = paramString1;
    this.secondHex = paramString2;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    // Only the low 16 bits of value are sent, high byte first. For example, 258 gives 0x01 0x02.
    localByteArrayOutputStream.write((byte)(this.value >> 8));
    localByteArrayOutputStream.write((byte)this.value);
    // Each hex field is one length byte followed by its bytes, and null sends a lone zero. write()
    // keeps only the low 8 bits, so a field must be under 256 bytes.
    if (this.firstHex != null)
    {
      byte[] arrayOfByte2 = HexCodec.fromHex(this.firstHex);
      localByteArrayOutputStream.write(arrayOfByte2.length);
      localByteArrayOutputStream.write(arrayOfByte2, 0, arrayOfByte2.length);
    }
    else
    {
      localByteArrayOutputStream.write(0);
    }
    if (this.secondHex != null)
    {
      byte[] arrayOfByte1 = HexCodec.fromHex(this.secondHex);
      localByteArrayOutputStream.write(arrayOfByte1.length);
      localByteArrayOutputStream.write(arrayOfByte1, 0, arrayOfByte1.length);
    }
    else
    {
      localByteArrayOutputStream.write(0);
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)122, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$21
  implements Runnable
{
  private EmvSwipeController controller;
  
  EmvSwipeController$21(EmvSwipeController paramEmvSwipeController)
  {
    this.controller = paramEmvSwipeController;
  }
  
  public final void run()
  {
    // Any failure to start, whether the device is not ready or the send fails, is reported as
    // DEVICE_BUSY.
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // The session is reset before the packet is built and sent.
    EmvSwipeController.session.reset();
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    // blockIndex must be a valid index into dataBlocks, or this throws before anything is sent.
    byte[] arrayOfByte = HexCodec.fromHex(this.controller.dataBlocks[this.controller.blockIndex]);
    localByteArrayOutputStream.write(CommandCodes.modeCode);
    localByteArrayOutputStream.write(33);
    localByteArrayOutputStream.write(255);
    localByteArrayOutputStream.write(0);
    localByteArrayOutputStream.write(0);
    // The block length goes out as two bytes, high byte first. For example, 300 bytes gives 0x01
    // then 0x2C, so a block must not exceed 65535 bytes.
    localByteArrayOutputStream.write(0xFF & arrayOfByte.length >> 8);
    localByteArrayOutputStream.write(0xFF & arrayOfByte.length);
    localByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)118, localByteArrayOutputStream.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

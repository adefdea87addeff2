package com.bbpos.emvswipe;

final class EmvSwipeController$60
  implements Runnable
{
  private EmvSwipeController controller;
  private final int index;
  
  EmvSwipeController$60(EmvSwipeController paramEmvSwipeController, int paramInt)
  {
    this.controller = paramEmvSwipeController;
    this.index = paramInt;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    byte[] arrayOfByte = new byte[1];
    // Sends index plus one in a single byte, so index 0 goes out as 1 and index 255 wraps to 0.
    arrayOfByte[0] = ((byte)(1 + this.index));
    if (!this.controller.sendPacket(new DevicePacket((byte)6, arrayOfByte))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

package com.bbpos.emvswipe;

final class EmvSwipeController$66
  implements Runnable
{
  private EmvSwipeController controller;
  private final boolean isSuccess;
  
  EmvSwipeController$66(EmvSwipeController paramEmvSwipeController, boolean paramBoolean)
  {
    this.controller = paramEmvSwipeController;
    this.isSuccess = paramBoolean;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    int j;
    // true maps to 0 and false to 1, the reverse of the usual boolean-to-bit order.
    if (this.isSuccess) {
      j = 0;
    } else {
      j = 1;
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)68, new byte[] { (byte)j }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

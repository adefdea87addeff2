package com.bbpos.emvswipe;

final class EmvSwipeController$72
  implements Runnable
{
  private EmvSwipeController controller;
  private final boolean isConfirmed;
  
  EmvSwipeController$72(EmvSwipeController paramEmvSwipeController, boolean paramBoolean)
  {
    this.controller = paramEmvSwipeController;
    this.isConfirmed = paramBoolean;
  }
  
  public final void run()
  {
    boolean bool;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // Confirmed sends one zero byte, since new byte[1] is zero-filled, and not confirmed sends 1.
    if (this.isConfirmed) {
      bool = this.controller.sendPacket(new DevicePacket((byte)36, new byte[1]));
    } else {
      bool = this.controller.sendPacket(new DevicePacket((byte)36, new byte[] { 1 }));
    }
    if (!bool) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

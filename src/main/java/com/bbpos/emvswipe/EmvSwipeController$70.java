/*
 * Sends command 28 with the constant byte 2 and no CommandCodes.modeCode byte; DEVICE_BUSY is
 * reported if the controller is not ready or if sendPacket returns false.
 */
package com.bbpos.emvswipe;

final class EmvSwipeController$70
  implements Runnable
{
  private EmvSwipeController controller;
  
  EmvSwipeController$70(EmvSwipeController controller)
  {
    this.controller = controller;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)28, new byte[] { 2 }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

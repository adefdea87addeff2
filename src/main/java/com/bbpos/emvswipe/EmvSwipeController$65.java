/*
 * Sends command 10 with the fixed single byte 0xFE (-2) in place of mode or digit data;
 * DEVICE_BUSY is reported when isReady is false or when sendPacket returns false.
 */
package com.bbpos.emvswipe;

final class EmvSwipeController$65
  implements Runnable
{
  private EmvSwipeController controller;
  
  EmvSwipeController$65(EmvSwipeController controller)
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
    if (!this.controller.sendPacket(new DevicePacket((byte)10, new byte[] { -2 }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

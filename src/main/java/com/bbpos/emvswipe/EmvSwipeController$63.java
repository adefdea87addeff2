/*
 * Sends command 10, the same command the digit-string runnable uses, but with the fixed single
 * byte 0xFF (-1), after checking isReady; not ready or a false sendPacket result reports
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class EmvSwipeController$63
  implements Runnable
{
  private EmvSwipeController controller;
  
  EmvSwipeController$63(EmvSwipeController controller)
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
    if (!this.controller.sendPacket(new DevicePacket((byte)10, new byte[] { -1 }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

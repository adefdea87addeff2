/*
 * Sends command 68 with one status byte taken from the captured flag, after confirming the
 * controller is ready; a controller that is not ready or a failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class EmvSwipeController$66
  implements Runnable
{
  private EmvSwipeController controller;
  private final boolean isSuccess;
  
  EmvSwipeController$66(EmvSwipeController controller, boolean isSuccess)
  {
    this.controller = controller;
    this.isSuccess = isSuccess;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    int code;
    // true maps to 0 and false to 1.
    if (this.isSuccess) {
      code = 0;
    } else {
      code = 1;
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)68, new byte[] { (byte)code }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

/*
 * Runnable that sends command 6 with one data byte. It reports DEVICE_BUSY through the
 * controller's notifyError when audio has not started or the tone player refuses the packet.
 */
package com.bbpos.emvswipe;

final class CancelSelectApplicationCommand
  implements Runnable
{
  private EmvSwipeController controller;
  
  CancelSelectApplicationCommand(EmvSwipeController controller)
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
    // The payload is one zero byte, because Java zero-fills new arrays.
    if (!this.controller.sendPacket(new DevicePacket((byte)6, new byte[1]))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

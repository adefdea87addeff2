/*
 * Asks the device for its information. After the readiness check it sends a packet of type 8, and
 * run() itself returns nothing. An unready device and a refused send both end the run with
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class GetDeviceInfoCommand
  implements Runnable
{
  private EmvSwipeController controller;
  
  GetDeviceInfoCommand(EmvSwipeController controller)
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
    // The payload is the mode code alone. A refused send is reported the same way as a device that
    // is not ready.
    if (!this.controller.sendPacket(new DevicePacket((byte)8, new byte[] { CommandCodes.modeCode }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

/*
 * Runnable that sends command 44 carrying CommandCodes.modeCode and then records in the
 * controller's emvEnabled that EMV is off. If audio has not started or the send is refused, it
 * posts DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class DisableEmvCommand
  implements Runnable
{
  private EmvSwipeController controller;
  
  DisableEmvCommand(EmvSwipeController controller)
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
    // emvEnabled changes only after a successful send. On failure it keeps its previous value.
    if (!this.controller.sendPacket(new DevicePacket((byte)44, new byte[] { CommandCodes.modeCode })))
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    this.controller.emvEnabled = false;
  }
}

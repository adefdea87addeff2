/*
 * Sends the controller's session data as packet type 4, then clears the stored amount, currency,
 * pending result and tag data and turns waiting off. This command reports no error, and the resets
 * run whatever sendPacket returns.
 */
package com.bbpos.emvswipe;

final class SetAmountCommand
  implements Runnable
{
  private EmvSwipeController controller;
  
  SetAmountCommand(EmvSwipeController controller)
  {
    this.controller = controller;
  }
  
  public final void run()
  {
    // The isReady() result is not checked, so the session data is sent whatever the device state.
    this.controller.isReady();
    // Session data is built and sent before amount, currency, pending result and tag data are
    // reset.
    this.controller.sendPacket(new DevicePacket((byte)4, this.controller.buildSessionData()));
    this.controller.amount = "0";
    this.controller.currency = "0";
    this.controller.setPendingResult(null);
    this.controller.tagData = "";
    this.controller.setWaiting(false);
  }
}

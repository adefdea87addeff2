/*
 * Reports the final confirmation choice as a one-byte packet of type 36 after the readiness check.
 * An unready device or a refused send is reported as DEVICE_BUSY, and no controller state changes.
 */
package com.bbpos.emvswipe;

final class SendFinalConfirmResultCommand
  implements Runnable
{
  private EmvSwipeController controller;
  /**
   * Fixed at construction and read once in run().
   */
  private final boolean isConfirmed;
  
  SendFinalConfirmResultCommand(EmvSwipeController controller, boolean isConfirmed)
  {
    this.controller = controller;
    this.isConfirmed = isConfirmed;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // Confirmed sends one zero byte, since new byte[1] is zero-filled, and not confirmed sends 1.
    if (this.isConfirmed) {
      sent = this.controller.sendPacket(new DevicePacket((byte)36, new byte[1]));
    } else {
      sent = this.controller.sendPacket(new DevicePacket((byte)36, new byte[] { 1 }));
    }
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

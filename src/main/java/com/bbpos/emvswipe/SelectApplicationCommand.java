/*
 * Sends the caller's application choice as a one-byte packet of type 6 after the readiness check.
 * An unready device or a refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SelectApplicationCommand
  implements Runnable
{
  private EmvSwipeController controller;
  /**
   * No range check is made, and only the low byte survives after one is added, so 256 also goes
   * out as 1.
   */
  private final int index;
  
  SelectApplicationCommand(EmvSwipeController controller, int index)
  {
    this.controller = controller;
    this.index = index;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    byte[] data = new byte[1];
    // Sends index plus one in a single byte, so index 0 goes out as 1 and index 255 wraps to 0.
    data[0] = ((byte)(1 + this.index));
    if (!this.controller.sendPacket(new DevicePacket((byte)6, data))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

/*
 * Reports whether the server is reachable as a one-byte packet of type 12 after the readiness
 * check. An unready device or a refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SendServerConnectivityCommand
  implements Runnable
{
  private EmvSwipeController controller;
  /**
   * Fixed at construction, so each new state needs a new command object.
   */
  private final boolean isConnected;
  
  SendServerConnectivityCommand(EmvSwipeController controller, boolean isConnected)
  {
    this.controller = controller;
    this.isConnected = isConnected;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    int code;
    // true maps to 0 and false to 1, the reverse of the usual boolean-to-bit order.
    if (this.isConnected) {
      code = 0;
    } else {
      code = 1;
    }
    if (!this.controller.sendPacket(new DevicePacket((byte)12, new byte[] { (byte)code }))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

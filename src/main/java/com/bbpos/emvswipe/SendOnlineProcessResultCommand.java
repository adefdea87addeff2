/*
 * Forwards the online processing result as packet type 18 after the readiness check. The caller's
 * hex is decoded into the payload, or passed on as null. An unready device or a refused send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SendOnlineProcessResultCommand
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hex;
  
  SendOnlineProcessResultCommand(EmvSwipeController controller, String hex)
  {
    this.controller = controller;
    this.hex = hex;
  }
  
  public final void run()
  {
    boolean sent;
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    // A null hex string is passed to DevicePacket as a null payload and is not decoded. Otherwise
    // the decoded bytes are sent as they are.
    if (this.hex != null) {
      // Malformed hex throws from fromHex before any packet is built.
      sent = this.controller.sendPacket(new DevicePacket((byte)18, HexCodec.fromHex(this.hex)));
    } else {
      sent = this.controller.sendPacket(new DevicePacket((byte)18, null));
    }
    if (!sent) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

/*
 * Runnable that, once the controller reports ready, sends command 74 whose payload is
 * CommandCodes.modeCode followed by every byte of the captured array; a controller that is not
 * ready, or a false result from sendPacket, is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$42
  implements Runnable
{
  private EmvSwipeController controller;
  private final byte[] data;
  
  EmvSwipeController$42(EmvSwipeController controller, byte[] data)
  {
    this.controller = controller;
    this.data = data;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    // An empty array sends modeCode alone.
    payload.write(this.data, 0, this.data.length);
    if (!this.controller.sendPacket(new DevicePacket((byte)74, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}

/*
 * Sends command 70 whose payload is CommandCodes.modeCode followed by the bytes decoded from the
 * hex string, resetting the shared EmvSwipeController.session just before the send; not ready or a
 * failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeController$85
  implements Runnable
{
  private EmvSwipeController controller;
  private final String hexData;
  
  EmvSwipeController$85(EmvSwipeController controller, String hexData)
  {
    this.controller = controller;
    this.hexData = hexData;
  }
  
  public final void run()
  {
    if (!this.controller.isReady())
    {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
      return;
    }
    byte[] data = HexCodec.fromHex(this.hexData);
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    payload.write(CommandCodes.modeCode);
    payload.write(data, 0, data.length);
    // The reset comes after the payload is built but before sendPacket, so it still happens when
    // the send fails.
    EmvSwipeController.session.reset();
    if (!this.controller.sendPacket(new DevicePacket((byte)70, payload.toByteArray()))) {
      this.controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY);
    }
  }
}
